/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

/** A click in an open inventory. */
public final class InventoryClickEvent extends InventoryInteractEvent {
    public InventoryClickEvent(Inventory inventory) {
        super(inventory);
    }
}
