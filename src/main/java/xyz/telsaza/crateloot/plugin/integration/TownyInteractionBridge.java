/*
 * When the Towny plugin is enabled, hooks its switch, item-use, build and destroy action events by
 * class name through reflection, so this code needs no compile-time link to Towny. Every hooked
 * event goes to one shared executor. The executor reads the player and the target block through
 * reflective getters. If that block belongs to a bound crate, it silences Towny's message and
 * clears the cancellation so the crate interaction goes ahead. Event types missing from the
 * installed Towny are skipped, and register reports whether at least one hook succeeded.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.PluginManager;

import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class TownyInteractionBridge {

    /**
     * Resolved at runtime with Class.forName, and any name not on the classpath is skipped.
     */
    private static final List<String> TOWNY_ACTION_EVENT_CLASSES = List.of(
            "com.palmergames.bukkit.towny.event.actions.TownySwitchEvent",
            "com.palmergames.bukkit.towny.event.actions.TownyItemuseEvent",
            "com.palmergames.bukkit.towny.event.actions.TownyBuildEvent",
            "com.palmergames.bukkit.towny.event.actions.TownyDestroyEvent"
    );

    private final CrateLootPlugin plugin;
    /**
     * An empty listener that only serves as the owner handle registerEvent requires. One instance
     * is shared by every registration, and the executor does all the work.
     */
    private final Listener listener = new Listener() {
    };

    public TownyInteractionBridge(CrateLootPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public boolean register() {
        PluginManager pluginManager = plugin.getServer().getPluginManager();
        if (!pluginManager.isPluginEnabled("Towny")) {
            return false;
        }

        boolean registered = false;
        for (String className : TOWNY_ACTION_EVENT_CLASSES) {
            // The non-short-circuit |= still calls registerActionEvent for every remaining class
            // after the first success, which || would skip. If only two of the four classes load,
            // the result is still true.
            registered |= registerActionEvent(pluginManager, className);
        }

        if (registered) {
            plugin.getLogger().info("Towny detected; enabling bound-crate interaction override in protected areas.");
        } else {
            plugin.getLogger().warning("Towny detected, but CrateLoot could not hook Towny action events; protected-area crate use may still be blocked.");
        }
        return registered;
    }

    private boolean registerActionEvent(PluginManager pluginManager, String className) {
        try {
            Class<?> rawEventClass = Class.forName(className);
            // This check guards asSubclass below, which would throw for a type that is not a
            // Bukkit Event.
            if (!Event.class.isAssignableFrom(rawEventClass)) {
                plugin.getLogger().warning(() -> "Skipping non-Bukkit Towny action type: " + className);
                return false;
            }

            // HIGHEST runs after the LOWEST through HIGH handlers, so a cancellation they set is
            // undone late. The final false means already-cancelled events are still delivered,
            // which this override needs because it acts on cancelled events.
            pluginManager.registerEvent(
                    rawEventClass.asSubclass(Event.class),
                    listener,
                    EventPriority.HIGHEST,
                    executeTownyOverride(),
                    plugin,
                    false
            );
            return true;
        } catch (ClassNotFoundException exception) {
            plugin.getLogger().fine(() -> "Towny action event is unavailable: " + className);
            return false;
        }
    }

    private EventExecutor executeTownyOverride() {
        // Reflective failures are wrapped in EventException so the event system reports them
        // instead of the executor swallowing them.
        return (ignoredListener, event) -> {
            try {
                if (!shouldOverride(event)) {
                    return;
                }
                // The message is suppressed before cancellation is cleared, so the player is not
                // shown Towny's denial for an action that will proceed.
                suppressTownyMessage(event);
                ((Cancellable) event).setCancelled(false);
            } catch (ReflectiveOperationException exception) {
                throw new EventException(exception);
            }
        };
    }

    /**
     * Returns true only when the event yields a Player and the resolved block maps to a bound
     * crate through plugin.findBoundCrate.
     */
    private boolean shouldOverride(Event event) throws ReflectiveOperationException {
        Player player = invokePlayerGetter(event);
        if (player == null) {
            return false;
        }

        Block targetBlock = resolveTargetBlock(event);
        return targetBlock != null && plugin.findBoundCrate(targetBlock).isPresent();
    }

    private Player invokePlayerGetter(Event event) throws ReflectiveOperationException {
        // An event without getPlayer throws NoSuchMethodException here, which reaches the executor
        // and becomes an EventException.
        Method method = event.getClass().getMethod("getPlayer");
        Object result = method.invoke(event);
        return result instanceof Player player ? player : null;
    }

    private Block resolveTargetBlock(Event event) throws ReflectiveOperationException {
        // Prefers getBlock, and falls back to the block at getLocation when there is no getBlock
        // method or it returns no Block. A missing getLocation throws.
        Block block = invokeBlockGetter(event);
        if (block != null) {
            return block;
        }

        Method method = event.getClass().getMethod("getLocation");
        Object result = method.invoke(event);
        return result instanceof Location location ? location.getBlock() : null;
    }

    private Block invokeBlockGetter(Event event) throws ReflectiveOperationException {
        try {
            Method method = event.getClass().getMethod("getBlock");
            Object result = method.invoke(event);
            return result instanceof Block block ? block : null;
        } catch (NoSuchMethodException exception) {
            return null;
        } catch (InvocationTargetException exception) {
            // When the getter itself threw, a reflective cause is rethrown. Any other cause is
            // logged at FINE and treated as no block, so the location fallback still runs.
            Throwable cause = exception.getCause();
            if (cause instanceof ReflectiveOperationException reflectiveOperationException) {
                throw reflectiveOperationException;
            }
            plugin.getLogger().log(Level.FINE, "Towny event block lookup failed.", cause);
            return null;
        }
    }

    private void suppressTownyMessage(Event event) throws ReflectiveOperationException {
        try {
            Method method = event.getClass().getMethod("suppressMessage");
            method.invoke(event);
        } catch (NoSuchMethodException exception) {
            plugin.getLogger().fine(() -> "Towny event does not expose suppressMessage(): " + event.getClass().getName());
        }
    }
}
