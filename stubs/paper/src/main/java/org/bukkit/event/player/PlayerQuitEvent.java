// Stand-in for the Paper API: org.bukkit.event.player.PlayerQuitEvent.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private Component quitMessage;

    public PlayerQuitEvent(Player who, Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    /** The message shown to everyone, or null. */
    public Component quitMessage() {
        return quitMessage;
    }
}
