// Stand-in for Paper (not the real Paper API): a player clicks a slot of the open window.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * Unlike Bukkit, where getWhoClicked gives a HumanEntity, this stub types it as Player.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int slot;
    private final InventoryType.SlotType slotType;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int slot, InventoryType.SlotType slotType, ClickType click) {
        this.view = view; this.slot = slot; this.slotType = slotType; this.click = click;
    }

    public InventoryView getView() { return view; }
    public Player getWhoClicked() { return view.getPlayer(); }
    public int getSlot() { return slot; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public ClickType getClick() { return click; }
}
