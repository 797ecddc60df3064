package xyz.telsaza.crateloot.api.model;

import java.util.List;

/** Result of opening a crate. */
public record OpenResult(String crateId, String keyId, String rewardId, boolean rewardDelivered, boolean keyConsumed, List<String> executionNotes) {}
