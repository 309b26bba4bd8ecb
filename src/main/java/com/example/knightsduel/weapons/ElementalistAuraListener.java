/*
 * Runs a three-spell Elementalist kit for players who hold a wand while their aura profile is the
 * Elementalist type. A sneaking right click moves the player's selected spell forward, and the
 * offhand swap key casts it after a lockout check and a 10% aura charge. Each cast records its
 * spell index in a per-player set. Once all three distinct indexes are in the set, it is cleared
 * and casting is blocked for 5 to 7 seconds. The spells run as repeating scheduler tasks that stop
 * on their own tick counts or when the caster goes offline.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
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
 * Both handlers return early for a non-wand main-hand item or a non-Elementalist profile, so those
 * players' clicks and swaps are left untouched.
 */
public class ElementalistAuraListener implements Listener {

    /**
     * Used here only as the owner of every scheduled spell task.
     */
    private final KnightsDuelPlugin plugin;

    public ElementalistAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    // Tracks the currently selected spell index per player (0 = Icebound Vortex, 1 = Earth Volley, 2 = Fire Volley)
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();
    
    // Time until which a player cannot cast after exhausting the full spell rotation
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();
    
    // Tracks which spells have been used in the player's current rotation cycle
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();
    
    /**
     * The length of this array sets the point where cycling wraps and the number of distinct casts
     * that trigger exhaustion. Its order must match the switch cases in onSpellCast.
     */
    private static final String[] SPELL_NAMES = {
            "Icebound Vortex",
            "Earth Volley",
            "Fire Volley"
    };

    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        // Any STRING value stored under the wand-tier key counts as a wand. The value itself is
        // never inspected.
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_WAND_TIER, PersistentDataType.STRING);
    }

    /**
     * Listen for Shift + Right Click to cycle through spells.
     */
    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        AuraProfile profile = new AuraProfile(player);
        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.ELEMENTALIST) {
            return;
        }

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);
            // Bukkit fires this event once per hand. Both calls are cancelled, but only the
            // main-hand call cycles, so one click cannot advance the index twice.
            if (event.getHand() != EquipmentSlot.HAND) return;

            UUID uuid = player.getUniqueId();
            // A player with no entry counts as index 0, so their first cycle selects Earth Volley.
            // For example, index 2 wraps to (2 + 1) % 3 = 0.
            int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
            int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
            activeSpellIndex.put(uuid, nextIndex);

            player.sendMessage(Component.text("❄️ Selected Spell: ", NamedTextColor.DARK_AQUA)
                    .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.GOLD, TextDecoration.BOLD)));
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
        }
    }

    /**
     * Listen for offhand swap presses. Requires 10% Aura, applies Exhaustion, and casts.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpellCast(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        AuraProfile profile = new AuraProfile(player);
        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.ELEMENTALIST) {
            return;
        }

        // Cancel the actual item swap
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Check if player is locked out due to rotation exhaustion
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        // The lockout is checked before the gauge is consumed, so a press during the lockout costs
        // no aura.
        if (now < lockoutEnd) {
            // Integer division plus one rounds the display up. For example, 2300 ms left gives 2 +
            // 1 = 3s, and exactly 2000 ms also shows 3s.
            long remainingSec = ((lockoutEnd - now) / 1000) + 1;
            player.sendMessage(Component.text("⚡ Defenseless! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // Require at least 10% aura
        if (!profile.consumeGauge(0.10f)) {
            // When consumeGauge reports failure, nothing is cast and the rotation set is left
            // unchanged.
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // This is the index onSpellCycle last stored, or 0 if the player never cycled.
        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);

        switch (spellIndex) {
            case 0 -> executeIceboundVortex(player);
            case 1 -> executeEarthVolley(player);
            case 2 -> executeFireVolley(player);
        }

        // Apply Rotation Exhaustion tracking
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        // A set ignores repeats. Casting 0, 0, 1 leaves a size of 2, and only a later cast of 2
        // reaches 3 and triggers the lockout.
        usedSet.add(spellIndex);

        // If all spells have been used, trigger exhaustion
        if (usedSet.size() >= SPELL_NAMES.length) {
            usedSet.clear(); // Reset cycle tracker
            
            // Random cooldown between 5.0s and 7.0s (5000 to 7000 ms)
            long cooldownDurationMillis = 5000 + (long) (Math.random() * 2000);
            // Math.random() is in [0, 1), so the lockout is 5000 to 6999 ms. For example, 0.617
            // gives 5000 + 1234 = 6234 ms, shown as "6.2".
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);
            
            player.sendMessage(Component.text("⚠️ Rotation Exhausted! You are left defenseless for " + String.format("%.1f", cooldownDurationMillis/1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    /**
     * Spell 1: Icebound Vortex
     * Summons a freezing vortex up to 20 blocks ahead that pulls enemies in and inflicts Slowness and Weakness.
     */
    private void executeIceboundVortex(Player player) {
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 0.6f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The task runs every 2 ticks and adds 2 per run, so it stops after 30 runs (about
                // 3 seconds), or earlier if the caster logs off.
                if (!player.isOnline() || ticks >= 60) {
                    cancel();
                    return;
                }

                // The eye position and aim are read again on every run, so the vortex follows
                // where the caster is looking now.
                Location eye = player.getEyeLocation();
                Vector dir = eye.getDirection().normalize();
                RayTraceResult result = player.getWorld().rayTraceBlocks(eye, dir, 20.0);
                
                Location vortexLoc;
                // The core sits on the first block hit within 20 blocks. With no hit, it sits 20
                // blocks ahead in open air.
                if (result != null && result.getHitPosition() != null) {
                    vortexLoc = result.getHitPosition().toLocation(player.getWorld());
                } else {
                    vortexLoc = eye.clone().add(dir.clone().multiply(20.0));
                }

                // Particle trail from the eye to the vortex
                double dist = eye.distance(vortexLoc);
                // A 0.8-block step gives 25 trail points for a 20-block distance.
                for (double d = 0; d < dist; d += 0.8) {
                    Location pLoc = eye.clone().add(dir.clone().multiply(d));
                    pLoc.getWorld().spawnParticle(Particle.SNOWFLAKE, pLoc, 1, 0.05, 0.05, 0.05, 0.01);
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 1, 
                            new Particle.DustOptions(Color.fromRGB(150, 220, 255), 0.8f));
                }

                // Huge vortex core
                vortexLoc.getWorld().spawnParticle(Particle.SNOWFLAKE, vortexLoc, 15, 1.5, 0.2, 1.5, 0.05);
                vortexLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, vortexLoc, 5, 0.5, 0.5, 0.5, 0.02);
                vortexLoc.getWorld().playSound(vortexLoc, Sound.BLOCK_POWDER_SNOW_BREAK, 0.8f, 0.7f);

                // Pull enemies in
                for (Entity e : vortexLoc.getWorld().getNearbyEntities(vortexLoc, 6, 4, 6)) {
                    if (e instanceof LivingEntity target && !target.equals(player)) {
                        // Vector pull to vortex core
                        Vector pull = vortexLoc.toVector().subtract(target.getLocation().toVector()).normalize().multiply(0.35);
                        pull.setY(0.05); // keep them grounded
                        target.setVelocity(pull);

                        // Both effects are applied again on every 2-tick run while a target stays
                        // in the box.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 3)); // Slow IV for 10s
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 200, 1)); // Weakness II for 10s
                    }
                }

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Spell 2: Earth Volley
     * Summons floating debris and launches them in quick succession toward the center-looked target.
     */
    private void executeEarthVolley(Player player) {
        Location pLoc = player.getLocation();
        pLoc.getWorld().playSound(pLoc, Sound.BLOCK_ROOTED_DIRT_BREAK, 1.2f, 0.8f);

        // Raycast target center
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        RayTraceResult ray = player.getWorld().rayTraceBlocks(eye, dir, 10.0);
        // The aim point is fixed once at cast time, so turning afterwards does not redirect the
        // debris.
        Location targetLoc = (ray != null && ray.getHitPosition() != null) ? ray.getHitPosition().toLocation(player.getWorld()) : eye.clone().add(dir.multiply(10.0));

        // Generate 6 falling blocks around the player
        final List<Material> matChoices = List.of(Material.DIRT, Material.COBBLESTONE, Material.STONE, Material.GRASS_BLOCK, Material.PACKED_MUD);
        final List<FallingBlock> blocks = new ArrayList<>();

        for (int i = 0; i < 6; i++) {
            // Six spawn points sit 60 degrees apart on a 1.5-block ring, 1.5 blocks above the
            // feet. For example, i = 1 gives an angle of π/3 and offsets of about (0.75, 1.30).
            double angle = (Math.PI / 3.0) * i;
            double offsetX = Math.cos(angle) * 1.5;
            double offsetZ = Math.sin(angle) * 1.5;
            Location spawnLoc = pLoc.clone().add(offsetX, 1.5, offsetZ);

            // With five materials, the sixth block (i = 5) wraps back to DIRT.
            Material mat = matChoices.get(i % matChoices.size());
            FallingBlock fb = pLoc.getWorld().spawnFallingBlock(spawnLoc, mat.createBlockData());
            fb.setDropItem(false);
            fb.setHurtEntities(false);
            fb.setGravity(false); // floats until launched
            fb.setCancelDrop(true); // leaves no block behind
            blocks.add(fb);

            // Visual casting burst
            spawnLoc.getWorld().spawnParticle(Particle.BLOCK, spawnLoc, 10, 0.2, 0.2, 0.2, mat.createBlockData());
        }

        // Launch them staggered
        new BukkitRunnable() {
            int index = 0;
            @Override
            public void run() {
                // The task starts 2 ticks after the cast and launches one block per run. Launches
                // happen at ticks 2 to 12, and the run at tick 14 cancels.
                if (index >= blocks.size()) {
                    cancel();
                    return;
                }

                FallingBlock fb = blocks.get(index);
                // A block that has already vanished is skipped, but the index still advances, so
                // the later blocks keep their timing.
                if (fb != null && fb.isValid()) {
                    // This is the unit vector toward the fixed aim point, scaled to a speed of
                    // 1.2, plus 0.4 upward so the block rises before the re-enabled gravity pulls
                    // it down.
                    Vector launchVec = targetLoc.toVector().subtract(fb.getLocation().toVector()).normalize().multiply(1.2).add(new Vector(0, 0.4, 0));
                    fb.setVelocity(launchVec);
                    fb.setGravity(true);

                    new BukkitRunnable() {
                        int ticks = 0;
                        @Override
                        public void run() {
                            ticks++;
                            // A separate watcher checks each launched block every tick. The limit
                            // of ticks > 40 ends it after about 2 seconds even if the block never
                            // lands.
                            if (fb == null || !fb.isValid() || fb.isDead() || fb.isOnGround() || ticks > 40) {
                                if (fb != null) { // a landed block is gone at once: it strikes at its last place
                                    Location impactLoc = fb.getLocation();
                                    impactLoc.getWorld().spawnParticle(Particle.BLOCK, impactLoc, 25, 0.5, 0.5, 0.5, fb.getBlockData());
                                    impactLoc.getWorld().playSound(impactLoc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.2f);

                                    // Impact damage
                                    for (Entity e : impactLoc.getWorld().getNearbyEntities(impactLoc, 2.5, 2.5, 2.5)) {
                                        if (e instanceof LivingEntity target && !target.equals(player)) {
                                            // Clearing the no-damage ticks lets several debris
                                            // impacts land in quick succession instead of being
                                            // absorbed by the invulnerability window after the
                                            // previous hit.
                                            target.setNoDamageTicks(0);
                                            target.damage(5.0, player); // 2.5 hearts damage
                                        }
                                    }
                                    // Removing the block here also ends one that is still in
                                    // flight when the 40-tick limit is reached.
                                    fb.remove();
                                }
                                cancel();
                            }
                        }
                    }.runTaskTimer(plugin, 1L, 1L);
                }
                index++;
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    /**
     * Spell 3: Fire Volley
     * Burns away nearby Fire Resistance, charges up for a second, then fires a 5-second soulfire beam ahead.
     */
    private void executeFireVolley(Player player) {
        player.sendMessage(Component.text("🔥 Charging Soulfire Energy...", NamedTextColor.DARK_AQUA));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 0.8f);

        // Stripping fire resistance from all nearby players/rivals
        for (Entity e : player.getNearbyEntities(6.0, 6.0, 6.0)) {
            // Only living entities in the 6-block box that actually have Fire Resistance are
            // stripped and notified. This happens at once, before the charge begins.
            if (e instanceof LivingEntity target && !target.equals(player) && target.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
                target.removePotionEffect(PotionEffectType.FIRE_RESISTANCE);
                target.sendMessage(Component.text("🔥 Your Fire Resistance was burned away by Soulfire!", NamedTextColor.RED));
                target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
            }
        }

        // Charging & 1s delay
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Ten particle runs happen at ticks 0 to 18. The run at tick 20 cancels and starts
                // the beam, which gives the 1-second delay. Going offline during the charge
                // cancels the task with no beam.
                if (!player.isOnline() || ticks >= 20) {
                    cancel();
                    if (player.isOnline()) {
                        startSoulfireBeam(player);
                    }
                    return;
                }

                // Show energy charge particles around the player
                Location loc = player.getLocation().add(0, 1, 0);
                player.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, loc, 15, 0.8, 0.8, 0.8, 0.05);
                player.getWorld().spawnParticle(Particle.FLAME, loc, 10, 0.5, 0.5, 0.5, 0.02);

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Called only from the charge task, after it finishes with the caster online.
     */
    private void startSoulfireBeam(Player player) {
        player.sendMessage(Component.text("🔥 Soulfire Beam Unleashed!", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));

        new BukkitRunnable() {
            int durationTicks = 0;
            @Override
            public void run() {
                // The task runs every 5 ticks and adds 5 per run, so it makes 20 runs.
                if (!player.isOnline() || durationTicks >= 100) { // Beam lasts 5 seconds! (100 ticks)
                    cancel();
                    return;
                }

                // Calculate vector beam
                Location eyeLoc = player.getEyeLocation();
                Vector direction = eyeLoc.getDirection().normalize();

                player.getWorld().playSound(eyeLoc, Sound.ITEM_FIRECHARGE_USE, 0.8f, 0.5f);

                // Ray trace collision check
                RayTraceResult rayTrace = player.getWorld().rayTrace(eyeLoc, direction, 20.0,
                        FluidCollisionMode.NEVER, true, 0.5, 
                        e -> e instanceof LivingEntity && !e.equals(player));

                // The trace ignores fluids and passable blocks, widens entity boxes by 0.5 and
                // filters out the caster. The beam is drawn up to the first block or entity hit,
                // or the full 20 blocks when nothing is hit.
                double maxDist = (rayTrace != null && rayTrace.getHitPosition() != null) ? eyeLoc.toVector().distance(rayTrace.getHitPosition()) : 20.0;

                // Visual beam particles
                for (double d = 0.5; d < maxDist; d += 0.5) {
                    // Particles are placed every 0.5 blocks starting at 0.5. For example, a hit at
                    // 7.2 blocks draws 14 points, from 0.5 to 7.0.
                    Location pLoc = eyeLoc.clone().add(direction.clone().multiply(d));
                    pLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, pLoc, 2, 0.05, 0.05, 0.05, 0.01);
                    pLoc.getWorld().spawnParticle(Particle.FLAME, pLoc, 2, 0.05, 0.05, 0.05, 0.01);
                }

                // Check if hit an entity
                if (rayTrace != null && rayTrace.getHitEntity() instanceof LivingEntity hitTarget) {
                    // With the no-damage ticks cleared, each of up to 20 runs deals 2.0. A target
                    // held in the beam for all 5 seconds therefore takes up to 40 raw damage.
                    hitTarget.setNoDamageTicks(0);
                    hitTarget.damage(2.0, player); // Damage; since beam is ticking every 5 ticks, it will do quick damage
                    // The burning and Slowness are set again on each hit, so they keep running
                    // while the target stays in the beam.
                    hitTarget.setFireTicks(60); // Burning for 3s
                    hitTarget.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1)); // Slowness II for 2s
                }

                durationTicks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }
}
