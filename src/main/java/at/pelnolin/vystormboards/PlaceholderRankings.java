/*
 * Reads rankings that other plugins declare, through a RankingReader fetched anew on every call,
 * and caches the named rows, the declaration and a failure flag per source, all keyed by the
 * lowercased source. sample refreshes these caches, and ranking serves sorted views from them,
 * computing each sort order once until the source's rows change. retain drops the data of sources
 * no longer used. Reader failures, LinkageError included, become empty results, and warnings are
 * logged at most once per source through the shared warned set.
 */
package at.pelnolin.vystormboards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Rankings that other plugins declare through Vystorm Core, sampled and cached for boards.
 */
final class PlaceholderRankings {

    /** How many rows of each ranking are read. */
    static final int ROWS = 100;

    /**
     * Both suppliers are asked on each use, so a reader or logger that appears or disappears later
     * is picked up; null means none is there.
     */
    private final Supplier<RankingReader> reader;
    private final Supplier<Logger> logger;
    /**
     * Holds the lowercased source for warnOnce and source plus "\0declared" for the info line in
     * declaredAmong, so each message is logged once per instance.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /** Named rows per source as of the last sample; an empty result is cached like a full one. */
    private final Map<String, List<Leaderboards.Entry>> rows = new ConcurrentHashMap<>();
    /** Sources the reader could not deliver this sample (exception, not "not declared"). */
    private final Set<String> failed = ConcurrentHashMap.newKeySet();
    /** Declarations as of the last sample. */
    private final Map<String, RankingReader.Info> infos = new ConcurrentHashMap<>();
    /**
     * Keys are the source key, a NUL character, then "true" or "false" for lowest, so all sort
     * orders of one source can be dropped by prefix.
     */
    private final Map<String, List<Leaderboards.Ranked>> sorted = new ConcurrentHashMap<>();

    PlaceholderRankings(Supplier<RankingReader> reader, Supplier<Logger> logger) {
        this.reader = reader;
        this.logger = logger;
    }

    /**
     * Only checks that the supplier currently gives a reader, not that any ranking is declared.
     */
    boolean available() { return reader.get() != null; }

    List<RankingReader.Info> declared() {
        RankingReader current = reader.get();
        if (current == null) return List.of();
        try {
            return current.rankings();
        } catch (RuntimeException | LinkageError failure) {
            return List.of();
        }
    }

    /** The declaration of a ranking, or empty when none is found or reading it failed. */
    Optional<RankingReader.Info> declared(String id) {
        RankingReader current = reader.get();
        if (current == null || id == null) return Optional.empty();
        try {
            return current.info(id);
        } catch (RuntimeException | LinkageError failure) {
            return Optional.empty();
        }
    }

    /** The given sources that some plugin declares; each is logged once. */
    Set<String> declaredAmong(Collection<String> sources) {
        Set<String> out = new HashSet<>();
        for (String source : sources) {
            if (declared(source).isEmpty()) continue;
            out.add(source);
            // The NUL separator keeps this key apart from the warnOnce key for the same source.
            if (warned.add(source + "\0declared")) {
                Logger log = logger.get();
                if (log != null) log.info("Ranking source '" + source
                        + "' is read from the ranking Vystorm Minigames declares in Vystorm Core.");
            }
        }
        return out;
    }

    /** Reads every given source and refreshes the cached rows and declarations. */
    void sample(Collection<String> sources, Function<UUID, String> onlineName) {
        // An empty request returns at once and leaves every cache untouched.
        if (sources.isEmpty()) return;
        RankingReader current = reader.get();
        // The copy removes exact duplicates, so each named source is read once per sample.
        for (String source : new HashSet<>(sources)) {
            List<Leaderboards.Entry> read = List.of();
            RankingReader.Info info = null;
            // The failure flag is cleared first, so only this sample's outcome counts.
            failed.remove(key(source));
            if (current == null) {
                warnOnce(source, "Vystorm Core 0.67.0 or newer is needed for rankings of other plugins");
            } else {
                try {
                    info = current.info(source).orElse(null);
                    if (info == null) {
                        warnOnce(source, "no plugin has declared this ranking (yet); it appears once the plugin offers it");
                    } else {
                        // Rows are read only for a declared ranking, and at most ROWS of them.
                        read = named(current.top(source, ROWS), onlineName);
                    }
                } catch (RuntimeException | LinkageError failure) {
                    read = List.of();
                    failed.add(key(source));
                    warnOnce(source, "Vystorm Core could not give it: " + failure);
                }
            }
            // info stays null on failure, so a failed source also loses its cached declaration and
            // counts as unavailable.
            if (info == null) infos.remove(key(source)); else infos.put(key(source), info);
            List<Leaderboards.Entry> old = rows.put(key(source), read);
            // When the new rows differ from the old by equals, every cached sort order of this
            // source is dropped; unchanged rows keep their sorts.
            if (!read.equals(old)) sorted.keySet().removeIf(k -> k.startsWith(key(source) + "\0"));
        }
    }

    /** A direct read, named like the sampled rows. */
    List<Leaderboards.Ranked> read(String source, boolean lowest, Function<UUID, String> onlineName) {
        // Bypasses the caches entirely and does not record failures or warnings.
        RankingReader current = reader.get();
        if (current == null) return List.of();
        try {
            return Leaderboards.rankInOrder(named(current.top(source, ROWS), onlineName), lowest);
        } catch (RuntimeException | LinkageError failure) {
            return List.of();
        }
    }

    /**
     * Drops null and non-finite rows and names each by its online name, its stored name or a UUID prefix.
     */
    private static List<Leaderboards.Entry> named(List<Leaderboards.Entry> entries, Function<UUID, String> onlineName) {
        List<Leaderboards.Entry> out = new ArrayList<>(entries.size());
        for (Leaderboards.Entry entry : entries) {
            // Dropped rows leave no gaps: the last argument is the output position, so input
            // [null, A, B] gives A at 0 and B at 1.
            if (entry == null || !Double.isFinite(entry.value())) continue;
            String current = entry.id() == null ? null : onlineName.apply(entry.id());
            String shown = current != null ? current : entry.name() == null ? "" : entry.name();
            // With a blank name the first 8 characters of the UUID text are shown, which is its
            // first dashed group.
            if (shown.isBlank() && entry.id() != null) shown = entry.id().toString().substring(0, 8);
            out.add(new Leaderboards.Entry(entry.id(), shown, entry.value(), out.size()));
        }
        return List.copyOf(out);
    }

    private void warnOnce(String source, String why) {
        // The key is the source alone, so only the first reason is ever logged for a source,
        // whatever later samples report.
        if (!warned.add(key(source))) return;
        Logger log = logger.get();
        if (log != null) log.warning("Ranking source '" + source + "' shows no data: " + why);
    }

    /** The cached sorted result; empty rather than null when there is nothing to show. */
    List<Leaderboards.Ranked> ranking(String source, boolean lowest) {
        List<Leaderboards.Entry> entries = rows.get(key(source));
        // Missing or empty rows give an empty list and cache no sort.
        if (entries == null || entries.isEmpty()) return List.of();
        // The sort is built from the rows read just above; sample drops it again when those rows
        // change.
        return sorted.computeIfAbsent(key(source) + "\0" + lowest, k -> Leaderboards.rankInOrder(entries, lowest));
    }

    /** True when the last sample failed or found no declaration for this source. */
    boolean unavailable(String source) {
        // A source that was never sampled has no declaration and therefore also counts as
        // unavailable.
        return failed.contains(key(source)) || !infos.containsKey(key(source));
    }

    /** The declaration currently governing a source; absent when it could not be delivered or nothing declares it. */
    Optional<RankingReader.Info> info(String source) {
        return Optional.ofNullable(infos.get(key(source)));
    }

    /** Drops cached data of every source not in the given list. */
    void retain(Collection<String> sources) {
        Set<String> keep = new HashSet<>();
        for (String source : sources) {
            keep.add(key(source));
        }
        rows.keySet().retainAll(keep);
        infos.keySet().retainAll(keep);
        failed.retainAll(keep);
        // indexOf(0) finds the NUL character that ranking places after the source key, so each
        // sorted entry is kept or dropped by its source.
        sorted.keySet().removeIf(k -> !keep.contains(k.substring(0, k.indexOf(0))));
    }

    private static String key(String source) {
        // The ROOT locale keeps lowercasing independent of the server's language, so sources match
        // case-insensitively across all caches.
        return source.toLowerCase(Locale.ROOT);
    }
}
