// Stand-in for Vystorm Core: ClientDisplaysInterface, displays that exist only on the clients (packet map walls).
package Vystorm.vystorm_core.display;

import java.util.Optional;

import org.bukkit.plugin.Plugin;

public interface ClientDisplaysInterface {
    boolean supported();

    /** Why displays cannot run, when they cannot. */
    Optional<String> unsupportedReason();

    /** A wall of client-side item frames holding maps. */
    Optional<MapWall> mapWall(Plugin plugin, MapWall.Spec spec);

    ClientDisplays.Stats stats();
}
