package xyz.telsaza.crateloot.api.event;

import java.time.Instant;
import java.util.UUID;

/** Common crate event lifecycle contract. */
public interface CrateEvent {
    /** Crate identifier. */
    String crateId();

    /** Player UUID involved in the event. */
    UUID playerId();

    /** Event timestamp. */
    Instant occurredAt();
}
