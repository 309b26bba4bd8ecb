/*
 * Turns dagger jumps and clicks into aura-specific abilities, using the player's AuraProfile to
 * pick which moves are allowed and what colour their particles take. A jump while sneaking, or a
 * dagger click, first passes the isDagger check and then the aura check; the click handler sends
 * each move to its execute method after a per-move cooldown check. Cooldowns and the Crimson Razor
 * Dash recast window are kept in two per-player maps held by this listener. Timed effects run as
 * repeating scheduler tasks, and the other moves apply their hits at once within the call.
 */
package com.example.knightsduel.weapons;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Registered as a Bukkit listener, so both handlers are called by the server on the main thread
 * and the maps need no locking.
 */
public class DaggerAuraListener implements Listener {

    /**
     * Used only to schedule the repeating tasks of the dash trail and the Evisceration flurry.
     */
    private final KnightsDuelPlugin plugin;
    /**
     * Player id to move name to the last accepted use in epoch milliseconds; the move name is both
     * the map key and the text shown in the cooldown message.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    /**
     * Player id to the time a Crimson Razor Dash was cast; an entry opens a 3000 ms window in
     * which a second sneak left-click becomes the Razor Slash.
     */
    private final Map<UUID, Long> razorDashRecastMap = new HashMap<>();

    public DaggerAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A dagger is any item whose meta carries the dagger tier key as a string; the tier value
     * itself is not read here.
     */
    private boolean isDagger(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_DAGGER_TIER, PersistentDataType.STRING);
    }

    /**
     * Returns true and stamps the current time when the move is ready, so a caller that then
     * rejects the cast must remove the stamp. A move never used defaults to 0, so it is always
     * ready.
     */
    private boolean isCooldownReady(Player player, String moveName, long cooldownMillis) {
        UUID uuid = player.getUniqueId();
        cooldowns.putIfAbsent(uuid, new HashMap<>());
        long lastUse = cooldowns.get(uuid).getOrDefault(moveName, 0L);
        long now = System.currentTimeMillis();
        if (now - lastUse < cooldownMillis) {
            // Rounds the remaining time up to whole seconds, e.g. an 8000 ms cooldown with 6500 ms
            // elapsed gives 1500 / 1000 + 1 = 2s.
            long remainingSec = (cooldownMillis - (now - lastUse)) / 1000 + 1;
            player.sendMessage(Component.text("⏳ " + moveName + " is on cooldown (" + remainingSec + "s)", NamedTextColor.RED));
            return false;
        }
        cooldowns.get(uuid).put(moveName, now);
        return true;
    }

    // =======================================================
    // 1. AIR BLINDNESS (JUMP WHILE SNEAKING)
    // =======================================================
    @EventHandler
    public void onPlayerJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();
        if (!isDagger(player.getInventory().getItemInMainHand())) return;
        // Plain jumps do nothing; the effect needs the dagger in the main hand and sneaking
        // together.
        if (!player.isSneaking()) return;

        AuraProfile profile = new AuraProfile(player);
        AuraProfile.AuraType type = profile.getAuraType();

        // Any of the three dagger auras grants the jump blindness, unlike the click moves, which
        // each need their own aura.
        if (type == AuraProfile.AuraType.CRIMSON_RAZOR_DASH || 
            type == AuraProfile.AuraType.EVISCERATION || 
            type == AuraProfile.AuraType.SNEAK_AND_CUT) {

            Color color = profile.getAuraColor();
            Particle.DustOptions dust = new Particle.DustOptions(color, 1.2f);

            Location loc = player.getLocation();
            loc.getWorld().spawnParticle(Particle.DUST, loc, 35, 1.2, 0.4, 1.2, 0.05, dust);
            loc.getWorld().playSound(loc, Sound.ENTITY_BLAZE_SHOOT, 0.8f, 0.5f);

            // Apply Blindness 3s
            for (Entity entity : loc.getWorld().getNearbyEntities(loc, 3.0, 3.0, 3.0)) {
                if (entity instanceof LivingEntity target && !target.equals(player)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
                }
            }
        }
    }

    // =======================================================
    // 2. CRIMSON RAZOR DASH (SNEAK + L-CLICK) + RAZOR SLASH RECAST (L-CLICK AGAIN)
    // =======================================================
    @EventHandler
    public void onDaggerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isDagger(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        AuraProfile.AuraType type = profile.getAuraType();

        // Players with other auras leave the event untouched, so normal dagger clicks still work
        // for them.
        if (type != AuraProfile.AuraType.CRIMSON_RAZOR_DASH && 
            type != AuraProfile.AuraType.EVISCERATION && 
            type != AuraProfile.AuraType.SNEAK_AND_CUT) return;

        Action action = event.getAction();
        boolean isSneaking = player.isSneaking();

        // --- HANDLE SNEAK + LEFT CLICK: Crimson Razor Dash & Recast ---
        if (isSneaking && (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)) {
            // Cancelled before the aura check, so a sneak left-click with the dagger never does
            // its normal action for these three auras, even when the move is refused.
            event.setCancelled(true);

            if (type != AuraProfile.AuraType.CRIMSON_RAZOR_DASH) {
                player.sendMessage(Component.text("⚠️ This ability requires the Crimson Razor Dash aura!", NamedTextColor.RED));
                return;
            }

            long now = System.currentTimeMillis();
            // The recast skips both the cooldown and the gauge; removing the entry first allows
            // one recast per dash.
            if (razorDashRecastMap.containsKey(player.getUniqueId()) && (now - razorDashRecastMap.get(player.getUniqueId())) < 3000) {
                // RECAST: Razor Slash Damage
                razorDashRecastMap.remove(player.getUniqueId());
                executeRazorSlashRecast(player, profile);
            } else {
                // FIRST CAST: Check cooldowns and run
                if (isCooldownReady(player, "Crimson Razor Dash", 8000)) {
                    executeCrimsonRazorDash(player, profile);
                }
            }
        }

        // --- HANDLE SNEAK + RIGHT CLICK: Evisceration ---
        else if (isSneaking && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // Cancelled before the hand check so the off-hand copy of the click is also
            // suppressed, while only the main-hand copy goes on to cast.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;

            if (type != AuraProfile.AuraType.EVISCERATION) {
                player.sendMessage(Component.text("⚠️ This ability requires the Evisceration aura!", NamedTextColor.RED));
                return;
            }

            if (isCooldownReady(player, "Evisceration", 12000)) {
                executeEvisceration(player, profile);
            }
        }

        // --- HANDLE RIGHT CLICK (NO SNEAK): Sneak & Cut Super Dash ---
        else if (!isSneaking && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;

            if (type != AuraProfile.AuraType.SNEAK_AND_CUT) {
                player.sendMessage(Component.text("⚠️ This ability requires the Sneak and Cut aura!", NamedTextColor.RED));
                return;
            }

            if (isCooldownReady(player, "Sneak and Cut", 14000)) {
                executeSneakAndCut(player, profile);
            }
        }
    }

    private void executeCrimsonRazorDash(Player player, AuraProfile profile) {
        // The entry exists because isCooldownReady has just run putIfAbsent for this player, so
        // removing the stamp lets a refused cast leave no cooldown.
        if (!profile.consumeGauge(0.25f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Crimson Razor Dash!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Crimson Razor Dash"); // no cast, no cooldown
            return;
        }

        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);

        // Dash forward
        Vector dashDir = player.getEyeLocation().getDirection().normalize().multiply(1.8).setY(0.2);
        player.setVelocity(dashDir);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PHANTOM_FLAP, 1.2f, 1.6f);

        player.sendMessage(Component.text("⚡ CRIMSON RAZOR DASH!", NamedTextColor.RED, TextDecoration.BOLD));
        // Stamped only after the gauge is paid, so a failed cast opens no recast window.
        razorDashRecastMap.put(player.getUniqueId(), System.currentTimeMillis());
        player.sendMessage(Component.text("⚡ Left-Click again within 3s to trigger Razor Slash!", NamedTextColor.RED));

        // Particle Crimson dash trail
        new BukkitRunnable() {
            // The task starts at once and repeats every tick, running six times before cancel
            // stops it.
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                Location pLoc = player.getLocation();
                pLoc.getWorld().spawnParticle(Particle.DUST, pLoc.clone().add(0, 0.8, 0), 8, 0.3, 0.3, 0.3, 0, dust);
                
                // Damage over 6 ticks
                for (Entity entity : pLoc.getWorld().getNearbyEntities(pLoc, 2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity target && !target.equals(player)) {
                        // Clearing the damage immunity lets each of the six ticks land, so a
                        // target that stays within 2 blocks can take up to 6 × 6 = 36 damage and
                        // has its 4 second Wither II refreshed each time.
                        target.setNoDamageTicks(0);
                        target.damage(6.0, player);
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 80, 1));
                    }
                }

                if (ticks >= 6) cancel();
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void executeRazorSlashRecast(Player player, AuraProfile profile) {
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);

        Location origin = player.getLocation();
        origin.getWorld().playSound(origin, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.5f, 1.4f);
        origin.getWorld().playSound(origin, Sound.ITEM_TRIDENT_HIT, 1.2f, 0.8f);

        // 360 Spin Slash
        for (double a = 0; a < Math.PI * 2; a += Math.PI / 8) {
            double x = Math.cos(a) * 2.2;
            double z = Math.sin(a) * 2.2;
            Location particleLoc = origin.clone().add(x, 1.0, z);
            particleLoc.getWorld().spawnParticle(Particle.DUST, particleLoc, 2, dust);
        }

        // High damage targeting (10 damage)
        for (Entity entity : origin.getWorld().getNearbyEntities(origin, 3.0, 2.0, 3.0)) {
            if (entity instanceof LivingEntity target && !target.equals(player)) {
                target.setNoDamageTicks(0);
                target.damage(10.0, player);
                
                // Launch target away from the player
                Vector launch = target.getLocation().toVector().subtract(origin.toVector()).normalize().multiply(0.8).setY(0.3);
                target.setVelocity(launch);
            }
        }
    }

    // =======================================================
    // 3. EVISCERATION (SNEAK + RIGHT-CLICK)
    // =======================================================
    private void executeEvisceration(Player player, AuraProfile profile) {
        if (!profile.consumeGauge(0.35f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Evisceration!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Evisceration"); // no cast, no cooldown
            return;
        }

        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.8f);
        player.sendMessage(Component.text("🗡️ EVISCERATION!", NamedTextColor.DARK_RED, TextDecoration.BOLD));

        // Runs every 2 ticks and adds 2 each run, so it ends on the 12th run, about 24 ticks after
        // the cast.
        new BukkitRunnable() {
            int ticks = 0;
            // Remembers the first living entity struck by the flurry; later hits on others never
            // replace it.
            LivingEntity primaryTarget = null;

            @Override
            public void run() {
                ticks += 2;
                Location pLoc = player.getLocation();
                Vector dir = pLoc.getDirection().normalize();

                // Blade flurry effect in front of the player
                Location front = pLoc.clone().add(dir.clone().multiply(1.5)).add(0, 1.2, 0);
                front.getWorld().spawnParticle(Particle.CRIT, front, 6, 0.3, 0.3, 0.3, 0.1);
                front.getWorld().spawnParticle(Particle.DUST, front, 4, 0.2, 0.2, 0.2, 0.05, dust);
                front.getWorld().playSound(front, Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 0.8f, 1.6f);

                // Light hits with WEAKNESS effect
                for (Entity entity : pLoc.getWorld().getNearbyEntities(front, 2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity target && !target.equals(player)) {
                        if (primaryTarget == null) primaryTarget = target;
                        target.setNoDamageTicks(0);
                        target.damage(2.0, player); // Small hits
                        // Each of the 12 runs deals 2 damage and refreshes a 20 second Weakness II
                        // on every entity in the box.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 400, 1));
                    }
                }

                // Once max ticks reached, slip behind the enemy and hit the finisher death blow
                if (ticks >= 24) {
                    cancel();
                    
                    // If nothing was hit, or the first target has died or been removed, the move
                    // ends without a teleport or finisher.
                    if (primaryTarget != null && primaryTarget.isValid()) {
                        // Teleport player to behind the target
                        Location backLoc = primaryTarget.getLocation().subtract(primaryTarget.getLocation().getDirection().normalize().multiply(1.2));
                        backLoc.setDirection(primaryTarget.getLocation().getDirection());
                        player.teleport(backLoc);

                        primaryTarget.setNoDamageTicks(0);
                        // Immunity is cleared first so the 24-damage finisher is not blocked by
                        // the flurry hit from the same run.
                        primaryTarget.damage(24.0, player); // 12 Hearts Finisher Blow!
                        primaryTarget.getWorld().playSound(primaryTarget.getLocation(), Sound.ITEM_TRIDENT_HIT_GROUND, 1.5f, 0.6f);
                        primaryTarget.getWorld().spawnParticle(Particle.DUST, primaryTarget.getLocation().add(0, 1, 0), 40, 0.3, 0.5, 0.3, 0, dust);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // =======================================================
    // 4. SNEAK AND CUT (RIGHT-CLICK) - 15-Block Super Dash
    // =======================================================
    private void executeSneakAndCut(Player player, AuraProfile profile) {
        // Gauge is paid before anything else; a failed payment also drops the cooldown stamp so
        // the move can be tried again at once.
        if (!profile.consumeGauge(0.30f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Sneak and Cut!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Sneak and Cut"); // no cast, no cooldown
            return;
        }

        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);

        Location startLoc = player.getLocation();
        Vector dir = startLoc.getDirection().normalize();

        player.getWorld().playSound(startLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.2f, 0.8f);
        player.getWorld().playSound(startLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.4f);
        player.sendMessage(Component.text("🗡️ SNEAK AND CUT: 15-Block Super Dash Activated!", NamedTextColor.DARK_GRAY, TextDecoration.BOLD));

        // Apply Stealth invisibility during dash
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 260, 0, false, false, true));
        // Also apply speed
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 260, 1, false, false, true));

        // Check blocks before setting velocity
        double maxDist = 15.0;
        // Traced from the eyes along the feet's look direction, ignoring fluids and passable
        // blocks, to shorten the damage path at the first solid block.
        RayTraceResult blockRay = player.getWorld().rayTraceBlocks(player.getEyeLocation(), dir, maxDist, FluidCollisionMode.NEVER, true);
        if (blockRay != null && blockRay.getHitPosition() != null) {
            maxDist = player.getEyeLocation().toVector().distance(blockRay.getHitPosition());
            // Keeps half a block clear of the hit point but never below one block, e.g. a wall 8.3
            // blocks away gives 7.8 and one 1.2 away gives 1.0.
            maxDist = Math.max(1.0, maxDist - 0.5); // Stop short of the hit block
        }

        // Set super dash velocity
        Vector dashVel = dir.clone().multiply(2.8).setY(0.1);
        // The velocity is set once with a fixed small lift; the game's movement decides how far
        // the player really travels, apart from the damage path below.
        player.setVelocity(dashVel);

        // Run a trail continuous check over the dash path
        Location currentLoc = startLoc.clone();
        Set<LivingEntity> hitTargets = new HashSet<>();
        // The path is sampled all at once rather than following the player, stepping 0.5 blocks
        // before each check, so a full 15-block path makes 31 checks ending 15.5 blocks out from
        // the feet.
        for (double d = 0; d <= maxDist; d += 0.5) {
            currentLoc.add(dir.clone().multiply(0.5));
            currentLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, currentLoc.clone().add(0, 1, 0), 1, 0.1, 0.1, 0.1, 0);
            currentLoc.getWorld().spawnParticle(Particle.DUST, currentLoc.clone().add(0, 1, 0), 3, 0.2, 0.2, 0.2, 0, dust);

            for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, 1.5, 1.5)) {
                // The set lets each target take the 14-damage hit once, even when it stands inside
                // the boxes of several neighbouring sample points.
                if (entity instanceof LivingEntity target && !target.equals(player) && hitTargets.add(target)) {
                    target.setNoDamageTicks(0);
                    target.damage(14.0, player); // CRIT damage hit
                    target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.2f);
                }
            }
        }
    }
}
