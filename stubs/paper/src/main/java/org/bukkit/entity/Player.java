// Stand-in for the Paper API: org.bukkit.entity.Player, implemented by the stand-in server.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.map.MapView;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    boolean isSneaking();

    /** Runs a command as this player (without the slash); false when there is no such command. */
    boolean performCommand(String command);

    /** Renders the map for this player now and sends it. */
    void sendMap(MapView map);
}
