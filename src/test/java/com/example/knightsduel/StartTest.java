/*
 * Checks start-up and the config feature switches. The default run writes config.yml, logs its
 * enable line, and registers commands and recipes. Restarts with a small config turn off duels,
 * aura abilities or custom weapons. The feature-off tests also scan the server output to show that
 * the actions they block raise no exception in a handler or task.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.example.knightsduel.weapons.CustomWeaponManager;

class StartTest extends ServerTest {

    @Test
    void enablesFromPluginYmlWithConfigRecipesAndCommands() {
        // No config was given, so the plugin wrote its default config.yml itself.
        assertTrue(Files.exists(dir.resolve("plugins/KnightsDuel/config.yml")));
        assertTrue(server.output().contains("[KnightsDuel] KnightsDuel plugin enabled successfully!"));
        for (String command : new String[]{"aura", "aurastats", "auracolor", "fullaura"}) {
            // The command name is passed as the message, so a failing assertion names the command.
            assertNotNull(plugin.getCommand(command).getExecutor(), command);
        }
        // Tab completion for auracolor goes to AuraCommand.
        assertTrue(plugin.getCommand("auracolor").getTabCompleter() instanceof AuraCommand);
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "aura_max_scroll")));
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "recipe_diamond_wand")));
    }

    @Test
    void duelSwitchOffIgnoresChallenges() throws IOException {
        // start replaces the server from @BeforeEach and writes config.yml before the plugin is
        // enabled.
        start("features:\n  duel: false\n");
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        server.sneak(alice, true);
        // Sneak-interacting with another player starts a challenge, but with duels off no
        // Challenged message follows.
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
        // The blade never ran: the gauge stays full and the zombie two blocks ahead is unharmed
        // after 40 ticks.
        assertEquals(1.0f, gauge(knight));
        assertEquals(20.0, zombie.getHealth());

        Player spearman = knight("bob", AuraProfile.AuraType.PHALANX_SHOCKWAVE, named(Material.STICK, "Knight Spear"));
        server.swap(spearman);
        // The spear's swap move is blocked too, so no gauge is spent.
        assertEquals(1.0f, gauge(spearman));
        assertNoHandlerFailed();
    }

    @Test
    void customWeaponSwitchOffRegistersNoWeaponRecipes() throws IOException {
        // as on a fresh server, the weapon keys that the first start set are not there yet
        CustomWeaponManager.KEY_GREATSWORD_TIER = CustomWeaponManager.KEY_DAGGER_TIER = CustomWeaponManager.KEY_WAND_TIER = null;
        // With custom weapons off, the iron bow recipe is absent, and the bow-shaped grid of
        // sticks and iron crafts nothing.
        start("features:\n  custom-weapon: false\n");
        assertNull(server.getRecipe(new NamespacedKey(plugin, "recipe_iron_bow")));
        Player alice = server.join("alice");
        server.craft(alice, new Material[][]{
                {Material.AIR, Material.STICK, Material.IRON_INGOT},
                {Material.STICK, Material.AIR, Material.IRON_INGOT},
                {Material.AIR, Material.STICK, Material.IRON_INGOT}});
        // Nothing crafted reaches alice's hand, which stays empty.
        assertTrue(alice.getInventory().getItemInMainHand().getType().isAir());

        // a named sword still parries and the Random Aura Scroll still works, with no handler or task failing
        Player knight = knight("bob", AuraProfile.AuraType.NONE, named(Material.DIAMOND_SWORD, "Oathkeeper"));
        // Two blocks ahead of alice, close enough for her attack to reach.
        knight.teleport(new Location(server.getWorld(), 0.5, 64, 2.5));
        server.tick(2);
        server.click(knight, false, false);
        server.attack(alice, knight, 4.0);
        // A renamed diamond sword still parries with custom weapons off.
        assertTrue(saw(knight, "PERFECT PARRY"));
        Material L = Material.LAPIS_LAZULI;
        // Eight lapis around a paper crafts the Random Aura Scroll, and right-clicking it shifts
        // the aura type.
        server.craft(alice, new Material[][]{{L, L, L}, {L, Material.PAPER, L}, {L, L, L}});
        server.click(alice, false, false);
        assertTrue(saw(alice, "Your Aura type has shifted to: "));
        assertNoHandlerFailed();
    }

    private void assertNoHandlerFailed() {
        // Bukkit logs "Could not pass event" when a listener throws and "generated an exception"
        // when a scheduled task throws, so either text in the output marks a failure.
        assertFalse(server.output().stream().anyMatch(line -> line.contains("Could not pass event") || line.contains("generated an exception")));
    }

    @Test
    void greatswordMoveRunsOnceWithBothFeaturesOn() {
        Player knight = knight("alice", AuraProfile.AuraType.JUDGEMENT_BLADE,
                CustomWeaponManager.createCustomGreatsword(CustomWeaponManager.WeaponTier.DIAMOND));
        server.sneak(knight, true);
        server.click(knight, true, false);
        // One sneak left-click costs 35%, leaving 0.65. Exactly one JUDGEMENT BLADE message shows
        // the move ran once.
        assertEquals(0.65f, gauge(knight), 1e-6);
        assertEquals(1, knight.seen().stream().filter(line -> line.contains("JUDGEMENT BLADE")).count());
    }

}
