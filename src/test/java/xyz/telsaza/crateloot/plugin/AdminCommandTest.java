/*
 * Drives the /crateloot admin command from console and player senders, then checks the exact reply
 * lines and the plugin state and data files that result. Each test enables the plugin, issues
 * commands with run, and reads the replies back through messages or lastMessage. Some tests
 * rewrite configuration files before enable or before a reload, so that status and compat report
 * the change. Some replies carry the "[CrateLoot] " prefix and others do not, whoever the sender
 * is, so each assertion spells out the full line.
 */
package xyz.telsaza.crateloot.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Status, permission, reload, bind, unbind, compat and tab completion. */
final class AdminCommandTest extends PluginTestBase {

    /**
     * Every line is compared in order against a freshly enabled setup: one crate, one key, no
     * queued grants and no placements. Vault is enabled but no economy is registered, so the last
     * line reads false. Adding or reordering any status line breaks this list.
     */
    @Test
    void statusPrintsEveryLine() throws IOException {
        enable();

        run(console(), "crateloot status");

        assertEquals(List.of(
                "[CrateLoot] CrateLoot status",
                "[CrateLoot] Crates: 1",
                "[CrateLoot] Keys: 1",
                "[CrateLoot] Pending key grants: 0",
                "[CrateLoot] Bound placements: 0",
                "[CrateLoot] Vote provider: nuvotifier",
                "[CrateLoot] Vote bridge active: true",
                "[CrateLoot] Vault enabled: true",
                "[CrateLoot] Vault economy active: false"), messages(console()));
    }

    @Test
    void everySubcommandNeedsTheAdminPermissionAndAnUnknownOneShowsTheUsage() throws IOException {
        enable();
        Player player = join("Steve");
        // Taking away operator status removes the admin permission. Every entry below, including
        // the bare command and an unknown subcommand, must then get the permission reply rather
        // than usage.
        player.setOp(false);

        for (String command : List.of("crateloot", "crateloot status", "crateloot reload", "crateloot bind vote", "crateloot unbind",
                "crateloot key list", "crateloot compat", "crateloot vote pending list", "crateloot nonsense")) {
            run(player, command);
            assertEquals("[CrateLoot] You do not have permission to do that.", lastMessage(player), command);
        }
        // The console keeps the permission, so only it gets past the check and sees the usage line
        // for an unknown subcommand.
        run(console(), "crateloot nonsense");
        assertEquals("[CrateLoot] Usage: /crateloot <status|reload|bind|unbind|key|compat|vote>", lastMessage(console()));
    }

    @Test
    void reloadReadsANewCrateAndAnEditedMessage() throws IOException {
        enable();
        // The second crate file and the edited lang text are written after enable, so only the
        // reload can make them visible; status must then count 2 crates.
        writeTestCrate(true, "{ id = gem, type = item, chance = 1, parameters { material = DIAMOND } }");
        // The replace matches the default reload text exactly. If that default changes, nothing is
        // replaced and the check for "Reloaded it all." fails.
        Files.writeString(dataFile("config/lang.conf"), Files.readString(dataFile("config/lang.conf"))
                .replace("CrateLoot configuration reloaded.", "Reloaded it all."));

        run(console(), "crateloot reload");
        run(console(), "crateloot status");

        assertTrue(messages(console()).contains("[CrateLoot] Reloaded it all."));
        assertTrue(messages(console()).contains("[CrateLoot] Crates: 2"));
    }

    @Test
    void bindSavesThePlacementAndItSurvivesARestart() throws IOException {
        enable();
        Player player = join("Steve");

        run(player, "crateloot bind vote");

        assertEquals("Bound crate vote to the targeted container.", lastMessage(player));
        String placements = Files.readString(dataFile("data/placements.conf"));
        // The saved placement must name crate vote, the targeted chest's z coordinate 3 and its
        // CHEST type. The file text is passed as the failure message so a mismatch shows what was
        // written.
        assertTrue(placements.contains("crate-id=vote") && placements.contains("z=3") && placements.contains("container-type=CHEST"), placements);
        // Enabling again and then looking the chest up shows the binding still resolves to vote
        // after the re-enable.
        enable();
        assertEquals("vote", plugin.findBoundCrate(chest).orElseThrow().crateId());
    }

    @Test
    void bindRefusesTheConsoleAMissingOrUnknownIdAndABadTarget() throws IOException {
        enable();
        Player player = join("Steve");
        // The stone is targeted to reach the container-type refusal. The chest at z 12 is targeted
        // to reach the distance refusal, so each bad target produces its own reply.
        Block stone = world.getBlockAt(0, 64, 2);
        stone.setType(Material.STONE);
        Block farChest = world.getBlockAt(0, 64, 12);
        farChest.setType(Material.CHEST);

        // Refusals are checked in turn: console sender, missing id, unknown id, non-container
        // block and distant container. None of them may create a placement, as the final count of
        // 0 confirms.
        run(console(), "crateloot bind vote");
        assertEquals("Only players can bind crates to targeted containers.", lastMessage(console()));
        run(player, "crateloot bind");
        assertEquals("Usage: /crateloot bind <crate-id>", lastMessage(player));
        run(player, "crateloot bind nope");
        assertEquals("Unknown crate id: nope", lastMessage(player));
        player.lookAt(stone);
        run(player, "crateloot bind vote");
        assertEquals("That block is not a container.", lastMessage(player));
        player.lookAt(farChest);
        run(player, "crateloot bind vote");
        assertEquals("Look at a container within 6 blocks.", lastMessage(player));
        assertEquals(0, plugin.getBoundPlacementCount());
    }

    @Test
    void unbindRemovesTheBindingAndWarnsWhenThereIsNone() throws IOException {
        enable();
        Player player = join("Steve");
        run(player, "crateloot bind vote");

        run(player, "crateloot unbind");
        assertEquals("Targeted container unbound from its crate.", lastMessage(player));
        assertTrue(plugin.findBoundCrate(chest).isEmpty());
        // The saved file must now hold an empty list, which shows that unbinding rewrites
        // placements.conf as well as the in-memory binding.
        assertTrue(Files.readString(dataFile("data/placements.conf")).contains("placements=[]"));

        // A second unbind on the same chest finds no binding, which gives the warning rather than
        // a silent success.
        run(player, "crateloot unbind");
        assertEquals("No crate binding exists for that container.", lastMessage(player));
        run(console(), "crateloot unbind");
        assertEquals("Only players can unbind targeted containers.", lastMessage(console()));
    }

    @Test
    void compatListsTheChecksAndFindsNoProblemInTheDefaults() throws IOException {
        enable();

        run(console(), "crateloot compat");

        List<String> lines = messages(console());
        assertEquals("[CrateLoot] CrateLoot compatibility", lines.get(0));
        assertTrue(lines.contains("[CrateLoot] - Bukkit#createInventory(holder,size,Component): present on Bukkit"));
        assertTrue(lines.contains("[CrateLoot] - Loaded crates: 1"));
        // The last line must be the all-clear, so any warning produced by the default files fails
        // this check.
        assertEquals("[CrateLoot] No problems found.", lines.get(lines.size() - 1));
    }

    @Test
    void compatWarnsOfAMissingKeyGuiAndCrate() throws IOException {
        // All three bad references are written before enable, so the very first load already
        // contains a missing key, a missing GUI and a placement for an unknown crate.
        writeTestCrate(true, "{ id = gem, type = item, chance = 1, parameters { material = DIAMOND } }");
        Files.writeString(dataFile("crates/test.conf"), Files.readString(dataFile("crates/test.conf"))
                .replace("key-id = vote", "key-id = lost").replace("preview-gui-id = preview", "preview-gui-id = nogui"));
        writeDataFile("data/placements.conf", "placements = [ { crate-id = gone, world-id = \"" + world.getUID()
                + "\", x = 1, y = 2, z = 3, container-type = CHEST } ]");
        enable();

        run(console(), "crateloot compat");

        List<String> lines = messages(console());
        int header = lines.indexOf("[CrateLoot] Warnings:");
        // The warnings must follow the header in this order, key then GUI then placement, and
        // nothing may come after them. A placement is shown as world UID, a colon, then x,y,z, so
        // 1,2,3 here.
        assertEquals(List.of(
                "[CrateLoot] - Crate 'test' references missing key id 'lost'.",
                "[CrateLoot] - Crate 'test' references missing preview GUI id 'nogui'.",
                "[CrateLoot] - Bound placement at " + world.getUID() + ":1,2,3 references missing crate id 'gone'."),
                lines.subList(header + 1, lines.size()));
    }

    @Test
    void tabCompletionSuggestsAtEachPosition() throws IOException {
        enable();
        var command = plugin.getCommand("crateloot");
        var sender = console();

        // The uppercase "K" still yields "key", so subcommand prefixes are matched without regard
        // to case.
        assertEquals(List.of("key"), command.tabComplete(sender, "crateloot", new String[] {"K"}));
        assertEquals(List.of("status", "reload", "bind", "unbind", "key", "compat", "vote"), command.tabComplete(sender, "crateloot", new String[] {""}));
        assertEquals(List.of("vote"), command.tabComplete(sender, "crateloot", new String[] {"bind", "v"}));
        assertEquals(List.of("create", "name", "lore", "give", "info", "list", "delete"), command.tabComplete(sender, "crateloot", new String[] {"key", ""}));
        assertEquals(List.of("vote"), command.tabComplete(sender, "crateloot", new String[] {"key", "info", ""}));
        // After "give", no player has joined this test and the expected list is empty. Crate ids
        // are suggested only at the fourth position, as the next line shows.
        assertEquals(List.of(), command.tabComplete(sender, "crateloot", new String[] {"key", "give", ""}));
        assertEquals(List.of("vote"), command.tabComplete(sender, "crateloot", new String[] {"key", "give", "Steve", "v"}));
        assertEquals(List.of("mock", "pending"), command.tabComplete(sender, "crateloot", new String[] {"vote", ""}));
        assertEquals(List.of("retry"), command.tabComplete(sender, "crateloot", new String[] {"vote", "pending", "r"}));
        // status takes no further arguments, so nothing is offered after it.
        assertEquals(List.of(), command.tabComplete(sender, "crateloot", new String[] {"status", ""}));
    }
}
