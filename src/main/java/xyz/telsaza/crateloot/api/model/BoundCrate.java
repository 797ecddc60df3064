package xyz.telsaza.crateloot.api.model;

/** World binding for a physical crate block location. */
public record BoundCrate(String crateId, CrateLocation location, String containerType) {}
