/*
 * Pairs an allowed flag with a message; allow() always uses the fixed message "allowed", while
 * denied() takes the caller's reason.
 */
package xyz.telsaza.crateloot.api.spi;

/** Eligibility check result. */
public record EligibilityResult(boolean allowed, String message) {
    public static EligibilityResult allow() {
        return new EligibilityResult(true, "allowed");
    }

    public static EligibilityResult denied(String message) {
        return new EligibilityResult(false, message);
    }
}
