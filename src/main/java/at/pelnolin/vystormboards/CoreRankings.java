/*
 * Adapts the core's placeholder rankings to RankingReader, converting on every call and keeping no
 * state besides the placeholder interface. Ranking metadata becomes Info: the ascending order flag
 * and the core's format name are translated, and the owning plugin's name is read when there is
 * one. Top rows become Leaderboards.Entry values indexed by position. Every returned list is an
 * unmodifiable copy.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderRanking;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The ranking reader backed by VyStormCore: rankings come straight from the
 * core's placeholder interface, with no cache of their own. */
final class CoreRankings implements RankingReader {

    private final PlaceholderInterface placeholders;

    /**
     * Instances come only through of.
     */
    private CoreRankings(PlaceholderInterface placeholders) { this.placeholders = placeholders; }

    static RankingReader of(PlaceholderInterface placeholders) { return new CoreRankings(placeholders); }

    @Override
    public List<Info> rankings() {
        List<Info> out = new ArrayList<>();
        for (PlaceholderRanking ranking : placeholders.rankings()) out.add(info(ranking));
        // copyOf returns an unmodifiable list, so callers cannot alter the result.
        return List.copyOf(out);
    }

    @Override
    public Optional<Info> info(String id) {
        // An unknown id yields an empty Optional instead of an Info.
        return placeholders.ranking(id).map(CoreRankings::info);
    }

    @Override
    public List<Leaderboards.Entry> top(String id, int n) {
        // Rows keep the core's order; no sort happens here.
        List<RankingSource.Row> rows = placeholders.top(id, n);
        List<Leaderboards.Entry> out = new ArrayList<>(rows.size());
        for (RankingSource.Row row : rows) {
            // Null rows are skipped, and each index is out.size(), so rows a, null, b get indices
            // 0 and 1 with no gap.
            if (row == null) continue;
            // A missing name becomes the empty string.
            out.add(new Leaderboards.Entry(row.player(), row.name() == null ? "" : row.name(),
                    row.value(), out.size()));
        }
        return List.copyOf(out);
    }

    private static Info info(PlaceholderRanking ranking) {
        RankingInfo info = ranking.info();
        // Rankings without an owner report an empty plugin name.
        String plugin = ranking.owner() == null ? "" : ranking.owner().getName();
        return new Info(ranking.id(), info.label(), info.description(),
                info.order() == RankingInfo.Order.ASCENDING, format(info.format().name()), plugin);
    }

    /** Maps the name of the core's {@link RankingInfo.Format} to a board format.
     * Unknown names fall back to the neutral number format. */
    static String format(String core) {
        // An unknown name, including any format added to the core later, maps to "number".
        return switch (core) {
            case "DECIMAL" -> "decimal";
            case "DURATION_MILLIS" -> "duration";
            case "DURATION_TICKS" -> "duration-ticks";
            case "DISTANCE_BLOCKS" -> "blocks";
            default -> "number";
        };
    }
}
