/*
 * Publishes boards data as Vystorm Core placeholders: poll votes, guestbook entries, ranking
 * places and the board count, all read through the Source interface. Each resolver first checks
 * its feature flags and returns an empty string when the feature is off, then validates its
 * arguments and returns null for a malformed one. Poll and guestbook ids pass through id(),
 * ranking names through ranking(), which compares slugs against Source.rankingSources(). describe
 * turns each key such as placeholder.votes into the description registered with the placeholder.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderContext;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * Vystorm Core placeholders, grouped under {@code %boards_*%}. Each resolver
 * re-checks its feature flag, so a disabled feature shows blank.
 */
final class BoardsPlaceholders {
    static final String NAMESPACE = "boards";

    private BoardsPlaceholders() {
    }

    /** Registers all placeholders under {@code owner} and returns the namespace. */
    static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Source source,
                                         UnaryOperator<String> describe) {
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);

        // Without an option argument the poll's total is returned, otherwise that option's count;
        // a malformed option gives null.
        ns.resolver("votes", describe.apply("placeholder.votes"), "<poll> [option]", c -> {
            if (!polls(source)) {
                return "";
            }
            String poll = id(c.argument(0));
            if (poll == null) {
                return null;
            }
            String option = id(c.argument(1));
            if (option == null && c.argument(1) != null) {
                return null;
            }
            return option == null ? source.polls().total(poll) : source.polls().count(poll, option);
        });
        ns.resolver("votes_percent", describe.apply("placeholder.votes_percent"), "<poll> <option>", c -> {
            if (!polls(source)) {
                return "";
            }
            String poll = id(c.argument(0));
            String option = id(c.argument(1));
            return poll == null || option == null ? null : source.polls().percent(poll, option);
        });
        ns.resolver("vote", describe.apply("placeholder.vote"), "<poll>", c -> {
            if (!polls(source)) {
                return "";
            }
            String poll = id(c.argument(0));
            if (poll == null) {
                return null;
            }
            // Shown as "-" when choice() returns null for this viewer.
            String choice = source.polls().choice(poll, c.viewerId());
            return choice == null ? "-" : choice;
        });
        ns.resolver("poll_open", describe.apply("placeholder.poll_open"), "<poll>", c -> {
            if (!polls(source)) {
                return "";
            }
            String poll = id(c.argument(0));
            // Inverts closed(), so the value is true while the poll is open.
            return poll == null ? null : !source.polls().closed(poll);
        });
        ns.resolver("guestbook_count", describe.apply("placeholder.guestbook_count"), "<book>", c -> {
            if (!guestbooks(source)) {
                return "";
            }
            String book = id(c.argument(0));
            return book == null ? null : source.guestbooks().entries(book).size();
        });
        ns.resolver("guestbook_name", describe.apply("placeholder.guestbook_name"), "<book> <n>",
                c -> entry(source, c, true));
        ns.resolver("guestbook_text", describe.apply("placeholder.guestbook_text"), "<book> <n>",
                c -> entry(source, c, false));

        // Ranking names resolve leniently (full source key OR bare board name).
        ns.resolver("rank", describe.apply("placeholder.rank"), "<ranking>", c -> {
            if (!rankings(source)) {
                return "";
            }
            // The viewer's own row; blank when the ranking is unknown or the viewer has no row.
            Leaderboards.Ranked own = own(source, c, c.rest(0));
            return own == null ? "" : own.rank();
        });
        ns.resolver("rank_value", describe.apply("placeholder.rank_value"), "<ranking>", c -> {
            if (!rankings(source)) {
                return "";
            }
            String ranking = ranking(source, c.rest(0));
            Leaderboards.Ranked own = own(source, c, c.rest(0));
            return own == null || ranking == null ? "" : source.format(ranking, own.value());
        });
        ns.resolver("top_name", describe.apply("placeholder.top_name"), "<ranking> <place>",
                c -> top(source, c, true));
        ns.resolver("top_value", describe.apply("placeholder.top_value"), "<ranking> <place>",
                c -> top(source, c, false));

        ns.global("board_count", describe.apply("placeholder.board_count"),
                () -> source.on(Feature.BOARDS) ? source.boards() : "");
        return ns;
    }

    private static boolean polls(Source s) {
        // The null check covers a Source that supplies no polls service.
        return s.on(Feature.BOARDS) && s.on(Feature.POLLS) && s.polls() != null;
    }

    private static boolean guestbooks(Source s) {
        return s.on(Feature.BOARDS) && s.on(Feature.GUESTBOOKS) && s.guestbooks() != null;
    }

    private static boolean rankings(Source s) {
        return s.on(Feature.BOARDS) && s.on(Feature.RANKINGS);
    }

    /** Lowercases the id and accepts it only if it is a valid id; null otherwise. */
    private static String id(String raw) {
        // Null in gives null out, which the resolvers treat like a malformed id.
        if (raw == null) {
            return null;
        }
        String id = raw.toLowerCase(Locale.ROOT);
        // Lowercasing comes before the pattern test, so "MyPoll" is tested as "mypoll".
        return Polls.ID.matcher(id).matches() ? id : null;
    }

    /** null signals a malformed book name; an index outside the guestbook
     *  yields an empty string. */
    private static Object entry(Source source, PlaceholderContext c, boolean name) {
        if (!guestbooks(source)) {
            return "";
        }
        String book = id(c.argument(0));
        int n = c.intArgument(1, 1);
        if (book == null) {
            return null;
        }
        List<Guestbooks.Entry> entries = source.guestbooks().entries(book);
        // Out-of-range places, including 0 and negatives, give blank rather than null.
        if (n < 1 || n > entries.size()) {
            return "";
        }
        // n is 1-based: n = 1 reads the first entry.
        Guestbooks.Entry entry = entries.get(n - 1);
        return name ? entry.name() : entry.text();
    }

    /** Resolves a ranking argument to its source key: an exact slug match of the
     *  full key, otherwise the one key whose part after the colon matches. Null
     *  when nothing or more than one key matches. */
    static String ranking(Source source, String slug) {
        if (slug == null || slug.isBlank()) {
            return null;
        }
        // Both sides go through slug(), so "Stats Kills" and "stats:kills" both become stats_kills
        // and match each other.
        String wanted = slug(slug);
        // An exact normalized match always wins over a match on the part after the colon.
        String partial = null;
        int matches = 0;
        for (String candidate : source.rankingSources()) {
            String full = slug(candidate);
            if (full.equals(wanted)) {
                return candidate;
            }
            int colon = candidate.indexOf(':');
            // Only text after the first colon is compared here; with sources stats:kills and
            // pvp:kills, the slug kills matches twice and resolves to null.
            if (colon >= 0 && slug(candidate.substring(colon + 1)).equals(wanted)) {
                partial = candidate;
                matches++;
            }
        }
        return matches == 1 ? partial : null;
    }

    /**
     * Lowercases with the ROOT locale and turns every character outside a-z and 0-9 into one
     * underscore: "Top-Kills!" becomes top_kills_, and accented letters are replaced as well.
     */
    static String slug(String name) {
        StringBuilder out = new StringBuilder();
        for (char ch : name.toLowerCase(Locale.ROOT).toCharArray()) {
            out.append(ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' ? ch : '_');
        }
        return out.toString();
    }

    private static Leaderboards.Ranked own(Source source, PlaceholderContext c, String slug) {
        String ranking = ranking(source, slug);
        // Without a named viewer there is no own row to look up.
        if (ranking == null || c.viewer() == null || c.viewer().getName() == null) {
            return null;
        }
        return Leaderboards.find(source.ranking(ranking), c.viewer().getName());
    }

    /** null = malformed place/name; "" = well-formed but unresolvable
     *  (rankings off, unknown ranking, place past the end). */
    private static Object top(Source source, PlaceholderContext c, boolean name) {
        if (!rankings(source)) {
            return "";
        }
        List<String> args = c.arguments();
        // Both a ranking name and a place are required.
        if (args.size() < 2) {
            return null;
        }
        int place;
        try {
            // The place is the last argument; a non-number makes the whole placeholder malformed.
            place = Integer.parseInt(args.getLast());
        } catch (NumberFormatException notANumber) {
            return null;
        }
        // Everything before the place is the ranking name, joined back with underscores.
        String ranking = ranking(source, String.join("_", args.subList(0, args.size() - 1)));
        // For arguments stats, kills, 3 the name is stats_kills and the place 3; a name that
        // matches no ranking gives blank, not null.
        if (ranking == null) {
            return "";
        }
        List<Leaderboards.Ranked> rows = source.ranking(ranking);
        if (place < 1 || place > rows.size()) {
            return "";
        }
        // Place 1 is the first row.
        Leaderboards.Ranked row = rows.get(place - 1);
        return name ? row.name() : source.format(ranking, row.value());
    }

    /**
     * Everything the placeholders read: feature flags, the poll and guestbook services (each may
     * be null), ranking keys and rows, value formatting and the board count.
     */
    interface Source {
        boolean on(Feature feature);

        Polls polls();

        Guestbooks guestbooks();

        Collection<String> rankingSources();

        List<Leaderboards.Ranked> ranking(String source);

        String format(String source, double value);

        int boards();
    }
}
