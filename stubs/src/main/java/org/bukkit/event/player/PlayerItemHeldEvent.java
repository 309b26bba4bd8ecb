// Stand-in for Paper (not the real Paper API): a player selects another hotbar slot.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int previous, next;

    public PlayerItemHeldEvent(Player player, int previous, int next) { super(player); this.previous = previous; this.next = next; }

    public int getPreviousSlot() { return previous; }
    public int getNewSlot() { return next; }
}
