/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.plugin;

/** A plug-in, known to the server by its name. */
public interface Plugin {
    String getName();
}
