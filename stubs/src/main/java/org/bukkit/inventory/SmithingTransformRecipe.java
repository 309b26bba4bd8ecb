// Stand-in for Paper (not the real Paper API): a smithing table recipe: template + base + addition gives the result.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class SmithingTransformRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice template, base, addition;

    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base, RecipeChoice addition) {
        this.key = key; this.result = result.clone(); this.template = template; this.base = base; this.addition = addition;
    }

    public boolean matches(ItemStack templateItem, ItemStack baseItem, ItemStack additionItem) {
        return template.test(templateItem) && base.test(baseItem) && addition.test(additionItem);
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }
}
