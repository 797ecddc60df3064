/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player, online or not. Its UUID is derived from its name as on an offline-mode server, it
 * holds every permission only while it is an operator, and it looks at one block at a time.
 */
public final class Player implements CommandSender, OfflinePlayer, InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final List<Component> receivedMessages = new ArrayList<>();
    private boolean online;
    private boolean playedBefore;
    private boolean op;
    private Location location;
    private Block targetBlock;
    private InventoryView openInventory;

    public Player(Server server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public static UUID offlineUniqueId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** True once the player has ended a session on this server. */
    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setOnline(boolean online) {
        if (this.online && !online) {
            playedBefore = true;
            openInventory = null;
        }
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        receivedMessages.add(message);
        server.announceMessage(this, message);
    }

    public List<Component> getReceivedMessages() {
        return List.copyOf(receivedMessages);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void lookAt(Block block) {
        this.targetBlock = block;
    }

    /** The looked-at block when it is solid and its centre lies within maxDistance. */
    public Block getTargetBlockExact(int maxDistance) {
        return targetBlock != null && !targetBlock.getType().isAir() && inRange(maxDistance) ? targetBlock : null;
    }

    /** Like getTargetBlockExact, but air counts too, and out of range gives the air the player stands in. */
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        return targetBlock != null && inRange(maxDistance) ? targetBlock : location.getBlock();
    }

    private boolean inRange(int maxDistance) {
        double dx = targetBlock.getX() + 0.5 - location.x();
        double dy = targetBlock.getY() + 0.5 - location.y();
        double dz = targetBlock.getZ() + 0.5 - location.z();
        return targetBlock.getWorld() == location.getWorld() && Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance;
    }

    public InventoryView openInventory(Inventory top) {
        openInventory = new InventoryView(top);
        return openInventory;
    }

    /** The open view, or null while the player sees only their own inventory. */
    public InventoryView getOpenInventory() {
        return openInventory;
    }
}
