/*
 * Builds item stacks from reward parameters and gives them to online players. deliver resolves the
 * player and builds the stack through createConfiguredItemStack, which requires a valid material.
 * It adds the stack only if the plugin reports that the whole stack fits, and returns a failure
 * note otherwise. createVisualItemStack is public so other code can build display items that fall
 * back to a given material instead of failing on bad configuration. Text parameters are passed
 * through the plugin's text formatter and then parsed as '&' legacy codes with hex colors.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.spi.RewardProvider;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class ItemRewardProvider implements RewardProvider {

    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();

    private final CrateLootPlugin plugin;

    public ItemRewardProvider(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public OpenResult deliver(UUID playerId, RewardEntry rewardEntry) {
        Player player = plugin.getServer().getPlayer(playerId);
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

        ItemStack rewardItem = createConfiguredItemStack(plugin, rewardEntry);
        // Checking fit first means a reward is never partly added; on failure nothing is given,
        // and the note reports the amount and material.
        if (!plugin.canFullyFitInventory(player.getInventory(), rewardItem)) {
            return new OpenResult(
                    "",
                    "",
                    rewardEntry.id(),
                    false,
                    false,
                    List.of(plugin.lang("open.inventory-full", Map.of(
                            "amount", rewardItem.getAmount(),
                            "material", rewardItem.getType().name()
                    )))
            );
        }
        // The leftover map returned by addItem is not inspected; the preceding fit check is what
        // guards against overflow.
        player.getInventory().addItem(rewardItem);
        return new OpenResult(
                "",
                "",
                rewardEntry.id(),
                true,
                false,
                List.of(plugin.lang("open.item-delivered", Map.of(
                        "amount", rewardItem.getAmount(),
                        "material", rewardItem.getType().name()
                )))
        );
    }

    public static ItemStack createConfiguredItemStack(CrateLootPlugin plugin, RewardEntry rewardEntry) {
        // Passes no fallback and requireMaterial=true, so a missing, blank or non-item material
        // always throws.
        return createVisualItemStack(plugin, rewardEntry, null, true);
    }

    /**
     * Builds one ItemStack from a reward definition.
     *
     * <p>When {@code requireMaterial} is false and {@code fallbackMaterial} is provided,
     * malformed or missing material configuration falls back to that material instead
     * of failing.</p>
     */
    public static ItemStack createVisualItemStack(
            CrateLootPlugin plugin,
            RewardEntry rewardEntry,
            Material fallbackMaterial,
            boolean requireMaterial) {
        Material material = resolveMaterial(plugin, rewardEntry, fallbackMaterial, requireMaterial);
        int amount = getIntParameter(rewardEntry, "amount", 1);
        // Amounts below 1, including 0 and negatives, are raised to 1. A fractional Number such as
        // 2.7 was already truncated to 2 by intValue.
        ItemStack rewardItem = new ItemStack(material, Math.max(1, amount));
        ItemMeta itemMeta = rewardItem.getItemMeta();

        String displayName = getOptionalStringParameter(rewardEntry, "display-name");
        if (displayName != null) {
            // The plugin's formatter runs first, and its output is then parsed for '&' codes into
            // a component.
            itemMeta.displayName(LEGACY_SERIALIZER.deserialize(plugin.getTextFormatter().format(displayName)));
        }

        List<String> loreLines = getOptionalStringListParameter(rewardEntry, "lore");
        // An empty lore list leaves the stack's lore unset rather than writing an empty list.
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> loreComponents = loreLines.stream()
                    .<Component>map(line -> LEGACY_SERIALIZER.deserialize(plugin.getTextFormatter().format(line)))
                    .toList();
            itemMeta.lore(loreComponents);
        }

        Integer customModelData = getOptionalIntParameter(rewardEntry, "custom-model-data");
        if (customModelData != null) {
            itemMeta.setCustomModelData(customModelData);
        }

        // Glow adds a level-1 enchantment with the level restriction ignored and hides
        // enchantments, so the item shines without listing the enchantment.
        if (getBooleanParameter(rewardEntry, "glow", false)) {
            itemMeta.addEnchant(Enchantment.DURABILITY, 1, true);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        // The meta obtained from getItemMeta is a copy, so none of the changes above apply until
        // it is set back on the stack.
        rewardItem.setItemMeta(itemMeta);
        return rewardItem;
    }

    private static Material resolveMaterial(
            CrateLootPlugin plugin,
            RewardEntry rewardEntry,
            Material fallbackMaterial,
            boolean requireMaterial) {
        // In required mode a missing or blank key throws at once. In optional mode a missing key
        // becomes null, but a non-string value still throws.
        String materialKey = requireMaterial
                ? getRequiredStringParameter(rewardEntry, "material")
                : getOptionalStringParameter(rewardEntry, "material");
        // matchMaterial returns null for names it does not recognize; only materials that are
        // items are accepted.
        Material material = materialKey == null ? null : Material.matchMaterial(materialKey);
        if (material != null && material.isItem()) {
            return material;
        }

        // With optional mode and a fallback, any absent, unknown or non-item material is replaced
        // by the fallback instead of failing.
        if (!requireMaterial && fallbackMaterial != null) {
            return fallbackMaterial;
        }

        // Reached only without a usable fallback; an absent key in optional mode throws here.
        if (materialKey == null) {
            throw new IllegalStateException("Reward '" + rewardEntry.id() + "' is missing parameter 'material'.");
        }
        if (material != null && material.isItem()) {
            return material;
        }
        // Unknown or non-item names throw with a localized message that includes the configured
        // value.
        throw new IllegalArgumentException(plugin.lang("open.invalid-item-reward", Map.of(
                "material", materialKey
        )));
    }

    private static String getRequiredStringParameter(RewardEntry rewardEntry, String parameterName) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalStateException("Reward '" + rewardEntry.id() + "' is missing parameter '" + parameterName + "'.");
        }
        return text;
    }

    /**
     * Any Number is narrowed with intValue, so 3.9 gives 3; a string such as "3" throws.
     */
    private static int getIntParameter(RewardEntry rewardEntry, String parameterName, int defaultValue) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a non-numeric parameter '" + parameterName + "'.");
    }

    /**
     * Returns null rather than a default when absent, so custom model data is only set when
     * configured.
     */
    private static Integer getOptionalIntParameter(RewardEntry rewardEntry, String parameterName) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a non-numeric parameter '" + parameterName + "'.");
    }

    private static boolean getBooleanParameter(RewardEntry rewardEntry, String parameterName, boolean defaultValue) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean bool) {
            return bool;
        }
        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a non-boolean parameter '" + parameterName + "'.");
    }

    /**
     * Unlike the required variant, a blank string is returned as it is.
     */
    private static String getOptionalStringParameter(RewardEntry rewardEntry, String parameterName) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (value == null) {
            return null;
        }
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a non-string parameter '" + parameterName + "'.");
    }

    /**
     * Every element must be a string, and the first non-string element throws; the result from
     * toList is unmodifiable.
     */
    private static List<String> getOptionalStringListParameter(RewardEntry rewardEntry, String parameterName) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (value == null) {
            return null;
        }
        if (value instanceof List<?> rawList) {
            return rawList.stream()
                    .map(entry -> {
                        if (entry instanceof String text) {
                            return text;
                        }
                        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a non-string entry in parameter '" + parameterName + "'.");
                    })
                    .toList();
        }
        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a non-list parameter '" + parameterName + "'.");
    }
}
