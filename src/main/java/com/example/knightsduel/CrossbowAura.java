/*
 * Gives level-7+ crossbow aura holders three abilities, started by pressing the hand-swap key
 * while a crossbow is in the main hand: a charged artillery bolt, a marker bolt, or a frenzy. The
 * marker bolt's hit is stored in markedTargets, and a later sneak by the same shooter spends that
 * mark to launch five homing missiles. All abilities read and write one shared per-player
 * timestamp in crossbowCooldowns. Each timed effect is a BukkitRunnable scheduled through the
 * plugin, and it cancels itself when its count runs out or its player or target is gone.
 */
package com.example.knightsduel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class CrossbowAura implements Listener {
    /**
     * Used as the owner of every scheduled task and of the marker metadata, and to look up
     * entities and players by UUID.
     */
    private final KnightsDuelPlugin plugin;
    
    // Maps each shooter to the target their marker bolt hit
    private final Map<UUID, UUID> markedTargets = new HashMap<>();
    
    // Anti-spam Cooldowns
    private final Map<UUID, Long> crossbowCooldowns = new HashMap<>();

    public CrossbowAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Helper to retrieve the custom color dynamically with a safe default fallback.
     */
    private Color getSafeAuraColor(AuraProfile profile) {
        Color color = profile.getAuraColor();
        // Every dust effect in this class gets its colour here, so a profile with no colour gives
        // aqua particles.
        return color != null ? color : Color.AQUA;
    }

    /**
     * Intercept Crossbow swap to trigger Explosive Artillery, Gunpowder Marker Shot or Burst Barrage.
     */
    @EventHandler
    public void onCrossbowSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // Matches on the material name containing the substring, so any crossbow-type material
        // passes without a fixed list.
        if (!mainHand.getType().name().contains("CROSSBOW")) return;

        AuraProfile profile = new AuraProfile(player);
        // Below level 7 the event is left uncancelled, so the swap happens as normal.
        if (profile.getLevel() < 7) return;

        // Cancelled before the aura type is checked, so a level-7+ crossbow holder of any other
        // aura type also loses the swap and gets no ability.
        event.setCancelled(true);

        AuraProfile.AuraType type = profile.getAuraType();
        long now = System.currentTimeMillis();
        // One timestamp per player is shared by every crossbow skill and the missile release, and
        // a missing entry defaults to 0 so the first use always passes.
        long lastUse = crossbowCooldowns.getOrDefault(player.getUniqueId(), 0L);

        if (type == AuraProfile.AuraType.SKYFALL_CROSSBOW) {
            // Explosive Artillery (Consumes 40% gauge, 4s Cooldown)
            if (now - lastUse < 4000) {
                player.sendMessage("§c⏳ Explosive Artillery on cooldown!");
                return;
            }
            // The cooldown is checked before the gauge, so no gauge is spent while on cooldown,
            // and the timestamp is written only after the gauge was taken.
            if (!profile.consumeGauge(0.40f)) {
                player.sendMessage("§c❌ Aura Gauge empty! Requires 40%.");
                return;
            }
            crossbowCooldowns.put(player.getUniqueId(), now);
            executeExplosiveArtillery(player, profile);
        }
        else if (type == AuraProfile.AuraType.GUNPOWDER_CROSSBOW) {
            // Gunpowder Reaction (Fires Marker Bolt, consumes 30% gauge, 2s Cooldown)
            if (now - lastUse < 2000) {
                player.sendMessage("§c⏳ Gunpowder Reaction on cooldown!");
                return;
            }
            if (!profile.consumeGauge(0.30f)) {
                player.sendMessage("§c❌ Aura Gauge empty! Requires 30%.");
                return;
            }
            crossbowCooldowns.put(player.getUniqueId(), now);
            executeGunpowderMarkerShot(player, profile);
        }
        else if (type == AuraProfile.AuraType.BURST_CROSSBOW) {
            // Burst Barrage Frenzy (Consumes 50% gauge, 8s Cooldown)
            if (now - lastUse < 8000) {
                player.sendMessage("§c⏳ Burst Barrage on cooldown!");
                return;
            }
            if (!profile.consumeGauge(0.50f)) {
                player.sendMessage("§c❌ Aura Gauge empty! Requires 50%.");
                return;
            }
            crossbowCooldowns.put(player.getUniqueId(), now);
            executeBurstBarrage(player, profile);
        }
    }

    /**
     * Intercept Sneak/Shift to trigger 5 Homing Gunpowder Missiles if a target is Marker-Marked.
     */
    @EventHandler
    public void onPlayerSneak(PlayerToggleSneakEvent event) {
        if (!event.isSneaking()) return; // Only check on sneak-down

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!mainHand.getType().name().contains("CROSSBOW")) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getLevel() < 7) return;
        if (profile.getAuraType() != AuraProfile.AuraType.GUNPOWDER_CROSSBOW) return;

        UUID playerId = player.getUniqueId();
        // A mark exists only after onMarkerHit recorded a living entity hit by this player's
        // marker bolt.
        if (!markedTargets.containsKey(playerId)) return; // No targets locked

        long now = System.currentTimeMillis();
        long lastUse = crossbowCooldowns.getOrDefault(playerId, 0L);
        // This reads the timestamp written by the marker shot, so a marker fired at t=0 makes a
        // sneak at t=1500 fail, and the first accepted sneak is at t=2500.
        if (now - lastUse < 2500) {
            player.sendMessage("§c⏳ Gunpowder Missiles on cooldown!");
            return;
        }

        if (!profile.consumeGauge(0.30f)) {
            player.sendMessage("§c❌ Aura Gauge empty! Requires 30%.");
            return;
        }

        crossbowCooldowns.put(playerId, now);
        // Removing the mark makes it single use, so each missile salvo needs a fresh marker hit.
        UUID targetId = markedTargets.remove(playerId);
        // The lookup can return null when the entity no longer exists, and
        // executeGunpowderMissiles handles that case.
        Entity target = plugin.getServer().getEntity(targetId);

        executeGunpowderMissiles(player, profile, target);
    }

    // ====================== SKILL 1: EXPLOSIVE ARTILLERY ======================

    private void executeExplosiveArtillery(Player player, AuraProfile profile) {
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.8f, 1.5f);
        player.sendMessage("§6💥 Explosive Artillery charging! Aiming beam active...");

        // Juggernaut backward push
        Vector backward = player.getLocation().getDirection().normalize().multiply(-1.5);
        // Overwrites the vertical part so the shooter is pushed 1.5 opposite the look direction
        // with a fixed 0.35 lift, whatever the pitch.
        backward.setY(0.35);
        player.setVelocity(backward);

        // Aiming beam: 3 seconds (60 ticks) of 0.5 range visual steps up to 4 blocks ahead
        Particle.DustOptions traceDust = new Particle.DustOptions(getSafeAuraColor(profile), 1.5f);
        
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Runs once per tick, so 60 runs is about three seconds; leaving or dying ends the
                // charge without a shot, and only the timeout path with a live player fires the
                // bolt.
                if (!player.isOnline() || player.isDead() || ticks >= 60) {
                    // 3 seconds elapsed! Fire the slow energy blast
                    if (player.isOnline() && !player.isDead()) {
                        fireSlowExplosiveBolt(player, profile);
                    }
                    this.cancel();
                    return;
                }

                // Render 4-block-long particle trace each tick
                Location start = player.getEyeLocation();
                Vector dir = start.getDirection().normalize();
                // Draws eight dust points at 0.5, 1.0 … 4.0 blocks along the current eye
                // direction, so the beam follows the player's aim every tick.
                for (double d = 0.5; d <= 4.0; d += 0.5) {
                    Location point = start.clone().add(dir.clone().multiply(d));
                    player.getWorld().spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, traceDust);
                }
                player.getWorld().spawnParticle(Particle.CRIT, start.clone().add(dir.clone().multiply(4.0)), 1, 0, 0, 0, 0);
                
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void fireSlowExplosiveBolt(Player player, AuraProfile profile) {
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.5f, 0.7f);
        player.sendMessage("§c🔥 Explosive Artillery fired!");

        Location start = player.getEyeLocation();
        // The direction is fixed at launch, so the bolt flies straight and does not follow the
        // player's later aim.
        Vector slowVelocity = start.getDirection().normalize().multiply(0.55); // Deliberately slow!

        new BukkitRunnable() {
            Location currentLoc = start.clone();
            int maxSteps = 90; // Max travel of 90 ticks
            int steps = 0;

            @Override
            public void run() {
                steps++;
                currentLoc.add(slowVelocity);

                // steps is raised before the test, so with no solid block the bolt explodes on
                // step 91, about 50 blocks out (91 × 0.55 = 50.05); the test comes before the
                // damage scan, so the exploding tick deals only explosion damage.
                if (steps > maxSteps || currentLoc.getBlock().getType().isSolid()) {
                    // Explode on hitting a solid block or when out of range
                    currentLoc.getWorld().createExplosion(currentLoc, 2.5f, false, true);
                    this.cancel();
                    return;
                }

                // Trail particles
                Particle.DustOptions trailDust = new Particle.DustOptions(getSafeAuraColor(profile), 2.0f);
                currentLoc.getWorld().spawnParticle(Particle.DUST, currentLoc, 12, 0.3, 0.3, 0.3, 0, trailDust);
                currentLoc.getWorld().spawnParticle(Particle.EXPLOSION, currentLoc, 1);
                currentLoc.getWorld().playSound(currentLoc, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.4f, 0.8f);

                // Scan radius of 2
                for (Entity e : currentLoc.getWorld().getNearbyEntities(currentLoc, 2.0, 2.0, 2.0)) {
                    if (e instanceof LivingEntity target && target != player) {
                        // Standard 10 flat damage
                        target.damage(10.0, player);
                        
                        // Powerful Y-elevation knockback
                        Vector kb = target.getLocation().toVector().subtract(currentLoc.toVector()).normalize().multiply(0.9);
                        kb.setY(0.4);
                        target.setVelocity(kb);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ====================== SKILL 2: GUNPOWDER REACTION ======================

    private void executeGunpowderMarkerShot(Player player, AuraProfile profile) {
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.0f);
        player.sendMessage("§e🎯 Marker bolt fired! Shift (Sneak) to release Gunpowder Missiles!");

        Location start = player.getEyeLocation();
        // Three blocks per tick with gravity off makes the marker fly in a straight line.
        Vector dir = start.getDirection().normalize().multiply(3.0); // High-speed seeker tip

        Arrow markerBolt = player.getWorld().spawn(start, Arrow.class);
        markerBolt.setShooter(player);
        markerBolt.setVelocity(dir);
        markerBolt.setGravity(false);
        // The shooter's UUID is stored as a string so onMarkerHit can tell whose mark to record.
        markerBolt.setMetadata("MarkerBolt", new FixedMetadataValue(plugin, player.getUniqueId().toString()));
    }

    @EventHandler
    public void onMarkerHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow arrow)) return;
        // Only arrows tagged by executeGunpowderMarkerShot pass; the missile arrows carry no tag
        // and are ignored here.
        if (!arrow.hasMetadata("MarkerBolt")) return;

        if (event.getHitEntity() instanceof LivingEntity target) {
            List<MetadataValue> meta = arrow.getMetadata("MarkerBolt");
            if (!meta.isEmpty()) {
                String uuidStr = meta.get(0).asString();
                UUID playerId = UUID.fromString(uuidStr);
                // One mark per shooter, so a new marker hit replaces the previous target.
                markedTargets.put(playerId, target.getUniqueId());

                target.getWorld().playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.1);
                
                Player shooter = plugin.getServer().getPlayer(playerId);
                if (shooter != null) {
                    shooter.sendMessage("§a✨ Target locked! Press Shift (Sneak) to fire 5 Gunpowder Missiles.");
                }
            }
            // The marker is removed only when it hits a living entity; a block hit leaves the
            // arrow in place and records nothing.
            arrow.remove();
        }
    }

    private void executeGunpowderMissiles(Player player, AuraProfile profile, Entity target) {
        if (target == null || target.isDead()) {
            player.sendMessage("§c❌ No valid target marked or target is dead!");
            return;
        }

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.5f, 1.0f);
        player.sendMessage("§c💥 Gunpowder Reaction triggered!");

        new BukkitRunnable() {
            int fired = 0;

            @Override
            public void run() {
                // With a 4-tick period, missiles spawn at ticks 0, 4, 8, 12 and 16, and the run at
                // tick 20 cancels; a dead target stops the salvo early.
                if (fired >= 5 || target.isDead()) {
                    this.cancel();
                    return;
                }

                Location start = player.getEyeLocation();
                Arrow missile = start.getWorld().spawn(start, Arrow.class);
                missile.setShooter(player);
                missile.setGravity(false);

                // Track target heat-seek loop
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // The aim point is one block above the target's feet, and a squared
                        // distance of 2.0 means the missile detonates within about 1.41 blocks.
                        if (!missile.isDead() && !target.isDead()
                                && missile.getLocation().distanceSquared(target.getLocation().add(0, 1, 0)) >= 2.0) {
                            Location mLoc = missile.getLocation();
                            Vector toTarget = target.getLocation().add(0, 1, 0).toVector().subtract(mLoc.toVector()).normalize();
                            // The velocity is reset every tick, so the missile keeps steering at a
                            // constant 0.7 blocks per tick toward the target's current position.
                            toTarget.multiply(0.7); // Smooth seek speed

                            missile.setVelocity(toTarget);
                            missile.getWorld().spawnParticle(Particle.SMOKE, mLoc, 3, 0.1, 0.1, 0.1, 0.0);
                            return;
                        }

                        // Close enough, or missile/target gone
                        if (!missile.isDead()) {
                            // The missile also detonates where it is if the target has died; the
                            // blast has power 2 and no fire or block damage, and each missile adds
                            // 8 direct damage.
                            missile.getWorld().createExplosion(missile.getLocation(), 2.0f, false, false);
                            if (target instanceof LivingEntity le) {
                                le.damage(8.0, player); // High explosion damage 8 each
                            }
                            missile.remove();
                        }
                        this.cancel();
                    }
                }.runTaskTimer(plugin, 0L, 1L);

                fired++;
            }
        }.runTaskTimer(plugin, 0L, 4L); // 0.2s (4 ticks) delay between salvo shots
    }

    // ====================== SKILL 3: BURST BARRAGE FRENZY ======================

    private void executeBurstBarrage(Player player, AuraProfile profile) {
        player.sendMessage("§5🦇 Entered Burst Barrage Frenzy Mode!");
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.8f, 1.2f);

        // Self-effects: Blindness and Invisibility for 10s (200 ticks)
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 200, 0, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 200, 0, false, false, true));

        // Dust shown on targets when frenzy damage ticks
        Particle.DustOptions frenzyDust = new Particle.DustOptions(getSafeAuraColor(profile), 1.8f);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Runs once per tick, so 200 runs is ten seconds, matching the blindness and
                // invisibility just applied.
                if (!player.isOnline() || player.isDead() || ticks >= 200) {
                    // Exit frenzy
                    if (player.isOnline()) {
                        // Amplifier 1 is Slowness II for 100 ticks, and it is also applied when
                        // the frenzy ends because the player died but is still online.
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1));
                        player.sendMessage("§7⚠️ Frenzy ended. Exhaustion sets in (Slowness II).");
                    }
                    this.cancel();
                    return;
                }

                // Render vision particles
                try {
                    player.getWorld().spawnParticle(Particle.CAMPFIRE_SIGNAL_SMOKE, player.getLocation().add(0, 1, 0), 10, 0.4, 0.8, 0.4, 0.02);
                } catch (Exception ignored) {}

                // Scan AoE 6 radius around player
                for (Entity e : player.getNearbyEntities(6.0, 6.0, 6.0)) {
                    if (e instanceof LivingEntity target && target != player) {
                        // Apply Glow (so player sees them)
                        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 40, 0, false, false, false));

                        // Apply Auto-Ticking 10 damage every 20 ticks (1 second)
                        if (ticks % 20 == 0) {
                            target.damage(10.0, player);
                            target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 20, 0.4, 0.6, 0.4, frenzyDust);
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 1.0f, 0.8f);
                        }
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
