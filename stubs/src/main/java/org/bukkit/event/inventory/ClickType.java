// Stand-in for Paper (not the real Paper API): how an inventory slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, NUMBER_KEY, SWAP_OFFHAND }
