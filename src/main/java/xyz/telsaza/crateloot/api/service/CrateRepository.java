/*
 * Declares storage for crate definitions and for bindings that tie a crate id to a block location.
 */
package xyz.telsaza.crateloot.api.service;

import java.util.Collection;
import java.util.Optional;

import xyz.telsaza.crateloot.api.model.BoundCrate;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.CrateLocation;

/** Persistence abstraction for crate definitions and binding state. */
public interface CrateRepository {
    Collection<CrateDefinition> loadCrates();

    Optional<CrateDefinition> findCrate(String crateId);

    Collection<BoundCrate> loadBoundCrates();

    /**
     * Lookups and removal key bindings by CrateLocation, and a lookup yields at most one binding.
     */
    Optional<BoundCrate> findBoundCrate(CrateLocation location);

    void saveBoundCrate(BoundCrate boundCrate);

    boolean removeBoundCrate(CrateLocation location);
}
