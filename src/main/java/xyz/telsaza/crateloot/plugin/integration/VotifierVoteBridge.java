/*
 * Listens for NuVotifier vote events by reflection and turns each vote into a key grant plus an
 * optional lucky reward. It then optionally forwards the vote to VoteMenu through a console
 * command. The event class is loaded by name, and the executor extracts the username and service
 * name before handing them to processVote, which is public so votes can also be fed in directly.
 * The random source is injectable so lucky rolls can be made predictable.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;

import xyz.telsaza.crateloot.api.model.KeyGrantResult;
import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class VotifierVoteBridge {

    private static final String VOTIFIER_EVENT_CLASS = "com.vexsoftware.votifier.model.VotifierEvent";

    private final CrateLootPlugin plugin;
    private final VoteIntegrationConfig config;
    private final DoubleSupplier normalizedRandomSupplier;

    public VotifierVoteBridge(CrateLootPlugin plugin, VoteIntegrationConfig config) {
        // ThreadLocalRandom.nextDouble returns values in [0, 1), the range rollLuckyReward
        // requires.
        this(plugin, config, () -> ThreadLocalRandom.current().nextDouble());
    }

    /**
     * Package-private so a fixed supplier can be passed in. For example, () -> 0.0 always selects
     * the first lucky reward whose chance is above zero.
     */
    VotifierVoteBridge(CrateLootPlugin plugin, VoteIntegrationConfig config, DoubleSupplier normalizedRandomSupplier) {
        this.plugin = plugin;
        this.config = config;
        this.normalizedRandomSupplier = normalizedRandomSupplier;
    }

    public boolean register() {
        try {
            Class<?> eventClass = Class.forName(VOTIFIER_EVENT_CLASS);
            // MONITOR runs after all other priorities, and true makes the server skip vote events
            // another handler has cancelled.
            plugin.getServer().getPluginManager().registerEvent(
                    eventClass.asSubclass(Event.class),
                    new Listener() {
                    },
                    EventPriority.MONITOR,
                    buildExecutor(),
                    plugin,
                    true
            );
            return true;
        } catch (ClassNotFoundException exception) {
            plugin.getLogger().warning("NuVotifier was not found; vote bridge is disabled.");
            return false;
        }
    }

    private EventExecutor buildExecutor() {
        return (listener, event) -> handleVoteEvent(event);
    }

    private void handleVoteEvent(Event event) {
        try {
            // A missing getter or a failing call is logged as a warning and that vote is dropped.
            // String.valueOf turns a null value into the text "null" rather than failing.
            Object vote = event.getClass().getMethod("getVote").invoke(event);
            String username = String.valueOf(vote.getClass().getMethod("getUsername").invoke(vote));
            String serviceName = String.valueOf(vote.getClass().getMethod("getServiceName").invoke(vote));
            processVote(username, serviceName);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to process NuVotifier event reflectively.", exception);
        }
    }

    private void forwardToVoteMenu(String username, String serviceName) {
        if (!config.forwardToVoteMenu()) {
            return;
        }
        // Forwarding happens only when a plugin named VoteMenu is loaded; otherwise nothing is
        // sent.
        if (plugin.getServer().getPluginManager().getPlugin("VoteMenu") != null) {
            // Optional compatibility path: forward sanitized vote events to VoteMenu's command bridge if available.
            String safeUsername = username != null ? username.replaceAll("[^A-Za-z0-9_]", "") : "";
            String safeServiceName = serviceName != null ? serviceName.replaceAll("[^A-Za-z0-9_\\-]", "") : "";
            // If nothing is left after stripping, the forward is skipped rather than dispatching a
            // command with a missing argument.
            if (safeUsername.isBlank() || safeServiceName.isBlank()) {
                plugin.getLogger().warning("VoteMenu forward skipped due to unsafe vote arguments.");
                return;
            }
            ConsoleCommandSender console = plugin.getServer().getConsoleSender();
            plugin.getServer().dispatchCommand(console, "votemenu handlevote " + safeUsername + " " + safeServiceName);
        }
    }

    public KeyGrantResult processVote(String username, String serviceName) {
        VoteServiceReward reward = config.resolveReward(serviceName);
        // Null means neither the service nor a default reward is configured. The vote is still
        // forwarded, but no key is granted.
        if (reward == null) {
            plugin.getLogger().info(() -> "No key reward mapping configured for vote service '" + serviceName + "'.");
            forwardToVoteMenu(username, serviceName);
            return new KeyGrantResult("<none>", 0, false, false, List.of(plugin.lang("vote.mock.no-mapping")));
        }

        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(username);
        // Unless allowUnknownPlayers is set, the player must have joined before or be online now,
        // so a misspelled name earns no key.
        if (!config.allowUnknownPlayers() && !offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            plugin.getLogger().warning(() -> "Vote reward skipped because player has never joined before: " + username);
            forwardToVoteMenu(username, serviceName);
            return new KeyGrantResult(reward.keyId(), reward.amount(), false, false, List.of(plugin.lang("vote.mock.never-joined")));
        }

        UUID playerId = offlinePlayer.getUniqueId();
        // The key service decides whether the keys are delivered now or queued, and its notes
        // start the combined note list.
        KeyGrantResult result = plugin.getKeyService().grantKey(playerId, reward.keyId(), reward.amount());
        List<String> notes = new ArrayList<>(result.notes());
        // The lucky roll happens after the key grant regardless of whether the keys were delivered
        // or queued, and the lucky delivery's notes are appended.
        RewardEntry luckyReward = reward.rollLuckyReward(normalizedRandomSupplier).orElse(null);
        if (luckyReward != null) {
            OpenResult luckyResult = plugin.deliverConfiguredReward(playerId, luckyReward);
            notes.addAll(luckyResult.executionNotes());
        }
        plugin.getLogger().info(() -> "Processed vote reward for " + username + " via " + serviceName + ": key=" + result.keyId()
                + ", amount=" + result.amount() + ", immediate=" + result.deliveredImmediately() + ", queued=" + result.queuedForLater()
                + ", lucky=" + (luckyReward != null));
        // Forwarding runs on all three paths, after any rewards have been handled.
        forwardToVoteMenu(username, serviceName);
        // The merged notes are returned as an immutable copy alongside the key service's own
        // fields.
        return new KeyGrantResult(result.keyId(), result.amount(), result.deliveredImmediately(), result.queuedForLater(), List.copyOf(notes));
    }
}
