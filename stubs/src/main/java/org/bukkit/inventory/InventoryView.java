// Stand-in for Paper (not the real Paper API): the window a player has open.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) { this.top = top; this.player = player; }

    public Inventory getTopInventory() { return top; }
    public Player getPlayer() { return player; }
    public Component title() { return top.title(); }
}
