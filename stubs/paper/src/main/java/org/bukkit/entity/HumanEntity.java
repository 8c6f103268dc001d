// Stand-in for the Paper API: org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    /** Opens the inventory; its view, or null when it did not open. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view; the player's own inventory view when nothing else is open. */
    InventoryView getOpenInventory();

    /** The item on the cursor; AIR when none. */
    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    GameMode getGameMode();
}
