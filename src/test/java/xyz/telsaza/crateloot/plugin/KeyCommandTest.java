/*
 * Runs each /crateloot key subcommand against an enabled plugin with one joined player, who holds
 * the items that create turns into keys. Commands come from the player or the console. Assertions
 * read the key service and, where saving matters, the keys file. Ids are stored lower-cased (Gem
 * becomes gem) and matched without case on delete, while the delete reply echoes the id as typed.
 */
package xyz.telsaza.crateloot.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xyz.telsaza.crateloot.api.model.KeyDefinition;

/** Key create, name, lore, give, info, list and delete. */
final class KeyCommandTest extends PluginTestBase {
    /**
     * Recreated for each test by the BeforeEach method, after enable, so commands always have an
     * online player.
     */
    private Player player;

    @BeforeEach
    void enableWithAPlayer() throws IOException {
        enable();
        player = join("Steve");
    }

    /**
     * Puts the item into the currently selected hotbar slot; null empties the hand.
     */
    private void hold(ItemStack item) {
        player.getInventory().setItem(player.getInventory().getHeldItemSlot(), item);
    }

    @Test
    void createMakesAKeyFromTheHeldItemAndSavesIt() throws IOException {
        hold(new ItemStack(Material.DIAMOND));
        // A plain diamond has no name or lore, so the key gets a default gold name and a default
        // lore line built from the lower-cased id.
        run(player, "crateloot key create Gem");
        ItemStack named = new ItemStack(Material.EMERALD);
        var meta = named.getItemMeta();
        meta.displayName(Component.text("Green", NamedTextColor.GREEN));
        meta.lore(List.of(Component.text("Shiny")));
        named.setItemMeta(meta);
        hold(named);
        // The green text name is stored back as the legacy &a code, and the lore is kept as its
        // plain text.
        run(player, "crateloot key create emerald");

        assertEquals("[CrateLoot] Created key emerald from the held item.", lastMessage(player));
        assertEquals(new KeyDefinition("gem", "&6gem key", List.of("&7Opens crates that take the gem key."), "DIAMOND"),
                plugin.getKeyService().getKey("gem").orElseThrow());
        assertEquals(new KeyDefinition("emerald", "&aGreen", List.of("Shiny"), "EMERALD"), plugin.getKeyService().getKey("emerald").orElseThrow());
        String saved = Files.readString(dataFile("config/keys.conf"));
        // The saved file must contain the new key, so the creation also reaches disk.
        assertTrue(saved.contains("id=gem") && saved.contains("material=DIAMOND"), saved);
    }

    @Test
    void createRefusesADuplicateAnEmptyHandAKeyAndTheConsole() {
        hold(new ItemStack(Material.DIAMOND));
        // VOTE collides with vote because ids are compared after lower-casing. The refusals that
        // follow cover an empty hand, a held item that is already a key, and the console sender.
        run(player, "crateloot key create VOTE");
        assertEquals("A key with id vote already exists.", lastMessage(player));
        hold(null);
        run(player, "crateloot key create gem");
        assertEquals("Hold the item that should become the key.", lastMessage(player));
        hold(voteKeys(1));
        run(player, "crateloot key create gem");
        assertEquals("That item is already a crate key.", lastMessage(player));
        run(console(), "crateloot key create gem");
        assertEquals("[CrateLoot] Only players can create keys from a held item.", lastMessage(console()));
        // None of the refusals added a key, so only the default vote key remains.
        assertEquals(1, plugin.getKeyCount());
    }

    @Test
    void nameAndLoreUpdateTheDefinition() {
        // Words after the id are joined into the name, and the &a code is stored as typed.
        run(player, "crateloot key name vote &aGold Key");
        assertEquals("[CrateLoot] Updated the name of key vote.", lastMessage(player));
        // Lore is split on '|', each part is trimmed, and the empty middle part is dropped, so
        // three parts become two lines.
        run(player, "crateloot key lore vote First | | Second");
        assertEquals("[CrateLoot] Updated the lore of key vote.", lastMessage(player));

        KeyDefinition key = plugin.getKeyService().getKey("vote").orElseThrow();
        assertEquals("&aGold Key", key.displayName());
        assertEquals(List.of("First", "Second"), key.lore());
        run(player, "crateloot key name gold Name");
        assertEquals("Unknown key: gold", lastMessage(player));
    }

    @Test
    void giveHandsOutTaggedKeysAndDropsWhatDoesNotFit() {
        // The given keys carry the key tag and the configured name, so they work as real keys.
        run(console(), "crateloot key give Steve vote 3");

        assertEquals("[CrateLoot] Gave 3 x vote key to Steve.", lastMessage(console()));
        ItemStack keys = player.getInventory().getItem(0);
        assertEquals(3, keys.getAmount());
        assertEquals("vote", plugin.readKeyId(keys).orElseThrow());
        assertEquals("Vote Key", plain(keys.getItemMeta().displayName()));
        run(console(), "crateloot key give Steve vote 100");
        // 103 is counted across the inventory rather than in one stack, since 103 hooks exceed a
        // single stack.
        assertEquals(103, count(player, Material.TRIPWIRE_HOOK));

        // Once the inventory is full, the two keys that do not fit are dropped in the world and
        // still carry the vote tag.
        fillWithStone(player);
        run(console(), "crateloot key give Steve vote 2");
        assertEquals(2, world.getDroppedItems().get(0).getAmount());
        assertEquals("vote", plugin.readKeyId(world.getDroppedItems().get(0)).orElseThrow());
    }

    @Test
    void giveRefusesAnOfflinePlayerABadAmountAndAnUnknownKey() {
        // Each bad argument gets its own reply: an offline player, a non-number, zero, an unknown
        // key and, lastly, a missing amount, which gives the usage line. No keys are handed out in
        // any case.
        run(console(), "crateloot key give Alex vote 1");
        assertEquals("Player Alex is not online.", lastMessage(console()));
        run(console(), "crateloot key give Steve vote abc");
        assertEquals("The amount must be a whole number.", lastMessage(console()));
        run(console(), "crateloot key give Steve vote 0");
        assertEquals("The amount must be positive.", lastMessage(console()));
        run(console(), "crateloot key give Steve gold 1");
        assertEquals("Unknown key: gold", lastMessage(console()));
        run(console(), "crateloot key give Steve vote");
        assertEquals("[CrateLoot] Usage: /crateloot key give <player> <id> <amount>", lastMessage(console()));
        assertEquals(0, count(player, Material.TRIPWIRE_HOOK));
    }

    @Test
    void infoShowsAKeyAndListShowsTheIdsSorted() {
        hold(new ItemStack(Material.DIAMOND));
        // Creating alpha gives the list a second id that sorts before vote.
        run(player, "crateloot key create alpha");

        run(console(), "crateloot key info vote");
        run(console(), "crateloot key info gold");
        run(console(), "crateloot key list");

        // info prints the material, name and lore with colour codes removed, and list prints the
        // count and then the ids in alphabetical order.
        assertEquals(List.of(
                "[CrateLoot] Key vote",
                "[CrateLoot] Material: TRIPWIRE_HOOK",
                "[CrateLoot] Name: Vote Key",
                "[CrateLoot] Lore: Right-click a vote crate to open it.",
                "[CrateLoot] Unknown key: gold",
                "[CrateLoot] Keys (2):",
                "[CrateLoot] - alpha",
                "[CrateLoot] - vote"), messages(console()));
    }

    @Test
    void deleteIsRefusedWhileACrateUsesTheKey() {
        hold(new ItemStack(Material.DIAMOND));
        run(player, "crateloot key create spare");

        // vote is still referenced by crate vote, so deleting it is refused and the blocking crate
        // ids are listed.
        run(console(), "crateloot key delete vote");
        assertEquals("Key vote is still used by crates: vote", lastMessage(console()));
        // Spare matches spare without case, and the reply keeps the case as typed. A second delete
        // then finds nothing, and only vote remains.
        run(console(), "crateloot key delete Spare");
        assertEquals("[CrateLoot] Deleted key Spare.", lastMessage(console()));
        run(console(), "crateloot key delete spare");
        assertEquals("[CrateLoot] Unknown key: spare", lastMessage(console()));
        assertEquals(List.of("vote"), plugin.getKeyService().getKeys().stream().map(KeyDefinition::id).toList());
    }
}
