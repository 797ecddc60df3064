/*
 * Holds one preview GUI's settings read from configuration; a null shadow color is stored as an
 * empty string.
 */
package xyz.telsaza.crateloot.plugin.gui;

/**
 * Config-backed preview GUI metadata.
 */
public record PreviewGuiConfig(
        String id,
        String title,
        int rows,
        String fillerMaterial,
        String titleShadowColor) {

    public PreviewGuiConfig {
        titleShadowColor = titleShadowColor == null ? "" : titleShadowColor;
    }
}
