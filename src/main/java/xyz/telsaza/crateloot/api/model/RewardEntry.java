package xyz.telsaza.crateloot.api.model;

import java.util.Map;

/** Reward entry with its roll chance and parameters. */
public record RewardEntry(String id, String type, double chance, Map<String, Object> parameters) {}
