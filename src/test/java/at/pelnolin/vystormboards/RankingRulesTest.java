/*
 * Tests the ranking parts without a server. Leaderboards covers source parsing, labels, sampling,
 * trimming, tie ranks, number formats and YAML save/load. OfflineStats covers how statistic names
 * map to vanilla JSON keys and how stat files are read. The external readers are
 * PlaceholderRankings over a RankingReader and MinigamesSource over a Bukkit ServicesManager, with
 * CoreRankings turning Core's declarations into RankingReader data. Outside services are faked
 * with anonymous classes and java.lang.reflect.Proxy. A handler on an anonymous logger catches
 * each warning into a list, so tests can check exact messages and that a source which stays
 * unavailable warns only once.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderRanking;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

/** Rules of the ranking sources: Leaderboards, OfflineStats, PlaceholderRankings, CoreRankings, MinigamesSource. */
class RankingRulesTest {
    /**
     * B's first UUID group, "bbbbbbbb", is what the rankings show for B when B's row has a blank
     * name.
     */
    static final UUID A = new UUID(0, 1), B = UUID.fromString("bbbbbbbb-0000-0000-0000-000000000002"), C = new UUID(0, 3);
    /**
     * Name lookup handed to sample and read: only A is online, as "Alex", and that name replaces
     * the stored one. Every other player keeps the name from its row.
     */
    static final Function<UUID, String> ONLINE = id -> id.equals(A) ? "Alex" : null;

    /**
     * JUnit makes a new instance for each test method, so this list starts empty in each test.
     */
    final List<String> warnings = new ArrayList<>();
    final Logger log = Logger.getAnonymousLogger();
    {
        // Keeps records off the console, so they reach only the capturing handler below.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            // Stores the raw message text, which is what the assertions compare against.
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /**
     * Joins "rank:name=value" pieces with spaces, with the value as a double, for example "1:A=5.0
     * 2:B=3.0".
     */
    static String names(List<Leaderboards.Ranked> ranking) {
        return String.join(" ", ranking.stream().map(r -> r.rank() + ":" + r.name() + "=" + r.value()).toList());
    }

    @Test
    void sourceKindsAndLabels() {
        // The prefix is matched without regard to case. "stat" and "minigames" are named kinds,
        // and any other well-formed prefix counts as a ranking of another plugin.
        assertEquals("stat", Leaderboards.kind("Stat:JUMP"));
        assertEquals("minigames", Leaderboards.kind("minigames:parkour"));
        assertEquals("ranking", Leaderboards.kind("shop:top-sellers"));
        // An empty part on either side of the colon, no colon, a space, or a leading digit all
        // give the empty kind.
        for (String bad : new String[] {"stat:", ":jump", "jump", "shop:top sellers", "1shop:x"})
            assertEquals("", Leaderboards.kind(bad), bad);
        // Labels drop the prefix and percent signs, turn underscores and colons into spaces, and
        // capitalize only the first word.
        assertEquals("Statistic jump", Leaderboards.label("placeholder:%statistic_jump%"));
        assertEquals("Mine block diamond ore", Leaderboards.label("stat:MINE_BLOCK:DIAMOND_ORE"));
    }

    @Test
    void putIgnoresOlderSamplesAndTrimsToBestAndNewest() {
        var boards = new Leaderboards();
        // put returns whether the ranking changed. The same value with a newer time changes
        // nothing, and an older time (50 < 100) is ignored even with a new value.
        assertTrue(boards.put("stat:JUMP", A, "A", 5, 100, 0));
        assertFalse(boards.put("stat:JUMP", A, "A", 5, 200, 0));
        assertEquals("1:A=5.0", names(boards.ranking("stat:JUMP", false)));
        assertFalse(boards.put("stat:JUMP", A, "A", 9, 50, 0));
        assertTrue(boards.put("stat:JUMP", A, "A", 7, 300, 0));
        assertEquals("1:A=7.0", names(boards.ranking("stat:JUMP", false)));
        for (boolean lowest : new boolean[] {false, true}) {
            var trimmed = new Leaderboards();
            // Four players with times 1 to 4. When ranking highest first, A's 100 is the best and
            // is kept beside the newest D and C. When ranking lowest first, B's 1 is the best, so
            // A drops out.
            trimmed.put("s:x", A, "A", 100, 1, 2, 1, lowest);
            trimmed.put("s:x", B, "B", 1, 2, 2, 1, lowest);
            trimmed.put("s:x", C, "C", 2, 3, 2, 1, lowest);
            trimmed.put("s:x", new UUID(0, 4), "D", 3, 4, 2, 1, lowest);
            // One best entry stays besides the two newest.
            assertEquals(lowest ? "1:B=1.0 2:C=2.0 3:D=3.0" : "1:A=100.0 2:D=3.0 3:C=2.0", names(trimmed.ranking("s:x", lowest)));
        }
    }

    @Test
    void ranksShareTiesAndSortByNameOrInputOrder() {
        // Two players tie at 5, with one at 7.
        var entries = List.of(new Leaderboards.Entry(A, "b", 5, 0), new Leaderboards.Entry(B, "A", 5, 0),
                new Leaderboards.Entry(C, "c", 7, 0));
        // Highest first: c has rank 1 and the tied pair share rank 2. In the ascending run below,
        // the pair share rank 1 and c takes rank 3, not 2.
        assertEquals("1:c=7.0 2:A=5.0 2:b=5.0", names(Leaderboards.rank(entries, false)));
        assertEquals("1:A=5.0 1:b=5.0 3:c=7.0", names(Leaderboards.rank(entries, true)));
        // rankInOrder keeps the input order within a tie (b before A), whereas rank sorts ties by
        // name.
        assertEquals("1:b=5.0 1:A=5.0 3:c=7.0", names(Leaderboards.rankInOrder(entries, true)));
        // find matches names without regard to case, and a blank name finds nothing.
        assertEquals("c", Leaderboards.find(Leaderboards.rank(entries, false), "C").name());
        assertNull(Leaderboards.find(Leaderboards.rank(entries, false), " "));
    }

    @Test
    void formats() {
        // A null format groups thousands with no decimals, and format names are matched without
        // regard to case.
        assertEquals("1,234", Leaderboards.format(1234, null));
        assertEquals("2.5", Leaderboards.format(2.5, "number"));
        assertEquals("1,234.50", Leaderboards.format(1234.5, "DECIMAL"));
        // "time" counts ticks: 72000 / 20 = 3600 s = 1h, shown as the two largest units.
        assertEquals("1h 0m", Leaderboards.format(72000, "time"));
        // 90061 s = 1 day, 1 hour, 1 minute and 1 second, of which the two largest units are
        // shown.
        assertEquals("1d 1h", Leaderboards.format(90061, "seconds"));
        // "duration" counts milliseconds: 3723004 ms = 1 h 2 min 3.004 s. In "duration-ticks", 30
        // ticks = 1.5 s.
        assertEquals("1:02:03.004", Leaderboards.format(3723004, "duration"));
        assertEquals("0:01.500", Leaderboards.format(30, "duration-ticks"));
        assertEquals("999 m", Leaderboards.format(999, "blocks"));
        assertEquals("1.50 km", Leaderboards.format(1500, "blocks"));
        // "distance" counts centimeters, the unit of vanilla distance statistics: 12345 cm is
        // about 123 m, and 250000 cm = 2.5 km.
        assertEquals("123 m", Leaderboards.format(12345, "distance"));
        assertEquals("2.5 km", Leaderboards.format(250000, "distance"));
    }

    @Test
    void saveAndLoadKeepValuesAndSeedingAndSkipBadRows() throws Exception {
        var yaml = new YamlConfiguration();
        // Only A's row is valid. The row keyed by a non-UUID, C's row without a value and the
        // whole source "bogus" are skipped on load.
        yaml.loadFromString("seeded: [stat:JUMP]\nsources:\n- source: stat:JUMP\n  players:\n"
                + "    " + A + ": {name: A, value: 5, seen: 3}\n    not-a-uuid: {name: B, value: 6}\n    " + C + ": {name: C}\n"
                + "- source: bogus\n  players:\n    " + B + ": {name: B, value: 1}\n");
        var boards = new Leaderboards();
        boards.load(yaml);
        assertEquals(Set.of("stat:JUMP"), boards.sources());
        // The seeded flag is restored, and loading does not mark the boards dirty.
        assertTrue(boards.seeded("stat:JUMP") && !boards.dirty());
        var again = new YamlConfiguration();
        // A round trip through YAML text, to check that save writes everything load needs.
        again.loadFromString(boards.save().saveToString());
        var copy = new Leaderboards();
        copy.load(again);
        assertEquals("1:A=5.0", names(copy.ranking("stat:JUMP", false)));
        // clear drops the entries and the seeded flag, and marks the boards dirty so the change
        // gets saved.
        copy.clear("stat:JUMP");
        assertTrue(!copy.seeded("stat:JUMP") && copy.dirty() && copy.ranking("stat:JUMP", false).isEmpty());
    }

    @Test
    void offlineStatKeys() {
        // A bare name maps to minecraft:custom in lower case, and PLAY_ONE_MINUTE becomes
        // play_time. A block or entity qualifier becomes the minecraft:mined or
        // minecraft:killed_by group, with or without its namespace.
        assertEquals(new OfflineStats.Key("minecraft:custom", "minecraft:jump"), OfflineStats.key("jump"));
        assertEquals(new OfflineStats.Key("minecraft:custom", "minecraft:play_time"), OfflineStats.key("PLAY_ONE_MINUTE"));
        assertEquals(new OfflineStats.Key("minecraft:mined", "minecraft:diamond_ore"), OfflineStats.key("MINE_BLOCK:minecraft:diamond_ore"));
        assertEquals(new OfflineStats.Key("minecraft:killed_by", "minecraft:zombie"), OfflineStats.key("ENTITY_KILLED_BY:zombie"));
        // Each of these throws: an unknown statistic, a missing qualifier, a non-block for
        // MINE_BLOCK, or a missing or unknown entity.
        for (String bad : new String[] {"NOPE", "MINE_BLOCK", "MINE_BLOCK:NOT_A_BLOCK", "KILL_ENTITY", "KILL_ENTITY:NOPE"})
            assertThrows(IllegalArgumentException.class, () -> OfflineStats.key(bad), bad);
    }

    @Test
    void offlineStatFiles(@TempDir Path world) throws IOException {
        // world/players/stats is used once it exists, and world/stats otherwise.
        assertEquals(world.resolve("stats"), OfflineStats.folder(world));
        Path folder = Files.createDirectories(world.resolve("players/stats"));
        assertEquals(folder, OfflineStats.folder(world));
        var jump = OfflineStats.key("JUMP");
        var mined = OfflineStats.key("MINE_BLOCK:DIAMOND_ORE");
        var time = OfflineStats.key("PLAY_ONE_MINUTE");
        // A player without a stats file yields an empty map.
        assertTrue(OfflineStats.read(folder, A, List.of(jump)).isEmpty());
        Files.writeString(folder.resolve(A + ".json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":12,"
                + "\"minecraft:play_time\":7.9},\"minecraft:mined\":{\"minecraft:diamond_ore\":\"x\"}}}");
        // 7.9 is cut down to 7, and the non-numeric diamond_ore value is left out rather than
        // failing the read.
        assertEquals(Map.of(jump, 12L, time, 7L), OfflineStats.read(folder, A, List.of(jump, mined, time)));
        Files.writeString(folder.resolve(B + ".json"), "[1]");
        // JSON that is not an object gives no stats, but JSON cut off in the middle throws
        // IOException.
        assertTrue(OfflineStats.read(folder, B, List.of(jump)).isEmpty());
        Files.writeString(folder.resolve(C + ".json"), "{\"stats\":");
        assertThrows(IOException.class, () -> OfflineStats.read(folder, C, List.of(jump)));
    }

    /** A reader of declared rankings: "t:coins" and "t:other" are declared, "t:boom" fails when read. */
    static final RankingReader READER = new RankingReader() {
        // Only t:coins is listed, but info declares any id not starting with "t:n", so t:other and
        // t:boom count as declared while t:none does not.
        @Override public List<Info> rankings() { return List.of(declare("t:coins")); }
        @Override public Optional<Info> info(String id) {
            return id.startsWith("t:n") ? Optional.empty() : Optional.of(declare(id));
        }
        // Each declared id returns the same rows, with traps: A with a stale name, a null row, B
        // with a blank name, C with NaN, and C again with 7.
        @Override public List<Leaderboards.Entry> top(String id, int limit) {
            if (id.equals("t:boom")) throw new IllegalStateException("down");
            var rows = new ArrayList<Leaderboards.Entry>();
            rows.add(new Leaderboards.Entry(A, "Stale", 5, 0));
            rows.add(null);
            rows.add(new Leaderboards.Entry(B, " ", 7, 0));
            rows.add(new Leaderboards.Entry(C, "Nan", Double.NaN, 0));
            rows.add(new Leaderboards.Entry(C, "C", 7, 0));
            return rows;
        }
        Info declare(String id) { return new Info(id, "Coins", "", false, "decimal", "Shop"); }
    };

    @Test
    void placeholderRankingsSampleDeclaredRankings() {
        // The supplier gives no reader, as when Core is absent. The second sample is there to
        // prove the warning comes only once.
        var none = new PlaceholderRankings(() -> null, () -> log);
        none.sample(List.of("t:coins"), ONLINE);
        none.sample(List.of("t:coins"), ONLINE);
        assertTrue(!none.available() && none.unavailable("t:coins") && none.ranking("t:coins", false).isEmpty());
        assertEquals(List.of("Ranking source 't:coins' shows no data: Vystorm Core 0.67.0 or newer is needed for rankings of other plugins"), warnings);
        warnings.clear();

        var rankings = new PlaceholderRankings(() -> READER, () -> log);
        // "T:Coins" is matched as t:coins. t:none is undeclared and t:boom throws, so both become
        // unavailable.
        rankings.sample(List.of("T:Coins", "t:other", "t:none", "t:boom"), ONLINE);
        // The null row and the NaN row are dropped. A shows as online Alex, and B's blank name
        // falls back to "bbbbbbbb". B and C tie at 7, so Alex ranks 3rd.
        assertEquals("1:bbbbbbbb=7.0 1:C=7.0 3:Alex=5.0", names(rankings.ranking("t:coins", false)));
        assertEquals("1:Alex=5.0 2:bbbbbbbb=7.0 2:C=7.0", names(rankings.ranking("t:coins", true)));
        assertTrue(!rankings.unavailable("t:coins") && rankings.unavailable("t:none") && rankings.unavailable("t:boom"));
        assertTrue(rankings.ranking("t:boom", false).isEmpty() && rankings.info("t:none").isEmpty());
        // Two warnings: one for t:boom, whose text follows, and one more for the other unavailable
        // source.
        assertEquals(2, warnings.size());
        assertTrue(warnings.contains("Ranking source 't:boom' shows no data: Vystorm Core could not give it: java.lang.IllegalStateException: down"));
        assertEquals(Set.of("t:coins"), rankings.declaredAmong(List.of("t:coins", "t:none")));
        // retain drops every source not listed, so t:other loses its rows and counts as
        // unavailable.
        rankings.retain(List.of("t:coins"));
        assertTrue(rankings.unavailable("t:other") && rankings.ranking("t:other", false).isEmpty());
        assertEquals(3, rankings.ranking("t:coins", false).size());
        // read returns the sampled rows ranked in the asked order, showing names through the given
        // lookup.
        assertEquals("1:Alex=5.0 2:bbbbbbbb=7.0 2:C=7.0", names(rankings.read("t:coins", true, ONLINE)));
    }

    /**
     * The record's accessors id(), info() and owner() carry out PlaceholderRanking.
     */
    record Ranking(String id, RankingInfo info, Plugin owner) implements PlaceholderRanking {
    }

    @Test
    void coreRankingsConvertDeclarations() {
        // Every method of this Plugin proxy returns "Shop", which CoreRankings takes as the
        // owner's name.
        var shop = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> "Shop");
        // Without an owner, the converted Info gets "" as its owner.
        var fast = new Ranking("t:fast", new RankingInfo("Fast", "", RankingInfo.Order.ASCENDING, RankingInfo.Format.DURATION_TICKS), null);
        var coins = new Ranking("t:coins", new RankingInfo("Coins", "d", RankingInfo.Order.DESCENDING, RankingInfo.Format.NUMBER), shop);
        // A valid row, a null row and a row with no name.
        var rows = new ArrayList<RankingSource.Row>(List.of(new RankingSource.Row(A, "A", 3)));
        rows.add(null);
        rows.add(new RankingSource.Row(B, null, 2));
        var reader = CoreRankings.of(new PlaceholderInterface() {
            @Override public PlaceholderNamespace register(Plugin p, String ns) { return null; }
            @Override public List<PlaceholderRanking> rankings() { return List.of(fast, coins); }
            @Override public Optional<PlaceholderRanking> ranking(String id) { return rankings().stream().filter(r -> r.id().equals(id)).findFirst(); }
            @Override public List<RankingSource.Row> top(String id, int n) { return rows; }
        });
        // ASCENDING becomes true (lowest first), and each Format becomes the lower-case name that
        // Leaderboards.format understands.
        assertEquals(List.of(new RankingReader.Info("t:fast", "Fast", "", true, "duration-ticks", ""),
                new RankingReader.Info("t:coins", "Coins", "d", false, "number", "Shop")), reader.rankings());
        assertTrue(reader.info("t:none").isEmpty());
        // The null row is dropped, and the null name becomes "".
        assertEquals(List.of(new Leaderboards.Entry(A, "A", 3, 0), new Leaderboards.Entry(B, "", 2, 1)), reader.top("t:coins", 5));
        // DURATION_MILLIS becomes "duration", DISTANCE_BLOCKS becomes "blocks", and PERCENT falls
        // back to "number".
        assertEquals("decimal", CoreRankings.format("DECIMAL"));
        assertEquals("duration", CoreRankings.format("DURATION_MILLIS"));
        assertEquals("blocks", CoreRankings.format("DISTANCE_BLOCKS"));
        assertEquals("number", CoreRankings.format("PERCENT"));
    }

    /** A row of another class than the service's own, with a value that may be missing. */
    record Other(UUID player, String name, Double value) {
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void minigamesSourceReadsTheServiceReflectively() throws Exception {
        // No services manager is supplied. Sampling twice checks that the warning comes only once.
        var none = new MinigamesSource(() -> null, () -> log);
        none.sample(List.of("minigames:p"), ONLINE);
        none.sample(List.of("minigames:p"), ONLINE);
        assertTrue(none.unavailable("minigames:p") && none.ranking("minigames:p", true).isEmpty());
        assertEquals(List.of("Ranking source 'minigames:p' shows no data: Vystorm Minigames is not running or offers no leaderboards"), warnings);
        warnings.clear();

        // Loaded by name, as MinigamesSource does, so the test fakes the real service interface.
        Class service = Class.forName(MinigamesSource.SERVICE);
        var row = Class.forName(MinigamesSource.SERVICE + "$Row").getConstructor(UUID.class, String.class, double.class);
        List<Object> rows = List.of(row.newInstance(A, "Stale", 9), row.newInstance(B, "", 4),
                new Other(C, "Cee", null), new Other(C, "Dee", 6.0));
        // Any call returns the rows, except that a first argument of "minigames:boom" throws.
        Object provider = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            if (args[0].equals("minigames:boom")) throw new IllegalStateException("down");
            return rows;
        });
        var registered = new RegisteredServiceProvider(service, provider, ServicePriority.Normal, null);
        // getKnownServices lists String and the service, and any other call returns the
        // registration, so the source has to pick the service out of the known ones.
        var services = (ServicesManager) Proxy.newProxyInstance(ServicesManager.class.getClassLoader(), new Class<?>[] {ServicesManager.class},
                (proxy, method, args) -> method.getName().equals("getKnownServices") ? List.of(String.class, service) : registered);
        var source = new MinigamesSource(() -> services, () -> log);
        source.sample(List.of("minigames:p", "minigames:boom"), ONLINE);
        // Lowest first: B's blank name shows as "bbbbbbbb" with 4, Cee's null value is dropped
        // while C's Dee row with 6 is kept, and A appears as Alex with 9.
        assertEquals("1:bbbbbbbb=4.0 2:Dee=6.0 3:Alex=9.0", names(source.ranking("minigames:p", true)));
        assertTrue(!source.unavailable("minigames:p") && source.unavailable("minigames:boom"));
        assertEquals(List.of("Ranking source 'minigames:boom' shows no data: Vystorm Minigames failed to give it: java.lang.IllegalStateException: down"), warnings);
        // Keeping only minigames:boom clears minigames:p, while boom stays unavailable.
        source.retain(List.of("minigames:boom"));
        assertTrue(source.ranking("minigames:p", true).isEmpty() && source.unavailable("minigames:boom"));
    }
}
