/*
 * Describes one vote service's key grant (a key id and an amount) plus optional lucky rewards
 * whose percentage chances must total at most 100. rollLuckyReward maps a single random value in
 * [0, 1) onto those chances in list order and returns at most one reward.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.DoubleSupplier;

import xyz.telsaza.crateloot.api.model.RewardEntry;

public record VoteServiceReward(String keyId, int amount, List<VoteLuckyReward> luckyRewards) {

    public VoteServiceReward {
        Objects.requireNonNull(keyId, "keyId");
        // Copying makes the list immutable and independent of the caller's list.
        luckyRewards = List.copyOf(Objects.requireNonNull(luckyRewards, "luckyRewards"));
        double totalChance = 0.0D;
        for (VoteLuckyReward luckyReward : luckyRewards) {
            totalChance += luckyReward.chance();
        }
        if (totalChance > 100.0D) {
            throw new IllegalArgumentException("Vote lucky reward chances must total 100.0 or less.");
        }
    }

    public VoteServiceReward(String keyId, int amount) {
        this(keyId, amount, List.of());
    }

    public Optional<RewardEntry> rollLuckyReward(DoubleSupplier normalizedRandomSupplier) {
        Objects.requireNonNull(normalizedRandomSupplier, "normalizedRandomSupplier");
        if (luckyRewards.isEmpty()) {
            return Optional.empty();
        }

        double normalizedRoll = normalizedRandomSupplier.getAsDouble();
        if (normalizedRoll < 0.0D || normalizedRoll >= 1.0D) {
            throw new IllegalArgumentException("Normalized random supplier must return values in [0.0, 1.0).");
        }

        // For chances 10 and 30, a draw of 0.25 gives roll 25. The running totals are 10 and then
        // 40, so the first reward with a total above 25 is the second one. A draw of 0.5 gives 50,
        // which exceeds 40, so nothing is returned; the unassigned 60 percent means no lucky
        // reward.
        double roll = normalizedRoll * 100.0D;
        double cumulativeChance = 0.0D;
        for (VoteLuckyReward luckyReward : luckyRewards) {
            cumulativeChance += luckyReward.chance();
            if (roll < cumulativeChance) {
                return Optional.of(luckyReward.reward());
            }
        }

        return Optional.empty();
    }
}
