/* Stand-in for NuVotifier's vote, written for this project: not NuVotifier. */
package com.vexsoftware.votifier.model;

/** A vote that a voting site sent for a player name. */
public final class Vote {
    private final String username;
    private final String serviceName;

    public Vote(String username, String serviceName) {
        this.username = username;
        this.serviceName = serviceName;
    }

    public String getUsername() {
        return username;
    }

    public String getServiceName() {
        return serviceName;
    }
}
