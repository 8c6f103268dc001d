// Stand-in for Vystorm Core: PlaceholderRanking, a ranking a plugin declared.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import org.bukkit.plugin.Plugin;

public interface PlaceholderRanking {
    /** namespace:key */
    String id();

    RankingInfo info();

    /** The declaring plugin, or null. */
    Plugin owner();
}
