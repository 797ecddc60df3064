/*
 * Picks one reward from a crate with probability proportional to each reward's chance, treating
 * chances as relative weights that need not sum to 1 or 100. A single random draw in [0, 1) is
 * scaled by the total weight and walked through the running sums of the weights.
 */
package xyz.telsaza.crateloot.plugin.service;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.service.RollEngine;

public final class WeightedRollEngine implements RollEngine {

    private final DoubleSupplier normalizedRandomSupplier;

    public WeightedRollEngine() {
        this(() -> ThreadLocalRandom.current().nextDouble());
    }

    /**
     * Package-private so a fixed supplier can be injected, which makes rolls repeatable.
     */
    WeightedRollEngine(DoubleSupplier normalizedRandomSupplier) {
        this.normalizedRandomSupplier = Objects.requireNonNull(normalizedRandomSupplier, "normalizedRandomSupplier");
    }

    @Override
    public RewardEntry roll(CrateDefinition crateDefinition) {
        Objects.requireNonNull(crateDefinition, "crateDefinition");

        List<RewardEntry> rewards = crateDefinition.rewards();
        if (rewards.isEmpty()) {
            throw new IllegalArgumentException("Crate '" + crateDefinition.id() + "' has no rewards configured.");
        }

        double totalWeight = rewards.stream()
                .mapToDouble(RewardEntry::chance)
                .sum();

        if (totalWeight <= 0.0D) {
            throw new IllegalArgumentException("Crate '" + crateDefinition.id() + "' has no positive reward weights.");
        }

        double normalizedRoll = normalizedRandomSupplier.getAsDouble();
        // Rejecting values outside [0, 1) keeps the scaled roll strictly below totalWeight.
        if (normalizedRoll < 0.0D || normalizedRoll >= 1.0D) {
            throw new IllegalArgumentException("Normalized random supplier must return values in [0.0, 1.0).");
        }

        // Example: weights 1, 3 and 6 total 10. A draw of 0.35 gives a roll of 3.5, and the
        // running sum goes 1, then 4, so the second reward wins. A zero-weight entry never wins,
        // because it can't make roll < cumulative newly true.
        double roll = normalizedRoll * totalWeight;
        double cumulative = 0.0D;

        for (RewardEntry reward : rewards) {
            cumulative += reward.chance();
            if (roll < cumulative) {
                return reward;
            }
        }

        // Reached only when floating-point rounding leaves the roll at or above the final running
        // sum; the last reward is returned then.
        return rewards.get(rewards.size() - 1);
    }
}
