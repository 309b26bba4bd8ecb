/*
 * Builds the plugin's tiered custom weapons (bows, crossbows, greatswords, daggers and wands) as
 * item stacks and wires up the listeners and recipes that give them behaviour. Each factory picks
 * a base material, display name, custom model data and, for melee weapons, attribute modifiers by
 * switching on the tier. It then stamps the tier name into the item's persistent data under a
 * weapon-specific key. The keys are static fields that only the constructor assigns, so a manager
 * must be constructed before any factory is used, and init is then called to register the
 * listeners and recipes.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.KnightsDuelPlugin;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Owns the shared tag keys and the item factories; the factories are static, so callers reach them
 * without holding an instance.
 */
public class CustomWeaponManager {

    /**
     * The three tiers that every factory switch covers; each switch is an exhaustive expression
     * with no default, so adding a constant here fails compilation until every switch handles it.
     */
    public enum WeaponTier {
        IRON, DIAMOND, NETHERITE
    }

    private final KnightsDuelPlugin plugin;

    // Tags for preserving rank information inside ItemMeta containers
    public static NamespacedKey KEY_BOW_TIER;
    public static NamespacedKey KEY_CROSSBOW_TIER;
    public static NamespacedKey KEY_GREATSWORD_TIER;
    public static NamespacedKey KEY_DAGGER_TIER;
    public static NamespacedKey KEY_WAND_TIER;
    public static NamespacedKey KEY_PROJECTILE_TIER;
    public static NamespacedKey KEY_PLAYER_AURA;

    /**
     * Overwrites the static keys on every construction, and the factories read those fields
     * directly, so they stay null until the first manager is built.
     */
    public CustomWeaponManager(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
        
        // Define namespaced keys
        KEY_BOW_TIER = new NamespacedKey(plugin, "bow_tier");
        KEY_CROSSBOW_TIER = new NamespacedKey(plugin, "crossbow_tier");
        KEY_GREATSWORD_TIER = new NamespacedKey(plugin, "greatsword_tier");
        KEY_DAGGER_TIER = new NamespacedKey(plugin, "dagger_tier");
        KEY_WAND_TIER = new NamespacedKey(plugin, "wand_tier");
        KEY_PROJECTILE_TIER = new NamespacedKey(plugin, "projectile_tier");
        KEY_PLAYER_AURA = new NamespacedKey(plugin, "player_aura");
    }

    /**
     * Registers all custom weapon listeners and recipes.
     */
    public void init() {
        // Each listener receives the plugin instance; calling init a second time would register a
        // second copy of every listener, so events would be handled twice.
        plugin.getServer().getPluginManager().registerEvents(new CustomBowListener(plugin), plugin);
        plugin.getServer().getPluginManager().registerEvents(new CustomCrossbowListener(plugin), plugin);
        plugin.getServer().getPluginManager().registerEvents(new CustomWeaponListener(plugin), plugin);
        plugin.getServer().getPluginManager().registerEvents(new CustomWandListener(plugin), plugin);
        plugin.getServer().getPluginManager().registerEvents(new CustomSmithingListener(plugin), plugin);
        
        // Load weapon recipes
        new WeaponRecipeManager(plugin).registerRecipes();
        
        // Logged only after all five registrations and the recipe setup have returned without
        // throwing.
        plugin.getLogger().info("Custom weapons, recipes, and aura listeners registered successfully.");
    }

    // ==========================================
    // FACTORY METHODS: CUSTOM BOWS
    // ==========================================

    public static ItemStack createCustomBow(WeaponTier tier) {
        // Bows keep vanilla attributes and differ by tier only in name, model data, lore and the
        // stored tag.
        ItemStack bow = new ItemStack(Material.BOW);
        ItemMeta meta = bow.getItemMeta();
        // Without meta the plain bow comes back untagged, so nothing reading the bow tier key will
        // recognise it as custom.
        if (meta == null) return bow;

        String displayName = switch (tier) {
            case IRON -> ChatColor.GRAY + "Iron Reinforced Bow";
            case DIAMOND -> ChatColor.AQUA + "Diamond Longbow";
            case NETHERITE -> ChatColor.DARK_RED + "Netherite Greatbow";
        };

        int modelData = switch (tier) {
            case IRON -> 101;
            case DIAMOND -> 102;
            case NETHERITE -> 103;
        };

        meta.setDisplayName(displayName);
        // The bow values 101 to 103 sit in a different range from the crossbows' 201 to 203, so
        // the two weapon types never share a value.
        meta.setCustomModelData(modelData);
        meta.setLore(Arrays.asList(
            ChatColor.GRAY + "Tier: " + tier.name(),
            ChatColor.YELLOW + "Fires specialized tier projectiles."
        ));
        
        // Stores the enum constant's name, for example "DIAMOND", rather than the ordinal, so
        // reordering WeaponTier leaves existing items readable.
        meta.getPersistentDataContainer().set(KEY_BOW_TIER, PersistentDataType.STRING, tier.name());
        // getItemMeta hands back a copy, so none of the changes above reach the stack until this
        // write.
        bow.setItemMeta(meta);
        return bow;
    }

    // ==========================================
    // FACTORY METHODS: CUSTOM CROSSBOWS
    // ==========================================

    public static ItemStack createCustomCrossbow(WeaponTier tier) {
        // Same shape as the bow factory, but with its own model data range and tag key.
        ItemStack crossbow = new ItemStack(Material.CROSSBOW);
        ItemMeta meta = crossbow.getItemMeta();
        if (meta == null) return crossbow;

        String displayName = switch (tier) {
            case IRON -> ChatColor.GRAY + "Iron Forged Crossbow";
            case DIAMOND -> ChatColor.AQUA + "Diamond Covered Crossbow";
            case NETHERITE -> ChatColor.DARK_RED + "Netherite Plated Crossbow";
        };

        int modelData = switch (tier) {
            case IRON -> 201;
            case DIAMOND -> 202;
            case NETHERITE -> 203;
        };

        meta.setDisplayName(displayName);
        meta.setCustomModelData(modelData);
        meta.setLore(Arrays.asList(
            ChatColor.GRAY + "Tier: " + tier.name(),
            ChatColor.YELLOW + "High-velocity tactical crossbow."
        ));
        
        // A separate key per weapon type lets readers tell a crossbow from a bow by which key is
        // present, not just by the tier value.
        meta.getPersistentDataContainer().set(KEY_CROSSBOW_TIER, PersistentDataType.STRING, tier.name());
        crossbow.setItemMeta(meta);
        return crossbow;
    }

    // ==========================================
    // FACTORY METHODS: GREATSWORDS (2H DAMAGE,SLOW STRIKES)
    // ==========================================

    public static ItemStack createCustomGreatsword(WeaponTier tier) {
        // Greatswords and daggers share the same sword materials per tier, so only the stored tag
        // key and the modifiers distinguish them.
        Material itemMaterial = switch (tier) {
            case IRON -> Material.IRON_SWORD;
            case DIAMOND -> Material.DIAMOND_SWORD;
            case NETHERITE -> Material.NETHERITE_SWORD;
        };

        ItemStack sword = new ItemStack(itemMaterial);
        ItemMeta meta = sword.getItemMeta();
        if (meta == null) return sword;

        String displayName = switch (tier) {
            case IRON -> ChatColor.GRAY + "Lohe ki bani Badi Talwar";
            case DIAMOND -> ChatColor.AQUA + "Heere ki bani Badi Talwar";
            case NETHERITE -> ChatColor.DARK_RED + "Netherite Greatsword";
        };

        int modelData = switch (tier) {
            case IRON -> 28;
            case DIAMOND -> 19;
            case NETHERITE -> 42;
        };

        // A flat amount added to the attack damage attribute while the item is held in the main
        // hand.
        double baseDamage = switch (tier) {
            case IRON -> 10.0;
            case DIAMOND -> 14.0;
            case NETHERITE -> 18.0;
        };

        meta.setDisplayName(displayName);
        meta.setCustomModelData(modelData);

        // Advanced Attribute Alignment (Slow speed: -3.1, massive Knockback: 1.5)
        meta.addAttributeModifier(Attribute.GENERIC_ATTACK_DAMAGE,
                new AttributeModifier(new NamespacedKey("knightsduel", "gs_damage"), baseDamage,
                        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));

        // ADD_NUMBER adds to the attribute's base, so on a base of 4.0 this -3.1 leaves 0.9.
        meta.addAttributeModifier(Attribute.GENERIC_ATTACK_SPEED,
                new AttributeModifier(new NamespacedKey("knightsduel", "gs_speed"), -3.1,
                        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));

        // The modifier keys are the same for all tiers, so two greatswords of different tiers
        // carry identically keyed modifiers.
        meta.addAttributeModifier(Attribute.GENERIC_ATTACK_KNOCKBACK,
                new AttributeModifier(new NamespacedKey("knightsduel", "gs_kb"), 1.5,
                        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));

        meta.setLore(Arrays.asList(
            ChatColor.GRAY + "Tier: " + tier.name(),
            ChatColor.RED + "\u26d4 Two-Handed: Off-hand disabled while holding.",
            ChatColor.YELLOW + "High physical impact & heavy knockback."
        ));

        // The two-handed rule in the lore is not applied here; this tag is what identifies the
        // item as a greatsword of a given tier.
        meta.getPersistentDataContainer().set(KEY_GREATSWORD_TIER, PersistentDataType.STRING, tier.name());
        sword.setItemMeta(meta);
        return sword;
    }

    // ==========================================
    // FACTORY METHODS: DAGGERS (FAST ATTACK SPEED, MOVE SPEED, DUAL-WIELD)
    // ==========================================

    public static ItemStack createCustomDagger(WeaponTier tier) {
        // Material choice mirrors the greatsword factory; the tier tag key is what separates the
        // two.
        Material itemMaterial = switch (tier) {
            case IRON -> Material.IRON_SWORD;
            case DIAMOND -> Material.DIAMOND_SWORD;
            case NETHERITE -> Material.NETHERITE_SWORD;
        };

        ItemStack dagger = new ItemStack(itemMaterial);
        ItemMeta meta = dagger.getItemMeta();
        if (meta == null) return dagger;

        String displayName = switch (tier) {
            case IRON -> ChatColor.GRAY + "Iron Chakku";
            case DIAMOND -> ChatColor.AQUA + "Diamond ki Chakku";
            case NETHERITE -> ChatColor.DARK_RED + "Netherite wali Chakku";
        };

        int modelData = switch (tier) {
            case IRON -> 34;
            case DIAMOND -> 18;
            case NETHERITE -> 36;
        };

        // Damage rises by 1.5 per tier step, from 3.0 at IRON to 6.0 at NETHERITE.
        double baseDamage = switch (tier) {
            case IRON -> 3.0;
            case DIAMOND -> 4.5;
            case NETHERITE -> 6.0;
        };

        double speedBoost = switch (tier) {
            case IRON -> 0.02;
            case DIAMOND -> 0.035;
            case NETHERITE -> 0.05;
        };

        meta.setDisplayName(displayName);
        meta.setCustomModelData(modelData);

        // Advanced Attribute Setups (Fast attack 12.0, improved base damage, move speed boost)
        meta.addAttributeModifier(Attribute.GENERIC_ATTACK_DAMAGE,
                new AttributeModifier(new NamespacedKey("knightsduel", "dagger_damage"), baseDamage,
                        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));

        // Added to the base in the same way as the greatsword modifier, so on a base of 4.0 this
        // gives 16.0.
        meta.addAttributeModifier(Attribute.GENERIC_ATTACK_SPEED,
                new AttributeModifier(new NamespacedKey("knightsduel", "dagger_speed"), 12.0,
                        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));

        // Applies only while the dagger is in the main hand; on a base of 0.1, NETHERITE's 0.05
        // gives 0.15, a 50% increase.
        meta.addAttributeModifier(Attribute.GENERIC_MOVEMENT_SPEED,
                new AttributeModifier(new NamespacedKey("knightsduel", "dagger_movespeed"), speedBoost,
                        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));

        meta.setLore(Arrays.asList(
            ChatColor.GRAY + "Tier: " + tier.name(),
            ChatColor.LIGHT_PURPLE + "\u26a1 Dual-Wield: Match same tier in off-hand to 2x Damage!",
            ChatColor.YELLOW + "Rapid attack rate & passive movement speed."
        ));

        // The dual-wield bonus in the lore is not computed here; the stored tier is what lets the
        // main-hand and off-hand daggers be compared.
        meta.getPersistentDataContainer().set(KEY_DAGGER_TIER, PersistentDataType.STRING, tier.name());
        dagger.setItemMeta(meta);
        return dagger;
    }

    // ==========================================
    // FACTORY METHODS: CHADIS / WANDS
    // ==========================================

    public static ItemStack createCustomWand(WeaponTier tier) {
        // Wands are hoes with no attribute modifiers; the lore's tier scaling relies on the stored
        // tier tag rather than anything set on the item.
        Material itemMaterial = switch (tier) {
            case IRON -> Material.IRON_HOE;
            case DIAMOND -> Material.DIAMOND_HOE;
            case NETHERITE -> Material.NETHERITE_HOE;
        };

        ItemStack wand = new ItemStack(itemMaterial);
        ItemMeta meta = wand.getItemMeta();
        if (meta == null) return wand;

        String displayName = switch (tier) {
            case IRON -> ChatColor.GRAY + "Iron ki Jaadu ki Chadi";
            case DIAMOND -> ChatColor.AQUA + "Heere se bani Jadui Chadi";
            case NETHERITE -> ChatColor.DARK_RED + "Narak ke lohe aur sone se bani Jaadu ki Chadi";
        };

        int modelData = switch (tier) {
            case IRON -> 53;
            case DIAMOND -> 49;
            case NETHERITE -> 56;
        };

        meta.setDisplayName(displayName);
        meta.setCustomModelData(modelData);
        meta.setLore(Arrays.asList(
            ChatColor.GRAY + "Tier: " + tier.name(),
            ChatColor.YELLOW + "Damage and shield magnitude scale by tier."
        ));

        // Written last before the meta is applied, after the name, model data and lore are in
        // place.
        meta.getPersistentDataContainer().set(KEY_WAND_TIER, PersistentDataType.STRING, tier.name());
        wand.setItemMeta(meta);
        return wand;
    }
}
