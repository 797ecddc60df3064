/*
 * The start: a stand-in server, written for this project and not Paper. It loads every plug-in jar
 * in <server folder>/plugins (data folders beside them, as on a server), with an in-memory Vault
 * economy registered and Towny present. One player at a time joins a world with a chest in front
 * of them; lines on standard input act for that player or the console, and each message is
 * printed with its receiver, as is each GUI that opens.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;

public final class StandInServer {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Server server = new Server();
    private final World world = server.createWorld("world");
    private final Location spawn = new Location(world, 0.5, 64, 0.5);
    private final Block chest = world.getBlockAt(0, 64, 3);
    private final Economy economy = new MemoryEconomy();
    private Player player;
    private InventoryView shownView;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        new StandInServer().run(new File(args.length > 0 ? args[0] : "run"));
    }

    private void run(File serverFolder) throws IOException {
        Bukkit.setServer(server);
        server.setMessageListener((receiver, message) -> System.out.println("[to " + receiver.getName() + "] " + PLAIN.serialize(message)));
        chest.setType(Material.CHEST);
        PluginManager pluginManager = server.getPluginManager();
        // Vault and Towny are only names here: they are listed as enabled without loading any jar,
        // and the economy is registered under Vault's name without Vault's own code.
        Plugin vault = () -> "Vault";
        pluginManager.addPlugin(vault);
        server.getServicesManager().register(Economy.class, economy, vault, ServicePriority.Normal);
        pluginManager.addPlugin(() -> "Towny");

        File pluginsFolder = new File(serverFolder, "plugins");
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            // Each jar is enabled right after it is loaded, in the order listFiles gives, unlike
            // Paper, which loads every plug-in first and then enables them in the order their
            // declared dependencies require.
            pluginManager.enablePlugin(pluginManager.loadPlugin(jar, pluginsFolder));
        }

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                handle(line.trim().split(" +"));
            } catch (RuntimeException exception) {
                System.out.println("! " + exception);
            }
            showOpenedGui();
        }
    }

    private void handle(String[] words) {
        String word = words[0];
        if (word.equals("join")) {
            if (player != null && player.isOnline()) {
                server.quit(player);
            }
            player = server.join(words[1], spawn);
            // Every joining player is made operator here, unlike Paper, where a player is an
            // operator only when the server's operator list names them.
            player.setOp(true);
            player.lookAt(chest);
            return;
        }
        if (word.equals("vote")) {
            server.getPluginManager().callEvent(new VotifierEvent(new Vote(words[1], words[2])));
            return;
        }
        if (word.startsWith("/")) {
            dispatch(requirePlayer(), String.join(" ", words).substring(1));
            return;
        }
        switch (word) {
            case "quit" -> server.quit(requirePlayer());
            case "click" -> click(words[1].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
            case "hold" -> requirePlayer().getInventory().setHeldItemSlot(Integer.parseInt(words[1]));
            case "inv" -> printInventory();
            case "break" -> breakChest();
            default -> dispatch(server.getConsoleSender(), String.join(" ", words));
        }
    }

    private Player requirePlayer() {
        if (player == null || !player.isOnline()) {
            throw new IllegalStateException("No player is online: type join NAME first.");
        }
        return player;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!server.dispatchCommand(sender, commandLine)) {
            System.out.println("Unknown command: " + commandLine);
        }
    }

    private void click(Action action) {
        Player clicker = requirePlayer();
        ItemStack held = clicker.getInventory().getItem(clicker.getInventory().getHeldItemSlot());
        PlayerInteractEvent event = new PlayerInteractEvent(clicker, action, held, chest, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        System.out.println(event.isCancelled() ? "The click was cancelled." : "The click went through.");
    }

    private void breakChest() {
        BlockBreakEvent event = new BlockBreakEvent(chest, requirePlayer());
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // An uncancelled break only turns the block to air, so unlike Paper nothing drops.
            chest.setType(Material.AIR);
        }
        System.out.println(event.isCancelled() ? "The chest stays." : "The chest breaks.");
    }

    private void printInventory() {
        Player owner = requirePlayer();
        System.out.println("Inventory of " + owner.getName() + ", holding slot " + owner.getInventory().getHeldItemSlot() + ":");
        printSlots(owner.getInventory());
        System.out.println("Balance: " + economy.getBalance(owner));
    }

    private void showOpenedGui() {
        InventoryView view = player != null ? player.getOpenInventory() : null;
        if (view == null || view == shownView) {
            return;
        }
        shownView = view;
        Component title = view.title();
        String shadow = title.style().shadowColor() != null ? " (shadow " + title.style().shadowColor().asHexString() + ")" : "";
        System.out.println("GUI opened for " + player.getName() + ": " + PLAIN.serialize(title) + shadow
                + ", " + view.getTopInventory().getSize() + " slots:");
        printSlots(view.getTopInventory());
    }

    private static void printSlots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                System.out.println("  " + slot + ": " + describe(item));
            }
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getAmount() + " x " + item.getType());
        var meta = item.getItemMeta();
        if (meta.hasDisplayName()) {
            text.append(" \"").append(PLAIN.serialize(meta.displayName())).append('"');
        }
        List<Component> lore = meta.lore();
        if (lore != null) {
            text.append(" lore: ").append(String.join(" / ", lore.stream().map(PLAIN::serialize).toList()));
        }
        return text.toString();
    }
}
