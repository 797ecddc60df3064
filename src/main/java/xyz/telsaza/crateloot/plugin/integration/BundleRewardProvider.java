/*
 * Delivers a reward made of several nested rewards listed in the entry's "rewards" parameter. Each
 * raw map is checked and turned into a RewardEntry. The entries are then handed one at a time, in
 * list order, to the plugin's general delivery routine, and their results are merged into one
 * outcome. All entries are parsed before any is delivered, so malformed configuration throws
 * IllegalStateException without giving the player anything.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.spi.RewardProvider;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class BundleRewardProvider implements RewardProvider {

    private final CrateLootPlugin plugin;

    public BundleRewardProvider(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public OpenResult deliver(UUID playerId, RewardEntry rewardEntry) {
        List<RewardEntry> nestedRewards = extractNestedRewards(rewardEntry);
        List<String> executionNotes = new ArrayList<>();
        boolean rewardDelivered = false;
        boolean keyConsumed = false;

        for (RewardEntry nestedReward : nestedRewards) {
            OpenResult nestedResult = plugin.deliverConfiguredReward(playerId, nestedReward);
            // The bundle counts as delivered if any nested reward was, and key consumption is
            // OR-ed the same way; results (true,false) and (false,false) give delivered=true,
            // keyConsumed=false.
            rewardDelivered |= nestedResult.rewardDelivered();
            keyConsumed |= nestedResult.keyConsumed();
            executionNotes.addAll(nestedResult.executionNotes());
        }

        // The first two fields are left empty, and the result carries the bundle's own id plus the
        // notes of all nested results in delivery order.
        return new OpenResult("", "", rewardEntry.id(), rewardDelivered, keyConsumed, List.copyOf(executionNotes));
    }

    /**
     * Rejects a missing, non-list or empty "rewards" value, and every element must be a map; the
     * returned list is unmodifiable.
     */
    static List<RewardEntry> extractNestedRewards(RewardEntry rewardEntry) {
        Object configuredRewards = rewardEntry.parameters().get("rewards");
        if (!(configuredRewards instanceof List<?> rewardList) || rewardList.isEmpty()) {
            throw new IllegalStateException("Reward '" + rewardEntry.id() + "' is missing parameter 'rewards'.");
        }

        List<RewardEntry> nestedRewards = new ArrayList<>(rewardList.size());
        for (Object rewardValue : rewardList) {
            if (!(rewardValue instanceof Map<?, ?> rewardMap)) {
                throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a malformed nested reward entry.");
            }
            nestedRewards.add(toRewardEntry(rewardEntry.id(), rewardMap));
        }
        return List.copyOf(nestedRewards);
    }

    private static RewardEntry toRewardEntry(String parentRewardId, Map<?, ?> rewardMap) {
        // Errors here name the parent bundle's id, because the nested id may itself be the missing
        // field.
        String rewardId = getRequiredString(rewardMap, "id", parentRewardId);
        String rewardType = getRequiredString(rewardMap, "type", parentRewardId);
        // Chance defaults to 100.0 when absent; any Number is accepted, so an integer 50 becomes
        // 50.0.
        double chance = getOptionalDouble(rewardMap.get("chance"), 100.0d, rewardId, "chance");
        Map<String, Object> parameters = getParameters(rewardMap, rewardId);
        return new RewardEntry(rewardId, rewardType, chance, parameters);
    }

    private static Map<String, Object> getParameters(Map<?, ?> rewardMap, String rewardId) {
        Object parametersValue = rewardMap.get("parameters");
        if (parametersValue == null) {
            // A nested reward with no parameters map gets an empty immutable map rather than an
            // error.
            return Map.of();
        }
        if (!(parametersValue instanceof Map<?, ?> parameterMap)) {
            throw new IllegalStateException("Reward '" + rewardId + "' has a malformed 'parameters' object.");
        }

        Map<String, Object> parameters = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : parameterMap.entrySet()) {
            // Keys must be non-blank strings; values are copied as they are, without type checks.
            if (!(entry.getKey() instanceof String key) || key.isBlank()) {
                throw new IllegalStateException("Reward '" + rewardId + "' has a malformed parameter key.");
            }
            parameters.put(key, entry.getValue());
        }
        // Map.copyOf returns an unmodifiable map that does not keep the LinkedHashMap's order, and
        // it throws NullPointerException if any value is null.
        return Map.copyOf(parameters);
    }

    private static String getRequiredString(Map<?, ?> rewardMap, String key, String parentRewardId) {
        Object value = rewardMap.get(key);
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalStateException("Reward '" + parentRewardId + "' has a nested reward missing '" + key + "'.");
        }
        return text;
    }

    private static double getOptionalDouble(Object value, double defaultValue, String rewardId, String parameterName) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        throw new IllegalStateException("Reward '" + rewardId + "' has a non-numeric parameter '" + parameterName + "'.");
    }
}
