// Stand-in for the Paper API: org.bukkit.inventory.ItemStack, a stack of items with its meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.paper.data.ItemMetas;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "an item stack needs a type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (a MapMeta for FILLED_MAP); null for AIR. */
    public ItemMeta getItemMeta() {
        return meta == null ? ItemMetas.blank(type) : meta.clone();
    }

    /** Sets a copy of the meta (null clears it); false when it does not suit this type. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!ItemMetas.isApplicable(itemMeta, type)) {
            return false;
        }
        ItemMeta copy = ItemMetas.asMetaFor(itemMeta, type);
        meta = ItemMetas.isEmpty(copy) ? null : copy;
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && Objects.equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack stack = (ItemStack) super.clone();
            stack.meta = meta == null ? null : meta.clone();
            return stack;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
