/*
 * Each test writes boards.yml, and sometimes config.yml, images or data files, then starts a full
 * server through start, which also builds a stone wall behind the boards. Players are then placed
 * with look lines and driven through clicks and waits. What a player sees is saved as a PNG and
 * checked pixel by pixel against shown, which passes an RGB colour through MapColors and the
 * Bukkit map palette to get the colour a map can show. board builds each board's YAML so it sits
 * at y 65, z 1 facing south at a chosen x, on black, refreshing every second.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.bukkit.map.MapPalette;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Boards on walls as players see them: map tiles, packet walls, command and navigate clicks, snapshot photos. */
class WallsTest {
    /**
     * Config text that sets the entities render mode; the packet test switches from this to auto
     * and back.
     */
    private static final String ENTITIES = "render-mode: entities\n";
    /** Eye height 65.62 looking north at the row y=65 of boards on the wall z=0, at x 0.25 … 1.75. */
    private static final String AT = "look Alex %s 64 3.5 180 0";

    @TempDir
    Path dir;

    /**
     * The images folder is created so tests can drop pictures in before start. A null config
     * writes no config.yml.
     */
    private TestServer start(String boards, String config) throws IOException {
        Path data = Files.createDirectories(dir.resolve("plugins/VystormBoards/images"));
        Files.writeString(data.resolveSibling("boards.yml"), "boards:\n" + boards);
        if (config != null) Files.writeString(data.resolveSibling("config.yml"), config);
        TestServer server = TestServer.start(dir);
        // The stone wall spans x -2 to 5 at z 0, behind every board these tests place at z 1 with
        // x from 0 to 3.
        server.run("fill -2 64 0 5 68 0 STONE");
        return server;
    }

    /**
     * Returns one flow-mapping entry indented under boards:. Newlines in rest get six spaces so
     * multi-line element lists stay inside the braces; board("flat", 3, "clicks: [{navigate:
     * next}]") gives a board at x 3, y 65, z 1.
     */
    private static String board(String name, int x, String rest) {
        return "  " + name + ":\n    {world: world, x: " + x + ", y: 65, z: 1, facing: SOUTH, background: '#000000', "
                + "refresh-seconds: 1, " + rest.replace("\n", "\n      ") + "}\n";
    }

    /** What the player sees on the board's first map. */
    private BufferedImage map(TestServer s, String board, String player) throws IOException {
        // Takes the first id after "Maps: [" from boards info, then saves that map as the player
        // sees it to <board>-<player>.png in the test folder.
        Matcher ids = Pattern.compile("Maps: \\[(\\d+)").matcher(s.run("boards info " + board + " maps"));
        assertTrue(ids.find(), board);
        String file = board + "-" + player + ".png";
        s.run("map " + ids.group(1) + " " + player + " " + file);
        return ImageIO.read(dir.resolve(file).toFile());
    }

    /** The colour an RGB colour shows as on a map. */
    private static int shown(int rgb) {
        // match picks a map colour index and MapPalette turns it back into RGB; the alpha byte is
        // dropped so the result compares with at.
        return MapPalette.getColor(new MapColors().match(rgb)).getRGB() & 0xffffff;
    }

    private static int at(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    private static int[] band(BufferedImage image, int y) {
        // A 100 by 12 strip from x 0 at row y, which covers one size-10 text line drawn at that y.
        return image.getRGB(0, y, 100, 12, null, 0, 100);
    }

    private static void png(Path file, int w, int h, int... halves) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Pixels left of w/2 take the first colour and the rest take the last, so one colour fills
        // the whole image. For 32x16 with red and blue, x 0 to 15 are red and x 16 to 31 are blue.
        for (int i = 0; i < w * h; i++) image.setRGB(i % w, i / w, halves[i % w < w / 2 ? 0 : halves.length - 1]);
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    private static void gif(Path file, int... colors) throws IOException {
        // Writes one solid 8x8 frame per colour as a GIF sequence with the first writer ImageIO
        // offers, so each frame differs from the one before.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int color : colors) {
                BufferedImage frame = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 64; i++) frame.setRGB(i % 8, i / 8, color);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
    }

    @Test
    void mapTilesPaintElementsTokensAndPerPlayerPictures() throws IOException {
        Path data = dir.resolve("plugins/VystormBoards");
        // Drawn at x 16 with width 32, the left half lands on x 16 to 31 and the right half on x
        // 32 to 47. That is why x 20 is checked for red and x 44 for blue.
        png(data.resolve("images/pic.png"), 32, 16, 0xFF0000, 0x0000FF);
        gif(data.resolve("images/anim.gif"), 0xFF0000, 0x00FF00, 0x0000FF);
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // Only the 8x8 square at (8,8) of the skin is green, which the head element at x 64 is
        // expected to show at x 72.
        for (int i = 0; i < 64; i++) skin.setRGB(8 + i % 8, 8 + i / 8, 0xFF007C00);
        ImageIO.write(skin, "png", Files.createDirectories(dir.resolve("skins")).resolve("Alex.png").toFile());
        // Offline-mode id of the player Alex, the key the polls and guestbook files use for him.
        UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
        // Two mayor votes, bob from Alex and ann from a random id. So {votes:mayor} is 2, bob's
        // share is 50 and Alex's {vote:mayor} is bob, matching the same board's '2 50 bob'.
        Files.writeString(data.resolve("polls.yml"), "polls:\n  mayor:\n    votes:\n      " + alex + ": bob\n      "
                + UUID.randomUUID() + ": ann\n");
        Files.writeString(data.resolve("guestbooks.yml"), "guestbooks:\n  lobby:\n  - {player: " + alex
                + ", name: Alex, text: Hi there, time: 1}\n");
        // Shared start of each text element; each LINE use finishes it and closes the brace.
        String line = "{type: text, x: 0, size: 10, shadow: false, fit: false, ";
        // The <b></b> inside {time}, {date} and {world_time} splits the token names, so art draws
        // text that must differ from the resolved tokens on the tokens board. The progress bar is
        // 2 of max 4 over width 100, and the two small rects show only with vip.see or only
        // without it.
        String art = board("art", 0, """
                page-seconds: 1, elements: [
                {type: rect, width: 16, height: 16, color: '#ffffff', opacity: 40},
                {type: image, file: pic.png, x: 16, width: 32, height: 16, dither: false},
                {type: head, x: 64, size: 16},
                {type: progress, y: 20, width: 100, height: 8, value: '{online}', max: '4', color: '#ff0000', background: '#0000ff'},
                {type: rect, x: 104, y: 20, width: 8, height: 8, color: '#ff0000', permission: vip.see},
                {type: rect, x: 116, y: 20, width: 8, height: 8, color: '#00ff00', permission: '!vip.see'},
                {type: top, source: 'objective:kills', y: 32, rows: 1, heads: false, size: 12},
                {type: text, y: 50, width: 128, size: 24, align: right, text: '<#ff0000>II'},
                LINE y: 80, text: '{ti<b></b>me}'}, LINE y: 94, text: '{da<b></b>te}'}, LINE y: 108, text: '{world_<b></b>time}'}],
                pages: [[{type: rect, x: 118, y: 118, width: 10, height: 10, color: '#ff0000'}],
                        [{type: rect, x: 118, y: 118, width: 10, height: 10, color: '#0000ff'}]]""".replace("LINE ", line));
        // {page}/{pages} has no pages to turn, so it must read 1/1 as written on the same board.
        String tokens = board("tokens", 1, """
                elements: [LINE y: 0, text: '{online} {max} {board} {page}/{pages}'},
                LINE y: 12, text: '{player} {world} %player_name%'},
                LINE y: 24, text: '{votes:mayor} {votes:mayor:bob:%} {vote:mayor}'},
                LINE y: 36, text: '{guestbook:lobby:count} {guestbook:lobby:1:text}'},
                LINE y: 48, text: '{countdown:2000-01-01|Done} {countdown:2000-01-01T00:00}'},
                LINE y: 80, text: '{time}'}, LINE y: 94, text: '{date}'}, LINE y: 108, text: '{world_time}'}]""".replace("LINE ", line));
        // Holds the resolved text of the tokens board's first five lines literally, with the
        // animated GIF placed at y 70, below the 60 rows the two boards are compared over.
        String same = board("same", 2, """
                elements: [{type: image, file: anim.gif, y: 70, width: 16, height: 16, dither: false},
                LINE y: 0, text: '2 20 tokens 1/1'}, LINE y: 12, text: 'Alex world Alex'}, LINE y: 24, text: '2 50 bob'},
                LINE y: 36, text: '1 Hi there'}, LINE y: 48, text: 'Done 00:00:00'}]""".replace("LINE ", line));
        try (var s = start(art + tokens + same, ENTITIES)) {
            // Only Alex gets vip.see, so Alex should see the red rect at x 104 and Steve the green
            // one at x 116.
            s.run("score kills Alex 5", "join Alex", "join Steve", "perm Alex vip.see true", "look Steve 4.5 64 3.5 180 0",
                    "look Alex 0.5 64 3.5 180 0", "wait 30");
            String info = s.run("boards info art", "boards info same");
            // art counts 11 elements: two rects, image, head, progress, two rects, top, text and
            // three lines. same counts 6, the image and five lines.
            assertTrue(info.contains("Elements: 11, pages: 2, click areas: 0, picture per player.")
                    && info.contains("Elements: 6, pages: 0, click areas: 0, shared picture."), info);
            BufferedImage a = map(s, "art", "Alex"), b = map(s, "art", "Steve");
            // White at 40% over the black background gives 255 × 0.4 = 102, which is 0x66 in each
            // channel.
            assertEquals(shown(0x666666), at(a, 8, 8), "rect at 40%");
            assertEquals(shown(0xFF0000), at(a, 20, 8));
            assertEquals(shown(0x0000FF), at(a, 44, 8));
            assertEquals(shown(0x007C00), at(a, 72, 8), "the viewer's head");
            // Steve has no skin file, so his head area must match the plain pixel at x 120.
            assertEquals(at(b, 120, 8), at(b, 72, 8), "Steve has no skin");
            assertEquals(shown(0xFF0000), at(a, 49, 24));
            assertEquals(shown(0x0000FF), at(a, 51, 24), "2 of 4 online fill half the bar");
            assertEquals(shown(0xFF0000), at(a, 108, 24));
            assertEquals(shown(0x000000), at(a, 120, 24));
            assertEquals(shown(0x000000), at(b, 108, 24));
            assertEquals(shown(0x00FF00), at(b, 120, 24));
            Set<Integer> ranking = new HashSet<>(), title = new HashSet<>();
            // left keeps the smallest x in rows 52 to 67 that shows red, so the right-aligned II
            // must start past x 100.
            int left = 128;
            for (int i = 0; i < 128 * 16; i++) {
                ranking.add(at(a, i % 128, 32 + i / 128));
                title.add(at(a, i % 128, 52 + i / 128));
                if (at(a, i % 128, 52 + i / 128) == shown(0xFF0000)) left = Math.min(left, i % 128);
            }
            assertTrue(ranking.contains(shown(0xFFD700)), "first place in gold");
            assertTrue(left > 100 && left < 128, "right aligned");
            assertTrue(title.contains(shown(Composer.darken(0xFF0000))), "shadow");
            BufferedImage t = map(s, "tokens", "Alex"), expected = map(s, "same", "Alex");
            // Rows 0 to 59 cover the five lines at y 0 to 48; resolved tokens must draw exactly
            // what same draws literally.
            assertArrayEquals(expected.getRGB(0, 0, 128, 60, null, 0, 128), t.getRGB(0, 0, 128, 60, null, 0, 128));
            for (int y : new int[] {80, 94, 108}) {
                assertFalse(java.util.Arrays.equals(band(a, y), band(t, y)), "token at " + y);
                // More than one colour in the band means the token drew some text and did not
                // resolve to nothing.
                assertTrue(java.util.Arrays.stream(band(t, y)).distinct().count() > 1, "blank token at " + y);
            }
            assertArrayEquals(map(s, "same", "Steve").getRGB(0, 0, 128, 60, null, 0, 128),
                    expected.getRGB(0, 0, 128, 60, null, 0, 128), "one shared picture");
            Set<Integer> frames = new HashSet<>(), pages = new HashSet<>();
            // Ten samples, each followed by wait 4. The GIF must show at least two frames, and
            // art's corner rect must show both page colours.
            for (int i = 0; i < 10; i++) {
                frames.add(at(map(s, "same", "Alex"), 8, 78));
                pages.add(at(map(s, "art", "Alex"), 122, 122));
                s.run("wait 4");
            }
            assertTrue(frames.size() >= 2 && pages.size() == 2, frames + " " + pages);
        }
    }

    @Test
    void packetModeShowsWallsAndHandsFramesBack() throws IOException {
        // Two maps wide and filled red, so the whole 256 by 128 wall is red.
        try (var s = start(board("wall", 0, "width: 2, elements: [{type: rect, width: 256, height: 128, color: '#ff0000'}]"),
                ENTITIES)) {
            Path config = dir.resolve("plugins/VystormBoards/config.yml");
            s.run("join Alex", "look Alex 0.5 64 3.5 180 0", "wait 2");
            // Switches to auto while the server runs; the reload below is what picks up the new
            // config.
            Files.writeString(config, "render-mode: auto\n");
            String packets = s.run("boards reload", "wait 3", "boards render", "walls Alex seen");
            assertTrue(packets.contains("Board 'wall' runs as packets: removed 2 item frames"), packets);
            assertTrue(packets.contains("Render mode: packets (configured: auto)") && packets.contains("Walls 1, viewers 1"), packets);
            // The seen wall for the board at 0 65 1 is 256 pixels wide, one image covering both
            // maps.
            BufferedImage wall = ImageIO.read(dir.resolve("seen/world_0_65_1.png").toFile());
            assertEquals(256, wall.getWidth());
            assertEquals(shown(0xFF0000), at(wall, 200, 100));
            // Switching back to entities must hang both frames again, and the player's seen-walls
            // command then reports nothing.
            Files.writeString(config, ENTITIES);
            String frames = s.run("boards reload", "wait 3", "walls Alex seen");
            assertTrue(frames.contains("Board 'wall': hung 2 item frames again (render mode: entities).")
                    && frames.contains("[Alex] no walls in sight"), frames);
            assertEquals(shown(0xFF0000), at(map(s, "wall", "Alex"), 60, 60));
        }
    }

    /**
     * The left 128 pixels run the command as the player, with a green message and a 30 cooldown;
     * the right half runs it as console with the message Sent. No board is named Alex, so the
     * error shows that {player} was replaced.
     */
    private static final String BUTTONS = board("btn", 0, "width: 2, clicks: ["
            + "{width: 128, command: '/boards info {player}', message: '<green>Done, {player}', cooldown: 30},"
            + "{x: 128, width: 128, command: 'boards info {player}', as: console, message: Sent}]");

    @Test
    void commandClicksRunMessageAndKeepCooldownsAcrossRestarts() throws IOException {
        try (var s = start(BUTTONS, ENTITIES)) {
            s.run("join Alex op", AT.formatted(0.5), "wait 2");
            String first = s.run("use Alex");
            assertTrue(first.contains("[Alex] There is no board named Alex.\n") && first.contains("[Alex] Done, Alex\n"), first);
            String again = s.run("wait 8", "use Alex");
            // Eight waits later the action bar must still count 30 or 29, and the message Done
            // must not repeat.
            assertTrue(again.matches("(?s).*\\[Alex] \\(action bar\\) Wait (30|29)s\n.*") && !again.contains("Done"), again);
            // Hitting at x 1.5 reaches the right area; the console's error line has no [Alex]
            // prefix, hence the leading newline in the check.
            String console = s.run(AT.formatted(1.5), "wait 2", "hit Alex");
            assertTrue(("\n" + console).contains("\nThere is no board named Alex.\n") && console.contains("[Alex] Sent\n"), console);
        }
        UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
        // After stop, cooldowns.yml must begin with the player's offline id as a key.
        assertTrue(Files.readString(dir.resolve("plugins/VystormBoards/cooldowns.yml")).startsWith(alex + ":\n"));
        try (var s = TestServer.start(dir)) {
            String waited = s.run("fill -2 64 0 5 68 0 STONE", "join Alex op", AT.formatted(0.5), "wait 2", "use Alex");
            // The cooldown must survive the restart; the pattern accepts 30 or 10 to 29 seconds
            // left.
            assertTrue(waited.matches("(?s).*\\[Alex] \\(action bar\\) Wait (30|[12]\\d)s\n.*"), waited);
        }
    }

    @Test
    void navigateClicksPinPagesPerPlayer() throws IOException {
        // Four 64-pixel areas across the 256-pixel board: previous, page 3, auto and next.
        // page-seconds 3600 keeps the pages from turning on their own during the test.
        String pages = board("nav", 0, "width: 2, page-seconds: 3600, pages: ["
                + "[{type: rect, width: 256, height: 128, color: '#ff0000'}], [{type: rect, width: 256, height: 128, color: '#0000ff'}],"
                + "[{type: rect, width: 256, height: 128, color: '#00ff00'}]], clicks: [{width: 64, navigate: previous},"
                + "{x: 64, width: 64, navigate: '3'}, {x: 128, width: 64, navigate: auto}, {x: 192, width: 64, navigate: next}]");
        try (var s = start(pages + board("flat", 3, "clicks: [{navigate: next}]"), ENTITIES)) {
            s.run("join Alex", "join Steve", "look Steve 4.5 64 3.5 180 0", "wait 2");
            var colors = java.util.List.of(shown(0xFF0000), shown(0x0000FF), shown(0x00FF00));
            // auto is the index of whichever page is showing now.
            int auto = colors.indexOf(at(map(s, "nav", "Alex"), 10, 10));
            assertTrue(auto >= 0);
            // x 1.75 hits next, so the page shown is (auto + 1) % 3 and its number is one more. If
            // auto is 2, the expected text is Page 1 of 3.
            String next = s.run(AT.formatted(1.75), "use Alex", "wait 2");
            assertTrue(next.contains("[Alex] (action bar) Page " + ((auto + 1) % 3 + 1) + " of 3"), next);
            assertEquals(colors.get((auto + 1) % 3), at(map(s, "nav", "Alex"), 10, 10));
            assertEquals(colors.get(auto), at(map(s, "nav", "Steve"), 10, 10), "others keep the turning page");
            // x 0.75 hits the '3' area, which jumps to the green page at index 2.
            s.run(AT.formatted(0.75), "use Alex", "wait 2");
            assertEquals(colors.get(2), at(map(s, "nav", "Alex"), 10, 10));
            // x 0.25 hits previous, which goes from page 3 back to the blue page.
            s.run(AT.formatted(0.25), "use Alex", "wait 2");
            assertEquals(colors.get(1), at(map(s, "nav", "Alex"), 10, 10));
            // x 1.25 hits auto, which unpins the page and shows the rotating page again.
            String back = s.run(AT.formatted(1.25), "use Alex", "wait 2");
            assertTrue(back.contains("[Alex] (action bar) Pages turn by themselves again"), back);
            assertEquals(colors.get(auto), at(map(s, "nav", "Alex"), 10, 10));
            // flat at x 3 defines no pages, so next has nowhere to go.
            assertTrue(s.run(AT.formatted(3.5), "use Alex").contains("[Alex] That page does not exist."));
            // With per-player turned off, navigate clicks must refuse and no page message may be
            // shown.
            Files.writeString(dir.resolve("plugins/VystormBoards/config.yml"), ENTITIES + "per-player:\n  enabled: false\n");
            String off = s.run("boards reload", "wait 2", AT.formatted(1.75), "use Alex");
            assertTrue(off.contains("[Alex] Not available") && !off.contains("Page"), off);
        }
    }

    @Test
    void photosReplaceElementsAfterConfirmation() throws IOException {
        Path photos = dir.resolve("plugins/VystormSnapshot/photos");
        try (var s = start(board("btn", 0, "elements: [{text: Hi}], clicks: [{command: spawn}]"), ENTITIES)) {
            s.run("join Alex op", "look Alex 0.5 64 3.5 180 0");
            String ask = s.run("run Alex boards photos btn");
            // The photos dialog must open and offer a Player button among its choices.
            assertTrue(ask.contains("[Alex] dialog: Photos") && ask.contains("[Alex]   button 3: Player"), ask);
            assertTrue(s.run("press Alex 1").contains("[Alex] No photos folder found."));
            Files.createDirectories(photos);
            // Photo 1 is listed and published, but without a 1.png there is still nothing to show.
            Files.writeString(photos.resolve("album.yml"), "photos:\n  '1': {name: Alex}\n");
            Files.writeString(photos.resolve("gallery.yml"), "exhibits:\n  '1': {published: true}\n");
            assertTrue(s.run("run Alex boards photos btn", "press Alex 1").contains("[Alex] No photos found for gallery."));
            png(photos.resolve("1.png"), 32, 32, 0xFF0000);
            String confirm = s.run("run Alex boards photos btn", "press Alex 1");
            // The prompt counts what will be replaced: the one Hi element and no pages.
            assertTrue(confirm.contains("Replace the 1 elements and 0 pages of btn with the photos of gallery?"), confirm);
            assertTrue(s.run("press Alex 1").contains("[Alex] Board btn now shows the photos of gallery."));
            s.run("wait 20");
            assertEquals(shown(0xFF0000), at(map(s, "btn", "Alex"), 64, 64));
        }
        String saved = Files.readString(dir.resolve("plugins/VystormBoards/boards.yml"));
        // Read after stop: the board must now hold a snapshot:gallery image, with its clicks and
        // the Hi text gone.
        assertTrue(saved.contains("file: snapshot:gallery") && !saved.contains("clicks") && !saved.contains("Hi"), saved);
    }
}
