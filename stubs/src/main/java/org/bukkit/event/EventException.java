/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.event;

/** Wraps what a listener threw. */
public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
