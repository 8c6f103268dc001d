/*
 * Turns a "snapshot:" frame source into a list of photo ids from album.yml and gallery.yml, then
 * loads the matching <id>.png files as frames. select applies the rule after the prefix, and
 * refresh calls it on every rebuild, reading the YAML files again each time. Decoded images are
 * cached per id and reused while a file's size and modification time stay the same, so unchanged
 * pictures are not decoded twice. The returned Album carries the new cache, for the next refresh,
 * and the frames with their per-frame duration.
 */
package at.pelnolin.vystormboards;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Frame sources for the album/gallery: the snapshot: rules and the disk reads. */
final class SnapshotPhotos {
    static final String PREFIX = "snapshot:";

    private SnapshotPhotos() {}

    /** Whether a frame source reads the snapshot archive. */
    static boolean source(String file) {
        return file != null && file.toLowerCase(Locale.ROOT).startsWith(PREFIX);
    }

    /** Ids to show, newest first: gallery = every published exhibit, newest = latest uploads,
        player:<name> their own. Without a leading all:, newest and player only count
        published exhibits. */
    static List<Integer> select(ConfigurationSection album, ConfigurationSection gallery,
                                         String file, int max) {
        // The file must start with PREFIX, as source() checks; "snapshot: all:player:someone"
        // leaves "player:someone" with forceAll set.
        String source = file.substring(PREFIX.length()).strip();
        boolean forceAll = source.regionMatches(true, 0, "all:", 0, 4);
        if (forceAll) source = source.substring(4);
        String rule = source.toLowerCase(Locale.ROOT);
        // Reverse order puts the highest ids first, and the set drops duplicate ids.
        TreeSet<Integer> ids = new TreeSet<>(Comparator.reverseOrder());
        if (rule.equals("gallery")) {
            ConfigurationSection exhibits = gallery == null ? null
                    : gallery.getConfigurationSection("exhibits");
            if (exhibits != null) for (String key : exhibits.getKeys(false))
                if (exhibits.getBoolean(key + ".published", true)) number(key).ifPresent(ids::add);
        } else {
            // The owner is cut from source, not the lowercased rule, but it is compared ignoring
            // case anyway.
            String owner = rule.startsWith("player:") ? source.substring("player:".length()).strip() : null;
            // Any rule other than gallery, newest or player:<name> yields no photos.
            if (!rule.equals("newest") && owner == null) return List.of();
            ConfigurationSection photos = album == null ? null
                    : album.getConfigurationSection("photos");
            if (photos != null) for (String key : photos.getKeys(false)) {
                // Without all:, only shown pictures count as newest or somebody's latest.
                if (!forceAll && (gallery == null || !gallery.isConfigurationSection("exhibits." + key)
                        || !gallery.getBoolean("exhibits." + key + ".published", true))) continue;
                // Entries with a non-empty part value are never shown.
                if (!photos.getString(key + ".part", "").isEmpty()) continue;
                if (owner != null && !owner.equalsIgnoreCase(photos.getString(key + ".name", ""))) continue;
                number(key).ifPresent(ids::add);
            }
        }
        // A negative max becomes 0, giving an empty list.
        return ids.stream().limit(Math.max(0, max)).toList();
    }

    private static Optional<Integer> number(String key) {
        try { return Optional.of(Integer.parseInt(key)); } catch (NumberFormatException no) { return Optional.empty(); }
    }

    /** One snapshot held in memory; size+mtime unchanged means still valid. */
    record Photo(long size, FileTime modified, BufferedImage image) {}

    /** The rebuilt album (cache = the map, reused next refresh) plus what the timer renders
        (null = nothing on disk). */
    record Album(Map<Integer, Photo> photos, Assets.Loaded loaded) {}

    /** Rebuild the photo set from disk. Unchanged files reuse their decoded image. */
    static Album refresh(Path photos, String file, int max, int seconds,
                                  Map<Integer, Photo> previous) {
        if (photos == null || !Files.isDirectory(photos))
            return new Album(Map.of(), null); // no album directory: empty
        var album = YamlConfiguration.loadConfiguration(photos.resolve("album.yml").toFile());
        var gallery = YamlConfiguration.loadConfiguration(photos.resolve("gallery.yml").toFile());
        List<BufferedImage> frames = new ArrayList<>();
        Map<Integer, Photo> selected = new LinkedHashMap<>();
        for (int id : select(album, gallery, file, max)) {
            Path png = photos.resolve(id + ".png");
            if (!Files.isRegularFile(png)) continue;
            try {
                var attrs = Files.readAttributes(png, BasicFileAttributes.class);
                Photo photo = previous.get(id);
                // A cached image is reused only when both size and modification time match; either
                // change forces a new decode.
                if (photo == null || photo.size() != attrs.size()
                        || !photo.modified().equals(attrs.lastModifiedTime())) {
                    BufferedImage image = ImageIO.read(png.toFile());
                    // ImageIO.read gives null when no reader recognises the file, so it is
                    // skipped.
                    if (image == null) continue;
                    photo = new Photo(attrs.size(), attrs.lastModifiedTime(), image);
                }
                frames.add(photo.image());
                // Only ids that yielded an image enter the new cache, so photos no longer selected
                // drop out of it.
                selected.put(id, photo);
            } catch (IOException | RuntimeException ignored) {
                // raced a rewrite or bad PNG, skip it
            }
        }
        // The per-frame time is clamped to 2 to 600 seconds and turned into milliseconds: 1 gives
        // 2000, 900 gives 600000.
        return new Album(Map.copyOf(selected), frames.isEmpty() ? null : new Assets.Loaded(
                List.copyOf(frames), Math.clamp(seconds, 2, 600) * 1000));
    }
}
