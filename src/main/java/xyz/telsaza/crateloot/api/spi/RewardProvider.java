/*
 * Declares a hook that delivers one reward entry to a player and reports the outcome as an
 * OpenResult.
 */
package xyz.telsaza.crateloot.api.spi;

import java.util.UUID;

import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.RewardEntry;

/** Provider contract for rewards that are implemented by integrations. */
public interface RewardProvider {
    OpenResult deliver(UUID playerId, RewardEntry reward);
}
