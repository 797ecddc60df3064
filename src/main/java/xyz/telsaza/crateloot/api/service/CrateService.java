/*
 * Declares crate operations: finding definitions, resolving a block location to its binding,
 * building preview entries and turning an OpenRequest into an OpenResult.
 */
package xyz.telsaza.crateloot.api.service;

import java.util.Collection;
import java.util.Optional;

import xyz.telsaza.crateloot.api.model.BoundCrate;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.CrateLocation;
import xyz.telsaza.crateloot.api.model.OpenRequest;
import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.PreviewEntry;

/** Core crate service for lookup, preview and opening. */
public interface CrateService {
    Collection<CrateDefinition> getCrates();

    Optional<CrateDefinition> getCrate(String crateId);

    Optional<BoundCrate> getBoundCrate(CrateLocation location);

    Collection<PreviewEntry> buildPreview(String crateId);

    /**
     * The result reports reward delivery and key consumption as separate flags.
     */
    OpenResult open(OpenRequest request);
}
