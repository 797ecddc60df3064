/*
 * Unit checks of the rules that commands, crates and votes rely on, plus one inventory check that
 * needs the enabled plug-in. Each test calls the class under test directly with fixed inputs or a
 * fixed draw, so no randomness or server events are involved. Only the inventory test calls
 * enable(), because canFullyFitInventory is an instance method of the plug-in.
 */
package xyz.telsaza.crateloot.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import xyz.telsaza.crateloot.api.model.RewardEntry;
import xyz.telsaza.crateloot.plugin.gui.GuiTitleShadow;
import xyz.telsaza.crateloot.plugin.integration.VoteLuckyReward;
import xyz.telsaza.crateloot.plugin.integration.VoteServiceReward;
import xyz.telsaza.crateloot.plugin.text.CrateTextFormatter;

/** The rules that commands, crates and votes rest on: colours, title shadows, lucky rolls and inventory room. */
final class RulesTest extends PluginTestBase {

    @Test
    void theFormatterPrefixesBareHexColoursOnly() {
        CrateTextFormatter formatter = new CrateTextFormatter();

        // A bare six-digit "#RRGGBB" gets an "&" in front, and text that already has "&#" is left
        // alone. That is why formatting the output a second time yields the same string.
        assertEquals("&#F7C65Bdiamond", formatter.format("#F7C65Bdiamond"));
        assertEquals("&#f7c65bGold &aGreen", formatter.format("&#f7c65bGold &aGreen"));
        assertEquals("&#F7C65Bdiamond", formatter.format(formatter.format("#F7C65Bdiamond")));
        // Only four hex digits follow the "#", so it is not a colour and passes through unchanged.
        assertEquals("#F7C6 stays", formatter.format("#F7C6 stays"));
    }

    @Test
    void titleShadowsNormalizeToRgbaAndPackAsArgb() {
        // Input is trimmed and upper-cased, and a six-digit colour gains full alpha "FF". "NONE"
        // comes back as lower-case "none", and a three-digit short form is refused.
        assertEquals(Optional.of("#FF8800FF"), GuiTitleShadow.normalize(" #ff8800 "));
        assertEquals(Optional.of("none"), GuiTitleShadow.normalize("NONE"));
        assertEquals(Optional.empty(), GuiTitleShadow.normalize("#FFF"));
        // RGBA "#FF880080" is repacked with its alpha byte 80 moved to the top, giving 0x80FF8800.
        // "none" carries no colour, so it cannot be packed.
        assertEquals(0x80FF8800, GuiTitleShadow.toArgb("#FF880080"));
        assertThrows(IllegalArgumentException.class, () -> GuiTitleShadow.toArgb("none"));
    }

    @Test
    void aLuckyRollPicksByPercentAndMayPickNothing() {
        RewardEntry first = new RewardEntry("first", "item", 10, Map.of());
        RewardEntry second = new RewardEntry("second", "item", 30, Map.of());
        VoteServiceReward reward = new VoteServiceReward("vote", 1, List.of(new VoteLuckyReward(10, first), new VoteLuckyReward(30, second)));

        // Lucky chances are percentages of the draw. Here 0.05 gives first (chance 10), 0.25 gives
        // second (chance 30), and 0.5 picks nothing.
        assertEquals(Optional.of(first), reward.rollLuckyReward(() -> 0.05));
        assertEquals(Optional.of(second), reward.rollLuckyReward(() -> 0.25));
        assertEquals(Optional.empty(), reward.rollLuckyReward(() -> 0.5));
        // The chances 60 and 50 total 110, which the constructor refuses. A single chance of 101
        // is refused as well.
        assertThrows(IllegalArgumentException.class, () -> new VoteServiceReward("vote", 1,
                List.of(new VoteLuckyReward(60, first), new VoteLuckyReward(50, second))));
        assertThrows(IllegalArgumentException.class, () -> new VoteLuckyReward(101, first));
    }

    @Test
    void anItemFitsOnlyWhenEmptyAndSimilarSlotsHoldAllOfIt() throws IOException {
        enable();
        Inventory inventory = org.bukkit.Bukkit.createInventory(null, 9, null);
        for (int slot = 0; slot < 9; slot++) {
            inventory.setItem(slot, new ItemStack(Material.STONE, 64));
        }
        // Slot 3 holds 50 diamonds, which leaves 14 more in that stack. Slot 7 is emptied and
        // takes 64, so 78 diamonds fit and 79 do not.
        inventory.setItem(3, new ItemStack(Material.DIAMOND, 50));
        inventory.setItem(7, null);

        assertTrue(plugin.canFullyFitInventory(inventory, new ItemStack(Material.DIAMOND, 78)));
        assertFalse(plugin.canFullyFitInventory(inventory, new ItemStack(Material.DIAMOND, 79)));
        // No slot holds ender pearls, and the one empty slot takes a stack of at most 16, so 17
        // pearls do not fit.
        assertFalse(plugin.canFullyFitInventory(inventory, new ItemStack(Material.ENDER_PEARL, 17)));
    }
}
