/*
 * Keeps queued key grants for players in a list loaded from config. Grants for the same player and
 * key are merged, and the whole list is written back after every change. Each change builds a new
 * list and swaps it in, so earlier results from findByPlayer stay unchanged snapshots. Replacing
 * or clearing one player's grants keeps the other players' entries in their order.
 */
package xyz.telsaza.crateloot.plugin.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import xyz.telsaza.crateloot.plugin.config.HoconConfigLoader;
import xyz.telsaza.crateloot.plugin.model.PendingKeyGrant;

public final class FilePendingKeyGrantRepository {

    private final HoconConfigLoader configLoader;
    private List<PendingKeyGrant> pendingGrants = List.of();

    public FilePendingKeyGrantRepository(HoconConfigLoader configLoader) {
        this.configLoader = configLoader;
    }

    public void reload() {
        // After reload the list is a mutable ArrayList, but it is never changed in place here;
        // every write swaps in an immutable copy.
        this.pendingGrants = new ArrayList<>(configLoader.loadPendingKeyGrants());
    }

    public Collection<PendingKeyGrant> loadAll() {
        return List.copyOf(pendingGrants);
    }

    public List<PendingKeyGrant> findByPlayer(UUID playerId) {
        // Returns an unmodifiable snapshot. An unknown player gives an empty list.
        return pendingGrants.stream().filter(grant -> grant.playerId().equals(playerId)).toList();
    }

    public void upsert(UUID playerId, String keyId, int amount) {
        List<PendingKeyGrant> updated = new ArrayList<>();
        boolean merged = false;

        for (PendingKeyGrant grant : pendingGrants) {
            if (grant.playerId().equals(playerId) && grant.keyId().equals(keyId)) {
                // Amounts add up: a queued 2 of a key plus an upsert of 3 becomes one entry of 5.
                updated.add(new PendingKeyGrant(playerId, keyId, grant.amount() + amount));
                merged = true;
            } else {
                updated.add(grant);
            }
        }

        if (!merged) {
            // A new player and key pair is added at the end, after the existing grants.
            updated.add(new PendingKeyGrant(playerId, keyId, amount));
        }

        this.pendingGrants = List.copyOf(updated);
        configLoader.savePendingKeyGrants(pendingGrants);
    }

    public void replacePlayerGrants(UUID playerId, List<PendingKeyGrant> replacement) {
        List<PendingKeyGrant> updated = new ArrayList<>();
        for (PendingKeyGrant grant : pendingGrants) {
            if (!grant.playerId().equals(playerId)) {
                updated.add(grant);
            }
        }
        // The replacement entries are added as given. They are not checked to belong to playerId,
        // and they are not merged with each other.
        updated.addAll(replacement);
        this.pendingGrants = List.copyOf(updated);
        configLoader.savePendingKeyGrants(pendingGrants);
    }

    /**
     * The file is written even when nothing was removed. The count is of entries, not keys, so two
     * grants of 3 keys each return 2.
     */
    public int clearPlayerGrants(UUID playerId) {
        List<PendingKeyGrant> updated = new ArrayList<>();
        int removed = 0;
        for (PendingKeyGrant grant : pendingGrants) {
            if (grant.playerId().equals(playerId)) {
                removed++;
                continue;
            }
            updated.add(grant);
        }
        this.pendingGrants = List.copyOf(updated);
        configLoader.savePendingKeyGrants(pendingGrants);
        return removed;
    }
}
