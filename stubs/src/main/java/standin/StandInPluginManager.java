// Part of the stand-in Bukkit server (stubs/): a plain host that loads the real plug-in jar and lets a person play it from a console.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fires events to handlers in priority order. A handler gets events of exactly its own class, as
 * Bukkit's per-class handler lists do.
 */
final class StandInPluginManager implements PluginManager {
    /**
     * Keeps every registration in one list and, for each event, walks that list once per priority
     * from lowest up, so handlers of equal priority run in the order they were registered. Unlike
     * Bukkit, registering does not require the plug-in to be enabled.
     */
    private record Registration(Class<? extends Event> type, EventPriority priority, boolean ignoreCancelled,
            Listener listener, EventExecutor executor, Plugin plugin) {
    }

    private final StandInServer server;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(),
                    (target, event) -> method.invoke(target, event), plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(type, priority, ignoreCancelled, listener, executor, plugin));
    }

    /** Disables the plug-in (onDisable) and drops its handlers and tasks. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin) {
            javaPlugin.setEnabled(false);
        }
        registrations.removeIf(registration -> registration.plugin() == plugin);
        ((StandInScheduler) server.getScheduler()).cancelTasks(plugin);
    }

    /**
     * Unlike Bukkit, it never refuses an asynchronous event fired on the main thread or a
     * synchronous one fired elsewhere; handlers simply run on the caller's thread.
     */
    void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Registration registration : registrations) {
                if (registration.type() != event.getClass() || registration.priority() != priority
                        || registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    registration.executor().execute(registration.listener(), event);
                } catch (Throwable ex) {
                    Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + registration.plugin().getName(), cause);
                }
            }
        }
    }
}
