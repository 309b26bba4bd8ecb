// Stand-in for Paper (not the real Paper API): an event whose outcome a handler can stop.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
