// Stand-in for Vystorm Core: PlayerMenu, the menu a viewer opens about a target player.
package Vystorm.vystorm_core.playermenu;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface PlayerMenu {
    /** What a click on an entry does to the menu. */
    enum Result { CLOSE, REOPEN }

    void register(Plugin plugin, PlayerMenuEntry entry);

    void open(Player viewer, Player target);
}
