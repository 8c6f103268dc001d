/*
 * Drives the board editor through a scripted test server the way players would. Commands, panel
 * actions, dialog presses, chest slot clicks and map renders go in as text lines to
 * TestServer.run, and the transcript it returns is searched for expected lines. The saved result
 * is then read back from boards.yml through BoardDraft to check stored elements, click areas and
 * the page interval. Each test gets its own temporary directory and server. Within a test the
 * steps run in order, and later steps depend on the board and editor session that earlier ones
 * left behind.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J31 editor panel, J32 chest editor, J33 new board, as players use them in the server. */
class EditorTest {
    /**
     * Each expected line only has to appear as a substring of the transcript. The failure message
     * prints the whole output so a missing line can be found in context.
     */
    private static void contains(String output, String... lines) {
        for (String line : lines) assertTrue(output.contains(line), "missing \"" + line + "\" in:\n" + output);
    }

    private static List<String> clicks(BoardDraft draft) {
        // Concatenating the page, a colon and the three target fields gives one string per area,
        // for example "2:1" for an area on page 2 whose navigate target is 1.
        return draft.board().clicks.stream().map(c -> c.page() + ":" + c.navigate() + c.vote() + c.guestbook()).toList();
    }

    /** The number of colours in the PNG a player saw. */
    private static long colours(Path png) throws Exception {
        BufferedImage image = ImageIO.read(png.toFile());
        // Index i walks the 128 by 128 tile row by row, giving column i % 128 and row i / 128.
        // Counting distinct ARGB values means a tile of one flat colour yields 1.
        return java.util.stream.IntStream.range(0, 128 * 128).map(i -> image.getRGB(i % 128, i / 128)).distinct().count();
    }

    @Test
    void editorPanelEditsPagesElementsAndAreasThenSavesPreviewsAndDetectsConflicts(@TempDir Path dir) throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            // The stone wall spans x -3 to 3 at z 0. The player stands at z 3.5 facing it, so the
            // 2 by 1 board named test is created on that wall.
            server.run("fill -3 64 0 3 68 0 STONE", "join Alex op", "join Bob op", "look Alex 0.5 65 3.5 180 0",
                    "run Alex boards create test 2 1");
            // The script edits a text element, moves it to 20,90 through the X / Y dialog, and
            // adds then removes a second element. On the pages tab it duplicates, adds and
            // reorders pages, then adds navigate, vote and guestbook areas, each answered through
            // its own dialog. Finally it sets the interval to 7, removes pages and asks for a
            // preview.
            String out = server.run("run Alex boards edit test", "act Alex editor-tabs elements",
                    "act Alex add-text Hello", "act Alex text Changed", "act Alex position", "wait 2",
                    "press Alex 1 x=20 y=90", "wait 2", "act Alex add-text Bye", "act Alex remove-element",
                    "act Alex remove-element", "act Alex editor-tabs pages", "act Alex duplicate", "act Alex add-page",
                    "act Alex pages 2", "act Alex earlier",
                    "act Alex editor-tabs areas", "act Alex navigate", "wait 2", "press Alex 1 target=1 x=60", "wait 2",
                    "act Alex editor-tabs areas", "act Alex vote", "wait 2", "press Alex 1", "wait 2",
                    "act Alex editor-tabs areas", "act Alex guestbook", "wait 2", "press Alex 1", "wait 2",
                    "act Alex editor-tabs pages", "act Alex later", "act Alex interval 7", "act Alex pages 1",
                    "act Alex remove-page", "act Alex remove-page", "act Alex preview", "wait 2",
                    "run Alex boards edit test 2 2", "wait 2");
            contains(out, "input text \"Text\" = \"Changed\"", "dialog: X / Y", "- 2 \"Page 3\" | 0 elements",
                    "Remove page: Remove this page", "The preview is on your map.", "[1:1] [/boards edit test 2 1]",
                    "[←] 2 × 1  [/boards edit test 2 1]");
            // The preview's map id is taken as the first number after ": " in editor-previews.yml.
            // That map is rendered once for the owner and once for a second player.
            Matcher map = Pattern.compile(": (\\d+)").matcher(server.read("editor-previews.yml"));
            assertTrue(map.find());
            server.run("map " + map.group(1) + " Alex tile.png", "map " + map.group(1) + " Bob other.png");
            // The right tile shows the end of the title bar to the owner; the reserved map shows others a blank.
            assertTrue(colours(dir.resolve("tile.png")) > 2);
            // A count of exactly one means every pixel of the second player's render is the same
            // colour.
            assertEquals(1, colours(dir.resolve("other.png")));

            contains(server.run("run Alex boards edit test", "act Alex save", "act Alex save", "wait 2"), "Board saved.");
            // Parsing boards.yml afresh checks what was written to disk, not the editor's
            // in-memory draft.
            BoardDraft saved = new BoardDraft("test", server.read("boards.yml"));
            // Size 18 and colour white are stored with the element even though the script never
            // set them. The position comes from the earlier 20,90 press.
            assertEquals(List.of(Map.of("type", "text", "text", "Changed", "x", 20, "y", 90, "size", 18, "color", "white")),
                    saved.elements(0));
            assertEquals(List.of(), saved.elements(1));
            // After the page removals, all three click areas are stored on page 2.
            assertEquals(List.of("2:1", "2:poll:yes", "2:welcome"), clicks(saved));
            assertEquals(7, saved.interval());

            server.run("run Alex boards edit test", "act Alex add-page");
            // The file is changed on disk after the edit session began. Save is then refused with
            // the "changed since" message, so the page added in the draft is never written and the
            // board keeps two pages.
            Files.writeString(server.data("boards.yml"), server.read("boards.yml").replace("page-seconds: 7", "page-seconds: 9"));
            contains(server.run("act Alex save", "act Alex save", "wait 2"), "boards.yml changed since you started");
            assertEquals(2, new BoardDraft("test", server.read("boards.yml")).count());
            // Discarding from the boards list asks for confirmation first and then lands back on
            // the Boards dialog.
            contains(server.run("run Alex boards", "act Alex discard", "act Alex discard", "wait 2", "run Alex boards"),
                    "Discard all unsaved changes?", "dialog: Boards");
        }
    }

    @Test
    void chestEditorServesPlayersWithoutPanelsAndDraftsThePanelCannotShow(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/VystormBoards"));
        // The file exists before the server starts, so both boards are loaded at startup. nCopies
        // gives big 33 empty pages.
        Files.writeString(dir.resolve("plugins/VystormBoards/boards.yml"), """
                boards:
                  test: {world: world, x: 0, y: 66, z: 1, facing: SOUTH, width: 2, height: 1,
                    elements: [{type: text, text: Title, x: 0, y: 2}]}
                  big: {world: world, x: 0, y: 70, z: 1, facing: SOUTH, width: 1, height: 1,
                    pages: [%s]}
                """.formatted(String.join(", ", java.util.Collections.nCopies(33, "[]"))));
        try (TestServer server = TestServer.start(dir)) {
            server.run("join Alex op nopanel", "join Bob op");
            // The 33-page board opens as a chest even for a player who has panels. One page sits
            // per slot from 0, so page 33 appears in slot 32.
            contains(server.run("run Bob boards edit big", "wait 1", "chest Bob"), "big has 33 entries",
                    "Chest of Bob: Board editor", "32: PAPER x1 Page 33 (0 elements)");
            // The first player joined with nopanel, so the whole edit happens by slot clicks. The
            // right and shift variants are separate click kinds, and value= and x/y answer the
            // dialogs those clicks open.
            String out = server.run("run Alex boards edit test", "wait 1", "chest Alex", "slot Alex 0", "wait 1",
                    "slot Alex 46", "wait 1", "press Alex 1 value=Hi there", "wait 1", "slot Alex 0 right", "wait 1",
                    "press Alex 1 x=20 y=90", "wait 1", "slot Alex 45", "wait 1", "slot Alex 50", "wait 1",
                    "chest Alex", "slot Alex 0 shift", "wait 1", "chest Alex", "slot Alex 52", "wait 1",
                    "press Alex 1", "wait 1");
            contains(out, "0: PAPER x1 Page 1 (0 elements)", "Chest of Alex: Fixed layer",
                    "0: NAME_TAG x1 text (Title | Click: edit text", "Board saved.");
            BoardDraft saved = new BoardDraft("test", server.read("boards.yml"));
            // Index -2 is read back as an empty list after the script. Page 0 holds the new text
            // element with the same defaults the panel test saw.
            assertEquals(List.of(), saved.elements(-2));
            assertEquals(List.of(Map.of("type", "text", "text", "Hi there", "x", 20, "y", 90, "size", 18, "color", "white")),
                    saved.elements(0));
        }
    }

    @Test
    void newBoardPanelAndItsChestPickAWallAndCreateTheBoard(@TempDir Path dir) throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            // The wall runs from x -8 to 8. The two players stand five blocks apart facing it, so
            // each one picks a different spot on it.
            server.run("fill -8 64 0 8 68 0 STONE", "join Alex op", "join Bob op nopanel",
                    "look Alex 0.5 65 3.5 180 0", "look Bob -4.5 65 3.5 180 0");
            // Width 3 is accepted, while 2.5 is rejected with the range message and leaves width
            // at 3. Pick then shows an outline, and the pick command creates the board where the
            // player looks.
            String out = server.run("run Alex vboards", "press Alex 2", "act Alex name Lobby", "act Alex width 3",
                    "act Alex width 2.5", "act Alex pick", "pick Alex");
            contains(out, "panel new-board: New board", "input name \"Name\" = \"Lobby\"", "number width \"Width\" = 3",
                    "Width and height must be between 1 and 16.", "Outline: 1 box(es)", "Board lobby (3x2) created.");
            // The second player has no panels, so the same flow runs through the New board chest.
            // Clicks in slots 10, 14 and 16 set the name, adjust the height and create the board.
            out = server.run("run Bob vboards", "press Bob 3", "wait 1", "slot Bob 16", "wait 1", "chest Bob", "slot Bob 10", "wait 1",
                    "press Bob 1 value=Side", "wait 1", "slot Bob 14 right", "wait 1", "slot Bob 16", "wait 1",
                    "pick Bob", "chest Bob");
            contains(out, "Chest of Bob: New board", "4: REDSTONE x1 Board names use", "14: PAPER x1 Height: 1",
                    "4: EMERALD x1 Board side (2x1) created.");
            String boards = server.read("boards.yml");
            // Names are stored lower-cased, so Lobby becomes lobby and Side becomes side. Both
            // anchors sit at y 66 and z 1, one block in front of the z 0 wall. Each x follows
            // where its creator stood: 0.5 gives 0 and -4.5 gives -5.
            contains(boards, "lobby:\n    world: world\n    x: 0\n    y: 66\n    z: 1\n    facing: SOUTH\n    width: 3\n    height: 2",
                    "side:\n    world: world\n    x: -5\n    y: 66\n    z: 1\n    facing: SOUTH\n    width: 2\n    height: 1");
        }
    }
}
