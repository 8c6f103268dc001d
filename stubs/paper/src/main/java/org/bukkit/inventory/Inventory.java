// Stand-in for the Paper API: org.bukkit.inventory.Inventory, implemented by the stand-in server.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

/** Slots of item stacks; empty slots hold null. The members with bodies work on the others. */
public interface Inventory {
    int getSize();

    default int getMaxStackSize() {
        return 64;
    }

    /** The stack in the slot, or null. */
    ItemStack getItem(int index);

    /** Puts the stack into the slot (null empties it). */
    void setItem(int index, ItemStack item);

    InventoryType getType();

    /** The holder, or null. */
    InventoryHolder getHolder();

    /** The slots that {@link #addItem} and {@link #firstEmpty} fill: all of them (a player's: 0-35). */
    private int storageSize() {
        return this instanceof PlayerInventory ? Math.min(36, getSize()) : getSize();
    }

    /** Adds the stacks to partial stacks of the same item, then to empty slots; returns what did not fit. */
    default HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.getAmount() < max && present.isSimilar(item)) {
                    int moved = Math.min(max - present.getAmount(), remaining);
                    present.setAmount(present.getAmount() + moved);
                    setItem(slot, present);
                    remaining -= moved;
                }
            }
            for (int slot = firstEmpty(); slot >= 0 && remaining > 0; slot = firstEmpty()) {
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(max, remaining));
                setItem(slot, placed);
                remaining -= placed.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Copies of the stacks in every slot (null for empty ones). */
    default ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = getItem(i);
            contents[i] = item == null ? null : item.clone();
        }
        return contents;
    }

    /** The first empty storage slot, or -1. */
    default int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack item = getItem(i);
            if (item == null || item.getType().isAir()) {
                return i;
            }
        }
        return -1;
    }
}
