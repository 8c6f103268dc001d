/*
 * Turns marked filled maps in item frames into live boards showing the online player count, and
 * hands boards saved in boards.yml to LiteSavedBoards. enable registers the listeners, loads the
 * saved boards and re-attaches the shared OnlineBoard renderer to marked maps in frames that are
 * already loaded. Chunk loads, map initialization and clicks on empty frames later route through
 * the same restore and attach path. The views set records every MapView given the renderer, so
 * each map is attached once and disable can detach them all.
 */
package at.pelnolin.vystormboards;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Lite mode: marked map items in item frames show the online player count;
 * boards saved in boards.yml are rendered by {@link LiteSavedBoards}.
 */
final class LiteMode implements Listener {

    /**
     * Logged once by enable and sent to operators when they join.
     */
    static final String MESSAGE = "Running in Lite mode. Install Vystorm Core for menus, settings and more: "
            + "https://resources.example/core/";

    /**
     * Byte tag on the map item's persistent data that marks it as a lite board; restore ignores
     * filled maps without it.
     */
    private static final NamespacedKey MARKER = new NamespacedKey("vystormboards", "lite_board");

    private final Plugin plugin;
    /**
     * Map views that already carry the renderer; attach adds to it and disable empties it.
     */
    private final Set<MapView> views = new HashSet<>();
    /**
     * One renderer instance shared by every marked map.
     */
    private final OnlineBoard renderer;
    private final LiteSavedBoards saved;

    LiteMode(Plugin plugin) {
        this.plugin = plugin;
        this.renderer = new OnlineBoard(plugin.getServer());
        this.saved = new LiteSavedBoards(plugin);
    }

    /**
     * Registers listeners before restoring frames, so chunks that load after this call are handled
     * by onEntitiesLoad.
     */
    void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        saved.load();
        for (World world : plugin.getServer().getWorlds()) {
            for (ItemFrame frame : world.getEntitiesByClass(ItemFrame.class)) {
                restore(frame.getItem());
            }
        }
        plugin.getLogger().info(MESSAGE);
    }

    /**
     * Clears the set after removing the renderer, so a later enable attaches the maps again
     * instead of skipping them as already done.
     */
    void disable() {
        saved.close();
        for (MapView view : views) {
            view.removeRenderer(renderer);
        }
        views.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (event.getPlayer().isOp()) {
            event.getPlayer().sendMessage(MESSAGE);
        }
    }

    /**
     * Restores saved boards in the loading chunk and re-attaches the renderer
     * to marked board maps held by loading item frames.
     */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        saved.restore(event.getChunk());
        for (Entity entity : event.getEntities()) {
            if (entity instanceof ItemFrame frame) {
                restore(frame.getItem());
            }
        }
    }

    /**
     * Attaches saved board tiles to maps as they are initialized.
     */
    @EventHandler
    public void onMapInitialize(MapInitializeEvent event) {
        saved.attach(event.getMap());
    }

    /**
     * Acts only on filled maps that carry MARKER and have a map view; anything else, including air
     * from an empty frame, returns without change.
     */
    private void restore(ItemStack item) {
        if (item.getType() != Material.FILLED_MAP || !(item.getItemMeta() instanceof MapMeta meta)) {
            return;
        }
        if (!meta.getPersistentDataContainer().has(MARKER, PersistentDataType.BYTE)) {
            return;
        }
        MapView view = meta.getMapView();
        if (view != null) {
            attach(view);
        }
    }

    /**
     * Click on an empty frame: a held filled map gets its renderer restored;
     * sneaking with a blank map in the main hand (admin only) places a new
     * marked board into the frame.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrameUse(PlayerInteractEntityEvent event) {
        // Only empty frames are handled; a frame that already holds an item is left to normal
        // interaction.
        if (!(event.getRightClicked() instanceof ItemFrame frame) || !frame.getItem().getType().isAir()) {
            return;
        }
        Player player = event.getPlayer();
        // Reads the hand that fired the event, so an off-hand filled map is also restored, but
        // only the main hand can create a board.
        ItemStack held = player.getInventory().getItem(event.getHand());
        if (held.getType() == Material.FILLED_MAP) {
            restore(held);
        } else if (event.getHand() == EquipmentSlot.HAND && held.getType() == Material.MAP
                && player.isSneaking() && player.hasPermission("vystormboards.admin")) {
            MapView view = plugin.getServer().createMap(frame.getWorld());
            ItemStack board = new ItemStack(Material.FILLED_MAP);
            MapMeta meta = (MapMeta) board.getItemMeta();
            meta.setMapView(view);
            meta.getPersistentDataContainer().set(MARKER, PersistentDataType.BYTE, (byte) 1);
            board.setItemMeta(meta);
            attach(view);
            // Cancelled before the frame is filled so the normal interaction does not also act on
            // the held blank map.
            event.setCancelled(true);
            frame.setItem(board);
            // In creative the blank map is not used up; otherwise one is removed from the stack,
            // e.g. 3 becomes 2.
            if (player.getGameMode() != GameMode.CREATIVE) {
                held.setAmount(held.getAmount() - 1);
                player.getInventory().setItemInMainHand(held);
            }
        }
    }

    private void attach(MapView view) {
        // Set.add returns false for a view already attached, which keeps repeated chunk loads from
        // removing and re-adding the renderer.
        if (!views.add(view)) {
            return;
        }
        // replace all existing renderers with the online board
        for (MapRenderer existing : view.getRenderers()) {
            view.removeRenderer(existing);
        }
        view.addRenderer(renderer);
    }

    static final class OnlineBoard extends MapRenderer {

        /**
         * Last count drawn on each canvas; weak keys let canvases be dropped without clean-up
         * here.
         */
        private final Map<MapCanvas, Integer> lastCount = new WeakHashMap<>();
        private final Server server;

        OnlineBoard(Server server) {
            this.server = server;
        }

        @Override
        public void render(MapView view, MapCanvas canvas, Player player) {
            int online = server.getOnlinePlayers().size();
            Integer previous = lastCount.put(canvas, online);
            // Redraws only when the count changes; the first render of a canvas finds no previous
            // value and always draws.
            if (previous != null && previous == online) {
                return;
            }
            String count = "Online: " + online;
            // Clears one font-height band from x 8 to the right edge so a shorter number, e.g. 10
            // then 9, leaves no old digits behind.
            for (int y = 64; y < 64 + MinecraftFont.Font.getHeight(); y++) {
                for (int x = 8; x < 128; x++) {
                    canvas.setPixel(x, y, (byte) 0);
                }
            }
            canvas.drawText(8, 48, MinecraftFont.Font, "Server board");
            canvas.drawText(8, 64, MinecraftFont.Font, count);
        }
    }
}
