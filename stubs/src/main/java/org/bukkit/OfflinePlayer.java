/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not; the name is null for a never-seen UUID. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();
}
