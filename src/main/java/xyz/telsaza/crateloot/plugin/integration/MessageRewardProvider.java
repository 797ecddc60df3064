/*
 * Sends a configured text message as a reward, either to the receiving player or to the whole
 * server. deliver reads the audience, which defaults to "player", fills placeholders in the
 * required "message" parameter, and dispatches by audience. Placeholders are filled before the
 * audience is checked, so even an unknown audience still needs a valid message. Successful sends
 * carry no notes.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.spi.RewardProvider;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class MessageRewardProvider implements RewardProvider {

    private final CrateLootPlugin plugin;

    public MessageRewardProvider(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public OpenResult deliver(UUID playerId, RewardEntry rewardEntry) {
        // Matching ignores case, so "Broadcast" becomes "broadcast"; "broadcast" and "server"
        // behave the same.
        String audience = getOptionalStringParameter(rewardEntry, "audience", "player").toLowerCase(Locale.ROOT);
        String message = applyPlaceholders(playerId, rewardEntry.id(), getRequiredStringParameter(rewardEntry, "message"));
        return switch (audience) {
            case "player" -> sendPlayerMessage(playerId, rewardEntry, message);
            case "broadcast", "server" -> broadcastMessage(rewardEntry, message);
            default -> new OpenResult(
                    "",
                    "",
                    rewardEntry.id(),
                    false,
                    false,
                    List.of(plugin.lang("open.invalid-message-audience", Map.of("audience", audience)))
            );
        };
    }

    private OpenResult sendPlayerMessage(UUID playerId, RewardEntry rewardEntry, String message) {
        Player player = plugin.getServer().getPlayer(playerId);
        // Only the player audience needs the player online; an offline player gets a failed result
        // and no message.
        if (player == null) {
            return new OpenResult(
                    "",
                    "",
                    rewardEntry.id(),
                    false,
                    false,
                    List.of(plugin.lang("open.player-unavailable"))
            );
        }

        plugin.sendRaw(player, message);
        return new OpenResult("", "", rewardEntry.id(), true, false, List.of());
    }

    private OpenResult broadcastMessage(RewardEntry rewardEntry, String message) {
        // A broadcast succeeds whether or not the receiving player is online.
        plugin.broadcastRaw(message);
        return new OpenResult("", "", rewardEntry.id(), true, false, List.of());
    }

    private String applyPlaceholders(UUID playerId, String rewardId, String template) {
        OfflinePlayer player = plugin.getServer().getOfflinePlayer(playerId);
        // The name can be null for a player the server has never seen, so the UUID text is used
        // instead. For example, "%player% won %reward%" could become "Steve won diamond_sword".
        String playerName = player.getName() != null ? player.getName() : playerId.toString();
        return template
                .replace("%player%", playerName)
                .replace("%reward%", rewardId);
    }

    private String getRequiredStringParameter(RewardEntry rewardEntry, String parameterName) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalStateException("Reward '" + rewardEntry.id() + "' is missing parameter '" + parameterName + "'.");
        }
        return text;
    }

    private String getOptionalStringParameter(RewardEntry rewardEntry, String parameterName, String defaultValue) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (value == null) {
            return defaultValue;
        }
        // An absent value uses the default, but a blank or non-string value throws rather than
        // falling back.
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a non-text parameter '" + parameterName + "'.");
    }
}
