// Stand-in for the Paper API: org.bukkit.inventory.PlayerInventory, implemented by the stand-in server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** A player's inventory: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
    @Override
    HumanEntity getHolder();

    /** The selected hotbar slot, 0-8. */
    int getHeldItemSlot();

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getHeldItemSlot();
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    /** The stack in the equipment slot; AIR when empty, never null. */
    default ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(slotOf(slot));
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    default void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slotOf(slot), item);
    }

    /** The stack in the main hand; AIR when empty, never null. */
    default ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    default void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }
}
