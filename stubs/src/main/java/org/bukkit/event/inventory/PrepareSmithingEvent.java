// Stand-in for Paper (not the real Paper API): the smithing table computes its result (slots: 0 template, 1 base, 2 addition).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareSmithingEvent extends Event {
    private final InventoryView view;
    private ItemStack result;

    public PrepareSmithingEvent(InventoryView view, ItemStack result) { this.view = view; this.result = result; }

    public Inventory getInventory() { return view.getTopInventory(); }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
