/*
 * Declares read access to key definitions plus a grant operation that an implementation may leave
 * unsupported.
 */
package xyz.telsaza.crateloot.api.service;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import xyz.telsaza.crateloot.api.model.KeyDefinition;
import xyz.telsaza.crateloot.api.model.KeyGrantResult;

/** Service for key definitions and grant/validation helpers. */
public interface KeyService {
    Collection<KeyDefinition> getKeys();

    Optional<KeyDefinition> getKey(String keyId);

    boolean isKnownKey(String keyId);

    /** Grants keys to a player; unsupported unless an implementation overrides it. */
    default KeyGrantResult grantKey(UUID playerId, String keyId, int amount) {
        // Missing support shows up only when grantKey is called, so callers must be ready to catch
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("grantKey is not supported by this KeyService implementation.");
    }
}
