// Stand-in for Paper (not the real Paper API): a player jumps.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerJumpEvent extends PlayerEvent implements Cancellable {
    public PlayerJumpEvent(Player player) { super(player); }
}
