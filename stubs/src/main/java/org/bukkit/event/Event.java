// Stand-in for Paper (not the real Paper API): the base of all events; only Cancellable ones honour setCancelled.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
