/*
 * Places each board as a map wall through the ClientDisplaysInterface and, on every tick, sends a
 * wall the pixels of the board's current picture only when that picture's version differs from
 * what was last sent. A board must be opened successfully before tick serves it, and walls are
 * keyed by the lowercased board name. Shared walls show everyone one picture, taken for the first
 * viewer. Per-player walls get each viewer's own picture and remember its version per UUID. forget
 * and clear reset these version records so the next tick repaints.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.display.ClientDisplays;
import Vystorm.vystorm_core.display.ClientDisplaysInterface;
import Vystorm.vystorm_core.display.MapWall;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Boards drawn as map walls provided by Vystorm Core; this class only decides which pixels to hand over.
 */
final class PacketBoards {

    /**
     * Per-wall state: perPlayer is fixed when the wall opens, and versions holds the last picture
     * version sent to each viewer of a per-player wall.
     */
    private record Shown(BoardRuntime runtime, MapWall wall, boolean perPlayer, Map<UUID, Long> versions) {}

    private final Plugin plugin;
    private final ClientDisplaysInterface displays;
    /**
     * Insertion order makes tick visit walls in the order they were opened.
     */
    private final Map<String, Shown> shown = new LinkedHashMap<>();
    /** Last picture version sent to each shared wall, so it is only repainted when the picture changed. */
    private final Map<String, Long> sharedVersions = new HashMap<>();

    PacketBoards(Plugin plugin, ClientDisplaysInterface displays) {
        this.plugin = plugin;
        this.displays = displays;
    }

    /** Why packet mode cannot run here, or null when it can. */
    static String unavailable(ClientDisplaysInterface displays) {
        return displays.supported() ? null : displays.unsupportedReason().orElse("unsupported server");
    }

    /**
     * Returns false, recording nothing, when the board's world is not loaded or the display module
     * gives no wall. The click handler always passes the runtime bound here.
     */
    boolean open(BoardRuntime runtime, double viewDistance, BiConsumer<Player, BoardRuntime> click) {
        Board board = runtime.board;
        World world = Bukkit.getWorld(board.world);
        if (world == null) return false;
        MapWall.Spec spec = new MapWall.Spec(world, board.x, board.y, board.z, face(board.facingX, board.facingZ),
                board.width, board.height, board.glow, true, viewDistance);
        Optional<MapWall> wall = displays.mapWall(plugin, spec);
        if (wall.isEmpty()) return false;
        wall.get().onClick(c -> click.accept(c.player(), runtime));
        shown.put(board.name.toLowerCase(Locale.ROOT), new Shown(runtime, wall.get(), runtime.perPlayer(),
                new HashMap<>()));
        return true;
    }

    /**
     * Expects the name already lowercased, as open stores it.
     */
    boolean has(String name) { return shown.containsKey(name); }

    /** Once per display tick: push picture changes to the walls. */
    void tick() {
        for (Map.Entry<String, Shown> entry : shown.entrySet()) {
            Shown s = entry.getValue();
            List<Player> viewers = s.wall().viewers();
            // Walls nobody sees are skipped, so their recorded versions stay untouched until
            // someone looks.
            if (viewers.isEmpty()) continue;
            if (!s.perPlayer()) {
                // The shared picture is built for the first viewer, so anything viewer-dependent
                // in it follows that player.
                BoardRuntime.Picture picture = s.runtime().current(viewers.getFirst());
                Long sent = sharedVersions.get(entry.getKey());
                // sent is unboxed for the comparison, so versions are compared by value, and a
                // missing entry forces the first paint.
                if (sent == null || sent != picture.version()) {
                    s.wall().shared(picture.pixels());
                    sharedVersions.put(entry.getKey(), picture.version());
                }
                // Every viewer is reported as having received the picture each tick, even when no
                // repaint was sent.
                for (Player viewer : viewers) s.runtime().delivered(viewer, picture, -1);
                continue;
            }
            for (Player viewer : viewers) {
                BoardRuntime.Picture picture = s.runtime().current(viewer);
                Long sent = s.versions().get(viewer.getUniqueId());
                // A viewer is skipped only when the version matches and the wall still holds
                // content for that player; if the wall lost it, the same picture is sent again.
                if (sent != null && sent == picture.version() && s.wall().hasOwnContent(viewer)) continue;
                s.wall().content(viewer, picture.pixels());
                s.runtime().delivered(viewer, picture, -1);
                s.versions().put(viewer.getUniqueId(), picture.version());
            }
        }
    }

    /** Forgets which versions this viewer was sent, so they get fresh pictures. */
    void forget(UUID viewer) {
        // Shared walls keep their versions in sharedVersions, so this only affects per-player
        // walls.
        for (Shown s : shown.values()) s.versions().remove(viewer);
    }

    void clear() {
        // Every wall is removed from the display module before the map is emptied; clearing
        // sharedVersions as well makes reopened shared walls paint at once.
        for (Shown s : shown.values()) s.wall().remove();
        shown.clear();
        sharedVersions.clear();
    }

    int count() { return shown.size(); }

    /** The module's counters for the admin readout; tick times in microseconds. */
    static Map<String, Object> stats(ClientDisplaysInterface displays) {
        ClientDisplays.Stats s = displays.stats();
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("walls", s.walls());
        values.put("viewers", s.viewers());
        values.put("frames", s.fakeFrames());
        values.put("spawns", s.spawnPackets());
        values.put("maps", s.mapPackets());
        values.put("pixels", s.mapPixels());
        // Integer division rounds down, so anything under 1024 bytes reads as 0.
        values.put("kib", s.estimatedBytes() / 1024L);
        values.put("clicks", s.clicks());
        values.put("mapids", s.mapIdsInUse());
        values.put("entityids", s.entityIdsInUse());
        // Total nanoseconds divided by the tick count, then by 1000, gives average microseconds;
        // e.g. 5_000_000 ns over 10 ticks gives 500. The zero check avoids dividing by zero.
        values.put("avg", s.ticks() == 0 ? 0L : s.tickNanos() / s.ticks() / 1_000L);
        values.put("max", s.maxTickNanos() / 1_000L);
        return values;
    }

    /** The block face a board with this facing direction looks toward. */
    static BlockFace face(int fx, int fz) {
        // Any fx other than 1 or -1 falls through to fz: 1 gives SOUTH, and every other value, 0
        // included, gives NORTH.
        if (fx == 1) return BlockFace.EAST;
        if (fx == -1) return BlockFace.WEST;
        return fz == 1 ? BlockFace.SOUTH : BlockFace.NORTH;
    }
}
