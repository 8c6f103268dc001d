// Stand-in for Vystorm Core: RankingSource, whose rows make up a ranking.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.UUID;

public interface RankingSource {
    /** One player's value; name may be null. */
    record Row(UUID player, String name, double value) {
    }
}
