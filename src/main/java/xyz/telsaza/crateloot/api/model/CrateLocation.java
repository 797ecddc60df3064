package xyz.telsaza.crateloot.api.model;

import java.util.UUID;

/** Crate world binding coordinates. */
public record CrateLocation(UUID worldId, int x, int y, int z) {}
