/*
 * Checks the sneak-jump dash and the aura-level trail through the test server. The dash has a
 * dodge window and a cooldown. Held weapons show a particle trail, and sword swings draw
 * particles, only from aura level seven. Each test joins fresh players, drives input and ticks,
 * then reads velocity, health, gauge or the world's particle count.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import com.example.knightsduel.weapons.CustomWeaponManager;
import com.example.knightsduel.weapons.CustomWeaponManager.WeaponTier;

class MovementTest extends ServerTest {

    @Test
    void sneakJumpDashesForwardAndDodgesDamageForEightTicks() {
        Player alice = server.join("alice");
        server.sneak(alice, true);
        server.jump(alice);
        Vector velocity = alice.getVelocity();
        // Players face +Z on joining, so the dash pushes 1.4 forward along Z with a low 0.15 lift.
        assertEquals(1.4, velocity.getZ(), 1e-9);
        assertEquals(0.15, velocity.getY(), 1e-9);
        // Seven ticks in, the dodge still holds, so the 4 damage is ignored and health stays at
        // 20.
        server.tick(7);
        alice.damage(4.0);
        assertEquals(20.0, alice.getHealth());
        // The eighth tick ends the dodge, so the next hit of 4 takes health from 20 to 16.
        server.tick();
        assertTrue(alice.isOnGround());
        alice.damage(4.0);
        assertEquals(16.0, alice.getHealth());
    }

    @Test
    void plainJumpWhenNotSneakingOrOnCooldown() {
        Player bob = server.join("bob");
        server.jump(bob);
        // 0.42 is the plain jump lift, with no forward push along Z.
        assertEquals(0.42, bob.getVelocity().getY(), 1e-9);
        assertEquals(0.0, bob.getVelocity().getZ());
        Player alice = server.join("alice");
        server.sneak(alice, true);
        server.jump(alice);
        // Ten ticks after the dash it is still cooling down, so this sneaking jump gets only the
        // plain lift, and its Z stays well under the 1.4 of a dash.
        server.tick(10);
        server.jump(alice);
        assertEquals(0.42, alice.getVelocity().getY(), 1e-9);
        assertTrue(alice.getVelocity().getZ() < 0.5);
    }

    @Test
    void levelSevenWeaponsLeaveTrailsAndLevelSixDoNot() {
        List<ItemStack> weapons = List.of(new ItemStack(Material.DIAMOND_SWORD), new ItemStack(Material.DIAMOND_AXE),
                new ItemStack(Material.TRIDENT), named(Material.STICK, "Knight Spear"), new ItemStack(Material.MACE),
                CustomWeaponManager.createCustomWand(WeaponTier.IRON), CustomWeaponManager.createCustomGreatsword(WeaponTier.IRON),
                CustomWeaponManager.createCustomDagger(WeaponTier.IRON));
        // knight sets level 10, and each loop pass below overrides it through setLevel on the same
        // profile.
        Player knight = knight("alice", AuraProfile.AuraType.NONE, Material.AIR);
        AuraProfile profile = new AuraProfile(knight);
        World world = server.getWorld();
        for (ItemStack weapon : weapons) {
            knight.getInventory().setItemInMainHand(weapon);
            for (int level = 6; level <= 7; level++) {
                profile.setLevel(level);
                // For every one of the eight weapons, two ticks must add particles at level 7 and
                // none at level 6.
                long before = world.getParticleCount();
                server.tick(2);
                assertEquals(level == 7, world.getParticleCount() > before, weapon + " at level " + level);
            }
        }
    }

    @Test
    void levelSevenSwordSwingDrawsParticles() {
        Player knight = knight("alice", AuraProfile.AuraType.NONE, Material.DIAMOND_SWORD);
        World world = server.getWorld();
        // A new AuraProfile on the same player changes the same stored level that the swing
        // handler reads.
        new AuraProfile(knight).setLevel(6);
        server.click(knight, true, false);
        assertEquals(0, world.getParticleCount());
        new AuraProfile(knight).setLevel(7);
        server.click(knight, true, false);
        assertTrue(world.getParticleCount() > 0);
        // The swing draws particles but costs nothing, so the gauge stays full at 1.
        assertEquals(1f, gauge(knight));
    }
}
