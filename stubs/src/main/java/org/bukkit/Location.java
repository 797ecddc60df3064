/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit;

import org.bukkit.block.Block;

/** A position in a world. */
public record Location(World world, double x, double y, double z) {
    public World getWorld() {
        return world;
    }

    public Block getBlock() {
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
