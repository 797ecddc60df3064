/*
 * Marks an inventory as a crate preview by carrying the crate id; it owns no inventory, so
 * getInventory always returns null.
 */
package xyz.telsaza.crateloot.plugin.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class PreviewGuiHolder implements InventoryHolder {

    private final String crateId;

    public PreviewGuiHolder(String crateId) {
        this.crateId = crateId;
    }

    public String crateId() {
        return crateId;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
