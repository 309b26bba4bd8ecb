// Stand-in for Paper (not the real Paper API): finds @EventHandler methods and calls them by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import standin.Server;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, Class<?> eventType, Plugin plugin) { }

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit also registers the non-public handler methods declared on the listener's class,
        // but this stub finds only the public ones that getMethods returns.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            // Bukkit logs a handler with the wrong signature as an error, but this stub skips it
            // silently.
            if (info == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new Handler(listener, method, info, method.getParameterTypes()[0], plugin));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /** Runs the handlers of this event (and of its supertypes) from LOWEST to MONITOR. */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.eventType().isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.log("[" + handler.plugin().getName() + "] Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.listener().getClass().getSimpleName() + ": " + e.getCause());
                e.getCause().printStackTrace(server.out());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
