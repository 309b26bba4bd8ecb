// Stand-in for Paper (not the real Paper API): the slots an attribute modifier applies in.
package org.bukkit.inventory;

public enum EquipmentSlotGroup { MAINHAND }
