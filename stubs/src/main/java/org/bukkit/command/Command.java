/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.command;

/** A named command. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
