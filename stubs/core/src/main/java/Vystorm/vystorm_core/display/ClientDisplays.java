// Stand-in for Vystorm Core: client displays; map walls kept per viewer, with counters of what was sent.
package Vystorm.vystorm_core.display;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.map.MapPalette;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

import standin.paper.StandIn;

/** Everything runs on the server's main thread. */
public final class ClientDisplays implements ClientDisplaysInterface {
    /** Counters since start: packets and pixels sent, clicks, display ticks and their time. */
    public record Stats(int walls, int viewers, int fakeFrames, long spawnPackets, long mapPackets, long mapPixels,
                        long estimatedBytes, long clicks, int mapIdsInUse, int entityIdsInUse, long ticks,
                        long tickNanos, long maxTickNanos) {
    }

    private static final int TILE = 128;
    /** Bytes of a spawn packet and of a map packet's header, as estimated. */
    private static final int SPAWN_BYTES = 64;
    private static final int MAP_HEADER_BYTES = 16;
    /** How far a viewer can use or hit a wall. */
    private static final double REACH = 6;

    private final List<Wall> walls = new CopyOnWriteArrayList<>();
    private long spawnPackets;
    private long mapPackets;
    private long mapPixels;
    private long estimatedBytes;
    private long clicks;
    private long ticks;
    private long tickNanos;
    private long maxTickNanos;

    @Override
    public boolean supported() {
        return true;
    }

    @Override
    public Optional<String> unsupportedReason() {
        return Optional.empty();
    }

    @Override
    public Optional<MapWall> mapWall(Plugin plugin, MapWall.Spec spec) {
        Wall wall = new Wall(spec);
        walls.add(wall);
        return Optional.of(wall);
    }

    @Override
    public Stats stats() {
        int frames = walls.stream().mapToInt(w -> w.spec.width() * w.spec.height()).sum();
        return new Stats(walls.size(), walls.stream().mapToInt(w -> w.present.size()).sum(), frames, spawnPackets,
                mapPackets, mapPixels, estimatedBytes, clicks, frames, frames, ticks, tickNanos, maxTickNanos);
    }

    /** Once a tick: viewers entering range get the frames and pictures, viewers leaving lose theirs. */
    public void tick() {
        long start = System.nanoTime();
        walls.forEach(Wall::update);
        long spent = System.nanoTime() - start;
        ticks++;
        tickNanos += spent;
        maxTickNanos = Math.max(maxTickNanos, spent);
    }

    /** A use or hit by the player: the nearest wall they see along their look within reach takes it. */
    public boolean click(Player player) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        double[] from = {eye.getX(), eye.getY(), eye.getZ()};
        double[] direction = {look.getX(), look.getY(), look.getZ()};
        Wall nearest = null;
        double best = Double.MAX_VALUE;
        for (Wall wall : walls) {
            double distance = wall.present.contains(player.getUniqueId()) ? wall.hit(from, direction) : -1;
            if (distance >= 0 && distance < best) {
                best = distance;
                nearest = wall;
            }
        }
        if (nearest == null) {
            return false;
        }
        clicks++;
        nearest.onClick.accept(new MapWall.Click(player));
        return true;
    }

    /** "walls NAME DIR": one PNG per wall the player sees, their own picture or the shared one. */
    public void writeSeen(Player player, File folder) {
        int written = 0;
        for (Wall wall : walls) {
            if (!wall.present.contains(player.getUniqueId())) {
                continue;
            }
            MapWall.Spec s = wall.spec;
            byte[] pixels = wall.own.getOrDefault(player.getUniqueId(), wall.shared);
            BufferedImage image = new BufferedImage(s.width() * TILE, s.height() * TILE, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; pixels != null && i < pixels.length; i++) {
                image.setRGB(i % image.getWidth(), i / image.getWidth(), rgb(pixels[i]));
            }
            File file = new File(folder, s.world().getName() + "_" + s.x() + "_" + s.y() + "_" + s.z() + ".png");
            try {
                folder.mkdirs();
                ImageIO.write(image, "png", file);
                StandIn.print("[" + player.getName() + "] wall " + s.world().getName() + " " + s.x() + " " + s.y() + " "
                        + s.z() + " " + s.width() + "x" + s.height() + " -> " + file.getPath());
                written++;
            } catch (IOException failed) {
                StandIn.print("[" + player.getName() + "] cannot write " + file + ": " + failed.getMessage());
            }
        }
        if (written == 0) {
            StandIn.print("[" + player.getName() + "] no walls in sight");
        }
    }

    private static int rgb(byte color) {
        try {
            return MapPalette.getColor(color).getRGB();
        } catch (RuntimeException unknown) {
            return 0;
        }
    }

    private final class Wall implements MapWall {
        final Spec spec;
        final Set<UUID> present = new HashSet<>();
        final Map<UUID, byte[]> seen = new HashMap<>();
        final Map<UUID, byte[]> own = new HashMap<>();
        List<Player> viewers = List.of();
        byte[] shared;
        Consumer<Click> onClick = click -> { };
        boolean removed;

        Wall(Spec spec) {
            this.spec = spec;
        }

        @Override
        public void onClick(Consumer<Click> handler) {
            onClick = handler;
        }

        @Override
        public List<Player> viewers() {
            update();
            return viewers;
        }

        @Override
        public void shared(byte[] pixels) {
            shared = checked(pixels);
            for (Player viewer : viewers()) {
                if (!own.containsKey(viewer.getUniqueId())) {
                    send(viewer.getUniqueId(), shared);
                }
            }
        }

        @Override
        public void content(Player viewer, byte[] pixels) {
            update();
            if (present.contains(viewer.getUniqueId())) {
                own.put(viewer.getUniqueId(), checked(pixels));
                send(viewer.getUniqueId(), own.get(viewer.getUniqueId()));
            }
        }

        @Override
        public boolean hasOwnContent(Player viewer) {
            update();
            return own.containsKey(viewer.getUniqueId());
        }

        @Override
        public void remove() {
            removed = true;
            walls.remove(this);
            present.clear();
            viewers = List.of();
        }

        /** Recomputes who is in range: newcomers get spawned and sent the picture, leavers lose their state. */
        void update() {
            if (removed) {
                return;
            }
            List<Player> now = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (inRange(player)) {
                    now.add(player);
                }
            }
            Set<UUID> ids = new HashSet<>();
            now.forEach(player -> ids.add(player.getUniqueId()));
            present.removeIf(id -> {
                if (ids.contains(id)) {
                    return false;
                }
                seen.remove(id);
                own.remove(id);
                return true;
            });
            for (UUID id : ids) {
                if (present.add(id)) {
                    int frames = spec.width() * spec.height();
                    spawnPackets += frames;
                    estimatedBytes += (long) frames * SPAWN_BYTES;
                    send(id, shared);
                }
            }
            viewers = List.copyOf(now);
        }

        boolean inRange(Player player) {
            Location at = player.getLocation();
            if (!player.isOnline() || at.getWorld() == null
                    || !at.getWorld().getName().equals(spec.world().getName())) {
                return false;
            }
            int fx = spec.facing().getModX(), fz = spec.facing().getModZ();
            double half = (spec.width() - 1) / 2.0;
            double dx = at.getX() - (spec.x() + 0.5 + fz * half);
            double dy = at.getY() - (spec.y() + 0.5 - (spec.height() - 1) / 2.0);
            double dz = at.getZ() - (spec.z() + 0.5 - fx * half);
            return dx * dx + dy * dy + dz * dz <= spec.viewDistance() * spec.viewDistance();
        }

        /** Sends the tiles that differ from what the viewer has. */
        void send(UUID viewer, byte[] pixels) {
            if (pixels == null) {
                return;
            }
            byte[] before = seen.put(viewer, pixels);
            int width = spec.width() * TILE;
            for (int tile = 0; tile < spec.width() * spec.height(); tile++) {
                if (before == null || changed(before, pixels, width, tile)) {
                    mapPackets++;
                    mapPixels += TILE * TILE;
                    estimatedBytes += TILE * TILE + MAP_HEADER_BYTES;
                }
            }
        }

        private boolean changed(byte[] before, byte[] after, int width, int tile) {
            int left = tile % spec.width() * TILE, top = tile / spec.width() * TILE;
            for (int y = top; y < top + TILE; y++) {
                if (!Arrays.equals(before, y * width + left, y * width + left + TILE,
                        after, y * width + left, y * width + left + TILE)) {
                    return true;
                }
            }
            return false;
        }

        private byte[] checked(byte[] pixels) {
            if (pixels.length != spec.width() * spec.height() * TILE * TILE) {
                throw new IllegalArgumentException("expected " + spec.width() * TILE + "x" + spec.height() * TILE
                        + " pixels, got " + pixels.length);
            }
            return pixels.clone();
        }

        /** Distance along the ray to the frames' thin box at the back of the wall's blocks, or -1. */
        double hit(double[] from, double[] direction) {
            int fx = spec.facing().getModX(), fz = spec.facing().getModZ();
            int lastX = spec.x() + fz * (spec.width() - 1), lastZ = spec.z() - fx * (spec.width() - 1);
            double[] min = {Math.min(spec.x(), lastX), spec.y() - spec.height() + 1, Math.min(spec.z(), lastZ)};
            double[] max = {Math.max(spec.x(), lastX) + 1, spec.y() + 1, Math.max(spec.z(), lastZ) + 1};
            double depth = 1 / 16.0;
            if (fx != 0) {
                min[0] = fx > 0 ? min[0] : max[0] - depth;
                max[0] = fx > 0 ? min[0] + depth : max[0];
            } else {
                min[2] = fz > 0 ? min[2] : max[2] - depth;
                max[2] = fz > 0 ? min[2] + depth : max[2];
            }
            double near = 0, far = REACH;
            for (int i = 0; i < 3; i++) {
                if (Math.abs(direction[i]) < 1e-9) {
                    if (from[i] < min[i] || from[i] > max[i]) {
                        return -1;
                    }
                } else {
                    double a = (min[i] - from[i]) / direction[i], b = (max[i] - from[i]) / direction[i];
                    near = Math.max(near, Math.min(a, b));
                    far = Math.min(far, Math.max(a, b));
                }
            }
            return near <= far ? near : -1;
        }
    }
}
