/*
 * Defines the plugin's custom weapon recipes and makes them visible to players. registerRecipes
 * adds ten shaped crafting-table recipes and four smithing-table netherite upgrades to the server,
 * with the result items built by CustomWeaponManager. It then registers this object as a listener.
 * On every player join, each key in recipeKeys is unlocked in that player's recipe book. The key
 * names are written twice, once in the constructor array and once where each recipe is built, so
 * the two sets must match for joins to unlock the right recipes.
 */
package com.example.knightsduel.weapons;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.plugin.Plugin;

public class WeaponRecipeManager implements Listener {

    private final Plugin plugin;
    /**
     * Keys unlocked on join. Each string must equal a key used in registerCraftingTableRecipes or
     * registerSmithingRecipes, because a key here with no recipe behind it has nothing to unlock.
     */
    private final NamespacedKey[] recipeKeys;

    public WeaponRecipeManager(Plugin plugin) {
        this.plugin = plugin;
        // Fourteen keys: the ten shaped recipes first, then the four smithing upgrades, in the
        // same order the register methods add them.
        this.recipeKeys = new NamespacedKey[]{
                new NamespacedKey(this.plugin, "recipe_iron_bow"), new NamespacedKey(this.plugin, "recipe_diamond_bow"),
                new NamespacedKey(this.plugin, "recipe_iron_crossbow"), new NamespacedKey(this.plugin, "recipe_diamond_crossbow"),
                new NamespacedKey(this.plugin, "recipe_iron_greatsword"), new NamespacedKey(this.plugin, "recipe_diamond_greatsword"),
                new NamespacedKey(this.plugin, "recipe_iron_dagger"), new NamespacedKey(this.plugin, "recipe_diamond_dagger"),
                new NamespacedKey(this.plugin, "recipe_iron_wand"), new NamespacedKey(this.plugin, "recipe_diamond_wand"),
                new NamespacedKey(this.plugin, "recipe_netherite_crossbow_smithing"), new NamespacedKey(this.plugin, "recipe_netherite_greatsword_smithing"),
                new NamespacedKey(this.plugin, "recipe_netherite_dagger_smithing"), new NamespacedKey(this.plugin, "recipe_netherite_wand_smithing")
        };
    }

    /**
     * Adds every recipe before hooking the join listener, so the keys that onPlayerJoin discovers
     * already exist on the server when any join event arrives.
     */
    public void registerRecipes() {
        registerCraftingTableRecipes();
        registerSmithingRecipes();

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("Custom weapon crafting and smithing recipes registered successfully.");
    }

    private void registerCraftingTableRecipes() {
        // --- BOWS ---
        NamespacedKey ironBowKey = new NamespacedKey(plugin, "recipe_iron_bow");
        ShapedRecipe ironBow = new ShapedRecipe(ironBowKey, CustomWeaponManager.createCustomBow(CustomWeaponManager.WeaponTier.IRON));
        // Sticks trace the bow's curve across the left and middle columns while ingots fill the
        // whole right column, three of each.
        ironBow.shape(" S#", "S #", " S#").setIngredient('S', Material.STICK).setIngredient('#', Material.IRON_INGOT);
        // The shared group string lets the recipe book show the iron and diamond variants under
        // one entry; each weapon pair below repeats this.
        ironBow.setGroup("knightsduel_bows");
        Bukkit.addRecipe(ironBow);

        NamespacedKey diamondBowKey = new NamespacedKey(plugin, "recipe_diamond_bow");
        ShapedRecipe diamondBow = new ShapedRecipe(diamondBowKey, CustomWeaponManager.createCustomBow(CustomWeaponManager.WeaponTier.DIAMOND));
        // Same shape as the iron bow with only the materials changed: blaze rods replace sticks
        // and diamonds replace ingots.
        diamondBow.shape(" S#", "S #", " S#").setIngredient('S', Material.BLAZE_ROD).setIngredient('#', Material.DIAMOND);
        diamondBow.setGroup("knightsduel_bows");
        Bukkit.addRecipe(diamondBow);

        // --- CROSSBOWS ---
        NamespacedKey ironCrossbowKey = new NamespacedKey(plugin, "recipe_iron_crossbow");
        ShapedRecipe ironCrossbow = new ShapedRecipe(ironCrossbowKey, CustomWeaponManager.createCustomCrossbow(CustomWeaponManager.WeaponTier.IRON));
        // Four ingots and one string: a row of three ingots on top, the string in the centre and
        // one ingot below it.
        ironCrossbow.shape("III", " S ", " I ").setIngredient('I', Material.IRON_INGOT).setIngredient('S', Material.STRING);
        ironCrossbow.setGroup("knightsduel_crossbows");
        Bukkit.addRecipe(ironCrossbow);

        NamespacedKey diamondCrossbowKey = new NamespacedKey(plugin, "recipe_diamond_crossbow");
        ShapedRecipe diamondCrossbow = new ShapedRecipe(diamondCrossbowKey, CustomWeaponManager.createCustomCrossbow(CustomWeaponManager.WeaponTier.DIAMOND));
        // Same layout as the iron crossbow, with diamonds for ingots and a tripwire hook where the
        // string was.
        diamondCrossbow.shape("DDD", " S ", " D ").setIngredient('D', Material.DIAMOND).setIngredient('S', Material.TRIPWIRE_HOOK);
        diamondCrossbow.setGroup("knightsduel_crossbows");
        Bukkit.addRecipe(diamondCrossbow);

        // --- GREATSWORDS ---
        NamespacedKey ironGSKey = new NamespacedKey(plugin, "recipe_iron_greatsword");
        ShapedRecipe ironGS = new ShapedRecipe(ironGSKey, CustomWeaponManager.createCustomGreatsword(CustomWeaponManager.WeaponTier.IRON));
        // Greatswords use full blocks rather than ingots, three across the top on a two-stick
        // handle.
        ironGS.shape("###", " S ", " S ").setIngredient('#', Material.IRON_BLOCK).setIngredient('S', Material.STICK);
        ironGS.setGroup("knightsduel_greatswords");
        Bukkit.addRecipe(ironGS);

        NamespacedKey diamondGSKey = new NamespacedKey(plugin, "recipe_diamond_greatsword");
        ShapedRecipe diamondGS = new ShapedRecipe(diamondGSKey, CustomWeaponManager.createCustomGreatsword(CustomWeaponManager.WeaponTier.DIAMOND));
        diamondGS.shape("###", " S ", " S ").setIngredient('#', Material.DIAMOND_BLOCK).setIngredient('S', Material.BLAZE_ROD);
        diamondGS.setGroup("knightsduel_greatswords");
        Bukkit.addRecipe(diamondGS);

        // --- DAGGERS ---
        NamespacedKey ironDaggerKey = new NamespacedKey(plugin, "recipe_iron_dagger");
        ShapedRecipe ironDagger = new ShapedRecipe(ironDaggerKey, CustomWeaponManager.createCustomDagger(CustomWeaponManager.WeaponTier.IRON));
        // The shape has only two rows, so the pattern is accepted in either the top or the bottom
        // two rows of the grid; it is one ingot over one stick in the middle column.
        ironDagger.shape(" I ", " S ").setIngredient('I', Material.IRON_INGOT).setIngredient('S', Material.STICK);
        ironDagger.setGroup("knightsduel_daggers");
        Bukkit.addRecipe(ironDagger);

        NamespacedKey diamondDaggerKey = new NamespacedKey(plugin, "recipe_diamond_dagger");
        ShapedRecipe diamondDagger = new ShapedRecipe(diamondDaggerKey, CustomWeaponManager.createCustomDagger(CustomWeaponManager.WeaponTier.DIAMOND));
        diamondDagger.shape(" D ", " S ").setIngredient('D', Material.DIAMOND).setIngredient('S', Material.STICK);
        diamondDagger.setGroup("knightsduel_daggers");
        Bukkit.addRecipe(diamondDagger);

        // --- WANDS ---
        NamespacedKey ironWandKey = new NamespacedKey(plugin, "recipe_iron_wand");
        ShapedRecipe ironWand = new ShapedRecipe(ironWandKey, CustomWeaponManager.createCustomWand(CustomWeaponManager.WeaponTier.IRON));
        // A diagonal staff from bottom-left to top-right: sticks at bottom-left and centre, the
        // iron block at top-right, and lapis on either side of the block.
        ironWand.shape(" LI", " SL", "S  ").setIngredient('I', Material.IRON_BLOCK).setIngredient('S', Material.STICK).setIngredient('L', Material.LAPIS_LAZULI);
        ironWand.setGroup("knightsduel_wands");
        Bukkit.addRecipe(ironWand);

        NamespacedKey diamondWandKey = new NamespacedKey(plugin, "recipe_diamond_wand");
        ShapedRecipe diamondWand = new ShapedRecipe(diamondWandKey, CustomWeaponManager.createCustomWand(CustomWeaponManager.WeaponTier.DIAMOND));
        // The diamond tier swaps in a diamond block and breeze rods for the shaft; the layout
        // matches the iron wand.
        diamondWand.shape(" LD", " SL", "S  ").setIngredient('D', Material.DIAMOND_BLOCK).setIngredient('S', Material.BREEZE_ROD).setIngredient('L', Material.LAPIS_LAZULI);
        diamondWand.setGroup("knightsduel_wands");
        Bukkit.addRecipe(diamondWand);
    }

    private void registerSmithingRecipes() {
        // Template and addition are shared by all four upgrades; only the base slot and the result
        // differ.
        RecipeChoice templateChoice = new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE);
        RecipeChoice additionChoice = new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT);

        // The base is a MaterialChoice, so any crossbow item fits the base slot, whatever its tier
        // or item meta.
        SmithingTransformRecipe netheriteCrossbow = new SmithingTransformRecipe(
                new NamespacedKey(plugin, "recipe_netherite_crossbow_smithing"),
                CustomWeaponManager.createCustomCrossbow(CustomWeaponManager.WeaponTier.NETHERITE),
                templateChoice,
                new RecipeChoice.MaterialChoice(Material.CROSSBOW),
                additionChoice
        );
        Bukkit.addRecipe(netheriteCrossbow);

        // The base is an ExactChoice on a diamond greatsword built at registration, so only an
        // item matching that stack, meta included, is accepted in the base slot.
        SmithingTransformRecipe netheriteGS = new SmithingTransformRecipe(
                new NamespacedKey(plugin, "recipe_netherite_greatsword_smithing"),
                CustomWeaponManager.createCustomGreatsword(CustomWeaponManager.WeaponTier.NETHERITE),
                templateChoice,
                new RecipeChoice.ExactChoice(CustomWeaponManager.createCustomGreatsword(CustomWeaponManager.WeaponTier.DIAMOND)),
                additionChoice
        );
        Bukkit.addRecipe(netheriteGS);

        // Dagger and wand follow the greatsword: the exact diamond custom item goes in and the
        // netherite custom item comes out.
        SmithingTransformRecipe netheriteDagger = new SmithingTransformRecipe(
                new NamespacedKey(plugin, "recipe_netherite_dagger_smithing"),
                CustomWeaponManager.createCustomDagger(CustomWeaponManager.WeaponTier.NETHERITE),
                templateChoice,
                new RecipeChoice.ExactChoice(CustomWeaponManager.createCustomDagger(CustomWeaponManager.WeaponTier.DIAMOND)),
                additionChoice
        );
        Bukkit.addRecipe(netheriteDagger);

        SmithingTransformRecipe netheriteWand = new SmithingTransformRecipe(
                new NamespacedKey(plugin, "recipe_netherite_wand_smithing"),
                CustomWeaponManager.createCustomWand(CustomWeaponManager.WeaponTier.NETHERITE),
                templateChoice,
                new RecipeChoice.ExactChoice(CustomWeaponManager.createCustomWand(CustomWeaponManager.WeaponTier.DIAMOND)),
                additionChoice
        );
        Bukkit.addRecipe(netheriteWand);
    }

    /**
     * Runs on every join, so players who joined before a recipe existed still receive it; the
     * boolean from discoverRecipe, false when the recipe is already known, is ignored.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        for (NamespacedKey key : recipeKeys) {
            player.discoverRecipe(key);
        }
    }
}
