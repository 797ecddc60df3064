package xyz.telsaza.crateloot.api.event;

import java.time.Instant;
import java.util.UUID;

import xyz.telsaza.crateloot.api.model.OpenResult;

/** Event fired after a reward result is delivered. */
public record CrateRewardDeliveredEvent(String crateId, UUID playerId, Instant occurredAt, OpenResult result) implements CrateEvent {}
