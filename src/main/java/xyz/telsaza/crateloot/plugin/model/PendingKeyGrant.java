/*
 * A queued grant of a given amount of one key for one player.
 */
package xyz.telsaza.crateloot.plugin.model;

import java.util.UUID;

public record PendingKeyGrant(UUID playerId, String keyId, int amount) {}
