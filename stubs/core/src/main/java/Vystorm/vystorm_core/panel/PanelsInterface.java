// Stand-in for Vystorm Core: PanelsInterface, the panel service.
package Vystorm.vystorm_core.panel;

import org.bukkit.plugin.Plugin;

public interface PanelsInterface {
    /** The plugin's panel registry. */
    Panels of(Plugin plugin);
}
