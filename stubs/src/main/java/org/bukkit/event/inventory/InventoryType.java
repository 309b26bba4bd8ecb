// Stand-in for Paper (not the real Paper API): inventory kinds and the kinds of their slots.
package org.bukkit.event.inventory;

public final class InventoryType {
    private InventoryType() { }

    public enum SlotType { CONTAINER, QUICKBAR, ARMOR }
}
