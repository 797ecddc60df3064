/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** A key scoped to a plug-in: "pluginname:key". */
public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }
}
