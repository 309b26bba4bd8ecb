/*
 * Tests the custom weapons: crafting and recipe discovery, netherite smithing of diamond-tier
 * weapons, the greatsword's off-hand lock, the dual-dagger bonus, and the wand's bolt and dash.
 * Weapon kind and tier are read from a string tag in each item's persistent data, with one key per
 * weapon kind, so a test can tell which kind an upgrade produced.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.example.knightsduel.AuraProfile.AuraType;
import com.example.knightsduel.weapons.CustomWeaponManager;
import com.example.knightsduel.weapons.CustomWeaponManager.WeaponTier;

class CustomWeaponTest extends ServerTest {

    /**
     * One-letter aliases let the crafting grids read as pictures, with AIR for empty cells.
     */
    private static final Material A = Material.AIR, S = Material.STICK, I = Material.IRON_INGOT;

    /**
     * Returns null when the item has no meta or lacks the given key, which the dagger check uses
     * to show the greatsword key is absent.
     */
    private static String tier(ItemStack item, NamespacedKey key) {
        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    @Test
    void craftingGivesIronBowAndJoinDiscoversEveryRecipe() {
        Player smith = server.join("alice");
        // A diagonal of sticks beside a column of iron crafts a bow tagged IRON.
        server.craft(smith, new Material[][]{{A, S, I}, {S, A, I}, {A, S, I}});
        assertEquals("IRON", tier(smith.getInventory().getItemInMainHand(), CustomWeaponManager.KEY_BOW_TIER));
        // Joining must unlock 14 recipes, and each of them must resolve to a registered recipe.
        assertEquals(14, smith.getDiscoveredRecipes().size());
        for (NamespacedKey key : smith.getDiscoveredRecipes()) {
            assertNotNull(server.getRecipe(key), key.toString());
        }
    }

    @Test
    void smithingUpgradesDiamondWeaponsKeepingEnchantAndName() {
        Player smith = server.join("alice");
        ItemStack greatsword = CustomWeaponManager.createCustomGreatsword(WeaponTier.DIAMOND);
        ItemMeta meta = greatsword.getItemMeta();
        // A custom enchant and name are added first so the upgrade can be shown to carry them
        // over.
        meta.addEnchant(Enchantment.SHARPNESS, 3, true);
        meta.setDisplayName("Oathkeeper");
        greatsword.setItemMeta(meta);
        server.give(smith, greatsword);
        ItemStack upgraded = server.smith(smith, Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Material.NETHERITE_INGOT);
        assertEquals("NETHERITE", tier(upgraded, CustomWeaponManager.KEY_GREATSWORD_TIER));
        assertEquals(Map.of(Enchantment.SHARPNESS, 3), upgraded.getItemMeta().getEnchants());
        assertEquals("Oathkeeper", upgraded.getItemMeta().getDisplayName());

        server.give(smith, CustomWeaponManager.createCustomDagger(WeaponTier.DIAMOND));
        upgraded = server.smith(smith, Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Material.NETHERITE_INGOT);
        assertEquals("NETHERITE", tier(upgraded, CustomWeaponManager.KEY_DAGGER_TIER));
        // The dagger upgrade keeps the dagger key and does not acquire the greatsword key.
        assertNull(tier(upgraded, CustomWeaponManager.KEY_GREATSWORD_TIER));

        server.give(smith, CustomWeaponManager.createCustomWand(WeaponTier.DIAMOND)); // its default name is no custom name
        upgraded = server.smith(smith, Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Material.NETHERITE_INGOT);
        // The result must show the netherite wand's own default name, not the diamond one.
        assertEquals(CustomWeaponManager.createCustomWand(WeaponTier.NETHERITE).getItemMeta().getDisplayName(), upgraded.getItemMeta().getDisplayName());

        server.give(smith, CustomWeaponManager.createCustomGreatsword(WeaponTier.IRON));
        // An iron greatsword is not a smithing input, so no result is produced.
        assertNull(server.smith(smith, Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Material.NETHERITE_INGOT));
    }

    @Test
    void smithingNeedsTemplateAndIngotAndUpgradesNoPlainItem() {
        Player smith = server.join("alice");
        server.give(smith, CustomWeaponManager.createCustomGreatsword(WeaponTier.DIAMOND));
        // Without the template, or with a stick in place of the ingot, there is no result.
        assertNull(server.smith(smith, Material.STICK, Material.NETHERITE_INGOT));
        assertNull(server.smith(smith, Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Material.STICK));
        for (Material plain : new Material[]{Material.DIAMOND_SWORD, Material.BLAZE_ROD}) {
            server.give(smith, new ItemStack(plain));
            ItemStack upgraded = server.smith(smith, Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Material.NETHERITE_INGOT);
            // Plain vanilla items either give no result or give one without custom meta.
            assertTrue(upgraded == null || !upgraded.hasItemMeta(), plain + " became " + upgraded);
        }
    }

    @Test
    void greatswordLocksTheOffHand() {
        Player knight = knight("alice", AuraType.NONE, CustomWeaponManager.createCustomGreatsword(WeaponTier.IRON));
        // With a greatsword held, the swap key is cancelled with a message.
        assertTrue(server.swap(knight).isCancelled());
        assertTrue(saw(knight, "Greatswords require two hands!"));
        // Slot 40 is the player inventory's off-hand slot. It is locked, while slot 5 stays
        // clickable.
        assertTrue(server.inventoryClick(knight, 40, ClickType.LEFT).isCancelled());
        assertTrue(saw(knight, "Off-hand slot locked"));
        assertFalse(server.inventoryClick(knight, 5, ClickType.LEFT).isCancelled());
        knight.getInventory().setItemInOffHand(new ItemStack(Material.PAPER));
        // With something in the off hand, the second event returned by the click is cancelled.
        assertTrue(server.click(knight, false, false).get(1).isCancelled());
    }

    @Test
    void twoDaggersOfOneTierDealDoubleDamage() {
        Player knight = knight("alice", AuraType.NONE, CustomWeaponManager.createCustomDagger(WeaponTier.IRON));
        knight.getInventory().setItemInOffHand(CustomWeaponManager.createCustomDagger(WeaponTier.IRON));
        LivingEntity zombie = zombieAhead(1);
        server.attack(knight, zombie, 4.0);
        // Two iron daggers turn a 4-damage hit into 8, taking the zombie from 20 to 12.
        assertEquals(12.0, zombie.getHealth());
        knight.getInventory().setItemInOffHand(CustomWeaponManager.createCustomDagger(WeaponTier.DIAMOND));
        // With a diamond dagger in the off hand the tiers differ. After an 11-tick wait the next
        // hit deals only the plain 4, taking 12 to 8.
        server.tick(11);
        server.attack(knight, zombie, 4.0);
        assertEquals(8.0, zombie.getHealth());
    }

    @Test
    void wandBoltDamagesByTierAndRightClickDashesWithAbsorption() {
        Player mage = knight("alice", AuraType.NONE, CustomWeaponManager.createCustomWand(WeaponTier.IRON));
        LivingEntity zombie = zombieAhead(3);
        // The iron bolt's click event is cancelled and deals 4 (20 → 16).
        assertTrue(server.click(mage, true, false).get(0).isCancelled());
        assertEquals(16.0, zombie.getHealth());
        server.click(mage, false, false);
        // The dash sets a velocity of 1.1 forward along z and 0.25 up, plus Absorption at
        // amplifier 0.
        assertEquals(1.1, mage.getVelocity().getZ(), 1e-9);
        assertEquals(0.25, mage.getVelocity().getY(), 1e-9);
        assertEquals(0, mage.getPotionEffect(PotionEffectType.ABSORPTION).getAmplifier());

        Player archmage = knight("bob", AuraType.NONE, CustomWeaponManager.createCustomWand(WeaponTier.NETHERITE));
        // The second caster is moved to x 5.5 so his bolt meets only his own target, 3 blocks
        // ahead.
        archmage.teleport(new Location(server.getWorld(), 5.5, 64, 0.5));
        LivingEntity target = server.spawnMob("zombie", "target", new Location(server.getWorld(), 5.5, 64, 3.5));
        server.click(archmage, true, false);
        // A netherite bolt deals 10, and the netherite dash gives Absorption at amplifier 2.
        assertEquals(10.0, target.getHealth());
        server.click(archmage, false, false);
        assertEquals(2, archmage.getPotionEffect(PotionEffectType.ABSORPTION).getAmplifier());
    }
}
