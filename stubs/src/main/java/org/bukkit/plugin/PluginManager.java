// Stand-in (not the real Paper API): the listeners' @EventHandler methods, called by priority for
// each event of their parameter's type; with ignoreCancelled, not for a cancelled event.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler spec) {}

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * The plugin is ignored; Bukkit throws IllegalPluginAccessException when it is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found through getMethods; Bukkit also registers the class's own
        // non-public @EventHandler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, spec));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.spec().priority()));
    }

    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener() == listener); }

    public void callEvent(Event e) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(e)) continue;
            if (h.spec().ignoreCancelled() && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), e);
            } catch (InvocationTargetException ex) {
                Logger.getLogger("events").log(Level.SEVERE, "Could not pass " + e.getClass().getSimpleName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
