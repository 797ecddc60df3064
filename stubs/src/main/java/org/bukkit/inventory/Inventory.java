/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

/**
 * Slots of item stacks. A slot holds the stack that was set there, so changing that stack changes
 * the inventory; a stack whose amount fell to zero counts as an empty slot.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public int getMaxStackSize() {
        return 64;
    }

    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        return stack == null || stack.getType().isAir() ? null : stack;
    }

    /** Stores a copy of the given stack, or empties the slot for null. */
    public void setItem(int index, ItemStack itemStack) {
        slots[index] = itemStack == null ? null : itemStack.clone();
    }

    /** The slots items can be stored in; for a player, the main inventory and hotbar. */
    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int index = 0; index < slots.length; index++) {
            contents[index] = getItem(index);
        }
        return contents;
    }

    /**
     * Tops up similar stacks first, then fills empty slots, each up to the smaller of the item's
     * and this inventory's stack limit. Returns what did not fit, keyed by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int argument = 0; argument < items.length; argument++) {
            ItemStack item = items[argument];
            int limit = Math.min(item.getMaxStackSize(), getMaxStackSize());
            int remaining = item.getAmount();
            for (int index = 0; index < slots.length && remaining > 0; index++) {
                ItemStack slot = getItem(index);
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < limit) {
                    int moved = Math.min(remaining, limit - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int index = 0; index < slots.length && remaining > 0; index++) {
                if (getItem(index) == null) {
                    int moved = Math.min(remaining, limit);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    slots[index] = placed;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(argument, leftover);
            }
        }
        return leftovers;
    }
}
