/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/** An in-memory world: blocks are air until set, and dropped items are kept in a list. */
public final class World {
    private final UUID uid;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<ItemStack> droppedItems = new ArrayList<>();

    public World(String name) {
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUID() {
        return uid;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), position -> new Block(this, x, y, z));
    }

    public void dropItemNaturally(Location location, ItemStack itemStack) {
        droppedItems.add(itemStack.clone());
    }

    public List<ItemStack> getDroppedItems() {
        return List.copyOf(droppedItems);
    }
}
