// Stand-in for the server API's PluginManager: enables and disables plugins and calls their listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class PluginManager {
    private final Set<Plugin> enabled = new LinkedHashSet<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Class<? extends Event> type, Listener listener, EventExecutor executor, Plugin plugin) {
    }

    /**
     * An exception out of onEnable is logged and disables the plugin, as a real server does.
     */
    public void enablePlugin(Plugin plugin) {
        this.enabled.add(plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Fehler beim Aktivieren", exception);
            this.disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (this.enabled.remove(plugin)) {
            plugin.onDisable();
            this.handlers.removeIf(handler -> handler.plugin() == plugin);
        }
    }

    public void disablePlugins() {
        List.copyOf(this.enabled).forEach(this::disablePlugin);
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return this.enabled.contains(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                this.registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, EventPriority.NORMAL,
                        (target, event) -> {
                            try {
                                method.invoke(target, event);
                            } catch (ReflectiveOperationException exception) {
                                throw new IllegalStateException(exception);
                            }
                        }, plugin);
            }
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        // The priority is ignored and handlers run in registration order; Bukkit runs them grouped
        // by priority, from LOWEST to MONITOR.
        this.handlers.add(new Handler(type, listener, executor, plugin));
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(this.handlers)) {
            if (handler.type().isInstance(event)) {
                // An exception from a handler escapes to the caller here; Bukkit logs it and goes
                // on with the next handler.
                handler.executor().execute(handler.listener(), event);
            }
        }
    }
}
