/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.inventory;

/** Hides parts of an item's tooltip. */
public enum ItemFlag {
    HIDE_ENCHANTS
}
