/*
 * Holds key definitions by id in an immutable in-memory map loaded from config. Saves and deletes
 * rebuild the map, swap it in and write the full key set back through the config loader. Lookups
 * find nothing until reload has run.
 */
package xyz.telsaza.crateloot.plugin.repository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import xyz.telsaza.crateloot.api.model.KeyDefinition;
import xyz.telsaza.crateloot.plugin.config.HoconConfigLoader;

public final class FileKeyRepository {

    private final HoconConfigLoader configLoader;
    private Map<String, KeyDefinition> keysById = Map.of();

    public FileKeyRepository(HoconConfigLoader configLoader) {
        this.configLoader = configLoader;
    }

    public void reload() {
        this.keysById = configLoader.loadKeys().stream()
                .collect(Collectors.toUnmodifiableMap(KeyDefinition::id, Function.identity(), (left, right) -> right));
    }

    public Collection<KeyDefinition> loadKeys() {
        return keysById.values();
    }

    public Optional<KeyDefinition> findKey(String keyId) {
        return Optional.ofNullable(keysById.get(keyId));
    }

    public void saveKey(KeyDefinition keyDefinition) {
        Map<String, KeyDefinition> updated = new LinkedHashMap<>(keysById);
        // Saving an id that already exists replaces that key, and then every key is written.
        updated.put(keyDefinition.id(), keyDefinition);
        this.keysById = Map.copyOf(updated);
        configLoader.saveKeys(keysById.values());
    }

    public boolean deleteKey(String keyId) {
        // Deleting an unknown id returns false and leaves the file untouched.
        if (!keysById.containsKey(keyId)) {
            return false;
        }
        Map<String, KeyDefinition> updated = new LinkedHashMap<>(keysById);
        updated.remove(keyId);
        this.keysById = Map.copyOf(updated);
        configLoader.saveKeys(keysById.values());
        return true;
    }
}
