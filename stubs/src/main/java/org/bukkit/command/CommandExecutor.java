/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.command;

/** Runs a command; false means it was used wrongly. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
