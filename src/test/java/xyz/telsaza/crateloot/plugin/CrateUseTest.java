/*
 * Covers what happens when players use a bound crate. A left click opens a read-only preview built
 * from the preview GUI file, a right click with the matching key rolls and delivers a reward, and
 * a failed delivery gives the key back. Each test binds a crate to the fixture chest, fires block
 * clicks or inventory, break and explosion events through the server, and then checks event state,
 * messages and item counts. It also checks that bound containers resist breaking and explosions,
 * and that queued key grants reach a player on join as far as inventory space allows.
 */
package xyz.telsaza.crateloot.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.format.ShadowColor;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Preview, read-only preview, opening, protection and queued keys on join. */
final class CrateUseTest extends PluginTestBase {

    /**
     * Reduces each lore line to plain text so assertions ignore colours. Callers pass only preview
     * items that carry lore.
     */
    private static List<String> lore(ItemStack item) {
        return item.getItemMeta().lore().stream().map(PluginTestBase::plain).toList();
    }

    @Test
    void leftClickOnABoundCrateOpensItsPreview() throws IOException {
        enable();
        Player player = join("Steve");
        run(player, "crateloot bind vote");

        var event = click(player, Action.LEFT_CLICK_BLOCK);

        // Both the cancel and the DENY on block use are needed, or the chest would also open its
        // own inventory beneath the preview.
        assertTrue(event.isCancelled());
        assertEquals(Event.Result.DENY, event.useInteractedBlock());
        var view = player.getOpenInventory();
        assertEquals("Vote Crate Rewards", plain(view.title()));
        // The default preview title has a shadow colour. The clamping test shows that a GUI file
        // with no shadow leaves it null.
        assertEquals(ShadowColor.shadowColor(0xFF3A2A00), view.title().style().shadowColor());
        Inventory gui = view.getTopInventory();
        assertEquals(27, gui.getSize());
        assertEquals("Shiny Diamond", plain(gui.getItem(0).getItemMeta().displayName()));
        // The reward's configured lore comes first, then a blank separator line, then its chance
        // printed as a double.
        assertEquals(List.of("Straight from the vote crate.", "", "Chance: 40.0"), lore(gui.getItem(0)));
        // A key reward is shown as a real tagged key item, so readKeyId finds vote on it.
        assertEquals("vote", plugin.readKeyId(gui.getItem(1)).orElseThrow());
        assertEquals(List.of(Material.COMMAND_BLOCK, Material.PAPER, Material.CHEST, Material.PAPER),
                List.of(gui.getItem(2).getType(), gui.getItem(3).getType(), gui.getItem(4).getType(), gui.getItem(5).getType()));
        // The command reward has no configured name or lore, so its icon is named by the reward id
        // and shows only the chance line.
        assertEquals("shout", plain(gui.getItem(2).getItemMeta().displayName()));
        assertEquals(List.of("Chance: 10.0"), lore(gui.getItem(2)));
        // Slots that no reward uses are filled with the filler pane, which has an empty name.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, gui.getItem(26).getType());
        assertEquals("", plain(gui.getItem(26).getItemMeta().displayName()));
    }

    @Test
    void previewRowsAreClampedAndAnUnboundBlockIsLeftAlone() throws IOException {
        enable();
        Player player = join("Steve");
        // Before any bind the chest is not a crate, so the left click opens nothing and the open
        // inventory stays null.
        click(player, Action.LEFT_CLICK_BLOCK);
        assertNull(player.getOpenInventory());

        run(player, "crateloot bind vote");
        // rows 8 must clamp to 54 slots (6 rows) and rows 0 to 9 slots (1 row). The invalid filler
        // material must fall back to a black pane in slot 8, which no reward fills in either size.
        for (String rows : List.of("8", "0")) {
            Files.writeString(dataFile("gui/preview.conf"), "gui { id = preview, title = Rewards, rows = " + rows
                    + ", filler-material = NOT_A_MATERIAL }");
            // The reload picks up the rewritten GUI file before each click, so the second pass
            // does not reuse the first layout.
            run(console(), "crateloot reload");
            click(player, Action.LEFT_CLICK_BLOCK);
            Inventory gui = player.getOpenInventory().getTopInventory();
            assertEquals(rows.equals("8") ? 54 : 9, gui.getSize());
            assertEquals(Material.BLACK_STAINED_GLASS_PANE, gui.getItem(8).getType());
            assertNull(player.getOpenInventory().title().style().shadowColor());
        }
    }

    @Test
    void thePreviewCannotBeChanged() throws IOException {
        enable();
        Player player = join("Steve");
        run(player, "crateloot bind vote");
        click(player, Action.LEFT_CLICK_BLOCK);
        Inventory gui = player.getOpenInventory().getTopInventory();

        // Events on the preview and on the player's own inventory are fired together. Only the
        // preview pair may end up cancelled, which shows the guard tests the inventory holder
        // rather than blocking every click.
        var click = new InventoryClickEvent(gui);
        var drag = new InventoryDragEvent(gui);
        var ownClick = new InventoryClickEvent(player.getInventory());
        var ownDrag = new InventoryDragEvent(player.getInventory());
        for (Event event : List.of(click, drag, ownClick, ownDrag)) {
            server.getPluginManager().callEvent(event);
        }

        assertTrue(click.isCancelled());
        assertTrue(drag.isCancelled());
        assertFalse(ownClick.isCancelled());
        assertFalse(ownDrag.isCancelled());
    }

    @Test
    void rightClickWithTheKeyTakesOneAndDeliversTheReward() throws IOException {
        // The single reward has chance 1, so the roll always picks three diamonds.
        writeTestCrate(true, "{ id = gems, type = item, chance = 1, parameters { material = DIAMOND, amount = 3 } }");
        enable();
        Player player = join("Steve");
        bindAndHoldKeys(player, "test", 2);

        var event = click(player, Action.RIGHT_CLICK_BLOCK);

        assertTrue(event.isCancelled());
        assertEquals("[CrateLoot] You opened Test Crate and won gems!", lastMessage(player));
        // The crate takes a key: 2 held minus 1 leaves 1.
        assertEquals(1, count(player, Material.TRIPWIRE_HOOK));
        assertEquals(3, count(player, Material.DIAMOND));
    }

    @Test
    void aCrateThatKeepsKeysLeavesThemAndTheRewardIsRolledByWeight() throws IOException {
        // The false flag writes a crate that leaves keys in place. The chance 0 emerald must never
        // be rolled, so the weight 5 diamond is the only outcome.
        writeTestCrate(false, "{ id = never, type = item, chance = 0, parameters { material = EMERALD } }, "
                + "{ id = gems, type = item, chance = 5, parameters { material = DIAMOND } }");
        enable();
        Player player = join("Steve");
        bindAndHoldKeys(player, "test", 2);

        click(player, Action.RIGHT_CLICK_BLOCK);

        // Both keys remain after the open because this crate does not take keys.
        assertEquals(2, count(player, Material.TRIPWIRE_HOOK));
        assertEquals(1, count(player, Material.DIAMOND));
        assertEquals(0, count(player, Material.EMERALD));
    }

    @Test
    void everyBuiltInRewardTypeIsDelivered() throws IOException {
        enable();
        Player watcher = join("Watcher");
        // One crate per reward type, delivered in this order: extra keys, a console command, a
        // private message, a broadcast, and a bundle holding an item and a message.
        List<String> rewards = List.of(
                "{ id = more-keys, type = key, chance = 1, parameters { key-id = vote, amount = 2 } }",
                "{ id = shout, type = command, chance = 1, parameters { command = \"say %player% won\" } }",
                "{ id = hello, type = message, chance = 1, parameters { message = \"&aHello %player%, %reward%\" } }",
                "{ id = news, type = message, chance = 1, parameters { message = \"&e%player% got news\", audience = broadcast } }",
                "{ id = pack, type = bundle, chance = 1, parameters { rewards = [ "
                        + "{ id = gems, type = item, parameters { material = DIAMOND, amount = 2 } }, "
                        + "{ id = note, type = message, parameters { message = \"bundle note\" } } ] } }");
        List<Player> openers = new ArrayList<>();
        // Each reward is written as the crate's only reward and reloaded, and a fresh opener
        // holding one key opens it. Inventories and messages stay separate, and openers line up
        // with the ids list by index.
        for (int index = 0; index < rewards.size(); index++) {
            writeTestCrate(true, rewards.get(index));
            run(console(), "crateloot reload");
            Player opener = join("P" + index);
            bindAndHoldKeys(opener, "test", 1);
            click(opener, Action.RIGHT_CLICK_BLOCK);
            openers.add(opener);
        }

        // Opener 0 spent its only key and received two from the key reward, which gives 2. Every
        // other opener ends with 0, as the loop below checks.
        assertEquals(2, count(openers.get(0), Material.TRIPWIRE_HOOK));
        // The command runs as the server's say, so even the watcher sees it with the Server
        // prefix.
        assertTrue(messages(watcher).contains("[Server] P1 won"));
        // %player% and %reward% become the opener's name and the reward id, and the colour code is
        // not left in the text.
        assertTrue(messages(openers.get(2)).contains("[CrateLoot] Hello P2, hello"));
        // A message reward without an audience reaches only the opener. The broadcast one below
        // reaches the watcher and the console too.
        assertFalse(messages(watcher).contains("[CrateLoot] Hello P2, hello"));
        assertTrue(messages(watcher).contains("[CrateLoot] P3 got news"));
        assertTrue(messages(console()).contains("[CrateLoot] P3 got news"));
        // The bundle delivers both nested rewards: two diamonds and its note.
        assertEquals(2, count(openers.get(4), Material.DIAMOND));
        assertTrue(messages(openers.get(4)).contains("[CrateLoot] bundle note"));
        List<String> ids = List.of("more-keys", "shout", "hello", "news", "pack");
        for (int index = 0; index < openers.size(); index++) {
            assertTrue(messages(openers.get(index)).contains("[CrateLoot] You opened Test Crate and won " + ids.get(index) + "!"), ids.get(index));
            assertEquals(index == 0 ? 2 : 0, count(openers.get(index), Material.TRIPWIRE_HOOK));
        }
    }

    @Test
    void aFailedOpenSaysWhyAndGivesTheKeyBack() throws IOException {
        // A second key on PAPER lets the player hold a valid key that belongs to no crate here.
        writeDataFile("config/keys.conf", "keys = [ { id = vote, display-name = Vote, material = TRIPWIRE_HOOK }, "
                + "{ id = gold, display-name = Gold, material = PAPER } ]");
        writeTestCrate(true, "{ id = gems, type = item, chance = 1, parameters { material = DIAMOND, amount = 3 } }");
        enable();
        Player player = join("Steve");
        bindAndHoldKeys(player, "test", 0);

        // With no key in hand, the open is refused before any roll.
        click(player, Action.RIGHT_CLICK_BLOCK);
        assertEquals("[CrateLoot] Hold this crate's key to open it.", lastMessage(player));

        player.getInventory().setItem(0, keyItems("gold", 2));
        click(player, Action.RIGHT_CLICK_BLOCK);
        // The wrong key is refused without being taken: the held stack and the total paper count
        // both stay at 2.
        assertEquals("[CrateLoot] The crate did not open: This is not the key for this crate.", lastMessage(player));
        assertEquals(2, player.getInventory().getItem(0).getAmount());
        assertEquals(2, count(player, Material.PAPER));

        // The refused key was not an attempt, so no wait for the 250 ms window is needed here.
        fillWithStone(player);
        // The inventory is full, so the rolled diamond cannot be placed. The failure reason is
        // reported, the held keys stay at 2 and no diamond appears.
        player.getInventory().setItem(0, voteKeys(2));
        click(player, Action.RIGHT_CLICK_BLOCK);
        assertTrue(messages(player).contains("[CrateLoot] The crate did not open: A reward was selected."));
        assertEquals(2, count(player, Material.TRIPWIRE_HOOK));
        assertEquals(0, count(player, Material.DIAMOND));
    }

    @Test
    void aSecondOpenWithin250MillisecondsIsRefused() throws IOException {
        writeTestCrate(true, "{ id = gems, type = item, chance = 1, parameters { material = DIAMOND } }");
        enable();
        Player player = join("Steve");
        bindAndHoldKeys(player, "test", 2);

        // The two clicks come straight after each other, so the second falls inside the 250 ms
        // window and is refused. Only one diamond is won and only one key is spent.
        click(player, Action.RIGHT_CLICK_BLOCK);
        click(player, Action.RIGHT_CLICK_BLOCK);

        assertEquals("[CrateLoot] The crate did not open: Please wait a moment before opening again.", lastMessage(player));
        assertEquals(1, count(player, Material.DIAMOND));
        assertEquals(1, count(player, Material.TRIPWIRE_HOOK));
    }

    @Test
    void anUnknownRewardTypeOrAFailingCommandRefundsTheKey() throws IOException {
        enable();
        // Two delivery failures are tried in turn: a reward type with no provider, and a command
        // that does not exist.
        for (String reward : List.of("{ id = odd, type = lottery, chance = 1 }",
                "{ id = broken, type = command, chance = 1, parameters { command = \"nosuchcommand %player%\" } }")) {
            writeTestCrate(true, reward);
            run(console(), "crateloot reload");
            // A different player for each case keeps their key counts apart.
            Player player = join(reward.contains("odd") ? "Steve" : "Alex");
            bindAndHoldKeys(player, "test", 1);

            // Calling openBoundCrate directly returns the OpenResult, so its flags and notes can
            // be checked.
            var result = plugin.openBoundCrate(player, plugin.findBoundCrate(chest).orElseThrow(),
                    player.getInventory().getItem(0), "vote");

            // Neither reward nor key is recorded as taken. Both the cause and the refund note must
            // appear, and the one key stays in the inventory.
            assertFalse(result.rewardDelivered());
            assertFalse(result.keyConsumed());
            assertTrue(result.executionNotes().contains(reward.contains("odd")
                    ? "No provider delivers rewards of type lottery." : "The reward command failed."), result.executionNotes().toString());
            assertTrue(result.executionNotes().contains("The reward could not be delivered, so your key was given back."));
            assertEquals(1, count(player, Material.TRIPWIRE_HOOK));
        }
    }

    @Test
    void boundCratesSurviveBreakingAndExplosions() throws IOException {
        enable();
        Player player = join("Steve");
        run(player, "crateloot bind vote");
        Block stone = world.getBlockAt(1, 64, 3);
        stone.setType(Material.STONE);

        // The stone sits next to the chest, which shows that protection is per bound block and not
        // per area.
        BlockBreakEvent breakCrate = new BlockBreakEvent(chest, player);
        BlockBreakEvent breakStone = new BlockBreakEvent(stone, player);
        server.getPluginManager().callEvent(breakCrate);
        server.getPluginManager().callEvent(breakStone);
        // The block lists are wrapped in mutable ArrayLists so that the handlers can remove the
        // chest from them.
        EntityExplodeEvent creeper = new EntityExplodeEvent(new ArrayList<>(List.of(chest, stone)));
        BlockExplodeEvent bed = new BlockExplodeEvent(new ArrayList<>(List.of(stone, chest)));
        server.getPluginManager().callEvent(creeper);
        server.getPluginManager().callEvent(bed);

        // Breaking the crate is cancelled with a message, while the stone breaks normally.
        assertTrue(breakCrate.isCancelled());
        assertEquals("[CrateLoot] This container is a crate and can't be broken.", lastMessage(player));
        assertFalse(breakStone.isCancelled());
        // Both explosion kinds drop the crate from their block list, whatever its position in the
        // list, and keep the stone.
        assertEquals(List.of(stone), creeper.blockList());
        assertEquals(List.of(stone), bed.blockList());
    }

    @Test
    void aJoiningPlayerReceivesTheQueuedKeysThatFit() throws IOException {
        writeDataFile("config/keys.conf", "keys = [ { id = vote, display-name = Vote, material = TRIPWIRE_HOOK }, "
                + "{ id = gold, display-name = Gold, material = PAPER } ]");
        enable();
        Player alex = join("Alex");
        // Clearing slots 0 and 1 of a full inventory leaves exactly two free slots. The player
        // then quits, so both grants below are queued.
        fillWithStone(alex);
        alex.getInventory().setItem(0, null);
        alex.getInventory().setItem(1, null);
        server.quit(alex);
        UUID alexId = alex.getUniqueId();
        plugin.getKeyService().grantKey(alexId, "vote", 100);
        plugin.getKeyService().grantKey(alexId, "gold", 5);

        join("Alex");

        // The 100 vote keys take both free slots as 64 plus 36. The 5 gold keys find no room, stay
        // queued and leave one pending grant.
        assertEquals(100, count(alex, Material.TRIPWIRE_HOOK));
        assertEquals(0, count(alex, Material.PAPER));
        assertTrue(messages(alex).contains("[CrateLoot] You received 100 queued crate keys."));
        assertTrue(messages(alex).contains("[CrateLoot] Some queued keys are still waiting: make room in your inventory."));
        assertEquals(1, plugin.getPendingKeyGrantCount());

        // Even after a slot is freed, this grant to the online player is queued rather than
        // delivered, so the hook count stays at 100.
        alex.getInventory().setItem(2, null);
        assertTrue(plugin.getKeyService().grantKey(alexId, "vote", 100).queuedForLater());
        assertEquals(100, count(alex, Material.TRIPWIRE_HOOK));
    }
}
