/*
 * Pairs a reward entry with its percentage chance of being granted on a vote, requiring a non-null
 * reward and a chance from 0 to 100 inclusive.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.Objects;

import xyz.telsaza.crateloot.api.model.RewardEntry;

public record VoteLuckyReward(double chance, RewardEntry reward) {

    public VoteLuckyReward(double chance, RewardEntry reward) {
        if (chance < 0.0D || chance > 100.0D) {
            throw new IllegalArgumentException("Vote lucky reward chance must be between 0.0 and 100.0 inclusive.");
        }
        this.chance = chance;
        this.reward = Objects.requireNonNull(reward, "reward");
    }
}
