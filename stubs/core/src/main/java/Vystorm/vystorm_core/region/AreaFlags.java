// Stand-in for Vystorm Core: AreaFlags, the registry of area flags.
package Vystorm.vystorm_core.region;

import org.bukkit.plugin.Plugin;

public interface AreaFlags {
    /** Declares a flag; the same plugin and id give the same flag again. */
    AreaFlag register(Plugin plugin, String id, AreaFlag.Kind kind, String labelRef, String descriptionRef);
}
