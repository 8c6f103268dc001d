// Stand-in for the Paper API: org.bukkit.event.player.PlayerJoinEvent.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    private Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    /** The message shown to everyone, or null. */
    public Component joinMessage() {
        return joinMessage;
    }
}
