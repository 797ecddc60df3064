/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.event;

/** Listeners run in this order: NORMAL, then HIGHEST, then MONITOR. */
public enum EventPriority {
    NORMAL,
    HIGHEST,
    MONITOR
}
