/*
 * Checks the rules boards are built on, mostly as plain calls that need no server: reading a board
 * section with Board.read, placing tiles and finding the looked-at pixel with Geometry, and paging
 * the menu with BoardsPlugin.MenuPage. The create checks instead start a TestServer in the
 * temporary folder. They then call the running plugin's private methods by reflection through
 * check, which turns each answer into "key [values]" text.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules boards rest on: reading a layout, tiles and pixels on a wall, the checks before creating, menu pages. */
class BoardRulesTest {
    /**
     * Server folder for the create checks.
     */
    @TempDir Path dir;

    /**
     * Parses the YAML text and reads it as the board "b", which is why error messages begin with
     * "b.".
     */
    private static Board read(String yaml) throws InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return Board.read("b", config);
    }

    @Test
    void readParsesFacingSizeClicksPagesAndElements() throws InvalidConfigurationException {
        // Most values are out of range or malformed on purpose. Width 40 is cut to 16, height 0 is
        // raised to 1 and refresh-seconds 0 is read as 20 ticks. BAR becomes a Progress element
        // and only two of the three pages survive. Align middle reads as LEFT, the padded
        // permission comes back trimmed, the padded NEXT and Book come back trimmed and
        // lowercased, and cooldown 999999 is capped at 86400.
        Board board = read("""
                facing: east
                width: 40
                height: 0
                refresh-seconds: 0
                background: gold
                elements:
                - {type: BAR, value: '{online}'}
                - {text: hi, align: middle, permission: ' vip '}
                pages: [[{type: rect}], notapage, []]
                clicks:
                - {as: CONSOLE, page: -2, cooldown: 999999, navigate: ' NEXT ', guestbook: ' Book '}
                """);
        // East gives facingX 1 and facingZ 0, and the colour name gold reads as 0xffaa00.
        assertEquals(List.of(1, 0, 16, 1, 20, 0xffaa00), List.of(board.facingX, board.facingZ, board.width,
                board.height, board.refreshTicks, board.background));
        assertInstanceOf(Board.Progress.class, board.elements.get(0));
        var gated = assertInstanceOf(Board.Gated.class, board.elements.get(1));
        assertEquals("vip", gated.permission());
        assertEquals(Board.Align.LEFT, ((Board.Text) gated.element()).align());
        assertEquals(2, board.pages.size());
        assertInstanceOf(Board.Rect.class, board.pages.get(0).get(0));
        assertEquals(new Board.Click(0, 0, 128, 128, "", true, "", 0, "", 86400, "", "next", "book"), board.clicks.get(0));
        // The short form "#fff" is not taken, so the background stays 0x252a33; facing names match
        // in any case, and north gives facingZ -1.
        assertEquals(0x252a33, read("facing: NORTH\nbackground: '#fff'").background);
        assertEquals(-1, read("facing: North").facingZ);
        var wrong = assertThrows(IllegalArgumentException.class, () -> read("facing: up"));
        // The message names the key under the board, the value in upper case and the allowed
        // facings.
        assertEquals("b.facing: UP (north, east, south, west)", wrong.getMessage());
        // An element type it does not know fails the whole read.
        assertThrows(IllegalArgumentException.class, () -> read("elements: [{type: circle}]"));
    }

    @Test
    void tilesAndTileAtAgreeOnEveryFacing() {
        // right turns a facing into the step along which tile columns run, the viewer's right. A
        // south-facing board (0, 1) runs east (1, 0) and a north one runs west. An east one runs
        // toward -z and a west one toward +z.
        assertArrayEquals(new int[] {1, 0}, Geometry.right(0, 1));
        assertArrayEquals(new int[] {-1, 0}, Geometry.right(0, -1));
        assertArrayEquals(new int[] {0, -1}, Geometry.right(1, 0));
        assertArrayEquals(new int[] {0, 1}, Geometry.right(-1, 0));
        // Facing north, right is (-1, 0), so tile column 2 lands at x 10 - 2 = 8 and row 1 one
        // block down at y 69, with z unchanged.
        assertArrayEquals(new int[] {8, 69, 5}, Geometry.tile(10, 70, 5, 0, -1, 2, 1));
        for (int[] facing : new int[][] {{0, 1}, {0, -1}, {1, 0}, {-1, 0}}) {
            // A 3x2 board at the same origin for each of the four facings, so tileAt must invert
            // tile on all of them.
            Board board = new Board("b", "world", 10, 70, 5, facing[0], facing[1], 3, 2, true, 0, 20,
                    List.of(), List.of(), List.of());
            for (int ty = 0; ty < 2; ty++) {
                for (int tx = 0; tx < 3; tx++) {
                    int[] at = Geometry.tile(10, 70, 5, facing[0], facing[1], tx, ty);
                    // Tiles are numbered row by row as ty * 3 + tx, and the block one step in
                    // front of each tile is not part of the board.
                    assertEquals(ty * 3 + tx, board.tileAt(at[0], at[1], at[2]));
                    assertEquals(-1, board.tileAt(at[0] + facing[0], at[1], at[2] + facing[1]));
                }
            }
            int[] right = Geometry.right(facing[0], facing[1]);
            // Just left of column 0, just past column 2, one above the top row (71) and one below
            // the bottom row (70 - 2 = 68) all answer -1.
            assertEquals(-1, board.tileAt(10 - right[0], 70, 5 - right[1]));
            assertEquals(-1, board.tileAt(10 + 3 * right[0], 70, 5 + 3 * right[1]));
            assertEquals(-1, board.tileAt(10, 71, 5));
            assertEquals(-1, board.tileAt(10, 68, 5));
        }
    }

    @Test
    void pixelFindsWhereALookRayMeetsTheMaps() {
        // A 2x1 board at 0 66 1 facing south: its maps lie in the plane z 1.0625, x 0 to 2, y 66 to 67.
        assertArrayEquals(new int[] {32, 64}, Geometry.pixel(0, 66, 1, 0, 1, 2, 1,
                new double[] {0.25, 66.5, 4}, new double[] {0, 0, -1}));
        // The first ray meets the plane at x 0.25, y 66.5, giving column 0.25 * 128 = 32 and row
        // (67 - 66.5) * 128 = 64 from the top edge. This ray meets x 1.5, y 66.75 on the second
        // tile, giving 1.5 * 128 = 192 and (67 - 66.75) * 128 = 32.
        assertArrayEquals(new int[] {192, 32}, Geometry.pixel(0, 66, 1, 0, 1, 2, 1,
                new double[] {1.5, 66.75, 4}, new double[] {0, 0, -1}));
        // Facing east at 5 66 0: pixel x runs toward -z from the block's far z edge.
        assertArrayEquals(new int[] {96, 64}, Geometry.pixel(5, 66, 0, 1, 0, 1, 1,
                new double[] {8, 66.5, 0.25}, new double[] {-1, 0, 0}));
        // In the east case pixel x is (1 - 0.25) * 128 = 96. Below, a ray heading +z moves away
        // from the plane, and an eye at z 0.5 sits behind it. x 2.5 is past the 2-wide board and y
        // 67.5 is above its top, so each gives null.
        assertNull(Geometry.pixel(0, 66, 1, 0, 1, 2, 1, new double[] {0.5, 66.5, 4}, new double[] {0, 0, 1}));
        assertNull(Geometry.pixel(0, 66, 1, 0, 1, 2, 1, new double[] {0.5, 66.5, 0.5}, new double[] {0, 0, -1}));
        assertNull(Geometry.pixel(0, 66, 1, 0, 1, 2, 1, new double[] {2.5, 66.5, 4}, new double[] {0, 0, -1}));
        assertNull(Geometry.pixel(0, 66, 1, 0, 1, 2, 1, new double[] {0.5, 67.5, 4}, new double[] {0, 0, -1}));
    }

    /** The live plugin's answer as "key [values]", or null; its classes come from the plugin's own loader. */
    private static String check(String method, Object... args) throws ReflectiveOperationException {
        Object bootstrap = Bukkit.getPluginManager().getPlugin("VystormBoards");
        Object plugin = bootstrap.getClass().getMethod("fullPlugin").invoke(bootstrap);
        // The method is matched by name alone, so the first declared method of that name is
        // called, and args must fit its parameters or invoke throws.
        Method call = Arrays.stream(plugin.getClass().getDeclaredMethods())
                .filter(found -> found.getName().equals(method)).findFirst().orElseThrow();
        call.setAccessible(true);
        Object outcome = call.invoke(plugin, args);
        // A null outcome means the check found no problem.
        if (outcome == null) return null;
        Method key = outcome.getClass().getDeclaredMethod("key");
        Method values = outcome.getClass().getDeclaredMethod("values");
        key.setAccessible(true);
        values.setAccessible(true);
        // Renders for example "exists [name, hall]".
        return key.invoke(outcome) + " " + Arrays.toString((Object[]) values.invoke(outcome));
    }

    @Test
    void createChecksRefuseBadNamesSizesAndBlockedWalls() throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            // The wall spans x -5 to 5 and y 60 to 70 at z 0. Hall covers x 0 and 1 and y 66 and
            // 65 in front of it at z 1, and a lone frame hangs at 4 66 1.
            server.run("fill -5 60 0 5 70 0 stone", "boards create hall 2 2 world 0 66 0 south",
                    "frame 4 66 1 south");
            // Appends a board straight to boards.yml with no reload. The indented line joins the
            // boards section because that section ends the file. The name check still reports it
            // as lowercase "kept", so names are compared without regard to case.
            Files.writeString(server.data("boards.yml"), server.read("boards.yml") + "  Kept: {}\n");
            // Upper case and 33 characters break the name rule, and 0 and 17 are outside the
            // sizes; a name with -, _ and digits at 16x16 passes.
            assertEquals("bad-name []", check("newBoardProblem", "Hall", 1, 1));
            assertEquals("bad-name []", check("newBoardProblem", "x".repeat(33), 1, 1));
            assertEquals("exists [name, hall]", check("newBoardProblem", "hall", 1, 1));
            assertEquals("exists [name, kept]", check("newBoardProblem", "kept", 1, 1));
            assertEquals("bad-size []", check("newBoardProblem", "new", 0, 1));
            assertEquals("bad-size []", check("newBoardProblem", "new", 1, 17));
            assertNull(check("newBoardProblem", "new-board_2", 16, 16));

            World world = Bukkit.getWorld("world");
            // A missing block and the UP and SOUTH_EAST faces are all refused as not a wall side.
            assertEquals("look-at-wall []", check("room", null, BlockFace.SOUTH, 1, 1));
            assertEquals("look-at-wall []", check("room", world.getBlockAt(2, 66, 0), BlockFace.UP, 1, 1));
            assertEquals("look-at-wall []", check("room", world.getBlockAt(2, 66, 0), BlockFace.SOUTH_EAST, 1, 1));
            // Two wide from x -1 covers x -1 and 0, and x 0 belongs to hall.
            assertEquals("board-overlap [name, hall]", check("room", world.getBlockAt(-1, 66, 0), BlockFace.SOUTH, 2, 1));
            // Three wide from x 2 reaches x 4, where the frame already hangs at 4 66 1.
            assertEquals("no-room [x, 4, y, 66, z, 1]", check("room", world.getBlockAt(2, 66, 0), BlockFace.SOUTH, 3, 1));
            // Eight tall from y 66 reaches y 59, below the wall's lowest block at 60, so no wall
            // stands behind that row.
            assertEquals("no-room [x, 5, y, 59, z, 1]", check("room", world.getBlockAt(5, 66, 0), BlockFace.SOUTH, 1, 8));
            assertNull(check("room", world.getBlockAt(2, 66, 0), BlockFace.SOUTH, 2, 5));
            // Facing north the columns run west, so four wide from x -2 covers x -2 to -5, still
            // on the wall, and the maps go at z -1.
            assertNull(check("room", world.getBlockAt(-2, 66, 0), BlockFace.NORTH, 4, 1));
        }
    }

    @Test
    void menuPagesHoldSixAndClampTheIndex() {
        // Six entries fill a page, so 13 entries make pages 0 to 2; index 5 clamps to 2, which
        // holds entries 12 up to 13.
        var last = new BoardsPlugin.MenuPage(13, 5);
        assertEquals(List.of(2, 12, 13), List.of(last.index(), last.start(), last.end()));
        // No entries give page 0 with an empty range.
        var none = new BoardsPlugin.MenuPage(0, 3);
        assertEquals(List.of(0, 0, 0), List.of(none.index(), none.start(), none.end()));
        // Exactly six entries fit on page 0, so index 1 clamps back; below, a negative index
        // clamps to 0.
        var full = new BoardsPlugin.MenuPage(6, 1);
        assertEquals(List.of(0, 0, 6), List.of(full.index(), full.start(), full.end()));
        var first = new BoardsPlugin.MenuPage(7, -1);
        assertEquals(List.of(0, 0, 6), List.of(first.index(), first.start(), first.end()));
    }
}
