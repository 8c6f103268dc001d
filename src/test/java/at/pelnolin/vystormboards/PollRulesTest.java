/*
 * Checks the logic under polls, guestbooks, countdown text and the placeholder registrations.
 * Polls read an injected clock, so deadlines are moved by setting a number instead of waiting.
 * Polls and Guestbooks are used directly, then saved to YamlConfiguration, salted with malformed
 * rows and loaded into fresh instances to see what survives. The last test registers
 * BoardsPlaceholders in a Placeholders registry built over reflective proxies of Plugin and
 * OfflinePlayer. It then resolves player-facing strings while switching feature flags off between
 * calls.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.Placeholders;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** The rules under polls, guestbooks, countdowns and the %boards_…% placeholders. */
class PollRulesTest {
    /**
     * Three random player ids are shared by every test. Each test builds fresh Polls or
     * Guestbooks, so the ids carry no state between tests.
     */
    private static final UUID A = UUID.randomUUID(), B = UUID.randomUUID(), C = UUID.randomUUID();

    @Test
    void voteOutcomesClosingAndDeadlines() {
        // Polls reads time through now::get, so setting the AtomicLong moves the clock.
        AtomicLong now = new AtomicLong(1_000);
        Polls polls = new Polls(now::get);
        assertEquals(Polls.Result.CAST, polls.vote("p", "x", A, false));
        // Repeating the same choice gives SAME. A different choice is LOCKED when the last
        // argument is false and CHANGED when it is true.
        assertEquals(Polls.Result.SAME, polls.vote("p", "x", A, false));
        assertEquals(Polls.Result.LOCKED, polls.vote("p", "y", A, false));
        assertEquals(Polls.Result.CHANGED, polls.vote("p", "y", A, true));
        assertEquals("y", polls.choice("p", A));
        polls.deadline("p", 2_000);
        assertFalse(polls.closed("p"));
        // The deadline is inclusive: at 1 000 the poll is open, and at exactly 2 000 it counts as
        // closed and is listed by reopening.
        now.set(2_000);
        assertTrue(polls.closed("p"));
        assertEquals(List.of("p"), polls.reopening());
        assertEquals(Polls.Result.CLOSED, polls.vote("p", "x", B, true));
        // With deadlines off, the passed deadline no longer closes the poll.
        polls.deadlines(false);
        assertFalse(polls.closed("p"));
        polls.deadlines(true);
        // Reopening clears the deadline to 0. setClosed returns true only when the state actually
        // changes, so the second call gives false.
        assertTrue(polls.setClosed("p", false));
        assertEquals(0, polls.deadline("p"));
        assertFalse(polls.closed("p"));
        assertFalse(polls.setClosed("p", false));
        assertTrue(polls.setClosed("p", true));
        polls.failedReward("p", A, "key");
        // Only the first player's vote was counted, since the later one was CLOSED, so reset
        // removes 1. It keeps the poll closed and drops the recorded failed reward.
        assertEquals(1, polls.reset("p"));
        assertTrue(polls.closed("p"));
        assertNull(polls.failedReward("p", A));
        assertFalse(polls.closed("unknown"));
    }

    @Test
    void talliesPercentsTargetsAndTokens() {
        // The clock is fixed at 0, and no deadline is set in this test.
        Polls polls = new Polls(() -> 0);
        polls.vote("mayor", "bob", A, true);
        polls.vote("mayor", "ann", B, true);
        polls.vote("mayor", "ann", C, true);
        assertEquals(3, polls.total("mayor"));
        // 1 of 3 is 33.3, which rounds to 33, and 2 of 3 is 66.7, which rounds to 67. A poll with
        // no votes gives 0.
        assertEquals(33, polls.percent("mayor", "bob"));
        assertEquals(67, polls.percent("mayor", "ann"));
        assertEquals(0, polls.percent("none", "ann"));
        assertEquals(List.of("ann", "bob"), new ArrayList<>(polls.results("mayor").keySet()));
        polls.vote("mayor", "bob", A, true);
        polls.vote("mayor", "cy", A, true);
        polls.vote("mayor", "bob", C, true);
        // The first voter moves from bob to cy and the third from ann to bob, leaving each choice
        // with one vote. The keys then come back alphabetical.
        assertEquals(List.of("ann", "bob", "cy"), new ArrayList<>(polls.results("mayor").keySet()));
        // target trims and lower-cases both parts. It returns null for an empty choice, three
        // parts, or an id containing a space.
        assertArrayEquals(new String[] {"mayor", "bob"}, Polls.target(" Mayor:Bob "));
        assertNull(Polls.target("mayor:"));
        assertNull(Polls.target("a:b:c"));
        assertNull(Polls.target("bad id:x"));
        String tokens = "{votes:mayor:ann} {VOTES:Mayor} {votes:mayor:bob:percent} {votes:mayor:cy:%} {vote:mayor}";
        // The tokens read 1 vote for ann, 3 in all with capitals ignored, and 33 for both percent
        // spellings. {vote:mayor} becomes the player's choice passed through the function. Its
        // "$1" stays literal, so the replacement is not read as a group reference. With no player,
        // the choice prints "-".
        assertEquals("1 3 33 33 CY$1", polls.apply(tokens, A, (poll, choice) -> choice.toUpperCase() + "$1"));
        assertEquals("1 3 33 33 -", polls.apply(tokens, null));
    }

    @Test
    void pollsSaveAndLoad() {
        Polls polls = new Polls(() -> 0);
        polls.vote("mayor", "bob", A, true);
        polls.vote("mayor", "ann", B, true);
        polls.failedReward("mayor", B, "reward");
        polls.setClosed("mayor", true);
        polls.deadline("mayor", 5_000);
        polls.setClosed("empty", false);
        // Saving clears the dirty flag. The rows added afterwards are malformed: a key that is not
        // a UUID, a choice with a space, a failed reward for a player with no vote, and a poll id
        // with a space.
        YamlConfiguration yaml = polls.save();
        assertFalse(polls.dirty());
        yaml.set("polls.mayor.votes.not-a-uuid", "bob");
        yaml.set("polls.mayor.votes." + C, "Bad Choice");
        yaml.set("polls.mayor.failed-rewards." + C, "orphan");
        yaml.set("polls.Bad Poll.closed", true);
        Polls read = new Polls(() -> 0);
        read.vote("gone", "x", A, true);
        // Load replaces the earlier "gone" poll and leaves the object clean. "empty" survives with
        // no votes because setClosed created it.
        read.load(yaml);
        assertFalse(read.dirty());
        assertEquals(Set.of("mayor", "empty"), read.ids());
        assertEquals(2, read.total("mayor"));
        assertEquals("ann", read.choice("mayor", B));
        assertEquals("reward", read.failedReward("mayor", B));
        assertNull(read.failedReward("mayor", C));
        assertTrue(read.closed("mayor"));
        assertEquals(5_000, read.deadline("mayor"));
        assertEquals(0, read.total("empty"));
    }

    @Test
    void guestbookEntriesTextAndTokens() {
        // Angle brackets and the section sign do not survive. Runs of whitespace shrink to one
        // space, and the ends are trimmed.
        assertEquals("a b c", Guestbooks.clean(" a<b>\n\n§c "));
        assertFalse(Guestbooks.tooLong("x".repeat(60)));
        assertTrue(Guestbooks.tooLong("x".repeat(61)));
        // The limit is 60 characters. An e followed by a combining accent counts once, so 120
        // chars of that pair are not too long.
        assertFalse(Guestbooks.tooLong("e\u0301".repeat(60)));
        Guestbooks books = new Guestbooks();
        // The text is blank after cleaning, the book id has a space, or the text is over 60. Each
        // add is refused, and none marks the books dirty.
        assertFalse(books.add("guests", A, "Ann", "  <> ", 1));
        assertFalse(books.add("Bad Book", A, "Ann", "hi", 1));
        assertFalse(books.add("guests", A, "Ann", "x".repeat(61), 1));
        assertFalse(books.dirty());
        for (String text : List.of("one", "two", "three $1")) assertTrue(books.add("guests", A, "Ann", text, 1));
        // Entries are kept newest first, so the last add comes back at the front.
        assertEquals("three $1", books.entries("guests").getFirst().text());
        // Count is 3. Index 1 is the newest entry as "name: text". Book ids and field names ignore
        // case, and an index past the end or an unknown book gives an empty string or 0.
        assertEquals("3|Ann: three $1|two|Ann||0", books.apply("{guestbook:guests:count}|{guestbook:guests:1}"
                + "|{guestbook:Guests:2:text}|{guestbook:guests:3:NAME}|{guestbook:guests:4}|{guestbook:none:count}"));
        // Removal by 1-based index deletes "two". Only two entries remain, so index 3 is refused.
        assertTrue(books.remove("guests", 2));
        assertFalse(books.remove("guests", 3));
        assertEquals(List.of("three $1", "one"), books.entries("guests").stream().map(Guestbooks.Entry::text).toList());
        assertTrue(books.remove("guests", books.entries("guests").get(1).id()));
        assertFalse(books.remove("guests", UUID.randomUUID()));
        // clear returns how many entries it removed. A book left empty no longer appears among the
        // ids.
        assertEquals(1, books.clear("guests"));
        assertEquals(0, books.clear("guests"));
        assertTrue(books.ids().isEmpty());
    }

    @Test
    void guestbooksSaveAndLoad() {
        Guestbooks books = new Guestbooks();
        books.add("guests", A, "Ann", "first", 1);
        books.add("guests", B, "Bob", "second", 2);
        YamlConfiguration yaml = books.save();
        assertFalse(books.dirty());
        String same = UUID.randomUUID().toString();
        List<Map<String, Object>> rows = List.of(
                Map.of("id", same, "player", A.toString(), "name", "Ann", "text", "a<b>", "time", 3),
                Map.of("id", same, "player", A.toString(), "name", "Ann", "text", "twin", "time", 3),
                Map.of("player", B.toString(), "name", "Bob", "text", "no id", "time", 4),
                Map.of("player", "nobody", "name", "X", "text", "bad", "time", 4));
        // The extra rows are a cleaned text, an entry reusing the first entry's id, an entry with
        // no id and one whose player is not a UUID. The broken book holds only an unusable row.
        yaml.set("guestbooks.other", rows);
        yaml.set("guestbooks.broken", List.of(Map.of("player", "nobody")));
        Guestbooks read = new Guestbooks();
        read.load(yaml);
        assertEquals(List.of("guests", "other"), new ArrayList<>(read.ids()));
        assertEquals(books.entries("guests"), read.entries("guests"));
        List<Guestbooks.Entry> other = read.entries("other");
        // The row without a UUID player is dropped and "a<b>" is cleaned to "a b". The broken book
        // never becomes an id.
        assertEquals(List.of("a b", "twin", "no id"), other.stream().map(Guestbooks.Entry::text).toList());
        assertEquals(same, other.get(0).id().toString());
        // The duplicate id is kept by the first row, and the twin gets a different one.
        assertFalse(other.get(1).id().equals(other.get(0).id()));
        Guestbooks again = new Guestbooks();
        again.load(yaml);
        // A second load of the same YAML yields equal entries. The ids made for the twin and the
        // missing id therefore come from the rows, not from chance.
        assertEquals(other, again.entries("other"));
    }

    @Test
    void countdownTokens() {
        Instant now = Instant.parse("2030-01-01T00:00:00Z");
        // The days part goes through the supplied function, and the rest prints as hh:mm:ss.
        Function<String, String> apply = text -> Countdown.apply(text, now, ZoneOffset.UTC, days -> days + "d");
        // One day, one hour, one minute and one second ahead prints as 1d 01:01:01.
        assertEquals("in 1d 01:01:01!", apply.apply("in {countdown:2030-01-02T01:01:01}!"));
        // 999 ms short of a one-second target still shows 00:00:01, so part seconds round up.
        assertEquals("00:00:01", Countdown.apply("{countdown:2030-01-01T00:00:01}", now.plusMillis(999), ZoneOffset.UTC, d -> d + "d"));
        // A date with no time counts from midnight, here exactly two days ahead.
        assertEquals("2d 00:00:00", apply.apply("{countdown:2030-01-03}"));
        // Once the target has passed, the text after | is shown, and its $1 stays literal. A
        // target equal to now without that text prints 00:00:00.
        assertEquals("Open $1 | 00:00:00", apply.apply("{countdown:2029-12-31T23:00|Open $1} | {countdown:2030-01-01T00:00}"));
        // Month 13 does not parse, so the token is left as written. Null input returns null.
        assertEquals("{countdown:2030-13-01}", apply.apply("{countdown:2030-13-01}"));
        assertNull(Countdown.apply(null, now, ZoneOffset.UTC, d -> ""));
    }

    @Test
    void placeholderResolversAndRankingNames() {
        Polls polls = new Polls(() -> 0);
        polls.vote("mayor", "bob", A, true);
        polls.vote("mayor", "ann", B, true);
        Guestbooks books = new Guestbooks();
        books.add("guests", A, "Ann", "older", 1);
        books.add("guests", B, "Bob", "newer", 2);
        Set<Feature> on = EnumSet.allOf(Feature.class);
        // The stub turns on all features unless removed below. It offers two kills sources, so a
        // bare "kills" is ambiguous. Only stat:deaths has rows: Bob first with 9 and Ann second
        // with 4.
        var source = new BoardsPlaceholders.Source() {
            @Override public boolean on(Feature feature) { return on.contains(feature); }
            @Override public Polls polls() { return polls; }
            @Override public Guestbooks guestbooks() { return books; }
            @Override public Collection<String> rankingSources() { return List.of("stat:kills", "objective:kills", "stat:deaths"); }
            @Override public List<Leaderboards.Ranked> ranking(String source) {
                return source.equals("stat:deaths") ? List.of(new Leaderboards.Ranked(1, "Bob", 9), new Leaderboards.Ranked(2, "Ann", 4)) : List.of();
            }
            @Override public String format(String source, double value) { return "#" + (int) value; }
            @Override public int boards() { return 7; }
        };
        // The Plugin proxy answers only getDataFolder, and the OfflinePlayer proxy answers only
        // its name and id.
        Placeholders registry = new Placeholders(proxy(Plugin.class, Map.of("getDataFolder", new File("."))), null);
        // The key -> key argument passes lookup keys through unchanged.
        BoardsPlaceholders.register(registry, null, source, key -> key);
        OfflinePlayer ann = proxy(OfflinePlayer.class, Map.of("getName", "Ann", "getUniqueId", A));
        // Vote lookups ignore case. A percent without a choice, or an id with "!", is left
        // unresolved in brackets. The player's own choice is bob, a poll they did not vote in
        // gives "-", and an open poll reads true.
        assertEquals("2 1 50 [%boards_votes_percent_mayor%] bob - [%boards_vote_bad!%] true", registry.resolve(ann,
                "%boards_votes_Mayor% %boards_votes_mayor_bob% %boards_votes_percent_mayor_ann% [%boards_votes_percent_mayor%]"
                + " %boards_vote_mayor% %boards_vote_other% [%boards_vote_bad!%] %boards_poll_open_mayor%"));
        // Index 1 is the newest entry, Bob's, and index 2 is the older one. An index past the end
        // resolves to an empty string.
        assertEquals("2 Bob older []", registry.resolve(ann, "%boards_guestbook_count_guests% %boards_guestbook_name_guests_1%"
                + " %boards_guestbook_text_guests_2% [%boards_guestbook_text_guests_3%]"));
        // The player is ranked 2nd in deaths, and values go through format as "#4". The ambiguous
        // kills source resolves empty, while a word instead of a position stays unresolved. The
        // board count comes from the stub's 7.
        assertEquals("2 #4 [] Bob #4 [] [%boards_top_name_deaths_first%] 7", registry.resolve(ann, "%boards_rank_deaths%"
                + " %boards_rank_value_stat_deaths% [%boards_rank_kills%] %boards_top_name_deaths_1% %boards_top_value_stat_deaths_2%"
                + " [%boards_top_value_deaths_3%] [%boards_top_name_deaths_first%] %boards_board_count%"));
        // Spaces in the name act as the source's colon. A name that matches two sources, or a
        // blank name, gives null.
        assertEquals("objective:kills", BoardsPlaceholders.ranking(source, "Objective Kills"));
        assertNull(BoardsPlaceholders.ranking(source, "kills"));
        assertNull(BoardsPlaceholders.ranking(source, " "));
        on.remove(Feature.POLLS);
        // With POLLS off the vote count resolves empty, but the guestbook count still shows 2.
        // Turning BOARDS off then empties both the guestbook and board placeholders.
        assertEquals("[] [2]", registry.resolve(ann, "[%boards_votes_mayor%] [%boards_guestbook_count_guests%]"));
        on.remove(Feature.BOARDS);
        assertEquals("[] []", registry.resolve(ann, "[%boards_guestbook_count_guests%] [%boards_board_count%]"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // Every interface method answers with the map entry under its name, so any method not
        // listed returns null.
        return (T) Proxy.newProxyInstance(PollRulesTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()));
    }
}
