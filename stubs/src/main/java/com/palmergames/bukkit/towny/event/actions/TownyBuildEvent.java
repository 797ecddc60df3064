/* Stand-in for Towny's action events, written for this project: not Towny. */
package com.palmergames.bukkit.towny.event.actions;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A player places a block. */
public final class TownyBuildEvent extends TownyActionEvent {
    private final Block block;

    public TownyBuildEvent(Player player, Block block, boolean cancelled) {
        super(player, block.getLocation(), cancelled);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
