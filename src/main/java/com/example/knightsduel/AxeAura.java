/*
 * Plays aura combat effects for a player: a small dust trail at the feet, and on activation one of
 * three timed attacks picked by the profile's aura type. activateAxeAuraPower builds dust from the
 * profile colour and dispatches to the matching attack. Each attack schedules a BukkitRunnable
 * that runs every tick. Each one cancels itself on a tick or distance limit, on landing, on
 * hitting a solid block, or when the player goes offline or dies. Stuns pair maximum slowness with
 * a high jump boost.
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Manages advanced visual effects and active combat actions for AxeAuras.
 */
public class AxeAura {

    /**
     * Every runnable scheduled here is registered against this plugin.
     */
    private final KnightsDuelPlugin plugin;

    public AxeAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Spawns a tiny, high-visibility dynamic dust particle trail at the player's feet.
     */
    public void spawnAxeParticleTrail(Player player, Color color) {
        // Raised 0.1 blocks so the particles sit just above the ground; the three particles spread
        // 0.35 horizontally but only 0.05 vertically, keeping the trail flat.
        Location footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 3, 0.35, 0.05, 0.35, 0.0, dust);
    }

    /**
     * Triggers the active execution of the specific aura type.
     */
    public void activateAxeAuraPower(Player player, AuraProfile profile) {
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);
        AuraProfile.AuraType type = profile.getAuraType();

        // There is no default branch, so an aura type outside these three cases does nothing; the
        // 1.8-size dust is only used by the first two, while heavy pin builds its own 1.6-size
        // dust.
        switch (type) {
            case SPINNING_EXECUTION -> executeSpinningExecution(player, profile, dust);
            case TRENCH_RUNNER -> executeTrenchRunner(player, dust);
            case HEAVY_PIN -> executeHeavyPinProjectile(player, profile);
        }
    }

    // --- 1. Spinning Execution ---
    private void executeSpinningExecution(Player player, AuraProfile profile, Particle.DustOptions dust) {
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_3, 1.2f, 0.8f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.5f, 0.5f);

        // Stun player for 3 seconds (60 ticks)
        applyStun(player, 60);

        // Shared by every tick of the spin, so an entity is damaged and stunned at most once per
        // cast even though the area check repeats up to 20 times.
        Set<UUID> hitEntities = new HashSet<>();

        new BukkitRunnable() {
            int ticks = 0;
            double angleOffset = 0;
            @Override
            public void run() {
                ticks++;
                // ticks is incremented before the check, so the body runs for ticks 1 to 20, about
                // one second at 20 ticks per second, while the caster's 60-tick stun outlasts the
                // spin.
                if (ticks > 20 || !player.isOnline() || player.isDead()) {
                    this.cancel();
                    return;
                }

                Location center = player.getLocation().add(0.0, 1.0, 0.0);
                double radius = 3.2;
                // Rotates the ring 45 degrees each tick; with 12-degree spacing the ring has 30
                // points.
                angleOffset += 45.0;

                // Draw a rotating ring of dust around the player
                for (double angle = 0; angle < 360; angle += 12) {
                    double rad = Math.toRadians(angle + angleOffset);
                    double x = Math.cos(rad) * radius;
                    double z = Math.sin(rad) * radius;
                    Location pLoc = center.clone().add(x, 0, z);
                    
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.05, 0.05, 0.05, 0.0, dust);
                    
                    // Angles step by whole 12s, so this matches exactly at 0, 120 and 240, giving
                    // three accent points per ring.
                    if (angle % 120 == 0) {
                        pLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, pLoc, 1, 0.1, 0.1, 0.1, 0.0);
                        pLoc.getWorld().spawnParticle(Particle.CRIT, pLoc, 5, 0.2, 0.2, 0.2, 0.1);
                    }
                }

                // Area slash hits
                for (Entity entity : player.getNearbyEntities(3.5, 2.0, 3.5)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        if (hitEntities.add(target.getUniqueId())) {
                            target.damage(22.0, player);
                            applyStun(target, 60);
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 0.6f);
                            target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, target.getLocation().add(0, 1.0, 0), 5, 0.2, 0.2, 0.2, 0.1);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Both effects share one duration, so the stun ends when they expire; the flags hide the
     * particles but keep the effect icon.
     */
    private void applyStun(LivingEntity entity, int durationTicks) {
        entity.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, 255, false, false, true));
        entity.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, durationTicks, 200, false, false, true)); // Jump boost 200 prevents jumping
    }

    // --- 2. Trench Runner: leap and crater slam ---
    public void executeTrenchRunner(Player player, Particle.DustOptions dust) {
        // High launch vector along looking direction
        Vector dir = player.getLocation().getDirection().normalize();
        // setY overwrites the vertical part, so even a downward look launches upward; looking
        // level along (0,0,-1) gives velocity (0,1.5,-1).
        Vector launchVel = dir.multiply(1.0).setY(1.5);
        player.setVelocity(launchVel);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 0.5f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                // The 100-tick cap, about five seconds, ends the task if the player never lands.
                if (!player.isOnline() || player.isDead() || ticks > 100) {
                    this.cancel();
                    return;
                }

                // Requiring more than 10 ticks skips the first ticks after launch, while the
                // player may still count as on the ground.
                if (player.isOnGround() && ticks > 10) {
                    // cancel only stops later runs, so the slam below still completes on this
                    // tick, and it fires once per leap.
                    this.cancel();
                    // Trigger Crater Slam on landing!
                    Location landLoc = player.getLocation();
                    landLoc.getWorld().playSound(landLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.7f);
                    landLoc.getWorld().playSound(landLoc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.5f);

                    // Shockwave ring particles
                    for (double angle = 0; angle < 360; angle += 10) {
                        double rad = Math.toRadians(angle);
                        // Draws 36 points on a 6-block radius, the same horizontal reach as the
                        // hit box below.
                        Location ringLoc = landLoc.clone().add(Math.cos(rad) * 6.0, 0.1, Math.sin(rad) * 6.0);
                        landLoc.getWorld().spawnParticle(Particle.DUST, ringLoc, 3, 0.1, 0.1, 0.1, 0.0, dust);
                    }

                    // Hit nearby living entities
                    for (Entity entity : landLoc.getWorld().getNearbyEntities(landLoc, 6.0, 4.0, 6.0)) {
                        if (entity instanceof LivingEntity target && !entity.equals(player)) {
                            target.damage(14.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 140, 2)); // 7 sec
                            // Stagger knockback
                            Vector kb = target.getLocation().toVector().subtract(landLoc.toVector()).normalize().multiply(1.2);
                            // Y is set after normalizing and scaling, so a target 3 blocks east at
                            // the same height gets (1.2, 0.4, 0), while height differences shrink
                            // the horizontal push.
                            kb.setY(0.4);
                            target.setVelocity(kb);
                        }
                    }
                    player.sendMessage(Component.text("💥 CRATER IMPACT!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // --- 3. Heavy Pin: slowing projectile ---
    public void executeHeavyPinProjectile(Player player, AuraProfile profile) {
        // Start and direction are captured once, so the projectile flies a fixed line even if the
        // player turns.
        Location startLoc = player.getEyeLocation();
        Vector direction = startLoc.getDirection().normalize();
        Particle.DustOptions dust = new Particle.DustOptions(profile.getAuraColor(), 1.6f);

        player.getWorld().playSound(startLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 0.8f);

        new BukkitRunnable() {
            double currentDistance = 0;
            final double maxDistance = 15.0;
            final Set<Entity> hitEntities = new HashSet<>();

            @Override
            public void run() {
                // Advances one block per tick, so the projectile covers steps 1 to 15 in at most
                // 15 ticks.
                currentDistance += 1.0;
                if (currentDistance > maxDistance) {
                    this.cancel();
                    return;
                }
                Location stepLoc = startLoc.clone().add(direction.clone().multiply(currentDistance));
                
                // Only occluding blocks stop the projectile; non-occluding blocks let it pass.
                if (!stepLoc.getBlock().getType().isAir() && stepLoc.getBlock().getType().isOccluding()) {
                    this.cancel();
                    return;
                }

                stepLoc.getWorld().spawnParticle(Particle.DUST, stepLoc, 10, 0.2, 0.2, 0.2, 0.0, dust);
                stepLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, stepLoc, 1);

                // Boxes of half-size 1.5 around consecutive steps overlap, which is why
                // hitEntities is needed to avoid repeated hits.
                for (Entity entity : stepLoc.getWorld().getNearbyEntities(stepLoc, 1.5, 1.5, 1.5)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        // Unlike the spin attack's UUID set, this set relies on Entity equality to
                        // recognise a repeat target.
                        if (hitEntities.add(target)) {
                            target.damage(12.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1)); // 5 sec
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 1.2f);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
