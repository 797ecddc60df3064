/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.enchantments;

/** An enchantment, known by its name. */
public record Enchantment(String name) {
    public static final Enchantment DURABILITY = new Enchantment("unbreaking");
}
