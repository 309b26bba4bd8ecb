/*
 * Checks melee and wand aura moves on custom daggers, greatswords and wands. Each player gets a
 * lane at a different X with a zombie ahead. Sneaking, clicks, jumps and swap presses then trigger
 * moves whose gauge cost, cooldown, effects and damage are read back tick by tick. Wand spells are
 * selected with a sneak right-click through cycle and cast with the swap key through cast, which
 * reports the gauge the cast took.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import com.example.knightsduel.AuraProfile.AuraType;
import com.example.knightsduel.weapons.CustomWeaponManager;
import com.example.knightsduel.weapons.CustomWeaponManager.WeaponTier;

class WeaponAuraTest extends ServerTest {

    @Test
    void daggerBlindsDashesSlashesEvisceratesAndCuts() {
        Player dasher = knight("alice", AuraType.CRIMSON_RAZOR_DASH, CustomWeaponManager.createCustomDagger(WeaponTier.IRON));
        // The dasher stands at X 0.5 with a zombie 3 blocks ahead.
        LivingEntity first = lane(dasher, 0, 3);
        server.sneak(dasher, true);
        server.jump(dasher);
        // The sneak-jump alone blinds the zombie in front.
        assertTrue(first.hasPotionEffect(PotionEffectType.BLINDNESS));
        server.click(dasher, true, false);
        assertTrue(saw(dasher, "CRIMSON RAZOR DASH!"));
        // The dash, a sneak left-click, costs 25%: 1 minus 0.25 leaves 0.75.
        assertEquals(0.75f, gauge(dasher), 1e-6);
        server.tick(3);
        assertTrue(first.getHealth() < 20);
        float before = gauge(dasher);
        server.click(dasher, true, false); // Razor Slash recast, no tick in between
        assertTrue(first.isDead());
        // The recast on the same tick kills the zombie without lowering the gauge below its level
        // before the recast.
        assertTrue(gauge(dasher) >= before);

        Player eviscerator = knight("bob", AuraType.EVISCERATION, CustomWeaponManager.createCustomDagger(WeaponTier.IRON));
        // Lanes 20 blocks apart in X keep each knight's moves away from the other zombies.
        LivingEntity second = lane(eviscerator, 20, 3);
        server.sneak(eviscerator, true);
        server.click(eviscerator, false, false);
        assertTrue(saw(eviscerator, "EVISCERATION!"));
        server.tick(1);
        // The first cut lands one tick after the cast, taking 2.
        assertEquals(18.0, second.getHealth());
        // backs off after the first cut, so the flurry does not kill the zombie before the finisher
        eviscerator.teleport(new Location(server.getWorld(), 20.5, 64, -9.5));
        server.tick(22);
        // After 22 ticks the finisher has brought the eviscerator back to 1.2 blocks short of the
        // zombie along Z, and the zombie is dead.
        assertEquals(second.getLocation().getZ() - 1.2, eviscerator.getLocation().getZ(), 1e-6);
        assertTrue(second.isDead());

        Player cutter = knight("carol", AuraType.SNEAK_AND_CUT, CustomWeaponManager.createCustomDagger(WeaponTier.IRON));
        LivingEntity third = lane(cutter, 40, 3);
        server.sneak(cutter, true);
        server.click(cutter, true, false);
        assertTrue(saw(cutter, "This ability requires the Crimson Razor Dash aura!"));
        // The refused sneak left-click costs nothing, so the gauge stays at 1.
        assertEquals(1.0f, gauge(cutter));
        server.sneak(cutter, false);
        // A plain right-click, not sneaking, starts the cut and turns the cutter invisible.
        server.click(cutter, false, false);
        assertTrue(cutter.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertEquals(6.0, third.getHealth()); // one cut of 14 along the whole dash
    }

    @Test
    void aMoveRefusedForLowGaugeLeavesNoCooldown() {
        Player dasher = knight("alice", AuraType.CRIMSON_RAZOR_DASH, CustomWeaponManager.createCustomDagger(WeaponTier.IRON));
        Player judge = knight("bob", AuraType.JUDGEMENT_BLADE, CustomWeaponManager.createCustomGreatsword(WeaponTier.IRON));
        for (Player knight : new Player[]{dasher, judge}) {
            // 0.2 is too low, so the first click is refused.
            new AuraProfile(knight).setGauge(0.2f);
            server.sneak(knight, true);
            server.click(knight, true, false);
            new AuraProfile(knight).setGauge(1.0f);
            // With a full gauge the same click runs at once, which shows that the refusal started
            // no cooldown.
            server.click(knight, true, false);
            assertFalse(saw(knight, "on cooldown"));
            assertTrue(gauge(knight) < 1.0f);
        }
    }

    @Test
    void sneakRightClickWithAnOffHandItemSelectsTheNextSpellOnce() {
        for (AuraType type : new AuraType[]{AuraType.MAGE, AuraType.ELEMENTALIST}) {
            Player caster = knight(type.name(), type, wand());
            caster.getInventory().setItemInOffHand(new ItemStack(Material.PAPER));
            cycle(caster);
            // In Bukkit the interact event can fire once for each hand. With an item in the off
            // hand, exactly one Selected Spell message is required for both wand aura types.
            assertEquals(1, caster.seen().stream().filter(line -> line.contains("Selected Spell")).count(), type.name());
        }
    }

    @Test
    void greatswordSlamsChainsAndShields() {
        Player judge = knight("alice", AuraType.JUDGEMENT_BLADE, CustomWeaponManager.createCustomGreatsword(WeaponTier.IRON));
        LivingEntity slammed = lane(judge, 0, 4);
        server.sneak(judge, true);
        server.click(judge, true, false);
        server.click(judge, true, false);
        // The second click in the same tick meets the cooldown, and the gauge shows a single 35%
        // cost.
        assertTrue(saw(judge, "Judgement Blade is on cooldown"));
        assertEquals(0.65f, gauge(judge), 1e-6);
        server.tick(5);
        assertTrue(judge.getLocation().getY() > 65);
        // Five ticks in, the judge is in the air above Y 65 and the slam has not landed.
        assertEquals(20.0, slammed.getHealth());
        server.tick(20);
        assertTrue(judge.isOnGround());
        // By 25 ticks the judge is back on the ground and the slam has hurt the zombie.
        assertTrue(slammed.getHealth() < 20);

        Player chainer = knight("bob", AuraType.CHAINS_OF_RETRIBUTION, CustomWeaponManager.createCustomGreatsword(WeaponTier.IRON));
        LivingEntity pulled = lane(chainer, 20, 4);
        server.sneak(chainer, true);
        server.click(chainer, false, false);
        // The chain pulls the zombie back toward the chainer, along -Z, and slows it.
        assertTrue(pulled.getVelocity().getZ() < 0);
        assertTrue(pulled.hasPotionEffect(PotionEffectType.SLOWNESS));

        Player guard = knight("carol", AuraType.AEGIS_MAELSTROM, CustomWeaponManager.createCustomGreatsword(WeaponTier.IRON));
        LivingEntity struck = lane(guard, 40, 4);
        server.click(guard, false, false);
        // A plain right-click strikes the zombie for 8, from 20 to 12, and shields the guard with
        // absorption.
        assertEquals(12.0, struck.getHealth());
        assertTrue(guard.hasPotionEffect(PotionEffectType.ABSORPTION));
    }

    @Test
    void archMageCyclesAndCastsItsSpells() {
        Player mage = knight("alice", AuraType.MAGE, wand());
        Player bob = server.join("bob");
        bob.teleport(new Location(server.getWorld(), 3.5, 64, 0.5)); // beside the mage, out of the spells' way
        LivingEntity zombie = zombieAhead(4);
        cycle(mage);
        assertTrue(saw(mage, "Selected Spell: Temporal Barrier"));
        // Each spell costs 10% of the gauge.
        assertEquals(0.1f, cast(mage), 1e-6);
        assertTrue(mage.hasPotionEffect(PotionEffectType.RESISTANCE) && mage.hasPotionEffect(PotionEffectType.SPEED));
        server.attack(bob, mage, 1.0);
        // While the barrier is up, a player who hits the mage is blinded.
        assertTrue(bob.hasPotionEffect(PotionEffectType.BLINDNESS));

        cycle(mage);
        assertTrue(saw(mage, "Selected Spell: Missile Barrage"));
        assertEquals(0.1f, cast(mage), 1e-6);
        server.tick(1);
        // The missiles hit within one tick of the cast.
        assertTrue(zombie.getHealth() < 20);
        server.tick(60);
        assertTrue(mage.getVelocity().getZ() < 0); // the Orbital Strike throws the caster back

        cycle(mage);
        assertTrue(saw(mage, "Selected Spell: Fireball"));
        LivingEntity next = zombieAhead(4);
        assertEquals(0.1f, cast(mage), 1e-6);
        server.tick(20);
        assertFalse(saw(mage, "Fireball unleashed!"));
        server.tick(1);
        // The fireball fires on the 21st tick after the cast.
        assertTrue(saw(mage, "Fireball unleashed!"));
        assertTrue(next.getHealth() < 20);
    }

    @Test
    void usingAllThreeSpellsLocksSpellsOut() {
        Player mage = knight("alice", AuraType.MAGE, wand());
        assertEquals(0.1f, cast(mage), 1e-6);
        assertEquals(0.1f, cast(mage), 1e-6); // the same spell again does not count twice
        cycle(mage);
        // After one cycle this is the second distinct spell.
        assertEquals(0.1f, cast(mage), 1e-6);
        cycle(mage);
        // After a second cycle this is the third distinct spell, which does not itself trigger the
        // lockout.
        assertEquals(0.1f, cast(mage), 1e-6);
        assertFalse(saw(mage, "Defenseless!"));
        // With all three used, the next cast is refused: it takes no gauge and reports the
        // lockout.
        assertEquals(0f, cast(mage));
        assertTrue(saw(mage, "Defenseless! Spells locked out for"));
    }

    @Test
    void warlockPulsesLeechesAndThunders() {
        Player warlock = knight("alice", AuraType.WARLOCK, wand());
        LivingEntity pulsed = zombieAhead(4);
        server.swap(warlock);
        assertTrue(saw(warlock, "Dark Pulse unleashed!"));
        // Dark Pulse hits the zombie 4 ahead at once.
        assertTrue(pulsed.getHealth() < 20);
        float before = gauge(warlock);
        server.swap(warlock);
        assertTrue(saw(warlock, "Dark Pulse is on cooldown"));
        assertEquals(before, gauge(warlock), 1e-6); // the refused cast costs nothing

        cycle(warlock);
        LivingEntity marked = zombieAhead(4);
        server.swap(warlock);
        assertTrue(saw(warlock, "Target marked"));
        // The marking shot makes its target glow.
        assertTrue(marked.hasPotionEffect(PotionEffectType.GLOWING));
        server.swap(warlock);
        assertTrue(saw(warlock, "Leech successful!"));
        // The leech takes 10 from the marked zombie, from 20 to 10, and gives the warlock
        // absorption at amplifier 3.
        assertEquals(10.0, marked.getHealth());
        assertEquals(3, warlock.getPotionEffect(PotionEffectType.ABSORPTION).getAmplifier());

        cycle(warlock);
        LivingEntity beyond = zombieAhead(20); // the thunder line stops about 14 blocks ahead
        LivingEntity struck = zombieAhead(10);
        server.swap(warlock);
        server.tick(3);
        // The thunder finishes the marked zombie within 3 ticks.
        assertTrue(marked.isDead());
        server.tick(20);
        // After 20 more ticks the zombie 20 blocks ahead is still untouched.
        assertEquals(20.0, beyond.getHealth());
        assertEquals(10.0, struck.getHealth()); // struck once, for 5 hearts

        Player bob = knight("bob", AuraType.WARLOCK, wand());
        // With distance 0, lane spawns no zombie, so bob has nothing to mark.
        lane(bob, 20, 0);
        cycle(bob);
        server.swap(bob);
        assertTrue(saw(bob, "Marking shot missed!"));
    }

    @Test
    void elementalistFreezesStonesAndBurns() {
        Player caster = knight("alice", AuraType.ELEMENTALIST, wand());
        // looks down at the zombie's feet: the vortex and the volley land where the caster looks
        caster.teleport(new Location(server.getWorld(), 0.5, 64, 0.5, 0, 22));
        LivingEntity zombie = zombieAhead(4);
        server.swap(caster);
        server.tick(1);
        // The first spell slows and weakens the zombie within one tick.
        assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOWNESS) && zombie.hasPotionEffect(PotionEffectType.WEAKNESS));

        cycle(caster);
        server.swap(caster);
        // The stone volley spawns six falling blocks at once.
        assertEquals(6, server.getWorld().getEntities().stream().filter(e -> e instanceof FallingBlock).count());
        server.tick(20);
        // Within 20 ticks the falling stones hurt the zombie.
        assertTrue(zombie.getHealth() < 20);
        for (int x = -12; x <= 12; x++) { // the debris leaves no block behind
            for (int z = -12; z <= 16; z++) assertEquals(63, server.getWorld().getHighestBlockYAt(new Location(server.getWorld(), x, 64, z)));
        }

        cycle(caster);
        server.swap(caster);
        server.tick(20);
        assertFalse(saw(caster, "Soulfire Beam Unleashed!"));
        server.tick(1);
        // The beam fires on the 21st tick after the cast.
        assertTrue(saw(caster, "Soulfire Beam Unleashed!"));
        double health = zombie.getHealth();
        server.tick(1);
        assertTrue(zombie.getHealth() < health);
        // One tick of the beam hurts the zombie and sets it burning.
        assertTrue(zombie.getFireTicks() > 0);
    }

    private static ItemStack wand() {
        return CustomWeaponManager.createCustomWand(WeaponTier.IRON);
    }

    /** Stands the knight at x facing +Z, with a zombie the given distance ahead (none for 0). */
    private LivingEntity lane(Player knight, double x, double distance) {
        knight.teleport(new Location(server.getWorld(), x + 0.5, 64, 0.5));
        // A distance of 0 returns null and spawns nothing.
        return distance == 0 ? null
                : server.spawnMob("zombie", "zombie", new Location(server.getWorld(), x + 0.5, 64, 0.5 + distance));
    }

    /** Sneak + right-click with the wand: the next spell (the wand's own right-click dash is stopped). */
    private void cycle(Player caster) {
        server.sneak(caster, true);
        server.click(caster, false, false);
        server.sneak(caster, false);
        // Clearing velocity leaves later velocity checks, such as the mage being thrown back along
        // -Z, to read only the spell's own push.
        caster.setVelocity(new Vector());
    }

    /** Presses F; returns the share of the gauge the cast took. */
    private float cast(Player caster) {
        float before = gauge(caster);
        server.swap(caster);
        // A refused cast leaves the gauge unchanged and returns 0.
        return before - gauge(caster);
    }
}
