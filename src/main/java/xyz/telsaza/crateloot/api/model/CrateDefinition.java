package xyz.telsaza.crateloot.api.model;

import java.util.List;

/** Immutable crate definition. */
public record CrateDefinition(String id, String displayName, String keyId, boolean consumeKeyOnSuccess, String previewGuiId, List<RewardEntry> rewards) {}
