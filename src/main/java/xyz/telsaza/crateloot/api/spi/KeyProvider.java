/*
 * Declares a hook that grants a given amount of a defined key to a player.
 */
package xyz.telsaza.crateloot.api.spi;

import java.util.UUID;

import xyz.telsaza.crateloot.api.model.KeyDefinition;

/** Provider contract for custom key source integrations. */
public interface KeyProvider {
    void grant(UUID playerId, KeyDefinition key, int amount);
}
