/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.block;

/** The state of a block. */
public class BlockState {
}
