// Stand-in for the Paper API: org.bukkit.inventory.InventoryView, implemented by the stand-in server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * An open inventory above the player's own. Raw slots count through the top inventory, then the player's storage
 * (9-35) and hotbar (0-8); in the player's own view (type CRAFTING) they follow Minecraft's player container.
 */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    /** The title as plain text. */
    String getTitle();

    /** The inventory of a raw slot, or null for a slot outside (negative). */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) {
            return null;
        }
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** The slot within {@link #getInventory(int)} of a raw slot. */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) {
            return rawSlot;
        }
        if (getType() == InventoryType.CRAFTING) {
            // armour 5-8 (helmet first), storage 9-35, hotbar 36-44, off hand 45
            return rawSlot < 9 ? 44 - rawSlot : rawSlot < 36 ? rawSlot : rawSlot < 45 ? rawSlot - 36 : 40;
        }
        // below the top: storage rows (player slots 9-35), then the hotbar (0-8)
        int below = rawSlot - top;
        return below < 27 ? 9 + below : below - 27;
    }

    /** The stack in a raw slot, or null. */
    default ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    default void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }
}
