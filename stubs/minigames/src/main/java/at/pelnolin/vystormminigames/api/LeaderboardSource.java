// Stand-in for the Vystorm Minigames API: the leaderboard service other plugins read.
package at.pelnolin.vystormminigames.api;

import java.util.List;
import java.util.UUID;

public interface LeaderboardSource {
    /** At most limit rows of the source, best first. */
    List<Row> top(String source, int limit);

    /** One player's place: the player's id, last known name and value. */
    record Row(UUID player, String name, double value) {
    }
}
