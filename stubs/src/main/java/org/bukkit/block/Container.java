/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.block;

/** The state of a block that holds an inventory, such as a chest. */
public class Container extends BlockState {
}
