/*
 * Reads and writes the plugin's HOCON files under one data folder and turns them into model
 * records. Each load method resolves a fixed relative path, parses it through parseFile, pulls
 * fields out of nested objects or object lists, and returns unmodifiable copies. When a file or
 * its top-level key is missing, the crate, placement, key, pending-grant and GUI-map loaders
 * return empty results. The lang, single preview GUI and integrations readers skip that existence
 * check. Save methods flatten records into plain maps, wrap them under one top-level key in a
 * fresh Config, render them with the shared options and overwrite the whole file.
 */
package xyz.telsaza.crateloot.plugin.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import xyz.telsaza.crateloot.api.model.BoundCrate;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.CrateLocation;
import xyz.telsaza.crateloot.api.model.KeyDefinition;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.plugin.gui.GuiTitleShadow;
import xyz.telsaza.crateloot.plugin.gui.PreviewGuiConfig;
import xyz.telsaza.crateloot.plugin.integration.VoteIntegrationConfig;
import xyz.telsaza.crateloot.plugin.integration.VoteLuckyReward;
import xyz.telsaza.crateloot.plugin.integration.VoteServiceReward;
import xyz.telsaza.crateloot.plugin.model.PendingKeyGrant;

public final class HoconConfigLoader {

    /**
     * Shared by every save method: formatted HOCON rather than JSON, with origin comments turned
     * off so values are not annotated with their source locations.
     */
    private static final ConfigRenderOptions HOCON_RENDER_OPTIONS = ConfigRenderOptions.defaults()
            .setComments(true)
            .setFormatted(true)
            .setJson(false)
            .setOriginComments(false);
    /**
     * Root against which every read and write path is resolved.
     */
    private final Path dataFolder;

    public HoconConfigLoader(final Path dataFolder) {
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
    }

    /**
     * Lists only the direct children of the crates directory, since Files.list does not recurse,
     * and keeps files ending in ".conf". Sorting makes the result order follow file names. One bad
     * file aborts the whole load.
     */
    public List<CrateDefinition> loadCrates() {
        final Path cratesDirectory = this.dataFolder.resolve("crates");
        if (Files.notExists(cratesDirectory)) {
            return List.of();
        }

        try (Stream<Path> pathStream = Files.list(cratesDirectory)) {
            return pathStream
                    .filter(path -> path.getFileName().toString().endsWith(".conf"))
                    .sorted()
                    .map(this::loadCrate)
                    .toList();
        } catch (final Exception exception) {
            // Catches Exception, so I/O errors and ConfigException from any loadCrate call surface
            // as one IllegalStateException with the cause attached.
            throw new IllegalStateException("Failed to load crate definitions.", exception);
        }
    }

    /**
     * Every placement entry must have crate-id, world-id, x, y, z and container-type, which are
     * the same keys savePlacements writes. A missing key throws ConfigException, and a malformed
     * world-id makes UUID.fromString throw IllegalArgumentException. Neither is wrapped here.
     */
    public List<BoundCrate> loadPlacements() {
        final Path placementsFile = this.dataFolder.resolve("data/placements.conf");
        if (Files.notExists(placementsFile)) {
            return List.of();
        }

        final Config config = parseFile(placementsFile);
        if (!config.hasPath("placements")) {
            return List.of();
        }

        final List<? extends Config> placementConfigs = config.getConfigList("placements");
        final List<BoundCrate> placements = new ArrayList<>(placementConfigs.size());

        for (final Config placementConfig : placementConfigs) {
            placements.add(new BoundCrate(
                    placementConfig.getString("crate-id"),
                    new CrateLocation(
                            UUID.fromString(placementConfig.getString("world-id")),
                            placementConfig.getInt("x"),
                            placementConfig.getInt("y"),
                            placementConfig.getInt("z")
                    ),
                    placementConfig.getString("container-type")
            ));
        }

        return List.copyOf(placements);
    }

    /**
     * Reads the file that saveKeys writes; id, display-name and material are required in each
     * entry.
     */
    public List<KeyDefinition> loadKeys() {
        final Path keysFile = this.dataFolder.resolve("config/keys.conf");
        if (Files.notExists(keysFile)) {
            return List.of();
        }

        final Config config = parseFile(keysFile);
        if (!config.hasPath("keys")) {
            return List.of();
        }

        final List<? extends Config> keyConfigs = config.getConfigList("keys");
        final List<KeyDefinition> keys = new ArrayList<>(keyConfigs.size());

        for (final Config keyConfig : keyConfigs) {
            // An absent lore becomes an empty list, while a lore that is present but not a list of
            // strings throws.
            final List<String> lore = keyConfig.hasPath("lore") ? keyConfig.getStringList("lore") : List.of();
            keys.add(new KeyDefinition(
                    keyConfig.getString("id"),
                    keyConfig.getString("display-name"),
                    List.copyOf(lore),
                    keyConfig.getString("material")
            ));
        }

        return List.copyOf(keys);
    }

    /**
     * Has no existence check. A missing file parses as an empty config, so getConfig("lang") then
     * throws ConfigException.Missing.
     */
    public Config loadLangConfig() {
        final Path langFile = this.dataFolder.resolve("config/lang.conf");
        final Config config = parseFile(langFile);
        return config.getConfig("lang");
    }

    /**
     * Unlike loadPreviewGuis, this path is strict: a missing field or a bad shadow color throws
     * ConfigException directly instead of skipping the file.
     */
    public PreviewGuiConfig loadPreviewGui() {
        final Path previewGuiFile = this.dataFolder.resolve("gui/preview.conf");
        return loadPreviewGui(previewGuiFile);
    }

    /**
     * A missing file parses as empty and falls into the disabled branch. Once integrations.voting
     * exists, enabled and provider are required, and the two flags default to false.
     */
    public VoteIntegrationConfig loadVoteIntegrationConfig() {
        final Path integrationsFile = this.dataFolder.resolve("config/integrations.conf");
        final Config root = parseFile(integrationsFile);

        if (!root.hasPath("integrations.voting")) {
            return VoteIntegrationConfig.disabled();
        }

        final Config config = root.getConfig("integrations.voting");
        final boolean enabled = config.getBoolean("enabled");
        final String provider = config.getString("provider");
        // Absent gives false, but a present value that is not a boolean throws.
        final boolean forwardToVoteMenu = config.hasPath("forward-to-votemenu") && config.getBoolean("forward-to-votemenu");
        final boolean allowUnknownPlayers = config.hasPath("allow-unknown-players") && config.getBoolean("allow-unknown-players");

        // Stays null when no rewards.default block exists, and it is passed on as null.
        VoteServiceReward defaultReward = null;
        if (config.hasPath("rewards.default")) {
            final Config defaultConfig = config.getConfig("rewards.default");
            defaultReward = loadVoteServiceReward(defaultConfig);
        }

        // The LinkedHashMap follows file order while it is being filled, but Map.copyOf at the end
        // gives a map with no defined iteration order.
        final Map<String, VoteServiceReward> serviceRewards = new LinkedHashMap<>();
        if (config.hasPath("rewards.services")) {
            final Config servicesConfig = config.getConfig("rewards.services");
            
            // root() exposes only the immediate children of rewards.services, and each key is one
            // service id. Every child must be an object, or getConfig throws
            // ConfigException.WrongType.
            for (final Map.Entry<String, ConfigValue> entry : servicesConfig.root().entrySet()) {
                final String serviceId = entry.getKey();
                // Service names may contain dots, so the key is quoted as a single path element.
                final Config rewardConfig = servicesConfig.getConfig(ConfigUtil.joinPath(serviceId));
                final VoteServiceReward reward = loadVoteServiceReward(rewardConfig);
                serviceRewards.put(serviceId, reward);
            }
        }

        return new VoteIntegrationConfig(enabled, provider, forwardToVoteMenu, allowUnknownPlayers, defaultReward, Map.copyOf(serviceRewards));
    }

    /**
     * Returns false when the file, the section or the key is absent. A non-boolean value throws.
     */
    public boolean loadVaultEnabled() {
        final Path integrationsFile = this.dataFolder.resolve("config/integrations.conf");
        final Config root = parseFile(integrationsFile);
        return root.hasPath("integrations.cores.vault.enabled") && root.getBoolean("integrations.cores.vault.enabled");
    }

    public boolean loadTownyEnabled() {
        final Path integrationsFile = this.dataFolder.resolve("config/integrations.conf");
        final Config root = parseFile(integrationsFile);
        return root.hasPath("integrations.cores.towny.enabled") && root.getBoolean("integrations.cores.towny.enabled");
    }

    /**
     * Mirrors savePendingKeyGrants. player-id must parse as a UUID, and key-id and amount are
     * required.
     */
    public List<PendingKeyGrant> loadPendingKeyGrants() {
        final Path grantsFile = this.dataFolder.resolve("data/pending-keys.conf");
        if (Files.notExists(grantsFile)) {
            return List.of();
        }

        final Config config = parseFile(grantsFile);
        if (!config.hasPath("pending-key-grants")) {
            return List.of();
        }

        final List<? extends Config> grantConfigs = config.getConfigList("pending-key-grants");
        final List<PendingKeyGrant> grants = new ArrayList<>(grantConfigs.size());

        for (final Config grantConfig : grantConfigs) {
            grants.add(new PendingKeyGrant(
                    UUID.fromString(grantConfig.getString("player-id")),
                    grantConfig.getString("key-id"),
                    grantConfig.getInt("amount")
            ));
        }

        return List.copyOf(grants);
    }

    /**
     * Scans every ".conf" directly under gui, including the file loadPreviewGui reads. Files that
     * lack a required key are silently skipped. Files are applied in sorted order, so a later file
     * overwrites an earlier one with the same id: if a.conf and b.conf both declare id "main",
     * b.conf's config is the one kept.
     */
    public Map<String, PreviewGuiConfig> loadPreviewGuis() {
        final Path guiDirectory = this.dataFolder.resolve("gui");
        if (Files.notExists(guiDirectory)) {
            return Map.of();
        }

        final Map<String, PreviewGuiConfig> guiConfigs = new HashMap<>();
        try (Stream<Path> pathStream = Files.list(guiDirectory)) {
            pathStream
                    .filter(path -> path.getFileName().toString().endsWith(".conf"))
                    .sorted()
                    .map(this::tryLoadPreviewGui)
                    .flatMap(Optional::stream)
                    .forEach(config -> guiConfigs.put(config.id(), config));
        } catch (final IllegalStateException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new IllegalStateException("Failed to load preview GUI definitions.", exception);
        }

        return Map.copyOf(guiConfigs);
    }

    /**
     * A missing "gui" object throws from outside the try. Presence of the four required keys
     * decides whether the file is a preview GUI at all. After that, a wrong type or a bad shadow
     * color is treated as an error, not a skip.
     */
    private Optional<PreviewGuiConfig> tryLoadPreviewGui(final Path guiFile) {
        final Config config = parseFile(guiFile).getConfig("gui");

        if (!config.hasPath("id") || !config.hasPath("title") || !config.hasPath("rows") || !config.hasPath("filler-material")) {
            return Optional.empty();
        }

        try {
            final String titleShadowColor = readTitleShadowColor(config);
            return Optional.of(new PreviewGuiConfig(
                    config.getString("id"),
                    config.getString("title"),
                    config.getInt("rows"),
                    config.getString("filler-material"),
                    titleShadowColor
            ));
        } catch (final ConfigException exception) {
            throw new IllegalStateException("Invalid preview GUI definition in file: " + guiFile.getFileName(), exception);
        }
    }

    private PreviewGuiConfig loadPreviewGui(final Path guiFile) {
        final Config config = parseFile(guiFile).getConfig("gui");
        final String titleShadowColor = readTitleShadowColor(config);
        return new PreviewGuiConfig(
                config.getString("id"),
                config.getString("title"),
                config.getInt("rows"),
                config.getString("filler-material"),
                titleShadowColor
        );
    }

    /**
     * Returns an empty string when the key is absent. Otherwise the value must be accepted by
     * GuiTitleShadow.normalize, or BadValue is thrown with the path given relative to the gui
     * block.
     */
    private String readTitleShadowColor(final Config config) {
        if (!config.hasPath("title-shadow-color")) {
            return "";
        }

        final String configuredValue = config.getString("title-shadow-color");
        return GuiTitleShadow.normalize(configuredValue)
                .orElseThrow(() -> new ConfigException.BadValue(
                        "title-shadow-color",
                        "Expected #RRGGBB, #RRGGBBAA, or 'none'"
                ));
    }

    /**
     * ConfigValueFactory.fromIterable only accepts plain values, maps and lists, so the UUID is
     * written as its string form. loadPlacements parses it back with UUID.fromString. The file is
     * rebuilt entirely from the given collection, so an empty collection writes an empty
     * placements list.
     */
    public void savePlacements(final Collection<BoundCrate> placements) {
        final Path placementsFile = this.dataFolder.resolve("data/placements.conf");
        final List<Map<String, Object>> serializedPlacements = new ArrayList<>(placements.size());

        for (final BoundCrate placement : placements) {
            final Map<String, Object> values = new LinkedHashMap<>();
            values.put("crate-id", placement.crateId());
            values.put("world-id", placement.location().worldId().toString());
            values.put("x", placement.location().x());
            values.put("y", placement.location().y());
            values.put("z", placement.location().z());
            values.put("container-type", placement.containerType());
            serializedPlacements.add(Map.copyOf(values));
        }

        final Config config = ConfigFactory.empty()
                .withValue("placements", ConfigValueFactory.fromIterable(serializedPlacements));

        try {
            // Creates the data directory on first save and does nothing if it already exists.
            Files.createDirectories(placementsFile.getParent());
            // CREATE with TRUNCATE_EXISTING replaces any previous content, and a trailing line
            // separator is added after the rendered text.
            Files.writeString(
                    placementsFile,
                    config.root().render(HOCON_RENDER_OPTIONS) + System.lineSeparator(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } catch (final IOException exception) {
            throw new IllegalStateException("Failed to save crate placements.", exception);
        }
    }

    /**
     * Rewrites config/keys.conf from the records alone, so anything hand-written there that the
     * records do not carry is not kept. The "material" key is filled from materialKey(), which is
     * the key loadKeys reads back as material.
     */
    public void saveKeys(final Collection<KeyDefinition> keys) {
        final Path keysFile = this.dataFolder.resolve("config/keys.conf");
        final List<Map<String, Object>> serializedKeys = new ArrayList<>(keys.size());

        for (final KeyDefinition keyDefinition : keys) {
            final Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", keyDefinition.id());
            values.put("material", keyDefinition.materialKey());
            values.put("display-name", keyDefinition.displayName());
            // Copied into a plain list so fromIterable can convert it.
            values.put("lore", List.copyOf(keyDefinition.lore()));
            serializedKeys.add(Map.copyOf(values));
        }

        final Config config = ConfigFactory.empty().withValue("keys", ConfigValueFactory.fromIterable(serializedKeys));

        try {
            Files.createDirectories(keysFile.getParent());
            Files.writeString(
                    keysFile,
                    config.root().render(HOCON_RENDER_OPTIONS) + System.lineSeparator(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } catch (final IOException exception) {
            throw new IllegalStateException("Failed to save key definitions.", exception);
        }
    }

    /**
     * Writes the keys that loadPendingKeyGrants expects, with playerId stored as a string so
     * UUID.fromString can parse it back.
     */
    public void savePendingKeyGrants(final Collection<PendingKeyGrant> pendingKeyGrants) {
        final Path grantsFile = this.dataFolder.resolve("data/pending-keys.conf");
        final List<Map<String, Object>> serialized = new ArrayList<>(pendingKeyGrants.size());

        for (final PendingKeyGrant grant : pendingKeyGrants) {
            final Map<String, Object> values = new LinkedHashMap<>();
            values.put("player-id", grant.playerId().toString());
            values.put("key-id", grant.keyId());
            values.put("amount", grant.amount());
            serialized.add(Map.copyOf(values));
        }

        final Config config = ConfigFactory.empty().withValue("pending-key-grants", ConfigValueFactory.fromIterable(serialized));

        try {
            Files.createDirectories(grantsFile.getParent());
            Files.writeString(
                    grantsFile,
                    config.root().render(HOCON_RENDER_OPTIONS) + System.lineSeparator(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } catch (final IOException exception) {
            throw new IllegalStateException("Failed to save pending key grants.", exception);
        }
    }

    /**
     * Every field under "crate" is required, including the rewards list. Any missing one throws
     * ConfigException, which loadCrates wraps.
     */
    private CrateDefinition loadCrate(final Path crateFile) {
        final Config config = parseFile(crateFile).getConfig("crate");
        final List<RewardEntry> rewards = loadRewardEntries(config.getConfigList("rewards"));

        return new CrateDefinition(
                config.getString("id"),
                config.getString("display-name"),
                config.getString("key-id"),
                config.getBoolean("consume-key-on-success"),
                config.getString("preview-gui-id"),
                List.copyOf(rewards)
        );
    }

    /**
     * key-id and amount are required, while lucky-rewards is optional and defaults to an empty
     * list.
     */
    private VoteServiceReward loadVoteServiceReward(final Config config) {
        return new VoteServiceReward(
                config.getString("key-id"),
                config.getInt("amount"),
                loadVoteLuckyRewards(config)
        );
    }

    /**
     * The same object is read twice. Its chance feeds the VoteLuckyReward, and loadRewardEntry
     * reads chance again along with id and type. An entry with chance = 0.1 therefore yields a
     * VoteLuckyReward of 0.1 wrapping a RewardEntry that also has 0.1.
     */
    private List<VoteLuckyReward> loadVoteLuckyRewards(final Config config) {
        if (!config.hasPath("lucky-rewards")) {
            return List.of();
        }

        final List<? extends Config> rewardConfigs = config.getConfigList("lucky-rewards");
        final List<VoteLuckyReward> luckyRewards = new ArrayList<>(rewardConfigs.size());

        for (final Config rewardConfig : rewardConfigs) {
            luckyRewards.add(new VoteLuckyReward(
                    rewardConfig.getDouble("chance"),
                    loadRewardEntry(rewardConfig)
            ));
        }

        return List.copyOf(luckyRewards);
    }

    /**
     * Keeps the file's order of rewards and returns an unmodifiable list.
     */
    private List<RewardEntry> loadRewardEntries(final List<? extends Config> rewardConfigs) {
        final List<RewardEntry> rewards = new ArrayList<>(rewardConfigs.size());

        for (final Config rewardConfig : rewardConfigs) {
            rewards.add(loadRewardEntry(rewardConfig));
        }

        return List.copyOf(rewards);
    }

    /**
     * unwrapped() turns the parameters object into plain Java values, with nested objects becoming
     * maps and arrays becoming lists. A parameter set to null would make Map.copyOf throw
     * NullPointerException.
     */
    private RewardEntry loadRewardEntry(final Config rewardConfig) {
        final Map<String, Object> parameters = new LinkedHashMap<>();

        if (rewardConfig.hasPath("parameters")) {
            parameters.putAll(rewardConfig.getConfig("parameters").root().unwrapped());
        }

        return new RewardEntry(
                rewardConfig.getString("id"),
                rewardConfig.getString("type"),
                rewardConfig.getDouble("chance"),
                Map.copyOf(parameters)
        );
    }

    /**
     * resolve() replaces ${...} substitutions, and one that cannot be resolved throws
     * ConfigException. With default parse options, a missing file yields an empty config rather
     * than an error.
     */
    private Config parseFile(final Path path) {
        return ConfigFactory.parseFile(path.toFile()).resolve();
    }
}
