/*
 * Gives tagged crossbows tiered damage in two steps. On firing, the projectile is stamped with
 * "CROSSBOW_" plus the crossbow's raw tier string. When any arrow-type projectile carrying such a
 * tag deals damage, the suffix is looked up in CrossbowTier and the damage is multiplied. The tier
 * string is only checked at hit time, so an unknown tier still tags the projectile but never
 * changes damage.
 */
package com.example.knightsduel.weapons;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * CustomCrossbowListener — Tags crossbow projectiles by tier and scales their hit damage.
 */
public class CustomCrossbowListener implements Listener {

    private final Plugin plugin;

    /**
     * Multipliers apply to the damage already computed for the hit, e.g. 9 damage from a NETHERITE
     * bolt becomes 18.
     */
    public enum CrossbowTier {
        IRON(1.3),
        DIAMOND(1.6),
        NETHERITE(2.0);

        private final double damageMultiplier;
        CrossbowTier(double multiplier) { this.damageMultiplier = multiplier; }
        public double getDamageMultiplier() { return damageMultiplier; }
    }

    public CustomCrossbowListener(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onShootCrossbow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack crossbow = event.getBow(); // Bukkit triggers this when crossbow fires
        // The material check keeps this handler off regular bows, which raise the same
        // EntityShootBowEvent.
        if (crossbow == null || !crossbow.hasItemMeta() || crossbow.getType() != Material.CROSSBOW) return;

        PersistentDataContainer pdc = crossbow.getItemMeta().getPersistentDataContainer();
        if (!pdc.has(CustomWeaponManager.KEY_CROSSBOW_TIER, PersistentDataType.STRING)) return;

        String tierName = pdc.get(CustomWeaponManager.KEY_CROSSBOW_TIER, PersistentDataType.STRING);
        Entity projectile = event.getProjectile();
        
        // Only AbstractArrow projectiles are tagged; a crossbow launching anything else gets no
        // tag and therefore no damage change.
        if (projectile instanceof AbstractArrow arrow) {
            arrow.getPersistentDataContainer().set(CustomWeaponManager.KEY_PROJECTILE_TIER, PersistentDataType.STRING, "CROSSBOW_" + tierName);
            
            // Netherite crossbow spawns extra muzzle-flash noise
            if (tierName.equals("NETHERITE")) {
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.4f, 1.8f);
            }
        }
    }

    @EventHandler
    public void onCrossbowHit(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (!(damager instanceof AbstractArrow arrow)) return;

        PersistentDataContainer pdc = arrow.getPersistentDataContainer();
        if (!pdc.has(CustomWeaponManager.KEY_PROJECTILE_TIER, PersistentDataType.STRING)) return;

        String tag = pdc.get(CustomWeaponManager.KEY_PROJECTILE_TIER, PersistentDataType.STRING);
        // Tags from other weapons, such as the "BOW_" ones, fail this prefix test and leave the
        // damage as it is.
        if (tag != null && tag.startsWith("CROSSBOW_")) {
            String tierStr = tag.replace("CROSSBOW_", "");
            try {
                // A suffix that names no constant throws here and is swallowed, so the hit keeps
                // its unmodified damage.
                CrossbowTier tier = CrossbowTier.valueOf(tierStr);
                event.setDamage(event.getDamage() * tier.getDamageMultiplier());
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
