/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.inventory;

/** What an inventory belongs to. */
public interface InventoryHolder {
    Inventory getInventory();
}
