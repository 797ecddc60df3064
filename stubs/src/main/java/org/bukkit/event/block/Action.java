/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.event.block;

/** How a player clicked. */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK
}
