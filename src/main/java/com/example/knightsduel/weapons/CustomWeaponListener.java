/*
 * Holds the shared tier lookup, which the wand listener also uses, and enforces two custom weapon
 * rules. A greatsword blocks off-hand use by cancelling hand swaps, off-hand slot clicks and
 * off-hand interactions. Holding two daggers of the same tier doubles melee damage. Every handler
 * first checks the config manager and skips only when one exists and reports custom weapons
 * disabled.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.KnightsDuelPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * CustomWeaponListener — Main event dispatcher for custom items.
 */
public class CustomWeaponListener implements Listener {

    private final KnightsDuelPlugin plugin;

    public CustomWeaponListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the string stored under the given key, or null when the item is null, has no meta or
     * lacks the key; callers treat null as "not this weapon".
     */
    public static String getWeaponTier(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    public static boolean isWand(ItemStack item) {
        return getWeaponTier(item, CustomWeaponManager.KEY_WAND_TIER) != null;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        if (plugin.getConfigManager() != null && !plugin.getConfigManager().areCustomWeaponsEnabled()) return;

        Player player = event.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();

        // Either hand counts, so a swap is refused both when it would move a greatsword into the
        // off hand and when it would move one out of it.
        if (getWeaponTier(main, CustomWeaponManager.KEY_GREATSWORD_TIER) != null ||
            getWeaponTier(off, CustomWeaponManager.KEY_GREATSWORD_TIER) != null) {
            event.setCancelled(true);
            player.sendMessage(Component.text("⛔ Greatswords require two hands! Cannot use off-hand.", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
        }
    }

    @EventHandler
    public void onOffhandClick(InventoryClickEvent event) {
        if (plugin.getConfigManager() != null && !plugin.getConfigManager().areCustomWeaponsEnabled()) return;
        // Slot 40 is the player inventory's off-hand slot; only this slot is locked, and only
        // while the main hand holds a greatsword.
        if (event.getSlotType() == InventoryType.SlotType.QUICKBAR && event.getSlot() == 40) {
            Player player = (Player) event.getWhoClicked();
            ItemStack main = player.getInventory().getItemInMainHand();
            if (getWeaponTier(main, CustomWeaponManager.KEY_GREATSWORD_TIER) != null) {
                event.setCancelled(true);
                player.sendMessage(Component.text("⛔ Off-hand slot locked while holding a Greatsword!", NamedTextColor.RED));
            }
        }
    }

    @EventHandler
    public void onOffhandInteract(PlayerInteractEvent event) {
        if (plugin.getConfigManager() != null && !plugin.getConfigManager().areCustomWeaponsEnabled()) return;
        // Only off-hand interactions are cancelled; main-hand use of the greatsword is unaffected.
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            Player player = event.getPlayer();
            ItemStack main = player.getInventory().getItemInMainHand();
            if (getWeaponTier(main, CustomWeaponManager.KEY_GREATSWORD_TIER) != null) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onDaggerHit(EntityDamageByEntityEvent event) {
        if (plugin.getConfigManager() != null && !plugin.getConfigManager().areCustomWeaponsEnabled()) return;
        // The damager is the player only for direct hits; projectile damage reports the
        // projectile, so daggers in hand never double ranged damage.
        if (!(event.getDamager() instanceof Player attacker)) return;

        ItemStack main = attacker.getInventory().getItemInMainHand();
        ItemStack off = attacker.getInventory().getItemInOffHand();

        String mainTier = getWeaponTier(main, CustomWeaponManager.KEY_DAGGER_TIER);
        String offTier = getWeaponTier(off, CustomWeaponManager.KEY_DAGGER_TIER);

        // Both hands need dagger tags with the same string: DIAMOND and DIAMOND turn 6 damage into
        // 12, while DIAMOND and IRON, or a single dagger whose other hand gives null, add nothing.
        if (mainTier != null && mainTier.equals(offTier)) {
            event.setDamage(event.getDamage() * 2.0);
            Location loc = event.getEntity().getLocation().add(0, 1, 0);
            loc.getWorld().spawnParticle(Particle.CRIT, loc, 12, 0.2, 0.2, 0.2, 0.15);
            attacker.playSound(loc, Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.8f, 1.6f);
        }
    }
}
