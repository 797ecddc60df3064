/*
 * Cancels block breaks on bound crate blocks and removes those blocks from explosion block lists,
 * using the plugin's findBoundCrate lookup as the only test. A player whose break is blocked gets
 * a language message. Explosions skip crate blocks silently, while the other blocks in the blast
 * still break.
 */
package xyz.telsaza.crateloot.plugin.listener;

import java.util.Iterator;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

/** Prevents players and explosions from destroying bound crate blocks. */
public final class CrateProtectionListener implements Listener {

    private final CrateLootPlugin plugin;

    public CrateProtectionListener(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (plugin.findBoundCrate(event.getBlock()).isEmpty()) {
            return;
        }

        event.setCancelled(true);
        plugin.sendLang(event.getPlayer(), "protection.bound-break");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        protectBoundCrates(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        protectBoundCrates(event.blockList());
    }

    private void protectBoundCrates(List<Block> blocks) {
        Iterator<Block> iterator = blocks.iterator();
        while (iterator.hasNext()) {
            // Removing through the iterator changes the event's own block list in place, which is
            // what spares the block. Removing from the list inside a for-each loop would throw
            // ConcurrentModificationException.
            if (plugin.findBoundCrate(iterator.next()).isPresent()) {
                iterator.remove();
            }
        }
    }
}
