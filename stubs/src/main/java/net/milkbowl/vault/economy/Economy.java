/* Stand-in for Vault's economy service, written for this project: not Vault. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** Player balances that an economy plug-in keeps. */
public interface Economy {
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);
}
