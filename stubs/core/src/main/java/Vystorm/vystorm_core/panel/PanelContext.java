// Stand-in for Vystorm Core: PanelContext, what a panel's render function gets.
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

public interface PanelContext {
    Player player();

    PanelSession session();

    /** The owning plugin's lang key as plain text for player(). */
    String text(String key, Object... pairs);
}
