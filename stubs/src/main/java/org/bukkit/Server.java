/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/**
 * The running server: its plug-ins, services, commands, console, worlds and players. Besides the
 * plug-ins' commands it knows one of its own, "say", which broadcasts a line to everyone.
 */
public final class Server {
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Logger logger = Logger.getLogger("Server");
    private BiConsumer<CommandSender, Component> messageListener = (receiver, message) -> { };

    public String getName() {
        return "Stand-in";
    }

    public String getVersion() {
        return "1.0.0";
    }

    public String getBukkitVersion() {
        return "stand-in-1.0.0";
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Sees every message that a player or the console receives, as it arrives. */
    public void setMessageListener(BiConsumer<CommandSender, Component> messageListener) {
        this.messageListener = messageListener;
    }

    public void announceMessage(CommandSender receiver, Component message) {
        messageListener.accept(receiver, message);
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line (without its slash) as the sender. False when no enabled plug-in or the
     * server knows the command, or when its executor reports misuse.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        logger.info(sender.getName() + " issued server command: /" + commandLine);
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("say") && args.length > 0) {
            String speaker = sender == console ? "Server" : sender.getName();
            Component line = Component.text("[" + speaker + "] " + String.join(" ", args));
            getOnlinePlayers().forEach(player -> player.sendMessage(line));
            console.sendMessage(line);
            return true;
        }
        PluginCommand command = commands.get(label);
        if (command == null || !pluginManager.isPluginEnabled(command.getPlugin().getName())) {
            return false;
        }
        return command.execute(sender, label, args);
    }

    /** The player of that name joins at the location, and the join event fires. */
    public Player join(String name, Location location) {
        Player player = players.values().stream()
                .filter(known -> name.equalsIgnoreCase(known.getName()))
                .findFirst()
                .orElseGet(() -> new Player(this, name, Player.offlineUniqueId(name)));
        players.put(player.getUniqueId(), player);
        player.teleport(location);
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        player.setOnline(false);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID uniqueId) {
        Player player = players.get(uniqueId);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A known player, or one that never joined, whose name is null. */
    public OfflinePlayer getOfflinePlayer(UUID uniqueId) {
        Player player = players.get(uniqueId);
        return player != null ? player : new Player(this, null, uniqueId);
    }

    /** A known player, or one that never joined, with the UUID that name would have. */
    public OfflinePlayer getOfflinePlayer(String name) {
        return players.values().stream()
                .filter(player -> name.equalsIgnoreCase(player.getName()))
                .findFirst()
                .map(OfflinePlayer.class::cast)
                .orElseGet(() -> new Player(this, name, Player.offlineUniqueId(name)));
    }
}
