/*
 * Keeps crate preview GUIs read-only: every click and drag in an inventory held by a
 * PreviewGuiHolder is cancelled, so rewards shown there can't be taken or swapped. Other
 * inventories are left alone.
 */
package xyz.telsaza.crateloot.plugin.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import xyz.telsaza.crateloot.plugin.gui.PreviewGuiHolder;

public final class PreviewGuiListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof PreviewGuiHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof PreviewGuiHolder) {
            event.setCancelled(true);
        }
    }
}
