// Stand-in for Vystorm Core: PlatformCompatInterface, platform calls made through Core.
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.profile.PlayerProfile;

public interface PlatformCompatInterface {
    default void sendMessage(CommandSender to, Component message) {
        to.sendMessage(message);
    }

    default void sendActionBar(Player player, Component message) {
        player.sendActionBar(message);
    }

    /** Edits the item's meta and writes it back. */
    default void editMeta(ItemStack item, Consumer<ItemMeta> edit) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            edit.accept(meta);
            item.setItemMeta(meta);
        }
    }

    default void displayName(ItemMeta meta, Component name) {
        meta.displayName(name);
    }

    default void lore(ItemMeta meta, List<Component> lines) {
        meta.lore(lines);
    }

    /** A chest whose getHolder() is the given holder. */
    default Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, title);
    }

    /** The face of the block the player looks at within maxDistance, or null. */
    default BlockFace getTargetBlockFace(Player player, int maxDistance) {
        return player.getTargetBlockFace(maxDistance);
    }

    default PlayerProfile getPlayerProfile(Player player) {
        return player.getPlayerProfile();
    }
}
