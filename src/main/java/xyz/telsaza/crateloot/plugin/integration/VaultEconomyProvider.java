/*
 * Pays money rewards through the economy object the plugin exposes, calling its depositPlayer
 * methods by reflection so there is no compile-time link to Vault. deliver checks that an economy
 * exists, reads a positive numeric "amount" from the reward parameters, and deposits it. It first
 * tries the OfflinePlayer overload and falls back to the name-based one when the first is absent.
 * Each outcome is an OpenResult with one localized note, and the success flag is set only after a
 * deposit call returns normally with a response that reports success.
 */
package xyz.telsaza.crateloot.plugin.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.api.spi.RewardProvider;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class VaultEconomyProvider implements RewardProvider {

    private final CrateLootPlugin plugin;

    public VaultEconomyProvider(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public OpenResult deliver(UUID playerId, RewardEntry rewardEntry) {
        Object economy = plugin.getVaultEconomyProvider();
        if (economy == null) {
            // Both booleans stay false here and on the other failure paths. Only the success path
            // sets the first one.
            return new OpenResult("", "", rewardEntry.id(), false, false,
                    List.of(plugin.lang("open.economy-unavailable")));
        }

        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerId);
        double amount = getRequiredAmount(rewardEntry);
        // Zero or negative amounts, such as 0 or -5, are rejected with the value echoed in the
        // note. A missing or non-numeric amount throws from getRequiredAmount instead of producing
        // a result.
        if (amount <= 0.0D) {
            return new OpenResult("", "", rewardEntry.id(), false, false,
                    List.of(plugin.lang("open.invalid-economy-amount", Map.of("amount", amount))));
        }

        // A false return means neither overload was usable, the player had no name or the economy
        // refused the deposit, and it is reported the same way as a missing economy.
        if (!deposit(economy, offlinePlayer, amount)) {
            return new OpenResult("", "", rewardEntry.id(), false, false,
                    List.of(plugin.lang("open.economy-unavailable")));
        }

        return new OpenResult("", "", rewardEntry.id(), true, false,
                List.of(plugin.lang("open.economy-delivered", Map.of("amount", amount))));
    }

    private boolean deposit(Object economy, OfflinePlayer offlinePlayer, double amount) {
        try {
            // Success means the call did not throw and its response reports success. An exception
            // inside the economy surfaces as IllegalStateException, not as a failed result.
            Method offlineMethod = economy.getClass().getMethod("depositPlayer", OfflinePlayer.class, double.class);
            return transactionSucceeded(offlineMethod.invoke(economy, offlinePlayer, amount));
        } catch (NoSuchMethodException ignored) {
            return depositLegacy(economy, offlinePlayer, amount);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Failed to deposit economy reward through Vault.", exception);
        }
    }

    private boolean depositLegacy(Object economy, OfflinePlayer offlinePlayer, double amount) {
        try {
            // The older overload is keyed by player name, so an offline player without a usable
            // name cannot be paid this way and yields false.
            Method legacyMethod = economy.getClass().getMethod("depositPlayer", String.class, double.class);
            String name = offlinePlayer.getName();
            if (name == null || name.isBlank()) {
                return false;
            }
            return transactionSucceeded(legacyMethod.invoke(economy, name, amount));
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Failed to deposit economy reward through Vault legacy API.", exception);
        }
    }

    /** The economy answers a refused deposit with a response whose transactionSuccess() is false. */
    private boolean transactionSucceeded(Object response) throws IllegalAccessException, InvocationTargetException {
        try {
            return (boolean) response.getClass().getMethod("transactionSuccess").invoke(response);
        } catch (NoSuchMethodException exception) {
            // Caught here, so the caller does not take it for a missing deposit overload and pay twice.
            throw new IllegalStateException("The economy's deposit response has no transactionSuccess().", exception);
        }
    }

    private double getRequiredAmount(RewardEntry rewardEntry) {
        Object value = rewardEntry.parameters().get("amount");
        // Any Number is accepted, so an integer setting of 100 becomes 100.0.
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        throw new IllegalStateException("Reward '" + rewardEntry.id() + "' is missing numeric parameter 'amount'.");
    }
}
