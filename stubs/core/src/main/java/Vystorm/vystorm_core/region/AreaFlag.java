// Stand-in for Vystorm Core: AreaFlag, a flag areas can deny.
package Vystorm.vystorm_core.region;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface AreaFlag {
    /** Who a flag is evaluated for. */
    enum Kind { PLAYER }

    /** True unless an area at the location denies the flag. */
    boolean allowed(Player player, Location location);

    /** The same; when false the player is told. */
    boolean allowedOrTell(Player player, Location location);
}
