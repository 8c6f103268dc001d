/*
 * Each test gets a fresh server in its own temporary folder through TestServer, drives it with
 * console lines, and checks both the printed text and the files left in the plugin's data folder.
 * Files are seeded with put or Files.writeString before start, because the plugin reads them while
 * it enables. run returns only what its own lines printed, while server.output() holds the whole
 * log since start; messages logged during enable are only in the latter. Some checks read files
 * after the try block, so they see what the plugin had written by the time the server stopped.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, lite mode, reload, render, confirm, Core integration and the data files, as a server runs them. */
class StartTest {
    /**
     * Key under which the player who joins as Alex is expected in polls.yml and cooldowns.yml; the
     * enable test seeds a vote under it.
     */
    static final String ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";
    /**
     * Console line that builds a stone wall at z 0 from x -2 to 3 and y 64 to 67, behind boards
     * placed at z 1 facing south.
     */
    static final String WALL = "fill -2 64 0 3 67 0 STONE";

    /**
     * JUnit makes a new empty folder for each test, so data files never carry over from one test
     * to another.
     */
    @TempDir Path dir;

    /** Writes a file of the plugin's data folder before the server starts. */
    void put(String file, String text) throws IOException {
        // Same path that TestServer.data resolves, so files seeded here are the ones the server
        // later reads and rewrites.
        Path path = dir.resolve("plugins/VystormBoards/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void enable() throws IOException {
        // One seeded vote in poll fav, so the vote placeholder below has 1 to report and the close
        // command has a poll to act on.
        put("polls.yml", "polls:\n  fav:\n    votes:\n      " + ALEX + ": red\n");
        try (var server = TestServer.start(dir)) {
            assertTrue(Files.isRegularFile(server.data("config.yml")));
            assertTrue(Files.isRegularFile(server.data("boards.yml")));
            assertTrue(Files.isRegularFile(server.data("images/vystorm-logo.png")));
            assertTrue(server.run("boards").contains("Boards (0):"));
            assertTrue(server.run("vboards").contains("Boards (0):"));
            // The parse line should print 1 for the seeded vote and 0 for the board count, which
            // the first check looks for between newlines.
            String out = server.run("join Alex op", "vcore parse Alex %boards_votes_fav% %boards_board_count%",
                    "vadmin", "vsettings VystormBoards", "run Alex vmenu");
            assertTrue(out.contains("\n1 0\n"), out);
            assertTrue(out.contains("Boards (VystormBoards) Boards [/vadmin boards]"), out);
            assertTrue(out.contains("polls.enabled Polls: true"), out);
            assertTrue(out.contains("[Alex]  VystormBoards tutorial"), out);
            server.run("boards poll fav close");
        }
        // Read after close: closing fav through the command must have reached polls.yml by the
        // time the server stopped.
        assertTrue(Files.readString(dir.resolve("plugins/VystormBoards/polls.yml")).contains("closed: true"));
    }

    @Test
    void oldCore() throws IOException {
        // Builds the Core jar by hand and only changes its plugin.yml version from 0.67.0 to
        // 0.64.0, which is below the 0.65.0 the plugin requires.
        Path classes = Path.of("../stubs/core/target/classes");
        Files.createDirectories(dir.resolve("plugins"));
        try (var out = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/VystormCore.jar")));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names need forward slashes, so Windows separators are swapped.
                String name = classes.relativize(file).toString().replace('\\', '/');
                out.putNextEntry(new JarEntry(name));
                // Only plugin.yml is rewritten; all other files are copied byte for byte.
                out.write(name.equals("plugin.yml")
                        ? Files.readString(file).replace("version: 0.67.0", "version: 0.64.0").getBytes()
                        : Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        // Starting with only VystormBoards keeps TestServer from writing its own
        // plugins/VystormCore.jar over the one built above.
        try (var server = TestServer.start(dir, List.of("VystormBoards"))) {
            assertTrue(server.output().contains(
                    "[SEVERE] [VystormBoards] Vystorm Core 0.65.0 or newer is required; please update Core first."));
            assertTrue(server.output().contains("Disabling VystormBoards"));
            // The plugin disabled itself, so its command is never registered.
            assertTrue(server.run("boards list").contains("Unknown command"));
        }
    }

    @Test
    void liteMode() throws IOException {
        // One board listing map 0 is seeded, and no other plugin is loaded; the log must report
        // Lite mode and one item frame hung again.
        put("boards.yml", "boards:\n  hall:\n    x: 0\n    y: 66\n    z: 1\n    facing: south\n"
                + "    background: '#c83232'\n    maps: [0]\n");
        // Map 0 was made in an earlier run of the world.
        Files.createDirectories(dir.resolve("world"));
        Files.writeString(dir.resolve("world/maps.txt"), "1");
        try (var server = TestServer.start(dir, List.of("VystormBoards"))) {
            assertTrue(server.output().contains("Running in Lite mode"));
            assertTrue(server.output().contains("Board 'hall': hung 1 item frames again"), server.output());
            // The player sneaks while holding map 2 and uses the frame at 2 66 1. Map 1 is then
            // saved before Bob joins and again after, and map 0 is saved once.
            server.run(WALL, "frame 2 66 1 south", "join Alex op", "look Alex 2.5 65 3.5 180 0", "hold Alex MAP 2",
                    "sneak Alex true", "use Alex", "map 1 Alex online1.png", "join Bob", "map 1 Alex online2.png",
                    "map 0 Alex saved.png");
            BufferedImage one = ImageIO.read(dir.resolve("online1.png").toFile());
            BufferedImage two = ImageIO.read(dir.resolve("online2.png").toFile());
            boolean drawn = false, changed = false;
            // The strip x 8 to 79, y 64 to 71 must hold some drawn pixel, and it must differ
            // between the two saves taken at different player counts.
            for (int y = 64; y < 72; y++) {
                for (int x = 8; x < 80; x++) {
                    drawn |= one.getRGB(x, y) != 0;
                    changed |= one.getRGB(x, y) != two.getRGB(x, y);
                }
            }
            assertTrue(drawn && changed, "the count line shows and follows the players online");
            int background = ImageIO.read(dir.resolve("saved.png").toFile()).getRGB(2, 2);
            // The board background '#c83232' is red 200 and green 50, so red above 150 and green
            // below 90 at (2,2) allows for the map's nearest-colour match.
            assertTrue((background >> 16 & 0xff) > 150 && (background >> 8 & 0xff) < 90, "saved board drawn");
        }
    }

    @Test
    void reload() throws IOException {
        try (var server = TestServer.start(dir)) {
            // Creates a 2 by 1 board, which the list later shows as lobby 2x1.
            server.run(WALL, "boards create lobby 2 1 world 0 66 0 south");
            String boards = server.read("boards.yml");
            // Turning width: 2 into width: [2 leaves an unclosed list. The reload must report the
            // line and keep the board it already had loaded.
            Files.writeString(server.data("boards.yml"), boards.replace("width: 2", "width: [2"));
            String out = server.run("boards reload", "boards list");
            assertTrue(out.contains("boards.yml could not be read: line "), out);
            assertTrue(out.contains("- lobby 2x1"), out);
            // boards.yml is restored before config.yml is broken, so each failing reload has one
            // broken file.
            Files.writeString(server.data("boards.yml"), boards);
            String config = server.read("config.yml");
            Files.writeString(server.data("config.yml"), config + "broken: [\n");
            out = server.run("boards reload", "boards list");
            assertTrue(out.contains("config.yml could not be read: line "), out);
            assertTrue(out.contains("- lobby 2x1"), out);
            Files.writeString(server.data("config.yml"), config);
            // With both files restored, the reload goes through and counts the one board.
            assertTrue(server.run("boards reload").contains("Reloaded 1 boards."));
        }
    }

    @Test
    void render() throws IOException {
        try (var server = TestServer.start(dir)) {
            String out = server.run(WALL, "boards create lobby 2 1 world 0 66 0 south", "join Alex",
                    "look Alex 0.5 65 3.5 180 0", "wait 3", "boards render");
            assertTrue(out.contains("Render mode: packets (configured: auto)"), out);
            assertTrue(out.contains("Walls 1, viewers 1, frames 2"), out);
            // With packet-mode.enabled turned off, auto resolves to entities and the walls line is
            // no longer printed.
            out = server.run("vsettings VystormBoards packet-mode.enabled false", "boards render");
            assertTrue(out.contains("Render mode: entities (configured: auto)"), out);
            assertFalse(out.contains("Walls"), out);
        }
    }

    @Test
    void confirm() throws IOException {
        try (var server = TestServer.start(dir)) {
            // From the console with nothing pending, confirm prints exactly the expiry line and
            // nothing more.
            assertEquals("This request has expired.\n", server.run("boards confirm"));
            // The same command run by a player must not answer with the expiry text.
            assertFalse(server.run("join Alex op", "run Alex boards confirm").contains("expired"));
        }
    }

    @Test
    void coreIntegration() throws IOException {
        try (var server = TestServer.start(dir)) {
            String out = server.run("join Alex op", "run Alex vadmin boards");
            assertTrue(out.contains("[Alex] dialog: Boards"), out);
            // The tutorial entry in vmenu has to follow tutorial.enabled both off and back on, and
            // its text must replace the no-tutorial fallback.
            out = server.run("vsettings VystormBoards tutorial.enabled false", "run Alex vmenu");
            assertFalse(out.contains("VystormBoards tutorial"), out);
            out = server.run("vsettings VystormBoards tutorial.enabled true", "run Alex vmenu", "run Alex vmenu tutorial");
            assertTrue(out.contains("VystormBoards tutorial"), out);
            assertTrue(out.contains("Open /vboards to pick, edit or make a board."), out);
            assertFalse(out.contains("no tutorial text"), out);
            // A settings change reloads the boards, so a board added to boards.yml meanwhile shows.
            Files.writeString(server.data("boards.yml"),
                    "boards:\n  hall:\n    x: 0\n    y: 66\n    z: 1\n    facing: south\n");
            // The hall board is written with no width or height, so it is expected to list as 1x1.
            out = server.run("vsettings VystormBoards defaults.glow false", "boards list");
            assertTrue(out.contains("- hall 1x1"), out);
        }
    }

    @Test
    void dataFiles() throws IOException {
        put("config.yml", "render-mode: entities\n");
        // Two click areas: the first 128 pixels vote red in fav, run boards list from the console
        // and set a 60 cooldown; from x 128 on, a click writes to the wall guestbook.
        put("boards.yml", """
                boards:
                  wall:
                    x: 0
                    y: 66
                    z: 1
                    facing: south
                    width: 2
                    elements:
                    - {type: top, source: 'stat:jump'}
                    clicks:
                    - {width: 128, vote: 'fav:red', command: 'boards list', as: console, cooldown: 60}
                    - {x: 128, guestbook: wall}
                """);
        // Both files hold unclosed lists. The plugin has to log the failure, keep running and
        // leave both files exactly as written.
        put("polls.yml", "polls: [\n");
        put("editor-previews.yml", "maps: [\n");
        try (var server = TestServer.start(dir)) {
            // Gives the player 7 jumps for the top element, clicks the left area and then the
            // right one, answers the guestbook prompt with Hello, and asks for an editor preview.
            String out = server.run(WALL, "join Alex op", "stat Alex JUMP 7", "look Alex 0.5 65 3.5 180 0", "use Alex",
                    "look Alex 1.5 65 3.5 180 0", "use Alex", "press Alex 1 value=Hello",
                    "run Alex boards edit wall", "act Alex preview", "wait 150");
            assertTrue(server.output().contains("[SEVERE] [VystormBoards] polls.yml could not be read"));
            assertTrue(server.output().contains("Preview map data retained; previews disabled"));
            assertTrue(out.contains("[Alex] That did not work"), out);
            // The unreadable files must come back unchanged, so the plugin must not have saved
            // over them.
            assertEquals("polls: [\n", server.read("polls.yml"));
            assertEquals("maps: [\n", server.read("editor-previews.yml"));
            assertTrue(server.read("guestbooks.yml").contains("text: Hello"));
            assertTrue(server.read("leaderboards.yml").contains("value: 7.0"));
            // A valid file with another player's blue vote is written in, so that the player's red
            // vote after the reload makes two votes.
            Files.writeString(server.data("polls.yml"), "polls:\n  fav:\n    votes:\n      00000000-0000-0000-0000-000000000001: blue\n");
            out = server.run("boards reload", "look Alex 0.5 65 3.5 180 0", "use Alex", "wait 110");
            assertTrue(out.contains("[Alex] You voted for red in fav."), out);
            assertTrue(server.read("polls.yml").contains(ALEX + ": red"));
            assertTrue(server.read("cooldowns.yml").contains(ALEX + ":"));
        }
        // Between the two starts the preview file becomes an empty map, so previews can work on
        // the second start.
        Files.writeString(dir.resolve("plugins/VystormBoards/editor-previews.yml"), "maps: {}\n");
        try (var server = TestServer.start(dir)) {
            // The second start checks what the first one saved: two votes, the Hello entry, the 7
            // jumps, a click that meets the stored cooldown, and a preview that works again.
            String out = server.run(WALL, "join Alex op", "boards poll fav", "boards guestbook wall", "boards top stat:jump",
                    "look Alex 0.5 65 3.5 180 0", "use Alex", "run Alex boards edit wall", "act Alex preview", "wait 2");
            assertTrue(out.contains("Poll fav: 2 votes"), out);
            assertTrue(out.contains("#1 Alex: Hello"), out);
            assertTrue(out.contains("1. Alex 7"), out);
            assertTrue(out.contains("[Alex] (action bar) Wait"), out);
            assertTrue(out.contains("[Alex] The preview is on your map."), out);
            assertTrue(server.read("editor-previews.yml").contains(ALEX + ":"));
        }
    }
}
