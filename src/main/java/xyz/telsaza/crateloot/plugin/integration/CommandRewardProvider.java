/*
 * Runs a configured console command as a reward for an online player. Every %player% in the
 * "command" parameter is replaced by the player's name, and the command is dispatched from the
 * console sender. The boolean returned by the dispatch decides between the failure and success
 * notes. A key is never reported as consumed.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.spi.RewardProvider;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class CommandRewardProvider implements RewardProvider {

    private final CrateLootPlugin plugin;

    public CommandRewardProvider(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public OpenResult deliver(UUID playerId, RewardEntry rewardEntry) {
        Player player = plugin.getServer().getPlayer(playerId);
        // An offline or unknown player yields a failed result before the command is read, so
        // %player% is only ever replaced with a real online name.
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

        // A missing or blank command throws IllegalStateException instead of returning a failed
        // result.
        String command = getRequiredStringParameter(rewardEntry, "command")
                .replace("%player%", player.getName());
        // A false return, such as an unknown command, becomes a failed result with the
        // command-failed note.
        boolean success = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
        if (!success) {
            return new OpenResult(
                    "",
                    "",
                    rewardEntry.id(),
                    false,
                    false,
                    List.of(plugin.lang("open.command-failed"))
            );
        }

        return new OpenResult(
                "",
                "",
                rewardEntry.id(),
                true,
                false,
                List.of(plugin.lang("open.command-success"))
        );
    }

    private String getRequiredStringParameter(RewardEntry rewardEntry, String parameterName) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalStateException("Reward '" + rewardEntry.id() + "' is missing parameter '" + parameterName + "'.");
        }
        return text;
    }
}
