/*
 * Validates and converts title shadow color settings. normalize turns user input into either the
 * disabled marker or an uppercase #RRGGBBAA string, and isDisabled recognizes that marker. toArgb
 * packs a normalized color into an int. Callers are expected to normalize first, because toArgb
 * accepts only the eight-digit form and rejects the disabled marker.
 */
package xyz.telsaza.crateloot.plugin.gui;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Shared validation and parsing helpers for per-GUI title shadow colors.
 */
public final class GuiTitleShadow {

    private static final Pattern RGB_PATTERN = Pattern.compile("#[0-9A-Fa-f]{6}");
    private static final Pattern RGBA_PATTERN = Pattern.compile("#[0-9A-Fa-f]{8}");
    private static final String DISABLED = "none";

    private GuiTitleShadow() {}

    /**
     * Returns a normalized shadow value using the {@code #RRGGBBAA} contract.
     * Accepts {@code none}, {@code #RRGGBB}, or {@code #RRGGBBAA}.
     */
    public static Optional<String> normalize(String rawValue) {
        if (rawValue == null) {
            return Optional.empty();
        }

        String trimmed = rawValue.trim();
        if (trimmed.isEmpty()) {
            return Optional.empty();
        }
        if (DISABLED.equalsIgnoreCase(trimmed)) {
            // The marker is always returned in lowercase, whatever case was typed, so "NONE"
            // becomes "none".
            return Optional.of(DISABLED);
        }
        if (RGB_PATTERN.matcher(trimmed).matches()) {
            // A six-digit color is made fully opaque by appending FF, so "#ff8800" becomes
            // "#FF8800FF".
            return Optional.of((trimmed + "FF").toUpperCase(Locale.ROOT));
        }
        if (RGBA_PATTERN.matcher(trimmed).matches()) {
            return Optional.of(trimmed.toUpperCase(Locale.ROOT));
        }
        // Other input, such as "#FFF" or a value without '#', yields empty rather than throwing.
        return Optional.empty();
    }

    public static boolean isDisabled(String normalizedValue) {
        return DISABLED.equalsIgnoreCase(normalizedValue);
    }

    public static int toArgb(String normalizedValue) {
        if (normalizedValue == null || !RGBA_PATTERN.matcher(normalizedValue).matches()) {
            throw new IllegalArgumentException("Expected normalized shadow color in #RRGGBBAA format.");
        }

        int red = Integer.parseInt(normalizedValue.substring(1, 3), 16);
        int green = Integer.parseInt(normalizedValue.substring(3, 5), 16);
        int blue = Integer.parseInt(normalizedValue.substring(5, 7), 16);
        int alpha = Integer.parseInt(normalizedValue.substring(7, 9), 16);
        // Reorders RRGGBBAA into ARGB. For example, "#FF880080" gives alpha 0x80, red 0xFF, green
        // 0x88 and blue 0x00, which is 0x80FF8800. Any alpha of 0x80 or more makes the int
        // negative.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
