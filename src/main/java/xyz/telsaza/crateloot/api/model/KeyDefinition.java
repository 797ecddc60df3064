package xyz.telsaza.crateloot.api.model;

import java.util.List;

/** Key definition with display name, lore and material. */
public record KeyDefinition(String id, String displayName, List<String> lore, String materialKey) {}
