package xyz.telsaza.crateloot.api.event;

import java.time.Instant;
import java.util.UUID;

/** Event fired when crate open flow fails. */
public record CrateOpenFailedEvent(String crateId, UUID playerId, Instant occurredAt, String reason) implements CrateEvent {}
