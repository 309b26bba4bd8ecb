/*
 * Checks sword parrying. A right-click with the sword opens a parry, and a hit landing soon after
 * is either fully blocked (perfect) or halved (imperfect). Each parry adds stance exhaustion,
 * which falls over time and, at full, locks parrying out. The setup puts the attacker two blocks
 * in front of the defender, and the tests mix real sleeps, for the millisecond timing, with ticks.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParryTest extends ServerTest {

    Player defender;
    Player attacker;

    @BeforeEach
    void swordsmanAndAttacker() {
        defender = server.join("alice");
        server.give(defender, new ItemStack(Material.IRON_SWORD));
        attacker = server.join("bob");
        attacker.teleport(new Location(server.getWorld(), 0.5, 64, 2.5));
    }

    /** Right-clicks with the sword (past the 50 ms click debounce) and takes a hit at once. */
    private void parry() throws InterruptedException {
        Thread.sleep(60);
        server.click(defender, false, false);
        server.attack(attacker, defender, 4.0);
    }

    @Test
    void rightClickThenHitAtOnceIsAPerfectParry() {
        server.click(defender, false, false);
        server.attack(attacker, defender, 4.0);
        assertEquals(20.0, defender.getHealth());
        assertTrue(saw(defender, "PERFECT PARRY"));
        assertTrue(saw(defender, "Stance Exhaustion: 10%"));
        assertTrue(saw(attacker, "PARRIED! Your attack was deflected!"));
        // The deflected attacker, standing at the larger Z, is pushed away from the defender along
        // +Z.
        assertTrue(attacker.getVelocity().getZ() > 0);
    }

    @Test
    void hitAfter300msIsAnImperfectParryAndALaterHitIsFull() throws InterruptedException {
        server.click(defender, false, false);
        Thread.sleep(400);
        server.attack(attacker, defender, 4.0);
        // 400 ms after the click the parry is imperfect: the 4 damage is halved to 2, and
        // exhaustion rises by 30 instead of 10.
        assertEquals(18.0, defender.getHealth());
        assertTrue(saw(defender, "IMPERFECT PARRY"));
        assertTrue(saw(defender, "Stance Exhaustion: 30%"));

        server.tick(11);
        server.attack(attacker, defender, 4.0);
        // Eleven ticks later the parry no longer applies, so the full 4 lands and takes health
        // from 18 to 14.
        assertEquals(14.0, defender.getHealth());
    }

    @Test
    void exhaustionFallsEachSecondAndBreaksTheStanceAtFull() throws InterruptedException {
        parry();
        server.tick(20);
        parry();
        // The first parry leaves 10; one second of 20 ticks removes 5; the second parry adds 10,
        // giving 15 rather than 20.
        assertTrue(saw(defender, "Stance Exhaustion: 15%"));
        assertFalse(saw(defender, "Stance Exhaustion: 20%"));

        for (int i = 0; i < 9; i++) {
            parry();
        }
        // Eight more parries at 10 each reach 95, and the ninth would pass 100, which breaks the
        // stance while that hit is still blocked.
        assertTrue(saw(defender, "Stance Exhaustion: 95%"));
        assertTrue(saw(defender, "title: STANCE BROKEN! | Locked out of parrying for 25s"));
        assertEquals(20.0, defender.getHealth());

        Thread.sleep(60);
        server.click(defender, false, false);
        assertTrue(saw(defender, "Stance exhausted! You cannot parry yet."));
        server.attack(attacker, defender, 4.0);
        // The refused click opens no parry, so the next hit lands in full, from 20 to 16.
        assertEquals(16.0, defender.getHealth());
    }
}
