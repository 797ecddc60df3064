/*
 * Start-up tests run the plug-in through enable() against the data folder that the base class
 * creates. They check that default files are copied, that services and the command are registered,
 * and that files edited between two enable() calls are kept. They also check that a broken lang
 * file leaves the plug-in disabled. The message tests convert received Components to plain text
 * and walk them for colours, proving that colour codes become styling rather than staying as text.
 */
package xyz.telsaza.crateloot.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import xyz.telsaza.crateloot.api.service.CrateService;

/** The plug-in starts from its bundled files; its text reaches players as Components. */
final class StartTest extends PluginTestBase {

    @Test
    void enableCopiesTheDefaultsRegistersItselfAndLogsTheCounts() throws IOException {
        // The data folder starts empty, so every file checked below must come from the bundled
        // defaults.
        enable();

        assertTrue(server.getPluginManager().isPluginEnabled("CrateLoot"));
        for (String file : List.of("config/lang.conf", "config/keys.conf", "config/integrations.conf", "crates/vote.conf", "gui/preview.conf")) {
            assertTrue(Files.isRegularFile(dataFile(file)), file);
        }
        assertNotNull(server.getServicesManager().getRegistration(CrateService.class));
        assertNotNull(plugin.getCommand("crateloot"));
        assertTrue(logged("Compatibility report:"));
        // The counts match the single crate and single key in the bundled files, with no chest
        // bound yet.
        assertTrue(logged("CrateLoot bootstrap complete. Loaded 1 crate definitions and 1 key definitions and 0 bound placements."));
    }

    @Test
    void anEditedFileSurvivesARestart() throws IOException {
        enable();
        // The file is rewritten between two enables, and the second enable is a restart on the
        // same folder. Reading "Edited" and two keys shows the existing file was loaded, not
        // replaced by the default.
        Files.writeString(dataFile("config/keys.conf"), "keys = [ { id = vote, display-name = Edited, material = PAPER }, "
                + "{ id = gold, display-name = Gold, material = TRIPWIRE_HOOK } ]");

        enable();

        assertEquals("Edited", plugin.getKeyService().getKey("vote").orElseThrow().displayName());
        assertEquals(2, plugin.getKeyCount());
    }

    @Test
    void aLangFileWithoutItsLangObjectLeavesThePluginDisabled() throws IOException {
        // This is written before the first enable, so it takes the place of the bundled lang file.
        // Because it lacks the lang object, start-up logs a SEVERE message and the plug-in ends
        // disabled.
        writeDataFile("config/lang.conf", "messages { hello = hi }");

        enable();

        assertFalse(server.getPluginManager().isPluginEnabled("CrateLoot"));
        assertTrue(logs.stream().anyMatch(record -> record.getLevel() == Level.SEVERE
                && record.getMessage().equals("Failed to initialize CrateLoot services.")));
    }

    @Test
    void langAndRawTextArriveColouredWithNoCodeLeft() throws IOException {
        enable();
        Player player = join("Steve");

        // Both messages get the "[CrateLoot] " prefix. The lang key's colour arrives as gold, and
        // the raw text's hex code and "&a" become real colours with no code left in the plain
        // text.
        plugin.sendLang(player, "status.header");
        plugin.sendRaw(player, "#F7C65BGold &aand green");

        List<Component> received = player.getReceivedMessages();
        assertEquals(List.of("[CrateLoot] CrateLoot status", "[CrateLoot] Gold and green"), messages(player));
        assertTrue(colours(received.get(0)).contains(NamedTextColor.GOLD));
        assertTrue(colours(received.get(1)).contains(TextColor.fromHexString("#F7C65B")));
        assertTrue(colours(received.get(1)).contains(NamedTextColor.GREEN));
    }

    @Test
    void aBroadcastReachesTheConsoleAndEveryPlayerAsComponents() throws IOException {
        enable();
        Player steve = join("Steve");

        // The broadcast goes to the console sender as well as to each online player, so both see
        // the same prefixed line.
        plugin.broadcastRaw("&eHello all");

        assertEquals("[CrateLoot] Hello all", lastMessage(steve));
        assertEquals("[CrateLoot] Hello all", lastMessage(console()));
        assertFalse(plain(steve.getReceivedMessages().get(0)).contains("&"));
    }

    /**
     * Walks the component tree depth first and collects each colour set directly on a node, parent
     * before children. Inherited colours are not resolved.
     */
    static List<TextColor> colours(Component component) {
        List<TextColor> colours = new java.util.ArrayList<>();
        if (component.color() != null) {
            colours.add(component.color());
        }
        component.children().forEach(child -> colours.addAll(colours(child)));
        return colours;
    }
}
