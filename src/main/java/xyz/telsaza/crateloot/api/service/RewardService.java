/*
 * Declares lookup of a crate's reward pool entries by crate id.
 */
package xyz.telsaza.crateloot.api.service;

import java.util.Collection;

import xyz.telsaza.crateloot.api.model.RewardEntry;

/** Service for reading crate reward pools. */
public interface RewardService {
    Collection<RewardEntry> getRewards(String crateId);
}
