/*
 * Checks bow and crossbow aura moves for knights at level 10. It covers backstep leaps,
 * gauge-costing moves started with the swap-hand key, delayed or repeating effects measured tick
 * by tick, the level-seven arrow trail, and tier rules on custom bows and crossbows. server.swap
 * returns the swap event, and a cancelled event shows that a move took the press over. The gauge
 * starts full at 1, so each cost is read as the drop from 1.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.example.knightsduel.AuraProfile.AuraType;
import com.example.knightsduel.weapons.CustomWeaponManager;
import com.example.knightsduel.weapons.CustomWeaponManager.WeaponTier;

class RangedTest extends ServerTest {

    @Test
    void bowBackstepLeapsBackOncePerCooldown() {
        Player archer = knight("alice", AuraType.SONIC_BOW, Material.BOW);
        server.sneak(archer, true);
        server.jump(archer);
        // Facing +Z, the backstep throws the archer back along -Z with a 1.2 lift and slow
        // falling.
        assertEquals(-1.8, archer.getVelocity().getZ(), 1e-9);
        assertEquals(1.2, archer.getVelocity().getY(), 1e-9);
        assertTrue(archer.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        server.tick(40);
        server.jump(archer);
        // Forty ticks after the backstep it is still cooling down, so only the plain 0.42 jump
        // happens.
        assertEquals(0.42, archer.getVelocity().getY(), 1e-9);
    }

    @Test
    void sonicShotTakesGaugeAndFiresFortyTicksLater() {
        Player archer = knight("alice", AuraType.SONIC_BOW, Material.BOW);
        LivingEntity zombie = zombieAhead(5);
        assertTrue(server.swap(archer).isCancelled());
        // The sonic shot costs 30%: 1.0 minus 0.3 leaves 0.7.
        assertEquals(0.7f, gauge(archer), 1e-6);
        server.tick(39);
        assertEquals(20.0, zombie.getHealth());
        server.tick();
        // The shot lands on the 40th tick: the zombie is untouched after 39 ticks and dead after
        // one more.
        assertTrue(zombie.isDead());

        new AuraProfile(archer).setGauge(0.2f);
        server.swap(archer);
        assertTrue(saw(archer, "Not enough Aura Gauge! Requires 30%."));
        // 0.2 is under the 30% needed, so the press is refused and no gauge is taken.
        assertEquals(0.2f, gauge(archer), 1e-6);
    }

    @Test
    void auraBarrageDamagesOverTime() {
        Player archer = knight("alice", AuraType.BARRAGE_BOW, Material.BOW);
        LivingEntity zombie = zombieAhead(3);
        server.swap(archer);
        server.tick(20);
        // No pulse lands in the first 20 ticks; the first comes on tick 21 or 22.
        assertEquals(20.0, zombie.getHealth());
        server.tick(2);
        double afterFirstPulse = zombie.getHealth();
        assertTrue(afterFirstPulse < 20.0);
        server.tick(20);
        // Another pulse lands within the next 20 ticks, so the damage repeats.
        assertTrue(zombie.getHealth() < afterFirstPulse);

        server.swap(archer); // a press while the barrage runs starts no second one
        server.tick(180);
        LivingEntity later = server.spawnMob("zombie", "later", new Location(server.getWorld(), 0.5, 64, 3.5));
        server.tick(40);
        // About 222 ticks after the start the barrage has ended: a fresh zombie three blocks ahead
        // takes nothing over 40 more ticks.
        assertEquals(20.0, later.getHealth());
    }

    @Test
    void windwardArrowBecomesVortexThatPullsThenExplodes() {
        Player archer = knight("alice", AuraType.WINDWARD_BOW, Material.BOW);
        zombieAhead(5);
        LivingEntity bystander = server.spawnMob("zombie", "bystander", new Location(server.getWorld(), 3.5, 64, 5.5));
        server.swap(archer);
        assertTrue(saw(archer, "Windward Explosive Shot Armed!"));
        Arrow arrow = server.shoot(archer, 1f);
        // Ticks until the arrow lands or is removed, whichever comes first.
        while (!arrow.isDead() && !arrow.isOnGround()) {
            server.tick();
        }
        server.tick(2);
        // The bystander, three blocks to the side, is pulled toward the vortex at lower X and
        // weakened, but not yet hurt.
        assertTrue(bystander.getLocation().getX() < 3.5);
        assertTrue(bystander.hasPotionEffect(PotionEffectType.WEAKNESS));
        assertEquals(20.0, bystander.getHealth());
        server.tick(100);
        // Within 100 more ticks the vortex explodes and damages the bystander.
        assertTrue(bystander.getHealth() < 20.0);
    }

    @Test
    void arrowTrailFromLevelSeven() {
        Player novice = server.join("bob");
        server.give(novice, new ItemStack(Material.BOW));
        server.shoot(novice, 1f);
        server.tick(2);
        // A player who only joined is below level 7, so the arrow leaves no trail.
        assertEquals(0, server.getWorld().getParticleCount());
        Player archer = knight("alice", AuraType.NONE, Material.BOW);
        server.shoot(archer, 1f);
        server.tick(2);
        assertTrue(server.getWorld().getParticleCount() > 0);
    }

    @Test
    void skyfallArtilleryChargesThenFiresAtZombieAhead() {
        Player gunner = knight("alice", AuraType.SKYFALL_CROSSBOW, Material.CROSSBOW);
        LivingEntity zombie = zombieAhead(3);
        assertTrue(server.swap(gunner).isCancelled());
        assertTrue(saw(gunner, "Explosive Artillery charging!"));
        // Artillery costs 40%, leaving 0.6, and pushes the gunner back along -Z.
        assertEquals(0.6f, gauge(gunner), 1e-6);
        assertTrue(gunner.getVelocity().getZ() < 0);
        server.swap(gunner);
        assertTrue(saw(gunner, "Explosive Artillery on cooldown!"));
        server.tick(60);
        assertFalse(saw(gunner, "Explosive Artillery fired!"));
        // After 60 ticks nothing has fired; the shot comes between ticks 61 and 90.
        assertEquals(20.0, zombie.getHealth());
        server.tick(30);
        assertTrue(saw(gunner, "Explosive Artillery fired!"));
        assertTrue(zombie.getHealth() < 20.0);
    }

    @Test
    void crossbowMovesNeedLevelSevenAndGauge() {
        Player novice = server.join("bob");
        new AuraProfile(novice).setLevel(6);
        new AuraProfile(novice).setAuraType(AuraType.BURST_CROSSBOW);
        server.give(novice, new ItemStack(Material.CROSSBOW));
        // At level 6 the swap is not cancelled, so no crossbow move starts and the normal swap
        // goes ahead.
        assertFalse(server.swap(novice).isCancelled());

        Player gunner = knight("alice", AuraType.BURST_CROSSBOW, Material.CROSSBOW);
        new AuraProfile(gunner).setGauge(0.4f);
        server.swap(gunner);
        assertTrue(saw(gunner, "Aura Gauge empty! Requires 50%."));
        // 0.4 is under the 50% needed, so no frenzy starts and no invisibility is given.
        assertFalse(gunner.hasPotionEffect(PotionEffectType.INVISIBILITY));
    }

    @Test
    void gunpowderMarkerLocksTargetThenSneakFiresMissiles() throws InterruptedException {
        Player gunner = knight("alice", AuraType.GUNPOWDER_CROSSBOW, Material.CROSSBOW);
        LivingEntity zombie = zombieAhead(6);
        server.sneak(gunner, true);
        server.sneak(gunner, false);
        // Sneaking with no locked target does nothing and sends no Gunpowder message.
        assertFalse(saw(gunner, "Gunpowder"));
        server.swap(gunner);
        assertTrue(saw(gunner, "Marker bolt fired!"));
        server.tick(3);
        // The marker bolt locks on within 3 ticks.
        assertTrue(saw(gunner, "Target locked!"));
        server.tick(11);
        server.sneak(gunner, true);
        // Fourteen ticks after the marker, the missiles are still cooling down.
        assertTrue(saw(gunner, "Gunpowder Missiles on cooldown!"));
        // No ticks pass during the sleep, so this cooldown runs on real time, and 2.6 seconds
        // clears it.
        Thread.sleep(2600);
        server.sneak(gunner, false);
        // The trigger comes on a new sneak press, so the sneak is released first.
        server.sneak(gunner, true);
        assertTrue(saw(gunner, "Gunpowder Reaction triggered!"));
        server.tick(40);
        assertTrue(zombie.isDead()); // each missile explodes at the target
    }

    @Test
    void burstFrenzyHitsNearbyEverySecondAndHidesPlayer() {
        Player gunner = knight("alice", AuraType.BURST_CROSSBOW, Material.CROSSBOW);
        LivingEntity zombie = zombieAhead(3);
        server.swap(gunner);
        assertTrue(saw(gunner, "Entered Burst Barrage Frenzy Mode!"));
        assertTrue(gunner.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(gunner.hasPotionEffect(PotionEffectType.INVISIBILITY));
        server.tick();
        // The frenzy hits on the first tick for 10, from 20 to 10. Nothing follows for 19 ticks,
        // and the hit on the 20th tick kills.
        assertEquals(10.0, zombie.getHealth());
        server.tick(19);
        assertEquals(10.0, zombie.getHealth());
        server.tick();
        assertTrue(zombie.isDead());
    }

    @Test
    void tieredBowNeedsDrawForceAndScalesVelocity() {
        Player archer = knight("alice", AuraType.NONE, CustomWeaponManager.createCustomBow(WeaponTier.IRON));
        assertTrue(server.shoot(archer, 0.49f).isDead());
        assertTrue(saw(archer, "Your iron bow requires a full tension draw!"));
        // The iron bow needs a draw force of 0.5; at exactly 0.5 the expected Z is 3 × 0.5 × 1.1 ×
        // 0.5 × 1.2 = 0.99.
        assertEquals(3 * 0.5 * 1.1 * 0.5 * 1.2, server.shoot(archer, 0.5f).getVelocity().getZ(), 1e-6);

        server.give(archer, CustomWeaponManager.createCustomBow(WeaponTier.NETHERITE));
        assertTrue(server.shoot(archer, 0.79f).isDead());
        assertTrue(saw(archer, "Your netherite bow requires a full tension draw!"));
        // The netherite bow needs 0.8; at 0.8 the expected Z is 3 × 0.8 × 1.9 × 0.8 × 1.2 ≈ 4.378.
        assertEquals(3 * 0.8 * 1.9 * 0.8 * 1.2, server.shoot(archer, 0.8f).getVelocity().getZ(), 1e-5);
    }

    @Test
    void tieredCrossbowMultipliesArrowDamage() {
        Player gunner = server.join("alice");
        double base = damageDealt(gunner, new ItemStack(Material.CROSSBOW));
        assertEquals(base * 1.3, damageDealt(gunner, CustomWeaponManager.createCustomCrossbow(WeaponTier.IRON)), 1e-9);
        // Iron crossbow arrows deal 1.3 times the plain crossbow's damage, and netherite arrows
        // 2.0 times.
        assertEquals(base * 2.0, damageDealt(gunner, CustomWeaponManager.createCustomCrossbow(WeaponTier.NETHERITE)), 1e-9);
    }

    private double damageDealt(Player gunner, ItemStack crossbow) {
        // Each call spawns its own zombie three blocks ahead and removes it after the shot, so the
        // next call's arrow meets only a fresh zombie at full health.
        LivingEntity zombie = zombieAhead(3);
        server.give(gunner, crossbow);
        Arrow arrow = server.shoot(gunner, 1f);
        while (!arrow.isDead() && !arrow.isOnGround()) {
            server.tick();
        }
        zombie.remove();
        // The damage dealt is read as 20 minus the removed zombie's remaining health.
        return 20.0 - zombie.getHealth();
    }
}
