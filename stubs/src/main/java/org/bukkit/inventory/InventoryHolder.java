// Stand-in for Paper (not the real Paper API): whatever owns an inventory (none for plugin windows).
package org.bukkit.inventory;

public interface InventoryHolder { }
