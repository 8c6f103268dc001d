// Stand-in for the Paper API: org.bukkit.command.CommandSender, the console or a player.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);
}
