/*
 * Grants crate keys as a reward through the plugin's key service. deliver reads "key-id" and an
 * "amount" that defaults to 1. It rejects non-positive amounts and unknown keys with failure
 * notes, then grants the keys. The grant result decides whether the note says the keys were
 * delivered now or queued for later, and both outcomes count as delivered.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import xyz.telsaza.crateloot.api.model.KeyGrantResult;
import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.service.KeyService;
import xyz.telsaza.crateloot.api.spi.RewardProvider;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class KeyRewardProvider implements RewardProvider {

    private final CrateLootPlugin plugin;

    public KeyRewardProvider(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public OpenResult deliver(UUID playerId, RewardEntry rewardEntry) {
        String keyId = getRequiredStringParameter(rewardEntry, "key-id");
        int amount = getIntParameter(rewardEntry, "amount", 1);
        // Checked before the key lookup, so amount 0 with an unknown key reports the amount
        // problem rather than the key.
        if (amount <= 0) {
            return new OpenResult(
                    "",
                    "",
                    rewardEntry.id(),
                    false,
                    false,
                    List.of(plugin.lang("open.invalid-key-amount", Map.of("amount", amount)))
            );
        }

        KeyService keyService = plugin.getKeyService();
        if (!keyService.isKnownKey(keyId)) {
            return new OpenResult(
                    "",
                    "",
                    rewardEntry.id(),
                    false,
                    false,
                    List.of(plugin.lang("open.invalid-key-reward", Map.of("key", keyId)))
            );
        }

        KeyGrantResult grantResult = keyService.grantKey(playerId, keyId, amount);
        String outcomeMessage = grantResult.queuedForLater()
                ? plugin.lang("open.key-reward-queued", Map.of(
                        "amount", amount,
                        "key", keyId
                ))
                : plugin.lang("open.key-reward-delivered", Map.of(
                        "amount", amount,
                        "key", keyId
                ));
        // keyConsumed stays false because granting keys here does not use up one of the player's
        // keys.
        return new OpenResult("", "", rewardEntry.id(), true, false, List.of(outcomeMessage));
    }

    private String getRequiredStringParameter(RewardEntry rewardEntry, String parameterName) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalStateException("Reward '" + rewardEntry.id() + "' is missing parameter '" + parameterName + "'.");
        }
        return text;
    }

    private int getIntParameter(RewardEntry rewardEntry, String parameterName, int defaultValue) {
        Object value = rewardEntry.parameters().get(parameterName);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            // Numbers are narrowed with intValue, so 2.5 becomes 2 and 0.5 becomes 0, which the
            // amount check then rejects.
            return number.intValue();
        }
        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' has a non-numeric parameter '" + parameterName + "'.");
    }
}
