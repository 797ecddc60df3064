package xyz.telsaza.crateloot.api.model;

import java.util.List;

/** Result envelope for key grant operations. */
public record KeyGrantResult(String keyId, int amount, boolean deliveredImmediately, boolean queuedForLater, List<String> notes) {}
