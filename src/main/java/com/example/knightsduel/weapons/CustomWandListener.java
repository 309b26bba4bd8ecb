/*
 * Handles main-hand clicks with a wand-tagged item. A left click fires an instant beam that
 * damages every living entity along a 20-block line. A right click dashes the player forward with
 * an absorption shield. Both effects scale with the stored tier string. Each action has its own
 * per-player cooldown map holding the time of the last accepted use, and the click event is
 * cancelled whenever a wand is held so vanilla click behaviour does not also run.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * CustomWandListener — Triggers the Arcane Bolt beam channel and Wand-specific Abilities.
 * Includes per-player cooldowns to prevent abuse.
 */
public class CustomWandListener implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * Keyed by player UUID; a missing entry reads as 0, so a first use always passes, and blocked
     * attempts do not update the stored time, so the wait counts from the last successful use.
     */
    private final Map<UUID, Long> abilityCooldowns = new HashMap<>();
    private final Map<UUID, Long> attackCooldowns = new HashMap<>();
    private static final long WAND_ATTACK_COOLDOWN_MS = 500L;
    private static final long ABILITY_COOLDOWN_MS = 3000; // 3 seconds

    public CustomWandListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWandInteract(PlayerInteractEvent event) {
        // Only main-hand events are handled, so an off-hand firing of the same click does nothing
        // here.
        if (event.getHand() != EquipmentSlot.HAND) return;
        ItemStack item = event.getItem();
        if (item == null) return;
        
        String tierStr = CustomWeaponListener.getWeaponTier(item, CustomWeaponManager.KEY_WAND_TIER);
        if (tierStr == null) return;

        // The event is cancelled before the action is checked, so clicks that trigger nothing
        // here, such as physical actions, are cancelled too.
        event.setCancelled(true);
        Player player = event.getPlayer();
        Action action = event.getAction();

        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            executeArcaneBolt(player, tierStr);
        } else if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            executeWandUtility(player, tierStr);
        }
    }

    private void executeArcaneBolt(Player player, String tier) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // Example: a bolt at 1000 ms blocks further bolts until 1500 ms; a click at 1300 ms is
        // ignored and does not push the window back.
        if (now - attackCooldowns.getOrDefault(uuid, 0L) < WAND_ATTACK_COOLDOWN_MS) {
            return;
        }
        attackCooldowns.put(uuid, now);

        Location eyeLoc = player.getEyeLocation();
        Vector dir = eyeLoc.getDirection();
        double damage;
        
        // Scale damage based on exact tier string
        switch (tier) {
            case "IRON" -> damage = 4.0;
            case "DIAMOND" -> damage = 7.0;
            case "NETHERITE" -> damage = 10.0;
            default -> damage = 4.0;
        }

        // Use AuraProfile custom coloring for premium magical flair
        AuraProfile profile = new AuraProfile(player);
        Color auraColor = profile.getAuraColor();
        Particle.DustOptions customDust = new Particle.DustOptions(auraColor, 1.3f);

        player.getWorld().spawnParticle(Particle.DUST, eyeLoc, 5, 0.1, 0.1, 0.1, 0.05, customDust);
        player.getWorld().playSound(eyeLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.5f);

        // The beam tests points every 0.5 blocks from the eye out to 19.5 blocks, 40 in all, each
        // with a 0.6-block half-size box; neighbouring boxes overlap, and the set makes sure each
        // entity is damaged only once per bolt.
        Set<LivingEntity> hitEntities = new HashSet<>();
        double maxDistance = 20.0;
        double traceStep = 0.5;

        for (double d = 0; d < maxDistance; d += traceStep) {
            Location pLoc = eyeLoc.clone().add(dir.clone().multiply(d));
            pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.1, 0.1, 0.1, 0.02, customDust);

            for (Entity entity : pLoc.getWorld().getNearbyEntities(pLoc, 0.6, 0.6, 0.6)) {
                if (entity instanceof LivingEntity target && !target.equals(player) && hitEntities.add(target)) {
                    // Clearing no-damage ticks lets the bolt land even if the target was hit just
                    // before.
                    target.setNoDamageTicks(0);
                    target.damage(damage, player);
                    target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 10, 0.2, 0.2, 0.2, 0.1, customDust);

                    // Knockback follows the look direction at 0.6 strength with its vertical part
                    // fixed at 0.2, and is added to the target's existing motion.
                    Vector kb = dir.clone().multiply(0.6).setY(0.2);
                    target.setVelocity(target.getVelocity().add(kb));
                }
            }
        }
    }

    private void executeWandUtility(Player player, String tier) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastUse = abilityCooldowns.getOrDefault(uuid, 0L);

        if (now - lastUse < ABILITY_COOLDOWN_MS) {
            // Silently block while on cooldown
            return;
        }

        abilityCooldowns.put(uuid, now);

        // Absorption amplifier scales with tier
        int shieldAmplifier;
        switch (tier) {
            case "IRON" -> shieldAmplifier = 0;
            case "DIAMOND" -> shieldAmplifier = 1;
            case "NETHERITE" -> shieldAmplifier = 2;
            default -> shieldAmplifier = 0;
        }

        Vector dash = player.getLocation().getDirection().multiply(1.1).setY(0.25);
        // setVelocity replaces the current motion rather than adding to it, so the dash ignores
        // existing momentum.
        player.setVelocity(dash);
        // 100 ticks is five seconds at the normal 20 ticks per second; amplifiers 0, 1 and 2 give
        // Absorption I, II and III.
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, shieldAmplifier));
        
        player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 15, 0.3, 0.1, 0.3, 0.05);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.8f, 1.2f);
    }
}
