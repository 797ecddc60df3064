package xyz.telsaza.crateloot.api.event;

import java.time.Instant;
import java.util.UUID;

import xyz.telsaza.crateloot.api.model.OpenRequest;

/** Event carrying a crate opening request. */
public record CrateOpenEvent(String crateId, UUID playerId, Instant occurredAt, OpenRequest request) implements CrateEvent {}
