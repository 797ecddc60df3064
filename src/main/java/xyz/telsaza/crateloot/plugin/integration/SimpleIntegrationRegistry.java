/*
 * Keeps three separate lookup tables (reward providers, key providers and eligibility checks),
 * each keyed by an identifier folded to lower case, so registering and looking up ignore letter
 * case. Registering again under an existing key replaces the earlier entry but keeps its original
 * position. Lookups return an empty Optional when nothing is registered, and eligibility checks
 * are handed out as a read-only snapshot in registration order.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import xyz.telsaza.crateloot.api.service.IntegrationRegistry;
import xyz.telsaza.crateloot.api.spi.EligibilityCheck;
import xyz.telsaza.crateloot.api.spi.KeyProvider;
import xyz.telsaza.crateloot.api.spi.RewardProvider;

public final class SimpleIntegrationRegistry implements IntegrationRegistry {

    private final Map<String, RewardProvider> rewardProviders = new LinkedHashMap<>();
    private final Map<String, KeyProvider> keyProviders = new LinkedHashMap<>();
    /**
     * Insertion order matters here because getEligibilityChecks returns the checks in the order
     * their keys were first registered.
     */
    private final Map<String, EligibilityCheck> eligibilityChecks = new LinkedHashMap<>();

    @Override
    public void registerRewardProvider(String rewardType, RewardProvider provider) {
        // A later registration for the same type, such as "Money" after "money", silently replaces
        // the earlier provider.
        rewardProviders.put(normalizeKey(rewardType), provider);
    }

    @Override
    public Optional<RewardProvider> getRewardProvider(String rewardType) {
        return Optional.ofNullable(rewardProviders.get(normalizeKey(rewardType)));
    }

    @Override
    public void registerKeyProvider(String providerId, KeyProvider provider) {
        keyProviders.put(normalizeKey(providerId), provider);
    }

    @Override
    public Optional<KeyProvider> getKeyProvider(String providerId) {
        return Optional.ofNullable(keyProviders.get(normalizeKey(providerId)));
    }

    @Override
    public void registerEligibilityCheck(String checkId, EligibilityCheck check) {
        eligibilityChecks.put(normalizeKey(checkId), check);
    }

    @Override
    public Collection<EligibilityCheck> getEligibilityChecks() {
        // The snapshot does not change when later checks are registered, and callers cannot modify
        // the registry through it.
        return List.copyOf(eligibilityChecks.values());
    }

    private String normalizeKey(String key) {
        // Locale.ROOT folds case the same way on every server locale, so "MONEY" and "Money" both
        // become "money". A null key throws here.
        return key.toLowerCase(Locale.ROOT);
    }
}
