/*
 * Finds the container block a player is looking at, choosing at runtime between the exact-target
 * lookup and the older target lookup. An exact ray hit is tried first through reflection. If that
 * method is missing or finds nothing, the older lookup runs. The result must be a non-air block
 * whose state is a Container, or the player gets a localized error.
 */
package xyz.telsaza.crateloot.plugin.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;

import xyz.telsaza.crateloot.plugin.CrateLootPlugin;

public final class BukkitCompatibility {
    private final CrateLootPlugin plugin;

    public BukkitCompatibility(CrateLootPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Throws IllegalArgumentException carrying the message to show to the player. It never returns
     * null.
     */
    public Block requireTargetContainer(Player player, int maxDistance) {
        // The older lookup runs only when the exact lookup is missing or returns no block.
        Block target = findExactTargetBlock(player, maxDistance).orElseGet(() -> invokeLegacyTargetBlock(player, maxDistance));
        // Air, cave air and void air are rejected as well as null, because the older lookup returns
        // an air block at the range limit, not null. The range is put into the out-of-range message.
        if (target == null || target.getType().isAir()) {
            throw new IllegalArgumentException(plugin.lang("targeting.out-of-range", Map.of("range", maxDistance)));
        }
        // Chests, barrels and other blocks whose state is a Container are accepted. Any other
        // solid block gets a separate message.
        if (!(target.getState() instanceof Container)) {
            throw new IllegalArgumentException(plugin.lang("targeting.unsupported-container"));
        }
        return target;
    }

    /**
     * An empty result means either that the method does not exist or that it found no block within
     * range.
     */
    private Optional<Block> findExactTargetBlock(Player player, int maxDistance) {
        try {
            Method method = Player.class.getMethod("getTargetBlockExact", int.class);
            return Optional.ofNullable((Block) method.invoke(player, maxDistance));
        } catch (NoSuchMethodException | NoSuchMethodError exception) {
            return Optional.empty();
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Failed to resolve the player's target block.", exception);
        }
    }

    /**
     * Passing null as the transparent set makes the server use its default set of see-through
     * blocks.
     */
    private Block invokeLegacyTargetBlock(Player player, int maxDistance) {
        try {
            Method method = Player.class.getMethod("getTargetBlock", Set.class, int.class);
            return (Block) method.invoke(player, null, maxDistance);
        } catch (NoSuchMethodException | NoSuchMethodError exception) {
            // If the reflective lookup fails, the method is called directly with the same
            // arguments.
            return player.getTargetBlock(null, maxDistance);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Failed to resolve the player's target block with legacy fallback.", exception);
        }
    }
}
