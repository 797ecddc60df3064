/* Stand-in for NuVotifier's vote event, written for this project: not NuVotifier. */
package com.vexsoftware.votifier.model;

import org.bukkit.event.Event;

/** Fired when a vote arrives. */
public final class VotifierEvent extends Event {
    private final Vote vote;

    public VotifierEvent(Vote vote) {
        this.vote = vote;
    }

    public Vote getVote() {
        return vote;
    }
}
