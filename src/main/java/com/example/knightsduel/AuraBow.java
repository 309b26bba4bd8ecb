/*
 * Adds bow abilities for players holding a bow in the main hand. A sneaking jump triggers a
 * backstep leap on a per-player cooldown. The swap-hands key is cancelled, and the player's aura
 * type picks one of three abilities: a charged beam, a ten-second barrage ending in a javelin
 * strike, or arming an explosive arrow. The shoot handler adds a dust trail at aura level 7 or
 * above, and it moves the armed flag onto the arrow as metadata, which the hit handler then turns
 * into a pulling vortex that ends in an explosion. All per-player state lives in the three
 * in-memory collections below, keyed by UUID.
 */
package com.example.knightsduel;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AuraBow implements Listener {
    private final KnightsDuelPlugin plugin;
    /**
     * Last successful backstep time in epoch milliseconds, per player; each new backstep
     * overwrites the entry.
     */
    private final Map<UUID, Long> backstepCooldowns = new HashMap<>();
    /**
     * Filled by the swap key and emptied by that player's next bow shot; being a set, arming twice
     * still yields a single explosive arrow.
     */
    private final Set<UUID> windwardArmed = new HashSet<>();
    /**
     * Holds a player's UUID from barrage start until the barrage finishes or is abandoned, so
     * overlapping barrages are refused.
     */
    private final Set<UUID> barrageActive = new HashSet<>();

    public AuraBow(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Falls back to aqua so every DustOptions built here gets a non-null color.
     */
    private Color getSafeAuraColor(AuraProfile profile) {
        Color color = profile.getAuraColor();
        return color != null ? color : Color.AQUA;
    }

    @EventHandler
    public void onBowJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();
        // Only a bow in the main hand counts; a bow in the off hand is ignored.
        if (player.getInventory().getItemInMainHand().getType() != Material.BOW) return;

        // Jumps without sneaking pass through with no effect.
        if (player.isSneaking()) {
            long currentTime = System.currentTimeMillis();
            if (backstepCooldowns.containsKey(player.getUniqueId())) {
                long lastUse = backstepCooldowns.get(player.getUniqueId());
                // The cooldown is measured from the last successful leap, so a rejected attempt
                // does not reset it; used at t=0, a jump at 9,999 ms is refused and one at 10,000
                // ms goes through.
                if (currentTime - lastUse < 10000) { // 10s cooldown
                    return;
                }
            }
            
            backstepCooldowns.put(player.getUniqueId(), currentTime);
            
            // Pitch is dropped so the push is horizontal; if the flattened vector has zero length,
            // normalize is skipped and the leap goes straight up.
            Vector dir = player.getLocation().getDirection().setY(0);
            if (dir.lengthSquared() > 0) dir.normalize();
            
            // multiply and setY change the same vector in place, so backwardPush and leap are one
            // object; facing +X gives (1,0,0) → (-1.8,0,0) → (-1.8,1.2,0).
            Vector backwardPush = dir.multiply(-1.8); 
            Vector leap = backwardPush.setY(1.2);
            
            player.setVelocity(leap);
            // 60 ticks of slow falling, about 3 seconds, slows the descent after the leap.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 60, 0));
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.5f);
            try {
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 20, 0.5, 0.1, 0.5, 0.2);
            } catch(Exception e) {}
        }
    }

    @EventHandler
    public void onBowAbilityTrigger(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (player.getInventory().getItemInMainHand().getType() != Material.BOW) return;
        // Cancelled before the aura is read, so with a bow in the main hand the item swap is
        // blocked even when no ability runs.
        event.setCancelled(true); 

        // A fresh profile is built on every key press, so the aura type is read at that moment.
        AuraProfile profile = new AuraProfile(player);
        AuraProfile.AuraType activeAura = profile.getAuraType();

        switch (activeAura) {
            case SONIC_BOW:
                triggerSonicShot(player, profile);
                break;
            case BARRAGE_BOW:
                triggerAuraBarrage(player, profile);
                break;
            case WINDWARD_BOW:
                armWindwardShot(player);
                break;
        }
    }

    // 1. Sonic Bow: Massive Charged Shot
    private void triggerSonicShot(Player player, AuraProfile profile) {
        float currentGauge = profile.getGauge();
        // Gauge is a fraction and 0.30 matches the 30% in the message; a gauge of 0.45 fires and
        // leaves 0.15, while 0.29 is refused.
        if (currentGauge < 0.30f) {
            player.sendMessage("§c⚡ Not enough Aura Gauge! Requires 30%.");
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        // The cost is taken up front; if the player goes offline or dies before the beam fires 40
        // ticks later, it is not returned.
        profile.setGauge(currentGauge - 0.30f);
        // Lasts 40 ticks, matching the charge; amplifier 2 is level III slowness.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 2)); // 2s slowness while charging

        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 2.0f);
        
        // Charge particles
        new BukkitRunnable() {
            // Counts timer runs; at a 1-tick period that gives 40 animation frames.
            int ticks = 0;
            @Override
            public void run() {
                if (!player.isOnline() || player.isDead() || ticks >= 40) {
                    cancel();
                    return;
                }
                
                Location center = player.getLocation().add(0, 1.0, 0);
                // The radius shrinks linearly from 2.5 at tick 0 to 1.25 at tick 20 and 0.0625 at
                // tick 39, so the particles spiral inward.
                double radius = 2.5 * (1.0 - (ticks / 40.0)); 

                // Spiraling particles inwards
                for (int i = 0; i < 4; i++) {
                    // Four arms 90 degrees apart, rotating 0.35 radians per tick.
                    double angle = ticks * 0.35 + (i * Math.PI / 2);
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    // The vertical wobble is scaled by radius/2.5, so it flattens as the spiral
                    // closes.
                    double y = Math.sin(ticks * 0.2 + i) * 0.4 * (radius / 2.5);
                    Location particleLoc = center.clone().add(x, y, z);
                    try {
                        player.getWorld().spawnParticle(Particle.ENCHANT, particleLoc, 1, 0, 0, 0, 0);
                        player.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1, 0, 0, 0, 0);
                        player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, particleLoc, 1, 0, 0, 0, 0);
                    } catch(Exception e) {}
                }
                
                // Chimes at ticks 0, 8, 16, 24 and 32, with pitch rising 1.0, 1.2, 1.4, 1.6, 1.8.
                if (ticks % 8 == 0) {
                    float pitch = 1.0f + (ticks / 40.0f);
                    player.getWorld().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7f, pitch);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Fire massive shot after 2 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs 40 ticks after the trigger, as the charge animation ends; aim is read now,
                // not at the key press.
                if (!player.isOnline() || player.isDead()) return;
                
                Location start = player.getEyeLocation();
                Vector direction = start.getDirection().normalize();
                
                // Release sounds/flash
                player.getWorld().playSound(start, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.5f, 0.6f);
                player.getWorld().playSound(start, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.4f);
                player.getWorld().playSound(start, Sound.ITEM_TRIDENT_THUNDER, 1.5f, 1.8f);
                try {
                    player.getWorld().spawnParticle(Particle.FLASH, start, 2, 0.1, 0.1, 0.1, 0);
                    player.getWorld().spawnParticle(Particle.FIREWORK, start, 30, 0.3, 0.3, 0.3, 0.15);
                } catch(Exception e) {}
                
                // Build piercing line (Range of 28 blocks!)
                Particle.DustOptions beamDust = new Particle.DustOptions(getSafeAuraColor(profile), 1.8f);
                // Neighbouring sample boxes overlap, so each target is recorded here to be damaged
                // and knocked back only once per beam.
                Set<LivingEntity> hitTargets = new HashSet<>();

                // Small cylindrical radius for perpendicular visual rings
                Vector up = new Vector(0, 1, 0);
                // right and orthUp are unit vectors perpendicular to the beam, used to place the
                // six ring particles around it.
                Vector right = direction.clone().crossProduct(up).normalize();
                if(right.lengthSquared() == 0) right = new Vector(1, 0, 0);
                Vector orthUp = right.clone().crossProduct(direction).normalize();

                // Samples d = 0.5 + 0.4k for k = 0..68, which is 69 points with the last at 27.7
                // blocks; no block checks are made along the way.
                for (double d = 0.5; d <= 28.0; d += 0.4) {
                    Location point = start.clone().add(direction.clone().multiply(d));
                    
                    try {
                        player.getWorld().spawnParticle(Particle.DUST, point, 4, 0.05, 0.05, 0.05, 0, beamDust);
                        player.getWorld().spawnParticle(Particle.END_ROD, point, 2, 0.02, 0.02, 0.02, 0.01);
                        player.getWorld().spawnParticle(Particle.FIREWORK, point, 2, 0.05, 0.05, 0.05, 0.02);
                        
                        // Six ring points 60 degrees apart at a radius of 0.35 around the beam.
                        for (int i = 0; i < 6; i++) {
                            double angle = i * Math.PI / 3.0;
                            double offsetX = (Math.cos(angle) * right.getX() + Math.sin(angle) * orthUp.getX()) * 0.35;
                            double offsetY = (Math.cos(angle) * right.getY() + Math.sin(angle) * orthUp.getY()) * 0.35;
                            double offsetZ = (Math.cos(angle) * right.getZ() + Math.sin(angle) * orthUp.getZ()) * 0.35;
                            Location ringPoint = point.clone().add(offsetX, offsetY, offsetZ);
                            player.getWorld().spawnParticle(Particle.DUST, ringPoint, 1, 0, 0, 0, 0, beamDust);
                            player.getWorld().spawnParticle(Particle.END_ROD, ringPoint, 1, 0, 0, 0, 0.005);
                        }
                    } catch(Exception e) {}
                    
                    // Check for entity collision
                    for (Entity entity : point.getWorld().getNearbyEntities(point, 1.2, 1.2, 1.2)) {
                        if (entity instanceof LivingEntity target && target != player && !hitTargets.contains(target)) {
                            target.damage(22.0, player); 
                            // Pushes along the beam at 0.8 with a fixed 0.2 upward lift.
                            target.setVelocity(direction.clone().multiply(0.8).setY(0.2));
                            hitTargets.add(target);
                        }
                    }
                }
            }
        }.runTaskLater(plugin, 40L);
    }

    // 2. Aura Barrage: 10s Barrage + Javelin finisher
    private void triggerAuraBarrage(Player player, AuraProfile profile) {
        // Set.add returns false when the UUID is already present, so a second press during an
        // active barrage does nothing.
        if (!barrageActive.add(player.getUniqueId())) return; // one barrage at a time
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 1.5f);
        
        Particle.DustOptions dust = new Particle.DustOptions(getSafeAuraColor(profile), 1.0f);

        new BukkitRunnable() {
            @Override
            public void run() {
                // The barrage starts after a 20-tick wind-up; if the player is gone by then, the
                // guard is released and nothing starts.
                if (!player.isOnline() || player.isDead()) {
                    barrageActive.remove(player.getUniqueId());
                    return;
                }
                
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override
                    public void run() {
                        // 200 ticks is 10 seconds; the finisher fires only when the full duration
                        // is reached, not when the player leaves or dies early.
                        if (!player.isOnline() || player.isDead() || ticks >= 200) {
                            if (ticks >= 200) {
                                fireJavelinFinisher(player, profile);
                            }
                            barrageActive.remove(player.getUniqueId());
                            cancel();
                            return;
                        }

                        // Rapid damage pulses every 2 ticks
                        if (ticks % 2 == 0) {
                            Location eyeLoc = player.getEyeLocation();
                            Vector dir = eyeLoc.getDirection().normalize();
                            
                            for (int i = 1; i <= 6; i++) {
                                Location pLoc = eyeLoc.clone().add(dir.clone().multiply(i));
                                try {
                                    player.getWorld().spawnParticle(Particle.DUST, pLoc, 5, 0.2, 0.2, 0.2, 0, dust);
                                } catch(Exception e) {}
                                
                                // Points are 1 block apart and boxes reach 1 block each way, so
                                // damage() is called once for each point whose box holds the
                                // entity; one pulse can call it several times on the same target.
                                for (Entity target : pLoc.getWorld().getNearbyEntities(pLoc, 1.0, 1.0, 1.0)) {
                                    if (target instanceof LivingEntity le && le != player) {
                                        le.damage(2.0, player);
                                    }
                                }
                            }

                            player.getWorld().playSound(eyeLoc, Sound.ENTITY_ARROW_SHOOT, 0.5f, 2.0f);
                        }

                        ticks++;
                    }
                }.runTaskTimer(plugin, 0L, 1L);
            }
        }.runTaskLater(plugin, 20L);
    }

    /**
     * Sweeps 10 points 1 to 10 blocks along the gaze with 2-block half extents; boxes overlap
     * heavily, so a target can be damaged and have its velocity set at several points.
     */
    private void fireJavelinFinisher(Player player, AuraProfile profile) {
        Location start = player.getEyeLocation();
        Vector dir = start.getDirection().normalize();
        
        player.getWorld().playSound(start, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.5f);
        
        Particle.DustOptions bigDust = new Particle.DustOptions(getSafeAuraColor(profile), 2.0f);

        for (int i = 1; i <= 10; i++) {
            Location loc = start.clone().add(dir.clone().multiply(i));
            try {
                player.getWorld().spawnParticle(Particle.DUST, loc, 15, 0.5, 0.5, 0.5, 0, bigDust);
                player.getWorld().spawnParticle(Particle.END_ROD, loc, 5, 0.2, 0.2, 0.2, 0.1);
            } catch(Exception e) {}
            
            for (Entity entity : loc.getWorld().getNearbyEntities(loc, 2.0, 2.0, 2.0)) {
                if (entity instanceof LivingEntity target && target != player) {
                    target.damage(20.0, player);
                    // setY replaces the vertical part before scaling, so looking up or down does
                    // not change the lift; facing +X gives (1,0.4,0)×3.5 = (3.5,1.4,0).
                    Vector knockback = dir.clone().setY(0.4).multiply(3.5); 
                    target.setVelocity(knockback);
                }
            }
        }
    }

    // 3. Windward Bow: Arm Explosive Arrow
    private void armWindwardShot(Player player) {
        windwardArmed.add(player.getUniqueId());
        player.sendMessage("§a🌪️ Windward Explosive Shot Armed! Fire your bow!");
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 1.0f, 1.0f);
    }

    @EventHandler
    public void onBowShoot(EntityShootBowEvent event) {
        // Shots from non-player entities are ignored.
        if (!(event.getEntity() instanceof Player player)) return;
        
        AuraProfile profile = new AuraProfile(player);
        // The trail runs every tick until the projectile is dead or reports being on the ground.
        if (profile.getLevel() >= 7) {
            Entity proj = event.getProjectile();
            Particle.DustOptions trailDust = new Particle.DustOptions(getSafeAuraColor(profile), 0.8f);
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (proj.isDead() || proj.isOnGround()) { cancel(); return; }
                    try {
                        proj.getWorld().spawnParticle(Particle.DUST, proj.getLocation(), 8, 0.05, 0.05, 0.05, 0, trailDust);
                    } catch(Exception e) {}
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }

        // The armed flag is used up by the very next bow shot, whether or not the trail applies.
        if (windwardArmed.contains(player.getUniqueId())) {
            windwardArmed.remove(player.getUniqueId());
            // The metadata is owned by this plugin, matching the removeMetadata call in the hit
            // handler.
            event.getProjectile().setMetadata("WindwardArrow", new FixedMetadataValue(plugin, true));
        }
    }

    @EventHandler
    public void onWindwardHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow arrow)) return;
        if (!arrow.hasMetadata("WindwardArrow")) return;
        // Removed before any other check, so a tagged arrow sets off at most one vortex, even when
        // the shooter turns out not to be a player.
        arrow.removeMetadata("WindwardArrow", plugin);
        
        ProjectileSource source = arrow.getShooter();
        if (!(source instanceof Player shooter)) return;
        
        // The centre prefers the hit entity's location, then the hit block's location, then the
        // arrow's own position.
        Location baseHitLoc = null;
        if (event.getHitEntity() != null) {
            baseHitLoc = event.getHitEntity().getLocation();
        } else if (event.getHitBlock() != null) {
            baseHitLoc = event.getHitBlock().getLocation();
        } else {
            baseHitLoc = arrow.getLocation();
        }
        final Location hitLoc = baseHitLoc;
        
        AuraProfile profile = new AuraProfile(shooter);
        Particle.DustOptions vortexDust = new Particle.DustOptions(getSafeAuraColor(profile), 1.5f);
        
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // After 100 ticks, a power-4 explosion goes off with no fire and no block
                // breaking, and the arrow is then removed.
                if (ticks >= 100) { // 5 seconds
                    hitLoc.getWorld().createExplosion(hitLoc, 4.0f, false, false);
                    arrow.remove();
                    cancel();
                    return;
                }
                
                // Every 5 ticks, 20 times in all, entities within a 6-block box are pulled in and
                // given Weakness II for 40 ticks, which later pulses renew.
                if (ticks % 5 == 0) {
                    hitLoc.getWorld().playSound(hitLoc, Sound.ENTITY_BREEZE_IDLE_GROUND, 1.0f, 0.5f);
                    
                    for (Entity entity : hitLoc.getWorld().getNearbyEntities(hitLoc, 6.0, 6.0, 6.0)) {
                        if (entity instanceof LivingEntity target && target != shooter) {
                            // Points from the target to the centre; a target 3 blocks east gives
                            // (-3,0,0), which becomes a velocity of (-0.4,0,0), replacing its
                            // current motion.
                            Vector pull = hitLoc.toVector().subtract(target.getLocation().toVector());
                            // A target standing exactly at the center cannot be pulled
                            if (pull.lengthSquared() > 0) {
                                target.setVelocity(pull.normalize().multiply(0.4));
                            }
                            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 1));
                        }
                    }
                }
                
                try {
                    // Drawn every tick, one block above the centre, spread 2 blocks horizontally
                    // and 0.5 vertically.
                    hitLoc.getWorld().spawnParticle(Particle.DUST, hitLoc.clone().add(0, 1, 0), 10, 2.0, 0.5, 2.0, 0, vortexDust);
                } catch(Exception e) {}
                
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
