package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Per-player state lives in in-memory maps keyed by UUID. Bukkit event handlers and scheduled
 * tasks run on the main thread, so plain HashMaps are used without locking.
 */
public class MageAuraListener implements Listener {

    private final KnightsDuelPlugin plugin;

    // Tracks active spell index for each player
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();

    // Tracks barrier active state
    private final Map<UUID, Long> temporalShieldEndTime = new HashMap<>();

    // Tracks cooldown locks after a rotation exhausts
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();

    // Tracks which distinct spells the player has used in the current rotation cycle
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();

    /**
     * Order fixes the index of each spell in the switch in onSpellCast; the length sets both the
     * cycle wrap and the exhaustion threshold.
     */
    private static final String[] SPELL_NAMES = {
            "Fireball",
            "Temporal Barrier",
            "Missile Barrage"
    };

    public MageAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A wand is any item carrying the tier key as a STRING; the value itself is not read.
     */
    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_WAND_TIER, PersistentDataType.STRING);
    }

    // 1. CYCLE SPELLS (Sneak + Right Click)
    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.MAGE) return;

        Action action = event.getAction();
        if (!player.isSneaking() || (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK)) return;

        // Cancelled before the hand check so both the main-hand and off-hand copies of the click
        // are suppressed, while only the main-hand copy advances the spell, keeping one click to
        // one step.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;
        UUID uuid = player.getUniqueId();

        int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
        // Wraps from the last spell back to index 0.
        int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
        activeSpellIndex.put(uuid, nextIndex);

        player.sendMessage(Component.text("✨ Selected Spell: ", NamedTextColor.AQUA)
                .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.GOLD, TextDecoration.BOLD)));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
    }

    // 2. CAST SPELLS (F / Offhand Swap) & ENFORCE ROTATION PENALTY
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpellCast(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.MAGE) return;

        // Cancelling keeps the wand in the main hand; the swap key serves only as the cast
        // trigger.
        event.setCancelled(true);
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Check if player is currently in the long idle lockout period
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        // Checked before the gauge is charged, so casts attempted during lockout cost no Aura.
        if (now < lockoutEnd) {
            // Rounds up so the message never shows 0s; for example 2300 ms left shows 3s.
            long remainingSec = ((lockoutEnd - now) / 1000) + 1;
            player.sendMessage(Component.text("⚡ Defenseless! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // Standard mana amount listed below: 0.1f is exactly 10%
        if (!profile.consumeGauge(0.10f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // FIRE THE CHOSEN SPELL
        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);
        // Indices follow SPELL_NAMES order; the Aura gauge has already been charged when the spell
        // runs.
        switch (spellIndex) {
            case 0 -> executeFireball(player);
            case 1 -> executeTemporalBarrier(player);
            case 2 -> executeMissileBarrage(player);
        }

        // --- ROTATION ENFORCEMENT TRACKING ---
        // Register that this specific spell was used in the active rotation
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        // Only distinct indices count, so repeating one spell never triggers exhaustion; the third
        // distinct spell has already fired before the lockout starts.
        usedSet.add(spellIndex);

        // If they have used all distinct types (3 out of 3), they broke the rotation!
        if (usedSet.size() >= SPELL_NAMES.length) {
            // Clear their rotation tracking so they start fresh next time
            usedSet.clear();

            // Apply a brutal, randomized long cooldown between 5 and 7 seconds (5000ms to 7000ms)
            long cooldownDurationMillis = 5000 + (long) (Math.random() * 2000);
            // Stored as an absolute wall-clock deadline; the duration lies in [5000, 7000) ms.
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);

            player.sendMessage(Component.text("⚠️ Rotation Exhausted! You are left defenseless for " +
                            String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    // ==========================================
    // SPELL EXECUTIONS
    // ==========================================

    // 1. FIREBALL: 1 Second Charge -> Massive Explosion
    private void executeFireball(Player player) {
        player.sendMessage(Component.text("🔥 Charging Fireball...", NamedTextColor.GOLD));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.0f, 0.5f);

        // 20-tick animation (1 full second of charging)
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Ticks step by 2 every 2 server ticks, so particles draw on 10 runs and the
                // fireball fires on the 11th, one second after casting.
                if (!player.isOnline() || ticks >= 20) {
                    cancel();
                    if (player.isOnline()) {
                        fireFinalFireball(player);
                    }
                    return;
                }
                Location loc = player.getLocation().add(0, 1, 0);
                player.getWorld().spawnParticle(Particle.FLAME, loc, 10, 0.5, 0.5, 0.5, 0.05);
                player.getWorld().spawnParticle(Particle.SMOKE, loc, 5, 0.3, 0.3, 0.3, 0.02);
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void fireFinalFireball(Player player) {
        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection().normalize();

        // Augmented ray trace with 0.5 block ray size and explicit ignoring of self
        RayTraceResult rayTrace = player.getWorld().rayTrace(eyeLoc, direction, 30.0,
                FluidCollisionMode.NEVER, true, 0.5, entity -> entity instanceof LivingEntity && !entity.equals(player));

        Location targetLoc;
        // With no hit within 30 blocks, the explosion lands 20 blocks along the look direction,
        // possibly in midair.
        if (rayTrace != null && rayTrace.getHitPosition() != null) {
            targetLoc = rayTrace.getHitPosition().toLocation(player.getWorld());
        } else {
            targetLoc = eyeLoc.clone().add(direction.multiply(20.0));
        }

        // Create massive explosion (does damage and sets fire, but breaks no blocks)
        targetLoc.getWorld().createExplosion(targetLoc, 8.0f, true, false, player);
        targetLoc.getWorld().playSound(targetLoc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.6f);
        targetLoc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, targetLoc, 1);

        player.sendMessage(Component.text("💥 Fireball unleashed!", NamedTextColor.RED, TextDecoration.BOLD));
    }

    // 2. TEMPORAL BARRIER: Cyan spherical shield that shatters on the next blow
    private void executeTemporalBarrier(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // This deadline drives both the hit handler and the animation loop; 2500 ms matches the
        // 50-tick potion effects at 20 ticks per second.
        temporalShieldEndTime.put(uuid, now + 2500); // 2.5 seconds window to hit them

        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 50, 1));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 1));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 0.8f);

        // Persistent spherical shield animation
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks += 2;
                // Stop animating if shield was broken or time is over
                if (ticks > 50 || !player.isOnline() || temporalShieldEndTime.getOrDefault(uuid, 0L) < System.currentTimeMillis()) {
                    cancel();
                    return;
                }

                Location center = player.getLocation().add(0, 1, 0);
                double radius = 1.2;

                for (double i = 0; i <= Math.PI; i += Math.PI / 4) {
                    double y = Math.cos(i) * radius;
                    double horizontalRadius = Math.sin(i) * radius;
                    for (double a = 0; a < 2 * Math.PI; a += Math.PI / 4) {
                        double x = horizontalRadius * Math.cos(a);
                        double z = horizontalRadius * Math.sin(a);

                        // Cyan dust points on horizontal rings of the sphere
                        center.getWorld().spawnParticle(Particle.DUST, center.clone().add(x, y, z), 1,
                                new Particle.DustOptions(Color.fromRGB(0, 255, 255), 1.0f));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // 3. BARRIER IMPACT OUTBURST: Blind enemies and shatter the glass shield
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTemporalShieldHit(EntityDamageByEntityEvent event) {
        // ignoreCancelled means a cancelled hit leaves the shield intact. Any entity damage to a
        // player with an unexpired deadline breaks it.
        if (!(event.getEntity() instanceof Player defender)) return;

        UUID uuid = defender.getUniqueId();
        long endTime = temporalShieldEndTime.getOrDefault(uuid, 0L);

        if (System.currentTimeMillis() < endTime) {
            // Removal makes only the first hit in the window trigger the outburst; the hit itself
            // is not cancelled here.
            temporalShieldEndTime.remove(uuid); // Shield breaks

            Location loc = defender.getLocation();
            loc.getWorld().spawnParticle(Particle.BLOCK, loc.clone().add(0, 1, 0), 50, 0.5, 0.8, 0.5, Material.CYAN_STAINED_GLASS.createBlockData());
            loc.getWorld().playSound(loc, Sound.BLOCK_GLASS_BREAK, 1.2f, 1.4f);

            // Punish nearby enemies
            Collection<Entity> nearby = loc.getWorld().getNearbyEntities(loc, 4, 3, 4);
            for (Entity e : nearby) {
                if (e instanceof LivingEntity target && !target.equals(defender)) {
                    // Blind effect (removes vision combat power)
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20, 0));
                    // Stun slowness
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 255));
                }
            }
        }
    }

    // 4. MISSILE BARRAGE: Continuous Stream
    private void executeMissileBarrage(Player player) {
        // Slows the caster while the barrage is channelled
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 1));
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_CROSSBOW_LOADING_END, 1.0f, 1.5f);

        Particle.DustOptions missileDust = new Particle.DustOptions(Color.fromRGB(0, 200, 255), 1.0f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 60; // 3 seconds barrage duration

            @Override
            public void run() {
                // At 60 ticks volleys have fired at ticks 0, 6, ... 54, ten in all. The orbital
                // strike follows only if the caster is still online and alive.
                if (!player.isOnline() || player.isDead() || ticks >= maxTicks) {
                    cancel();
                    if (player.isOnline() && !player.isDead()) {
                        executeOrbitalStrike(player); // Initiates heavy orbital crush after the barrage dissolves
                    }
                    return;
                }

                // Execute stream rapid fragment release every 6 ticks (0.3s)
                if (ticks % 3 == 0) {
                    Location eyeLoc = player.getEyeLocation();
                    Vector dir = eyeLoc.getDirection().normalize();

                    // Fresh per volley, so a target takes at most one hit per volley even though
                    // the 1-block search boxes around points 0.8 apart overlap.
                    Set<LivingEntity> hitTargets = new HashSet<>();

                    // Fire one rapid line projectile outward
                    for (double d = 1.0; d <= 12.0; d += 0.8) {
                        Location pLoc = eyeLoc.clone().add(dir.clone().multiply(d));
                        try {
                            pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 3, 0.15, 0.15, 0.15, 0.0, missileDust);
                            pLoc.getWorld().spawnParticle(Particle.END_ROD, pLoc, 1, 0.02, 0.02, 0.02, 0.01);
                        } catch (Exception ignored) {}

                        for (Entity e : pLoc.getWorld().getNearbyEntities(pLoc, 1.0, 1.0, 1.0)) {
                            if (e instanceof LivingEntity target && !target.equals(player) && hitTargets.add(target)) {
                                // Clearing the invulnerability window lets each 3.0 hit land even
                                // though volleys come only 6 ticks apart; without it most volleys
                                // after the first would deal nothing.
                                target.setNoDamageTicks(0);
                                target.damage(3.0, player); // Solid rapid small bursts
                                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 1));
                            }
                        }
                    }
                    player.getWorld().playSound(eyeLoc, Sound.ENTITY_ARROW_SHOOT, 0.5f, 1.8f);
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // 5. ORBITAL STRIKE: Cataclysmic column strike in front of the caster
    private void executeOrbitalStrike(Player player) {
        Location pLoc = player.getLocation();
        // Flattening to the horizontal plane keeps the strike point level with the caster
        // regardless of pitch.
        Vector dir = pLoc.getDirection().setY(0).normalize();

        // Strike point 5.5 blocks ahead of the player on the horizontal plane
        Location strikeLoc = pLoc.clone().add(dir.multiply(5.5));

        // Draw vertical particle column
        for (double y = 0; y <= 15; y += 0.5) {
            strikeLoc.getWorld().spawnParticle(Particle.END_ROD, strikeLoc.clone().add(0, y, 0), 4, 0.2, 0.1, 0.2, 0.02);
            strikeLoc.getWorld().spawnParticle(Particle.SMOKE, strikeLoc.clone().add(0, y, 0), 1, 0.0, 0.0, 0.0, 0.0);
        }

        strikeLoc.getWorld().playSound(strikeLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.2f, 0.8f);
        strikeLoc.getWorld().playSound(strikeLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.5f);

        // Damage everyone within 4 blocks horizontally and 3 vertically, ignoring damage immunity ticks, and knock them away
        Collection<Entity> nearby = strikeLoc.getWorld().getNearbyEntities(strikeLoc, 4, 3, 4);
        for (Entity e : nearby) {
            if (e instanceof LivingEntity target && !target.equals(player)) {
                // Reset so the 14.0 damage lands even if the target was just hit by the final
                // volley.
                target.setNoDamageTicks(0);
                target.damage(14.0, player);

                // Hurl victims vertically and outward forcefully
                Vector kb = target.getLocation().toVector().subtract(strikeLoc.toVector()).normalize().multiply(1.8).setY(0.4);
                target.setVelocity(kb);
            }
        }

        // Push the caster back away from the impact point
        Vector playerKb = player.getLocation().toVector().subtract(strikeLoc.toVector()).normalize().multiply(1.2).setY(0.35);
        player.setVelocity(playerKb);
    }
}
