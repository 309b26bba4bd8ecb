/*
 * Exercises aura progression on the ServerTest harness. The tests cover XP from mob kills and its
 * message, levelling at level × 200 up to a cap of 10, passive potion effects tied to level, the
 * gauge boss bar and its per-hit gain, the refill after respawn, and the two crafted scrolls,
 * including one granted by an advancement. Each test joins a fresh player and checks state through
 * AuraProfile plus the messages recorded by saw().
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class AuraTest extends ServerTest {

    /**
     * One-letter aliases keep each crafting grid readable as a 3 × 3 picture.
     */
    private static final Material I = Material.IRON_INGOT, P = Material.PAPER, L = Material.LAPIS_LAZULI;

    @Test
    void zombieKillGivesHostileXpWithSubtitle() {
        Player alice = server.join("alice");
        server.attack(alice, zombieAhead(2), 20.0);
        int xp = new AuraProfile(alice).getXp();
        // A zombie kill is expected to give between 15 and 20 XP, so the exact value is read back
        // rather than fixed.
        assertTrue(xp >= 15 && xp <= 20, "xp " + xp);
        assertTrue(saw(alice, "| +" + xp + " Aura XP"));
    }

    @Test
    void cowKillGivesPassiveXp() {
        Player alice = server.join("alice");
        server.attack(alice, server.spawnMob("cow", "cow", new Location(server.getWorld(), 0.5, 64, 2.5)), 20.0);
        int xp = new AuraProfile(alice).getXp();
        assertTrue(xp >= 0 && xp <= 10, "xp " + xp);
        // A cow may give 0 XP. The message must appear exactly when the gain is positive.
        assertEquals(xp > 0, saw(alice, "| +" + xp + " Aura XP"));
    }

    @Test
    void levelsUpAtLevelTimes200AndStopsAtTen() {
        Player alice = server.join("alice");
        AuraProfile profile = new AuraProfile(alice);
        // 199 stays below the 200 needed at level 1. Adding 51 makes 250, which moves to level 2
        // with 50 left over.
        plugin.addAuraXp(alice, 199);
        assertEquals(1, profile.getLevel());
        plugin.addAuraXp(alice, 51);
        assertEquals(2, profile.getLevel());
        assertEquals(50, profile.getXp());
        assertTrue(saw(alice, "AURA LEVEL UP! You are now Level 2!"));
        profile.setLevel(10);
        // At level 10, added XP neither raises the level nor accumulates, so XP stays at 0.
        plugin.addAuraXp(alice, 5000);
        assertEquals(10, profile.getLevel());
        assertEquals(0, profile.getXp());
    }

    @Test
    void passivesComeAtLevelsThreeAndFive() {
        Player alice = server.join("alice");
        AuraProfile profile = new AuraProfile(alice);
        // setLevel applies passives at once: none at 2, Resistance at 4, and Speed only from 5.
        profile.setLevel(2);
        assertFalse(alice.hasPotionEffect(PotionEffectType.RESISTANCE));
        profile.setLevel(4);
        assertTrue(alice.hasPotionEffect(PotionEffectType.RESISTANCE));
        assertFalse(alice.hasPotionEffect(PotionEffectType.SPEED));
        profile.setLevel(5);
        assertTrue(alice.hasPotionEffect(PotionEffectType.SPEED));
    }

    @Test
    void gaugeBarOnJoinGainsTwoPercentPerHitButNotOnArmorStands() {
        Player alice = server.join("alice");
        assertTrue(saw(alice, "boss bar: Aura Gauge: 100%"));
        new AuraProfile(alice).setGauge(0.5f);
        server.attack(alice, zombieAhead(2), 1.0);
        // Float gauges are compared with a 1e-6 tolerance. Each hit adds 0.02, giving 0.5 → 0.52 →
        // 0.54 → 0.56, and the bar title shows the rounded percentage.
        assertEquals(0.52f, gauge(alice), 1e-6);
        server.attack(alice, zombieAhead(3), 1.0);
        assertEquals("Aura Gauge: 54%", PlainTextComponentSerializer.plainText().serialize(alice.activeBossBars().get(0).name()));
        server.attack(alice, zombieAhead(4), 1.0);
        assertEquals("Aura Gauge: 56%", PlainTextComponentSerializer.plainText().serialize(alice.activeBossBars().get(0).name()));
        // Hitting an armor stand must leave the gauge at 0.56.
        server.attack(alice, server.spawnMob("armor_stand", "stand", new Location(server.getWorld(), 1.5, 64, 1.5)), 1.0);
        assertEquals(0.56f, gauge(alice), 1e-6);
    }

    @Test
    void respawnRefillsGaugeAndPassivesTwoTicksLater() {
        Player alice = server.join("alice");
        AuraProfile profile = new AuraProfile(alice);
        profile.setLevel(5);
        profile.setGauge(0f);
        server.respawn(alice);
        // After one tick the gauge is still 0. It and the level-5 Speed return only on the second
        // tick after respawn.
        server.tick();
        assertEquals(0f, gauge(alice));
        server.tick();
        assertEquals(1f, gauge(alice));
        assertTrue(alice.hasPotionEffect(PotionEffectType.SPEED));
    }

    @Test
    void maxScrollFromIronAndPaperSetsLevelTenAndIsUsedUp() {
        Player alice = server.join("alice");
        // Two rows of iron over a row of paper make the max scroll. Using it must empty the stack
        // and set level 10.
        ItemStack scroll = server.craft(alice, new Material[][]{{I, I, I}, {I, I, I}, {P, P, P}});
        server.click(alice, false, false);
        assertEquals(10, new AuraProfile(alice).getLevel());
        assertEquals(0, scroll.getAmount());
        assertTrue(saw(alice, "Your Aura level has been maximized to 10!"));
    }

    @Test
    void randomScrollFromLapisShiftsAuraTypeAndIsUsedUp() {
        Player alice = server.join("alice");
        // Lapis around a single paper makes the random scroll.
        ItemStack scroll = server.craft(alice, new Material[][]{{L, L, L}, {L, P, L}, {L, L, L}});
        server.click(alice, false, false);
        // The rolled type is random, so the expected message is built from whatever type the
        // profile ends up with.
        String type = PlainTextComponentSerializer.plainText().serialize(new AuraProfile(alice).getAuraType().getDisplayName());
        assertTrue(saw(alice, "Your Aura type has shifted to: " + type));
        assertEquals(0, scroll.getAmount());
    }

    @Test
    void ironPickaxeAdvancementGivesRandomScroll() {
        Player alice = server.join("alice");
        server.advance(alice, "story/mine_stone");
        // The mine_stone advancement grants nothing, so the hand stays empty. Only iron_tools
        // hands over the random scroll.
        assertTrue(alice.getInventory().getItemInMainHand().getType().isAir());
        server.advance(alice, "story/iron_tools");
        assertTrue(saw(alice, "You received a Random Aura Scroll"));
        server.click(alice, false, false);
        assertTrue(saw(alice, "Your Aura type has shifted to: "));
    }
}
