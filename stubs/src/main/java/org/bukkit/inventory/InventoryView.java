/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** What a player sees: an opened inventory above their own. */
public final class InventoryView {
    private final Inventory topInventory;

    public InventoryView(Inventory topInventory) {
        this.topInventory = topInventory;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }

    public Component title() {
        return topInventory.title;
    }
}
