/*
 * Vote tests drive the voting bridge through the console's "crateloot vote" commands and through
 * fired VotifierEvents. writeVoting replaces the integrations file before enable() or a reload,
 * and mockVote cuts out just the console lines of one mock command. Together they cover immediate
 * delivery, queuing for offline or full players, the unknown-player rule, per-service mappings
 * with lucky rewards, and unsupported providers. They also cover the pending list, retry and clear
 * commands, forwarding to VoteMenu, and a disabled bridge.
 */
package xyz.telsaza.crateloot.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Vote mock, the pending queue and NuVotifier votes. */
final class VoteTest extends PluginTestBase {

    /**
     * This rewrites the whole integrations file, so the voting block must hold every setting a
     * test needs, and the vault and towny cores stay enabled. It takes effect only at the next
     * enable() or reload.
     */
    private void writeVoting(String voting) throws IOException {
        writeDataFile("config/integrations.conf", "integrations { voting { " + voting
                + " }, cores { vault { enabled = true }, towny { enabled = true } } }");
    }

    /**
     * The console keeps every message it has received, so the count taken before the command marks
     * where this command's own output begins.
     */
    private List<String> mockVote(String player, String service) {
        int before = messages(console()).size();
        run(console(), "crateloot vote mock " + player + " " + service);
        List<String> lines = messages(console());
        return lines.subList(before, lines.size());
    }

    /**
     * Fires the event the way NuVotifier would on a real vote, so the bridge's listener handles
     * it.
     */
    private void vote(String player, String service) {
        server.getPluginManager().callEvent(new VotifierEvent(new Vote(player, service)));
    }

    @Test
    void mockGrantsTheDefaultRewardNowToAnOnlinePlayerWithRoom() throws IOException {
        enable();
        Player steve = join("Steve");

        // "othersite" has no mapping of its own in the bundled settings, so the default reward of
        // one vote key applies and goes straight into Steve's inventory.
        assertEquals(List.of(
                "[CrateLoot] Mock vote for Steve from othersite:",
                "[CrateLoot] Key: vote",
                "[CrateLoot] Amount: 1",
                "[CrateLoot] Delivered now: true",
                "[CrateLoot] Queued: false",
                "[CrateLoot] - Keys delivered to Steve."), mockVote("Steve", "othersite"));
        assertEquals(1, count(steve, Material.TRIPWIRE_HOOK));
    }

    @Test
    void mockQueuesForAnOfflinePlayerAndRefusesOneWhoNeverJoined() throws IOException {
        enable();
        // Alex joined and then quit, so he is known but offline and his key is queued. Nobody
        // never joined and is refused, which is why only one grant is pending.
        server.quit(join("Alex"));

        assertTrue(mockVote("Alex", "othersite").contains("[CrateLoot] Queued: true"));
        assertTrue(mockVote("Nobody", "othersite").contains("[CrateLoot] - The player has never joined, so no key was granted."));
        assertEquals(1, plugin.getPendingKeyGrantCount());

        // With allow-unknown-players, after a restart, even a player who never joined gets a
        // queued grant.
        writeVoting("enabled = true, provider = nuvotifier, allow-unknown-players = true, rewards.default { key-id = vote, amount = 1 }");
        enable();
        assertTrue(mockVote("Nobody", "othersite").contains("[CrateLoot] Queued: true"));
    }

    @Test
    void mockWithoutAMappingALuckyRewardAndAnUnsupportedProvider() throws IOException {
        writeVoting("enabled = true, provider = votifier, rewards.services { site { key-id = vote, amount = 2, lucky-rewards = "
                + "[ { id = lucky, type = item, chance = 100, parameters { material = DIAMOND } } ] } }");
        enable();
        Player steve = join("Steve");

        // This file defines no default reward, so an unmapped service yields no key and an amount
        // of 0.
        assertEquals(List.of("[CrateLoot] Mock vote for Steve from elsewhere:", "[CrateLoot] Key: <none>", "[CrateLoot] Amount: 0",
                "[CrateLoot] Delivered now: false", "[CrateLoot] Queued: false",
                "[CrateLoot] - No key reward is configured for this vote service."), mockVote("Steve", "elsewhere"));
        // The lucky chance of 100 always pays, so the "site" vote delivers two keys plus one
        // diamond.
        assertTrue(mockVote("Steve", "site").contains("[CrateLoot] - You received 1 x DIAMOND."));
        assertEquals(2, count(steve, Material.TRIPWIRE_HOOK));
        assertEquals(1, count(steve, Material.DIAMOND));

        // After a reload with an unknown provider, the mock answers with one unprefixed line and
        // grants nothing.
        writeVoting("enabled = true, provider = other");
        run(console(), "crateloot reload");
        assertEquals(List.of("The configured vote provider is not supported."), mockVote("Steve", "site"));
        run(console(), "crateloot vote mock Steve");
        assertEquals("[CrateLoot] Usage: /crateloot vote mock <player> <service>", lastMessage(console()));
        run(console(), "crateloot vote");
        assertEquals("[CrateLoot] Usage: /crateloot vote <mock|pending>", lastMessage(console()));
    }

    @Test
    void pendingListRetryAndClear() throws IOException {
        enable();
        Player alex = join("Alex");
        // A full inventory leaves no room, so Alex's key is queued even though he is online. Bob
        // is offline when he votes.
        fillWithStone(alex);
        mockVote("Alex", "othersite");
        server.quit(join("Bob"));
        mockVote("Bob", "PlanetMinecraft.com");

        run(console(), "crateloot vote pending list");
        // The bundled settings give "PlanetMinecraft.com" two keys, so Bob's single queued grant
        // holds 2 x vote.
        assertEquals(List.of("[CrateLoot] Pending key grants (2):", "[CrateLoot] - Alex: 1 x vote", "[CrateLoot] - Bob: 2 x vote"),
                messages(console()).subList(messages(console()).size() - 3, messages(console()).size()));

        // Emptying one slot makes room, so the retry can deliver Alex's queued key.
        alex.getInventory().setItem(5, null);
        run(console(), "crateloot vote pending retry Alex");
        assertEquals("[CrateLoot] Delivered 1 queued keys to Alex.", lastMessage(console()));
        assertEquals(1, count(alex, Material.TRIPWIRE_HOOK));
        run(console(), "crateloot vote pending retry Bob");
        // Bob is offline, so a retry is refused, but clear still removes his grant and leaves the
        // queue empty.
        assertEquals("Player Bob must be online for a retry.", lastMessage(console()));
        run(console(), "crateloot vote pending clear Bob");
        assertEquals("[CrateLoot] Cleared 1 queued grants of Bob.", lastMessage(console()));
        run(console(), "crateloot vote pending list");
        assertEquals("[CrateLoot] Nothing is queued.", lastMessage(console()));
    }

    @Test
    void aNuVotifierVoteGrantsKeysOrQueuesThemAndIsForwardedToVoteMenu() throws IOException {
        writeVoting("enabled = true, provider = nuvotifier, forward-to-votemenu = true, rewards.default { key-id = vote, amount = 1 }");
        // A plug-in named VoteMenu is present, so a forwarded vote shows up in the log as a
        // console-issued "votemenu handlevote" command.
        server.getPluginManager().addPlugin(() -> "VoteMenu");
        enable();
        Player steve = join("Steve");
        server.quit(join("Alex"));

        vote("Steve", "othersite");
        vote("Alex", "othersite");

        assertEquals(1, count(steve, Material.TRIPWIRE_HOOK));
        assertEquals(1, plugin.getPendingKeyGrantCount());
        assertTrue(logged("CONSOLE issued server command: /votemenu handlevote Steve othersite"));
    }

    @Test
    void withVotingDisabledTheBridgeStaysInactive() throws IOException {
        // With voting disabled, a real vote grants nothing and status reports the bridge as
        // inactive.
        writeVoting("enabled = false, provider = nuvotifier, rewards.default { key-id = vote, amount = 1 }");
        enable();
        Player steve = join("Steve");

        vote("Steve", "othersite");
        run(console(), "crateloot status");

        assertEquals(0, count(steve, Material.TRIPWIRE_HOOK));
        assertTrue(messages(console()).contains("[CrateLoot] Vote bridge active: false"));
        assertFalse(plugin.isVotifierBridgeActive());
    }
}
