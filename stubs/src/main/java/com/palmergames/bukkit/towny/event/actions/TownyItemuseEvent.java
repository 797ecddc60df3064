/* Stand-in for Towny's action events, written for this project: not Towny. */
package com.palmergames.bukkit.towny.event.actions;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player uses an item at a location. */
public final class TownyItemuseEvent extends TownyActionEvent {
    public TownyItemuseEvent(Player player, Location location, boolean cancelled) {
        super(player, location, cancelled);
    }
}
