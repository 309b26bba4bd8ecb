// Stand-in for Paper (not the real Paper API): the kinds of click a PlayerInteractEvent reports.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_AIR, LEFT_CLICK_BLOCK, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK }
