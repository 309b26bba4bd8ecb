// Stand-in for Paper (not the real Paper API): a crafting recipe with a shape of up to 3x3 ingredients.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, Material> ingredients = new HashMap<>();
    private String group = "";

    public ShapedRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    public ShapedRecipe shape(String... rows) { this.rows = rows.clone(); return this; }

    public ShapedRecipe setIngredient(char key, Material material) { ingredients.put(key, material); return this; }

    public void setGroup(String group) { this.group = group; }

    public String[] getShape() { return rows.clone(); }

    /** The ingredient a shape letter stands for; a space or unknown letter is an empty slot. */
    public Material getIngredient(char key) { return ingredients.getOrDefault(key, Material.AIR); }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }
}
