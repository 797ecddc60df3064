/* Stand-in for Towny's action events, written for this project: not Towny. */
package com.palmergames.bukkit.towny.event.actions;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A player breaks a block. */
public final class TownyDestroyEvent extends TownyActionEvent {
    private final Block block;

    public TownyDestroyEvent(Player player, Block block, boolean cancelled) {
        super(player, block.getLocation(), cancelled);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
