// Stand-in for the Paper API: org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    /**
     * The death message and droppedExp are dropped here, while Paper keeps both for its getters.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }
}
