package xyz.telsaza.crateloot.api.event;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import xyz.telsaza.crateloot.api.model.PreviewEntry;

/** Event carrying the preview entries of a crate. */
public record CratePreviewEvent(String crateId, UUID playerId, Instant occurredAt, List<PreviewEntry> previewEntries) implements CrateEvent {}
