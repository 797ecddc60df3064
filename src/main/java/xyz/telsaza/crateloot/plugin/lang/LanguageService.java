/*
 * Reads message strings from the language config, fills in {name} placeholders, adds the
 * configured prefix and runs the result through the text formatter before sending it to a command
 * sender. Every lookup reads the single config field, and reload replaces that field as a whole,
 * so every call after a reload sees the new messages.
 */
package xyz.telsaza.crateloot.plugin.lang;

import com.typesafe.config.Config;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;

import xyz.telsaza.crateloot.plugin.config.HoconConfigLoader;
import xyz.telsaza.crateloot.plugin.text.CrateTextFormatter;

public final class LanguageService {

    private final HoconConfigLoader configLoader;
    private final CrateTextFormatter textFormatter;
    private Config config;

    public LanguageService(HoconConfigLoader configLoader, CrateTextFormatter textFormatter) {
        this.configLoader = Objects.requireNonNull(configLoader, "configLoader");
        this.textFormatter = Objects.requireNonNull(textFormatter, "textFormatter");
        // Loaded in the constructor so that raw and send work right after construction.
        reload();
    }

    public void reload() {
        this.config = configLoader.loadLangConfig();
    }

    public String raw(String path) {
        return raw(path, Map.of());
    }

    public String raw(String path, Map<String, ?> placeholders) {
        // The path is looked up first and placeholders are applied after. Typesafe Config's
        // getString throws on a missing path rather than returning null.
        return applyPlaceholders(config.getString(path), placeholders);
    }

    public List<String> rawList(String path) {
        return rawList(path, Map.of());
    }

    public List<String> rawList(String path, Map<String, ?> placeholders) {
        return config.getStringList(path).stream()
                .map(line -> applyPlaceholders(line, placeholders))
                .toList();
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, ?> placeholders) {
        String message = raw(path, placeholders);
        textFormatter.send(sender, withPrefix(message));
    }

    public String formatRaw(String message) {
        return textFormatter.format(withPrefix(message));
    }

    public void sendRaw(CommandSender sender, String message) {
        textFormatter.send(sender, withPrefix(message));
    }

    private String withPrefix(String message) {
        // A missing or blank prefix leaves the message as it is. Otherwise one space joins them,
        // so prefix "[Crates]" and message "Hi" give "[Crates] Hi".
        String prefix = config.hasPath("general.prefix") ? config.getString("general.prefix") : "";
        return prefix.isBlank() ? message : prefix + " " + message;
    }

    private String applyPlaceholders(String template, Map<String, ?> placeholders) {
        String result = template;
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            // Each key is wrapped in braces and every occurrence of it is replaced, in entry
            // order. Values go through String.valueOf, so {"amount": 3} turns "Got {amount} keys"
            // into "Got 3 keys".
            result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }
}
