/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/** The server console: it holds every permission and keeps what it was sent. */
public final class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<Component> receivedMessages = new ArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        receivedMessages.add(message);
        server.announceMessage(this, message);
    }

    public List<Component> getReceivedMessages() {
        return List.copyOf(receivedMessages);
    }
}
