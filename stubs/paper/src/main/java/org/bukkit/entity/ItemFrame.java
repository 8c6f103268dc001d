// Stand-in for the Paper API: org.bukkit.entity.ItemFrame, implemented by the stand-in server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    /** The item in the frame; AIR when empty, never null. */
    ItemStack getItem();

    default void setItem(ItemStack item) {
        setItem(item, true);
    }

    void setItem(ItemStack item, boolean playSound);

    void setVisible(boolean visible);

    /** Fixed frames cannot be broken or turned, and their item cannot be taken. */
    boolean isFixed();

    void setFixed(boolean fixed);
}
