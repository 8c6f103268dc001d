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
    protected ItemStack item;
    protected Action action;
    protected Block blockClicked;
    protected BlockFace blockFace;
    private final EquipmentSlot hand;
    private Result useClickedBlock;
    private Result useItemInHand = Result.DEFAULT;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    /** Without a clicked block, the block use starts denied (so the event counts as cancelled). */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace,
            EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
        useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }

    /** Whether the block use is denied. */
    @Override
    public boolean isCancelled() {
        return useClickedBlock == Result.DENY;
    }

    /** Denies the block use and the item use, or lifts those denials. */
    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Result.DENY : useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock;
        useItemInHand = cancel ? Result.DENY : useItemInHand == Result.DENY ? Result.DEFAULT : useItemInHand;
    }

    /** The item in the hand used, or null. */
    public ItemStack getItem() {
        return item;
    }

    /** The clicked block, or null. */
    public Block getClickedBlock() {
        return blockClicked;
    }

    public void setUseItemInHand(Result useItemInHand) {
        this.useItemInHand = useItemInHand;
    }
}
