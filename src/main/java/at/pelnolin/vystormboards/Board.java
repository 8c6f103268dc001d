/*
 * Holds one board's layout, read from a config section, and answers questions about it for the
 * code that paints and hit-tests it. read() parses facing, grid size, shared elements, rotating
 * pages and click areas, and elements() turns each element map into a sealed Element, wrapped in
 * Gated when a permission is given. The constructor copies every list, so a Board is immutable;
 * withMaps() is the only way to change its map ids, and it builds a new Board. At draw time,
 * page() and visible() pick the elements from the wall clock, clickAt() finds the area under a
 * projected pixel, and perPlayer() says whether one render can serve every viewer. tileAt() maps a
 * block position in the wall to a row-major tile index.
 */
package at.pelnolin.vystormboards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A board from the config: a width x height wall of maps facing along facingX/facingZ,
 * painted with text, rects, heads, bars, images or leaderboards.
 */
public final class Board {
    public final String name;
    public final String world;
    public final int x;
    public final int y;
    public final int z;
    /**
     * read() always sets exactly one of facingX and facingZ to 1 or -1 and the other to 0;
     * tileAt() relies on that to find the board's plane and column direction.
     */
    public final int facingX;
    public final int facingZ;
    /** The grid size, in tiles. */
    public final int width;
    public final int height;
    public final boolean glow;
    /** RGB for pixels nothing covers. */
    public final int background;
    /**
     * read() stores refresh-seconds times 20, after clamping the seconds to 1-3600, so this ranges
     * from 20 to 72000.
     */
    public final int refreshTicks;
    /** Elements drawn on every page, under the page's own. */
    public final List<Element> elements;
    /** Pages the board rotates through - empty when the board is one static face. */
    public final List<List<Element>> pages;
    public final int pageSeconds;
    /**
     * Order matters: clickAtPage() returns the first matching index, so an earlier area wins where
     * areas overlap.
     */
    public final List<Click> clicks;
    public final List<Integer> maps;

    /** Something painted on the board: integer board pixels and 0xRRGGBB colors. */
    public sealed interface Element permits Rect, Image, Text, Head, Progress, Gated, Top {
    }

    /** A filled rectangle; {@code alpha} is its opacity, 0-100. */
    public record Rect(int x, int y, int w, int h, int rgb, int alpha) implements Element {
    }

    /** A picture file fitted into the rect, optionally dithered. */
    public record Image(String file, int x, int y, int w, int h, boolean dither) implements Element {
    }

    /** A line of text, top-left anchored. */
    public record Text(String text, int x, int y, int width, int size, Align align, int rgb,
                       boolean shadow, String font, double lineHeight, boolean fit)
            implements Element {
    }

    /** A player's skin head, scaled to size x size. */
    public record Head(int x, int y, int size, String player) implements Element {
    }

    /** A bar filled in proportion to value over max, top-left anchored. */
    public record Progress(int x, int y, int w, int h, String value, String max, int rgb,
                           int backgroundRgb) implements Element {
    }

    /**
     * A leaderboard drawn in place: the top {@code rows} of one source. {@code size} is
     * the font size; {@code highlight} marks the viewing player's own row.
     */
    public record Top(String source, int x, int y, int w, int rows, int size, int rgb, int valueRgb,
                      boolean heads, boolean medals, String format, boolean lowest, boolean highlight,
                      String font, String label, boolean orderSet, boolean formatSet) implements Element {
        /** A leaderboard whose order and format count as explicitly set. */
        public Top(String source, int x, int y, int w, int rows, int size, int rgb, int valueRgb,
                   boolean heads, boolean medals, String format, boolean lowest, boolean highlight,
                   String font, String label) {
            // Both flags are true, so defaults() returns this instance unchanged.
            this(source, x, y, w, rows, size, rgb, valueRgb, heads, medals, format, lowest, highlight,
                    font, label, true, true);
        }

        /** The same board with site rankings filling unstated order and number style. */
        public Top defaults(boolean rankingLowest, String rankingFormat) {
            // Order is filled whenever it was not written; format only when it was not written and
            // a ranking format exists. For example, orderSet false, formatSet true and
            // rankingLowest true gives a copy with lowest true and the old format.
            boolean useOrder = !orderSet;
            boolean useFormat = !formatSet && rankingFormat != null;
            if (!useOrder && !useFormat) return this;
            // The copy is marked as set on both counts, so calling defaults() on it again returns
            // it as is.
            return new Top(source, x, y, w, rows, size, rgb, valueRgb, heads, medals,
                    useFormat ? rankingFormat : format, useOrder ? rankingLowest : lowest, highlight, font, label,
                    true, true);
        }
    }

    /** Horizontal alignment of a text element. */
    public enum Align { LEFT, CENTER, RIGHT }

    /**
     * An element shown only to viewers holding {@code permission} - hidden from everyone
     * else. It makes the board per-player.
     */
    public record Gated(String permission, Element element) implements Element {
    }

    /**
     * Rectangle that outlines the pad a command is bound to. The rectangle is in map
     * pixels and hit testing happens after the interaction has been projected back
     * to those pixels.
     */
    public record Click(int x, int y, int w, int h, String command, boolean console, String message,
                        int page, String permission, int cooldown, String vote,
                        String navigate, String guestbook, String id, String label) {
        public Click(int x, int y, int w, int h, String command, boolean console, String message,
                     int page, String permission, int cooldown, String vote, String navigate,
                     String guestbook) {
            // A blank id makes storageKey() fall back to the area's fields.
            this(x, y, w, h, command, console, message, page, permission, cooldown, vote, navigate, guestbook, "", "");
        }

        public Click(int x, int y, int w, int h, String command, boolean console, String message,
                     int page, String permission, int cooldown, String vote, String navigate) {
            // These shorter constructors chain into each other, each filling the next missing
            // trailing field with an empty string.
            this(x, y, w, h, command, console, message, page, permission, cooldown, vote, navigate, "");
        }

        public Click(int x, int y, int w, int h, String command, boolean console, String message,
                     int page, String permission, int cooldown, String vote) {
            this(x, y, w, h, command, console, message, page, permission, cooldown, vote, "");
        }

        public Click(int x, int y, int w, int h, String command, boolean console, String message) {
            // Page 0 makes the area live on every page; an empty permission and a cooldown of 0
            // come with it.
            this(x, y, w, h, command, console, message, 0, "", 0);
        }

        public Click(int x, int y, int w, int h, String command, boolean console, String message,
                     int page, String permission, int cooldown) {
            this(x, y, w, h, command, console, message, page, permission, cooldown, "");
        }

        /**
         * A stable key for per-player state: the explicit id, or else the area's defining
         * fields, hashed together with the board name.
         */
        String storageKey(String board) {
            // Without an id the key is built from fields, e.g. "[0, 10, 20, 64, 32, /spawn, , ,
            // ]". Editing any of these fields gives a new key, so stored per-player state no
            // longer matches; two areas with identical fields share a key.
            String identity = id.isBlank()
                    ? List.of(page, x, y, w, h, command, vote, guestbook, navigate).toString()
                    : id;
            // nameUUIDFromBytes is deterministic (MD5-based), so the same board and identity give
            // the same key across restarts. The board prefix keeps identical areas on different
            // boards apart.
            return java.util.UUID.nameUUIDFromBytes((board + "/" + identity)
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8))
                    .toString();
        }

        /** Whether a (scaled) map pixel falls inside. */
        boolean contains(int px, int py) {
            // The edges are half-open: x 10 with w 20 covers pixels 10 to 29.
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    public Board(String name, String world, int x, int y, int z, int facingX, int facingZ,
                 int width, int height, boolean glow, int background, int refreshTicks,
                 List<Element> elements, List<Click> clicks, List<Integer> maps) {
        // No pages, with a 10-second rotation that never applies because there are no pages to
        // rotate.
        this(name, world, x, y, z, facingX, facingZ, width, height, glow, background,
                refreshTicks, elements, List.of(), 10, clicks, maps);
    }

    public Board(String name, String world, int x, int y, int z, int facingX, int facingZ,
                 int width, int height, boolean glow, int background, int refreshTicks,
                 List<Element> elements, List<List<Element>> pages, int pageSeconds,
                 List<Click> clicks, List<Integer> maps) {
        this.name = name;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.facingX = facingX;
        this.facingZ = facingZ;
        this.width = width;
        this.height = height;
        this.glow = glow;
        this.background = background;
        this.refreshTicks = refreshTicks;
        // List.copyOf gives unmodifiable lists, so callers cannot alter a board after it is built.
        this.elements = List.copyOf(elements);
        // Each page is copied on its own so the inner lists are unmodifiable too.
        this.pages = pages.stream().map(List::copyOf).toList();
        // At least 1, so page() never divides by zero.
        this.pageSeconds = Math.max(1, pageSeconds);
        this.clicks = List.copyOf(clicks);
        this.maps = List.copyOf(maps);
    }

    /** The painted resolution of the whole board, in pixels. */
    public int pixelWidth() {
        // 128 pixels per tile; at the maximum width of 16 that is 2048 pixels.
        return width * Geometry.TILE;
    }

    public int pixelHeight() {
        return height * Geometry.TILE;
    }

    /**
     * Whether any element or click varies by the viewer - placeholders, the viewer's
     * own head, a permission gate, a leaderboard whose own row is highlighted, or a
     * navigating click. Anything that could vary rules out sharing one render across viewers.
     */
    public boolean perPlayer() {
        // A navigating click makes the board per-player on its own, whatever the elements are.
        if (clicks.stream().anyMatch(click -> !click.navigate().isBlank())) return true;
        // Every page is checked, not only the current one, so the answer does not change as pages
        // rotate.
        List<Element> all = new ArrayList<>(elements);
        pages.forEach(all::addAll);
        for (Element e : all) if (personal(e)) return true;
        return false;
    }

    private static boolean personal(Element e) {
        return switch (e) {
            // Any brace or percent sign counts, even a literal one, so the check errs toward
            // per-player.
            case Text t -> t.text().contains("{") || t.text().contains("%");
            // A fixed uuid/name is the same head for everyone; only the viewer's own varies.
            case Head h -> h.player().isBlank();
            // The same markers are looked for in both the value and the max string.
            case Progress p -> p.value().contains("%") || p.value().contains("{")
                    || p.max().contains("%") || p.max().contains("{");
            // Gated content differs per viewer entirely.
            case Gated g -> true;
            // Only the highlighted row differs, but it changes the rendering.
            case Top t -> t.highlight();
            // Rect and Image never vary by viewer.
            default -> false;
        };
    }

    /** Every element across the board, whichever page it belongs to, with gates unwrapped. */
    public List<Element> all() {
        // Gates are unwrapped one level, so a leaderboard behind a permission still shows up in
        // tops() and mentions().
        List<Element> all = new ArrayList<>();
        List<Element> raw = new ArrayList<>(elements);
        pages.forEach(raw::addAll);
        for (Element element : raw) {
            all.add(element instanceof Gated gated ? gated.element() : element);
        }
        return all;
    }

    /** The board's leaderboards. */
    public List<Top> tops() {
        List<Top> tops = new ArrayList<>();
        for (Element element : all()) if (element instanceof Top top) tops.add(top);
        return tops;
    }

    /** Whether some text or bar, lowercased, contains {@code needle}. */
    public boolean mentions(String needle) {
        for (Element element : all()) {
            boolean hit = switch (element) {
                // The needle itself is not lowercased here; callers must pass it in lowercase for
                // the match to ignore case.
                case Text t -> t.text().toLowerCase(java.util.Locale.ROOT).contains(needle);
                // Value and max are joined with no separator, so a match can span the join.
                case Progress p -> (p.value() + p.max()).toLowerCase(java.util.Locale.ROOT).contains(needle);
                default -> false;
            };
            if (hit) return true;
        }
        return false;
    }

    /** The current page for a clock reading in milliseconds. */
    public int page(long nowMillis) {
        // Whole seconds since the epoch divided into slots: pageSeconds 10, 3 pages, 125000 ms
        // gives 125 / 10 = 12, and 12 % 3 = page 0. Every viewer reading the same clock sees the
        // same page.
        return pages.isEmpty() ? 0 : (int) ((nowMillis / 1000L / pageSeconds) % pages.size());
    }

    /** Shared elements followed by the board's current page. */
    public List<Element> visible(long nowMillis) {
        return visiblePage(page(nowMillis));
    }

    public List<Element> visiblePage(int page) {
        // With no pages the shared list is returned as is and the page argument is ignored.
        if (pages.isEmpty()) return elements;
        List<Element> out = new ArrayList<>(elements);
        // The page must be within 0 to pages.size() - 1, or get() throws
        // IndexOutOfBoundsException.
        out.addAll(pages.get(page));
        return out;
    }

    /** Index of the hit area under a projected click pixel, or {@code -1}. */
    public int clickAt(int px, int py, long nowMillis, java.util.function.Predicate<String> hasPermission) {
        return clickAtPage(px, py, page(nowMillis), hasPermission);
    }

    /** Hit testing for a given zero-based page. */
    public int clickAtPage(int px, int py, int page, java.util.function.Predicate<String> hasPermission) {
        // Click pages in the config count from 1, with 0 meaning every page, so zero-based page 1
        // is compared as 2.
        int current = page + 1;
        for (int i = 0; i < clicks.size(); i++) {
            Click area = clicks.get(i);
            // An area must contain the pixel, be on the current page or all pages, and pass its
            // permission if it has one.
            if (area.contains(px, py)
                    && (area.page() <= 0 || area.page() == current)
                    && (area.permission().isBlank() || permitted(area.permission(), hasPermission))) {
                return i;
            }
        }
        return -1;
    }

    /** {@code group.vip} requires it; {@code !group.vip} excludes it. */
    public static boolean permitted(String permission, java.util.function.Predicate<String> hasPermission) {
        boolean negate = permission.startsWith("!");
        // For "!group.vip", negate is true and "group.vip" is tested; a holder gets true != true,
        // which is false, so the area is excluded for them.
        return hasPermission.test(negate ? permission.substring(1) : permission) != negate;
    }

    public Board withMaps(List<Integer> newMaps) {
        // Everything but the maps is carried over; the constructor copies the lists again.
        return new Board(name, world, x, y, z, facingX, facingZ, width, height, glow, background,
                refreshTicks, elements, pages, pageSeconds, clicks, newMaps);
    }

    /**
     * A color from the config: a #RRGGBB hex, or a name Adventure knows ("gold",
     * "gray").
     */
    public static int color(String raw, int fallback) {
        // A null or blank value keeps the caller's fallback.
        if (raw == null || raw.isBlank()) return fallback;
        String s = raw.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // Only six-digit hex is parsed; "#fff" falls through to the name lookup, finds no name and
        // returns the fallback.
        if (s.length() == 6) {
            try {
                return Integer.parseInt(s, 16);
            } catch (NumberFormatException ignored) {
                // not hex after all - try it as a name below
            }
        }
        // Names are looked up in lowercase in Adventure's named colors, such as "gold" or
        // "dark_gray".
        NamedTextColor named = NamedTextColor.NAMES.value(s.toLowerCase(java.util.Locale.ROOT));
        return named == null ? fallback : named.value();
    }

    public static Board read(String name, ConfigurationSection c) {
        // Facing defaults to NORTH and is matched case-insensitively.
        String facing = c.getString("facing", "NORTH").toUpperCase(java.util.Locale.ROOT);
        int fx = switch (facing) {
            case "EAST" -> 1;
            case "WEST" -> -1;
            default -> 0;
        };
        int fz = switch (facing) {
            case "SOUTH" -> 1;
            case "NORTH" -> -1;
            default -> 0;
        };
        // Any other facing leaves both components 0, and it is rejected with the valid choices in
        // the message.
        if (fx == 0 && fz == 0) {
            throw new IllegalArgumentException(name + ".facing: " + facing + " (north, east, south, west)");
        }
        // Both dimensions are clamped to 1-16 tiles.
        int width = Math.clamp(c.getInt("width", 1), 1, 16);
        int height = Math.clamp(c.getInt("height", 1), 1, 16);
        List<Element> elements = elements(c.getMapList("elements"));
        List<List<Element>> pages = new ArrayList<>();
        // Each page is a list of element maps; entries that are not lists or maps are skipped.
        for (Object page : c.getList("pages", List.of())) {
            // A page entry that is not a list is dropped rather than kept as an empty page, so the
            // pages after it move up by one index.
            if (page instanceof List<?> ms) {
                List<Map<?, ?>> maps = ms.stream()
                        .filter(Map.class::isInstance)
                        .<Map<?, ?>>map(m -> (Map<?, ?>) m)
                        .toList();
                pages.add(elements(maps));
            }
        }
        List<Click> clicks = new ArrayList<>();
        for (Map<?, ?> raw : c.getMapList("clicks")) {
            // The raw map is wrapped in a section so the typed getters with defaults can be used.
            ConfigurationSection ca = section(raw);
            // Defaults give a full 128 by 128 area at the top-left; "as: console" is matched
            // case-insensitively and any other value runs as the player. Negative pages become 0,
            // and the cooldown is clamped to 0-86400.
            clicks.add(new Click(
                    ca.getInt("x", 0), ca.getInt("y", 0),
                    ca.getInt("width", 128), ca.getInt("height", 128),
                    ca.getString("command", ""),
                    "console".equalsIgnoreCase(ca.getString("as", "player")),
                    ca.getString("message", ""),
                    Math.max(0, ca.getInt("page", 0)),
                    ca.getString("permission", "").trim(),
                    Math.clamp(ca.getInt("cooldown", 0), 0, 86400),
                    ca.getString("vote", "").trim(),
                    ca.getString("navigate", "").trim().toLowerCase(java.util.Locale.ROOT),
                    ca.getString("guestbook", "").trim().toLowerCase(java.util.Locale.ROOT),
                    ca.getString("id", ""),
                    ca.getString("label", "")));
        }
        return new Board(
                name,
                c.getString("world", "world"),
                c.getInt("x"), c.getInt("y"), c.getInt("z"),
                fx, fz,
                width, height,
                c.getBoolean("glow", true),
                color(c.getString("background"), 0x252a33),
                Math.clamp(c.getInt("refresh-seconds", 5), 1, 3600) * 20,
                elements,
                pages,
                Math.clamp(c.getInt("page-seconds", 10), 1, 3600),
                clicks,
                c.getIntegerList("maps"));
    }

    private static List<Element> elements(List<? extends Map<?, ?>> raws) {
        List<Element> elements = new ArrayList<>();
        for (Map<?, ?> raw : raws) {
            ConfigurationSection e = section(raw);
            // An element without a type is text, and the type is matched case-insensitively.
            String type = e.getString("type", "text").toLowerCase(java.util.Locale.ROOT);
            int ex = e.getInt("x", 0);
            int ey = e.getInt("y", 0);
            Element element = switch (type) {
                // A rect defaults to 64 by 64, black and fully opaque.
                case "rect" -> new Rect(ex, ey, e.getInt("width", 64), e.getInt("height", 64),
                        color(e.getString("color"), 0x000000),
                        Math.clamp(e.getInt("opacity", 100), 0, 100));
                case "image" -> new Image(e.getString("file", ""), ex, ey,
                        e.getInt("width", 0), e.getInt("height", 0),
                        e.getBoolean("dither", true));
                case "head" -> new Head(ex, ey,
                        Math.clamp(e.getInt("size", 64), 8, 1024),
                        e.getString("player", ""));
                // "bar" is an alias for "progress".
                case "progress", "bar" -> new Progress(ex, ey,
                        e.getInt("width", 128), e.getInt("height", 12),
                        e.getString("value", "0"), e.getString("max", "100"),
                        color(e.getString("color"), 0x3a7d44),
                        color(e.getString("background"), 0x14171c));
                // The source is trimmed here; lowestFirst() gets the untrimmed string and trims it
                // itself.
                case "top", "leaderboard" -> new Top(
                        e.getString("source", "").trim(),
                        ex, ey,
                        e.getInt("width", 0),
                        Math.clamp(e.getInt("rows", 5), 1, 50),
                        Math.clamp(e.getInt("size", 16), 6, 128),
                        color(e.getString("color"), 0xffffff),
                        color(e.getString("value-color"), 0xe3b04b),
                        e.getBoolean("heads", true),
                        e.getBoolean("medals", true),
                        e.getString("format", "number"),
                        lowestFirst(e.getString("order"), e.getString("source", "")),
                        e.getBoolean("highlight", false),
                        e.getString("font", "SansSerif"),
                        e.getString("label", ""),
                        orderWritten(e.getString("order")),
                        e.isSet("format"));
                case "text" -> {
                Align align;
                try {
                    // An unknown alignment falls back to LEFT instead of failing the board.
                    align = Align.valueOf(e.getString("align", "left").toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException wrong) {
                    align = Align.LEFT;
                }
                yield new Text(
                        e.getString("text", ""),
                        ex, ey,
                        e.getInt("width", 0),
                        Math.clamp(e.getInt("size", 16), 6, 256),
                        align,
                        color(e.getString("color"), 0xffffff),
                        e.getBoolean("shadow", true),
                        e.getString("font", "SansSerif"),
                        Math.clamp(e.getDouble("line-height", 1.2), 0.5, 3.0),
                        e.getBoolean("fit", true));
                }
                // An unknown type throws, which aborts reading the whole board.
                default -> throw new IllegalArgumentException(
                        "element.type: " + type + " (text, rect, image, head, progress, bar, top, leaderboard)");
            };
            String permission = e.getString("permission", "");
            // Any element type can be gated; a leading "!" is kept and later handled by
            // permitted().
            elements.add(permission.isBlank() ? element : new Gated(permission.trim(), element));
        }
        return elements;
    }

    static boolean orderWritten(String order) {
        // Only the four words that lowestFirst() switches on count as written; anything else
        // leaves the order open to defaults().
        String value = order == null ? "" : order.trim().toLowerCase(java.util.Locale.ROOT);
        return List.of("ascending", "lowest", "descending", "highest").contains(value);
    }

    /**
     * Whether a leaderboard ranks lowest first: a written order wins; otherwise
     * minigames sources rank lowest first and other sources highest first.
     */
    static boolean lowestFirst(String order, String source) {
        String value = order == null ? "" : order.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (value) {
            case "ascending", "lowest" -> true;
            case "descending", "highest" -> false;
            // With no recognised order, the trimmed source is classified by Leaderboards.kind, and
            // only the kind "minigames" ranks lowest first.
            default -> Leaderboards.kind(source == null ? "" : source.trim()).equals("minigames");
        };
    }

    /**
     * The first number in the text, parsed with the locale's grouping and decimal
     * separators; 0 when there is none.
     */
    static double number(String text) {
        // Locale.US uses a comma for grouping and a dot for decimals, so "Score: 1,234.5 pts"
        // gives 1234.5.
        return number(text, java.util.Locale.US);
    }

    static double number(String text, java.util.Locale locale) {
        if (text == null) return 0;
        java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(locale);
        // The search finds the first decimal digit, with an optional minus sign before it, so
        // "Level -3" gives -3; \p{Nd} accepts any Unicode decimal digit.
        java.util.regex.Matcher start = java.util.regex.Pattern.compile("-?\\p{Nd}").matcher(text);
        if (!start.find()) return 0;
        java.text.ParsePosition position = new java.text.ParsePosition(start.start());
        // With a ParsePosition, parse returns null on failure instead of throwing, and it stops at
        // the first character it cannot use.
        Number result = format.parse(text, position);
        return result == null ? 0 : result.doubleValue();
    }

    private static ConfigurationSection section(Map<?, ?> raw) {
        org.bukkit.configuration.MemoryConfiguration c = new org.bukkit.configuration.MemoryConfiguration();
        // Keys go through Bukkit's path handling, so a key containing a dot becomes a nested path.
        for (Map.Entry<?, ?> entry : raw.entrySet()) c.set(String.valueOf(entry.getKey()), entry.getValue());
        return c;
    }

    /**
     * The index of the map tile a block belongs to, or {@code -1} when the block
     * is outside the grid or not in the board's plane.
     */
    int tileAt(int blockX, int blockY, int blockZ) {
        // The board's y is its top row and rows count downward: y 70 and blockY 68 give row 2.
        int row = y - blockY;
        if (row < 0 || row >= height) return -1;
        int dx = blockX - x;
        int dz = blockZ - z;
        // The offset projected on the facing must be zero, which means the block lies in the
        // board's plane.
        if (dx * facingX + dz * facingZ != 0) return -1;
        // Facing north (0, -1) gives col = -dx, so columns run toward -x; facing east (1, 0) gives
        // col = -dz. For example, north with dx -2 gives col 2, and the index is then row * width
        // + col.
        int col = dx * facingZ - dz * facingX;
        return col < 0 || col >= width ? -1 : row * width + col;
    }

    /** The facing as its cardinal name. */
    public static String facingName(int facingX, int facingZ) {
        // Any facing other than east, west or south, including (0, 0), comes back as NORTH.
        if (facingX == 1) return "EAST";
        if (facingX == -1) return "WEST";
        return facingZ == 1 ? "SOUTH" : "NORTH";
    }
}
