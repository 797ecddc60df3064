/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, enables and disables plug-ins and passes events to their listeners by priority. */
public final class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabledPlugins = new HashSet<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    private record RegisteredListener(Class<? extends Event> eventType, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    /** Loads a plug-in jar with its own class loader; its data folder is pluginsFolder/name. */
    public JavaPlugin loadPlugin(File jarFile, File pluginsFolder) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarFile.toURI().toURL()}, PluginManager.class.getClassLoader());
        return loadPlugin(loader, pluginsFolder);
    }

    /** Reads plugin.yml from the loader, creates the main class and registers its commands. */
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws IOException {
        var input = loader.getResourceAsStream("plugin.yml");
        if (input == null) {
            throw new IOException("No plugin.yml found");
        }
        PluginDescriptionFile description = PluginDescriptionFile.read(input);
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.main(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Cannot create main class " + description.main(), exception);
        }
        plugin.init(server, description, new File(pluginsFolder, description.getName()));
        plugins.put(description.getName(), plugin);
        for (String command : description.commands()) {
            server.registerCommand(new PluginCommand(command, plugin));
        }
        return plugin;
    }

    /** Makes a plug-in known and enabled by name, as the other plug-ins on a server are. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        enabledPlugins.add(plugin);
    }

    public void enablePlugin(Plugin plugin) {
        enabledPlugins.add(plugin);
        server.getLogger().info("Enabling " + plugin.getName());
        if (plugin instanceof JavaPlugin javaPlugin) {
            javaPlugin.onEnable();
        }
    }

    /** Stops the plug-in's listeners and services; its commands no longer run. */
    public void disablePlugin(Plugin plugin) {
        server.getLogger().info("Disabling " + plugin.getName());
        enabledPlugins.remove(plugin);
        listeners.removeIf(registered -> registered.plugin() == plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && enabledPlugins.contains(plugin);
    }

    /** Registers every public @EventHandler method of the listener that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException exception) {
                    throw new EventException(exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new EventException(exception);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> eventType, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        listeners.add(new RegisteredListener(eventType, listener, priority, executor, plugin, ignoreCancelled));
    }

    /**
     * Passes the event to each listener of its type, in EventPriority order and in registration order within
     * a priority; a listener that ignores cancelled events is skipped once the event is cancelled.
     * What a listener throws is logged and the next listener still runs.
     */
    public void callEvent(Event event) {
        List<RegisteredListener> ordered = listeners.stream()
                .filter(registered -> registered.eventType().isInstance(event))
                .sorted(Comparator.comparing(RegisteredListener::priority))
                .toList();
        for (RegisteredListener registered : ordered) {
            if (registered.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registered.executor().execute(registered.listener(), event);
            } catch (EventException | RuntimeException exception) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + registered.plugin().getName(), exception);
            }
        }
    }
}
