/*
 * Bootstraps and runs a Bukkit crate plugin: on enable it copies bundled default files into the
 * data folder, builds the configuration loader, file repositories and services, and registers them
 * with the server services manager. It then hooks up the command, event listeners and optional
 * Votifier, Vault and Towny integrations, and the other plugin classes call back into it for
 * language text, key handling, preview GUIs and crate opening. Opening a bound crate checks the
 * held key, takes a per-player and per-location guard, optionally takes one key, rolls through the
 * crate service, delivers the reward through a provider chosen by reward type, and refunds the key
 * when nothing is delivered. reloadPluginData rereads configuration into the same service objects,
 * so enable must have run first.
 */
package xyz.telsaza.crateloot.plugin;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.telsaza.crateloot.api.model.BoundCrate;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.CrateLocation;
import xyz.telsaza.crateloot.api.model.KeyGrantResult;
import xyz.telsaza.crateloot.api.model.OpenRequest;
import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.PreviewEntry;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.service.CrateService;
import xyz.telsaza.crateloot.api.service.IntegrationRegistry;
import xyz.telsaza.crateloot.api.service.KeyService;
import xyz.telsaza.crateloot.api.service.RollEngine;
import xyz.telsaza.crateloot.plugin.command.CrateLootCommand;
import xyz.telsaza.crateloot.plugin.compat.AdventureCompatibility;
import xyz.telsaza.crateloot.plugin.compat.BukkitCompatibility;
import xyz.telsaza.crateloot.plugin.compat.CompatibilityDiagnostics;
import xyz.telsaza.crateloot.plugin.config.HoconConfigLoader;
import xyz.telsaza.crateloot.plugin.gui.PreviewGuiConfig;
import xyz.telsaza.crateloot.plugin.gui.PreviewGuiHolder;
import xyz.telsaza.crateloot.plugin.integration.BundleRewardProvider;
import xyz.telsaza.crateloot.plugin.integration.CommandRewardProvider;
import xyz.telsaza.crateloot.plugin.integration.ItemRewardProvider;
import xyz.telsaza.crateloot.plugin.integration.KeyRewardProvider;
import xyz.telsaza.crateloot.plugin.integration.MessageRewardProvider;
import xyz.telsaza.crateloot.plugin.integration.SimpleIntegrationRegistry;
import xyz.telsaza.crateloot.plugin.integration.TownyInteractionBridge;
import xyz.telsaza.crateloot.plugin.integration.VaultEconomyProvider;
import xyz.telsaza.crateloot.plugin.integration.VoteIntegrationConfig;
import xyz.telsaza.crateloot.plugin.integration.VotifierVoteBridge;
import xyz.telsaza.crateloot.plugin.lang.LanguageService;
import xyz.telsaza.crateloot.plugin.listener.CrateInteractionListener;
import xyz.telsaza.crateloot.plugin.listener.CrateProtectionListener;
import xyz.telsaza.crateloot.plugin.listener.PendingKeyGrantListener;
import xyz.telsaza.crateloot.plugin.listener.PreviewGuiListener;
import xyz.telsaza.crateloot.plugin.model.PendingKeyGrant;
import xyz.telsaza.crateloot.plugin.repository.FileCrateRepository;
import xyz.telsaza.crateloot.plugin.repository.FileKeyRepository;
import xyz.telsaza.crateloot.plugin.repository.FilePendingKeyGrantRepository;
import xyz.telsaza.crateloot.plugin.service.SimpleCrateService;
import xyz.telsaza.crateloot.plugin.service.SimpleKeyService;
import xyz.telsaza.crateloot.plugin.service.WeightedRollEngine;
import xyz.telsaza.crateloot.plugin.text.CrateTextFormatter;

public final class CrateLootPlugin extends JavaPlugin {
    /**
     * Minimum gap between two open attempts by one player: an attempt at 1000 ms followed by one
     * at 1200 ms is refused (200 < 250), while one at 1250 ms passes.
     */
    private static final long OPEN_GUARD_WINDOW_MILLIS = 250L;
    /**
     * Turns GUI text into components, reading '&' color codes and hex colors; deserializeGuiText
     * runs the crate text formatter first, so this serializer sees the formatter's output.
     */
    private static final LegacyComponentSerializer GUI_TEXT_SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();

    private HoconConfigLoader configLoader;
    private FileCrateRepository crateRepository;
    private FileKeyRepository keyRepository;
    private FilePendingKeyGrantRepository pendingKeyGrantRepository;
    private RollEngine rollEngine;
    private CrateService crateService;
    private SimpleKeyService keyService;
    private SimpleIntegrationRegistry integrationRegistry;
    private CrateTextFormatter textFormatter;
    private LanguageService languageService;
    private BukkitCompatibility bukkitCompatibility;
    private AdventureCompatibility adventureCompatibility;
    private Map<String, PreviewGuiConfig> previewGuiConfigs = Map.of();
    private CompatibilityDiagnostics compatibilityDiagnostics;
    private VoteIntegrationConfig voteIntegrationConfig;
    private VotifierVoteBridge votifierVoteBridge;
    /**
     * Held as Object because the Vault Economy type is looked up by name; null means Vault is
     * disabled or no provider registration was found, which isVaultEconomyActive reports.
     */
    private Object vaultEconomyProvider;
    private boolean vaultEnabled;
    private boolean townyEnabled;
    /**
     * True only when Towny is enabled in config and the bridge's register call succeeded during
     * enable; reloadPluginData updates townyEnabled but leaves this flag as it was.
     */
    private boolean townyIntegrationActive;
    /**
     * Players currently inside openBoundCrate; together with activeOpenLocations it stops one
     * player opening twice at once and two players opening the same crate block together. Entries
     * are added in beginOpen and removed in endOpen.
     */
    private final Set<UUID> activeOpenPlayers = new HashSet<>();
    private final Set<CrateLocation> activeOpenLocations = new HashSet<>();
    /**
     * Time of each player's last open attempt that passed the window check, recorded by beginOpen
     * before its concurrency checks run.
     */
    private final Map<UUID, Long> lastOpenAttemptByPlayer = new HashMap<>();

    /**
     * Top-level resource folders whose bundled files are copied into the data folder on enable.
     */
    private static final List<String> DEFAULT_RESOURCE_DIRECTORIES = List.of(
            "config",
            "crates",
            "gui",
            "data"
    );

    /**
     * Runs the bootstrap steps in a fixed order: files must exist before services read
     * configuration, services must exist before they are registered and before the command and
     * listeners reach them through this plugin, and integrations read the vote config that
     * initializeServices loaded. Any IOException or runtime failure is logged and disables the
     * plugin, leaving the later steps unrun.
     */
    public void onEnable() {
        try {
            bootstrapFilesystem();
            initializeServices();
            registerServices();
            registerCommands();
            registerListeners();
            registerIntegrations();
            logCompatibilityDiagnostics();
            // The message lambda is only evaluated if INFO is logged; each count asks the
            // repositories again rather than reading a cached value.
            getLogger().info(() -> "CrateLoot bootstrap complete. Loaded "
                    + crateRepository.loadCrates().size()
                    + " crate definitions and "
                    + keyRepository.loadKeys().size()
                    + " key definitions and "
                    + crateRepository.loadBoundCrates().size()
                    + " bound placements.");
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Failed to initialize plugin filesystem.", exception);
            getServer().getPluginManager().disablePlugin(this);
        } catch (RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Failed to initialize CrateLoot services.", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    public CrateService getCrateService() {
        return crateService;
    }

    public CrateTextFormatter getTextFormatter() {
        return textFormatter;
    }

    public LanguageService getLanguageService() {
        return languageService;
    }

    public KeyService getKeyService() {
        return keyService;
    }

    public IntegrationRegistry getIntegrationRegistry() {
        return integrationRegistry;
    }

    /**
     * Collects a fresh report on each call; requireNonNull fails with the field name if called
     * before initializeServices.
     */
    public CompatibilityDiagnostics.CompatibilityReport collectCompatibilityReport() {
        return Objects.requireNonNull(compatibilityDiagnostics, "compatibilityDiagnostics").collect(this);
    }

    /**
     * The language helpers all delegate to languageService and fail fast with a
     * NullPointerException naming it if used before services exist.
     */
    public String lang(String path) {
        return Objects.requireNonNull(languageService, "languageService").raw(path);
    }

    public String lang(String path, Map<String, ?> placeholders) {
        return Objects.requireNonNull(languageService, "languageService").raw(path, placeholders);
    }

    public List<String> langList(String path, Map<String, ?> placeholders) {
        return Objects.requireNonNull(languageService, "languageService").rawList(path, placeholders);
    }

    public void sendLang(CommandSender sender, String path) {
        Objects.requireNonNull(languageService, "languageService").send(sender, path);
    }

    public void sendLang(CommandSender sender, String path, Map<String, ?> placeholders) {
        Objects.requireNonNull(languageService, "languageService").send(sender, path, placeholders);
    }

    public void sendRaw(CommandSender sender, String message) {
        Objects.requireNonNull(languageService, "languageService").sendRaw(sender, message);
    }

    public void broadcastRaw(String message) {
        // The message is formatted once and the same string goes to the console and to every
        // online player; send reads it as a Component, and formatting it again changes nothing.
        String formattedMessage = Objects.requireNonNull(languageService, "languageService").formatRaw(message);
        textFormatter.send(getServer().getConsoleSender(), formattedMessage);
        for (Player onlinePlayer : getServer().getOnlinePlayers()) {
            textFormatter.send(onlinePlayer, formattedMessage);
        }
    }

    public String getPluginVersion() {
        return getDescription().getVersion();
    }

    /**
     * The count and collection getters query their repository on every call.
     */
    public int getBoundPlacementCount() {
        return crateRepository.loadBoundCrates().size();
    }

    public int getKeyCount() {
        return keyRepository.loadKeys().size();
    }

    public int getPendingKeyGrantCount() {
        return pendingKeyGrantRepository.loadAll().size();
    }

    public Collection<PendingKeyGrant> getPendingKeyGrants() {
        return pendingKeyGrantRepository.loadAll();
    }

    public Collection<BoundCrate> getBoundCrates() {
        return crateRepository.loadBoundCrates();
    }

    public String getPreviewGuiConfigId() {
        return previewGuiConfigs.keySet().stream().sorted().findFirst().orElse("<none>");
    }

    public Collection<String> getPreviewGuiConfigIds() {
        return previewGuiConfigs.keySet().stream().sorted().toList();
    }

    public VoteIntegrationConfig getVoteIntegrationConfig() {
        return voteIntegrationConfig;
    }

    public boolean isVaultEnabled() {
        return vaultEnabled;
    }

    /**
     * Active only when registerIntegrations created a bridge whose register call succeeded; a
     * failed registration resets the field to null.
     */
    public boolean isVotifierBridgeActive() {
        return votifierVoteBridge != null;
    }

    public Object getVaultEconomyProvider() {
        return vaultEconomyProvider;
    }

    public boolean isVaultEconomyActive() {
        return vaultEconomyProvider != null;
    }

    public boolean isTownyIntegrationActive() {
        return townyIntegrationActive;
    }

    public boolean isTownyEnabled() {
        return townyEnabled;
    }

    public Optional<BoundCrate> findBoundCrate(Block block) {
        // Bound crates are looked up by world UID and block coordinates, so the block at a bound
        // position resolves to its placement.
        return crateService.getBoundCrate(toCrateLocation(block));
    }

    public Collection<PreviewEntry> buildPreview(String crateId) {
        return crateService.buildPreview(crateId);
    }

    public void openPreviewGui(Player player, BoundCrate boundCrate) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(boundCrate, "boundCrate");
        // A bound placement whose crate id has no loaded definition is treated as an illegal state
        // rather than skipped.
        CrateDefinition crateDefinition = crateService.getCrate(boundCrate.crateId())
                .orElseThrow(() -> new IllegalStateException("Bound crate refers to missing crate definition: " + boundCrate.crateId()));
        PreviewGuiConfig config = resolvePreviewGuiConfig(crateDefinition.previewGuiId());
        // Clamps the configured rows to between one and six chest rows: rows 3 gives 27 slots,
        // rows 0 gives 9, and rows 8 (72) is capped at 54.
        int size = Math.max(9, Math.min(54, config.rows() * 9));
        // The holder records which crate id this inventory previews.
        Inventory inventory = Bukkit.createInventory(
                new PreviewGuiHolder(boundCrate.crateId()),
                size,
                deserializeGuiTitle(config)
        );
        fillPreviewGui(inventory, config, crateDefinition);
        player.openInventory(inventory);
    }

    public Optional<String> readKeyId(ItemStack itemStack) {
        return keyService.readKeyId(itemStack);
    }

    /**
     * Returns an OpenResult on every non-exception path; rewardDelivered and keyConsumed are false
     * on each early exit, and the notes explain which step stopped the open.
     */
    public OpenResult openBoundCrate(
            Player player,
            BoundCrate boundCrate,
            ItemStack keyItem,
            String keyId
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(boundCrate, "boundCrate");
        Objects.requireNonNull(keyItem, "keyItem");
        Objects.requireNonNull(keyId, "keyId");

        // The held item is checked against the expected key before the guard is taken, so a
        // mismatch is not recorded as an attempt for the 250 ms window.
        if (!keyService.matchesKey(keyItem, keyId)) {
            return new OpenResult(
                    boundCrate.crateId(),
                    keyId,
                    null,
                    false,
                    false,
                    List.of(lang("open.held-key-mismatch"))
            );
        }
        // Refused when the same player tried within the guard window, already has an open in
        // progress, or the crate location is busy; no endOpen is needed here because beginOpen
        // undoes its own partial reservation.
        if (!beginOpen(player.getUniqueId(), boundCrate.location())) {
            return new OpenResult(
                    boundCrate.crateId(),
                    keyId,
                    null,
                    false,
                    false,
                    List.of(lang("open.wait"))
            );
        }

        // From here on the finally block always releases the player and location guard, on every
        // early return and on exceptions.
        try {
            CrateDefinition crateDefinition = crateService.getCrate(boundCrate.crateId())
                    .orElseThrow(() -> new IllegalStateException("Bound crate refers to missing crate definition: " + boundCrate.crateId()));
            boolean reservedKey = false;
            List<String> transactionNotes = new ArrayList<>();
            // Keys are only taken when the crate definition asks for it; otherwise reservedKey
            // stays false and the result never reports a consumed key.
            if (crateDefinition.consumeKeyOnSuccess()) {
                // The key is taken before rolling, and the later refund paths give one back
                // through keyService when the roll or the delivery fails.
                reservedKey = keyService.consumeSingleKey(keyItem);
                if (!reservedKey) {
                    return new OpenResult(
                            boundCrate.crateId(),
                            keyId,
                            null,
                            false,
                            false,
                            List.of(lang("open.reserve-failed"))
                    );
                }
                transactionNotes.add(lang("open.key-reserved"));
            }

            // The crate service performs the roll; a null rewardId means no reward was selected
            // and is handled as a failed open.
            OpenResult baseResult = crateService.open(new OpenRequest(
                    player.getUniqueId(),
                    boundCrate.crateId(),
                    keyId,
                    boundCrate.location()
            ));
            if (baseResult.rewardId() == null) {
                // Refunds only when a key was actually taken in this call, so crates that keep
                // keys never hand out extra keys.
                if (reservedKey) {
                    keyService.refundSingleKey(player, keyId);
                    transactionNotes.add(lang("open.refund-incomplete"));
                }
                // The service's own notes come first, followed by the reservation and refund notes
                // added here.
                List<String> notes = new ArrayList<>(baseResult.executionNotes());
                notes.addAll(transactionNotes);
                return new OpenResult(
                        baseResult.crateId(),
                        baseResult.keyId(),
                        null,
                        false,
                        false,
                        List.copyOf(notes)
                );
            }

            // The rolled id is matched back to the definition's RewardEntry by exact id; the first
            // match wins if ids repeat, and no match means the service and definition disagree.
            RewardEntry rewardEntry = crateDefinition.rewards().stream()
                    .filter(reward -> reward.id().equals(baseResult.rewardId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Selected reward is missing from crate definition: " + baseResult.rewardId()));
            DeliveryResult deliveryResult = deliverReward(player, rewardEntry);

            List<String> notes = new ArrayList<>(baseResult.executionNotes());
            notes.addAll(transactionNotes);
            notes.addAll(deliveryResult.notes());
            // Example: key reserved and delivered gives keyConsumed true with a consumed note; key
            // reserved but not delivered triggers a refund and false; no reservation always gives
            // false.
            boolean keyConsumed = reservedKey && deliveryResult.delivered();

            if (!deliveryResult.delivered() && reservedKey) {
                keyService.refundSingleKey(player, keyId);
                notes.add(lang("open.refund-delivery-failed"));
                keyConsumed = false;
            } else if (keyConsumed) {
                notes.add(lang("open.key-consumed"));
            }

            // rewardDelivered reflects delivery, not the roll, so a rolled but undelivered reward
            // still carries its rewardId.
            return new OpenResult(
                    baseResult.crateId(),
                    baseResult.keyId(),
                    baseResult.rewardId(),
                    deliveryResult.delivered(),
                    keyConsumed,
                    List.copyOf(notes)
            );
        } finally {
            endOpen(player.getUniqueId(), boundCrate.location());
        }
    }

    /**
     * Rereads config, language, crate, key and pending grant data into the existing objects, then
     * reruns the Vault lookup; the vote bridge, Towny bridge, listeners and registered services
     * created on enable are kept as they are.
     */
    public void reloadPluginData() {
        voteIntegrationConfig = configLoader.loadVoteIntegrationConfig();
        vaultEnabled = configLoader.loadVaultEnabled();
        townyEnabled = configLoader.loadTownyEnabled();
        previewGuiConfigs = configLoader.loadPreviewGuis();
        languageService.reload();
        crateRepository.reload();
        keyRepository.reload();
        pendingKeyGrantRepository.reload();
        initializeVaultIntegration();
    }

    public void createKeyDefinition(String keyId, ItemStack sourceItem) {
        keyService.createKeyDefinition(keyId, sourceItem);
    }

    public void updateKeyDisplayName(String keyId, String displayName) {
        keyService.updateDisplayName(keyId, displayName);
    }

    public void updateKeyLore(String keyId, List<String> loreLines) {
        keyService.updateLore(keyId, loreLines);
    }

    public void giveKey(Player player, String keyId, int amount) {
        keyService.giveKey(player, keyId, amount);
    }

    public int deliverPendingKeys(Player player) {
        return keyService.deliverPendingKeys(player);
    }

    /**
     * The player id must be non-null; the count comes straight from the repository.
     */
    public int clearPendingKeyGrants(UUID playerId) {
        return pendingKeyGrantRepository.clearPlayerGrants(Objects.requireNonNull(playerId, "playerId"));
    }

    /**
     * Accepts the same two provider names as registerIntegrations, ignoring case, but does not
     * check the enabled flag; without a registered bridge it builds a new one for this call
     * without calling register.
     */
    public KeyGrantResult simulateVote(String username, String serviceName) {
        if (!"nuvotifier".equalsIgnoreCase(voteIntegrationConfig.provider())
                && !"votifier".equalsIgnoreCase(voteIntegrationConfig.provider())) {
            throw new IllegalStateException(lang("vote.mock.unsupported-provider"));
        }
        VotifierVoteBridge bridge = votifierVoteBridge != null
                ? votifierVoteBridge
                : new VotifierVoteBridge(this, voteIntegrationConfig);
        return bridge.processVote(username, serviceName);
    }

    public boolean deleteKeyDefinition(String keyId) {
        // The id is trimmed and lower-cased with the root locale, so " Gold " is checked as
        // "gold"; crate key ids are compared with exact equality against that form.
        String normalizedKeyId = Objects.requireNonNull(keyId, "keyId").trim().toLowerCase(Locale.ROOT);
        List<String> dependentCrates = crateService.getCrates().stream()
                .filter(crate -> crate.keyId().equals(normalizedKeyId))
                .map(crate -> crate.id())
                .sorted()
                .toList();
        // Deletion is refused while any crate still names the key, and the error lists those crate
        // ids in sorted order.
        if (!dependentCrates.isEmpty()) {
            throw new IllegalArgumentException(lang("key.delete.in-use", Map.of(
                    "id", normalizedKeyId,
                    "crates", String.join(", ", dependentCrates)
            )));
        }
        return keyService.deleteKeyDefinition(normalizedKeyId);
    }

    public BoundCrate bindCrate(Player player, String crateId) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(crateId, "crateId");
        // The crate id is checked against the repository before the player's target is read, so an
        // unknown id fails without looking at the world.
        if (crateRepository.findCrate(crateId).isEmpty()) {
            throw new IllegalArgumentException("Unknown crate id: " + crateId);
        }

        Block targetBlock = requireTargetContainer(player);
        // Stores the block's material name alongside the location at bind time.
        BoundCrate boundCrate = new BoundCrate(
                crateId,
                toCrateLocation(targetBlock),
                targetBlock.getType().name()
        );
        crateRepository.saveBoundCrate(boundCrate);
        return boundCrate;
    }

    public boolean unbindCrate(Player player) {
        Objects.requireNonNull(player, "player");
        Block targetBlock = requireTargetContainer(player);
        // Returns the repository's removal result for the targeted block's location.
        return crateRepository.removeBoundCrate(toCrateLocation(targetBlock));
    }

    /**
     * Creates the four directories explicitly so they exist even when the jar bundles nothing
     * under a folder.
     */
    private void bootstrapFilesystem() throws IOException {
        Path dataFolder = getDataFolder().toPath();
        Files.createDirectories(dataFolder.resolve("config"));
        Files.createDirectories(dataFolder.resolve("crates"));
        Files.createDirectories(dataFolder.resolve("gui"));
        Files.createDirectories(dataFolder.resolve("data"));

        for (String resourceDirectory : DEFAULT_RESOURCE_DIRECTORIES) {
            copyBundledResources(resourceDirectory, dataFolder);
        }
    }

    private void copyBundledResources(String resourceDirectory, Path dataFolder) throws IOException {
        for (String resourcePath : listBundledResources(resourceDirectory)) {
            Path targetPath = dataFolder.resolve(resourcePath);
            // Existing files are never overwritten, so edits made in the data folder survive
            // restarts; saveResource is also called with replace false.
            if (Files.notExists(targetPath)) {
                saveResource(resourcePath, false);
            }
        }
    }

    /**
     * Lists regular files under a bundled folder as sorted, slash-separated paths relative to the
     * resource root, for both directory and jar class loading; any other URL protocol logs a
     * warning and yields no files.
     */
    private List<String> listBundledResources(String resourceDirectory) throws IOException {
        URL resourceUrl = getClassLoader().getResource(resourceDirectory);
        if (resourceUrl == null) {
            return List.of();
        }

        if ("file".equalsIgnoreCase(resourceUrl.getProtocol())) {
            // Walks the folder on disk and rebuilds each path as folder + "/" + relative path,
            // converting backslashes so Windows paths match resource names.
            try (Stream<Path> pathStream = Files.walk(Path.of(resourceUrl.toURI()))) {
                Path basePath = Path.of(resourceUrl.toURI());
                return pathStream
                        .filter(Files::isRegularFile)
                        .map(basePath::relativize)
                        .map(path -> resourceDirectory + "/" + path.toString().replace('\\', '/'))
                        .sorted()
                        .toList();
            } catch (URISyntaxException exception) {
                throw new IOException("Failed to resolve bundled resource directory: " + resourceDirectory, exception);
            }
        }

        if ("jar".equalsIgnoreCase(resourceUrl.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) resourceUrl.openConnection();
            try (JarFile jarFile = connection.getJarFile()) {
                // getEntryName gives the folder's name inside the jar; entries ending in '/' are
                // directories and are skipped, and the trailing slash in the prefix keeps a folder
                // such as crates2 from matching crates.
                String entryPrefix = connection.getEntryName();
                return jarFile.stream()
                        .map(ZipEntry::getName)
                        .filter(name -> !name.endsWith("/"))
                        .filter(name -> name.startsWith(entryPrefix + "/"))
                        .sorted()
                        .toList();
            }
        }

        getLogger().warning(() -> "Unsupported resource protocol '" + resourceUrl.getProtocol()
                + "' while scanning bundled directory '" + resourceDirectory + "'.");
        return List.of();
    }

    /**
     * Order matters: the language service needs the formatter and config loader, each repository
     * is reloaded before the services that read it are built, and the integration registry must
     * exist before initializeVaultIntegration adds the economy provider to it.
     */
    private void initializeServices() {
        this.textFormatter = new CrateTextFormatter();
        this.compatibilityDiagnostics = new CompatibilityDiagnostics();
        this.configLoader = new HoconConfigLoader(getDataFolder().toPath());
        this.languageService = new LanguageService(configLoader, textFormatter);
        this.bukkitCompatibility = new BukkitCompatibility(this);
        this.adventureCompatibility = new AdventureCompatibility();
        this.voteIntegrationConfig = configLoader.loadVoteIntegrationConfig();
        this.vaultEnabled = configLoader.loadVaultEnabled();
        this.townyEnabled = configLoader.loadTownyEnabled();
        this.previewGuiConfigs = configLoader.loadPreviewGuis();
        this.crateRepository = new FileCrateRepository(configLoader);
        this.crateRepository.reload();
        this.keyRepository = new FileKeyRepository(configLoader);
        this.keyRepository.reload();
        this.pendingKeyGrantRepository = new FilePendingKeyGrantRepository(configLoader);
        this.pendingKeyGrantRepository.reload();
        this.rollEngine = new WeightedRollEngine();
        this.crateService = new SimpleCrateService(this, crateRepository, rollEngine);
        this.keyService = new SimpleKeyService(this, keyRepository, pendingKeyGrantRepository);
        this.integrationRegistry = new SimpleIntegrationRegistry();
        // Reward providers are keyed by the reward type string; deliverConfiguredReward looks them
        // up by RewardEntry.type().
        this.integrationRegistry.registerRewardProvider("item", new ItemRewardProvider(this));
        this.integrationRegistry.registerRewardProvider("key", new KeyRewardProvider(this));
        this.integrationRegistry.registerRewardProvider("command", new CommandRewardProvider(this));
        this.integrationRegistry.registerRewardProvider("message", new MessageRewardProvider(this));
        this.integrationRegistry.registerRewardProvider("bundle", new BundleRewardProvider(this));
        initializeVaultIntegration();
    }

    private void registerServices() {
        // Exposes the API services to other plugins at normal priority.
        getServer().getServicesManager().register(CrateService.class, crateService, this, ServicePriority.Normal);
        getServer().getServicesManager().register(KeyService.class, keyService, this, ServicePriority.Normal);
        getServer().getServicesManager().register(IntegrationRegistry.class, integrationRegistry, this, ServicePriority.Normal);
        getServer().getServicesManager().register(RollEngine.class, rollEngine, this, ServicePriority.Normal);
    }

    private void registerCommands() {
        PluginCommand crateLootCommand = getCommand("crateloot");
        // A missing command entry throws, which onEnable catches as a runtime failure and then
        // disables the plugin.
        if (crateLootCommand == null) {
            throw new IllegalStateException("Command 'crateloot' is missing from plugin.yml");
        }

        CrateLootCommand executor = new CrateLootCommand(this);
        crateLootCommand.setExecutor(executor);
        crateLootCommand.setTabCompleter(executor);
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new CrateInteractionListener(this), this);
        getServer().getPluginManager().registerEvents(new CrateProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PreviewGuiListener(), this);
        getServer().getPluginManager().registerEvents(new PendingKeyGrantListener(this), this);
        // Short-circuit evaluation means the Towny bridge is only constructed when Towny is
        // enabled; its register result decides townyIntegrationActive.
        townyIntegrationActive = townyEnabled && new TownyInteractionBridge(this).register();
    }

    /**
     * Logs each check at INFO and, only when the report has warnings, each warning at WARNING.
     */
    private void logCompatibilityDiagnostics() {
        CompatibilityDiagnostics.CompatibilityReport report = Objects.requireNonNull(compatibilityDiagnostics, "compatibilityDiagnostics")
                .collect(this);
        getLogger().info("Compatibility report:");
        for (String check : report.checks()) {
            getLogger().info(() -> " - " + check);
        }
        if (report.hasWarnings()) {
            getLogger().warning("Compatibility warnings detected:");
            for (String warning : report.warnings()) {
                getLogger().warning(() -> " - " + warning);
            }
        }
    }

    private void registerIntegrations() {
        // Disabled voting or an unknown provider leaves votifierVoteBridge null, which
        // isVotifierBridgeActive reports.
        if (!voteIntegrationConfig.enabled()) {
            return;
        }
        if (!"nuvotifier".equalsIgnoreCase(voteIntegrationConfig.provider())
                && !"votifier".equalsIgnoreCase(voteIntegrationConfig.provider())) {
            getLogger().warning(() -> "Unsupported voting provider configured: " + voteIntegrationConfig.provider());
            return;
        }
        votifierVoteBridge = new VotifierVoteBridge(this, voteIntegrationConfig);
        if (!votifierVoteBridge.register()) {
            votifierVoteBridge = null;
        }
    }

    /**
     * Registers the economy reward provider whenever Vault is enabled, even when no Economy
     * registration was found, in which case only a warning is logged.
     */
    private void initializeVaultIntegration() {
        if (!vaultEnabled) {
            vaultEconomyProvider = null;
            return;
        }
        vaultEconomyProvider = resolveVaultEconomyProvider();
        integrationRegistry.registerRewardProvider("economy", new VaultEconomyProvider(this));
        if (vaultEconomyProvider == null) {
            getLogger().warning("Vault integration is enabled in config, but no Economy provider was found.");
        }
    }

    /**
     * Looks up the Economy class by name so this class never links against Vault directly; a
     * missing class or a missing registration both give null.
     */
    private Object resolveVaultEconomyProvider() {
        try {
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = getServer().getServicesManager().getRegistration(economyClass);
            return registration != null ? registration.getProvider() : null;
        } catch (ClassNotFoundException exception) {
            return null;
        }
    }

    private Block requireTargetContainer(Player player) {
        return bukkitCompatibility.requireTargetContainer(player, 6);
    }

    /**
     * Builds the position key from world UID and integer block coordinates; it identifies bound
     * crates and the busy-location guard.
     */
    private CrateLocation toCrateLocation(Block block) {
        return new CrateLocation(
                block.getWorld().getUID(),
                block.getX(),
                block.getY(),
                block.getZ()
        );
    }

    // Rejects rapid repeat attempts and concurrent opens by the same player or at the same crate.
    private boolean beginOpen(UUID playerId, CrateLocation crateLocation) {
        // Example: with a last attempt at 1000 ms, a call at 1100 ms returns false without
        // touching the active sets.
        long now = System.currentTimeMillis();
        Long lastAttempt = lastOpenAttemptByPlayer.get(playerId);
        if (lastAttempt != null && (now - lastAttempt) < OPEN_GUARD_WINDOW_MILLIS) {
            return false;
        }
        // The attempt time is recorded before the concurrency checks, so a refused concurrent
        // attempt still restarts the window.
        lastOpenAttemptByPlayer.put(playerId, now);
        if (!activeOpenPlayers.add(playerId)) {
            return false;
        }
        // If the location is busy, the player entry just added is removed again so a refusal
        // leaves no reservation behind.
        if (!activeOpenLocations.add(crateLocation)) {
            activeOpenPlayers.remove(playerId);
            return false;
        }
        return true;
    }

    /**
     * Releases both reservations; removing an absent entry does nothing, and the attempt timestamp
     * stays for the next window check.
     */
    private void endOpen(UUID playerId, CrateLocation crateLocation) {
        activeOpenPlayers.remove(playerId);
        activeOpenLocations.remove(crateLocation);
    }

    /**
     * Delivers through the provider registered for the reward's type; an unknown type yields a
     * not-delivered result with empty crate and key ids and a language note naming the type.
     */
    public OpenResult deliverConfiguredReward(UUID playerId, RewardEntry rewardEntry) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(rewardEntry, "rewardEntry");
        return integrationRegistry.getRewardProvider(rewardEntry.type())
                .map(provider -> provider.deliver(playerId, rewardEntry))
                .orElseGet(() -> new OpenResult(
                        "",
                        "",
                        rewardEntry.id(),
                        false,
                        false,
                        List.of(lang("open.unsupported-reward-type", Map.of("type", rewardEntry.type())))
                ));
    }

    /**
     * Reduces the provider's result to the delivered flag and its notes, which openBoundCrate
     * merges into its own result.
     */
    private DeliveryResult deliverReward(Player player, RewardEntry rewardEntry) {
        OpenResult result = deliverConfiguredReward(player.getUniqueId(), rewardEntry);
        return new DeliveryResult(result.rewardDelivered(), result.executionNotes());
    }

    /**
     * Counts free room slot by slot: an empty slot takes a full stack and a similar stack takes
     * its remaining room. Example: 100 items with max stack 64 against an empty slot leaves 36, a
     * similar stack of 50 then leaves 22, and another empty slot takes it below zero and returns
     * true.
     */
    private boolean canFullyFit(Inventory inventory, ItemStack itemStack) {
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(itemStack, "itemStack");

        int remaining = itemStack.getAmount();
        // The smaller of the item's and the inventory's stack limits applies.
        int maxStackSize = Math.min(itemStack.getMaxStackSize(), inventory.getMaxStackSize());

        // Only storage contents are counted; if every slot is checked without reaching zero, the
        // item does not fit.
        for (ItemStack slotItem : Objects.requireNonNull(inventory.getStorageContents(), "storageContents")) {
            if (slotItem == null || slotItem.getType().isAir()) {
                remaining -= maxStackSize;
            } else if (slotItem.isSimilar(itemStack)) {
                remaining -= Math.max(0, maxStackSize - slotItem.getAmount());
            }

            if (remaining <= 0) {
                return true;
            }
        }

        return false;
    }

    public boolean canFullyFitInventory(Inventory inventory, ItemStack itemStack) {
        return canFullyFit(inventory, itemStack);
    }

    private record DeliveryResult(boolean delivered, List<String> notes) {
    }

    private void fillPreviewGui(Inventory inventory, PreviewGuiConfig config, CrateDefinition crateDefinition) {
        // An unknown or non-item filler material falls back to black stained glass panes.
        Material fillerMaterial = Material.matchMaterial(config.fillerMaterial());
        if (fillerMaterial == null || !fillerMaterial.isItem()) {
            fillerMaterial = Material.BLACK_STAINED_GLASS_PANE;
        }
        ItemStack fillerItem = new ItemStack(fillerMaterial);
        var fillerMeta = fillerItem.getItemMeta();
        // An empty display name replaces the filler's default item name.
        fillerMeta.displayName(Component.empty());
        fillerItem.setItemMeta(fillerMeta);

        // Every slot gets the filler first; rewards then overwrite slots from 0 in definition
        // order, so slots past the reward count keep the filler.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, fillerItem);
        }

        List<RewardEntry> rewards = crateDefinition.rewards();
        // Rewards beyond the inventory size are not shown: 30 rewards in a 27-slot GUI display the
        // first 27.
        int limit = Math.min(rewards.size(), inventory.getSize());
        for (int index = 0; index < limit; index++) {
            inventory.setItem(index, createPreviewItem(rewards.get(index)));
        }
    }

    private ItemStack createPreviewItem(RewardEntry rewardEntry) {
        // The type is lower-cased with the root locale before matching; unrecognised types show as
        // plain paper.
        ItemStack itemStack = switch (rewardEntry.type().toLowerCase(Locale.ROOT)) {
            case "item" -> createItemPreviewItem(rewardEntry);
            case "key" -> createKeyPreviewItem(rewardEntry);
            case "command" -> createCommandPreviewItem(rewardEntry);
            case "message" -> createMessagePreviewItem(rewardEntry);
            case "bundle" -> createBundlePreviewItem(rewardEntry);
            default -> new ItemStack(Material.PAPER);
        };

        var itemMeta = itemStack.getItemMeta();
        // Only items without a display name get the reward id, behind a fixed color prefix, as
        // their name.
        if (!itemMeta.hasDisplayName()) {
            itemMeta.displayName(deserializeGuiText("#F7C65B" + rewardEntry.id()));
        }

        List<Component> loreComponents = new ArrayList<>();
        if (itemMeta.lore() != null) {
            loreComponents.addAll(itemMeta.lore());
        }
        // A blank line separates existing lore from the chance line and is left out when there is
        // no prior lore.
        if (!loreComponents.isEmpty()) {
            loreComponents.add(Component.empty());
        }
        // The chance line comes from the preview.chance language entry with the reward's chance
        // value as its placeholder.
        loreComponents.add(deserializeGuiText(lang(
                "preview.chance",
                Map.of("chance", rewardEntry.chance())
        )));
        itemMeta.lore(List.copyOf(loreComponents));
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    private ItemStack createItemPreviewItem(RewardEntry rewardEntry) {
        try {
            // If building the configured item throws IllegalArgumentException, the preview falls
            // back to the reward's material parameter or a chest.
            return ItemRewardProvider.createConfiguredItemStack(this, rewardEntry);
        } catch (IllegalArgumentException exception) {
            return new ItemStack(resolveConfiguredPreviewMaterial(rewardEntry));
        }
    }

    private ItemStack createCommandPreviewItem(RewardEntry rewardEntry) {
        return ItemRewardProvider.createVisualItemStack(this, rewardEntry, Material.COMMAND_BLOCK, false);
    }

    private ItemStack createMessagePreviewItem(RewardEntry rewardEntry) {
        return ItemRewardProvider.createVisualItemStack(this, rewardEntry, Material.PAPER, false);
    }

    private ItemStack createBundlePreviewItem(RewardEntry rewardEntry) {
        return ItemRewardProvider.createVisualItemStack(this, rewardEntry, Material.CHEST, false);
    }

    private Material resolveConfiguredPreviewMaterial(RewardEntry rewardEntry) {
        return resolvePreviewMaterial(rewardEntry, Material.CHEST);
    }

    /**
     * Only a String material parameter that names an item material is used; anything else gives
     * the fallback.
     */
    private Material resolvePreviewMaterial(RewardEntry rewardEntry, Material fallback) {
        Object materialParam = rewardEntry.parameters().get("material");
        Material configured = materialParam instanceof String text
                ? Material.matchMaterial(text)
                : null;
        return configured != null && configured.isItem() ? configured : fallback;
    }

    private ItemStack createKeyPreviewItem(RewardEntry rewardEntry) {
        Object keyIdParam = rewardEntry.parameters().get("key-id");
        // Missing or non-string key ids become an empty string and non-number amounts become 1;
        // amounts below 1 are then raised to 1.
        String keyId = keyIdParam instanceof String text ? text.trim() : "";
        Object amountParam = rewardEntry.parameters().get("amount");
        int amount = amountParam instanceof Number number
                ? number.intValue() : 1;
        // Unknown or empty key ids show a tripwire hook of the requested amount instead of a real
        // key item.
        if (keyId.isEmpty() || !keyService.isKnownKey(keyId)) {
            return new ItemStack(Material.TRIPWIRE_HOOK, Math.max(1, amount));
        }
        return keyService.createKeyItem(keyId, Math.max(1, amount));
    }

    private Component deserializeGuiText(String text) {
        return GUI_TEXT_SERIALIZER.deserialize(textFormatter.format(text));
    }

    private Component deserializeGuiTitle(PreviewGuiConfig config) {
        Component title = deserializeGuiText(config.title());
        // The title shadow color from the GUI config is applied on top of the deserialized title.
        return adventureCompatibility.applyGuiTitleShadow(title, config.titleShadowColor());
    }

    /**
     * Exact id match first; otherwise the alphabetically first loaded GUI is used after a warning,
     * and an empty map throws.
     */
    private PreviewGuiConfig resolvePreviewGuiConfig(String guiId) {
        PreviewGuiConfig config = previewGuiConfigs.get(guiId);
        if (config != null) {
            return config;
        }
        // The warning is skipped when no GUIs exist, since the lookup below then throws anyway.
        if (!previewGuiConfigs.isEmpty()) {
            getLogger().warning(() -> "Preview GUI id '" + guiId
                    + "' was not found. Falling back to the first available preview GUI. Known ids: "
                    + String.join(", ", previewGuiConfigs.keySet().stream().sorted().toList()));
        }
        return previewGuiConfigs.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No preview GUI configurations are loaded."));
    }

}
