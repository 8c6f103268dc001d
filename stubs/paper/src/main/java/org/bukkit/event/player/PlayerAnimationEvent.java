// Stand-in for the Paper API: org.bukkit.event.player.PlayerAnimationEvent, a player swings an arm.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    private final PlayerAnimationType animationType;
    private boolean cancelled;

    public PlayerAnimationEvent(Player player, PlayerAnimationType playerAnimationType) {
        super(player);
        animationType = playerAnimationType;
    }

    public PlayerAnimationType getAnimationType() {
        return animationType;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
