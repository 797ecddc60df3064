/*
 * Builds a text report on server API support and on the consistency of the plugin's loaded
 * configuration, for display to administrators. The no-argument collect probes the server through
 * reflection for each API method the plugin relies on. The plugin-aware overload adds runtime
 * counts and cross-reference checks on top of that baseline. Entries go into two lists:
 * informational checks, and warnings for anything missing or dangling.
 */
package xyz.telsaza.crateloot.plugin.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import xyz.telsaza.crateloot.api.model.BoundCrate;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.KeyDefinition;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;
import xyz.telsaza.crateloot.plugin.integration.VoteIntegrationConfig;
import xyz.telsaza.crateloot.plugin.integration.VoteServiceReward;

public final class CompatibilityDiagnostics {
    /**
     * Records server identity first, then probes each method. checkMethod decides whether a
     * missing method counts as a warning.
     */
    public CompatibilityReport collect() {
        List<String> checks = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        checks.add("Server: " + Bukkit.getName());
        checks.add("Version: " + Bukkit.getVersion());
        checks.add("Bukkit: " + Bukkit.getBukkitVersion());

        checkMethod(Player.class, "getTargetBlockExact", new Class<?>[] {int.class}, true,
                "Player#getTargetBlockExact(int)", checks, warnings);
        // Marked not required, so its absence is only noted among the checks and does not count as
        // a warning.
        checkMethod(Player.class, "getTargetBlock", new Class<?>[] {Set.class, int.class}, false,
                "Player#getTargetBlock(Set,int) fallback", checks, warnings);

        checkMethod(ItemMeta.class, "displayName", new Class<?>[0], true,
                "ItemMeta#displayName()", checks, warnings);
        checkMethod(ItemMeta.class, "lore", new Class<?>[0], true,
                "ItemMeta#lore()", checks, warnings);
        checkMethod(Inventory.class, "getStorageContents", new Class<?>[0], true,
            "Inventory#getStorageContents()", checks, warnings);

        // Probes the overload that takes a Component title, which GUI creation relies on.
        checkMethod(Bukkit.class, "createInventory", new Class<?>[] {InventoryHolder.class,
                int.class, Component.class}, true, "Bukkit#createInventory(holder,size,Component)", checks, warnings);

        // The value parameter is probed as Object because PersistentDataContainer#set is generic
        // and its erased signature is matched by reflection.
        checkMethod(PersistentDataContainer.class, "set", new Class<?>[] {NamespacedKey.class,
            PersistentDataType.class, Object.class}, true, "PersistentDataContainer#set(...)", checks, warnings);
        checkMethod(PersistentDataContainer.class, "get", new Class<?>[] {NamespacedKey.class,
            PersistentDataType.class}, true, "PersistentDataContainer#get(...)", checks, warnings);

        return new CompatibilityReport(List.copyOf(checks), List.copyOf(warnings));
    }

    /**
     * The baseline is computed first and copied into mutable lists, so plugin facts and validation
     * warnings are appended after the server probes.
     */
    public CompatibilityReport collect(CrateLootPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");

        CompatibilityReport baseline = collect();
        List<String> checks = new ArrayList<>(baseline.checks());
        List<String> warnings = new ArrayList<>(baseline.warnings());

        checks.add("Plugin version: " + plugin.getPluginVersion());
        // Preview GUI ids are joined into one line, for example "main, rare".
        checks.add("Preview GUI ids: " + String.join(", ", plugin.getPreviewGuiConfigIds()));
        checks.add("Loaded crates: " + plugin.getCrateService().getCrates().size());
        checks.add("Loaded keys: " + plugin.getKeyService().getKeys().size());
        checks.add("Loaded bound placements: " + plugin.getBoundCrates().size());
        checks.add("Pending key grants: " + plugin.getPendingKeyGrantCount());
        checks.add("Voting integration provider: " + plugin.getVoteIntegrationConfig().provider());
        checks.add("Votifier bridge active: " + plugin.isVotifierBridgeActive());
        checks.add("Vault integration enabled: " + plugin.isVaultEnabled());
        checks.add("Vault economy active: " + plugin.isVaultEconomyActive());

        // Each validator only appends to the warnings list. None of them stops the report or
        // throws for a dangling reference.
        validateCrateDefinitions(plugin.getCrateService().getCrates(), plugin.getKeyService().getKeys(), plugin.getPreviewGuiConfigIds(), warnings);
        validatePlacements(plugin.getBoundCrates(), plugin.getCrateService().getCrates(), warnings);
        validateVotingConfig(plugin.getVoteIntegrationConfig(), plugin.getKeyService().getKeys(), warnings);

        // The report constructor makes unmodifiable copies, so the local mutable lists are not
        // exposed.
        return new CompatibilityReport(checks, warnings);
    }

    /**
     * Skipped entirely when voting is disabled, so stale reward ids in a disabled config produce
     * no warnings.
     */
    private void validateVotingConfig(VoteIntegrationConfig config, Collection<KeyDefinition> keys, List<String> warnings) {
        if (!config.enabled()) {
            return;
        }

        Set<String> keyIds = new HashSet<>();
        for (KeyDefinition key : keys) {
            keyIds.add(key.id());
        }

        // A null default reward is allowed, and only per-service rewards are checked then. Each
        // service gets its own warning, keyed by its service name.
        if (config.defaultReward() != null && !keyIds.contains(config.defaultReward().keyId())) {
            warnings.add("Voting default reward references missing key id '" + config.defaultReward().keyId() + "'.");
        }

        for (Map.Entry<String, VoteServiceReward> entry : config.serviceRewards().entrySet()) {
            if (!keyIds.contains(entry.getValue().keyId())) {
                warnings.add("Voting service '" + entry.getKey() + "' references missing key id '" + entry.getValue().keyId() + "'.");
            }
        }
    }

    /**
     * Flags three problems per crate: an unknown key id, an empty reward list, and a preview GUI
     * id that is not among the loaded GUI configs. One crate can produce all three.
     */
    private void validateCrateDefinitions(Collection<CrateDefinition> crates, Collection<KeyDefinition> keys,
            Collection<String> previewGuiIds, List<String> warnings) {
        Set<String> keyIds = new HashSet<>();
        for (KeyDefinition key : keys) {
            keyIds.add(key.id());
        }

        // Copied into a HashSet so each crate's lookup does not scan the whole collection.
        Set<String> guiIds = new HashSet<>(previewGuiIds);
        for (CrateDefinition crate : crates) {
            if (!keyIds.contains(crate.keyId())) {
                warnings.add("Crate '" + crate.id() + "' references missing key id '" + crate.keyId() + "'.");
            }
            if (crate.rewards().isEmpty()) {
                warnings.add("Crate '" + crate.id() + "' has no rewards configured.");
            }
            if (!guiIds.contains(crate.previewGuiId())) {
                warnings.add("Crate '" + crate.id() + "' references missing preview GUI id '" + crate.previewGuiId() + "'.");
            }
        }
    }

    /**
     * Flags placements whose crate id no longer matches any loaded crate definition.
     */
    private void validatePlacements(Collection<BoundCrate> placements, Collection<CrateDefinition> crates, List<String> warnings) {
        Set<String> crateIds = new HashSet<>();
        for (CrateDefinition crate : crates) {
            crateIds.add(crate.id());
        }

        for (BoundCrate placement : placements) {
            if (!crateIds.contains(placement.crateId())) {
                // The location is written as world:x,y,z, for example "w1:10,64,-3", so an admin
                // can find the orphaned placement.
                warnings.add("Bound placement at " + placement.location().worldId() + ":" + placement.location().x() + "," + placement.location().y() + "," + placement.location().z()
                        + " references missing crate id '" + placement.crateId() + "'.");
            }
        }
    }

    /**
     * Looks up only public methods, inherited ones included. On success it records the class that
     * declares the method, which can be a supertype of the class that was probed.
     */
    private void checkMethod(Class<?> type, String methodName, Class<?>[] parameterTypes, boolean required,
            String label, List<String> checks, List<String> warnings) {
        try {
            Method method = type.getMethod(methodName, parameterTypes);
            checks.add(label + ": present on " + method.getDeclaringClass().getSimpleName());
        } catch (NoSuchMethodException exception) {
            String message = label + ": missing";
            if (required) {
                warnings.add(message);
            } else {
                checks.add(message);
            }
        } catch (RuntimeException exception) {
            warnings.add(label + ": runtime inspection failed - " + exception.getMessage());
        }
    }

    /**
     * An unmodifiable snapshot of the two lists. Null lists are rejected when it is constructed.
     */
    public static final class CompatibilityReport {
        private final List<String> checks;
        private final List<String> warnings;

        public CompatibilityReport(List<String> checks, List<String> warnings) {
            this.checks = List.copyOf(Objects.requireNonNull(checks, "checks"));
            this.warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
        }

        public List<String> checks() {
            return checks;
        }

        public List<String> warnings() {
            return warnings;
        }

        /**
         * True when any required API method is missing or any configuration reference is dangling.
         */
        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }
    }
}
