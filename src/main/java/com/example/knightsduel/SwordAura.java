/*
 * Sword side of the aura moves. spawnSwordParticleTrail draws a small foot-level puff in a given
 * colour, and activateSwordAuraPower picks one of three moves by the profile's AuraType. The
 * static helpers flatDirection and knockback are also used by SpearAbilities. Rage Burst and Aura
 * Burst act in one call on entities in a box around the player. Samurai Slash runs a per-tick
 * BukkitRunnable that moves a crescent forward and remembers whom it has hit. Every move skips the
 * player and any entity that is not living.
 */
package com.example.knightsduel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Particle trail and active aura moves for swords.
 */
public class SwordAura {

    private final KnightsDuelPlugin plugin;

    public SwordAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Spawns a small dust trail at the player's feet in the aura colour.
     */
    public void spawnSwordParticleTrail(Player player, Color color) {
        Location footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.3f);
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 2, 0.3, 0.05, 0.3, 0.0, dust);
    }

    /**
     * Triggers the sword move of the player's aura type.
     */
    public void activateSwordAuraPower(Player player, AuraProfile profile) {
        // The dust is built once from the profile's colour, at size 1.8, and shared by whichever
        // move runs.
        Particle.DustOptions dust = new Particle.DustOptions(profile.getAuraColor(), 1.8f);
        AuraProfile.AuraType type = profile.getAuraType();

        switch (type) {
            case RAGE_BURST -> executeRageBurst(player, dust);
            case AURA_SLASH -> executeSamuraiSlash(player, dust);
            case AURA_BURST -> executeAuraBurst(player, dust);
            // Any other aura type does nothing, not even a message.
            default -> { }
        }
    }

    // --- 1. Rage Burst: close-range outburst ---
    private void executeRageBurst(Player player, Particle.DustOptions dust) {
        Location center = player.getLocation();
        player.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.2f);
        player.getWorld().playSound(center, Sound.ENTITY_PLAYER_ATTACK_STRONG, 1.2f, 0.6f);

        // Two rings of dust around the player
        for (double angle = 0; angle < 360; angle += 10) {
            double rad = Math.toRadians(angle);
            for (double radius = 2.0; radius <= 4.0; radius += 2.0) {
                Location ringLoc = center.clone().add(Math.cos(rad) * radius, 0.3, Math.sin(rad) * radius);
                player.getWorld().spawnParticle(Particle.DUST, ringLoc, 2, 0.1, 0.2, 0.1, 0.0, dust);
            }
        }
        player.getWorld().spawnParticle(Particle.FLAME, center.clone().add(0, 1.0, 0), 30, 0.8, 0.6, 0.8, 0.05);

        Vector facing = flatDirection(player);
        // The box reaches 4 blocks out each horizontal way and 2.5 up and down around the player;
        // everyone inside is hit once, since this runs a single time.
        for (Entity entity : player.getNearbyEntities(4.0, 2.5, 4.0)) {
            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                target.damage(16.0, player);
                // Targets are pushed away from where the player stood with strength 1.0 and lift
                // 0.5; a target on that exact spot goes along the facing.
                target.setVelocity(knockback(target, center, facing, 1.0, 0.5));
                target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1.0, 0), 8, 0.2, 0.3, 0.2, 0.1);
            }
        }
        player.sendMessage(Component.text("🔥 RAGE BURST!", NamedTextColor.RED, TextDecoration.BOLD));
    }

    // --- 2. Samurai Slash: travelling crescent ---
    private void executeSamuraiSlash(Player player, Particle.DustOptions dust) {
        // The slash starts one block above the feet and is fixed at cast, so later player movement
        // does not steer it.
        Location startLoc = player.getLocation().add(0, 1.0, 0);
        Vector direction = flatDirection(player);
        Vector right = new Vector(-direction.getZ(), 0, direction.getX());

        player.getWorld().playSound(startLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.2f, 0.7f);
        player.sendMessage(Component.text("⚔ SAMURAI SLASH!", NamedTextColor.AQUA, TextDecoration.BOLD));

        new BukkitRunnable() {
            double currentDistance = 0;
            final double maxDistance = 8.0;
            final Set<UUID> hitEntities = new HashSet<>();

            @Override
            public void run() {
                currentDistance += 1.0;
                // The crescent moves one block per tick for 8 ticks and stops early if the player
                // goes offline.
                if (currentDistance > maxDistance || !player.isOnline()) {
                    this.cancel();
                    return;
                }
                Location center = startLoc.clone().add(direction.clone().multiply(currentDistance));

                // Crescent: the tips trail behind the middle
                for (double angle = -70; angle <= 70; angle += 10) {
                    double rad = Math.toRadians(angle);
                    Location arcLoc = center.clone()
                            .add(right.clone().multiply(Math.sin(rad) * 1.6))
                            .add(direction.clone().multiply(-(1.0 - Math.cos(rad)) * 0.8));
                    arcLoc.getWorld().spawnParticle(Particle.DUST, arcLoc, 2, 0.05, 0.05, 0.05, 0.0, dust);
                }
                center.getWorld().spawnParticle(Particle.SWEEP_ATTACK, center, 1);

                // The box reaches 1.8 sideways and 1.5 up and down around the crescent centre;
                // hitEntities keeps each target to one hit per slash.
                for (Entity entity : center.getWorld().getNearbyEntities(center, 1.8, 1.5, 1.8)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        if (hitEntities.add(target.getUniqueId())) {
                            target.damage(12.0, player);
                            // Targets are pushed along the slash direction, 0.8 forward and 0.3
                            // up.
                            target.setVelocity(direction.clone().multiply(0.8).setY(0.3));
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.2f);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- 3. Aura Burst: wide repelling blast ---
    private void executeAuraBurst(Player player, Particle.DustOptions dust) {
        Location center = player.getLocation().add(0, 1.0, 0);
        player.getWorld().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.5f, 0.6f);
        player.getWorld().playSound(center, Sound.ENTITY_BREEZE_WIND_BURST, 1.0f, 0.8f);

        // Sphere of dust expanding from the player
        for (double pitch = -60; pitch <= 60; pitch += 30) {
            for (double yaw = 0; yaw < 360; yaw += 20) {
                double pRad = Math.toRadians(pitch);
                double yRad = Math.toRadians(yaw);
                double radius = 3.0;
                Location sphereLoc = center.clone().add(
                        Math.cos(pRad) * Math.cos(yRad) * radius,
                        Math.sin(pRad) * radius,
                        Math.cos(pRad) * Math.sin(yRad) * radius);
                player.getWorld().spawnParticle(Particle.DUST, sphereLoc, 1, 0.05, 0.05, 0.05, 0.0, dust);
            }
        }
        player.getWorld().spawnParticle(Particle.END_ROD, center, 30, 0.5, 0.5, 0.5, 0.2);

        Vector facing = flatDirection(player);
        // The search box, 5 out and 3 up and down, is centred on the feet, while the push is
        // measured from the chest point; knockback drops height, so only the horizontal offset
        // matters.
        for (Entity entity : player.getNearbyEntities(5.0, 3.0, 5.0)) {
            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                target.damage(10.0, player);
                // Strength 1.8 with lift 0.4 makes this the hardest push of the three sword moves.
                target.setVelocity(knockback(target, center, facing, 1.8, 0.4));
            }
        }
        player.sendMessage(Component.text("✨ AURA BURST!", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
    }

    // Horizontal facing of the player (also used by the spear and mace moves)
    static Vector flatDirection(Player player) {
        // getDirection returns a new vector, so setY does not touch the player. Looking nearly
        // straight up or down leaves a length below about 0.032 (pitch past about 88 degrees), and
        // +z is used instead of normalizing a near-zero vector.
        Vector dir = player.getLocation().getDirection().setY(0);
        return dir.lengthSquared() > 0.001 ? dir.normalize() : new Vector(0, 0, 1);
    }

    // Horizontal push away from a point, with the player's facing as fallback
    static Vector knockback(LivingEntity target, Location from, Vector fallback, double strength, double lift) {
        // Example: a target 3 blocks along +x with strength 1.0 and lift 0.5 gives (1.0, 0.5, 0).
        Vector away = target.getLocation().toVector().subtract(from.toVector()).setY(0);
        // Within 0.1 horizontally there is no usable direction. The fallback is cloned because
        // normalize and multiply change a vector in place, which would alter the caller's shared
        // facing.
        if (away.lengthSquared() < 0.01) away = fallback.clone();
        return away.normalize().multiply(strength).setY(lift);
    }
}
