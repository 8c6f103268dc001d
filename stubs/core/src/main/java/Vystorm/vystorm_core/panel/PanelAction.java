// Stand-in for Vystorm Core: PanelAction, what a widget callback gets.
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public interface PanelAction {
    Player player();

    PanelSession session();

    /** Renders the open panel again. */
    void refresh();

    /** Closes the panel, then runs the callback with the player on the next tick. */
    void closeAndThen(Consumer<Player> then);
}
