/*
 * Holds immutable vote-handling settings: an on/off flag, a provider name, forwarding to a vote
 * menu, whether players who never joined may be rewarded, and key rewards per vote service with a
 * fallback. resolveReward tries the exact service name first, then the default. The default may be
 * null, which callers read as no reward configured.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.util.Map;
import java.util.Objects;

public final class VoteIntegrationConfig {

    private final boolean enabled;
    private final String provider;
    private final boolean forwardToVoteMenu;
    private final boolean allowUnknownPlayers;
    private final VoteServiceReward defaultReward;
    private final Map<String, VoteServiceReward> serviceRewards;

    public VoteIntegrationConfig(boolean enabled,
                                 String provider,
                                 boolean forwardToVoteMenu,
                                 boolean allowUnknownPlayers,
                                 VoteServiceReward defaultReward,
                                 Map<String, VoteServiceReward> serviceRewards) {
        this.enabled = enabled;
        this.provider = Objects.requireNonNull(provider, "provider");
        this.forwardToVoteMenu = forwardToVoteMenu;
        this.allowUnknownPlayers = allowUnknownPlayers;
        this.defaultReward = defaultReward;
        // Map.copyOf gives an unmodifiable map that rejects null keys or values, so later changes
        // to the caller's map do not leak in. Its iteration order is unspecified, so the caller's
        // order is not kept.
        this.serviceRewards = Map.copyOf(Objects.requireNonNull(serviceRewards, "serviceRewards"));
    }

    public static VoteIntegrationConfig disabled() {
        // With no service rewards and a null default, resolveReward on this config always returns
        // null.
        return new VoteIntegrationConfig(false, "none", false, false, null, Map.of());
    }

    public boolean enabled() {
        return enabled;
    }

    public String provider() {
        return provider;
    }

    public boolean forwardToVoteMenu() {
        return forwardToVoteMenu;
    }

    public boolean allowUnknownPlayers() {
        return allowUnknownPlayers;
    }

    public VoteServiceReward defaultReward() {
        return defaultReward;
    }

    public Map<String, VoteServiceReward> serviceRewards() {
        return serviceRewards;
    }

    public VoteServiceReward resolveReward(String serviceName) {
        // The lookup is case-sensitive, so "SiteA" and "sitea" are different services. Because the
        // map came from Map.copyOf, a null name throws instead of falling back.
        VoteServiceReward reward = serviceRewards.get(serviceName);
        return reward != null ? reward : defaultReward;
    }
}
