/*
 * Reads board definitions from boards.yml and serves each board's map tiles through BoardRuntime
 * renderers. load builds two lookups: map id to tile renderer, used by attach whenever a map view
 * appears, and chunk to boards, used by restore to put frames back when one of a board's top-row
 * chunks loads. Each tile's pixels come from picture, which draws the board's rectangles and text
 * with the current player counts and converts the RGB result with MapColors. close detaches the
 * tile renderers again.
 */
package at.pelnolin.vystormboards;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

/**
 * Renders the boards saved in boards.yml in Lite mode.
 */
final class LiteSavedBoards {

    private final Plugin plugin;
    private final NamespacedKey boardKey = new NamespacedKey("vystormboards", "board");
    /**
     * Chunk key; equality covers world name and chunk coordinates, so it works as a map key.
     */
    private record WallChunk(String world, int x, int z) {}
    // chunk of each tile in a board's top row -> boards that have tiles there
    private final Map<WallChunk, List<Board>> walls = new HashMap<>();
    /**
     * Map id to the tile renderer drawing that map, filled by load and read by attach and close.
     */
    private final Map<Integer, BoardRuntime.Tile> tiles = new HashMap<>();

    LiteSavedBoards(Plugin plugin) {
        this.plugin = plugin;
    }

    void load() {
        File file = new File(plugin.getDataFolder(), "boards.yml");
        // Nothing is loaded when the file is missing or boards.enabled is false; the setting
        // defaults to true.
        if (!file.isFile() || !plugin.getConfig().getBoolean("boards.enabled", true)) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yaml.getConfigurationSection("boards");
        if (section == null) {
            return;
        }
        MapColors colors = new MapColors();
        Server server = plugin.getServer();
        for (String name : section.getKeys(false)) {
            ConfigurationSection definition = section.getConfigurationSection(name);
            if (definition == null) {
                continue;
            }
            Board board;
            try {
                board = Board.read(name, definition);
            } catch (IllegalArgumentException invalid) {
                plugin.getLogger().warning("Invalid board " + name + ": " + invalid.getMessage());
                continue;
            }
            // A board needs one map id per tile, e.g. a 3 by 2 board needs 6 ids; boards with any
            // other count are skipped without a warning.
            if (board.maps.size() != board.width * board.height) {
                continue;
            }
            BoardRuntime runtime = new BoardRuntime(
                    board, (b, p) -> server.getOnlinePlayers().size() + "/" + server.getMaxPlayers(),
                    (b, p) -> {
                        BufferedImage image = picture(b, server.getOnlinePlayers().size(), server.getMaxPlayers());
                        // The raster of a TYPE_INT_RGB image is backed by an int buffer, so the
                        // cast yields one packed RGB int per pixel for MapColors.
                        return colors.convert(((DataBufferInt) image.getRaster().getDataBuffer()).getData());
                    }, 100, false);
            WallChunk previous = null;
            for (int x = 0; x < board.width; x++) {
                int[] pos = Geometry.tile(board.x, board.y, board.z, board.facingX, board.facingZ, x, 0);
                // Arithmetic shift by 4 turns a block coordinate into its chunk, e.g. 35 gives 2
                // and -1 gives -1.
                WallChunk key = new WallChunk(board.world, pos[0] >> 4, pos[2] >> 4);
                // Consecutive tiles in the same chunk add the board only once to that chunk's
                // list.
                if (!key.equals(previous)) {
                    walls.computeIfAbsent(key, ignored -> new ArrayList<>()).add(board);
                }
                previous = key;
            }
            for (int i = 0; i < board.maps.size(); i++) {
                int id = board.maps.get(i);
                // Tile index i belongs to the i-th map id, so the order of maps in the definition
                // sets the layout.
                tiles.put(id, runtime.tile(i));
                // Maps already known to the server get their renderer now; others are attached
                // later through onMapInitialize.
                attach(server.getMap(id));
            }
            // Called with no chunk while loading; restore later calls it with the chunk that
            // loaded.
            BoardFrames.restore(board, null, boardKey, plugin.getLogger(),
                    plugin.getConfig().getBoolean("frame-protection.enabled", true));
        }
    }

    /**
     * Replaces the renderers of a saved board's map with its tile renderer.
     */
    void attach(MapView view) {
        if (view == null) {
            return;
        }
        BoardRuntime.Tile tile = tiles.get(view.getId());
        // A view that already has its tile keeps its renderers; the list is copied before removal
        // so the loop does not walk the list it changes.
        if (tile != null && !view.getRenderers().contains(tile)) {
            for (MapRenderer old : List.copyOf(view.getRenderers())) {
                view.removeRenderer(old);
            }
            view.addRenderer(tile);
        }
    }

    /**
     * Restores the frames of saved boards on the next tick when a chunk
     * holding one of them loads.
     */
    void restore(Chunk chunk) {
        List<Board> here = walls.get(new WallChunk(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
        if (here == null) {
            return;
        }
        // The chunk can unload before the task runs, so the task checks it again first.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!chunk.isLoaded()) {
                return;
            }
            for (Board board : here) {
                BoardFrames.restore(board, chunk, boardKey, plugin.getLogger(),
                        plugin.getConfig().getBoolean("frame-protection.enabled", true));
            }
        });
    }

    void close() {
        tiles.forEach((id, tile) -> {
            MapView view = plugin.getServer().getMap(id);
            if (view != null) {
                view.removeRenderer(tile);
            }
        });
    }

    static BufferedImage picture(Board board, int online, int max) {
        BufferedImage image = new BufferedImage(board.pixelWidth(), board.pixelHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(board.background));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            for (Board.Element element : board.elements) {
                if (element instanceof Board.Rect r) {
                    // Alpha is a percentage scaled to 0 to 255, e.g. 50 gives 127, placed in the
                    // top byte above the 24-bit colour; the true flag keeps it.
                    g.setColor(new Color(r.alpha() * 255 / 100 << 24 | (r.rgb() & 0xffffff), true));
                    g.fillRect(r.x(), r.y(), r.w(), r.h());
                } else if (element instanceof Board.Text t) {
                    g.setFont(new Font("SansSerif", Font.PLAIN, t.size()));
                    g.setColor(new Color(t.rgb()));
                    FontMetrics metrics = g.getFontMetrics();
                    // drawString takes a baseline, so the ascent is added to make t.y() the top of
                    // the first line.
                    int y = t.y() + metrics.getAscent();
                    // Line breaks come first, then any remaining angle-bracket tags are stripped,
                    // then placeholders are filled, so a world or board name containing such tags
                    // is kept.
                    String text = t.text().replace("<br>", "\n").replace("\\n", "\n")
                            .replaceAll("<[^>]+>", "")
                            .replace("{online}", Integer.toString(online))
                            .replace("{max}", Integer.toString(max))
                            .replace("{board}", board.name)
                            .replace("{world}", board.world);
                    for (String line : text.split("\n")) {
                        // A width of zero or less means the area runs from t.x() to the right edge
                        // of the image.
                        int width = t.width() > 0 ? t.width() : image.getWidth() - t.x();
                        int offset = switch (t.align()) {
                            case CENTER -> (width - metrics.stringWidth(line)) / 2;
                            case RIGHT -> width - metrics.stringWidth(line);
                            default -> 0;
                        };
                        g.drawString(line, t.x() + offset, y);
                        y += metrics.getHeight();
                    }
                }
            }
        } finally {
            // Frees the graphics context even when drawing throws.
            g.dispose();
        }
        return image;
    }
}
