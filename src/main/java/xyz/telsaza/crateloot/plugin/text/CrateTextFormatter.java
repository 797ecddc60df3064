/*
 * Prepares configured text for the plugin's '&'-and-hex legacy serializers: '&' colour codes and
 * '&#RRGGBB' colours pass through unchanged, and a bare '#RRGGBB' gains the '&' that those
 * serializers need, so "#F7C65Bdiamond" reads as a gold "diamond". Formatting its own output again
 * changes nothing. send turns the formatted text into a Component for the receiver, so no raw '&'
 * code reaches a chat line.
 */
package xyz.telsaza.crateloot.plugin.text;

import java.util.Objects;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

public final class CrateTextFormatter {
    /**
     * A '#' and six hex digits not already behind '&'.
     */
    private static final Pattern BARE_HEX_COLOR = Pattern.compile("(?<!&)#([0-9A-Fa-f]{6})");
    /**
     * Built the same way as the plugin's other serializers, so send reads format's output as they
     * do.
     */
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();

    public String format(String text) {
        return BARE_HEX_COLOR.matcher(Objects.requireNonNull(text, "text")).replaceAll("&#$1");
    }

    public void send(CommandSender sender, String text) {
        Objects.requireNonNull(sender, "sender").sendMessage(SERIALIZER.deserialize(format(text)));
    }
}
