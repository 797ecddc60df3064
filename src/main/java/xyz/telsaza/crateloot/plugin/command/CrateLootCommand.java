/*
 * Handles the plugin's admin command, which covers status, reload, crate binding, key definitions,
 * mock and pending votes, and a compatibility report. onCommand first checks the admin permission,
 * then dispatches on the first argument, and the key and vote branches dispatch again on the
 * second argument. Handlers report bad input by throwing IllegalArgumentException with a localized
 * message, and the branch dispatcher catches it and shows the message to the sender. Every path
 * returns true, so Bukkit never prints the usage text from the plugin descriptor. onTabComplete
 * mirrors the same argument tree position by position.
 */
package xyz.telsaza.crateloot.plugin.command;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import xyz.telsaza.crateloot.api.model.KeyGrantResult;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;
import xyz.telsaza.crateloot.plugin.compat.CompatibilityDiagnostics;
import xyz.telsaza.crateloot.plugin.model.PendingKeyGrant;

public final class CrateLootCommand implements CommandExecutor, TabCompleter {
    private final CrateLootPlugin plugin;

    public CrateLootCommand(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission gate runs before any argument is read, so it covers every subcommand,
        // including the bare status view.
        if (!sender.hasPermission("crateloot.admin")) {
            plugin.sendLang(sender, "general.no-permission");
            return true;
        }

        // A bare command with no arguments falls through to the status view. Each line is a lang
        // key filled with one live counter or flag read from the plugin.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            plugin.sendLang(sender, "status.header");
            plugin.sendLang(sender, "status.crates", Map.of("count", plugin.getCrateService().getCrates().size()));
            plugin.sendLang(sender, "status.keys", Map.of("count", plugin.getKeyCount()));
            plugin.sendLang(sender, "status.pending", Map.of("count", plugin.getPendingKeyGrantCount()));
            plugin.sendLang(sender, "status.placements", Map.of("count", plugin.getBoundPlacementCount()));
            plugin.sendLang(sender, "status.vote-provider", Map.of("provider", plugin.getVoteIntegrationConfig().provider()));
            plugin.sendLang(sender, "status.vote-bridge", Map.of("active", plugin.isVotifierBridgeActive()));
            plugin.sendLang(sender, "status.vault-enabled", Map.of("enabled", plugin.isVaultEnabled()));
            plugin.sendLang(sender, "status.vault-economy", Map.of("active", plugin.isVaultEconomyActive()));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            plugin.reloadPluginData();
            plugin.sendLang(sender, "general.reload-success");
            return true;
        }

        if (args[0].equalsIgnoreCase("bind")) {
            // Binding needs a Player because the crate is bound to the container that player is
            // targeting. The console gets a notice instead.
            if (!(sender instanceof Player player)) {
                plugin.getTextFormatter().send(sender, "&#FFAA00Only players can bind crates to targeted containers.");
                return true;
            }
            if (args.length < 2) {
                plugin.getTextFormatter().send(sender, "&eUsage: /" + label + " bind <crate-id>");
                return true;
            }
            // bindCrate signals failures such as an unknown crate id or no targeted container by
            // throwing IllegalArgumentException. Its message is shown with a colour prefix rather
            // than a lang key.
            try {
                plugin.bindCrate(player, args[1]);
                plugin.getTextFormatter().send(sender, "&#55FF7FBound crate &f" + args[1] + " &#55FF7Fto the targeted container.");
            } catch (IllegalArgumentException exception) {
                plugin.getTextFormatter().send(sender, "&#FF5555" + exception.getMessage());
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("unbind")) {
            if (!(sender instanceof Player player)) {
                plugin.getTextFormatter().send(sender, "&#FFAA00Only players can unbind targeted containers.");
                return true;
            }
            try {
                // A false return means the targeted container had no binding, which is reported as
                // a warning and not as an error.
                boolean removed = plugin.unbindCrate(player);
                if (removed) {
                    plugin.getTextFormatter().send(sender, "&#55FF7FTargeted container unbound from its crate.");
                } else {
                    plugin.getTextFormatter().send(sender, "&#FFAA00No crate binding exists for that container.");
                }
            } catch (IllegalArgumentException exception) {
                plugin.getTextFormatter().send(sender, "&#FF5555" + exception.getMessage());
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("key")) {
            return handleKeySubcommand(sender, label, args);
        }

        if (args[0].equalsIgnoreCase("compat")) {
            return handleCompatibilityReport(sender);
        }

        if (args[0].equalsIgnoreCase("vote")) {
            return handleVoteSubcommand(sender, label, args);
        }

        // Any unrecognised first argument ends here and shows the root usage with the label the
        // sender actually typed.
        plugin.sendLang(sender, "general.root-usage", Map.of("label", label));
        return true;
    }

    /**
     * Dispatches the second argument. Exceptions from the mock and pending handlers are caught
     * here, including IllegalStateException, and their messages are sent as-is because they are
     * already formatted.
     */
    private boolean handleVoteSubcommand(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            plugin.sendLang(sender, "vote.root-usage", Map.of("label", label));
            return true;
        }

        try {
            return switch (args[1].toLowerCase()) {
                case "mock" -> handleVoteMock(sender, label, args);
                case "pending" -> handlePendingVoteSubcommand(sender, label, args);
                default -> {
                    plugin.sendLang(sender, "vote.root-usage", Map.of("label", label));
                    yield true;
                }
            };
        } catch (IllegalArgumentException | IllegalStateException exception) {
            plugin.getTextFormatter().send(sender, exception.getMessage());
            return true;
        }
    }

    /**
     * Expects "vote mock <player> <service>". args[2] and args[3] go straight to simulateVote, and
     * each field of the returned KeyGrantResult is printed, followed by any notes.
     */
    private boolean handleVoteMock(CommandSender sender, String label, String[] args) {
        if (args.length < 4) {
            plugin.sendLang(sender, "vote.mock.usage", Map.of("label", label));
            return true;
        }

        KeyGrantResult result = plugin.simulateVote(args[2], args[3]);
        plugin.sendLang(sender, "vote.mock.header", Map.of("player", args[2], "service", args[3]));
        plugin.sendLang(sender, "vote.mock.key", Map.of("key", result.keyId()));
        plugin.sendLang(sender, "vote.mock.amount", Map.of("amount", result.amount()));
        plugin.sendLang(sender, "vote.mock.delivered", Map.of("value", result.deliveredImmediately()));
        plugin.sendLang(sender, "vote.mock.queued", Map.of("value", result.queuedForLater()));
        for (String note : result.notes()) {
            plugin.sendLang(sender, "interaction.note", Map.of("note", note));
        }
        return true;
    }

    /**
     * Handles the third argument under "vote pending". Nothing is caught here, so a throw from
     * retry reaches the catch in handleVoteSubcommand.
     */
    private boolean handlePendingVoteSubcommand(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            plugin.sendLang(sender, "vote.pending.usage", Map.of("label", label));
            return true;
        }

        return switch (args[2].toLowerCase()) {
            case "list" -> handlePendingVoteList(sender);
            case "retry" -> handlePendingVoteRetry(sender, label, args);
            case "clear" -> handlePendingVoteClear(sender, label, args);
            default -> {
                plugin.sendLang(sender, "vote.pending.usage", Map.of("label", label));
                yield true;
            }
        };
    }

    private boolean handlePendingVoteList(CommandSender sender) {
        // The grants are copied into a list once, so the header count and the entries printed
        // below come from the same snapshot.
        List<PendingKeyGrant> grants = plugin.getPendingKeyGrants().stream().toList();
        plugin.sendLang(sender, "vote.pending.header", Map.of("count", grants.size()));
        if (grants.isEmpty()) {
            plugin.sendLang(sender, "vote.pending.empty");
            return true;
        }

        for (PendingKeyGrant grant : grants) {
            OfflinePlayer player = plugin.getServer().getOfflinePlayer(grant.playerId());
            // getName() can be null for a player the server has never seen, so the UUID string
            // stands in for the name in that case.
            String name = player.getName() != null ? player.getName() : grant.playerId().toString();
            plugin.sendLang(sender, "vote.pending.entry", Map.of(
                    "name", name,
                    "amount", grant.amount(),
                    "key", grant.keyId()));
        }
        return true;
    }

    private boolean handlePendingVoteRetry(CommandSender sender, String label, String[] args) {
        if (args.length < 4) {
            plugin.sendLang(sender, "vote.pending.retry-usage", Map.of("label", label));
            return true;
        }

        // Retry needs the exact name of an online player. A null lookup throws, and
        // handleVoteSubcommand turns that into a message to the sender.
        Player target = plugin.getServer().getPlayerExact(args[3]);
        if (target == null) {
            throw new IllegalArgumentException(plugin.lang("vote.pending.retry-player-online", Map.of("player", args[3])));
        }

        // delivered is the count reported by deliverPendingKeys and is echoed back under the
        // player's proper name.
        int delivered = plugin.deliverPendingKeys(target);
        plugin.sendLang(sender, "vote.pending.retry-result", Map.of(
                "player", target.getName(),
                "amount", delivered));
        return true;
    }

    private boolean handlePendingVoteClear(CommandSender sender, String label, String[] args) {
        if (args.length < 4) {
            plugin.sendLang(sender, "vote.pending.clear-usage", Map.of("label", label));
            return true;
        }

        // Lookup by name so that queued grants of offline players can be cleared. Grants are
        // removed by UUID, while the reply echoes the name as it was typed.
        OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[3]);
        int removed = plugin.clearPendingKeyGrants(target.getUniqueId());
        plugin.sendLang(sender, "vote.pending.clear-result", Map.of("amount", removed, "player", args[3]));
        return true;
    }

    /**
     * Every check line is printed first. After that comes either the clean notice or a header
     * followed by each warning.
     */
    private boolean handleCompatibilityReport(CommandSender sender) {
        CompatibilityDiagnostics.CompatibilityReport report = plugin.collectCompatibilityReport();
        plugin.sendLang(sender, "compat.header");
        for (String check : report.checks()) {
            plugin.sendLang(sender, "compat.line", Map.of("value", check));
        }

        if (report.warnings().isEmpty()) {
            plugin.sendLang(sender, "compat.clean");
        } else {
            plugin.sendLang(sender, "compat.warnings-header");
            for (String warning : report.warnings()) {
                plugin.sendLang(sender, "compat.warning-line", Map.of("value", warning));
            }
        }
        return true;
    }

    /**
     * The key handlers return void, so this method always returns true. Only
     * IllegalArgumentException is caught here, unlike the vote branch, which also catches
     * IllegalStateException.
     */
    private boolean handleKeySubcommand(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            plugin.sendLang(sender, "key.root-usage", Map.of("label", label));
            return true;
        }

        try {
            switch (args[1].toLowerCase()) {
                case "create" -> handleKeyCreate(sender, label, args);
                case "name" -> handleKeyName(sender, label, args);
                case "lore" -> handleKeyLore(sender, label, args);
                case "give" -> handleKeyGive(sender, label, args);
                case "info" -> handleKeyInfo(sender, label, args);
                case "list" -> handleKeyList(sender);
                case "delete" -> handleKeyDelete(sender, label, args);
                default -> plugin.sendLang(sender, "key.root-usage", Map.of("label", label));
            }
        } catch (IllegalArgumentException exception) {
            plugin.getTextFormatter().send(sender, exception.getMessage());
        }
        return true;
    }

    private void handleKeyCreate(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.sendLang(sender, "key.create.players-only");
            return;
        }
        if (args.length < 3) {
            plugin.sendLang(sender, "key.create.usage", Map.of("label", label));
            return;
        }

        // The new key definition is built from whatever item the player holds in the main hand,
        // under the id given in args[2].
        plugin.createKeyDefinition(args[2], player.getInventory().getItemInMainHand());
        plugin.sendLang(sender, "key.create.success", Map.of("id", args[2]));
    }

    private void handleKeyName(CommandSender sender, String label, String[] args) {
        if (args.length < 4) {
            plugin.sendLang(sender, "key.name.usage", Map.of("label", label));
            return;
        }

        // Everything after the key id forms the name. For example, "key name vote &aVote Key"
        // gives the display name "&aVote Key".
        String displayName = joinArgs(args, 3);
        plugin.updateKeyDisplayName(args[2], displayName);
        plugin.sendLang(sender, "key.name.success", Map.of("id", args[2]));
    }

    private void handleKeyLore(CommandSender sender, String label, String[] args) {
        if (args.length < 4) {
            plugin.sendLang(sender, "key.lore.usage", Map.of("label", label));
            return;
        }

        // Lore lines are separated by '|'; blank lines are dropped
        List<String> loreLines = List.of(joinArgs(args, 3).split("\\|")).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .toList();
        // For example, "First | | Second" splits into "First ", " " and " Second". After trimming,
        // the blank middle entry is dropped, leaving two lore lines.
        plugin.updateKeyLore(args[2], loreLines);
        plugin.sendLang(sender, "key.lore.success", Map.of("id", args[2]));
    }

    private void handleKeyGive(CommandSender sender, String label, String[] args) {
        // Argument order is "key give <player> <key-id> <amount>". Any extra arguments after the
        // amount are ignored.
        if (args.length < 5) {
            plugin.sendLang(sender, "key.give.usage", Map.of("label", label));
            return;
        }

        Player target = plugin.getServer().getPlayerExact(args[2]);
        if (target == null) {
            throw new IllegalArgumentException(plugin.lang("key.give.player-offline", Map.of("player", args[2])));
        }

        // The amount is parsed and validated before giveKey is called, so a bad amount aborts the
        // command before any key is handed out.
        int amount = parsePositiveAmount(args[4]);
        plugin.giveKey(target, args[3], amount);
        plugin.sendLang(sender, "key.give.success", Map.of("amount", amount, "id", args[3], "player", target.getName()));
    }

    private void handleKeyInfo(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            plugin.sendLang(sender, "key.info.usage", Map.of("label", label));
            return;
        }

        // An unknown id sends a single notice. A known id prints its material, display name and
        // lore.
        plugin.getKeyService().getKey(args[2]).ifPresentOrElse(keyDefinition -> {
            plugin.sendLang(sender, "key.info.header", Map.of("id", keyDefinition.id()));
            plugin.sendLang(sender, "key.info.material", Map.of("material", keyDefinition.materialKey()));
            plugin.sendLang(sender, "key.info.display", Map.of("display", keyDefinition.displayName()));
            // Lore lines are joined into one line with a dark separator. An empty lore list shows
            // the localized placeholder text instead.
            String lorePreview = keyDefinition.lore().isEmpty() ? plugin.lang("key.info.lore-empty")
                    : keyDefinition.lore().stream().collect(Collectors.joining(" &8| &r"));
            plugin.sendLang(sender, "key.info.lore", Map.of("lore", lorePreview));
        }, () -> plugin.sendLang(sender, "key.info.unknown", Map.of("id", args[2])));
    }

    private void handleKeyList(CommandSender sender) {
        // The ids are sorted so the listing comes out in the same order every time, whatever order
        // getKeys() returns them in.
        List<String> keyIds = plugin.getKeyService().getKeys().stream()
                .map(key -> key.id())
                .sorted()
                .toList();
        plugin.sendLang(sender, "key.list.header", Map.of("count", keyIds.size()));
        if (keyIds.isEmpty()) {
            plugin.sendLang(sender, "key.list.empty");
            return;
        }
        for (String keyId : keyIds) {
            plugin.sendLang(sender, "key.list.entry", Map.of("id", keyId));
        }
    }

    private void handleKeyDelete(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            plugin.sendLang(sender, "key.delete.usage", Map.of("label", label));
            return;
        }

        // A false return means there was no key with that id, which gets its own message instead
        // of an error.
        boolean removed = plugin.deleteKeyDefinition(args[2]);
        if (removed) {
            plugin.sendLang(sender, "key.delete.success", Map.of("id", args[2]));
        } else {
            plugin.sendLang(sender, "key.delete.unknown", Map.of("id", args[2]));
        }
    }

    /**
     * Converts the give amount. "abc" or a value beyond int range such as "99999999999" fails
     * parseInt and reports invalid-amount, while "0" or "-3" parse but report non-positive-amount.
     * Both cases throw for handleKeySubcommand to catch.
     */
    private int parsePositiveAmount(String rawAmount) {
        final int amount;
        try {
            amount = Integer.parseInt(rawAmount);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(plugin.lang("key.give.invalid-amount"));
        }
        if (amount <= 0) {
            throw new IllegalArgumentException(plugin.lang("key.give.non-positive-amount"));
        }
        return amount;
    }

    /**
     * Joins args from startIndex to the end with single spaces. Callers check the length first, so
     * at least one word is always present.
     */
    private String joinArgs(String[] args, int startIndex) {
        return String.join(" ", Arrays.copyOfRange(args, startIndex, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Each level returns only the fixed options that start with the lowercased text typed so
        // far, so "K" suggests "key".
        if (args.length == 1) {
            return List.of("status", "reload", "bind", "unbind", "key", "compat", "vote").stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("vote")) {
            return List.of("mock", "pending").stream()
                    .filter(option -> option.startsWith(args[1].toLowerCase()))
                    .toList();
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("vote") && args[1].equalsIgnoreCase("pending")) {
            return List.of("list", "retry", "clear").stream()
                    .filter(option -> option.startsWith(args[2].toLowerCase()))
                    .toList();
        }

        // Suggests crate ids matching the partial crate id, sorted after filtering.
        if (args.length == 2 && args[0].equalsIgnoreCase("bind")) {
            return plugin.getCrateService().getCrates().stream()
                    .map(crate -> crate.id())
                    .filter(option -> option.startsWith(args[1].toLowerCase()))
                    .sorted()
                    .toList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("key")) {
            return List.of("create", "name", "lore", "give", "info", "list", "delete").stream()
                    .filter(option -> option.startsWith(args[1].toLowerCase()))
                    .toList();
        }

        // These subcommands take the key id as their third argument. For give, the key id is the
        // fourth argument because the player comes first, so give has its own branch below.
        if (args.length == 3 && args[0].equalsIgnoreCase("key") && List.of("name", "lore", "info", "delete").contains(args[1].toLowerCase())) {
            return plugin.getKeyService().getKeys().stream()
                    .map(key -> key.id())
                    .filter(option -> option.startsWith(args[2].toLowerCase()))
                    .sorted()
                    .toList();
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("key") && args[1].equalsIgnoreCase("give")) {
            return plugin.getKeyService().getKeys().stream()
                    .map(key -> key.id())
                    .filter(option -> option.startsWith(args[3].toLowerCase()))
                    .sorted()
                    .toList();
        }

        // Returning an empty list rather than null means Bukkit adds no default player-name
        // suggestions for positions that are not handled above.
        return List.of();
    }
}
