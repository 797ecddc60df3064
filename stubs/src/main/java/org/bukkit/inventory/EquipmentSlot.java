/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.inventory;

/** The hand a player uses. */
public enum EquipmentSlot {
    HAND
}
