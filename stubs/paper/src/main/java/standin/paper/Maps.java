// The stand-in server's maps: map views with their renderers and canvases, rendered per player as the server sends them.
package standin.paper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

final class Maps {
    private static final Object SHARED = new Object();

    private Maps() {
    }

    /** Renders the maps in item frames within 64 blocks of the player and the map in the player's hand. */
    static void renderAround(StandInPlayer player) {
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity instanceof Entities.Frame frame && frame.getLocation().distanceSquared(player.getLocation()) <= 64 * 64) {
                render(frame.getItem(), player);
            }
        }
        render(player.getInventory().getItemInMainHand(), player);
    }

    private static void render(ItemStack item, StandInPlayer player) {
        if (item.getType() == Material.FILLED_MAP && item.getItemMeta() instanceof MapMeta meta
                && meta.getMapView() instanceof View view) {
            view.render(player);
        }
    }

    static final class View implements MapView {
        private final int id;
        private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
        private final Map<MapRenderer, Map<Object, Canvas>> canvases = new ConcurrentHashMap<>();
        private volatile World world;
        /**
         * The tracking, unlimited-tracking and locked flags are only stored here, and nothing in
         * this stub reads them. Paper uses them for player markers and to stop a locked map
         * updating from the world.
         */
        private volatile boolean tracking = true;
        private volatile boolean unlimited;
        private volatile boolean locked;

        /** A new map with the server's default renderer, which draws nothing here. */
        View(int id, World world) {
            this.id = id;
            this.world = world;
            addRenderer(new MapRenderer() {
                @Override
                public void render(MapView map, MapCanvas canvas, Player player) {
                }
            });
        }

        /** Runs the renderers for the player, layer over layer, and keeps the result as what the player was shown. */
        byte[] render(StandInPlayer player) {
            byte[] shown = player.shown.computeIfAbsent(id, key -> new byte[128 * 128]);
            Arrays.fill(shown, (byte) 0);
            for (MapRenderer renderer : renderers) {
                Map<Object, Canvas> layer = canvases.get(renderer);
                if (layer == null) {
                    continue;
                }
                Canvas canvas = layer.computeIfAbsent(renderer.isContextual() ? player.getUniqueId() : SHARED,
                        key -> new Canvas());
                StandInServer.guard("rendering map " + id, () -> renderer.render(this, canvas, player));
                for (int i = 0; i < shown.length; i++) {
                    if (canvas.pixels[i] != -1) {
                        shown[i] = canvas.pixels[i];
                    }
                }
            }
            return shown;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public List<MapRenderer> getRenderers() {
            return List.copyOf(renderers);
        }

        @Override
        public void addRenderer(MapRenderer renderer) {
            if (!renderers.contains(renderer)) {
                canvases.put(renderer, new ConcurrentHashMap<>());
                renderers.add(renderer);
                renderer.initialize(this);
            }
        }

        @Override
        public boolean removeRenderer(MapRenderer renderer) {
            canvases.remove(renderer);
            return renderers.remove(renderer);
        }

        @Override
        public void setTrackingPosition(boolean trackingPosition) {
            tracking = trackingPosition;
        }

        @Override
        public void setUnlimitedTracking(boolean unlimited) {
            this.unlimited = unlimited;
        }

        @Override
        public void setLocked(boolean locked) {
            this.locked = locked;
        }
    }

    /** One renderer's drawing for one player (or for everyone): -1 where it drew nothing. */
    private static final class Canvas implements MapCanvas {
        private final byte[] pixels = new byte[128 * 128];

        Canvas() {
            Arrays.fill(pixels, (byte) -1);
        }

        private static boolean inside(int x, int y) {
            return x >= 0 && y >= 0 && x < 128 && y < 128;
        }

        @Override
        public void setPixel(int x, int y, byte color) {
            if (inside(x, y)) {
                pixels[y * 128 + x] = color;
            }
        }
    }
}
