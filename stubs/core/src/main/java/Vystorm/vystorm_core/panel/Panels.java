// Stand-in for Vystorm Core: Panels, one plugin's panel registry.
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

public interface Panels {
    void register(String id, PanelSpec spec);

    /** Opens the panel (or its fallback) after the access check. */
    PanelOpenResult open(Player player, String id);

    /** Closes the panel for the player if it is open. */
    void close(Player player, String id);

    void unregister(String id);
}
