/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/** Who runs a command and receives messages: a player or the console. */
public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
