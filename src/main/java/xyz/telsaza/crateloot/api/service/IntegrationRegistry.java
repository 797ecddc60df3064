/*
 * Declares a runtime lookup that maps type strings to reward and key providers and collects
 * eligibility checks under ids.
 */
package xyz.telsaza.crateloot.api.service;

import java.util.Collection;
import java.util.Optional;

import xyz.telsaza.crateloot.api.spi.EligibilityCheck;
import xyz.telsaza.crateloot.api.spi.KeyProvider;
import xyz.telsaza.crateloot.api.spi.RewardProvider;

/** Runtime registry for reward/key providers and extension checks. */
public interface IntegrationRegistry {
    void registerRewardProvider(String type, RewardProvider provider);

    /**
     * Returns empty when no provider is registered under that type; getKeyProvider works the same
     * way.
     */
    Optional<RewardProvider> getRewardProvider(String type);

    void registerKeyProvider(String type, KeyProvider provider);

    Optional<KeyProvider> getKeyProvider(String type);

    void registerEligibilityCheck(String id, EligibilityCheck check);

    Collection<EligibilityCheck> getEligibilityChecks();
}
