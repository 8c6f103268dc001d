// The stand-in server's inventories: chests with a title, players' inventories and the views players have open.
package standin.paper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class Inventories {
    private Inventories() {
    }

    /** Slots of stacks; empty slots hold null. */
    static class Chest implements Inventory {
        final Component title;
        final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();
        private final InventoryHolder holder;
        private final InventoryType type;
        private final ItemStack[] slots;

        Chest(InventoryHolder holder, int size, Component title) {
            this(holder, size, title, InventoryType.CHEST);
        }

        Chest(InventoryHolder holder, int size, Component title, InventoryType type) {
            if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0)) {
                throw new IllegalArgumentException("A chest holds 9 to 54 slots in rows of 9, not " + size);
            }
            this.holder = holder;
            this.title = title;
            this.type = type;
            this.slots = new ItemStack[size];
        }

        @Override
        public int getSize() {
            return slots.length;
        }

        @Override
        public synchronized ItemStack getItem(int index) {
            return slots[index];
        }

        @Override
        public synchronized void setItem(int index, ItemStack item) {
            // The given stack itself goes into the slot, not a copy, so changing that stack
            // afterwards changes the slot. Paper stores a copy.
            slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
        }

        @Override
        public InventoryType getType() {
            return type;
        }

        @Override
        public InventoryHolder getHolder() {
            return holder;
        }
    }

    /** Hotbar 0-8, storage 9-35, armour 36-39 and off hand 40; the main hand is the held hotbar slot. */
    static final class Slots extends Chest implements PlayerInventory {
        private final HumanEntity owner;
        private volatile int held;

        Slots(HumanEntity owner) {
            super(owner, 41, Component.text("Inventory"), InventoryType.PLAYER);
            this.owner = owner;
        }

        @Override
        public HumanEntity getHolder() {
            return owner;
        }

        /**
         * Nothing in this stub changes held, so this is always 0, the first hotbar slot. Paper
         * follows the slot the player selects.
         */
        @Override
        public int getHeldItemSlot() {
            return held;
        }
    }

    /** An open view: a top inventory over the player's own inventory. */
    record View(Inventory top, Inventory bottom, HumanEntity player, InventoryType type, Component title)
            implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return bottom;
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }

        @Override
        public InventoryType getType() {
            return type;
        }

        @Override
        public String getTitle() {
            return PlainTextComponentSerializer.plainText().serialize(title);
        }
    }
}
