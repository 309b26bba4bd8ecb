// Stand-in for Paper (not the real Paper API): what a recipe slot accepts.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack item);

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        /**
         * An empty choice list is allowed here, while Bukkit rejects it.
         */
        public MaterialChoice(Material... choices) { this.choices = List.of(choices); }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }

    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) { this.choices = List.of(choices); }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.stream().anyMatch(item::isSimilar); }
    }
}
