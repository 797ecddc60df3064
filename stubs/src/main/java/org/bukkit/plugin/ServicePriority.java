/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.plugin;

/** The priority of a service registration. */
public enum ServicePriority {
    Normal
}
