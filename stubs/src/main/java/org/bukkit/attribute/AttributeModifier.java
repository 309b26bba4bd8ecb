// Stand-in for Paper (not the real Paper API): an amount added to an attribute while the item is in a slot group.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key; this.amount = amount; this.operation = operation; this.slot = slot;
    }

    public double getAmount() { return amount; }

    @Override
    public String toString() { return key + " " + operation + " " + amount + " " + slot; }
}
