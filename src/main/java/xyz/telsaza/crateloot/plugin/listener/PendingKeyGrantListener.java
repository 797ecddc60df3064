/*
 * When a player joins, delivers their queued key grants through the plugin and tells them how many
 * were delivered.
 */
package xyz.telsaza.crateloot.plugin.listener;

import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class PendingKeyGrantListener implements Listener {

    private final CrateLootPlugin plugin;

    public PendingKeyGrantListener(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        int delivered = plugin.deliverPendingKeys(event.getPlayer());
        // No message is sent when the count is zero. A positive count fills the {amount}
        // placeholder.
        if (delivered > 0) {
            plugin.sendLang(event.getPlayer(), "key.queue.delivered", Map.of("amount", delivered));
        }
    }
}
