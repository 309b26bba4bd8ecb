/*
 * Three spear moves, each of which launches the player or plays sounds at once and then runs a
 * per-tick BukkitRunnable. That task damages and pushes every living entity other than the user
 * inside a box. Facing and push direction come from SwordAura's flatDirection and knockback
 * helpers, and the dust colour comes from the AuraProfile. Skystrike Vault strikes once, on
 * landing. The shockwave and the charge each keep a UUID set per use, so the box is checked every
 * tick but an entity is hit at most once per move.
 */
package com.example.knightsduel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Active aura moves for spears.
 */
public class SpearAbilities {

    private final KnightsDuelPlugin plugin;

    public SpearAbilities(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    // --- 1. Skystrike Vault: vault up, strike on landing ---
    public void executeSkystrikeVault(Player player, AuraProfile profile) {
        Particle.DustOptions dust = new Particle.DustOptions(profile.getAuraColor(), 1.8f);
        Vector dir = SwordAura.flatDirection(player);

        // The launch is mostly upward: 0.3 along the flat facing and 0.9 up, so the player arcs
        // forward into the vault.
        player.setVelocity(dir.clone().multiply(0.3).setY(0.9));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 1.0f, 0.8f);
        player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 15, 0.4, 0.1, 0.4, 0.05);

        // The landing check starts one tick after the launch and repeats every tick until it
        // cancels itself.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                // If the player leaves or dies mid-air, the task ends with no strike.
                if (!player.isOnline() || player.isDead()) {
                    this.cancel();
                    return;
                }
                // Landing needs ground contact after tick 10, so being grounded just after the
                // jump does not end it early. Tick 41 ends it wherever the player is, about two
                // seconds at 20 ticks per second. Example: grounded at tick 6 waits; grounded at
                // tick 11 strikes.
                if ((player.isOnGround() && ticks > 10) || ticks > 40) {
                    // Cancelling first stops later runs, so the strike below happens once; cancel
                    // does not abort the current run.
                    this.cancel();
                    Location landLoc = player.getLocation();
                    landLoc.getWorld().playSound(landLoc, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.0f, 1.2f);
                    landLoc.getWorld().playSound(landLoc, Sound.ITEM_TRIDENT_HIT_GROUND, 1.2f, 0.6f);

                    // Ring of dust around the landing point
                    for (double angle = 0; angle < 360; angle += 10) {
                        double rad = Math.toRadians(angle);
                        Location ringLoc = landLoc.clone().add(Math.cos(rad) * 4.5, 0.1, Math.sin(rad) * 4.5);
                        landLoc.getWorld().spawnParticle(Particle.DUST, ringLoc, 3, 0.1, 0.1, 0.1, 0.0, dust);
                    }
                    landLoc.getWorld().spawnParticle(Particle.CRIT, landLoc.clone().add(0, 0.5, 0), 30, 1.5, 0.3, 1.5, 0.2);

                    // The box is square, 4.5 out on each horizontal axis and 3 up and down, so
                    // targets in its corners up to about 6.4 blocks away are hit too, outside the
                    // drawn ring.
                    for (Entity entity : landLoc.getWorld().getNearbyEntities(landLoc, 4.5, 3.0, 4.5)) {
                        if (entity instanceof LivingEntity target && !entity.equals(player)) {
                            target.damage(14.0, player);
                            // Targets are pushed 0.8 out from the landing point and 1.0 up; one
                            // standing on the landing spot goes along the vault direction instead.
                            target.setVelocity(SwordAura.knockback(target, landLoc, dir, 0.8, 1.0));
                        }
                    }
                    player.sendMessage(Component.text("⚡ SKYSTRIKE VAULT!", NamedTextColor.GOLD, TextDecoration.BOLD));
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // --- 2. Phalanx Shockwave: forward travelling wave ---
    public void executePhalanxShockwave(Player player, AuraProfile profile) {
        Particle.DustOptions dust = new Particle.DustOptions(profile.getAuraColor(), 1.8f);
        // Origin and direction are fixed at cast, so the wave keeps its path even if the player
        // moves.
        Location startLoc = player.getLocation();
        Vector dir = SwordAura.flatDirection(player);
        // A horizontal perpendicular of dir, e.g. (0, 0, 1) gives (-1, 0, 0); the wave front
        // spreads along it.
        Vector right = new Vector(-dir.getZ(), 0, dir.getX());

        player.getWorld().playSound(startLoc, Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 1.2f, 0.6f);
        player.getWorld().playSound(startLoc, Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.4f);
        player.sendMessage(Component.text("🛡 PHALANX SHOCKWAVE!", NamedTextColor.YELLOW, TextDecoration.BOLD));

        new BukkitRunnable() {
            double currentDistance = 0;
            final double maxDistance = 8.0;
            final Set<UUID> hitEntities = new HashSet<>();

            @Override
            public void run() {
                // One block per tick: the front sits at 1 through 8, and the ninth run (distance
                // 9) cancels.
                currentDistance += 1.0;
                if (currentDistance > maxDistance) {
                    this.cancel();
                    return;
                }
                Location center = startLoc.clone().add(dir.clone().multiply(currentDistance));

                // Wall of dust across the wave front
                for (double side = -2.0; side <= 2.0; side += 0.5) {
                    Location waveLoc = center.clone().add(right.clone().multiply(side)).add(0, 0.3, 0);
                    waveLoc.getWorld().spawnParticle(Particle.DUST, waveLoc, 3, 0.1, 0.3, 0.1, 0.0, dust);
                }
                center.getWorld().spawnParticle(Particle.CLOUD, center, 3, 0.8, 0.1, 0.8, 0.02);

                // The hit box is raised one block and reaches 2 blocks in every direction from
                // there.
                Location checkLoc = center.clone().add(0, 1.0, 0);
                for (Entity entity : checkLoc.getWorld().getNearbyEntities(checkLoc, 2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        // add returns false for a UUID already in the set, so each entity is hit
                        // at most once per wave.
                        if (hitEntities.add(target.getUniqueId())) {
                            target.damage(12.0, player);
                            // Targets are pushed along the wave's direction, not away from its
                            // centre.
                            target.setVelocity(dir.clone().multiply(1.4).setY(0.4));
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 1.0f);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- 3. Gungnir's Charge: piercing forward dash ---
    public void executeGungnirsCharge(Player player, AuraProfile profile) {
        Particle.DustOptions dust = new Particle.DustOptions(profile.getAuraColor(), 1.6f);
        Vector dir = SwordAura.flatDirection(player);

        // Dash of 1.2 along the facing and 0.25 up.
        player.setVelocity(dir.clone().multiply(1.2).setY(0.25));
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_3, 1.2f, 1.0f);
        player.sendMessage(Component.text("🔱 GUNGNIR'S CHARGE!", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));

        new BukkitRunnable() {
            int ticks = 0;
            final Set<UUID> hitEntities = new HashSet<>();

            @Override
            public void run() {
                ticks++;
                // Runs on ticks 1 to 12, so the charge hits for about 0.6 seconds, or less if the
                // player leaves or dies.
                if (ticks > 12 || !player.isOnline() || player.isDead()) {
                    this.cancel();
                    return;
                }
                // Spear point just ahead of the player
                Location tipLoc = player.getLocation().add(0, 1.0, 0).add(dir.clone().multiply(1.5));
                tipLoc.getWorld().spawnParticle(Particle.DUST, tipLoc, 6, 0.3, 0.3, 0.3, 0.0, dust);
                tipLoc.getWorld().spawnParticle(Particle.CRIT, tipLoc, 2, 0.2, 0.2, 0.2, 0.05);

                // The tip follows the player's current position but keeps the cast-time direction;
                // the box reaches 2 sideways and 1.5 up and down.
                for (Entity entity : tipLoc.getWorld().getNearbyEntities(tipLoc, 2.0, 1.5, 2.0)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        if (hitEntities.add(target.getUniqueId())) {
                            target.damage(16.0, player);
                            // Targets are pushed away from the player's current position with
                            // strength 0.9 and lift 0.3.
                            target.setVelocity(SwordAura.knockback(target, player.getLocation(), dir, 0.9, 0.3));
                            target.getWorld().playSound(target.getLocation(), Sound.ITEM_TRIDENT_HIT, 1.0f, 0.8f);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
