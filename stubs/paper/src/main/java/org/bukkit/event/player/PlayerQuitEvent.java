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

    public PlayerQuitEvent(Player who, String quitMessage) {
        this(who, quitMessage == null ? null : Component.text(quitMessage));
    }

    /** The message shown to everyone, or null. */
    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(Component quitMessage) {
        this.quitMessage = quitMessage;
    }
}
