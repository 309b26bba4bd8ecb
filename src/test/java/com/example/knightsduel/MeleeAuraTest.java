/*
 * Tests each melee aura move by weapon: sword, axe, trident, spear and mace. For each aura type a
 * knight is given the matching item and a zombie is placed ahead. The move is triggered by
 * sneaking plus a click or by the swap key, some ticks are advanced, and the test checks that the
 * zombie lost health and the move's message appeared. Gate tests cover gauge, level and cooldown
 * refusals. Table-driven tests call start(null) before each row so every move begins with new
 * players and mobs.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.example.knightsduel.AuraProfile.AuraType;

class MeleeAuraTest extends ServerTest {

    @Test
    void swordMovesHitTheZombie() throws IOException {
        // Each row holds the aura type, the click flag passed to server.click, and the expected
        // message.
        Object[][] moves = {{AuraType.RAGE_BURST, false, "RAGE BURST!"}, {AuraType.AURA_BURST, false, "AURA BURST!"},
                {AuraType.AURA_SLASH, true, "SAMURAI SLASH!"}};
        for (Object[] move : moves) {
            start(null);
            Player knight = knight("alice", (AuraType) move[0], Material.DIAMOND_SWORD);
            LivingEntity zombie = zombieAhead(2);
            // Rows with a false flag sneak before clicking. The Samurai Slash row clicks with the
            // flag true and without sneaking.
            server.sneak(knight, !(boolean) move[1]);
            server.click(knight, (boolean) move[1], false);
            server.tick(10);
            assertTrue(zombie.getHealth() < 20, move[0].toString());
            assertTrue(saw(knight, (String) move[2]), move[0].toString());
        }
    }

    @Test
    void swordMoveNeedsGaugeLevelAndCooldown() {
        Player empty = knight("alice", AuraType.RAGE_BURST, Material.DIAMOND_SWORD);
        Player hasty = knight("bob", AuraType.RAGE_BURST, Material.DIAMOND_SWORD);
        Player slasher = knight("carol", AuraType.AURA_SLASH, Material.DIAMOND_SWORD);
        Player novice = knight("dave", AuraType.RAGE_BURST, Material.DIAMOND_SWORD);
        // A gauge of 0.4 and level 6 are each meant to block the move, for different players.
        new AuraProfile(empty).setGauge(0.4f);
        new AuraProfile(novice).setLevel(6);
        LivingEntity zombie = zombieAhead(2);
        for (Player player : new Player[]{empty, slasher, novice}) {
            server.sneak(player, true);
            server.click(player, false, false);
        }
        assertTrue(saw(empty, "Aura Gauge empty!"));
        assertTrue(saw(slasher, "Samurai Slash"));
        assertFalse(saw(novice, "RAGE BURST"));
        // None of the three players damaged the zombie. That includes the slasher, whose sneaking
        // click only yields a message mentioning Samurai Slash.
        assertEquals(20.0, zombie.getHealth());

        server.sneak(hasty, true);
        server.click(hasty, false, false);
        // The second click comes with no ticks in between, so it hits the cooldown and RAGE BURST
        // appears only once.
        server.click(hasty, false, false);
        assertTrue(saw(hasty, "Aura move on cooldown!"));
        assertEquals(1, hasty.seen().stream().filter(line -> line.contains("RAGE BURST!")).count());
    }

    @Test
    void axeMovesHitTheZombie() throws IOException {
        Object[][] moves = {{AuraType.SPINNING_EXECUTION, false}, {AuraType.HEAVY_PIN, true}};
        for (Object[] move : moves) {
            start(null);
            Player knight = knight("alice", (AuraType) move[0], Material.DIAMOND_AXE);
            LivingEntity zombie = zombieAhead(2);
            server.sneak(knight, !(boolean) move[1]);
            server.click(knight, (boolean) move[1], false);
            server.tick(5);
            assertTrue(zombie.getHealth() < 20, move[0].toString());
            // Both axe moves must also leave Slowness on the zombie.
            assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOWNESS), move[0].toString());
        }

        start(null);
        Player runner = knight("alice", AuraType.TRENCH_RUNNER, Material.DIAMOND_AXE);
        LivingEntity zombie = zombieAhead(10); // the leap lands about 11 blocks ahead
        server.sneak(runner, true);
        server.click(runner, false, false);
        // Trench Runner's leap starts with an upward velocity of exactly 1.5, and the runner must
        // be grounded again within 60 ticks.
        assertEquals(1.5, runner.getVelocity().getY(), 1e-9);
        server.tick(60);
        assertTrue(runner.isOnGround());
        assertTrue(saw(runner, "CRATER IMPACT!"));
        assertTrue(zombie.getHealth() < 20);
    }

    @Test
    void tridentMovesHitTheZombie() throws IOException {
        Player knight = knight("alice", AuraType.TIDAL_RIPTIDE, Material.TRIDENT);
        LivingEntity lifted = zombieAhead(2);
        // Tidal Riptide fires from a plain click without sneaking. It lifts the thrower, grants
        // Slow Falling, and hurts the zombie 2 blocks ahead.
        server.click(knight, false, false);
        assertTrue(saw(knight, "TIDAL RIPTIDE"));
        assertTrue(knight.getVelocity().getY() > 0);
        assertTrue(knight.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        assertTrue(lifted.getHealth() < 20);
        server.tick(5);
        LivingEntity slammed = zombieAhead(10); // where the slam lands
        // The follow-up click made in the air is the slam, aimed at a zombie placed 10 blocks
        // ahead.
        server.click(knight, true, false);
        assertTrue(saw(knight, "TIDAL SLAM"));
        server.tick(10);
        assertTrue(slammed.getHealth() < 20);

        // Both trident throws need sneaking. The row's flag chooses the click, and the zombie
        // stands 3 blocks ahead.
        Object[][] moves = {{AuraType.SCYLLAS_SURGE, false, "SCYLLA'S SURGE!"}, {AuraType.ABYSSAL_JAVELIN, true, "ABYSSAL JAVELIN!"}};
        for (Object[] move : moves) {
            start(null);
            Player thrower = knight("alice", (AuraType) move[0], Material.TRIDENT);
            LivingEntity zombie = zombieAhead(3);
            server.sneak(thrower, true);
            server.click(thrower, (boolean) move[1], false);
            server.tick(10);
            assertTrue(zombie.getHealth() < 20, move[0].toString());
            assertTrue(saw(thrower, (String) move[2]), move[0].toString());
        }
    }

    @Test
    void spearMovesOnSwapOrSneakLeftClick() throws IOException {
        Object[][] moves = {{AuraType.SKYSTRIKE_VAULT, "SKYSTRIKE VAULT!"}, {AuraType.PHALANX_SHOCKWAVE, "PHALANX SHOCKWAVE!"},
                {AuraType.GUNGNIRS_CHARGE, "GUNGNIR'S CHARGE!"}};
        for (Object[] move : moves) {
            start(null);
            Player knight = knight("alice", (AuraType) move[0], spear());
            LivingEntity zombie = zombieAhead(3);
            // Spear moves fire on the swap key alone. 40 ticks gives any delayed part of a move
            // time to land.
            server.swap(knight);
            server.tick(40);
            assertTrue(zombie.getHealth() < 20, move[0].toString());
            assertTrue(saw(knight, (String) move[1]), move[0].toString());
        }

        start(null);
        Player knight = knight("alice", AuraType.PHALANX_SHOCKWAVE, spear());
        LivingEntity zombie = zombieAhead(3);
        server.sneak(knight, true);
        // Phalanx Shockwave can also be fired by sneaking and clicking with the flag true.
        server.click(knight, true, false);
        server.tick(10);
        assertTrue(zombie.getHealth() < 20);
    }

    @Test
    void spearSwapStaysInHandAndCoolsDown() {
        Player knight = knight("alice", AuraType.PHALANX_SHOCKWAVE, spear());
        assertTrue(server.swap(knight).isCancelled());
        // The cancelled swap leaves the named spear in the main hand, and an immediate second swap
        // reports the cooldown.
        assertEquals("Knight Spear", knight.getInventory().getItemInMainHand().getItemMeta().getDisplayName());
        server.swap(knight);
        assertTrue(saw(knight, "Spear Aura on cooldown!"));
    }

    @Test
    void maceMovesOnSwap() throws IOException {
        Object[][] moves = {{AuraType.GRAB_AND_DUNK, "GRAB AND DUNK!"}, {AuraType.VOIDING_TENDENCY, "VOIDING TENDENCY!"},
                {AuraType.EARTH_SHATTERING_STRIKE, "EARTH SHATTERING STRIKE!"}};
        for (Object[] move : moves) {
            start(null);
            Player knight = knight("alice", (AuraType) move[0], Material.MACE);
            LivingEntity zombie = zombieAhead(2);
            // The zombie 2 blocks ahead is in front and within Grab and Dunk's 4-block reach. 40
            // ticks covers the 8-tick slam and the rift's full 40-tick run.
            server.swap(knight);
            server.tick(40);
            assertTrue(zombie.getHealth() < 20, move[0].toString());
            assertTrue(saw(knight, (String) move[1]), move[0].toString());
        }
    }

    @Test
    void maceMoveNeedsGaugeAndCooldown() {
        Player hasty = knight("alice", AuraType.EARTH_SHATTERING_STRIKE, Material.MACE);
        Player empty = knight("bob", AuraType.EARTH_SHATTERING_STRIKE, Material.MACE);
        new AuraProfile(empty).setGauge(0.4f);
        // Two swaps with no tick between them trip the 2500 ms cooldown.
        server.swap(hasty);
        server.swap(hasty);
        // 0.4 is below the 0.50 the mace move costs, so it is refused without the strike message.
        server.swap(empty);
        assertTrue(saw(hasty, "Mace Aura on cooldown!"));
        assertTrue(saw(empty, "Aura Gauge empty!"));
        assertFalse(saw(empty, "EARTH SHATTERING STRIKE"));
    }

    /**
     * A spear here is just a stick with the display name "Knight Spear".
     */
    private static ItemStack spear() {
        return named(Material.STICK, "Knight Spear");
    }
}
