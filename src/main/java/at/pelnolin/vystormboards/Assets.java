/*
 * Loads board images from a folder, scales them to requested sizes and picks the frame of an
 * animation to show at a given time. Stills and GIFs are read once into all their frames with
 * per-frame delays, kept in a cache, and every fitted (scaled and optionally dithered) frame is
 * cached under its own key. Snapshot photo albums and player faces are fetched by asynchronous
 * tasks whose results are published on the main thread, and the changed callback then asks the
 * owner to repaint. clear() drops the caches and bumps a generation counter, so background results
 * that finish afterwards are thrown away.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Assets implements Composer.Images {
    /**
     * Cache key for one fitted frame: the frame index is already reduced modulo the frame count,
     * so frame 5 of a 3-frame image shares the entry of frame 2.
     */
    private record Key(String file, int frame, int width, int height, boolean dither) {}

    /** All frames of an image with their delays, in milliseconds. */
    record Loaded(List<BufferedImage> frames, List<Integer> delays) {
        /**
         * Gives every frame the same delay, as used for stills: one frame at 100 ms.
         */
        Loaded(List<BufferedImage> frames, int delay) {
            this(frames, Collections.nCopies(frames.size(), delay));
        }

        int delay() {
            return delays.getFirst();
        }
    }

    /**
     * Fitted frames per key; entries for a file are removed when its snapshot album changes, and
     * all are removed by clear().
     */
    private final Map<Key, BufferedImage> fitted = new ConcurrentHashMap<>();
    private final Map<String, Loaded> originals = new ConcurrentHashMap<>();
    /**
     * Ensures the missing or unreadable warning is logged once per file until clear() empties it.
     */
    private final Map<String, Boolean> missingLogged = new ConcurrentHashMap<>();
    private final Map<String, BufferedImage> faces = new ConcurrentHashMap<>();
    /**
     * Holds a fresh token object per face lookup in flight; the task only publishes its face while
     * its own token is still mapped.
     */
    private final Map<String, Object> loadingFaces = new ConcurrentHashMap<>();
    /**
     * Run on the main thread after a new album or face arrives, so callers can redraw.
     */
    private final Runnable changed;
    private final PlatformCompatInterface platform;
    private final Plugin plugin;
    private final Path folder;
    private final MapColors colors;
    private final Logger logger;

    Assets(Plugin plugin, PlatformCompatInterface platform, Path folder, MapColors colors, Runnable changed) {
        this.plugin = plugin;
        this.platform = platform;
        this.folder = folder;
        this.colors = colors;
        this.logger = plugin.getLogger();
        this.changed = changed;
    }

    /**
     * Bumping generation first makes snapshot tasks that are still running discard their results.
     * Faces are kept.
     */
    void clear() {
        generation++;
        fitted.clear();
        originals.clear();
        snapshotRead.clear();
        albums.clear();
        missingLogged.clear();
    }

    /** The normalized path of name under folder, or null when it would leave the folder. */
    static Path inside(Path folder, String name) {
        // For example, "../x.png" normalizes to a path outside folder, so null is returned.
        Path resolved = folder.resolve(name).normalize();
        return resolved.startsWith(folder.normalize()) ? resolved : null;
    }

    private final Map<String, Long> snapshotRead = new ConcurrentHashMap<>();
    private final Map<String, SnapshotPhotos.Album> albums = new HashMap<>();
    private long generation;

    /**
     * Returns whatever album is cached now, which is null on the first call, and starts at most
     * one refresh per file per minute in the background. The read time doubles as a request id.
     */
    private Loaded snapshot(String file) {
        if (!plugin.getConfig().getBoolean("snapshot-photos.enabled", true)) return null;
        long now = System.currentTimeMillis();
        Long read = snapshotRead.get(file);
        // The photo walk is file I/O, so never rerun it per miss and never on the main thread.
        if (read != null && now - read < 60_000) return originals.get(file);
        snapshotRead.put(file, now);
        FileConfiguration config = plugin.getConfig();
        Path photos = plugin.getDataFolder().toPath().getParent()
                .resolve("VystormSnapshot").resolve("photos");
        // The photo count is held to 1..120, the same cap read() puts on animation frames.
        int max = Math.clamp(config.getInt("snapshot-photos.max", 30), 1, 120);
        int seconds = config.getInt("snapshot-photos.seconds", 8);
        long request = generation;
        // The previous album's photos are handed to refresh, or an empty map when there is none.
        SnapshotPhotos.Album previous = albums.get(file);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            SnapshotPhotos.Album album = SnapshotPhotos.refresh(photos, file, max, seconds,
                previous == null ? Map.of() : previous.photos());
            // Once the plugin is disabled no main-thread task is scheduled.
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Results from before a clear or from a superseded read are dropped.
                if (generation != request || !Long.valueOf(now).equals(snapshotRead.get(file))) return;
                // loaded may be null, which removes the cached album below.
                Loaded loaded = album.loaded();
                albums.put(file, album);
                // An unchanged album keeps its fittings. Anything else must forget its
                // fittings and repaint, even when the photo was deleted.
                if (Objects.equals(originals.get(file), loaded)) return;
                fitted.keySet().removeIf(key -> key.file().equals(file));
                if (loaded == null) originals.remove(file); else originals.put(file, loaded);
                changed.run();
            });
        });
        return originals.get(file);
    }

    void refreshPhotos(String file) {
        if (SnapshotPhotos.source(file)) snapshot(file);
    }

    private Loaded original(String file) {
        // Snapshot sources skip the folder and the originals lookup here; snapshot() serves them
        // from the cache and refreshes asynchronously.
        if (SnapshotPhotos.source(file)) return snapshot(file);
        Loaded known = originals.get(file);
        if (known != null) {
            return known;
        }

        try {
            Path path = inside(folder, file);
            // A name outside the folder or a non-regular file counts as missing. Any overflow
            // setting other than "sample" truncates.
            Loaded image = path != null && Files.isRegularFile(path)
                    ? read(path, plugin.getConfig().getString("animated-images.overflow", "truncate")
                            .equalsIgnoreCase("sample"), logger)
                    : null;
            if (image == null) {
                if (missingLogged.putIfAbsent(file, true) == null) {
                    logger.warning("Board image not found or unreadable: images/" + file);
                }
                return null;
            }
            originals.put(file, image);
            return image;
        } catch (IOException | RuntimeException failure) {
            if (missingLogged.putIfAbsent(file, true) == null) {
                logger.warning("Board image " + file + " could not be read: " + failure.getMessage());
            }
            return null;
        }
    }

    static Loaded read(Path path) throws IOException {
        return read(path, false, null);
    }

    /**
     * Non-GIF files become a single frame with a 100 ms delay; ImageIO returns null for formats it
     * can't read. GIF frames are composited onto one canvas, so each stored frame is a full
     * picture even when the file stores only the changed rectangle.
     */
    static Loaded read(Path path, boolean sample, Logger logger) throws IOException {
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif")) {
            BufferedImage still = ImageIO.read(path.toFile());
            return still == null ? null : new Loaded(List.of(still), 100);
        }

        try (ImageInputStream input = ImageIO.createImageInputStream(path.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, false);
                // Passing true makes the reader scan the whole stream, so the count is exact.
                int total = reader.getNumImages(true);
                if (total > 120 && logger != null) {
                    logger.warning(path.getFileName() + ": " + total + " frames, limit 120."
                            + " Set animated-images.overflow to sample for the whole animation.");
                }
                // Truncating keeps the first 120 frames; sampling decodes all of them and merges
                // them into 120 stored frames below.
                int count = sample ? total : Math.min(120, total);
                BufferedImage first = reader.read(0);
                int width = first.getWidth();
                int height = first.getHeight();
                int delay = 100;
                IIOMetadata stream = reader.getStreamMetadata();
                if (stream != null) {
                    Node screen = child(stream.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                    if (screen != null) {
                        // The canvas is as large as the larger of the first frame and the logical
                        // screen, so offset frames are not cut off.
                        width = Math.max(width, attribute(screen, "logicalScreenWidth", width));
                        height = Math.max(height, attribute(screen, "logicalScreenHeight", height));
                    }
                }

                List<BufferedImage> frames = new ArrayList<>();
                List<Integer> delays = new ArrayList<>();
                // canvas carries the accumulated picture from frame to frame; only copies of it
                // are stored.
                BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                for (int i = 0; i < count; i++) {
                    BufferedImage frame = i == 0 ? first : reader.read(i);
                    Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    Node descriptor = child(tree, "ImageDescriptor");
                    Node control = child(tree, "GraphicControlExtension");
                    int left = descriptor == null ? 0 : attribute(descriptor, "imageLeftPosition", 0);
                    int top = descriptor == null ? 0 : attribute(descriptor, "imageTopPosition", 0);
                    // GIF delays are in hundredths of a second: 5 becomes 50 ms, and 1 is raised
                    // to 20 ms. A missing delayTime attribute gives 100 ms.
                    int frameDelay = control == null ? delay : Math.max(20, attribute(control, "delayTime", 10) * 10);
                    // Sampling keeps the full duration: skipped frames donate their delay.
                    int bucket = count <= 120 ? i : (int) ((long) i * 119 / (count - 1));
                    boolean keep = bucket == frames.size();
                    if (keep) delays.add(frameDelay);
                    else delays.set(bucket, Math.addExact(delays.get(bucket), frameDelay));
                    String disposal = control == null ? "" : ((Element) control).getAttribute("disposalMethod");
                    BufferedImage previous = null;
                    // The canvas as it was before this frame is saved so that it can be put back
                    // after the frame has been captured.
                    if (disposal.equals("restoreToPrevious")) {
                        previous = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D saved = previous.createGraphics();
                        saved.drawImage(canvas, 0, 0, null);
                        saved.dispose();
                    }

                    Graphics2D g = canvas.createGraphics();
                    g.drawImage(frame, left, top, null);
                    g.dispose();
                    // Merged frames are still drawn onto the canvas, so later kept frames include
                    // their pixels.
                    if (keep) {
                        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D c = copy.createGraphics();
                        c.drawImage(canvas, 0, 0, null);
                        c.dispose();
                        frames.add(copy);
                    }
                    if (previous != null) {
                        canvas = previous;
                    } else if (disposal.equals("restoreToBackgroundColor")) {
                        Graphics2D clear = canvas.createGraphics();
                        clear.setComposite(AlphaComposite.Clear);
                        clear.fillRect(left, top, frame.getWidth(), frame.getHeight());
                        clear.dispose();
                    }
                }
                return new Loaded(frames, delays);
            } finally {
                // Runs on success and failure alike, so the reader is always released.
                reader.dispose();
            }
        }
    }

    /**
     * Returns the first direct child with that node name, or null; deeper descendants are not
     * searched.
     */
    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) return c;
        }
        return null;
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, which fails to parse and
     * yields the fallback.
     */
    private static int attribute(Node node, String name, int fallback) {
        try {
            return Integer.parseInt(((Element) node).getAttribute(name));
        } catch (RuntimeException wrong) {
            return fallback;
        }
    }

    @Override
    public int frames(String file) {
        // A blank name or an image that can't be loaded counts as one frame, so callers treat it
        // as a still.
        Loaded loaded = file == null || file.isBlank() ? null : original(file);
        return loaded == null ? 1 : loaded.frames().size();
    }

    @Override
    public int delay(String file) {
        Loaded loaded = file == null || file.isBlank() ? null : original(file);
        return loaded == null ? 100 : loaded.delay();
    }

    @Override
    public int frame(String file, long now, int maxFps) {
        Loaded loaded = file == null || file.isBlank() ? null : original(file);
        if (loaded == null || loaded.frames().size() <= 1) return 0;
        // Each delay is raised to one frame period at maxFps. With delays 100, 50, 100 and maxFps
        // 10, every step lasts 100 ms and the cycle lasts 300 ms.
        long minimum = 1000L / Math.max(1, maxFps);
        long duration = 0;
        for (int delay : loaded.delays()) duration += Math.max(delay, minimum);
        // floorMod keeps the position non-negative even for negative times. With now 1150 the
        // position is 250; subtracting 100 three times first goes negative at index 2.
        long position = Math.floorMod(now, duration);
        for (int i = 0; i < loaded.delays().size(); i++) {
            position -= Math.max(loaded.delays().get(i), minimum);
            if (position < 0) return i;
        }
        return 0;
    }

    @Override
    public BufferedImage fitted(String file, int frame, int width, int height, boolean dither) {
        if (file == null || file.isBlank() || width <= 0 || height <= 0) return null;
        Loaded loaded = original(file);
        if (loaded == null) return null;
        int index = Math.floorMod(frame, loaded.frames().size());
        Key key = new Key(file, index, width, height, dither);
        BufferedImage cached = fitted.get(key);
        if (cached != null) return cached;
        BufferedImage source = loaded.frames().get(index);
        // The image keeps its aspect ratio and fits inside the box: 128x64 into 64x64 gives scale
        // 0.5 and a 64x32 result.
        double scale = Math.min(width / (double) source.getWidth(), height / (double) source.getHeight());
        int dw = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int dh = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        // Smoothing is used when shrinking; enlarging keeps hard pixel edges.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, scale < 1
                ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(source, 0, 0, dw, dh, null);
        g.dispose();
        BufferedImage result = dither ? colors.dither(scaled) : scaled;
        fitted.put(key, result);
        return result;
    }

    /**
     * Returns the cached 8x8 face or null; the first call for a name starts the lookup, and
     * changed runs once it is ready. Names are matched regardless of case.
     */
    BufferedImage face(String name) {
        if (name == null || name.isBlank()) return null;
        String key = name.toLowerCase(Locale.ROOT);
        BufferedImage known = faces.get(key);
        if (known != null) return known;
        // One lookup per name: later calls return nothing until it finishes or forgetFace runs.
        Object request = new Object();
        if (loadingFaces.putIfAbsent(key, request) != null) return null;
        PlayerProfile profile;
        try {
            Player online = Bukkit.getPlayerExact(name);
            // Online players use the platform's profile; otherwise a profile is built from the
            // name, and an invalid name ends the lookup here.
            profile = online != null ? platform.getPlayerProfile(online) : Bukkit.createPlayerProfile(name);
        } catch (IllegalArgumentException invalidName) {
            return null;
        }
        // Profile completion and the skin download run off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // update().get() blocks, which is acceptable only because this runs on an
                // asynchronous task.
                PlayerProfile complete = profile.getTextures().getSkin() != null
                        ? profile : profile.update().get();
                URL skin = complete.getTextures().getSkin();
                if (skin == null) {
                    loadingFaces.remove(key, request);
                    return;
                }
                BufferedImage image = ImageIO.read(URI.create(skin.toString()).toURL());
                // Skins narrower than 64 pixels are rejected because the regions read below reach
                // x = 48.
                if (image == null || image.getWidth() < 64) {
                    loadingFaces.remove(key, request);
                    return;
                }
                BufferedImage face = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = face.createGraphics();
                g.drawImage(image.getSubimage(8, 8, 8, 8), 0, 0, null);
                // The region at (40, 8) is drawn over the one at (8, 8), so its transparent pixels
                // let the base layer show through.
                g.drawImage(image.getSubimage(40, 8, 8, 8), 0, 0, null);
                g.dispose();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Compared by identity: if forgetFace ran or a newer lookup replaced the
                    // token, this face is dropped.
                    if (loadingFaces.get(key) != request) return;
                    faces.put(key, face);
                    changed.run();
                });
            } catch (Exception failure) {
                // Failures are logged at fine level only; the next call starts a fresh lookup.
                loadingFaces.remove(key, request);
                logger.fine("Skin for " + name + " not available: " + failure);
            }
        });
        return null;
    }

    /**
     * Removing the token as well makes face() start a fresh lookup next time and makes any pending
     * result discard itself.
     */
    void forgetFace(UUID ignored, String name) {
        if (name == null) return;
        String key = name.toLowerCase(Locale.ROOT);
        faces.remove(key);
        loadingFaces.remove(key);
    }
}
