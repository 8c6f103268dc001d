/*
 * Supplies the pixels for a board's map tiles and tracks which page each viewer was last shown.
 * picture() is the single source of pixels: it hands back a cached picture until checkTicks pass
 * or invalidate() runs, then rereads page and signature and recomposes only when one of them
 * changed. Each Tile renderer calls picture() and delivered() on every render, and repaints only
 * when the picture's version differs from the one it last drew. Pictures are kept either once for
 * everyone or per viewer UUID, fixed at construction; forget and disconnect drop per-viewer state.
 */
package at.pelnolin.vystormboards;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.ToIntBiFunction;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Renders a board onto its map tiles. Caches the composed picture (shared or
 * per player) and only recomposes when the page or the signature changes.
 */
final class BoardRuntime {
    /** One composed picture together with the signature and page it was made for. */
    record Picture(byte[] pixels, String signature, long version, long checkedAt, int page) {}

    /** Computes the signature that decides whether a picture must be recomposed. */
    interface Signer {
        String sign(Board board, Player viewer);
    }

    /**
     * Like Signer but also receives the page chosen by selectPage; the full constructor takes this
     * form for both the signature and the pixels.
     */
    interface PageContent<T> {
        T resolve(Board board, Player viewer, int page);
    }

    final Board board;
    private final PageContent<String> signer;
    private final PageContent<byte[]> composer;
    /**
     * Picks the page to show; it gets a null player when pictures are shared.
     */
    private final ToIntBiFunction<Board, Player> selectPage;

    /**
     * The page each player's map tiles most recently showed, per tile index;
     * -1 for tiles not delivered yet.
     */
    private final Map<UUID, int[]> delivered = new HashMap<>();

    /**
     * Records that {@code player}'s tile {@code index} now shows
     * {@code picture}'s page; a negative index marks all tiles at once.
     * Only tracked for boards that have both clicks and pages.
     */
    void delivered(Player player, Picture picture, int index) {
        if (board.clicks.isEmpty() || board.pages.isEmpty()) {
            return;
        }
        // One slot per tile (width × height), created on the first delivery and filled with -1 so
        // tiles not yet rendered read as never delivered.
        int[] pages = delivered.computeIfAbsent(player.getUniqueId(), ignored -> {
            int[] initial = new int[board.width * board.height];
            Arrays.fill(initial, -1);
            return initial;
        });
        // A tile render updates only its own slot; the negative-index form rewrites every slot.
        if (index >= 0) {
            pages[index] = picture.page();
        } else {
            Arrays.fill(pages, picture.page());
        }
    }

    /** The page last delivered to the viewer for this tile, 0 for boards without
     *  pages, or -1 when the viewer has never received this board. */
    int shownPage(UUID viewer, int tile) {
        // Boards without pages report page 0 whether or not anything was delivered.
        if (board.pages.isEmpty()) {
            return 0;
        }
        int[] pages = delivered.get(viewer);
        // Also -1 for paged boards without click areas, because delivered() keeps no record for
        // them.
        return pages == null ? -1 : pages[tile];
    }

    void disconnect(UUID viewer) {
        // Drop both the cached picture and the delivery record, so a rejoin starts fresh.
        forget(viewer);
        delivered.remove(viewer);
    }

    private final Map<UUID, Picture> pictures = new HashMap<>();
    private Picture shared;
    private long version;
    /** When the cached pictures last became stale. Pictures checked before this
     *  instant are never served or reused. */
    private volatile long invalidatedAt;

    /** Drops all cached pictures so the next render recomposes immediately. */
    void invalidate() {
        // picture() compares each cached picture's checkedAt with this stamp, so a picture checked
        // before this call is not reused even if it is stored again afterwards.
        invalidatedAt = System.nanoTime();
        version++;
        pictures.clear();
        shared = null;
    }

    void forget(UUID viewer) {
        pictures.remove(viewer);
    }

    private final int checkTicks;
    private final boolean perPlayer;

    /** True when pictures are composed per viewer. */
    boolean perPlayer() {
        return perPlayer;
    }

    BoardRuntime(Board board, Signer signer, BiFunction<Board, Player, byte[]> composer) {
        // Signature checks run every refreshTicks of the board.
        this(board, signer, composer, board.refreshTicks);
    }

    BoardRuntime(Board board, Signer signer, BiFunction<Board, Player, byte[]> composer, int checkTicks) {
        this(board, signer, composer, checkTicks, true);
    }

    /**
     * {@code personalSignature}: false makes the runtime compose one shared
     * picture even for a board that would otherwise compose per player.
     */
    BoardRuntime(Board board, Signer signer, BiFunction<Board, Player, byte[]> composer,
                 int checkTicks, boolean personalSignature) {
        // Adapts the page-free signer and composer by ignoring the page, and picks the page from
        // the board by wall-clock milliseconds, regardless of the viewer.
        this(board, (b, v, page) -> signer.sign(b, v),
                (b, v, page) -> composer.apply(b, v), (b, v) -> b.page(System.currentTimeMillis()),
                checkTicks, personalSignature);
    }

    BoardRuntime(Board board, PageContent<String> signer, PageContent<byte[]> composer,
                 ToIntBiFunction<Board, Player> selectPage, int checkTicks, boolean personalSignature) {
        this.selectPage = selectPage;
        this.board = board;
        // Per-viewer pictures need both the caller's consent and board.perPlayer(); if either is
        // false, one shared picture is used.
        this.perPlayer = personalSignature && board.perPlayer();
        // At least one tick between signature checks.
        this.checkTicks = Math.max(1, checkTicks);
        this.signer = signer;
        this.composer = composer;
    }

    /** The picture for {@code viewer}: reused across a board's tiles until the
     *  check interval passes; then the signature is read again and the picture
     *  is only recomposed when page or signature changed. */
    private Picture picture(Player viewer, long now) {
        Picture cached = perPlayer ? pictures.get(viewer.getUniqueId()) : shared;
        // A tick is 50 ms, so the interval is in nanoseconds to match System.nanoTime();
        // checkTicks 20 gives 1,000,000,000 ns, one second.
        long interval = checkTicks * 50_000_000L;
        // Fast path: a picture still inside its interval and not older than the last invalidate()
        // is returned without calling selectPage or the signer.
        if (cached != null && now - cached.checkedAt() < interval
                && cached.checkedAt() >= invalidatedAt) {
            return cached;
        }
        // In shared mode selectPage, the signer and the composer see a null viewer, so the result
        // cannot depend on who looks.
        Player context = perPlayer ? viewer : null;
        int page = selectPage.applyAsInt(board, context);
        String signature = signer.resolve(board, context, page);
        // Same page and signature: the old pixels and version are kept and only checkedAt moves,
        // so tiles that already drew this version skip repainting.
        if (cached != null && cached.page() == page
                && cached.signature().equals(signature)
                && cached.checkedAt() >= invalidatedAt) {
            cached = new Picture(cached.pixels(), signature, cached.version(), now, page);
        } else {
            // Otherwise the pixels are composed afresh under a new version number, which makes
            // every Tile repaint once.
            cached = new Picture(composer.resolve(board, context, page), signature, ++version, now, page);
        }
        if (perPlayer) {
            pictures.put(viewer.getUniqueId(), cached);
        } else {
            shared = cached;
        }
        return cached;
    }

    /** The current picture for {@code viewer}, refreshed if due. */
    Picture current(Player viewer) {
        return picture(viewer, System.nanoTime());
    }

    Tile tile(int index) {
        // Each call makes a new renderer with its own memory of drawn versions.
        return new Tile(index);
    }

    /**
     * One 128x128 map tile of the board, cut out of the shared board picture.
     */
    final class Tile extends MapRenderer {
        private final int index;
        /**
         * Last picture version drawn per viewer for contextual tiles; drawnShared plays that role
         * otherwise, with -1 meaning nothing drawn yet.
         */
        private final Map<UUID, Long> drawn = new HashMap<>();
        private long drawnShared = -1;

        Tile(int index) {
            // Contextual rendering follows the runtime's perPlayer flag, which also picks the
            // branch taken in render.
            super(perPlayer);
            this.index = index;
        }

        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            Picture result = picture(player, System.nanoTime());
            // Delivery is recorded even when the repaint is skipped, so shownPage stays current.
            delivered(player, result, index);
            // Repaint only when this viewer's cached frame changed.
            if (isContextual()) {
                Long last = drawn.get(player.getUniqueId());
                if (last != null && last == result.version()) {
                    return;
                }
                drawn.put(player.getUniqueId(), result.version());
            } else {
                if (drawnShared == result.version()) {
                    return;
                }
                drawnShared = result.version();
            }
            // The tile's column and row on the board; with width 3, index 4 is column 1, row 1.
            int tx = index % board.width;
            int ty = index / board.width;
            int stride = board.pixelWidth();
            byte[] image = result.pixels();
            for (int y = 0; y < Geometry.TILE; y++) {
                // Start of row y of this tile in the whole board picture, with stride as the
                // board's pixel width: column 1, row 1 starts 128 rows down and 128 pixels across.
                int row = (ty * Geometry.TILE + y) * stride + tx * Geometry.TILE;
                for (int x = 0; x < Geometry.TILE; x++) {
                    canvas.setPixel(x, y, image[row + x]);
                }
            }
        }

        /**
         * The next render for this viewer then repaints the tile in full.
         */
        void forget(UUID viewer) {
            drawn.remove(viewer);
        }
    }
}
