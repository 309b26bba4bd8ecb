/*
 * Replaces the smithing table's output when a netherite upgrade template and a netherite ingot are
 * applied to a custom weapon tagged DIAMOND. The first of the greatsword, dagger and wand tier
 * keys holding "DIAMOND" picks which NETHERITE item CustomWeaponManager builds. transferItemData
 * then copies enchantments and a kept name onto it, and that item becomes the result. Any other
 * input leaves the event's result as the server set it.
 */
package com.example.knightsduel.weapons;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * CustomSmithingListener — Upgrades Diamond-tier custom weapons to Netherite-tier
 * weapons in the smithing table.
 */
public class CustomSmithingListener implements Listener {

    private final Plugin plugin;

    public CustomSmithingListener(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPrepareSmithing(PrepareSmithingEvent event) {
        ItemStack baseItem = event.getInventory().getItem(1); // Slot 1 is the input base item
        if (baseItem == null || !baseItem.hasItemMeta()) return;
        // Slot 0 holds the template and slot 2 the addition; both must be exactly these materials
        // or the custom upgrade is skipped.
        ItemStack template = event.getInventory().getItem(0), addition = event.getInventory().getItem(2);
        if (template == null || template.getType() != Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE
                || addition == null || addition.getType() != Material.NETHERITE_INGOT) return;

        // Search metadata key matched among any of the custom tag categories
        PersistentDataContainer pdc = baseItem.getItemMeta().getPersistentDataContainer();
        NamespacedKey matchedKey = null;

        // Keys are tried in this order, so an item carrying more than one DIAMOND tag upgrades as
        // a greatsword first, then as a dagger.
        if ("DIAMOND".equals(pdc.get(CustomWeaponManager.KEY_GREATSWORD_TIER, PersistentDataType.STRING))) {
            matchedKey = CustomWeaponManager.KEY_GREATSWORD_TIER;
        } else if ("DIAMOND".equals(pdc.get(CustomWeaponManager.KEY_DAGGER_TIER, PersistentDataType.STRING))) {
            matchedKey = CustomWeaponManager.KEY_DAGGER_TIER;
        } else if ("DIAMOND".equals(pdc.get(CustomWeaponManager.KEY_WAND_TIER, PersistentDataType.STRING))) {
            matchedKey = CustomWeaponManager.KEY_WAND_TIER;
        }

        if (matchedKey != null) {
            ItemStack result;
            if (matchedKey.equals(CustomWeaponManager.KEY_GREATSWORD_TIER)) {
                result = CustomWeaponManager.createCustomGreatsword(CustomWeaponManager.WeaponTier.NETHERITE);
            } else if (matchedKey.equals(CustomWeaponManager.KEY_DAGGER_TIER)) {
                result = CustomWeaponManager.createCustomDagger(CustomWeaponManager.WeaponTier.NETHERITE);
            } else {
                result = CustomWeaponManager.createCustomWand(CustomWeaponManager.WeaponTier.NETHERITE);
            }

            // Carry over any applied enchantments and custom display names
            transferItemData(baseItem, result);
            event.setResult(result);
        }
    }

    /**
     * The result is a freshly built item, so only what this method copies survives the upgrade;
     * nothing else from the base item's meta is carried over.
     */
    private void transferItemData(ItemStack source, ItemStack target) {
        ItemMeta sourceMeta = source.getItemMeta();
        ItemMeta targetMeta = target.getItemMeta();
        if (sourceMeta == null || targetMeta == null) return;

        // 1. Carry over Enchantments
        sourceMeta.getEnchants().forEach((enchant, level) -> {
            // Passing true ignores level limits, so enchantment levels above the normal maximum
            // carry over unchanged.
            targetMeta.addEnchant(enchant, level, true);
        });

        // 2. Carry over custom display names if renamed at anvil
        if (sourceMeta.hasDisplayName() && !sourceMeta.getDisplayName().contains("Diamond") && !sourceMeta.getDisplayName().contains("Heere")) {
            targetMeta.setDisplayName(sourceMeta.getDisplayName());
        }

        // 3. Sync into result
        target.setItemMeta(targetMeta);
    }
}
