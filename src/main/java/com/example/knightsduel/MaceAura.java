/*
 * Turns the swap-hand key into an active mace move for players whose aura level is 7 or higher and
 * whose aura type is one of the three mace types. A swap passes several gates in order: the held
 * item must be a mace, then the level and type are checked, then the swap is cancelled, then a
 * 2500 ms per-player cooldown is checked, then half the gauge is spent. After that one of three
 * moves runs. Each move draws dust in the player's aura colour and damages living entities other
 * than the player, crediting the player. Each move uses SwordAura for the flat facing direction,
 * and one also uses it for knockback. The cooldown map lives only in memory and is keyed by player
 * UUID.
 */
package com.example.knightsduel;

import java.util.HashMap;
import java.util.Map;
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Active aura moves for maces, triggered with the swap-hand key (F).
 */
public class MaceAura implements Listener {

    /**
     * Used for the mace check and as the owner of the delayed and repeating tasks the moves
     * schedule.
     */
    private final KnightsDuelPlugin plugin;

    // Anti-spam cooldowns
    private final Map<UUID, Long> maceCooldowns = new HashMap<>();

    public MaceAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMaceSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // A swap without a mace in the main hand is left alone and swaps normally.
        if (!plugin.isMace(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        // Below level 7 the method returns before cancelling, so the hands still swap as usual.
        if (profile.getLevel() < 7) return;

        // Only the mace aura types have a mace move
        AuraProfile.AuraType type = profile.getAuraType();
        // Non-mace aura types also return before the cancel, keeping the ordinary swap.
        if (type != AuraProfile.AuraType.GRAB_AND_DUNK
                && type != AuraProfile.AuraType.VOIDING_TENDENCY
                && type != AuraProfile.AuraType.EARTH_SHATTERING_STRIKE) {
            return;
        }

        // The cancel comes before the cooldown and gauge checks, so a refused attempt still does
        // not swap hands.
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // With no entry the default of 0 makes now - 0 huge, so a first use always passes. If the
        // last use was at 10000 ms, a retry at 12000 gives 2000 < 2500 and is refused, while a
        // retry at 12500 goes through.
        long lastUse = maceCooldowns.getOrDefault(uuid, 0L);
        if (now - lastUse < 2500L) {
            player.sendMessage(Component.text("⏳ Mace Aura on cooldown!", NamedTextColor.RED));
            return;
        }
        // A false result stops here before the cooldown is stamped, so a failed gauge payment
        // starts no cooldown.
        if (!profile.consumeGauge(0.50f)) {
            player.sendMessage(Component.text("❌ Aura Gauge empty!", NamedTextColor.RED));
            return;
        }
        // The time is stored only after both checks pass, so only moves that actually fire start
        // the 2.5 s wait.
        maceCooldowns.put(uuid, now);

        // The dust size of 1.8 is shared by every particle burst of the chosen move.
        Particle.DustOptions dust = new Particle.DustOptions(profile.getAuraColor(), 1.8f);
        switch (type) {
            case GRAB_AND_DUNK -> executeGrabAndDunk(player, dust);
            case VOIDING_TENDENCY -> executeVoidingTendency(player, dust);
            case EARTH_SHATTERING_STRIKE -> executeEarthShatteringStrike(player, dust);
            default -> { }
        }
    }

    // --- 1. Grab and Dunk: lift the nearest enemy in front, then slam it down ---
    private void executeGrabAndDunk(Player player, Particle.DustOptions dust) {
        Location loc = player.getLocation();
        Vector dir = SwordAura.flatDirection(player);
        player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_ATTACK_STRONG, 1.2f, 0.6f);
        player.sendMessage(Component.text("✊ GRAB AND DUNK!", NamedTextColor.GOLD, TextDecoration.BOLD));

        // Nearest living entity in front within ~4 blocks
        LivingEntity grabbed = null;
        // This value is a squared distance, so 16.0 means 4 blocks. The search box below is ±4 by
        // ±2.5 by ±4, so its corners lie farther than 4 blocks, and this check trims them.
        double bestDistance = 16.0;
        for (Entity entity : player.getNearbyEntities(4.0, 2.5, 4.0)) {
            // The player is excluded because getNearbyEntities is centred on them.
            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                Vector toTarget = target.getLocation().toVector().subtract(loc.toVector()).setY(0);
                // This is the dot product of the horizontal offset with the flat facing direction.
                // A positive value means the target is in the half-plane ahead. An entity exactly
                // to the side gives 0 and is skipped.
                boolean inFront = toTarget.getX() * dir.getX() + toTarget.getZ() * dir.getZ() > 0;
                // Unlike the facing test, this distance includes height, so a target 3 blocks
                // ahead and 2 up counts as 9 + 4 = 13.
                double distance = target.getLocation().distanceSquared(loc);
                // Because of <=, of two equally close targets the one iterated later wins.
                if (inFront && distance <= bestDistance) {
                    bestDistance = distance;
                    grabbed = target;
                }
            }
        }
        if (grabbed == null) {
            player.sendMessage(Component.text("Nothing in reach to grab.", NamedTextColor.GRAY));
            return;
        }

        // grabbed is reassigned inside the loop, so it is copied to a single-assignment local that
        // the anonymous runnable can capture.
        LivingEntity target = grabbed;
        // The upward launch is followed 8 ticks later by the slam scheduled below.
        target.setVelocity(new Vector(0, 1.2, 0));
        target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 20, 0.3, 0.6, 0.3, 0.0, dust);

        // Slam it down a few ticks later
        new BukkitRunnable() {
            @Override
            public void run() {
                // If the target died while airborne the slam is skipped, so there is no damage,
                // sound or particles on a corpse.
                if (target.isDead()) return;
                target.setVelocity(new Vector(0, -1.8, 0));
                // 16 damage with the player as source, applied right after the downward velocity
                // is set.
                target.damage(16.0, player);
                Location slamLoc = target.getLocation();
                slamLoc.getWorld().playSound(slamLoc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.6f);
                slamLoc.getWorld().spawnParticle(Particle.DUST, slamLoc, 30, 0.8, 0.3, 0.8, 0.0, dust);
                slamLoc.getWorld().spawnParticle(Particle.CRIT, slamLoc, 15, 0.5, 0.5, 0.5, 0.2);
            }
        }.runTaskLater(plugin, 8L);
    }

    // --- 2. Voiding Tendency: a rift that pulls enemies in ---
    private void executeVoidingTendency(Player player, Particle.DustOptions dust) {
        // The rift centre is fixed once, 3 blocks ahead horizontally and 1 block up, and does not
        // follow the player afterwards.
        Location center = player.getLocation().add(SwordAura.flatDirection(player).multiply(3.0)).add(0, 1.0, 0);
        center.getWorld().playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.2f, 0.5f);
        player.sendMessage(Component.text("🌀 VOIDING TENDENCY!", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));

        // Starts with no delay and repeats every tick.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                // ticks is incremented first, so the body runs for ticks 1 through 40. The rift
                // also ends early if its caster logs off.
                if (ticks > 40 || !player.isOnline()) {
                    this.cancel();
                    return;
                }

                // Shrinking, rotating ring around the rift
                double radius = 2.5 - (ticks % 10) * 0.2;
                // The radius comes from ticks % 10, stepping from 2.5 down to 0.7 and then jumping
                // back. For example, tick 13 gives 2.5 - 3 × 0.2 = 1.9. There are 12 points at 30°
                // steps, and the whole ring turns 15° per tick.
                for (double angle = 0; angle < 360; angle += 30) {
                    double rad = Math.toRadians(angle + ticks * 15);
                    Location ringLoc = center.clone().add(Math.cos(rad) * radius, 0, Math.sin(rad) * radius);
                    center.getWorld().spawnParticle(Particle.DUST, ringLoc, 1, 0.05, 0.05, 0.05, 0.0, dust);
                }
                center.getWorld().spawnParticle(Particle.SMOKE, center, 4, 0.2, 0.2, 0.2, 0.01);

                // Pulses fall on ticks 10, 20, 30 and 40. A target held in the rift for all of
                // them takes 4 × 6 = 24 damage.
                boolean pulse = ticks % 10 == 0;
                if (pulse) {
                    center.getWorld().playSound(center, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.5f);
                }
                // The search box is centred on the rift, not the player, and reaches ±4.5 blocks
                // sideways and ±3 blocks vertically.
                for (Entity entity : center.getWorld().getNearbyEntities(center, 4.5, 3.0, 4.5)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        Vector pull = center.toVector().subtract(target.getLocation().toVector());
                        // 0.25 is 0.5 blocks squared. Inside that distance the velocity is not
                        // touched, so no near-zero vector is normalised at the centre.
                        if (pull.lengthSquared() > 0.25) {
                            // The velocity is overwritten each tick with 0.35 toward the centre,
                            // replacing whatever motion the target had.
                            target.setVelocity(pull.normalize().multiply(0.35));
                        }
                        if (pulse) {
                            // Damage is only applied on pulse ticks. The pull runs on every tick.
                            target.damage(6.0, player);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- 3. Earth Shattering Strike: ground slam that throws enemies up ---
    private void executeEarthShatteringStrike(Player player, Particle.DustOptions dust) {
        Location loc = player.getLocation();
        Vector dir = SwordAura.flatDirection(player);
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.6f);
        loc.getWorld().playSound(loc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.5f);

        // Cracks spreading outward in rings
        for (double radius = 1.0; radius <= 5.0; radius += 1.0) {
            // There are 5 rings at radii 1 to 5, each with 24 points at 15° steps. That makes 120
            // positions with 2 particles each, lifted 0.1 above the feet.
            for (double angle = 0; angle < 360; angle += 15) {
                double rad = Math.toRadians(angle);
                Location ringLoc = loc.clone().add(Math.cos(rad) * radius, 0.1, Math.sin(rad) * radius);
                loc.getWorld().spawnParticle(Particle.DUST, ringLoc, 2, 0.1, 0.1, 0.1, 0.0, dust);
            }
        }
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 1);
        loc.getWorld().spawnParticle(Particle.CLOUD, loc, 20, 2.0, 0.2, 2.0, 0.05);

        // Unlike Grab and Dunk there is no facing test, so entities behind the player within ±5 by
        // ±3 by ±5 are hit too.
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 5.0, 3.0, 5.0)) {
            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                // 18 damage, then a launch vector from SwordAura.knockback, built from the target,
                // the strike origin and the facing direction.
                target.damage(18.0, player);
                target.setVelocity(SwordAura.knockback(target, loc, dir, 0.8, 1.1));
            }
        }
        player.sendMessage(Component.text("💥 EARTH SHATTERING STRIKE!", NamedTextColor.RED, TextDecoration.BOLD));
    }
}
