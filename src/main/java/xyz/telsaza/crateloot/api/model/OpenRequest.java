package xyz.telsaza.crateloot.api.model;

import java.util.UUID;

/** Immutable request to open a crate with a specific key. */
public record OpenRequest(UUID playerId, String crateId, String keyId, CrateLocation location) {}
