/*
 * Checks BoardDraft, the editable copy of one board read from boards.yml text, and the helpers
 * around it, with no server. Page moves, copies and removals must keep each click's page and
 * numeric navigate target on the same page. Text and areas must stay inside the board's pixels.
 * Save must refuse to write over a board changed since the draft was read. Also covered are the
 * editor's tile and page previews, BoardEditorPanel's index clamping, NewBoardPanel.Form read from
 * a panel session, and the outline NewBoardPick draws.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.picker.Picked;
import Vystorm.vystorm_core.picker.WorldPick;
import Vystorm.vystorm_core.visual.BlockPosition;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of BoardDraft, the editor's previews and selections, and the new-board form. */
class DraftRulesTest {
    /**
     * Hall has a fixed title, three pages and one click per page, plus a page-0 click that no page
     * change below touches. The board other is there to change during the save test.
     */
    private static final String BOARDS = """
            boards:
              Hall:
                world: world
                facing: SOUTH
                width: 2
                height: 1
                elements:
                - {type: text, text: Title, x: 0, y: 2, size: 14}
                pages:
                - [{type: text, text: One, x: 0, y: 30}, {type: rect, x: 0, y: 0, width: 10, height: 10}]
                - [{type: text, text: Two, x: 0, y: 30}]
                - [{type: text, text: Three, x: 0, y: 30}]
                clicks:
                - {page: 1, navigate: '3', x: 0, y: 0, width: 10, height: 10}
                - {page: 2, vote: 'poll:yes', x: 0, y: 0, width: 10, height: 10}
                - {page: 3, navigate: next, id: a, x: 0, y: 0, width: 10, height: 10}
                - {page: 0, command: spawn, x: 0, y: 0, width: 10, height: 10}
              other:
                world: world
                width: 1
            """;

    /**
     * Page number, then whichever of navigate, vote, guestbook and command is set; for example
     * "1:3" is page 1 navigating to page 3.
     */
    private static List<String> clicks(BoardDraft draft) {
        return draft.board().clicks.stream().map(c -> c.page() + ":" + c.navigate() + c.vote() + c.guestbook() + c.command()).toList();
    }

    /**
     * The first text of each page, or "" for a page with no elements.
     */
    private static List<String> texts(BoardDraft draft) {
        return java.util.stream.IntStream.range(0, draft.count())
                .mapToObj(i -> draft.elements(i).isEmpty() ? "" : String.valueOf(draft.elements(i).getFirst().get("text"))).toList();
    }

    @Test
    void pageMovesAndRemovalsRemapClickPagesAndTargets() throws Exception {
        // The lookup ignores case and keeps the stored name Hall.
        BoardDraft draft = new BoardDraft("hall", BOARDS);
        assertEquals("Hall", draft.name);
        assertFalse(draft.changed());
        // Page indexes count from 0 while click pages count from 1. Moving index 0 to 2 swaps One
        // and Three, so "1:3" becomes "3:1", the vote stays on page 2, and "next" moves to page 1
        // with no number to change.
        assertTrue(draft.movePage(0, 2));
        assertEquals(List.of("Three", "Two", "One"), texts(draft));
        assertEquals(List.of("3:1", "2:poll:yes", "1:next", "0:spawn"), clicks(draft));
        // Index 3 is past the last page.
        assertFalse(draft.movePage(0, 3));
        // Removing Two drops its vote click, and later pages move down one, so "3:1" becomes
        // "2:1".
        assertTrue(draft.removePage(1));
        assertEquals(List.of("Three", "One"), texts(draft));
        assertEquals(List.of("2:1", "1:next", "0:spawn"), clicks(draft));
        // Clicks on the removed page and clicks navigating to it go with it.
        assertTrue(draft.removePage(0));
        assertEquals(List.of("0:spawn"), clicks(draft));
        // Only One is left, and the last page is not removed.
        assertFalse(draft.removePage(0));
        assertTrue(draft.changed());
        // An unknown board, or pages that are no list, fail the constructor.
        assertThrows(IllegalArgumentException.class, () -> new BoardDraft("none", BOARDS));
        assertThrows(IllegalArgumentException.class, () -> new BoardDraft("x", "boards: {x: {pages: 3}}"));
        // A navigate target too large for an int fails only when the move remaps it.
        BoardDraft huge = new BoardDraft("x", "boards: {x: {pages: [[], []], clicks: [{page: 1, navigate: '99999999999'}]}}");
        assertThrows(IllegalArgumentException.class, () -> huge.movePage(0, 1));
    }

    @Test
    void duplicatedPagesCopyTheirClicks() throws Exception {
        // The page-3 click now navigates to its own page. addPage(2) copies index 2 (Three) right
        // after it, and the copy's click is appended as page 4 navigating to 4.
        BoardDraft draft = new BoardDraft("Hall", BOARDS.replace("navigate: next, id: a", "navigate: '3', id: a"));
        assertTrue(draft.addPage(2));
        assertEquals(List.of("One", "Two", "Three", "Three"), texts(draft));
        // The copy of a click navigating to its own page navigates to the new page, with a new id.
        assertEquals(List.of("1:3", "2:poll:yes", "3:3", "0:spawn", "4:4"), clicks(draft));
        assertNotEquals("a", draft.board().clicks.get(4).id());
        // Index -1 appends an empty page with no clicks; index 5 is past the five pages.
        assertTrue(draft.addPage(-1));
        assertEquals(List.of("One", "Two", "Three", "Three", ""), texts(draft));
        assertEquals(5, clicks(draft).size());
        assertFalse(draft.addPage(5));
        while (draft.count() < 32) assertTrue(draft.addPage(-1));
        // Once there are 32 pages, no further page is added.
        assertFalse(draft.addPage(-1));
    }

    @Test
    void textRowsElementsAndAreasStayOnTheBoard() throws Exception {
        BoardDraft draft = new BoardDraft("Hall", BOARDS);
        // Row 8 meets the fixed title and row 30 the page's text, so the first free row is 52.
        assertTrue(draft.text(0, -1, "New"));
        assertEquals(52, draft.elements(0).get(2).get("y"));
        // With New at row 52 and C at row 96, no free row is left after C on the 128-pixel-high
        // board.
        assertTrue(draft.text(0, -1, "B"));
        assertTrue(draft.text(0, -1, "C"));
        assertEquals(96, draft.elements(0).get(4).get("y"));
        assertFalse(draft.text(0, -1, "no row left"));
        // Page -2 addresses the fixed elements, and index 0 replaces the title's text instead of
        // adding a new text.
        assertTrue(draft.text(-2, 0, "Fixed"));
        assertEquals("Fixed", draft.elements(-2).getFirst().get("text"));
        // Element 1 of page 0 is the rect. Texts of 241 characters and texts with line breaks are
        // refused, and index 3 has no page.
        assertFalse(draft.text(0, 1, "a rect has no text"));
        assertFalse(draft.text(1, 0, "x".repeat(241)));
        assertFalse(draft.text(1, 0, "line\nbreak"));
        assertFalse(draft.text(3, 0, "no page"));
        // x 255 is the last pixel column of the 256-wide board and 256 is past it; y 113 is
        // refused where 110 is allowed.
        assertTrue(draft.moveText(1, 0, 255, 110));
        assertFalse(draft.moveText(1, 0, 256, 0));
        assertFalse(draft.moveText(1, 0, 0, 113));
        assertFalse(draft.moveText(0, 1, 0, 0));
        assertTrue(draft.removeElement(-2, 0));
        // Page 0 holds five elements, indexes 0 to 4.
        assertFalse(draft.removeElement(0, 5));

        // 208 + 48 = 256 and 108 + 20 = 128 fill the board to its edges, and one pixel more on x
        // is refused. A vote needs a poll:option value, and a guestbook name refuses upper case
        // and punctuation.
        assertTrue(draft.area(0, "vote", "mayor:bob", 208, 108, 48, 20));
        assertFalse(draft.area(0, "vote", "mayor:bob", 209, 0, 48, 20));
        assertFalse(draft.area(0, "vote", "mayor", 0, 0, 48, 20));
        assertTrue(draft.area(1, "guestbook", "welcome", 0, 0, 48, 20));
        assertFalse(draft.area(1, "guestbook", "Welcome!", 0, 0, 48, 20));
        // A navigate target must name an existing page, so 3 is taken and 4 is not; index 3 has no
        // page to put an area on.
        assertTrue(draft.area(2, "navigate", "3", 0, 0, 48, 20));
        assertFalse(draft.area(2, "navigate", "4", 0, 0, 48, 20));
        assertFalse(draft.area(3, "navigate", "next", 0, 0, 48, 20));
        // New clicks are appended after the four loaded ones, with pages counted from 1.
        assertEquals(List.of("1:mayor:bob", "2:welcome", "3:3"), clicks(draft).subList(4, 7));

        // With no page-seconds the interval is 10, and 3600 is the highest allowed.
        assertEquals(10, draft.interval());
        assertThrows(IllegalArgumentException.class, () -> draft.interval(3601));
        draft.interval(3600);
        assertEquals(3600, draft.board().pageSeconds);
    }

    @Test
    void saveWritesOnlyWhileTheStoredBoardIsUnchanged(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("boards.yml");
        // Every method of the file interface keeps its default.
        AtomicFilesInterface files = new AtomicFilesInterface() { };
        Files.writeString(file, BOARDS);
        BoardDraft draft = new BoardDraft("hall", BOARDS);
        draft.interval(30);
        // Another board changing meanwhile is no conflict, and its change is kept.
        Files.writeString(file, BOARDS.replace("width: 1\n", "width: 3\n"));
        // The draft was read while other had width 1. Other now has width 3, and saving still
        // writes hall's new interval while keeping other's change.
        assertEquals(BoardDraft.Save.SAVED, draft.save(files, file));
        String saved = Files.readString(file);
        assertTrue(saved.contains("page-seconds: 30") && saved.contains("width: 3"), saved);

        // Stale was read before the interval change was saved, so its hall no longer matches the
        // file and nothing is written.
        BoardDraft stale = new BoardDraft("hall", BOARDS);
        stale.addPage(-1);
        assertEquals(BoardDraft.Save.CONFLICT, stale.save(files, file));
        assertEquals(saved, Files.readString(file));
        Files.writeString(file, "boards: [");
        // A file that is no valid YAML, or no file at all, gives FAILED.
        assertEquals(BoardDraft.Save.FAILED, stale.save(files, file));
        assertEquals(BoardDraft.Save.FAILED, stale.save(files, dir.resolve("missing.yml")));
    }

    @Test
    void previewsShowTheRightTileAndThePageAreas() throws Exception {
        Board board = new BoardDraft("Hall", BOARDS).board();
        int[] pixels = new int[256 * 128];
        // The left half (x below 128) is blue and the right half red, so tile 1 is red and tile 0
        // stays blue up to its last pixel, 127, 127.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 256 < 128 ? 0x0000ff : 0xff0000;
        assertEquals(0xff0000, BoardEditor.tileImage(board, pixels, 1).getRGB(5, 5) & 0xffffff);
        assertEquals(0x0000ff, BoardEditor.tileImage(board, pixels, 0).getRGB(127, 127) & 0xffffff);
        // 256x128 scales by half into rows 32..95; the areas all sit at the top-left corner.
        BufferedImage page2 = BoardEditor.previewImage(board, new int[256 * 128], 1);
        // Page index 1 previews page 2, whose vote area starts at the top-left corner: the first
        // scaled row, 32, shows yellow, and row 31 above the picture stays black.
        assertEquals(Color.YELLOW.getRGB(), page2.getRGB(0, 32));
        assertEquals(0xff000000, page2.getRGB(0, 31));
        // Areas on page 2 are not drawn over page 1's preview.
        BufferedImage page = BoardEditor.previewImage(new BoardDraft("x", "boards: {x: {width: 2, pages: [[], []], "
                + "clicks: [{page: 2, x: 0, y: 0, width: 10, height: 10}]}}").board(), new int[256 * 128], 0);
        assertEquals(0xff000000, page.getRGB(0, 32));
    }

    @Test
    void selectionsAndTheNewBoardFormAreClamped() {
        // Parses the index and clamps it into 0 to size - 1; null or a size of 0 give 0.
        assertEquals(2, BoardEditorPanel.index("7", 3));
        assertEquals(0, BoardEditorPanel.index("-4", 3));
        assertEquals(0, BoardEditorPanel.index(null, 3));
        assertEquals(0, BoardEditorPanel.index("1", 0));

        Map<String, Object> values = new HashMap<>();
        // A session backed by a plain map, enough for Form.of.
        PanelSession session = new PanelSession() {
            @Override @SuppressWarnings("unchecked") public <T> T get(String key) { return (T) values.get(key); }
            @Override public void put(String key, Object value) { values.put(key, value); }
        };
        // An empty session gives a blank name and 2x2.
        assertEquals(new NewBoardPanel.Form("", 2, 2), NewBoardPanel.Form.of(session));
        values.putAll(Map.of("name", " Top Kills ", "width", 20, "height", 2.9));
        NewBoardPanel.Form form = NewBoardPanel.Form.of(session);
        // Width 20 is cut to 16 and height 2.9 to 2; the name keeps its spaces, while id trims and
        // lowercases it.
        assertEquals(new NewBoardPanel.Form(" Top Kills ", 16, 2), form);
        assertEquals("top kills", form.id());
        values.put("width", "wide");
        // A width that is no number falls back to 2.
        assertEquals(2, NewBoardPanel.Form.of(session).width());

        // A 3x2 board on a south-facing wall runs east from the front block and down one row.
        WorldPick.Box box = NewBoardPick.outline(new Picked.Face("world", new BlockPosition(5, 64, 4), BlockFace.SOUTH,
                new BlockPosition(5, 64, 5)), 3, 2);
        // The box runs from block corner 5 63 5 to 8 65 6: three columns, x 5 to 7, two rows, 64
        // and 63, and one block deep at z 5.
        assertEquals(List.of(5.0, 63.0, 5.0, 8.0, 65.0, 6.0),
                List.of(box.min().x(), box.min().y(), box.min().z(), box.max().x(), box.max().y(), box.max().z()));
    }
}
