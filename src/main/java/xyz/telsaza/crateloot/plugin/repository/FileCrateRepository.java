/*
 * Keeps crate definitions and block placements in memory as immutable maps loaded from config, and
 * writes placement changes back through the config loader. Definitions are only read here.
 * Placements are changed by building a new map and swapping it in, so readers always hold a
 * complete map. Both maps start empty, so lookups find nothing until reload has run.
 */
package xyz.telsaza.crateloot.plugin.repository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import xyz.telsaza.crateloot.api.model.BoundCrate;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.CrateLocation;
import xyz.telsaza.crateloot.api.service.CrateRepository;
import xyz.telsaza.crateloot.plugin.config.HoconConfigLoader;

public final class FileCrateRepository implements CrateRepository {

    private final HoconConfigLoader configLoader;
    /**
     * Keyed by crate id and empty until the first reload.
     */
    private Map<String, CrateDefinition> cratesById = Map.of();
    private Map<CrateLocation, BoundCrate> boundCratesByLocation = Map.of();

    public FileCrateRepository(HoconConfigLoader configLoader) {
        this.configLoader = configLoader;
    }

    public void reload() {
        // When two definitions share an id, the merge function keeps the later one. Without it,
        // toUnmodifiableMap would throw IllegalStateException on the duplicate.
        this.cratesById = configLoader.loadCrates().stream()
                .collect(Collectors.toUnmodifiableMap(CrateDefinition::id, Function.identity(), (left, right) -> right));
        // Placements follow the same rule: a second placement at the same location replaces the
        // first.
        this.boundCratesByLocation = configLoader.loadPlacements().stream()
                .collect(Collectors.toUnmodifiableMap(BoundCrate::location, Function.identity(), (left, right) -> right));
    }

    @Override
    public Collection<CrateDefinition> loadCrates() {
        // Returns a view of the unmodifiable map, so callers cannot add or remove crates through
        // it.
        return cratesById.values();
    }

    @Override
    public Optional<CrateDefinition> findCrate(String crateId) {
        return Optional.ofNullable(cratesById.get(crateId));
    }

    @Override
    public Collection<BoundCrate> loadBoundCrates() {
        return boundCratesByLocation.values();
    }

    @Override
    public Optional<BoundCrate> findBoundCrate(CrateLocation location) {
        return Optional.ofNullable(boundCratesByLocation.get(location));
    }

    @Override
    public void saveBoundCrate(BoundCrate boundCrate) {
        // The map is rebuilt rather than edited because the stored map is immutable. Saving at a
        // location that is already used overwrites that placement, and then the full placement set
        // is written.
        Map<CrateLocation, BoundCrate> updatedPlacements = new LinkedHashMap<>(boundCratesByLocation);
        updatedPlacements.put(boundCrate.location(), boundCrate);
        // Map.copyOf throws on null keys or values, so a placement with a null location fails
        // here, before anything is written.
        this.boundCratesByLocation = Map.copyOf(updatedPlacements);
        configLoader.savePlacements(boundCratesByLocation.values());
    }

    @Override
    public boolean removeBoundCrate(CrateLocation location) {
        // An unknown location returns false without writing the file.
        if (!boundCratesByLocation.containsKey(location)) {
            return false;
        }

        Map<CrateLocation, BoundCrate> updatedPlacements = new LinkedHashMap<>(boundCratesByLocation);
        updatedPlacements.remove(location);
        this.boundCratesByLocation = Map.copyOf(updatedPlacements);
        configLoader.savePlacements(boundCratesByLocation.values());
        return true;
    }
}
