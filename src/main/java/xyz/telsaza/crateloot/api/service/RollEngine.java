package xyz.telsaza.crateloot.api.service;

import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.RewardEntry;

/** Roll engine for crate rewards. */
public interface RollEngine {
    /** Returns a reward selected from the crate's entries. */
    RewardEntry roll(CrateDefinition crate);
}
