// Stand-in for the Bukkit API (not the real library): keeps the @EventHandler methods of the
// registered listeners and calls those that take an event, in priority order.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler annotation) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler a = m.getAnnotation(EventHandler.class);
            if (a != null && m.getParameterCount() == 1) handlers.add(new Handler(listener, m, a));
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.annotation().priority()));
    }

    public void callEvent(Object event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A handler that throws stops the dispatch here, while Bukkit logs the error and
                // goes on.
                throw new IllegalStateException("could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    /** Drops every listener, as a plug-in is disabled. */
    public void clear() { handlers.clear(); }
}
