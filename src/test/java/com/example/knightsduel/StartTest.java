package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.example.knightsduel.weapons.CustomWeaponManager;

class StartTest extends ServerTest {

    @Test
    void enablesFromPluginYmlWithConfigRecipesAndCommands() {
        assertTrue(Files.exists(dir.resolve("plugins/KnightsDuel/config.yml")));
        assertTrue(server.output().contains("[KnightsDuel] KnightsDuel plugin enabled successfully!"));
        for (String command : new String[]{"aura", "aurastats", "auracolor", "fullaura"}) {
            assertNotNull(plugin.getCommand(command).getExecutor(), command);
        }
        assertTrue(plugin.getCommand("auracolor").getTabCompleter() instanceof AuraCommand);
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "aura_max_scroll")));
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "recipe_diamond_wand")));
    }

    @Test
    void duelSwitchOffIgnoresChallenges() throws IOException {
        start("features:\n  duel: false\n");
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        server.sneak(alice, true);
        server.interact(alice, bob);
        assertFalse(saw(alice, "Challenged"));
    }

    @Test
    void auraAbilitiesSwitchOffStopsAuraMoves() throws IOException {
        start("features:\n  aura-abilities: false\n");
        Player knight = knight("alice", AuraProfile.AuraType.JUDGEMENT_BLADE,
                CustomWeaponManager.createCustomGreatsword(CustomWeaponManager.WeaponTier.DIAMOND));
        LivingEntity zombie = zombieAhead(2);
        server.sneak(knight, true);
        server.click(knight, true, false);
        server.tick(40);
        assertFalse(saw(knight, "JUDGEMENT BLADE"));
        assertEquals(1.0f, gauge(knight));
        assertEquals(20.0, zombie.getHealth());
    }

    @Test
    void customWeaponSwitchOffRegistersNoWeaponRecipes() throws IOException {
        start("features:\n  custom-weapon: false\n");
        assertNull(server.getRecipe(new NamespacedKey(plugin, "recipe_iron_bow")));
        Player alice = server.join("alice");
        server.craft(alice, new Material[][]{
                {Material.AIR, Material.STICK, Material.IRON_INGOT},
                {Material.STICK, Material.AIR, Material.IRON_INGOT},
                {Material.AIR, Material.STICK, Material.IRON_INGOT}});
        assertTrue(alice.getInventory().getItemInMainHand().getType().isAir());
    }

    @Test
    void greatswordMoveRunsOnceWithBothFeaturesOn() {
        Player knight = knight("alice", AuraProfile.AuraType.JUDGEMENT_BLADE,
                CustomWeaponManager.createCustomGreatsword(CustomWeaponManager.WeaponTier.DIAMOND));
        server.sneak(knight, true);
        server.click(knight, true, false);
        assertEquals(0.65f, gauge(knight), 1e-6);
        assertEquals(1, knight.seen().stream().filter(line -> line.contains("JUDGEMENT BLADE")).count());
    }

}
