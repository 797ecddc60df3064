/*
 * Manages key definitions and the physical items that stand for them, saving definitions through
 * FileKeyRepository and queuing grants that can't be delivered in FilePendingKeyGrantRepository.
 * An item counts as a key only through a string stored in its persistent data container under this
 * plugin's "key-id" NamespacedKey, which createKeyItem writes and readKeyId reads back. Key ids
 * are trimmed and lower-cased before lookup, so callers may pass mixed case. A grant goes straight
 * into an online player's inventory only when the whole amount fits. Otherwise it is stored and
 * later handed out by deliverPendingKeys.
 */
package xyz.telsaza.crateloot.plugin.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import xyz.telsaza.crateloot.api.model.KeyDefinition;
import xyz.telsaza.crateloot.api.model.KeyGrantResult;
import xyz.telsaza.crateloot.api.service.KeyService;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;
import xyz.telsaza.crateloot.plugin.model.PendingKeyGrant;
import xyz.telsaza.crateloot.plugin.repository.FileKeyRepository;
import xyz.telsaza.crateloot.plugin.repository.FilePendingKeyGrantRepository;

public final class SimpleKeyService implements KeyService {
    /**
     * Upper clamp for a single created key stack. createKeyItem never builds more than this,
     * whatever amount it is asked for.
     */
    private static final int MAX_STACK_SIZE = 64;
    /**
     * Converts between Adventure components and text using '&' colour codes with hex colours. It
     * stores item names and lore as strings and turns stored strings back into components.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();

    private final CrateLootPlugin plugin;
    private final FileKeyRepository keyRepository;
    private final FilePendingKeyGrantRepository pendingKeyGrantRepository;
    private final NamespacedKey keyIdDataKey;

    public SimpleKeyService(
            CrateLootPlugin plugin,
            FileKeyRepository keyRepository,
            FilePendingKeyGrantRepository pendingKeyGrantRepository
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.keyRepository = Objects.requireNonNull(keyRepository, "keyRepository");
        this.pendingKeyGrantRepository = Objects.requireNonNull(pendingKeyGrantRepository, "pendingKeyGrantRepository");
        // Scoped to this plugin's namespace, so the tag can't collide with another plugin's data
        // stored under the same name.
        this.keyIdDataKey = new NamespacedKey(plugin, "key-id");
    }

    @Override
    public Collection<KeyDefinition> getKeys() {
        return keyRepository.loadKeys();
    }

    @Override
    public Optional<KeyDefinition> getKey(String keyId) {
        return keyRepository.findKey(keyId);
    }

    @Override
    public boolean isKnownKey(String keyId) {
        return keyRepository.findKey(keyId).isPresent();
    }

    @Override
    public KeyGrantResult grantKey(UUID playerId, String keyId, int amount) {
        // All validation runs before any side effect. A null player throws NullPointerException. A
        // blank id, a non-positive amount or an unknown key throws IllegalArgumentException. In
        // each case nothing is given or queued.
        UUID normalizedPlayerId = Objects.requireNonNull(playerId, "playerId");
        String normalizedKeyId = normalizeKeyId(keyId);
        int normalizedAmount = normalizeGrantAmount(amount);

        requireKey(normalizedKeyId);

        // getPlayer returns null for offline players, which sends the grant to the queue.
        Player onlinePlayer = plugin.getServer().getPlayer(normalizedPlayerId);
        // Delivery is all-or-nothing: a grant that would only partly fit is queued in full rather
        // than split.
        if (onlinePlayer != null && canFullyFit(onlinePlayer, normalizedKeyId, normalizedAmount)) {
            giveKey(onlinePlayer, normalizedKeyId, normalizedAmount);
            return new KeyGrantResult(
                    normalizedKeyId,
                    normalizedAmount,
                    true,
                    false,
                    List.of(plugin.lang("key.queue.immediate", Map.of("player", onlinePlayer.getName())))
            );
        }

        // Queued grants wait in the repository until deliverPendingKeys hands them out.
        pendingKeyGrantRepository.upsert(normalizedPlayerId, normalizedKeyId, normalizedAmount);
        return new KeyGrantResult(
                normalizedKeyId,
                normalizedAmount,
                false,
                true,
                List.of(plugin.lang("key.queue.queued"))
        );
    }

    public KeyDefinition createKeyDefinition(String keyId, ItemStack sourceItem) {
        // Checks run in order: duplicate id, then a null or air item, then an item already tagged
        // as a key, then its material. Each failure throws with a localized message, and nothing
        // is saved until every check passes.
        String normalizedId = normalizeKeyId(keyId);
        if (isKnownKey(normalizedId)) {
            throw new IllegalArgumentException(plugin.lang("key.create.duplicate", Map.of("id", normalizedId)));
        }

        ItemStack normalizedSourceItem = Objects.requireNonNull(sourceItem, "sourceItem");
        if (normalizedSourceItem.getType().isAir()) {
            throw new IllegalArgumentException(plugin.lang("key.create.no-item"));
        }

        if (readKeyId(normalizedSourceItem).isPresent()) {
            throw new IllegalArgumentException(plugin.lang("key.create.already-key"));
        }

        // Passing the material through its name ensures the stored materialKey is one that
        // validateMaterial will accept again in createKeyItem.
        Material material = validateMaterial(normalizedSourceItem.getType().name());
        ItemMeta itemMeta = normalizedSourceItem.hasItemMeta() ? normalizedSourceItem.getItemMeta() : null;
        Component displayNameComponent = itemMeta != null ? itemMeta.displayName() : null;
        List<Component> loreComponents = itemMeta != null ? itemMeta.lore() : null;

        // An item without a custom name falls back to the localized default, with the normalized
        // id filling the id placeholder.
        String displayName = displayNameComponent != null
                ? LEGACY_SERIALIZER.serialize(displayNameComponent)
                : plugin.lang("key.defaults.display-name", Map.of("id", normalizedId));

        // Lore follows the same rule: stored lines are serialized with '&' codes, and missing lore
        // falls back to the localized default list.
        List<String> lore = loreComponents != null
                ? loreComponents.stream().map(LEGACY_SERIALIZER::serialize).collect(Collectors.toUnmodifiableList())
                : plugin.langList("key.defaults.lore", Map.of("id", normalizedId));

        KeyDefinition keyDefinition = new KeyDefinition(
                normalizedId,
                displayName,
                lore,
                material.name()
        );

        keyRepository.saveKey(keyDefinition);
        return keyDefinition;
    }

    public KeyDefinition updateDisplayName(String keyId, String displayName) {
        KeyDefinition existing = requireKey(keyId);
        // Records are rebuilt rather than changed in place. The new display name is stored exactly
        // as given, with no normalization.
        KeyDefinition updated = new KeyDefinition(existing.id(), displayName, existing.lore(), existing.materialKey());
        keyRepository.saveKey(updated);
        return updated;
    }

    public KeyDefinition updateLore(String keyId, List<String> loreLines) {
        KeyDefinition existing = requireKey(keyId);
        // List.copyOf takes a snapshot, so later changes to the caller's list don't reach the
        // saved definition. It throws on a null list or null elements.
        KeyDefinition updated = new KeyDefinition(existing.id(), existing.displayName(), List.copyOf(loreLines), existing.materialKey());
        keyRepository.saveKey(updated);
        return updated;
    }

    public ItemStack createKeyItem(String keyId, int amount) {
        KeyDefinition keyDefinition = requireKey(keyId);
        Material material = validateMaterial(keyDefinition.materialKey());
        // Clamps into 1..64, so 0 becomes 1 and 100 becomes 64.
        int normalizedAmount = Math.max(1, Math.min(amount, MAX_STACK_SIZE));

        ItemStack itemStack = new ItemStack(material, normalizedAmount);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.displayName(deserializeFormattedText(keyDefinition.displayName()));
        itemMeta.lore(keyDefinition.lore().stream().map(this::deserializeFormattedText).collect(Collectors.toUnmodifiableList()));
        // Paired with HIDE_ENCHANTS, the enchantment gives the item a glint without showing an
        // enchantment line.
        itemMeta.addEnchant(Enchantment.DURABILITY, 1, true);
        itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        PersistentDataContainer dataContainer = itemMeta.getPersistentDataContainer();
        // readKeyId, matchesKey and consumeSingleKey rely only on this tag; the display name and
        // lore play no part in recognising a key.
        dataContainer.set(keyIdDataKey, PersistentDataType.STRING, keyDefinition.id());
        // getItemMeta returns a copy, so without setItemMeta none of these changes would reach the
        // stack.
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    public void giveKey(Player player, String keyId, int amount) {
        // createKeyItem builds at most one stack, so a larger amount is given a stack at a time.
        for (int remaining = amount; remaining > 0; remaining -= MAX_STACK_SIZE) {
            ItemStack itemStack = createKeyItem(keyId, remaining);
            // addItem returns the stacks that didn't fit, keyed by slot index. Each is dropped at the
            // player's location so nothing is lost.
            player.getInventory().addItem(itemStack).values().forEach(leftover ->
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover)
            );
        }
    }

    /**
     * Returns the total number of keys delivered, not the number of grants. For example, grants of
     * 3 and 5 that both fit return 8.
     */
    public int deliverPendingKeys(Player player) {
        List<PendingKeyGrant> existing = pendingKeyGrantRepository.findByPlayer(player.getUniqueId());
        if (existing.isEmpty()) {
            return 0;
        }

        List<PendingKeyGrant> remaining = new ArrayList<>();
        int deliveredAmount = 0;
        for (PendingKeyGrant grant : existing) {
            // Each fit check sees the inventory after earlier grants in the loop were given. A
            // large early grant can therefore push later ones back into the queue.
            if (canFullyFit(player, grant.keyId(), grant.amount())) {
                giveKey(player, grant.keyId(), grant.amount());
                deliveredAmount += grant.amount();
            } else {
                remaining.add(grant);
            }
        }

        // Replaces the stored list with only the undelivered grants, in their original order. This
        // also runs when everything was delivered, which clears the player's queue.
        pendingKeyGrantRepository.replacePlayerGrants(player.getUniqueId(), remaining);
        if (!remaining.isEmpty()) {
            plugin.sendLang(player, "key.queue.remaining");
        }
        return deliveredAmount;
    }

    public void refundSingleKey(Player player, String keyId) {
        giveKey(player, keyId, 1);
    }

    public boolean consumeSingleKey(ItemStack itemStack) {
        // Only items carrying the key-id tag are consumed. Null, air and untagged stacks return
        // false and are left untouched.
        if (itemStack == null || itemStack.getType().isAir() || readKeyId(itemStack).isEmpty()) {
            return false;
        }

        int amount = itemStack.getAmount();
        if (amount <= 0) {
            return false;
        }

        if (amount == 1) {
            // The given ItemStack is changed in place; no inventory is touched here, so the
            // caller's stack simply ends up empty.
            itemStack.setAmount(0);
            return true;
        }

        itemStack.setAmount(amount - 1);
        return true;
    }

    public boolean deleteKeyDefinition(String keyId) {
        // The id is normalized first, so deleting "Gold" removes "gold". The boolean is whatever
        // the repository reports.
        return keyRepository.deleteKey(normalizeKeyId(keyId));
    }

    public Optional<String> readKeyId(ItemStack itemStack) {
        if (itemStack == null || !itemStack.hasItemMeta()) {
            return Optional.empty();
        }

        ItemMeta itemMeta = itemStack.getItemMeta();
        String keyId = itemMeta.getPersistentDataContainer().get(keyIdDataKey, PersistentDataType.STRING);
        return Optional.ofNullable(keyId);
    }

    public boolean matchesKey(ItemStack itemStack, String expectedKeyId) {
        // expectedKeyId is not normalized and is compared exactly. A null expectedKeyId throws
        // NullPointerException when the method reference is created, even for a non-key item.
        return readKeyId(itemStack).map(expectedKeyId::equals).orElse(false);
    }

    private KeyDefinition requireKey(String keyId) {
        // The lookup uses the normalized id, while the error message shows the caller's raw id.
        return keyRepository.findKey(normalizeKeyId(keyId))
                .orElseThrow(() -> new IllegalArgumentException(plugin.lang("key.create.unknown", Map.of("id", keyId))));
    }

    private Material validateMaterial(String materialKey) {
        Material material = Material.matchMaterial(materialKey);
        // Rejects names that matchMaterial can't resolve, and materials that have no item form.
        if (material == null || !material.isItem()) {
            throw new IllegalArgumentException(plugin.lang("key.create.unsupported-material", Map.of("material", materialKey)));
        }
        return material;
    }

    private String normalizeKeyId(String keyId) {
        // Trimming and ROOT lower-casing make " Gold " and "gold" the same id. Using ROOT avoids
        // locale-specific case rules.
        String normalized = Objects.requireNonNull(keyId, "keyId").trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(plugin.lang("key.create.empty-id"));
        }
        return normalized;
    }

    private int normalizeGrantAmount(int amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException(plugin.lang("key.give.non-positive-amount"));
        }
        return amount;
    }

    private boolean canFullyFit(Player player, String keyId, int amount) {
        // Builds a real key stack so the plugin's fit check sees the same meta and stacking
        // behaviour the delivered item will have.
        ItemStack itemStack = createKeyItem(keyId, amount);
        // createKeyItem stops at one stack; the check must count the whole amount.
        itemStack.setAmount(amount);
        return plugin.canFullyFitInventory(player.getInventory(), itemStack);
    }

    private Component deserializeFormattedText(String rawText) {
        // Raw text goes through the plugin's text formatter first, then through the '&'-code
        // deserializer.
        return LEGACY_SERIALIZER.deserialize(plugin.getTextFormatter().format(rawText));
    }
}
