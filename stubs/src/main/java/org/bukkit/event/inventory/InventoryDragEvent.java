/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

/** A drag in an open inventory. */
public final class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(Inventory inventory) {
        super(inventory);
    }
}
