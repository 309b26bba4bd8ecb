// Stand-in for Paper (not the real Paper API): a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener { }
