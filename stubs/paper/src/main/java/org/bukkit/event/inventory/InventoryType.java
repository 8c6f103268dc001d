// Stand-in for the Paper API: org.bukkit.event.inventory.InventoryType, kinds of inventories.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"),
    /** The player's own view: the crafting grid (result and 4 slots) above the player inventory. */
    CRAFTING(5, "Crafting"),
    PLAYER(41, "Player"),
    ENDER_CHEST(27, "Ender Chest"),
    HOPPER(5, "Item Hopper"),
    DISPENSER(9, "Dispenser"),
    BARREL(27, "Barrel");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        size = defaultSize;
        title = defaultTitle;
    }

    /** What kind of slot was clicked. */
    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
    }
}
