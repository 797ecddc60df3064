/*
 * Turns main-hand left and right clicks on bound crate blocks into crate actions: a left click
 * opens the preview GUI, and a right click tries to open the crate, using the held item as the
 * key. Once the clicked block is found to be bound, the event is fully denied so vanilla block or
 * item use never runs. The outcome is reported through language messages.
 */
package xyz.telsaza.crateloot.plugin.listener;

import java.util.Map;
import java.util.Optional;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import xyz.telsaza.crateloot.api.model.BoundCrate;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class CrateInteractionListener implements Listener {

    private final CrateLootPlugin plugin;

    public CrateInteractionListener(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Because of ignoreCancelled, a click that another listener has already cancelled is skipped.
     * HIGHEST priority makes this listener decide after lower-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!isSupportedInteraction(event)) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        // getClickedBlock can return null in Bukkit, so this guard stays even after the action
        // check.
        if (clickedBlock == null) {
            return;
        }

        Optional<BoundCrate> optionalBoundCrate = plugin.findBoundCrate(clickedBlock);
        if (optionalBoundCrate.isEmpty()) {
            return;
        }

        // The event is claimed before the branch so that both the preview path and the open path
        // suppress the vanilla block interaction.
        claimInteraction(event);
        Player player = event.getPlayer();

        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            showPreview(player, optionalBoundCrate.get());
            return;
        }

        openCrate(player, optionalBoundCrate.get(), event.getItem());
    }

    private void showPreview(Player player, BoundCrate boundCrate) {
        plugin.openPreviewGui(player, boundCrate);
    }

    static boolean isSupportedInteraction(PlayerInteractEvent event) {
        // Bukkit can fire this event once per hand, so off-hand events are rejected to handle each
        // click only once. Air clicks and physical actions are ignored.
        return event.getHand() == EquipmentSlot.HAND
                && (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_BLOCK);
    }

    static void claimInteraction(PlayerInteractEvent event) {
        // Both use results are denied and the event is also cancelled, so code that checks either
        // the result flags or the cancelled state sees the interaction as blocked.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        event.setCancelled(true);
    }

    private void openCrate(Player player, BoundCrate boundCrate, ItemStack itemStack) {
        // An empty Optional means the held item carries no key id. The player then gets the
        // key-required message and no open is attempted.
        Optional<String> keyId = plugin.readKeyId(itemStack);
        if (keyId.isEmpty()) {
            plugin.sendLang(player, "interaction.key-required");
            return;
        }

        // The held item is checked against the crate's own key, so another crate's key is refused
        // before it is taken; a crate without a definition fails inside openBoundCrate as before.
        String crateKeyId = plugin.getCrateService().getCrate(boundCrate.crateId())
                .map(CrateDefinition::keyId)
                .orElse(keyId.get());
        OpenResult openResult = plugin.openBoundCrate(player, boundCrate, itemStack, crateKeyId);
        if (!openResult.rewardDelivered()) {
            // Only the first execution note is shown as {reason}. When there are no notes, a fixed
            // English fallback is used.
            String reason = openResult.executionNotes().stream().findFirst().orElse("Unable to open this crate right now.");
            plugin.sendLang(player, "interaction.open-failed", Map.of("reason", reason));
            return;
        }

        // Falls back to the raw crate id when no definition is found for it.
        String crateName = plugin.getCrateService().getCrate(boundCrate.crateId())
                .map(CrateDefinition::displayName)
                .orElse(boundCrate.crateId());
        plugin.sendLang(player, "interaction.open-success", Map.of("crate", crateName, "reward", openResult.rewardId()));
    }
}
