/* Stand-in for Towny's action events, written for this project: not Towny. */
package com.palmergames.bukkit.towny.event.actions;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A player switches a block such as a chest or a lever. */
public final class TownySwitchEvent extends TownyActionEvent {
    private final Block block;

    public TownySwitchEvent(Player player, Block block, boolean cancelled) {
        super(player, block.getLocation(), cancelled);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
