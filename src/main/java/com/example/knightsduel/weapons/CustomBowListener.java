/*
 * Applies tier rules to tagged bows when a player shoots. The bow's stored tier string picks a
 * BowTier. A shot drawn below that tier's force threshold is cancelled with a warning. An accepted
 * arrow has its speed scaled and is tagged with "BOW_" plus the tier name under the shared
 * projectile key. Untagged bows, non-player shooters and unknown tier strings leave the vanilla
 * shot untouched.
 */
package com.example.knightsduel.weapons;

import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * CustomBowListener — Translates native Bow charge mechanics into tiered physics.
 */
public class CustomBowListener implements Listener {

    private final Plugin plugin;

    /**
     * Declaration order matters: onShootBow derives the draw threshold from ordinal(), so
     * reordering or inserting constants shifts every tier's required force.
     */
    public enum BowTier {
        IRON(1.0, 1.1),
        DIAMOND(1.3, 1.4),
        NETHERITE(1.7, 1.9);

        private final double drawTimeMultiplier;
        private final double velocityMultiplier;

        BowTier(double drawTimeMultiplier, double velocityMultiplier) {
            this.drawTimeMultiplier = drawTimeMultiplier;
            this.velocityMultiplier = velocityMultiplier;
        }

        public double getVelocityMultiplier() { return velocityMultiplier; }
    }

    public CustomBowListener(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack bow = event.getBow();
        if (bow == null || !bow.hasItemMeta()) return;

        PersistentDataContainer pdc = bow.getItemMeta().getPersistentDataContainer();
        if (!pdc.has(CustomWeaponManager.KEY_BOW_TIER, PersistentDataType.STRING)) return;

        // Resolve Tier using exact enum matching
        String tierName = pdc.get(CustomWeaponManager.KEY_BOW_TIER, PersistentDataType.STRING);
        BowTier tier;
        try {
            // valueOf is case-sensitive and must match a constant name exactly; any other stored
            // string lands in the catch and the shot proceeds as vanilla.
            tier = BowTier.valueOf(tierName);
        } catch (IllegalArgumentException e) {
            return; // Failsafe if tier string is invalid
        }

        // Force runs from 0 up to 1, with 1 meaning a full draw.
        float vanillaForce = event.getForce();

        // Sequential tension check: IRON fires at 50%, DIAMOND at 65%, NETHERITE at 80%
        double requiredThreshold = 0.5 + (tier.ordinal() * 0.15);

        if (vanillaForce < requiredThreshold) {
            event.setCancelled(true);
            player.sendMessage("§c❌ Your " + tier.name().toLowerCase() + " bow requires a full tension draw!");
            player.playSound(player.getLocation(), Sound.ITEM_CROSSBOW_QUICK_CHARGE_1, 0.8f, 0.5f);
            return;
        }

        // Update projectile metadata to identify the tier in damage calculations
        Entity projectile = event.getProjectile();
        if (projectile instanceof Arrow arrow) {
            // Scale arrow velocity by tier and draw force
            Vector currentVelocity = arrow.getVelocity();
            // Example: a DIAMOND bow at full force gives 1.4 × 1.0 × 1.2 = 1.68 times vanilla
            // speed, while an IRON bow at its 0.5 minimum gives 1.1 × 0.5 × 1.2 = 0.66, slower
            // than vanilla; since vanilla arrow speed already grows with force, force counts twice
            // here.
            double finalMultiplier = tier.getVelocityMultiplier() * vanillaForce * 1.2;
            arrow.setVelocity(currentVelocity.multiply(finalMultiplier));

            // Tag tracking projectile
            arrow.getPersistentDataContainer().set(CustomWeaponManager.KEY_PROJECTILE_TIER, PersistentDataType.STRING, "BOW_" + tier.name());

            if (tier == BowTier.NETHERITE) {
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.2f, 2.0f);
            }
        }
    }
}
