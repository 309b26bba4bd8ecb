// Stand-in for Paper (not the real Paper API): an item's name, lore, model data, attributes, enchantments and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Map<Attribute, List<AttributeModifier>> attributes = new LinkedHashMap<>();
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
    /**
     * Only the plain text is kept, so colours and styles are lost, unlike Paper, which keeps the
     * whole component.
     */
    public void displayName(Component name) { this.displayName = name == null ? null : plain(name); }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    /**
     * Lore components are likewise flattened to plain strings.
     */
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : lore.stream().map(ItemMeta::plain).toList(); }

    public void setCustomModelData(Integer data) { this.customModelData = data; }

    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    /**
     * The level is stored whatever ignoreLevelRestriction says, unlike Paper, which refuses a
     * level outside the enchantment's range when the flag is false; the result is true when the
     * stored level changes.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
    }

    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        return attributes.computeIfAbsent(attribute, a -> new ArrayList<>()).add(modifier);
    }
    public List<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        return new ArrayList<>(attributes.getOrDefault(attribute, List.of()));
    }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty() && attributes.isEmpty() && pdc.isEmpty();
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.attributes = new LinkedHashMap<>();
            attributes.forEach((a, list) -> copy.attributes.put(a, new ArrayList<>(list)));
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants)
                && attributes.equals(m.attributes) && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, pdc); }

    @Override
    public String toString() {
        return (displayName == null ? "" : "'" + displayName + "' ") + (enchants.isEmpty() ? "" : enchants + " ") + pdc;
    }
}
