/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** A player's 36 storage slots, of which 0 to 8 are the hotbar; one hotbar slot is held. */
public final class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(Player player) {
        super(player, 36, null);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Hotbar slot must be 0 to 8, got " + slot);
        }
        this.heldItemSlot = slot;
    }

    /** The held stack itself, or air when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldItemSlot);
        return held != null ? held : new ItemStack(Material.AIR);
    }
}
