// Stand-in for the Paper API: org.bukkit.event.inventory.InventoryInteractEvent; cancelling denies the action.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    /**
     * Unlike Paper, there is no getResult or setResult, so only setCancelled changes this.
     */
    private Result result = Result.DEFAULT;

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return result == Result.DENY;
    }

    @Override
    public void setCancelled(boolean toCancel) {
        result = toCancel ? Result.DENY : Result.DEFAULT;
    }
}
