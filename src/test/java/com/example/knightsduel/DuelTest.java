/*
 * Tests the duel lifecycle. A sneaking interaction challenges, and the reverse interaction
 * accepts. The challenge lapses after 200 ticks. Duelists glow and share a scoreboard team, cannot
 * build, take hits only from each other, and refuse new challenges. A duel ends by death, by
 * quitting, or by 20 seconds spent at half a heart. Each ending is checked through the winner's
 * rewards and cleanup and the loser's reason message.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

class DuelTest extends ServerTest {

    /**
     * Challenge, then accept. Both sides must be sneaking for their interaction to count.
     */
    private void duel(Player challenger, Player challenged) {
        server.sneak(challenger, true);
        server.interact(challenger, challenged);
        server.sneak(challenged, true);
        server.interact(challenged, challenger);
    }

    /**
     * The winner started at 0 XP and 0 wins, so exactly 100 XP and 1 win are expected, with
     * glowing removed.
     */
    private static void assertWon(Player winner, Player loser, String reason) {
        assertTrue(saw(winner, "You won the duel!"));
        assertTrue(saw(winner, "+100 Aura XP Earned!"));
        assertTrue(saw(loser, "Defeated in duel (" + reason + ")"));
        AuraProfile profile = new AuraProfile(winner);
        assertEquals(1, profile.getWins());
        assertEquals(100, profile.getXp());
        assertFalse(winner.hasPotionEffect(PotionEffectType.GLOWING));
    }

    @Test
    void sneakRightClickChallengeAndAcceptStartsGlowingTeamDuel() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        server.sneak(alice, true);
        server.interact(alice, bob);
        assertTrue(saw(alice, "Challenged bob to a Knight's Duel!"));
        assertTrue(saw(bob, "alice has challenged you!"));
        server.sneak(bob, true);
        server.interact(bob, alice);
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Player duelist : new Player[]{alice, bob}) {
            assertTrue(saw(duelist, "THE DUEL HAS BEGUN"));
            assertTrue(duelist.hasPotionEffect(PotionEffectType.GLOWING));
        }
        assertNotNull(board.getEntryTeam("alice"));
        // Both names resolve to the same team object on the main scoreboard.
        assertSame(board.getEntryTeam("alice"), board.getEntryTeam("bob"));
    }

    @Test
    void challengeNeedsSneakingAndLapsesAfter200Ticks() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        // Without sneaking the interaction sends no challenge at all.
        server.interact(alice, bob);
        assertFalse(saw(alice, "Challenged"));
        assertFalse(saw(bob, "has challenged you"));

        server.sneak(alice, true);
        server.interact(alice, bob);
        // After 201 ticks the invite is gone, so bob's interaction starts a new challenge instead
        // of a duel.
        server.tick(201);
        server.sneak(bob, true);
        server.interact(bob, alice);
        assertFalse(saw(bob, "THE DUEL HAS BEGUN"));
        assertTrue(saw(bob, "Challenged alice"));

        // a challenged player who quits before the invite lapses can be challenged again
        Player carol = server.join("carol");
        server.sneak(carol, true);
        server.interact(carol, bob);
        // bob quits with carol's invite still pending. He must not be left marked as challenged
        // when he rejoins.
        server.quit(bob);
        bob = server.join("bob");
        Player dave = server.join("dave");
        server.sneak(dave, true);
        server.interact(dave, bob);
        assertTrue(saw(dave, "Challenged bob"));
    }

    @Test
    void duelistsCannotBuildOrBeHitByOutsidersOrChallenged() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        Player carol = server.join("carol");
        duel(alice, bob);

        server.breakBlock(alice, 0, 63, 0);
        // The break and the place are both blocked, leaving stone at y 63 and air at y 64.
        assertEquals(Material.STONE, server.getWorld().getTypeAt(0, 63, 0));
        server.placeBlock(alice, 0, 64, 2, Material.STONE);
        assertEquals(Material.AIR, server.getWorld().getTypeAt(0, 64, 2));

        server.attack(carol, alice, 4.0);
        // An outsider's 4-damage hit does nothing. The opponent's identical hit lands (20 → 16).
        assertEquals(20.0, alice.getHealth());
        server.attack(bob, alice, 4.0);
        assertEquals(16.0, alice.getHealth());

        server.sneak(carol, true);
        server.interact(carol, alice);
        // An outsider's challenge to a duelist is refused.
        assertTrue(saw(carol, "One of you is already in an active duel!"));
    }

    @Test
    void deathOrQuittingEndsTheDuelAndRewardsTheOther() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        duel(alice, bob);
        server.attack(alice, bob, 20.0);
        assertWon(alice, bob, "Killed in action");
        assertFalse(bob.hasPotionEffect(PotionEffectType.GLOWING));
        // After the duel ends the shared team is removed, so alice has no team.
        assertNull(Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("alice"));

        Player carol = server.join("carol");
        Player dave = server.join("dave");
        duel(carol, dave);
        // Quitting mid-duel counts as a loss with the reason "Combat logged".
        server.quit(carol);
        assertWon(dave, carol, "Combat logged");
    }

    @Test
    void twentySecondsAtHalfAHeartLosesUnlessHealedAboveIt() {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        duel(alice, bob);
        // 19.5 damage leaves 0.5 health and triggers the first warning. Healing 2 then raises it
        // to 2.5.
        server.attack(alice, bob, 19.5);
        assertTrue(saw(bob, "Half a heart remaining"));
        server.heal(bob, 2.0);
        server.tick(200);
        server.attack(alice, bob, 1.6);
        // 2.5 - 1.6 = 0.9 is back at or below half a heart and must produce a second, separate
        // warning.
        assertEquals(0.9, bob.getHealth(), 1e-9);
        assertEquals(2, bob.seen().stream().filter(line -> line.contains("Half a heart remaining")).count());
        // The first warning came 599 ticks earlier, so the heal must have cleared it. The new
        // 400-tick timer fires only on its 400th tick.
        server.tick(399);
        assertFalse(saw(alice, "You won the duel!"));
        server.tick();
        assertWon(alice, bob, "20s Low Health Timeout");
    }
}
