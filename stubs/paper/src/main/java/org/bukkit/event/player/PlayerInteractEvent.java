// Stand-in for the Paper API: org.bukkit.event.player.PlayerInteractEvent, a click on a block or the air.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    private final Action action;
    private final Block block;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private boolean blockDenied;
    private boolean itemDenied;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    /** Without a clicked block, the block use starts denied (so the event counts as cancelled). */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace,
            EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        block = clickedBlock;
        face = clickedFace;
        this.hand = hand;
        blockDenied = clickedBlock == null;
    }

    /** Whether the block use is denied. */
    @Override
    public boolean isCancelled() {
        return blockDenied;
    }

    /** Denies both the block use and the item use, or allows both again. */
    @Override
    public void setCancelled(boolean cancel) {
        blockDenied = cancel;
        itemDenied = cancel;
    }

    /** The item in the hand used, or null. */
    public ItemStack getItem() {
        return item;
    }

    /** The clicked block, or null. */
    public Block getClickedBlock() {
        return block;
    }

    /** DENY forbids the item's use; anything else allows it. */
    public void setUseItemInHand(Result useItemInHand) {
        itemDenied = useItemInHand == Result.DENY;
    }
}
