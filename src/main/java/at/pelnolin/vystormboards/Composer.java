/*
 * Renders a board into an array of opaque RGB pixels using only Java 2D. render fills the
 * background, then paints the elements of one page in order, so later elements cover earlier ones.
 * draw dispatches on the element type, and each painter first checks the deployment switches, so a
 * switched-off feature paints nothing. Image frames, player faces and rankings come from injected
 * resolvers, and animation frames depend only on the clock. Text passes through StyledText runs,
 * optional shrink-to-fit and word wrap, while ranking elements lay out rank, head, name and value
 * columns per row. The setters for rankings, switches and the fps cap change state that every
 * later render reads.
 */
package at.pelnolin.vystormboards;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Composes a {@link Board} into a plain {@code int[]} of pixels — JDK classes
 * only, no Bukkit types, so the whole rendering pipeline is testable off-server.
 */
public final class Composer {

    /** Resolves image frames and their timing. */
    public interface Images {
        /**
         * Returns the given frame scaled to fit inside boxW × boxH; drawImage centres the result
         * in the box and draws nothing when it is null.
         */
        BufferedImage fitted(String file, int frame, int boxW, int boxH, boolean dither);
        /**
         * By default every file counts as one static frame, so frame always returns 0 unless this
         * is overridden.
         */
        default int frames(String file) { return 1; }
        /**
         * Default per-frame delay, in the milliseconds that frame divides the clock by.
         */
        default int delay(String file) { return 100; }

        /** The frame showing at {@code now}, given the per-image delay and the
         *  global animation fps cap {@code maxFps}. */
        default int frame(String file, long now, int maxFps) {
            int count = frames(file);
            if (count <= 1) return 0;
            // The slower of the image's own delay and the fps cap wins: with delay 100 and maxFps
            // 4, 1000 / 4 = 250, so each frame shows for 250 ms; a maxFps of 0 or less counts as
            // 1.
            long speed = Math.max(delay(file), 1000L / Math.max(1, maxFps));
            // floorMod keeps the index in 0..count-1 even for a negative clock: now 1000, speed
            // 250 and 3 frames give 4 mod 3 = 1.
            return (int) Math.floorMod(now / speed, (long) count);
        }
    }

    /** Resolves ranking elements. */
    public interface Rankings {
        /** Ranked entries for a source, best first. */
        List<Leaderboards.Ranked> ranking(String source, boolean lowest);
        /** Text for a ranking with no data yet. */
        default String empty(String source) { return ""; }
        /** An element with its display options filled in; {@code null} falls
         *  back to the element as stored. */
        default Board.Top effective(Board.Top leaderboard) { return leaderboard; }
    }

    /** Locale for board numbers. */
    Locale numberLocale = Locale.US;

    private final Images images;
    private final Function<String, BufferedImage> faces;
    /**
     * Until a real source is set, every ranking is empty, so ranking elements show only the
     * empty-ranking text.
     */
    private Rankings rankings = (source, lowest) -> List.of();

    public void rankings(Rankings rankings) { this.rankings = rankings; }

    /**
     * Defaults to every feature on.
     */
    private Feature.Switches switches = Feature.Switches.without();

    /** Which feature classes this deployment renders — a switched-off
     *  feature never paints, whatever elements boards carry. */
    void switches(Feature.Switches switches) {
        // A null argument resets to all features on rather than leaving a null that the painters
        // would dereference.
        this.switches = switches == null ? Feature.Switches.without() : switches;
    }

    public Composer(Images images, Function<String, BufferedImage> faces) {
        this.images = images; this.faces = faces;
    }

    /** Renders with a clock-resolved page. */
    public int[] render(Board board, UnaryOperator<String> resolve, String player) {
        // Every permission passes, and the page comes from the board's own clock at the current
        // time.
        return render(board, resolve, player, permission -> true, System.currentTimeMillis());
    }

    /** The current frame of an animated image at {@code now}, capped at
     *  {@code maxFps} — identical for every viewer. Static images are frame 0. */
    public int frame(String file, long now, int maxFps) {
        if (!switches.on(Feature.ANIMATIONS)) return 0; // animations-off freezes on one frame
        return images.frame(file, now, maxFps);
    }

    /** Deployment frame-rate cap for animated images. */
    private int maxFps = 4;

    /** Sets the animation fps cap, clamped to 1–20. */
    public void maxFps(int fps) { this.maxFps = Math.clamp(fps, 1, 20); }

    /** Renders an explicit {@code millis} — for callers that carry a clock of
     *  their own, including tests. */
    public int[] render(Board board, UnaryOperator<String> resolve, String player,
                        Predicate<String> permitted, long millis) {
        // The active page is picked by the board from the same millis used for animation frames.
        return render(board, resolve, player, permitted, millis, board.page(millis));
    }

    /** Everything explicit: clock, permission check, and active page. */
    public int[] render(Board board, UnaryOperator<String> resolve, String player,
                        Predicate<String> permitted, long millis, int page) {
        return render(board, resolve, player, permitted, millis, page, false);
    }

    /** The full variant — {@code preview} marks text lines that overflow their
     *  box or the board. */
    int[] render(Board board, UnaryOperator<String> resolve, String player,
                 Predicate<String> permitted, long millis, int page, boolean preview) {
        // The image has no alpha channel, so every element paints over the background fill.
        int w = board.pixelWidth(), h = board.pixelHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // The background is painted first so any area no element covers keeps the board
            // colour.
            g.setColor(new Color(board.background));
            g.fillRect(0, 0, w, h);
            // Elements paint in page order; later ones overdraw earlier ones.
            for (Board.Element element : board.visiblePage(page)) {
                draw(g, element, resolve, player, permitted, millis, w, h, preview);
            }
        } finally {
            // Disposing in finally releases the graphics context even when an element throws.
            g.dispose();
        }
        // getData hands back the raster's own backing array, so the returned pixels share storage
        // with the image.
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        // TYPE_INT_RGB stores 0x00RRGGBB, so the alpha byte is set here to make each pixel read as
        // opaque ARGB.
        for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xFF << 24; // fully opaque
        return pixels;
    }

    private void draw(Graphics2D g, Board.Element element, UnaryOperator<String> resolve,
                      String player, Predicate<String> permitted, long millis, int w, int h,
                      boolean preview) {
        // The pattern switch must stay exhaustive, so any new element type needs a case here.
        switch (element) {
            case Board.Gated gated -> {
                // A leading "!" inverts the check; nested gates combine conjunctively.
                boolean negated = gated.permission().startsWith("!");
                String node = negated ? gated.permission().substring(1) : gated.permission();
                // With "!vip" the node is "vip" and the inner element draws only when the check
                // fails; without "!" it draws only when it passes, and a nested gate recurses
                // through draw again.
                if (permitted.test(node) != negated) {
                    draw(g, gated.element(), resolve, player, permitted, millis, w, h, preview);
                }
            }
            case Board.Rect r -> {
                if (!switches.on(Feature.RECTANGLES)) return;
                // Alpha is a percentage turned into 0.0–1.0; values outside 0–100 make getInstance
                // throw.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, r.alpha() / 100f));
                g.setColor(new Color(r.rgb()));
                g.fillRect(r.x(), r.y(), r.w(), r.h());
                // Restores opaque painting so later elements are not drawn translucent.
                g.setComposite(AlphaComposite.SrcOver);
            }
            case Board.Progress bar -> {
                if (!switches.on(Feature.PROGRESS)) return;
                // Both ends come from resolved placeholder text parsed with numberLocale, so the
                // bar tracks live values.
                double max = Board.number(resolve.apply(bar.max()), numberLocale);
                double value = Board.number(resolve.apply(bar.value()), numberLocale);
                g.setColor(new Color(bar.backgroundRgb()));
                g.fillRect(bar.x(), bar.y(), bar.w(), bar.h());
                g.setColor(new Color(bar.rgb()));
                // Value 30 of max 120 on an 80-pixel bar fills 0.25 × 80 = 20 pixels over the
                // full-width background.
                g.fillRect(bar.x(), bar.y(), fill(value, max, bar.w()), bar.h());
            }
            case Board.Image i -> {
                if (switches.on(Feature.IMAGES)) drawImage(g, i, w, h, millis);
            }
            case Board.Head head -> {
                if (!switches.on(Feature.HEADS)) return;
                // A blank player name shows the viewer's own face.
                String who = head.player().isBlank() ? player : head.player();
                BufferedImage face = faces.apply(who);
                if (face != null) {
                    // This hint stays set on g for every element painted after it in the same
                    // render.
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    g.drawImage(face, head.x(), head.y(), head.size(), head.size(), null);
                }
            }
            case Board.Text text -> {
                if (switches.on(Feature.TEXT)) {
                    drawText(g, text, resolve.apply(text.text()), w, h, preview);
                }
            }
            // Ranking elements take the board width so one without its own width runs to the right
            // edge.
            case Board.Top leaderboard -> drawTop(g, leaderboard, player, w);
        }
    }

    /** Podium colors for ranks 1–3. */
    private static final int[] MEDALS = {0xFFD700, 0xC0C0C0, 0xCD7F32};
    private static final int HIGHLIGHT = 0xFFFF55; // the viewer's own row

    /** The rows actually drawn: the top {@code rows} of the ranking, plus — when
     *  the viewer ranks below them — the viewer's own entry. */
    static List<Leaderboards.Ranked> rows(List<Leaderboards.Ranked> ranking, Board.Top top,
                                          String viewer) {
        // Copying the sublist into a new list lets the viewer row be appended without touching the
        // ranking; min keeps the range valid when the ranking is shorter than rows.
        List<Leaderboards.Ranked> shown = new ArrayList<>(
                ranking.subList(0, Math.min(top.rows(), ranking.size())));
        // The extra row is added only with highlight on, a non-blank viewer, and the viewer
        // missing from the top rows: with rows 5 and the viewer ranked 9th, six rows are drawn.
        if (top.highlight() && viewer != null && !viewer.isBlank()
                && Leaderboards.find(shown, viewer) == null) {
            Leaderboards.Ranked own = Leaderboards.find(ranking, viewer);
            if (own != null) shown.add(own);
        }
        return shown;
    }

    /** Draws a ranking board — rank, heads, names, and values per row. Row
     *  {@code i} starts at {@code y + i · rowHeight}, plus a gap before the
     *  viewer's own row. */
    private void drawTop(Graphics2D g, Board.Top element, String viewer, int boardWidth) {
        Board.Top leaderboard = rankings.effective(element);
        if (leaderboard == null) leaderboard = element; // fall back to the element as stored
        // The lowest flag is passed through, so the source decides the sort direction.
        List<Leaderboards.Ranked> ranking = rankings.ranking(leaderboard.source(), leaderboard.lowest());
        List<Leaderboards.Ranked> shown = rows(ranking, leaderboard, viewer);
        // Without a width of its own the element runs to the board's right edge.
        int box = leaderboard.w() > 0 ? leaderboard.w() : boardWidth - leaderboard.x();
        int size = leaderboard.size();
        // Rows are 1.35 times the font size: size 16 gives round(21.6) = 22 pixels.
        int rowHeight = (int) Math.round(size * 1.35);
        // Text antialiases only at larger sizes; images always scale nearest-neighbor.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, size >= 14
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        Font plain = new Font(leaderboard.font(), Font.PLAIN, size);
        Font bold = new Font(leaderboard.font(), Font.BOLD, size);
        // Bold is active first because the empty text and the rank column are measured in it.
        g.setFont(bold);
        if (shown.isEmpty()) {
            g.setColor(new Color(leaderboard.rgb()));
            // The baseline sits one ascent below the element's y so the text's top touches y.
            g.drawString(rankings.empty(leaderboard.source()), leaderboard.x(), leaderboard.y() + g.getFontMetrics().getAscent());
            return;
        }
        // The rank column sizes by its widest member so every name starts at the
        // same x, beyond the heads column when heads are on.
        int rankWidth = g.getFontMetrics().stringWidth("#" + Math.max(10,
                shown.isEmpty() ? 1 : shown.getLast().rank())) + size / 3;
        for (int i = 0; i < shown.size(); i++) {
            Leaderboards.Ranked entry = shown.get(i);
            // The viewer's own row trails the top rows under a visible break.
            int top = leaderboard.y() + i * rowHeight + (i >= leaderboard.rows() ? rowHeight / 2 : 0);
            // Names match the viewer case-insensitively.
            boolean own = leaderboard.highlight() && entry.name().equalsIgnoreCase(viewer);
            int rowBase = top + g.getFontMetrics(bold).getAscent();
            // Ranks 1–3 index MEDALS at rank - 1 when medals are on; other ranks use the element
            // colour.
            int rankColor = leaderboard.medals() && entry.rank() <= 3 ? MEDALS[entry.rank() - 1] : leaderboard.rgb();
            g.setFont(bold);
            g.setColor(new Color(rankColor));
            g.drawString("#" + entry.rank(), leaderboard.x(), rowBase);
            int x = leaderboard.x() + rankWidth;
            if (leaderboard.heads() && switches.on(Feature.HEADS)) {
                BufferedImage face = faces.apply(entry.name());
                // Heads never shrink below 8 pixels.
                int side = Math.max(8, size); // heads track the row size
                if (face != null) {
                    // The face is centred vertically in the row, then nudged up by size / 10.
                    g.drawImage(face, x, top + (rowHeight - side) / 2 - size / 10, side, side, null);
                }
                // x moves past the head column even when no face was found, so every name starts
                // at the same x.
                x += side + size / 3;
            }
            String value = Leaderboards.format(entry.value(), leaderboard.format());
            // The value is measured in bold because it is drawn in bold; measuring in plain would
            // misplace its right edge.
            int valueWidth = g.getFontMetrics(bold).stringWidth(value);
            // clip measures with g's current font, so plain must be set before the name is
            // clipped.
            g.setFont(plain);
            g.setColor(new Color(own ? HIGHLIGHT : leaderboard.rgb()));
            // The name's budget ends half a font size before the value: x 10, box 200, value width
            // 40, size 16 and name x 50 leave 10 + 200 - 40 - 8 - 50 = 112 pixels.
            String name = clip(g, entry.name(), (leaderboard.x() + box - valueWidth - size / 2) - x);
            g.drawString(name, x, rowBase);
            g.setFont(bold);
            g.setColor(new Color(own ? HIGHLIGHT : leaderboard.valueRgb()));
            // Values are right-aligned to the box's right edge.
            g.drawString(value, leaderboard.x() + box - valueWidth, rowBase);
        }
    }

    /** Truncates a name to a pixel budget with an ellipsis. */
    private static String clip(Graphics2D g, String text, int budget) {
        FontMetrics fm = g.getFontMetrics();
        if (fm.stringWidth(text) <= budget) return text;
        String rest = text;
        // Characters drop from the end until text plus the ellipsis fits the budget.
        while (!rest.isEmpty() && fm.stringWidth(rest + "…") > budget) {
            rest = rest.substring(0, rest.length() - 1);
        }
        // When not even one character plus the ellipsis fits, or the budget is negative, the name
        // disappears entirely.
        return rest.isEmpty() ? "" : rest + "…";
    }

    /** The filled width of a bar: the fraction multiplies the widget's actual
     *  {@code w}, so bars of any length fill correctly. */
    static int fill(double value, double max, int width) {
        // A non-positive max draws an empty bar instead of dividing by zero.
        if (max <= 0) return 0;
        // The ratio clamps to 0–1 so values above max or below zero neither overrun nor go
        // negative.
        return (int) Math.round(Math.clamp(value / max, 0.0, 1.0) * width);
    }

    private void drawImage(Graphics2D g, Board.Image i, int boardWidth, int boardHeight, long millis) {
        // Unset width and height default to the space left between the element's origin and the
        // board's edges.
        int box = i.w() > 0 ? i.w() : boardWidth - i.x();
        int boxH = i.h() > 0 ? i.h() : boardHeight - i.y();
        // The frame comes from the switched frame method, so with animations off every image
        // freezes on frame 0.
        BufferedImage img = images.fitted(i.file(), frame(i.file(), millis, maxFps), box, boxH, i.dither());
        // The fitted image is centred in its box: a 100-pixel image in a 128-pixel box sits 14
        // pixels in.
        if (img != null) g.drawImage(img, i.x() + (box - img.getWidth()) / 2, i.y() + (boxH - img.getHeight()) / 2, null);
    }

    /** The effective size for a text element: the largest size whose widest
     *  line fits {@code boxWidth}, never below 6. */
    static int fitted(int size, int widest, int boxWidth) {
        // Text that already fits, or has no width, keeps its size.
        if (widest <= boxWidth || widest <= 0) return size;
        // Size scales by the box-to-text ratio and rounds down: size 24 with widest 300 in a 200
        // box gives floor(24 × 0.667) = 16.
        return Math.max(6, (int) Math.floor(size * (boxWidth / (double) widest)));
    }

    private static void drawText(Graphics2D g, Board.Text t, String resolved, int boardWidth, int boardHeight, boolean preview) {
        // Each inner list is one source line of styled runs, with t.rgb() as the default colour.
        List<List<StyledText.Run>> lines = StyledText.parse(resolved, t.rgb());
        int box = t.width() > 0 ? t.width() : boardWidth - t.x();
        int size = t.size();
        if (t.fit()) {
            int widest = 0;
            // The widest line is measured at the element's own size before any shrinking.
            for (List<StyledText.Run> line : lines) widest = Math.max(widest, width(g, line, t, size));
            int floor = Math.min(12, size); // legibility floor, never above the element's own size
            size = Math.max(floor, fitted(size, widest, box));
            // Wrapping happens only when shrinking hit the floor and the text still overflows:
            // size 20, widest 400 and box 150 give fitted 7, which the floor lifts to 12, so the
            // lines wrap at size 12.
            if (size == floor && widest > box) lines = wrap(g, lines, t, size, box);
        }
        boolean antialias = size >= 14;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Line spacing scales with the size: size 20 with lineHeight 1.2 steps 24 pixels per line.
        int step = (int) Math.round(size * t.lineHeight());
        // The shadow shifts one twelfth of the size, at least 1 pixel: size 24 gives 2.
        int offset = Math.max(1, size / 12);
        for (int li = 0; li < lines.size(); li++) {
            List<StyledText.Run> line = lines.get(li);
            int lineWidth = width(g, line, t, size);
            // Alignment uses the measured line width, so centre and right lines shift left of x
            // when they are wider than the box.
            int x = switch (t.align()) {
                case LEFT -> t.x();
                case CENTER -> t.x() + (box - lineWidth) / 2;
                case RIGHT -> t.x() + box - lineWidth;
            };
            int lineTop = t.y() + li * step;
            // Only previews mark a line that is wider than the box or runs past the board's
            // bottom.
            if (preview && (lineWidth > box || lineTop + size > boardHeight)) {
                // Marks overflow in the editor preview instead of silently clipping.
                g.setColor(Color.RED);
                // Clamping keeps the 3-pixel marker inside the board even when the element starts
                // or runs off it.
                g.drawRect(Math.clamp(t.x(), 0, boardWidth - 1),
                        Math.clamp(lineTop, 0, boardHeight - 3),
                        Math.max(0, Math.min(box, boardWidth - t.x()) - 1), 2);
            }
            // Runs draw left to right, each in its own style, with x advanced by the run's width
            // in that font, matching how width measures the line.
            for (StyledText.Run run : line) {
                Font font = font(t, run, size);
                g.setFont(font);
                FontMetrics fm = g.getFontMetrics();
                int base = lineTop + fm.getAscent();
                // The shadow is drawn first so the coloured text lies on top of it.
                if (t.shadow()) {
                    g.setColor(new Color(darken(run.rgb())));
                    g.drawString(run.text(), x + offset, base + offset);
                }
                g.setColor(new Color(run.rgb()));
                g.drawString(run.text(), x, base);
                int advance = fm.stringWidth(run.text());
                // The underline sits size / 10 below the baseline and is size / 14 thick, both at
                // least 1 pixel.
                if (run.underlined()) g.fillRect(x, base + Math.max(1, size / 10), advance, Math.max(1, size / 14));
                x += advance;
            }
        }
    }

    /** Greedy word wrap for one paragraph: whole words break to the next line
     *  when they would overflow the box; a word wider than the box keeps its
     *  line (nothing drops silently). Styles are preserved per fragment. */
    private static List<List<StyledText.Run>> wrap(Graphics2D g, List<List<StyledText.Run>> lines,
                                                   Board.Text t, int size, int box) {
        List<List<StyledText.Run>> out = new ArrayList<>();
        for (List<StyledText.Run> line : lines) {
            List<StyledText.Run> current = new ArrayList<>();
            // Each source line opens a fresh output line, so explicit line breaks survive
            // wrapping.
            out.add(current);
            // used carries across runs, so a line that changes style mid-way still wraps on its
            // total width.
            int used = 0;
            for (StyledText.Run run : line) {
                FontMetrics fm = g.getFontMetrics(font(t, run, size));
                // A line-break iterator for the default locale yields word fragments that keep
                // their trailing spaces.
                BreakIterator words = BreakIterator.getLineInstance();
                words.setText(run.text());
                int start = words.first();
                for (int end = words.next(); end != BreakIterator.DONE; start = end, end = words.next()) {
                    String fragment = run.text().substring(start, end);
                    // Trailing spaces are ignored when testing the fit; used > 0 keeps an
                    // over-wide first word on its own line: with box 100 and used 80, "word " (25
                    // pixels stripped) gives 105, so it starts a new line.
                    if (used > 0 && used + fm.stringWidth(fragment.stripTrailing()) > box) {
                        current = new ArrayList<>();
                        out.add(current);
                        used = 0;
                    }
                    // The fragment keeps the source run's colour and styles.
                    current.add(new StyledText.Run(fragment, run.rgb(), run.bold(),
                            run.italic(), run.underlined()));
                    // The full fragment width, spaces included, is added, so the next fragment
                    // starts after the space.
                    used += fm.stringWidth(fragment);
                }
            }
        }
        return out;
    }

    private static int width(Graphics2D g, List<StyledText.Run> line, Board.Text t, int size) {
        int total = 0;
        // Each run is measured in its own bold/italic font, so mixed styles sum correctly.
        for (StyledText.Run run : line) total += g.getFontMetrics(font(t, run, size)).stringWidth(run.text());
        return total;
    }

    private static Font font(Board.Text t, StyledText.Run run, int size) {
        // Bold and italic combine as style bits; neither gives Font.PLAIN, which is 0.
        int style = (run.bold() ? Font.BOLD : 0) | (run.italic() ? Font.ITALIC : 0);
        return new Font(t.font(), style, size);
    }

    /** Darkens a color to a quarter of its channels — the shadow tone. */
    static int darken(int rgb) {
        // Each channel is shifted down two bits and masked to six bits, giving a quarter: 0xFFFFFF
        // becomes 0x3F3F3F.
        return ((rgb >> 18) & 0x3F) << 16 | ((rgb >> 10) & 0x3F) << 8 | ((rgb >> 2) & 0x3F);
    }
}
