/*
 * Serves crate lookups, previews and open requests by passing storage to the injected
 * CrateRepository and reward choice to the RollEngine. Reads go straight to the repository with no
 * caching, so each call reflects whatever the repository returns at that moment. Opening checks
 * the request's key against the crate definition before any roll, and all player-facing messages
 * come from the plugin's lang lookup.
 */
package xyz.telsaza.crateloot.plugin.service;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import xyz.telsaza.crateloot.api.model.BoundCrate;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.CrateLocation;
import xyz.telsaza.crateloot.api.model.OpenRequest;
import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.PreviewEntry;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.service.CrateRepository;
import xyz.telsaza.crateloot.api.service.CrateService;
import xyz.telsaza.crateloot.api.service.RollEngine;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class SimpleCrateService implements CrateService {

    private final CrateLootPlugin plugin;
    private final CrateRepository crateRepository;
    private final RollEngine rollEngine;

    public SimpleCrateService(CrateLootPlugin plugin, CrateRepository crateRepository, RollEngine rollEngine) {
        this.plugin = plugin;
        this.crateRepository = crateRepository;
        this.rollEngine = rollEngine;
    }

    @Override
    public Collection<CrateDefinition> getCrates() {
        return crateRepository.loadCrates();
    }

    @Override
    public Optional<CrateDefinition> getCrate(String crateId) {
        return crateRepository.findCrate(crateId);
    }

    @Override
    public Optional<BoundCrate> getBoundCrate(CrateLocation location) {
        return crateRepository.findBoundCrate(location);
    }

    /**
     * Yields an unmodifiable list with one entry per reward, in the rewards' own order. An unknown
     * crate id gives an empty list rather than an error, because the empty Optional streams to
     * nothing.
     */
    @Override
    public Collection<PreviewEntry> buildPreview(String crateId) {
        return getCrate(crateId)
                .stream()
                .flatMap(crate -> crate.rewards().stream())
                .map(this::toPreviewEntry)
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public OpenResult open(OpenRequest request) {
        // Unlike buildPreview, an unknown crate id here throws IllegalArgumentException instead of
        // returning an empty result.
        CrateDefinition crateDefinition = getCrate(request.crateId())
                .orElseThrow(() -> new IllegalArgumentException("Unknown crate id: " + request.crateId()));

        // Key ids are compared with exact, case-sensitive equals and are not normalized here. On a
        // mismatch no roll happens and the result carries a null reward id.
        if (!crateDefinition.keyId().equals(request.keyId())) {
            return new OpenResult(
                    request.crateId(),
                    request.keyId(),
                    null,
                    false,
                    false,
                    List.of(plugin.lang("open.key-invalid"))
            );
        }

        // WeightedRollEngine throws IllegalArgumentException for a crate with no rewards or no
        // positive weights, and nothing here catches it.
        RewardEntry selectedReward = rollEngine.roll(crateDefinition);

        // Both boolean flags are false here just as on a key mismatch, so only the reward id and
        // the message tell the two outcomes apart.
        return new OpenResult(
                crateDefinition.id(),
                request.keyId(),
                selectedReward.id(),
                false,
                false,
                List.of(plugin.lang("open.selection-complete"))
        );
    }

    /**
     * The reward id fills both of the first two PreviewEntry fields. The parameters map is
     * flattened into "key: value" strings in the map's iteration order, so a parameter amount=3
     * becomes "amount: 3".
     */
    private PreviewEntry toPreviewEntry(RewardEntry rewardEntry) {
        return new PreviewEntry(
                rewardEntry.id(),
                rewardEntry.id(),
                rewardEntry.chance(),
                rewardEntry.parameters()
                        .entrySet()
                        .stream()
                        .map(entry -> entry.getKey() + ": " + entry.getValue())
                        .toList()
        );
    }
}
