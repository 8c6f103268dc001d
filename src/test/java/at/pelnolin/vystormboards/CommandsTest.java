/*
 * Drives the /boards and /vboards commands through a TestServer, as an opped player named Alex and
 * as the console. It checks chat lines, boards.yml and the item frames in the world. Each test
 * writes config.yml before the server starts and builds the same stone wall at z 0. Commands such
 * as "run Alex ..." and "press Alex N" act as the player and answer with "[Alex]" lines, while
 * bare commands run from the console. Render mode is switched between packet walls and real frames
 * by rewriting config.yml and running "boards reload".
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.meta.MapMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The board commands as an admin and the console give them: create, list, info, remove, menus, completion, frames. */
class CommandsTest {
    @TempDir Path dir;

    /** A server whose plugin starts with this config.yml; a stone wall at z 0 faces south. */
    private TestServer start(String config) throws IOException {
        // The data folder must exist before config.yml can be written into it.
        Files.createDirectories(dir.resolve("plugins/VystormBoards"));
        Files.writeString(dir.resolve("plugins/VystormBoards/config.yml"), config);
        TestServer server = TestServer.start(dir);
        // One solid wall from x -30 to 30 and y 60 to 70; every board in these tests hangs in
        // front of it at z 1.
        server.run("fill -30 60 0 30 70 0 stone");
        return server;
    }

    /** The board frames in the world as "x y z map-id", an empty frame with map -1. */
    private static List<String> frames() {
        // Sorting the strings keeps the order fixed, so whole lists can be compared.
        return Bukkit.getWorld("world").getEntitiesByClass(ItemFrame.class).stream().map(frame -> {
            var at = frame.getLocation();
            // A frame holding no map, or a map item without a view, counts as -1.
            int map = frame.getItem().getItemMeta() instanceof MapMeta meta && meta.hasMapView()
                    ? meta.getMapView().getId() : -1;
            return at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + map;
        }).sorted().toList();
    }

    @Test
    void createShowsPacketWallOrHangsFramesAndRefusesBadInput() throws IOException {
        try (TestServer server = start("")) {
            // With an empty config no frames are hung: "walls" reports a packet wall at world 0 66
            // 1 and writes its picture as world_0_66_1.png. The player form takes its place and
            // facing from the wall Alex looks at.
            String out = server.run("join Alex op", "look Alex 0.5 65 3.5 180 0",
                    "run Alex boards create hall 2 2", "wait 2", "walls Alex " + dir.resolve("walls"));
            assertTrue(out.contains("[Alex] Board hall (2x2) created."), out);
            assertTrue(out.contains("[Alex] wall world 0 66 1 2x2"), out);
            assertTrue(Files.isRegularFile(dir.resolve("walls/world_0_66_1.png")));
            // boards.yml keeps each board under boards, with keys indented by four spaces and the
            // facing in upper case.
            assertTrue(server.read("boards.yml").contains(String.join("\n    ", "  hall:", "world: world", "x: 0",
                    "y: 66", "z: 1", "facing: SOUTH", "width: 2", "height: 2")), server.read("boards.yml"));
            // Thirteen commands give twelve lines, because the second look prints nothing. The
            // player forms try a bad name, an existing name in another case, a zero width, a
            // height that is no number and a 2x2 overlapping hall, then a create while looking
            // away from the wall. The console forms lack a place, lack a facing, hold a bad
            // number, face up, stand off the wall at z 5 and overlap hall at x 1.
            out = server.run("run Alex boards create Hall! 1 1", "run Alex boards create HALL 1 1",
                    "run Alex boards create two 0 1", "run Alex boards create two 1 x",
                    "run Alex boards create two 2 2", "look Alex 0.5 65 3.5 0 0", "run Alex boards create two 1 1",
                    "boards create two 1 1", "boards create two 1 1 world 5 66 0", "boards create two 1 x world 5 66 0 south",
                    "boards create two 1 1 world 5 66 0 up", "boards create two 1 1 world 5 66 5 south",
                    "boards create two 1 1 world 1 66 0 south");
            assertEquals(List.of("[Alex] Board names use 1 to 32 characters: a-z, 0-9, _ and -.",
                    "[Alex] A board named hall already exists.",
                    "[Alex] Width and height must be between 1 and 16.",
                    "[Alex] Usage: /boards create NAME WIDTH HEIGHT (look at a wall)",
                    "[Alex] That spot overlaps the board hall.",
                    "[Alex] Look at the side of a wall block.",
                    "Usage: /boards create NAME WIDTH HEIGHT WORLD X Y Z FACING",
                    "Usage: /boards create NAME WIDTH HEIGHT WORLD X Y Z FACING",
                    "Usage: /boards create NAME WIDTH HEIGHT WORLD X Y Z FACING",
                    "Look at the side of a wall block.",
                    "No room for the board at 5 66 6: it needs free space in front of a solid wall.",
                    "That spot overlaps the board hall."), out.lines().toList());

            // In entities mode real frames are hung. The 1x2 board side takes 5 66 1 and the row
            // below at 5 65 1, holding maps 4 and 5.
            Files.writeString(server.data("config.yml"), "render-mode: entities\n");
            out = server.run("boards reload", "boards create side 1 2 world 5 66 0 south");
            assertTrue(out.contains("Board side (1x2) created."), out);
            assertTrue(frames().containsAll(List.of("5 66 1 4", "5 65 1 5")), frames().toString());
        }
    }

    @Test
    void listAndInfoDescribeTheBoards() throws IOException {
        try (TestServer server = start("render-mode: entities\n")) {
            // Built against the wall at z 0 facing south, the board sits at z 1, which list and
            // info report.
            server.run("boards create hall 2 1 world 0 66 0 south");
            // "HALL maps" finds the board whatever the case and lists its map ids instead of their
            // count; a fresh board already holds four elements.
            String out = server.run("boards list", "boards info hall", "boards info HALL maps", "boards info nope");
            assertEquals(List.of("Boards (1):", "- hall 2x1 at world 0 66 1",
                    "Board hall: 2x1 maps, 256×128 pixels, at world 0 66 1 SOUTH. Elements: 4, pages: 0, "
                            + "click areas: 0, picture per player. Maps: 2",
                    "Board hall: 2x1 maps, 256×128 pixels, at world 0 66 1 SOUTH. Elements: 4, pages: 0, "
                            + "click areas: 0, picture per player. Maps: [0, 1]",
                    "There is no board named nope."), out.lines().toList());
        }
    }

    @Test
    void removeAsksPlayersAndAppliesConsoleAtOnce() throws IOException {
        try (TestServer server = start("render-mode: entities\n")) {
            // Hall takes maps 0 and 1, and side takes map 2.
            server.run("join Alex op", "boards create hall 2 1 world 0 66 0 south",
                    "boards create side 1 1 world 5 66 0 south");
            // A player's remove only asks a question, so boards.yml still holds hall until button
            // 1 confirms it.
            String out = server.run("run Alex boards remove hall");
            assertTrue(out.contains("[Alex]   Remove the board hall at world 0 66 1?"), out);
            assertTrue(server.read("boards.yml").contains("hall:"));
            out = server.run("press Alex 1");
            // Confirming takes down both of hall's frames and leaves side's frame with map 2.
            assertTrue(out.contains("[Alex] Board hall removed (2 frames taken down)."), out);
            assertFalse(server.read("boards.yml").contains("hall:"));
            assertEquals(List.of("5 66 1 2"), frames());
            // From the console the removal happens without a question, and with no boards left the
            // file keeps an empty boards mapping.
            out = server.run("boards remove side");
            assertTrue(out.contains("Board side removed (1 frames taken down)."), out);
            assertEquals(List.of(), frames());
            assertTrue(server.read("boards.yml").contains("boards: {}"), server.read("boards.yml"));
        }
    }

    @Test
    void menuResumesTheEditorAndPickerPagesSearchesAndOffersNewBoard() throws IOException {
        try (TestServer server = start("")) {
            // Makes a1 to a6 and b7, each one block wide and two blocks apart from x -18 to -6.
            for (int i = 1; i <= 7; i++) {
                server.run("boards create " + (i < 7 ? "a" : "b") + i + " 1 1 world " + (2 * i - 20) + " 66 0 south");
            }
            server.run("join Alex op");
            // The picker shows six boards a page, then Search, New board and Later, so b7 waits on
            // the second page.
            String out = server.run("run Alex vboards");
            assertTrue(out.contains("[Alex]   button 6: Edit a6\n[Alex]   button 7: Search\n"
                    + "[Alex]   button 8: New board\n[Alex]   button 9: Later"), out);
            assertFalse(out.contains("b7"), out);
            // Later (button 9) moves to the second page, whose buttons are numbered from 1 again
            // and end with Earlier.
            out = server.run("press Alex 9");
            assertTrue(out.contains("[Alex]   button 1: Edit b7\n[Alex]   button 2: Search\n"
                    + "[Alex]   button 3: New board\n[Alex]   button 4: Earlier"), out);
            // Searching for "B" leaves only b7, on a single page with no Earlier or Later button.
            out = server.run("press Alex 2", "press Alex 1 value=B");
            assertTrue(out.endsWith("[Alex]   button 1: Edit b7\n[Alex]   button 2: Search\n"
                    + "[Alex]   button 3: New board\n"), out);
            assertTrue(server.run("press Alex 3").contains("[Alex] panel new-board: New board"));
            server.run("close Alex");
            // After the picker is closed, /boards opens it again at its first page. Once the
            // editor for a1 has been opened and closed, /boards reopens that editor instead.
            assertTrue(server.run("run Alex boards").contains("[Alex]   button 1: Edit a1"));
            assertTrue(server.run("press Alex 1").contains("[Alex] panel editor: Board editor | a1"));
            server.run("close Alex");
            assertTrue(server.run("run Alex boards").contains("[Alex] panel editor: Board editor | a1"));
        }
    }

    @Test
    void tabCompletesNamesPollsBooksEntriesSourcesAndCoordinates() throws IOException {
        try (TestServer server = start("")) {
            // Hall spans two maps: the vote area covers the left 64 pixels, and the guestbook area
            // starts at pixel x 128, the second tile.
            Files.writeString(server.data("boards.yml"), """
                    boards:
                      hall: {world: world, x: 0, y: 66, z: 1, facing: south, width: 2, height: 1,
                        elements: [{type: top, source: 'stat:jump'}],
                        clicks: [{vote: 'color:red', width: 64}, {guestbook: visitors, x: 128}]}
                    """);
            // Alex stands before the right-hand tile and uses it to open the visitors guestbook,
            // then writes "hello". The guestbook listing prints a remove command, and the regex
            // pulls out the entry's UUID from it.
            String id = server.run("boards reload", "join Alex op", "look Alex 1.5 64.5 3.5 180 0", "wait 2", "use Alex",
                    "press Alex 1 value=hello", "boards guestbook visitors")
                    .replaceAll("(?s).*visitors remove ([0-9a-f-]{36}).*", "$1");
            // Expected in order: board names, then the poll name before the colon of color:red for
            // poll and deadline. Then come the book name, the entry id after the book name given
            // in another case, and the top source. Last are Alex's block coordinates 1, 64 and 3
            // and the list of facings.
            String out = server.run("tab Alex /boards info ", "tab Alex /boards remove h", "tab Alex /boards poll ",
                    "tab Alex /boards deadline ", "tab Alex /boards guestbook ", "tab Alex /boards guestbook Visitors remove ",
                    "tab Alex /boards top ", "tab Alex /boards create x 1 1 world ", "tab Alex /boards create x 1 1 world 1 ",
                    "tab Alex /boards create x 1 1 world 1 64 ", "tab Alex /boards create x 1 1 world 1 64 3 ");
            // Each completion arrives as one line; the "[Alex] (tab) " prefix is cut off before
            // comparing.
            assertEquals(List.of("hall", "hall", "color", "color", "visitors", id, "stat:jump", "1", "64", "3",
                    "north, east, south, west"), out.lines().map(line -> line.substring("[Alex] (tab) ".length())).toList());
        }
    }

    @Test
    void boardFramesAreProtectedRestoredAndRemoved() throws IOException {
        try (TestServer server = start("render-mode: entities\n")) {
            // Hall at x 0 lies in chunk 0 and old at x 20 in chunk 1 (20 / 16 = 1), which the
            // chunk commands below rely on.
            server.run("join Alex", "look Alex 0.5 64.5 3.5 180 0", "boards create hall 1 1 world 0 66 0 south",
                    "boards create old 1 1 world 20 66 0 south");
            // A protected frame keeps its map against hits even when another plugin unfixed it.
            ItemFrame frame = Bukkit.getWorld("world").getEntitiesByClass(ItemFrame.class).stream()
                    .filter(found -> found.getLocation().getBlockX() == 0).findFirst().orElseThrow();
            // Stands in for another plugin loosening the frame.
            frame.setFixed(false);
            frame.setInvulnerable(false);
            server.run("hit Alex");
            // Both frames still hold maps 0 and 1 after the hit.
            assertEquals(List.of("0 66 1 0", "20 66 1 1"), frames());

            // Without protection the frame is knocked empty and broken; a reload hangs it again.
            Files.writeString(server.data("config.yml"), "render-mode: entities\nframe-protection:\n  enabled: false\n");
            server.run("boards reload", "hit Alex");
            assertEquals(List.of("0 66 1 -1", "20 66 1 1"), frames());
            server.run("hit Alex");
            assertEquals(List.of("20 66 1 1"), frames());
            server.run("boards reload");
            assertEquals(List.of("0 66 1 0", "20 66 1 1"), frames());

            // A frame broken in a chunk that is unloaded during the reload comes back when the chunk loads.
            server.run("hit Alex", "hit Alex", "chunk unload 0 0", "boards reload", "chunk load 0 0", "wait 2");
            assertEquals(List.of("0 66 1 0", "20 66 1 1"), frames());

            // Packet mode takes the frames of a chunk down as it loads; frames of a board no longer saved go.
            Files.writeString(server.data("config.yml"), "render-mode: packets\n");
            server.run("chunk unload 0 0", "boards reload", "chunk load 0 0", "wait 2");
            assertEquals(List.of(), frames());
            Files.writeString(server.data("config.yml"), "render-mode: entities\n");
            server.run("boards reload");
            assertEquals(List.of("0 66 1 0", "20 66 1 1"), frames());
            // Cuts everything from "  old:" to the end of the file, which leaves hall in place
            // because old is written after it.
            Files.writeString(server.data("boards.yml"), server.read("boards.yml").replaceAll("(?s)  old:.*", ""));
            server.run("chunk unload 1 0", "boards reload", "chunk load 1 0");
            // Old's frame is taken down as chunk 1 loads, and hall's stays.
            assertEquals(List.of("0 66 1 0"), frames());
        }
    }
}
