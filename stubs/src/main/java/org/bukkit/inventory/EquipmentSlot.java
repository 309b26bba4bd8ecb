// Stand-in for Paper (not the real Paper API): the hand an interaction comes from.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
