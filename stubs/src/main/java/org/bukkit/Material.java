/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit;

import java.util.Locale;

/** The materials that the plug-in, its bundled files, the start and the tests use. */
public enum Material {
    AIR(0),
    STONE(64),
    CHEST(64),
    DIAMOND(64),
    EMERALD(64),
    PAPER(64),
    TRIPWIRE_HOOK(64),
    COMMAND_BLOCK(64),
    ENDER_PEARL(16),
    BLACK_STAINED_GLASS_PANE(64),
    GRAY_STAINED_GLASS_PANE(64);

    private final int maxStackSize;
    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return this != AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Accepts "diamond", "DIAMOND" or "minecraft:diamond"; unknown names give null. */
    public static Material matchMaterial(String name) {
        String normalized = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(normalized)) {
                return material;
            }
        }
        return null;
    }
}
