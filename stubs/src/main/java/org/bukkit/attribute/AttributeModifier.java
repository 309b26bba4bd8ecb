// Stand-in for Paper (not the real Paper API): an amount added to an attribute while the item is in a slot group.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {
    public enum Operation { ADD_NUMBER }

    private final double amount;

    /** Only the amount counts here: every modifier adds it, to the main hand. */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) { this.amount = amount; }

    public double getAmount() { return amount; }

    /**
     * Paper also compares key, operation and slot.
     */
    @Override
    public boolean equals(Object o) { return o instanceof AttributeModifier m && m.amount == amount; }

    @Override
    public int hashCode() { return Double.hashCode(amount); }
}
