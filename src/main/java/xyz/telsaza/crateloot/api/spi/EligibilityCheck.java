/*
 * Declares a gate that judges an OpenRequest and returns allow or deny.
 */
package xyz.telsaza.crateloot.api.spi;

import xyz.telsaza.crateloot.api.model.OpenRequest;

/** Eligibility gate evaluated for a crate open request. */
public interface EligibilityCheck {
    EligibilityResult evaluate(OpenRequest request);
}
