/*
 * Runs the ranking features on a TestServer. start writes a config with entity rendering and
 * 5-second sampling, plus a board "hall" that shows one top element per tile, then boots the
 * server. Tests check the /boards top listing and its reset, the ranking menus, and the rendered
 * map tiles, exported as PNG bytes and compared for equality. assertUnavailableWithout starts a
 * second server in its own folder without one plugin, to show that a source whose plugin is
 * missing renders exactly like a missing objective.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ranking jobs: /boards top, the five kinds of leaderboard sources and the ranking menus. */
class RankingsTest {
    /**
     * The root for each test. dir, below it, is the server folder that write and start use.
     */
    @TempDir Path temp;
    Path dir;

    @BeforeEach
    void folder() {
        // Reset before each test, because assertUnavailableWithout points dir elsewhere.
        dir = temp.resolve("server");
    }

    /**
     * The same fixed UUID is used in usercache.json, the vanilla stats files and Minigames rows,
     * so they all refer to one player, Carl.
     */
    static final String CARL = "11111111-1111-1111-1111-111111111111";

    /** Writes a file below the server folder. */
    void write(String file, String text) throws IOException {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    /** A board "hall" with one top element per tile (tile i shows sources[i]), drawn on maps in item frames. */
    TestServer start(List<String> plugins, String... sources) throws IOException {
        // Entity rendering puts the tiles on maps in item frames, so they can be exported through
        // the map command below.
        write("plugins/VystormBoards/config.yml", "render-mode: entities\nleaderboards:\n  sample-seconds: 5\n");
        var elements = new StringBuilder();
        for (int i = 0; i < sources.length; i++)
            elements.append("      - {type: top, source: '").append(sources[i]).append("', x: ").append(128 * i).append(", width: 128}\n");
        write("plugins/VystormBoards/boards.yml", "boards:\n  hall:\n    x: 0\n    y: 66\n    z: 0\n    facing: south\n    refresh-seconds: 1\n    width: "
                + sources.length + "\n    elements:\n" + elements);
        return TestServer.start(dir, plugins);
    }

    /** The PNG bytes of each map of the board as the player sees it, in tile order. */
    List<byte[]> tiles(TestServer server, String player) throws IOException {
        // The greedy group runs to the last "]" and holds the map ids, separated by ", ".
        var maps = Pattern.compile("Maps: \\[(.*)]").matcher(server.run("boards info hall maps"));
        assertTrue(maps.find());
        List<byte[]> out = new ArrayList<>();
        for (String id : maps.group(1).split(", ")) {
            // Exports each map as this player sees it to tile<id>.png in the server folder and
            // reads the bytes back.
            server.run("map " + id + " " + player + " tile" + id + ".png");
            out.add(Files.readAllBytes(dir.resolve("tile" + id + ".png")));
        }
        return out;
    }

    /** Without the given plugin the source's tile shows the unavailable text, like a missing objective, not the empty text. */
    void assertUnavailableWithout(String plugin, String source, String emptySource) throws IOException {
        // A modifiable copy, so the shared list stays whole for other tests.
        var plugins = new ArrayList<>(TestServer.ALL);
        plugins.remove(plugin);
        dir = temp.resolve("without");
        // Tile 0 shows the source, tile 1 an objective that does not exist, and tile 2 a source
        // that is available but has no rows.
        try (var server = start(plugins, source, "objective:missing", emptySource)) {
            server.run("join Alex", "wait 60");
            var tiles = tiles(server, "Alex");
            assertArrayEquals(tiles.get(1), tiles.get(0));
            assertFalse(Arrays.equals(tiles.get(2), tiles.get(0)));
        }
    }

    @Test
    void topListsShowsTopTenAndResets() throws IOException {
        // Twelve rows, P1 to P12 with values 1 to 12, in Core's ranking file, so both the listing
        // and the top-ten cut can be checked.
        var rows = new StringBuilder("rankings:\n  test:coins:\n    label: Coins\n    owner: VystormMinigames\n    rows:\n");
        for (int i = 1; i <= 12; i++)
            rows.append("      - {player: ").append(new UUID(0, i)).append(", name: P").append(i).append(", value: ").append(i).append("}\n");
        write("plugins/VystormCore/rankings.yml", rows.toString());
        try (var server = start(TestServer.ALL, "stat:JUMP")) {
            server.run("join Alex op", "stat Alex JUMP 5", "wait 60");
            String list = server.run("boards top");
            // Sampled sources and other plugins' rankings are listed in separate sections. Note
            // the count is printed as "1 players".
            assertTrue(list.contains("Board rankings (1):\n- Jump (stat:JUMP): 1 players [/boards top stat:JUMP]"), list);
            assertTrue(list.contains("Rankings of other plugins (1):\n- Coins (test:coins) from VystormMinigames [/boards top test:coins]"), list);
            String top = server.run("boards top test:coins");
            // Sorted highest first, with only ten places shown: the list ends at P3 and has no
            // 11th line.
            assertTrue(top.startsWith("Coins (test:coins), 12 players:\n1. P12 12\n2. P11 11\n"), top);
            assertTrue(top.contains("10. P3 3") && !top.contains("11. "), top);
            // An objective source cannot be reset from here.
            assertTrue(server.run("boards top objective:kills reset").contains("cannot be reset here"));
            // Without confirm only a prompt comes back, so Alex's 5 still shows on the next line.
            assertTrue(server.run("run Alex boards top stat:JUMP reset")
                    .contains("[Alex] Reset the ranking stat:JUMP? [Confirm] [/boards top stat:JUMP reset confirm]"));
            assertTrue(server.run("boards top stat:JUMP").contains("1. Alex 5"));
            assertTrue(server.run("run Alex boards top stat:JUMP reset confirm").contains("[Alex] Ranking stat:JUMP reset."));
            assertTrue(server.run("boards top stat:JUMP").contains("Jump (stat:JUMP), 0 players:\nNo entries yet."));
        }
    }

    @Test
    void statSourcesSampleOnlinePlayersAndSeedSavedStatsOnce() throws IOException {
        // usercache.json gives names to the offline players whose saved stats are seeded.
        write("usercache.json", "[{\"name\":\"Carl\",\"uuid\":\"" + CARL + "\"},"
                + "{\"name\":\"Dora\",\"uuid\":\"22222222-2222-2222-2222-222222222222\"}]");
        write("world/stats/" + CARL + ".json", "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":321}}}");
        write("world/stats/22222222-2222-2222-2222-222222222222.json", "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":0}}}");
        try (var server = start(TestServer.ALL, "stat:JUMP")) {
            server.run("join Alex", "stat Alex JUMP 50", "wait 100");
            // Dora's saved value of 0 is not listed, so only Carl from the files and online Alex
            // appear.
            assertTrue(server.run("boards top stat:JUMP").contains("2 players:\n1. Carl 321\n2. Alex 50\n"));
            // Alex quits right after changing the stat, and the new 80 is kept without another
            // sample wait.
            server.run("stat Alex JUMP 80", "quit Alex");
            assertTrue(server.run("boards top stat:JUMP").contains("2. Alex 80"));
        }
        // Carl's file changes before a restart on the same folder. The output still shows 321 and
        // no message about reading saved statistics, so seeding ran only once.
        write("world/stats/" + CARL + ".json", "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":999}}}");
        try (var server = TestServer.start(dir)) {
            String out = server.run("wait 100", "boards top stat:JUMP");
            assertTrue(out.contains("1. Carl 321\n2. Alex 80") && !out.contains("read saved statistics"), out);
        }
    }

    @Test
    void placeholderSourcesReadThroughPlaceholderApi() throws IOException {
        try (var server = start(TestServer.ALL, "placeholder:%statistic_jump%")) {
            server.run("join Alex", "stat Alex JUMP 50", "wait 60");
            assertTrue(server.run("boards top placeholder:%statistic_jump%")
                    .contains("Statistic jump (placeholder:%statistic_jump%), 1 players:\n1. Alex 50"));
        }
        // minigames:none stays available but empty while PlaceholderAPI is removed.
        assertUnavailableWithout("PlaceholderAPI", "placeholder:%statistic_jump%", "minigames:none");
    }

    @Test
    void objectiveSourcesReadTheMainScoreboard() throws IOException {
        try (var server = start(TestServer.ALL, "objective:kills")) {
            // Entries whose names start with "#" are left out of the ranking.
            server.run("score kills Alex 7", "score kills Bob 3", "score kills #hidden 99");
            assertTrue(server.run("boards top objective:kills").contains("Kills (objective:kills), 2 players:\n1. Alex 7\n2. Bob 3\n"));
            // The wait gives the board's refresh time to pick up Bob's new score.
            server.run("score kills Bob 12", "wait 25");
            assertTrue(server.run("boards top objective:kills").contains("1. Bob 12\n2. Alex 7\n"));
        }
    }

    @Test
    void minigamesSourcesReadTheLeaderboardService() throws IOException {
        write("plugins/VystormMinigames/leaderboards.yml", "sources:\n  parkour:\n"
                + "    - {player: " + CARL + ", name: Carl, value: 7}\n"
                + "    - {player: 33333333-3333-3333-3333-333333333333, name: Emil, value: 9}\n");
        try (var server = start(TestServer.ALL, "minigames:parkour")) {
            // Minigames sources rank lowest first unless the board says otherwise.
            assertTrue(server.run("wait 60", "boards top minigames:parkour").contains("2 players:\n1. Carl 7\n2. Emil 9\n"));
        }
        // A placeholder that gives nothing serves as the empty source.
        assertUnavailableWithout("VystormMinigames", "minigames:parkour", "placeholder:%nothing%");
    }

    @Test
    void rankingSourcesReadWhatPluginsDeclareInCore() throws IOException {
        // Alex's offline-mode UUID, so the row stored as OldName is shown with the name Alex when
        // he is online.
        String alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString();
        write("plugins/VystormCore/rankings.yml", "rankings:\n  test:coins:\n    label: Coins\n    format: decimal\n    rows:\n"
                + "      - {player: " + CARL + ", name: Carl, value: 12.5}\n      - {player: " + new UUID(0, 2) + ", name: Dora, value: 40}\n"
                + "      - {player: " + alex + ", name: OldName, value: 20}\n");
        // test:gone is not declared in Core, and its tile must match the missing objective.
        // test:coins has rows, so its tile differs.
        try (var server = start(TestServer.ALL, "test:coins", "objective:missing", "test:gone")) {
            server.run("join Alex", "wait 60");
            // Format decimal shows two decimals, and the rows are ranked highest first.
            assertTrue(server.run("boards top test:coins").contains("Coins (test:coins), 3 players:\n1. Dora 40.00\n2. Alex 20.00\n3. Carl 12.50\n"));
            var tiles = tiles(server, "Alex");
            assertArrayEquals(tiles.get(1), tiles.get(2));
            assertFalse(Arrays.equals(tiles.get(0), tiles.get(2)));
        }
    }

    @Test
    void rankingMenusShowPlaces() throws IOException {
        try (var server = start(TestServer.ALL, "objective:kills")) {
            server.run("join Alex op", "join Bob", "score kills Alex 7", "score kills Bob 3", "wait 25");
            // The ranking menus come from the plugin's vmenu entries.
            assertTrue(server.run("run Alex vmenu").contains("[Alex]  My rankings (GOLD_INGOT) [/vmenu my-rankings]"));
            String mine = server.run("run Alex vmenu my-rankings");
            assertTrue(mine.contains("dialog: Rankings of Alex") && mine.contains("Kills: #1 (7)"), mine);
            String menu = server.run("run Alex vmenu Bob");
            assertTrue(menu.contains("Rankings of Bob [/vmenu Bob rankings]") && menu.contains("Kills: #2 (3)"), menu);
            assertTrue(server.run("run Alex vmenu Bob rankings", "wait 2").contains("[Alex] dialog: Rankings of Bob"));
            // Without the rankings permission, the My rankings entry disappears from the player's
            // menu.
            server.run("perm Bob vystormboards.rankings false");
            assertFalse(server.run("run Bob vmenu").contains("My rankings"));
        }
    }
}
