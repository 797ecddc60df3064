/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.event;

/** Something that happened on the server, passed to the registered listeners. */
public abstract class Event {
    /** Whether a default action may go ahead. */
    public enum Result {
        DENY,
        DEFAULT
    }
}
