/*
 * Turns a wand held by a Warlock-aura player into a three-spell caster: a sneaking right click
 * cycles the selected spell, and the swap-hands key casts it. Casting first takes 10% of the aura
 * gauge, then uses the player's index in activeSpellIndex to pick one of three spell methods. Each
 * spell checks its own timer in the shared cooldowns map before acting. Leeching Shot keeps a
 * caster-to-target map so that a second cast drains the entity the first cast marked. Warlock
 * Thundering spreads its strikes over a repeating scheduler task that shares one set of
 * already-struck entities per cast.
 */
package com.example.knightsduel.weapons;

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

public class WarlockAuraListener implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * Selected spell per player, as an index into SPELL_NAMES; a player with no entry counts as 0,
     * Dark Pulse.
     */
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();
    /**
     * Maps player UUID to ability name to the System.currentTimeMillis() value of that ability's
     * last accepted cast. Leeching Shot uses two separate names, one for marking and one for the
     * drain.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    // Leeching Shot tracking: Caster UUID -> Marked Entity UUID
    private final Map<UUID, UUID> leechingMarkedTargets = new HashMap<>();

    /**
     * Order matters: the switch in onSpellCast maps indexes 0, 1 and 2 to these entries, and
     * onSpellCycle wraps its index by this array's length.
     */
    private static final String[] SPELL_NAMES = {
            "Dark Pulse",
            "Leeching Shot",
            "Warlock Thundering"
    };

    private static final Particle.DustOptions BLACK_DUST = new Particle.DustOptions(Color.fromRGB(20, 20, 20), 1.2f);
    private static final Particle.DustOptions PURPLE_DUST = new Particle.DustOptions(Color.fromRGB(128, 0, 128), 1.5f);

    public WarlockAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        // Only the presence of the tier key with STRING type is tested; the stored tier value is
        // never read here.
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_WAND_TIER, PersistentDataType.STRING);
    }

    /**
     * Returns true and stamps the current time only when at least cooldownMillis has passed since
     * the last accepted use. A refused attempt keeps the old stamp, so pressing again does not
     * extend the wait. An ability never used reads as 0 and passes.
     */
    private boolean checkCooldown(Player player, String ability, long cooldownMillis) {
        UUID uuid = player.getUniqueId();
        cooldowns.putIfAbsent(uuid, new HashMap<>());
        Map<String, Long> playerCooldowns = cooldowns.get(uuid);

        long lastUsed = playerCooldowns.getOrDefault(ability, 0L);
        long now = System.currentTimeMillis();

        if (now - lastUsed < cooldownMillis) {
            // Whole seconds, truncated: with a 1500 ms cooldown and 700 ms elapsed, (1500 - 700) /
            // 1000 gives 0, so the message reads 0s.
            long remaining = (cooldownMillis - (now - lastUsed)) / 1000;
            player.sendMessage(Component.text("⏳ " + ability + " is on cooldown for " + remaining + "s!", NamedTextColor.RED));
            new AuraProfile(player).addAuraPercent(10.0); // the refused cast gives back the 10% that onSpellCast took
            return false;
        }

        playerCooldowns.put(ability, now);
        return true;
    }

    // --- Spell Selector Cycle (Right Click while Sneaking) ---
    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        // Only a wand in the main hand of a Warlock-aura player is handled; any other interaction
        // passes through untouched.
        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.WARLOCK) return;

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // The event is cancelled for both hands before the hand check, since
            // PlayerInteractEvent can fire once per hand. Only the main-hand call advances the
            // index, so one click moves exactly one step.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;

            UUID uuid = player.getUniqueId();
            int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
            // Wraps round: 0 to 1, 1 to 2, 2 back to 0. A player with no entry starts at 0, so the
            // first cycle selects Leeching Shot.
            int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
            activeSpellIndex.put(uuid, nextIndex);

            player.sendMessage(Component.text("🔮 Selected Spell: ", NamedTextColor.DARK_PURPLE)
                    .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.LIGHT_PURPLE)
                    .decoration(TextDecoration.BOLD, true)));
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
        }
    }

    // --- Spells Execution (Keybinding: 'F' / Swap Hand Items) ---
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpellCast(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.WARLOCK) return;

        // Cancelling keeps the wand from moving to the off hand when the key is pressed.
        event.setCancelled(true);
        UUID uuid = player.getUniqueId();

        // Consume 10% of Aura Gauge
        if (!profile.consumeGauge(0.10f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // The gauge is taken before any spell checks its cooldown; when a spell refuses,
        // checkCooldown hands the aura back. onSpellCycle only stores 0, 1 or 2, so one of the
        // three cases always matches.
        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);

        switch (spellIndex) {
            case 0: executeDarkPulse(player, profile); break;
            case 1: executeLeechingShot(player, profile); break;
            case 2: executeThundering(player, profile); break;
        }
    }

    // --- Spell 1: Dark Pulse (Spread Multi-Shot, 1.5s CD) ---
    private void executeDarkPulse(Player player, AuraProfile profile) {
        // The cooldown is checked once for the whole volley, so either all five beams fire or none
        // do.
        if (!checkCooldown(player, "Dark Pulse", 1500L)) return;

        Location eyeLoc = player.getEyeLocation();
        Vector baseDir = eyeLoc.getDirection().normalize();

        player.getWorld().playSound(eyeLoc, Sound.ENTITY_ENDER_DRAGON_SHOOT, 0.6f, 1.2f);

        // Fires five spread beams, each exploding where it hits
        for (int i = -2; i <= 2; i++) {
            // i runs from -2 to 2, giving yaw offsets of -0.24, -0.12, 0, 0.12 and 0.24 radians, a
            // fan about 27 degrees wide.
            double angle = i * 0.12; // 5 rays scattered
            Vector spreadDir = baseDir.clone();

            // Rotate vector slightly around the Y axis (horizontal)
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Standard 2D rotation of the x and z components. y is left alone, so each beam keeps
            // the caster's pitch and the vector keeps its length.
            double x = spreadDir.getX() * cos - spreadDir.getZ() * sin;
            double z = spreadDir.getX() * sin + spreadDir.getZ() * cos;
            spreadDir.setX(x);
            spreadDir.setZ(z);

            // Raytrace max 18 blocks
            RayTraceResult rayTrace = player.getWorld().rayTrace(
                    eyeLoc, spreadDir, 18.0, FluidCollisionMode.NEVER, true, 0.5, e -> e instanceof LivingEntity && !e.equals(player));

            // The ray ignores fluids, uses a 0.5 margin around entity hitboxes, and stops only on
            // blocks or on living entities other than the caster. The hit distance bounds the
            // particle trail; a miss draws the full 18 blocks, 35 points at 0.5 steps.
            double maxDist = (rayTrace != null && rayTrace.getHitPosition() != null)
                    ? eyeLoc.toVector().distance(rayTrace.getHitPosition())
                    : 18.0;

            // Particle trail along the beam
            for (double d = 0.5; d < maxDist; d += 0.5) {
                Location pLoc = eyeLoc.clone().add(spreadDir.clone().multiply(d));
                pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.03, 0.03, 0.03, BLACK_DUST);
                pLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, pLoc, 1, 0, 0, 0, 0.01);
            }

            if (rayTrace != null && rayTrace.getHitPosition() != null) {
                Location hitLoc = rayTrace.getHitPosition().toLocation(player.getWorld());
                // The explosion is only a particle and sound, and it plays on a block hit as well
                // as an entity hit.
                hitLoc.getWorld().spawnParticle(Particle.EXPLOSION, hitLoc, 1);
                hitLoc.getWorld().playSound(hitLoc, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.4f);

                // Area damage around the impact point
                for (Entity entity : hitLoc.getWorld().getNearbyEntities(hitLoc, 2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity target && !target.equals(player)) {
                        // Clearing invulnerability ticks lets each beam's 2-block half-size box
                        // land even when a neighbouring beam has just hit the same target. One
                        // target can therefore take damage from several beams in a single cast.
                        target.setNoDamageTicks(0);
                        target.damage(5.0, player); // 2.5 hearts
                        // Amplifier 1 is Weakness II; 120 ticks is 6 seconds at 20 ticks a second.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 120, 1));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 0));
                    }
                }
            }
        }

        player.sendMessage(Component.text("🌑 Dark Pulse unleashed!", NamedTextColor.DARK_PURPLE));
    }

    // --- Spell 2: Leeching Shot (Mark & Drain, 2s CD) ---
    private void executeLeechingShot(Player player, AuraProfile profile) {
        UUID playerUUID = player.getUniqueId();

        // 1. CHECK if we have an ACTIVE MARKED TARGET
        UUID markedTargetUUID = leechingMarkedTargets.get(playerUUID);
        // A stored mark counts only if the entity still exists, is alive, shares the caster's
        // world, still glows and is within 20 blocks. The Glowing effect set when marking lasts
        // 200 ticks, so it also acts as the mark's timer.
        if (markedTargetUUID != null) {
            Entity targetEntity = plugin.getServer().getEntity(markedTargetUUID);
            if (targetEntity instanceof LivingEntity target) {
                if (!target.isDead() && target.getWorld().equals(player.getWorld()) && target.hasPotionEffect(PotionEffectType.GLOWING)
                        && target.getLocation().distance(player.getLocation()) <= 20.0) {

                    // Trigger Leech Drain (separate cooldown from the marking shot)
                    if (!checkCooldown(player, "Leeching Shot (Trigger)", 4000L)) return;

                    target.setNoDamageTicks(0);
                    target.damage(10.0, player); // Drain 5 hearts

                    // Consume the mark and grant absorption to the caster
                    target.removePotionEffect(PotionEffectType.GLOWING);
                    // Amplifier 3 is Absorption IV, held for 600 ticks, 30 seconds.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 600, 3));

                    // Leech visuals
                    Location tLoc = target.getLocation().add(0, 1.0, 0);
                    tLoc.getWorld().spawnParticle(Particle.SOUL, tLoc, 25, 0.4, 0.6, 0.4, 0.05);
                    tLoc.getWorld().playSound(tLoc, Sound.ENTITY_WITHER_HURT, 0.8f, 1.2f);

                    player.sendMessage(Component.text("💀 Leech successful! Stole 5 hearts from target.", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));
                    // With the entry gone, the next cast fires a fresh marking shot instead of
                    // draining.
                    leechingMarkedTargets.remove(playerUUID);
                    return;
                }
            }
            // Invalid target, reset marker
            leechingMarkedTargets.remove(playerUUID);
        }

        // 2. Otherwise, SHOOT A MARKING BEAM
        if (!checkCooldown(player, "Leeching Shot (Mark)", 2000L)) return;

        // Reached when there was no mark, or after a stale mark was dropped; in the latter case
        // the same cast goes on to fire a marking shot. That shot runs under its own 2000 ms
        // timer, independent of the drain timer.
        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection();

        RayTraceResult rayTrace = player.getWorld().rayTrace(
                eyeLoc, direction, 20.0, FluidCollisionMode.NEVER, true, 0.5, e -> e instanceof LivingEntity && !e.equals(player));

        double maxDist = (rayTrace != null && rayTrace.getHitPosition() != null)
                ? eyeLoc.toVector().distance(rayTrace.getHitPosition())
                : 20.0;

        // Animation on beam trajectory
        for (double d = 0.5; d < maxDist; d += 0.4) {
            Location pLoc = eyeLoc.clone().add(direction.clone().multiply(d));
            pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.01, 0.01, 0.01, BLACK_DUST);
        }

        player.getWorld().playSound(eyeLoc, Sound.ENTITY_ARROW_SHOOT, 0.8f, 1.5f);

        // Only an entity hit marks. A ray stopped by a block leaves no mark, yet the mark cooldown
        // and the aura are still spent.
        if (rayTrace != null && rayTrace.getHitEntity() instanceof LivingEntity hitTarget) {

            // Marked successfully!
            leechingMarkedTargets.put(playerUUID, hitTarget.getUniqueId());
            hitTarget.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 200, 0)); // 10s duration marker

            Location hitLoc = hitTarget.getLocation().add(0, 1.0, 0);
            hitLoc.getWorld().spawnParticle(Particle.DUST, hitLoc, 15, 0.3, 0.5, 0.3, PURPLE_DUST);
            hitLoc.getWorld().playSound(hitLoc, Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN, 1.0f, 0.8f);

            player.sendMessage(Component.text("🎯 Target marked with Leeching Shot! Cast again to drain.", NamedTextColor.DARK_PURPLE));
        } else {
            player.sendMessage(Component.text("❌ Marking shot missed!", NamedTextColor.RED));
        }
    }

    // --- Spell 3: Warlock Thundering (Dark Lightning Line, 8s CD) ---
    private void executeThundering(Player player, AuraProfile profile) {
        if (!checkCooldown(player, "Warlock Thundering", 8000L)) return;

        player.sendMessage(Component.text("⚡ Summoning Dark Thunder...", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.5f, 0.5f);

        // Pitch is dropped so the strike line runs level along the ground, starting 2 blocks ahead
        // of the caster's feet.
        Vector dir = player.getLocation().getDirection().setY(0).normalize();
        Location startLoc = player.getLocation().add(dir.clone().multiply(2));
        Set<Entity> struck = new HashSet<>(); // each target is struck once a cast

        // The task runs every 3 ticks, starting at once. distance goes 0, 2, ..., 12, so seven
        // runs strike before the run at 14 cancels, about a second in all.
        new BukkitRunnable() {
            int distance = 0;

            @Override
            public void run() {
                // Logging out also ends the line, since the task keeps using the player for world
                // lookups and damage credit.
                if (distance > 12 || !player.isOnline()) {
                    cancel();
                    return;
                }

                for (int i = 0; i < 2; i++) {
                    // Two points per run, at distance and distance plus 0.5. A run at distance 4
                    // strikes 4 and 4.5 blocks beyond startLoc, which is 6 and 6.5 blocks from the
                    // caster.
                    Location hitLoc = startLoc.clone().add(dir.clone().multiply(distance + (i * 0.5)));
                    // Setting Y to the highest block in that column puts each strike on the top
                    // surface, which can be a roof above the caster.
                    hitLoc.setY(player.getWorld().getHighestBlockYAt(hitLoc));

                    hitLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, hitLoc, 10, 0.3, 0.1, 0.3, 0.05);
                    hitLoc.getWorld().spawnParticle(Particle.FLASH, hitLoc, 1, 0, 0, 0, 0, Color.PURPLE);
                    hitLoc.getWorld().playSound(hitLoc, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.7f, 1.2f);

                    // Trigger strike damage
                    triggerThunderingBurst(player, hitLoc, struck);
                }

                distance += 2;
            }
        }.runTaskTimer(plugin, 0L, 3L);
    }

    /**
     * struck is the set built in executeThundering and shared by every run of its task. Set.add
     * returns false for an entity already in it, so each target takes the burst once per cast even
     * though the 2.5-block boxes of neighbouring points overlap.
     */
    private void triggerThunderingBurst(Player player, Location hitLoc, Set<Entity> struck) {
        for (Entity entity : hitLoc.getWorld().getNearbyEntities(hitLoc, 2.5, 2.5, 2.5)) {
            if (entity instanceof LivingEntity target && !target.equals(player) && struck.add(target)) {
                target.setNoDamageTicks(0);
                target.damage(10.0, player); // 5 hearts damage
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0)); // 2s blind
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1)); // 2s slowness

                // minor knockup
                Vector upward = new Vector(0, 0.5, 0);
                // Adds to the current velocity rather than replacing it, so the target's existing
                // motion is kept.
                target.setVelocity(target.getVelocity().add(upward));
            }
        }
    }
}
