/*
 * Runs four trident abilities that move players, damage nearby living entities and draw particles
 * in the profile's aura colour. Launch and slam form a two-step combo: the launch stores the
 * current time in activeCombos under the player's UUID, isWaitingForSlam reports whether that
 * entry is at most six seconds old, and the slam removes it. Slam, surge and javelin schedule
 * BukkitRunnable timers on the plugin that keep stepping after the method returns, each with its
 * own counters. activeCombos is the only state shared across calls, and damage is credited to the
 * casting player, who is excluded from each hit check.
 */
package com.example.knightsduel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class TridentAura {

    private final JavaPlugin plugin;
    /**
     * Maps each player to the moment they launched. Entries leave only through the slam,
     * removeCombo or the expiry check in isWaitingForSlam, so a player who launches and is never
     * checked again keeps an entry.
     */
    private final Map<UUID, ComboState> activeCombos = new HashMap<>();

    /**
     * Holds only the launch time in milliseconds from System.currentTimeMillis.
     */
    public static class ComboState {
        public long timestamp;
        public ComboState(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    public TridentAura(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Expiry is lazy: a stale entry is removed only when this method looks at it. A launch at t =
     * 0 still counts at 6000 ms and is dropped at 6001 ms, since the test is strictly greater
     * than.
     */
    public boolean isWaitingForSlam(UUID uuid) {
        if (!activeCombos.containsKey(uuid)) return false;
        // Combo window of 6 seconds
        if (System.currentTimeMillis() - activeCombos.get(uuid).timestamp > 6000) {
            activeCombos.remove(uuid);
            return false;
        }
        return true;
    }

    public void removeCombo(UUID uuid) {
        activeCombos.remove(uuid);
    }

    public void executeTidalRiptideLaunch(Player player, AuraProfile profile) {
        UUID playerId = player.getUniqueId();
        Location loc = player.getLocation();
        Vector dir = loc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dustOptions = new Particle.DustOptions(color, 1.8f);

        // Audio cues
        player.getWorld().playSound(loc, Sound.ITEM_TRIDENT_RIPTIDE_3, 1.2f, 0.8f);
        player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.2f);

        // Launch player upwards and forward
        Vector velocity = dir.clone().multiply(1.2).setY(1.2);
        // The facing is scaled by 1.2 and its Y is then replaced with 1.2, so pitch does not
        // change the lift. Facing level along X this gives (1.2, 1.2, 0).
        player.setVelocity(velocity);
        
        // Give brief Slow Falling
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 120, 2, false, false, true));
        player.sendMessage(Component.text("🌀 TIDAL RIPTIDE: Airborne Juggler Engaged!", NamedTextColor.AQUA, TextDecoration.BOLD));

        // Register combo state
        activeCombos.put(playerId, new ComboState(System.currentTimeMillis()));

        // Animate water column upwards
        for (int i = 1; i <= 4; i++) {
            // The four column points sit 1 to 4 blocks along the facing from the feet, raised 1
            // block. loc was read before setVelocity, so the column starts where the player stood.
            Location particleLoc = loc.clone().add(dir.clone().multiply(i)).add(0, 1.0, 0);
            player.getWorld().spawnParticle(Particle.DUST, particleLoc, 20, 0.4, 0.4, 0.4, 0, dustOptions);
            
            // Pull up and damage any enemies standing nearby
            for (Entity entity : player.getWorld().getNearbyEntities(particleLoc, 1.5, 2.0, 1.5)) {
                // Each box is 3 wide and 4 tall and the points are 1 block apart, so the boxes
                // overlap and one target can match at more than one step. Each match sets the
                // target's velocity straight up at 1.2, gives 120 ticks of Slow Falling and deals
                // 6 damage.
                if (entity instanceof LivingEntity target && !entity.equals(player)) {
                    target.setVelocity(new Vector(0, 1.2, 0));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 120, 2, false, false, true));
                    target.damage(6.0, player);
                }
            }
        }
    }

    public void executeTidalRiptideSlam(Player player, AuraProfile profile) {
        UUID playerId = player.getUniqueId();
        // The entry is removed whether or not one existed; this method does not consult
        // isWaitingForSlam.
        activeCombos.remove(playerId);

        // Slow Falling is cleared first so the -2.5 downward velocity is not slowed by the effect
        // from the launch.
        player.removePotionEffect(PotionEffectType.SLOW_FALLING);
        
        Location loc = player.getLocation();
        Vector dir = loc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dustOptions = new Particle.DustOptions(color, 2.0f);

        // Throw player forward/downward
        Vector velocity = dir.clone().multiply(1.8).setY(-2.5);
        // The facing is scaled by 1.8 and Y replaced with -2.5, so the drive is steeply downward
        // whatever the pitch.
        player.setVelocity(velocity);
        
        player.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.4f);
        player.getWorld().playSound(loc, Sound.ITEM_TRIDENT_THROW, 1.0f, 0.5f);
        player.sendMessage(Component.text("💥 TIDAL SLAM! Driving Targets Downward!", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));

        // When player hits the ground, trigger slam damage
        new BukkitRunnable() {
            // Counts runs. With the timer starting after 1 tick and repeating each tick, the 61st
            // run, about 3 seconds in, ends it even if the player never lands.
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                // Any of the four conditions ends the timer, but the impact below still fires for
                // any player who is online, including one who died or timed out in the air.
                if (!player.isOnline() || player.isDead() || player.isOnGround() || ticks > 60) {
                    cancel();
                    if (player.isOnline()) {
                        Location impactLoc = player.getLocation();
                        // impactLoc.add changes impactLoc itself, so the sound and the entity
                        // search below are centred 0.5 above the feet.
                        impactLoc.getWorld().spawnParticle(Particle.DUST, impactLoc.add(0, 0.5, 0), 40, 1.5, 0.2, 1.5, 0, dustOptions);
                        impactLoc.getWorld().playSound(impactLoc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.8f);
                        
                        // Damage and drop nearby enemies
                        for (Entity entity : impactLoc.getWorld().getNearbyEntities(impactLoc, 3.5, 2.0, 3.5)) {
                            // Targets within 3.5 blocks horizontally lose Slow Falling, are pushed
                            // down at 1.5 and take 15 damage. This search runs once, so each
                            // target is hit once.
                            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                                target.removePotionEffect(PotionEffectType.SLOW_FALLING);
                                target.setVelocity(new Vector(0, -1.5, 0));
                                target.damage(15.0, player);
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    public void executeScyllasSurge(Player player, AuraProfile profile) {
        Location loc = player.getLocation();
        Vector dir = loc.getDirection().normalize();
        Color color = profile.getAuraColor();
        // A null aura colour falls back to a fixed RGB value here, while the other abilities pass
        // the profile colour straight to DustOptions.
        Particle.DustOptions dustOptions = new Particle.DustOptions(color != null ? color : Color.fromRGB(0, 180, 216), 1.8f);
        
        player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 1.2f, 0.6f);
        player.getWorld().playSound(loc, Sound.ENTITY_GENERIC_SPLASH, 1.2f, 0.6f);
        player.getWorld().playSound(loc, Sound.ITEM_BUCKET_EMPTY_FISH, 1.5f, 0.5f);
        player.sendMessage(Component.text("🌊 SCYLLA'S SURGE! Advancing Tidal Wave Unleashed!", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));

        // Runs every 2 ticks starting now, and each run moves the wave 1 block. Runs 1 to 12 draw
        // and hit at 1 to 12 blocks and run 13 cancels, about 24 ticks in all. loc and dir are
        // fixed at cast time, so the wave keeps its course if the player moves.
        new BukkitRunnable() {
            double currentDist = 0;
            final double maxDist = 12.0;
            // Records UUIDs already struck during this cast, so a target that stays inside the
            // moving box for several runs is hit only once.
            final List<UUID> hitEntities = new ArrayList<>();

            @Override
            public void run() {
                currentDist += 1.0; // Move forward 1 block per run
                if (currentDist > maxDist) {
                    cancel();
                    return;
                }

                Location currentCenter = loc.clone().add(dir.clone().multiply(currentDist));
                currentCenter.getWorld().playSound(currentCenter, Sound.ENTITY_BOAT_PADDLE_WATER, 0.8f, 0.8f);

                // Draw particles in a horizontal curved wall representing a tsunami
                for (double angleDeg = -40; angleDeg <= 40; angleDeg += 6) {
                    // The arc runs from -40 to 38 degrees in 6-degree steps, 14 columns, each at
                    // the current distance from the start point.
                    Vector rotatedDir = rotateVectorAroundY(dir, Math.toRadians(angleDeg));
                    Location waveBase = loc.clone().add(rotatedDir.clone().multiply(currentDist));
                    
                    // Draw foam at the base of the wave
                    waveBase.getWorld().spawnParticle(Particle.CLOUD, waveBase.clone().add(0, 0.1, 0), 2, 0.2, 0.05, 0.2, 0.01);
                    waveBase.getWorld().spawnParticle(Particle.END_ROD, waveBase.clone().add(0, 0.1, 0), 1, 0.2, 0.05, 0.2, 0.02);
                    
                    // Draw water pillars going up to ~2.5 blocks high
                    for (double h = 0.3; h <= 2.5; h += 0.55) {
                        Location vLoc = waveBase.clone().add(0, h, 0);
                        vLoc.getWorld().spawnParticle(Particle.FALLING_WATER, vLoc, 2, 0.15, 0.15, 0.15, 0);
                        vLoc.getWorld().spawnParticle(Particle.SPLASH, vLoc, 2, 0.15, 0.15, 0.15, 0.05);
                        vLoc.getWorld().spawnParticle(Particle.DUST, vLoc, 1, 0.1, 0.1, 0.1, 0, dustOptions);
                        // With h at about 0.3, 0.85, 1.4, 1.95 and 2.5, bubbles appear only at the
                        // middle three heights.
                        if (h > 0.8 && h < 2.0) {
                            vLoc.getWorld().spawnParticle(Particle.BUBBLE, vLoc, 1, 0.1, 0.1, 0.1, 0.01);
                        }
                    }

                    // Add electric splashing particles and glow bits at the top crest
                    Location top = waveBase.clone().add(0, 2.6, 0);
                    top.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, top, 1, 0.2, 0.1, 0.2, 0.05);
                    top.getWorld().spawnParticle(Particle.GLOW, top, 1, 0.2, 0.1, 0.2, 0);
                }

                // Hit check around the wave center, each entity only once
                Location checkLoc = loc.clone().add(dir.clone().multiply(currentDist));
                // Only the wave centre is tested, with a box 4 wide and 5 tall. Entities near the
                // arc's columns but outside this box are not struck.
                for (Entity entity : checkLoc.getWorld().getNearbyEntities(checkLoc, 2.0, 2.5, 2.0)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player) && !hitEntities.contains(target.getUniqueId())) {
                        hitEntities.add(target.getUniqueId());
                        
                        // Compute relative direction from player to entity
                        Vector toEntity = target.getLocation().toVector().subtract(loc.toVector()).normalize();
                        
                        // Damage and launch entity: pushing away from the start point plus upwards
                        Vector pushDir = toEntity.clone().setY(0.35).multiply(1.8);
                        // The normalized direction from the start point has its Y replaced by 0.35
                        // and is then scaled by 1.8. A target straight ahead along Z on level
                        // ground gets (0, 0.63, 1.8).
                        target.setVelocity(pushDir);
                        target.damage(12.0, player);
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 2, false, false, true));
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_SPLASH, 1.0f, 1.2f);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L); // Update every 2 ticks
    }

    /**
     * Starts at the eye and advances 1 block along the facing each tick. Runs 1 to 16 damage along
     * the path, and run 17 or the first run whose block is not air triggers the blast instead.
     */
    public void executeAbyssalJavelin(Player player, AuraProfile profile) {
        Location loc = player.getEyeLocation();
        Vector dir = loc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dustOptions = new Particle.DustOptions(color, 2.0f);
        
        player.getWorld().playSound(loc, Sound.ITEM_TRIDENT_THROW, 1.2f, 0.8f);
        player.sendMessage(Component.text("🗡️ ABYSSAL JAVELIN! Spectral Trident Fired!", NamedTextColor.AQUA, TextDecoration.BOLD));

        new BukkitRunnable() {
            double distance = 0;
            final double maxDist = 16.0;
            Location currentLoc = loc.clone();

            @Override
            public void run() {
                distance += 1.0;
                currentLoc.add(dir.clone().multiply(1.0));

                // The blast happens at the new position: inside the first non-air block (water
                // counts as non-air), or 17 blocks out once the 16-block range is passed. That
                // step deals only blast damage, not path damage.
                if (distance > maxDist || !currentLoc.getBlock().getType().isAir()) {
                    cancel();
                    // Trigger big blast
                    currentLoc.getWorld().spawnParticle(Particle.DUST, currentLoc, 60, 1.5, 1.5, 1.5, 0, dustOptions);
                    currentLoc.getWorld().spawnParticle(Particle.EXPLOSION, currentLoc, 1);
                    currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.2f);
                    // strikeLightningEffect shows lightning without its damage or fire.
                    currentLoc.getWorld().strikeLightningEffect(currentLoc);
                    
                    for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 3.0, 3.0, 3.0)) {
                        if (entity instanceof LivingEntity target && !entity.equals(player)) {
                            // Blast targets within 3 blocks on each axis take 16 damage and
                            // Slowness at amplifier 2 for 100 ticks.
                            target.damage(16.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
                        }
                    }
                    return;
                }

                currentLoc.getWorld().spawnParticle(Particle.DUST, currentLoc, 10, 0.2, 0.2, 0.2, 0, dustOptions);
                currentLoc.getWorld().spawnParticle(Particle.SPLASH, currentLoc, 5, 0.1, 0.1, 0.1, 0);

                // Damage entities along the flight path; the javelin keeps flying
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, 1.5, 1.5)) {
                    // Boxes at consecutive steps are 1 block apart with half-size 1.5, so a target
                    // near the path can match on several runs. No list of targets already hit is
                    // kept here, unlike in the surge.
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        target.damage(22.0, player);
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Applies the same Y-axis rotation as in SwordTrailRenderer; for (1,0,0) and 90 degrees it
     * returns (0,0,1).
     */
    private Vector rotateVectorAroundY(Vector vec, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = vec.getX() * cos - vec.getZ() * sin;
        double z = vec.getX() * sin + vec.getZ() * cos;
        return new Vector(x, vec.getY(), z);
    }
}
