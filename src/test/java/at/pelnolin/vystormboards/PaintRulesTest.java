/*
 * Unit checks for the drawing rules, run without a server. Boards are parsed from YAML strings
 * through Board.read, rendered by a Composer whose two lookups return null, and the lit pixels of
 * the result are measured. The other tests call MapColors, StyledText, PageNavigation and
 * SnapshotPhotos directly with small hand-built inputs and compare exact results, including the
 * clock-driven page and the pins laid over it.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.map.MapPalette;
import org.junit.jupiter.api.Test;

/** Rules the walls rest on: text layout, palette matching, MiniMessage runs, page navigation and photo selection. */
class PaintRulesTest {
    private static Board board(String yaml) throws InvalidConfigurationException {
        YamlConfiguration c = new YamlConfiguration();
        // Every test board gets a world and a black background prepended, so the extent scan can
        // treat any non-black pixel as drawn.
        c.loadFromString("world: world\nbackground: '#000000'\n" + yaml);
        return Board.read("b", c);
    }

    /** The leftmost, rightmost and lowest lit pixel of a 128-wide picture on black. */
    private static int[] extent(Board board) {
        // render gets an identity text transform, an empty string, an always-true permission check
        // and 0 as its last argument. Its flat int result is read as rows 128 pixels wide.
        int[] pixels = new Composer((file, frame, w, h, dither) -> null, name -> null)
                .render(board, text -> text, "", permission -> true, 0);
        // The box holds min x, max x and max y. Starting at MAX_VALUE and -1 lets the first lit
        // pixel replace all three. A picture with nothing lit comes back unchanged.
        int[] box = {Integer.MAX_VALUE, -1, -1};
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off, so only RGB zero counts as background whatever the pixel's
            // opacity.
            if ((pixels[i] & 0xffffff) == 0) continue;
            box[0] = Math.min(box[0], i % 128);
            box[1] = Math.max(box[1], i % 128);
            box[2] = Math.max(box[2], i / 128);
        }
        return box;
    }

    private static Board text(String options) throws InvalidConfigurationException {
        // Shadow is switched off so the measured extent comes from the text pixels alone.
        return board("elements:\n- {type: text, shadow: false, " + options + "}\n");
    }

    @Test
    void composerFitsWrapsAndAlignsText() throws InvalidConfigurationException {
        // The size scales by available over needed width: 24 × 200 / 300 = 16. When the text is
        // narrower than the space, 24 stays 24. With 3000 needed and 10 available, the result is 6
        // rather than the proportional value below 1.
        assertEquals(16, Composer.fitted(24, 300, 200));
        assertEquals(24, Composer.fitted(24, 150, 200));
        assertEquals(6, Composer.fitted(24, 3000, 10));
        // The box starts at x 10 and is 100 wide. Left text must start by 14, right text must end
        // between 104 and 110, and centred text must have its midpoint within 3 of 60, that is 10
        // + 100 / 2.
        int[] left = extent(text("x: 10, width: 100, size: 16, text: 'III'"));
        int[] right = extent(text("x: 10, width: 100, size: 16, align: right, text: 'III'"));
        int[] center = extent(text("x: 10, width: 100, size: 16, align: center, text: 'III'"));
        assertTrue(left[0] <= 14 && left[1] < 40, "left " + left[0]);
        assertTrue(right[1] <= 110 && right[1] >= 104 && right[0] > 80, "right " + right[1]);
        assertTrue(Math.abs((center[0] + center[1]) / 2 - 60) <= 3, "center " + center[0] + ".." + center[1]);
        // Too wide: shrunk into the box, unless fit is off.
        assertTrue(extent(text("width: 60, size: 40, text: 'WWW'"))[1] < 62);
        // With fit off, the size-40 text keeps its size and runs past 80, well outside the 60-wide
        // box.
        assertTrue(extent(text("width: 60, size: 40, fit: false, text: 'WWW'"))[1] > 80);
        // Still too wide at the 12 pixel floor: wrapped into lines inside the box.
        int[] wrapped = extent(text("width: 60, size: 20, text: 'aaa bbb ccc ddd eee fff'"));
        // The right edge stays under 62 while the lowest lit row goes below 30, which size 20 only
        // reaches on more than one line.
        assertTrue(wrapped[1] < 62 && wrapped[2] > 30, "wrapped " + wrapped[1] + "," + wrapped[2]);
    }

    @Test
    void mapColorsMatchBucketsAndDitherToThePalette() {
        MapColors colors = new MapColors();
        // slot keeps the top five bits of each channel and packs them as red << 10 | green << 5 |
        // blue: 0xFF >> 3 = 31, 0x80 >> 3 = 16 and 0x40 >> 3 = 8.
        assertEquals(31 << 10 | 16 << 5 | 8, MapColors.slot(0xFF8040));
        // The centre of the 5-bit bucket decides, whichever colour of it comes first.
        assertEquals(MapPalette.matchColor(0x14, 0x34, 0x4C), colors.match(0x16324E));
        // 0xF8 and 0xFF both shift down to 31 in every channel, so they share one bucket and must
        // match the same palette entry.
        assertEquals(colors.match(0xF8F8F8), colors.match(0xFFFFFF));
        // Pure red comes back unchanged through the palette, so it is itself one of the palette
        // colours.
        assertEquals(0xFF0000, MapPalette.getColor(colors.match(0xFF0000)).getRGB() & 0xffffff);
        // convert applies match to each pixel, so index 1 equals matching that pixel alone.
        assertEquals(colors.match(0x123456), colors.convert(new int[] {0, 0x123456})[1]);
        // nearest returns an RGB int rather than a palette index, here exact red for a slightly
        // off-red input.
        assertEquals(0xFF0000, colors.nearest(250, 5, 5));
        Set<Integer> palette = new HashSet<>();
        // The colours of palette indices 4 to 247 form the allowed set that every dithered pixel
        // is checked against.
        for (int i = 4; i < 248; i++) palette.add(MapPalette.getColor((byte) i).getRGB() & 0xffffff);
        BufferedImage source = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // The first 16 pixels, the whole top row, are fully transparent. The other 240 pixels are
        // opaque 0x808000.
        for (int i = 0; i < 256; i++) source.setRGB(i % 16, i / 16, i < 16 ? 0 : 0xFF808000);
        BufferedImage dithered = colors.dither(source);
        Set<Integer> used = new HashSet<>();
        long red = 0, green = 0;
        // Summing red and green over the 240 opaque pixels checks that dithering keeps the average
        // near 0x80, within 8. Blue is not measured.
        for (int i = 16; i < 256; i++) {
            int rgb = dithered.getRGB(i % 16, i / 16);
            assertEquals(0xFF, rgb >>> 24);
            assertTrue(palette.contains(rgb & 0xffffff), Integer.toHexString(rgb));
            used.add(rgb);
            red += rgb >> 16 & 0xff;
            green += rgb >> 8 & 0xff;
        }
        assertEquals(0, dithered.getRGB(3, 0) >>> 24, "transparent stays transparent");
        assertTrue(used.size() > 1, "a colour between palette colours is dithered");
        assertEquals(0x80, red / 240.0, 8);
        assertEquals(0x80, green / 240.0, 8);
    }

    @Test
    void styledTextSplitsLinesAndKeepsStyles() {
        // Both <br> and a literal backslash-n break lines, giving three lines. Red is never
        // closed, so it covers a, gives way to blue for the bold b, and still colours the italic
        // underlined c after the break.
        var lines = StyledText.parse("<red>a<blue><b>b</b></blue><br><i><u>c</u></i>\\nd", 0x123456);
        assertEquals(3, lines.size());
        assertEquals(List.of(new StyledText.Run("a", 0xFF5555, false, false, false),
                new StyledText.Run("b", 0x5555FF, true, false, false)), lines.get(0));
        assertEquals(List.of(new StyledText.Run("c", 0xFF5555, false, true, true)), lines.get(1));
        assertEquals("d", StyledText.plain(lines.get(2)));
        // Text without tags takes the default colour passed as the second argument.
        assertEquals(0x123456, StyledText.parse("plain", 0x123456).getFirst().getFirst().rgb());
        // Empty input gives one empty line. A trailing <br> still opens a second, empty line.
        assertEquals(List.of(List.of()), StyledText.parse("", 0));
        assertEquals(2, StyledText.parse("x<br>", 0).size());
    }

    private static Board paged(String name, List<Board.Element> pages) {
        // Each page holds one element on a 1 by 1 board. The 10 after the pages list gives the
        // 10-second pages the navigation test counts on.
        return new Board(name, "world", 0, 64, 0, 0, 1, 1, 1, true, 0, 100, List.of(),
                pages.stream().map(List::of).toList(), 10, List.of(), List.of());
    }

    @Test
    void pageNavigationStepsPinsAndReconciles() {
        // The three rects differ only in their fifth value. After reconciling, that lets the test
        // see whether a pin followed the same page content.
        Board.Rect a = new Board.Rect(0, 0, 1, 1, 1, 100), b = new Board.Rect(0, 0, 1, 1, 2, 100),
                c = new Board.Rect(0, 0, 1, 1, 3, 100);
        Board three = paged("Hall", List.of(a, b, c));
        PageNavigation nav = new PageNavigation();
        UUID alex = UUID.randomUUID(), bea = UUID.randomUUID();
        // 25 000 ms split into 10 000 ms pages is step 2, which is still inside the three pages.
        long now = 25_000; // automatic page 2 of 10-second pages
        assertEquals(2, nav.page(three, alex, now));
        // Next from page 2 wraps to 0. It pins that page only for this viewer.
        assertTrue(nav.navigate(three, alex, "next", now));
        assertEquals(0, nav.page(three, alex, now));
        assertEquals(2, nav.page(three, bea, now), "other viewers keep the automatic page");
        assertTrue(nav.navigate(three, alex, "previous", now));
        assertEquals(2, nav.page(three, alex, now));
        // navigateFrom takes a 1-based page string, so "2" pins index 1. "0", "4" and "x" fall
        // outside 1 to 3 and are refused.
        assertTrue(nav.navigateFrom(three, alex, "2", 0));
        assertEquals(1, nav.page(three, alex, now));
        for (String bad : List.of("0", "4", "x")) assertFalse(nav.navigateFrom(three, alex, bad, 1), bad);
        // A null viewer and a board without pages both refuse navigation. auto removes the pin,
        // and the clock page returns.
        assertFalse(nav.navigate(three, null, "next", now));
        assertFalse(nav.navigate(paged("Flat", List.of()), alex, "next", now));
        assertTrue(nav.navigate(three, alex, "auto", now));
        assertEquals(2, nav.page(three, alex, now));
        // A redefined board: the pin follows its page, a board that is gone loses it.
        nav.navigateFrom(three, alex, "2", 0);
        nav.navigateFrom(three, bea, "3", 0);
        Board two = paged("Hall", List.of(b, c));
        // Both maps are keyed "hall", so the pins move to the two-page board. Page b was index 1
        // and is now 0, and page c moves from 2 to 1.
        nav.reconcile(java.util.Map.of("hall", three), java.util.Map.of("hall", two));
        assertEquals(0, nav.page(two, alex, now));
        assertEquals(1, nav.page(two, bea, now));
        // With the board gone from the new map, the pin is dropped and the clock decides again.
        nav.reconcile(java.util.Map.of("hall", two), java.util.Map.of());
        assertEquals(two.page(now), nav.page(two, alex, now));
        // A pin past a shrunk board falls back to the clock; switched off, nothing is pinned.
        nav.navigateFrom(three, alex, "3", 0);
        assertEquals(two.page(now), nav.page(two, alex, now));
        nav.navigateFrom(three, alex, "1", 0);
        // Switching off also clears pins. After enabled(true), the viewer is still on clock page
        // 2, not on the index 0 pinned before.
        nav.enabled(false);
        assertEquals(2, nav.page(three, alex, now));
        assertFalse(nav.navigate(three, alex, "next", now));
        nav.enabled(true);
        assertEquals(2, nav.page(three, alex, now));
    }

    @Test
    void snapshotPhotosSelectBySource() throws InvalidConfigurationException {
        // The album's x entry is not a number, photo 4 is a part, exhibit 3 is unpublished and
        // exhibit 7 has no album photo.
        YamlConfiguration album = new YamlConfiguration(), gallery = new YamlConfiguration();
        album.loadFromString("""
                photos:
                  '1': {name: Alex}
                  '2': {name: bea}
                  '3': {name: Alex}
                  '4': {name: Alex, part: '1'}
                  '5': {name: Alex}
                  x: {name: Alex}
                """);
        gallery.loadFromString("""
                exhibits:
                  '1': {}
                  '2': {published: true}
                  '3': {published: false}
                  '4': {}
                  '7': {published: true}
                """);
        // The gallery source lists every exhibit not marked unpublished, newest first, and the
        // last argument caps the count. newest keeps only album photos that are also shown and are
        // not parts, giving 2 and 1. The all prefix drops the gallery filter, gives 5, 3, 2, 1,
        // and tolerates spaces and capitals.
        assertEquals(List.of(7, 4, 2, 1), SnapshotPhotos.select(album, gallery, "snapshot:gallery", 120));
        assertEquals(List.of(7, 4), SnapshotPhotos.select(album, gallery, "snapshot:gallery", 2));
        assertEquals(List.of(2, 1), SnapshotPhotos.select(album, gallery, "snapshot:newest", 120));
        assertEquals(List.of(5, 3, 2, 1), SnapshotPhotos.select(album, gallery, "snapshot: ALL:newest", 120));
        // The player filter ignores case. Without all it still requires a shown exhibit, so only 1
        // remains. An unknown mode, null sources or a negative limit all give an empty list.
        assertEquals(List.of(1), SnapshotPhotos.select(album, gallery, "snapshot:player:alex", 120));
        assertEquals(List.of(5, 3, 1), SnapshotPhotos.select(album, gallery, "snapshot:all:player:ALEX", 120));
        assertEquals(List.of(), SnapshotPhotos.select(album, gallery, "snapshot:oldest", 120));
        assertEquals(List.of(), SnapshotPhotos.select(null, null, "snapshot:newest", 120));
        assertEquals(List.of(), SnapshotPhotos.select(album, gallery, "snapshot:gallery", -1));
    }
}
