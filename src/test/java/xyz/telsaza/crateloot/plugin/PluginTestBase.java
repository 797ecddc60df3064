/*
 * Runs CrateLootPlugin in the stand-in server as a server would: loaded from its plugin.yml with
 * the bundled files on the classpath, a data folder under a temporary plugins folder, and a world
 * with a chest three blocks in front of the spawn point. Tests change files or the server before
 * enable() and then act through commands and events.
 */
package xyz.telsaza.crateloot.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import xyz.telsaza.crateloot.plugin.service.SimpleKeyService;

abstract class PluginTestBase {
    @TempDir
    Path serverFolder;

    Server server;
    World world;
    Block chest;
    Location spawn;
    CrateLootPlugin plugin;
    final List<LogRecord> logs = new ArrayList<>();
    // Held here so that the loggers, and the handler on them, outlive the test's garbage collections.
    private final Logger pluginLogger = Logger.getLogger("CrateLoot");
    private final Logger serverLogger = Logger.getLogger("Server");
    private final Handler logCapture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void createServer() {
        server = new Server();
        Bukkit.setServer(server);
        world = server.createWorld("world");
        spawn = new Location(world, 0.5, 64, 0.5);
        chest = world.getBlockAt(0, 64, 3);
        chest.setType(Material.CHEST);
    }

    @BeforeEach
    void captureLogs() {
        pluginLogger.addHandler(logCapture);
        serverLogger.addHandler(logCapture);
    }

    @AfterEach
    void removeLogCapture() {
        pluginLogger.removeHandler(logCapture);
        serverLogger.removeHandler(logCapture);
    }

    /** Loads and enables the plug-in; a second call is a server restart on the same files. */
    CrateLootPlugin enable() throws IOException {
        if (plugin != null) {
            server.getPluginManager().disablePlugin(plugin);
            createServer();
        }
        plugin = (CrateLootPlugin) server.getPluginManager().loadPlugin(getClass().getClassLoader(), serverFolder.resolve("plugins").toFile());
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    Path dataFile(String relativePath) {
        return serverFolder.resolve("plugins/CrateLoot").resolve(relativePath);
    }

    void writeDataFile(String relativePath, String content) throws IOException {
        Files.createDirectories(dataFile(relativePath).getParent());
        Files.writeString(dataFile(relativePath), content);
    }

    /** A crate file "test" that takes the vote key and holds the given rewards. */
    void writeTestCrate(boolean consumeKey, String rewards) throws IOException {
        writeDataFile("crates/test.conf", "crate { id = test, display-name = \"Test Crate\", key-id = vote, consume-key-on-success = "
                + consumeKey + ", preview-gui-id = preview, rewards = [" + rewards + "] }");
    }

    /** An operator joins at the spawn point, looking at the chest. */
    Player join(String name) {
        Player player = server.join(name, spawn);
        player.setOp(true);
        player.lookAt(chest);
        return player;
    }

    void run(CommandSender sender, String commandLine) {
        server.dispatchCommand(sender, commandLine);
    }

    ConsoleCommandSender console() {
        return server.getConsoleSender();
    }

    static List<String> messages(CommandSender sender) {
        var received = sender instanceof Player player ? player.getReceivedMessages()
                : ((ConsoleCommandSender) sender).getReceivedMessages();
        return received.stream().map(PluginTestBase::plain).toList();
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String lastMessage(CommandSender sender) {
        List<String> received = messages(sender);
        return received.isEmpty() ? "" : received.get(received.size() - 1);
    }

    ItemStack keyItems(String keyId, int amount) {
        return ((SimpleKeyService) plugin.getKeyService()).createKeyItem(keyId, amount);
    }

    ItemStack voteKeys(int amount) {
        return keyItems("vote", amount);
    }

    /** Binds the chest in front of the player to the crate and puts keys in their held slot. */
    void bindAndHoldKeys(Player player, String crateId, int keys) {
        run(player, "crateloot bind " + crateId);
        player.getInventory().setItem(player.getInventory().getHeldItemSlot(), keys > 0 ? voteKeys(keys) : null);
    }

    PlayerInteractEvent click(Player player, Action action) {
        ItemStack held = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, held, chest, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        return event;
    }

    static void fillWithStone(Player player) {
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
    }

    static int count(Player player, Material material) {
        int total = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            total += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return total;
    }

    boolean logged(String text) {
        return logs.stream().anyMatch(record -> String.valueOf(record.getMessage()).contains(text));
    }
}
