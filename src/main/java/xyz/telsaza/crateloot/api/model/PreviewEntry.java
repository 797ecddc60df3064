package xyz.telsaza.crateloot.api.model;

import java.util.List;

/** Single GUI preview entry for crate pool display. */
public record PreviewEntry(String rewardId, String displayName, double chance, List<String> description) {}
