/* Stand-in for Towny's action events, written for this project: not Towny. */
package com.palmergames.bukkit.towny.event.actions;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A player's action that Towny judges; Towny cancels it where the player may not act and then
 * tells them why, unless a listener suppressed that message.
 */
public abstract class TownyActionEvent extends Event implements Cancellable {
    private final Player player;
    private final Location location;
    private boolean cancelled;
    private boolean messageSuppressed;

    protected TownyActionEvent(Player player, Location location, boolean cancelled) {
        this.player = player;
        this.location = location;
        this.cancelled = cancelled;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getLocation() {
        return location;
    }

    public void suppressMessage() {
        this.messageSuppressed = true;
    }

    public boolean isMessageSuppressed() {
        return messageSuppressed;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
