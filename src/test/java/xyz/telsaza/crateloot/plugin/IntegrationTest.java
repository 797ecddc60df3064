/*
 * Checks the plugin's links to Towny, to a Vault economy and to the API services it publishes for
 * other plugins. Towny is made present by adding a plugin of that name before enable. An economy
 * is made present by registering an Economy provider under a Vault-named plugin, either before
 * enable or before a reload. Money and custom reward types go through the same open path as
 * built-in rewards, so failures refund the key and successes send the usual open message.
 */
package xyz.telsaza.crateloot.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.palmergames.bukkit.towny.event.actions.TownyActionEvent;
import com.palmergames.bukkit.towny.event.actions.TownyDestroyEvent;
import com.palmergames.bukkit.towny.event.actions.TownyItemuseEvent;
import com.palmergames.bukkit.towny.event.actions.TownySwitchEvent;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.MemoryEconomy;
import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.KeyGrantResult;
import xyz.telsaza.crateloot.api.model.OpenResult;
import xyz.telsaza.crateloot.api.service.CrateService;
import xyz.telsaza.crateloot.api.service.IntegrationRegistry;
import xyz.telsaza.crateloot.api.service.KeyService;
import xyz.telsaza.crateloot.api.service.RollEngine;

/** Towny, money through Vault, and the API that other plug-ins use. */
final class IntegrationTest extends PluginTestBase {

    /**
     * Fetches the provider the server's services manager holds for the type. Each assertion on a
     * published service goes through this lookup.
     */
    private <T> T service(Class<T> type) {
        return server.getServicesManager().getRegistration(type).getProvider();
    }

    @Test
    void townyLetsActionsOnABoundCrateThroughWithoutItsMessage() throws IOException {
        // The Towny plugin must be added before enable, because enabling is where the bridge is
        // checked, as the next test's inactive bridge shows.
        server.getPluginManager().addPlugin(() -> "Towny");
        enable();
        Player player = join("Steve");
        run(player, "crateloot bind vote");
        Block stone = world.getBlockAt(1, 64, 3);
        stone.setType(Material.STONE);

        // Each event is built already cancelled. Actions on the bound chest must be let through
        // with Towny's message suppressed, while a destroy on the nearby stone keeps both its
        // cancel and its message.
        List<TownyActionEvent> onCrate = List.of(new TownySwitchEvent(player, chest, true), new TownyItemuseEvent(player, chest.getLocation(), true));
        TownyActionEvent elsewhere = new TownyDestroyEvent(player, stone, true);
        onCrate.forEach(server.getPluginManager()::callEvent);
        server.getPluginManager().callEvent(elsewhere);

        assertTrue(plugin.isTownyIntegrationActive());
        for (TownyActionEvent event : onCrate) {
            assertFalse(event.isCancelled());
            assertTrue(event.isMessageSuppressed());
        }
        assertTrue(elsewhere.isCancelled());
        assertFalse(elsewhere.isMessageSuppressed());
    }

    @Test
    void withoutTownyTheBridgeStaysOff() throws IOException {
        enable();
        Player player = join("Steve");
        run(player, "crateloot bind vote");

        // Without the Towny plugin, the switch event on a bound crate stays cancelled as it was
        // built.
        TownySwitchEvent event = new TownySwitchEvent(player, chest, true);
        server.getPluginManager().callEvent(event);

        assertFalse(plugin.isTownyIntegrationActive());
        assertTrue(event.isCancelled());
    }

    @Test
    void anEconomyRewardDepositsMoney() throws IOException {
        Economy economy = new MemoryEconomy();
        // The economy is registered before enable so that the money reward can be paid and status
        // can report the economy as active.
        server.getServicesManager().register(Economy.class, economy, () -> "Vault", ServicePriority.Normal);
        writeTestCrate(true, "{ id = coins, type = economy, chance = 1, parameters { amount = 250 } }");
        enable();
        Player player = join("Steve");
        bindAndHoldKeys(player, "test", 1);

        click(player, Action.RIGHT_CLICK_BLOCK);
        run(console(), "crateloot status");

        // The 250 reward is deposited in full and the crate takes the one key.
        assertEquals(250.0D, economy.getBalance(player));
        assertEquals(0, count(player, Material.TRIPWIRE_HOOK));
        assertTrue(messages(console()).contains("[CrateLoot] Vault economy active: true"));
    }

    @Test
    void withoutAnEconomyOrWithANonPositiveAmountTheKeyComesBack() throws IOException {
        Economy economy = new MemoryEconomy();
        enable();
        // The first pass runs with no economy at all. The second registers one just before the
        // reload and uses a negative amount, which is rejected as non-positive and printed as a
        // double, -5.0.
        for (String amount : List.of("250", "-5")) {
            if (amount.equals("-5")) {
                server.getServicesManager().register(Economy.class, economy, () -> "Vault", ServicePriority.Normal);
            }
            writeTestCrate(true, "{ id = coins, type = economy, chance = 1, parameters { amount = " + amount + " } }");
            run(console(), "crateloot reload");
            Player player = join("P" + amount);
            bindAndHoldKeys(player, "test", 1);

            // In both cases delivery fails, the key is returned and the balance stays 0.
            OpenResult result = plugin.openBoundCrate(player, plugin.findBoundCrate(chest).orElseThrow(), player.getInventory().getItem(0), "vote");

            assertFalse(result.rewardDelivered());
            assertTrue(result.executionNotes().contains(amount.equals("250")
                    ? "No economy is available for money rewards." : "The money reward must be positive, not -5.0."), result.executionNotes().toString());
            assertEquals(1, count(player, Material.TRIPWIRE_HOOK));
            assertEquals(0.0D, economy.getBalance(player));
        }
    }

    @Test
    void otherPluginsReachTheServicesAndAddRewardTypes() throws IOException {
        enable();
        Player steve = join("Steve");
        // Joining and then quitting makes the second player known but offline, so a grant to that
        // player's UUID is queued.
        server.quit(join("Alex"));

        // The registered providers must be the same instances the plugin holds, not copies.
        assertSame(plugin.getCrateService(), service(CrateService.class));
        assertSame(plugin.getKeyService(), service(KeyService.class));
        assertSame(plugin.getIntegrationRegistry(), service(IntegrationRegistry.class));
        CrateDefinition vote = plugin.getCrateService().getCrate("vote").orElseThrow();
        // A roll through the published engine returns one of the crate's own rewards.
        assertTrue(vote.rewards().contains(service(RollEngine.class).roll(vote)));

        // The capitalised id Vote still resolves to the vote key. The online player receives both
        // keys at once, while the offline grant is queued.
        KeyGrantResult now = service(KeyService.class).grantKey(steve.getUniqueId(), "Vote", 2);
        KeyGrantResult later = service(KeyService.class).grantKey(server.getOfflinePlayer("Alex").getUniqueId(), "vote", 1);
        assertTrue(now.deliveredImmediately());
        assertEquals(2, count(steve, Material.TRIPWIRE_HOOK));
        assertTrue(later.queuedForLater());

        List<String> lottery = new ArrayList<>();
        // The provider is registered as Lottery, yet the crate's type is lottery, so provider
        // lookup ignores case. The provider reads the prize from the reward's parameters.
        service(IntegrationRegistry.class).registerRewardProvider("Lottery", (playerId, reward) -> {
            lottery.add(server.getPlayer(playerId).getName() + " won " + reward.parameters().get("prize"));
            return new OpenResult("", "", reward.id(), true, false, List.of());
        });
        writeTestCrate(true, "{ id = ticket, type = lottery, chance = 1, parameters { prize = car } }");
        run(console(), "crateloot reload");
        bindAndHoldKeys(steve, "test", 1);
        click(steve, Action.RIGHT_CLICK_BLOCK);

        // The provider ran exactly once for the one open, and the open message names the reward id
        // ticket.
        assertEquals(List.of("Steve won car"), lottery);
        assertEquals("[CrateLoot] You opened Test Crate and won ticket!", lastMessage(steve));
    }
}
