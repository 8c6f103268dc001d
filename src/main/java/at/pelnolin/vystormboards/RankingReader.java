/*
 * Read-only access to the ranking list: all rankings, one by id, and a ranking's best entries up
 * to a limit.
 */
package at.pelnolin.vystormboards;

import java.util.List;
import java.util.Optional;

/** Read access to the known rankings and their top entries. */
interface RankingReader {
    record Info(String id, String label, String description, boolean lowest, String format, String plugin) {}

    List<Info> rankings();

    Optional<Info> info(String id);

    List<Leaderboards.Entry> top(String id, int limit);
}
