/* Stand-in for Vault's economy response, written for this project: not Vault. */
package net.milkbowl.vault.economy;

/** What an economy answers to a transaction: whether it took place. */
public final class EconomyResponse {
    private final boolean success;

    public EconomyResponse(boolean success) {
        this.success = success;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
