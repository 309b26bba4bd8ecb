/*
 * Turns sneak and click combinations made with a Greatsword-tagged main-hand item into one of
 * three abilities, each tied to one aura. onGreatswordInteract filters by item and aura, cancels
 * the click, picks the ability from sneak state and click type, and asks isCooldownReady, which
 * records the use time in the shared per-player, per-move cooldown map. Each execute method then
 * spends aura gauge, and if that fails it deletes the entry just recorded, so isCooldownReady must
 * run first. Short effects happen at once, while the slam, the crater damage and the shield ring
 * run as repeating scheduler tasks owned by the plugin.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.util.HashMap;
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
import org.bukkit.util.Vector;

/**
 * Heavily choreographed signature moves for the Greatsword weapon,
 * uniquely bound to each of three specialised Auras.
 */
public class GreatswordAuraListener implements Listener {

    /**
     * Owner passed to runTaskTimer for each scheduled effect task.
     */
    private final KnightsDuelPlugin plugin;
    // Map UUID -> Map of Move Name -> Last Used Timestamp (ms)
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    public GreatswordAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only checks that a string value exists under CustomWeaponManager.KEY_GREATSWORD_TIER, never
     * reads the tier itself; null items and items without meta count as not a Greatsword.
     */
    private boolean isGreatsword(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_GREATSWORD_TIER, PersistentDataType.STRING);
    }

    /**
     * Checks and records in one call: it returns true and stores the current time only when the
     * move is ready, and on refusal it sends the remaining time and leaves the old stamp alone.
     * Example: 12000 ms cooldown, 4500 ms elapsed, so 7500 / 1000 = 7, plus 1 shows 8s.
     */
    private boolean isCooldownReady(Player player, String moveName, long cooldownMillis) {
        UUID uuid = player.getUniqueId();
        cooldowns.putIfAbsent(uuid, new HashMap<>());
        // A move never used defaults to 0, so now minus 0 is far above any of these cooldowns and
        // the first use is ready.
        long lastUse = cooldowns.get(uuid).getOrDefault(moveName, 0L);
        long now = System.currentTimeMillis();

        if (now - lastUse < cooldownMillis) {
            long remainingSec = ((cooldownMillis - (now - lastUse)) / 1000) + 1;
            player.sendMessage(Component.text("⏳ " + moveName + " is on cooldown (" + remainingSec + "s)", NamedTextColor.RED));
            return false;
        }

        // Stamped before the ability runs, so the execute methods can delete this entry again when
        // the gauge is short.
        cooldowns.get(uuid).put(moveName, now);
        return true;
    }

    // ─── Inputs ──────────────────────────────────────────────────────────────

    @EventHandler
    public void onGreatswordInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // Any other held item returns here with the event left untouched.
        if (!isGreatsword(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        AuraProfile.AuraType type = profile.getAuraType();

        // Verify if a specialised Greatsword Aura is active
        if (type != AuraProfile.AuraType.JUDGEMENT_BLADE &&
            type != AuraProfile.AuraType.CHAINS_OF_RETRIBUTION &&
            type != AuraProfile.AuraType.AEGIS_MAELSTROM) {
            // Players with a non-Greatsword aura also fall through without the click being
            // cancelled.
            return;
        }

        Action action = event.getAction();
        // Sneak plus left click picks Judgement Blade, sneak plus right click picks Chains, and a
        // plain right click picks Aegis; plain left clicks and other actions reach no branch.
        boolean isSneaking = player.isSneaking();

        // 1. Shift + Left Click -> Judgement Blade
        if (isSneaking && (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)) {
            // Cancelled before the aura check, so a wrong-aura attempt still does not perform the
            // normal click.
            event.setCancelled(true);
            if (type != AuraProfile.AuraType.JUDGEMENT_BLADE) {
                player.sendMessage(Component.text("⚠️ This ability requires the Judgement Blade aura!", NamedTextColor.RED));
                return;
            }
            if (isCooldownReady(player, "Judgement Blade", 12000)) { // 12s CD
                executeJudgementBlade(player, profile);
            }
        }
        // 2. Shift + Right Click -> Chains of Retribution
        else if (isSneaking && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);
            // Right clicks can fire once for each hand; after cancelling, the off-hand copy
            // returns here so the ability and its cooldown trigger once.
            if (event.getHand() != EquipmentSlot.HAND) return;
            if (type != AuraProfile.AuraType.CHAINS_OF_RETRIBUTION) {
                player.sendMessage(Component.text("⚠️ This ability requires the Chains of Retribution aura!", NamedTextColor.RED));
                return;
            }
            if (isCooldownReady(player, "Chains of Retribution", 10000)) { // 10s CD
                executeChainsOfRetribution(player, profile);
            }
        }
        // 3. Right Click -> Aegis Maelstrom
        else if (!isSneaking && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            if (type != AuraProfile.AuraType.AEGIS_MAELSTROM) {
                player.sendMessage(Component.text("⚠️ This ability requires the Aegis Maelstrom aura!", NamedTextColor.RED));
                return;
            }
            if (isCooldownReady(player, "Aegis Maelstrom", 8000)) { // 8s CD
                executeAegisMaelstrom(player, profile);
            }
        }
    }

    // ─── Greatsword Signature Move Specs ────────────────────────────────────

    private void executeJudgementBlade(Player player, AuraProfile profile) {
        // Costs 0.35 of the gauge. The get below cannot return null because isCooldownReady
        // already stored this player's map.
        if (!profile.consumeGauge(0.35F)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Judgement Blade!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Judgement Blade"); // no cast, no cooldown
            return;
        }
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);
        Location origin = player.getLocation();

        player.getWorld().playSound(origin, Sound.ITEM_TRIDENT_THUNDER, 1.0f, 0.8f);
        player.sendMessage(Component.text("⚔️ JUDGEMENT BLADE!", NamedTextColor.GOLD, TextDecoration.BOLD));

        // Leap up into the air with leading crescent
        for (double y = 0; y <= 4.0; y += 0.5) {
            // Nine dust points, from 2 to 6 blocks above the start position in 0.5 steps.
            player.getWorld().spawnParticle(Particle.DUST, origin.clone().add(0, 2.0 + y, 0), 3, 0.1, 0.1, 0.1, 0.02, dust);
        }

        // setVelocity replaces the current motion rather than adding to it.
        player.setVelocity(new Vector(0, 1.2, 0)); // Upward jump thrust

        // Descending slam after 0.5s
        new BukkitRunnable() {
            // Counts runs of this task, which starts 2 ticks after the cast and repeats every
            // tick.
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                // With the 2-tick delay, the tenth run and the downward push land 11 game ticks
                // after the cast.
                if (ticks == 10) { // 0.5 s into flight
                    player.setVelocity(new Vector(0, -2.2, 0)); // Downward slam
                }

                // The cap of 25 runs ends the task even if the player never touches ground; the
                // cancel stops future runs while the rest of this run still resolves the impact.
                if (player.isOnGround() || ticks > 25) {
                    cancel();
                    // Captured once, so the crater task below stays at the landing spot even if
                    // the player moves.
                    Location impact = player.getLocation();
                    impact.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, impact, 1);
                    impact.getWorld().spawnParticle(Particle.DUST, impact, 100, 3.5, 0.5, 3.5, 0.15, dust);
                    impact.getWorld().playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.6f);

                    // Slam damage and root
                    for (Entity entity : impact.getWorld().getNearbyEntities(impact, 5.0, 3.0, 5.0)) {
                        if (entity instanceof LivingEntity target && !target.equals(player)) {
                            // Clearing invulnerability frames keeps a recent hit from absorbing
                            // the 16 damage.
                            target.setNoDamageTicks(0);
                            target.damage(16.0, player); // Heavy slam damage
                            // 40 ticks of slowness at amplifier 255.
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 255));
                        }
                    }

                    // Lava crater DoT area
                    new BukkitRunnable() {
                        int craterTicks = 0;
                        @Override
                        public void run() {
                            // Counts game ticks because the period is 10: runs at 10 through 90
                            // each deal damage, 9 pulses of 2 for 18 in total, and the run
                            // reaching 100 only cancels.
                            craterTicks += 10;
                            if (craterTicks >= 100) { // 5s duration
                                cancel();
                                return;
                            }
                            impact.getWorld().spawnParticle(Particle.DUST, impact, 20, 2.5, 0.1, 2.5, 0.02, dust);
                            // The crater box (3, 2, 3 half-sizes) is smaller than the slam's (5,
                            // 3, 5).
                            for (Entity entity : impact.getWorld().getNearbyEntities(impact, 3.0, 2.0, 3.0)) {
                                if (entity instanceof LivingEntity target && !target.equals(player)) {
                                    target.setNoDamageTicks(0);
                                    target.damage(2.0, player);
                                    target.setFireTicks(40);
                                }
                            }
                        }
                    }.runTaskTimer(plugin, 0L, 10L);
                }
            }
        }.runTaskTimer(plugin, 2L, 1L);
    }

    private void executeChainsOfRetribution(Player player, AuraProfile profile) {
        // Costs 0.30 of the gauge and removes the fresh cooldown stamp on failure, as in Judgement
        // Blade.
        if (!profile.consumeGauge(0.30F)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Chains of Retribution!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Chains of Retribution"); // no cast, no cooldown
            return;
        }
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);
        Location origin = player.getLocation();

        player.getWorld().playSound(origin, Sound.BLOCK_ANVIL_PLACE, 1.0f, 1.4f);
        player.getWorld().playSound(origin, Sound.BLOCK_CHAIN_BREAK, 1.2f, 0.8f);
        player.sendMessage(Component.text("⛓️ CHAINS OF RETRIBUTION!", NamedTextColor.DARK_RED, TextDecoration.BOLD));

        // Binds at most 5 living entities; which ones depends on the order getNearbyEntities
        // returns.
        int targetsBound = 0;
        for (Entity entity : origin.getWorld().getNearbyEntities(origin, 9.0, 4.0, 9.0)) {
            if (targetsBound >= 5) break;
            if (entity instanceof LivingEntity target && !target.equals(player)) {
                targetsBound++;

                // Draw linear chain line
                Location targetLoc = target.getLocation();
                Vector ray = targetLoc.toVector().subtract(origin.toVector()).normalize();
                double distance = origin.distance(targetLoc);
                // One particle point every 0.5 blocks along the straight line from the caster's
                // feet to the target's feet.
                for (double d = 0; d < distance; d += 0.5) {
                    Location pLoc = origin.clone().add(ray.clone().multiply(d));
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, dust);
                }

                // Pull target directly to player
                Vector pullVel = origin.toVector().subtract(targetLoc.toVector()).normalize().multiply(1.6).setY(0.35);
                target.setVelocity(pullVel);
                // 50 ticks of slowness at amplifier 255 after the pull.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 50, 255));
                target.getWorld().playSound(targetLoc, Sound.ITEM_TRIDENT_RETURN, 1.0f, 1.2f);
            }
        }
    }

    private void executeAegisMaelstrom(Player player, AuraProfile profile) {
        // Costs 0.25 of the gauge and removes the fresh cooldown stamp on failure, as in the other
        // moves.
        if (!profile.consumeGauge(0.25F)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Aegis Maelstrom!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Aegis Maelstrom"); // no cast, no cooldown
            return;
        }
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.6f);
        Location origin = player.getLocation();

        player.getWorld().playSound(origin, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 0.5f);
        player.getWorld().playSound(origin, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.2f, 0.6f);
        player.sendMessage(Component.text("🛡️ AEGIS MAELSTROM!", NamedTextColor.RED, TextDecoration.BOLD));

        // Create a 360 degree circular shield sweep
        origin.getWorld().spawnParticle(Particle.SWEEP_ATTACK, origin.clone().add(0, 1.0, 0), 12, 1.5, 0.5, 1.5, 0.1);

        // Every living entity except the caster in the 4.5, 3, 4.5 box takes 8 damage and is drawn
        // toward the caster at 0.7 with a 0.1 lift.
        for (Entity entity : origin.getWorld().getNearbyEntities(origin, 4.5, 3.0, 4.5)) {
            if (entity instanceof LivingEntity target && !target.equals(player)) {
                target.setNoDamageTicks(0);
                target.damage(8.0, player);
                Vector pull = origin.toVector().subtract(target.getLocation().toVector()).normalize().multiply(0.7).setY(0.1);
                target.setVelocity(pull);
            }
        }

        // Active shield barrier buff
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 120, 1));

        // Shield rotation visual loop
        new BukkitRunnable() {
            // ticks counts game ticks because the period is 2: the ring is drawn at 2 through 118,
            // 59 times, and the run at 120 stops it, matching the 120-tick absorption effect.
            int ticks = 0;
            double angle = 0;
            @Override
            public void run() {
                ticks += 2;
                // Also stops once the player goes offline, so no particles are drawn at a stale
                // position.
                if (ticks >= 120 || !player.isOnline()) {
                    cancel();
                    return;
                }
                // Advances by pi/8 each run, so the ring turns fully every 16 runs, or 32 ticks.
                angle += Math.PI / 8; // rotate
                Location pLoc = player.getLocation().add(0, 1.0, 0);
                for (int i = 0; i < 4; i++) {
                    // Four points 90 degrees apart on a 1.6-block radius, 1 block above the
                    // player's current feet, so the ring follows the player.
                    double currentAngle = angle + i * (Math.PI / 2);
                    double x = 1.6 * Math.cos(currentAngle);
                    double z = 1.6 * Math.sin(currentAngle);
                    Location shieldLoc = pLoc.clone().add(x, 0, z);
                    shieldLoc.getWorld().spawnParticle(Particle.DUST, shieldLoc, 2, dust);
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
