// The stand-in server's player: an online player of the console, or the record of one who left.
package standin.paper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.BoundingBox;

final class StandInPlayer extends Entities.Base implements Player {
    /** The attributes of players, at their base values. */
    private static final Map<Attribute, Double> BASE = Map.of(Attribute.MAX_HEALTH, 20.0,
            Attribute.BLOCK_INTERACTION_RANGE, 4.5, Attribute.ENTITY_INTERACTION_RANGE, 3.0);
    /** The map pictures this player was last shown, by map id. */
    final Map<Integer, byte[]> shown = new ConcurrentHashMap<>();
    final boolean panel;
    final Map<String, Integer> stats;
    final Map<String, Boolean> permissions;
    private final StandInServer server;
    private final String name;
    private final long firstPlayed;
    private final Inventories.Slots inventory = new Inventories.Slots(this);
    private final Inventories.View own;
    private final Map<Attribute, Value> attributes = new ConcurrentHashMap<>();
    private volatile Inventories.View open;
    private volatile ItemStack cursor = new ItemStack(Material.AIR);
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean sneaking;
    private volatile boolean online = true;
    private volatile long lastPlayed = System.currentTimeMillis();

    /** A player joining at the world spawn; statistics and permission settings carry over from an earlier join. */
    StandInPlayer(StandInServer server, String name, boolean panel, StandInPlayer before) {
        super(server.world, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                0.5, 65, 0.5);
        this.server = server;
        this.name = name;
        this.panel = panel;
        this.stats = before == null ? new ConcurrentHashMap<>() : before.stats;
        this.permissions = before == null ? new ConcurrentHashMap<>() : before.permissions;
        this.firstPlayed = before == null ? lastPlayed : before.firstPlayed;
        this.own = new Inventories.View(new Inventories.Chest(this, 5, Component.text("Crafting"), InventoryType.CRAFTING),
                inventory, this, InventoryType.CRAFTING, Component.text("Crafting"));
    }

    void quit() {
        online = false;
        lastPlayed = System.currentTimeMillis();
    }

    /** The key of a statistic, refusing a qualifier (material or entity type) that does not suit its type. */
    static String statistic(Statistic statistic, Enum<?> qualifier) {
        boolean suits = switch (statistic.getType()) {
            case UNTYPED -> qualifier == null;
            case BLOCK, ITEM -> qualifier instanceof Material;
            case ENTITY -> qualifier instanceof EntityType;
        };
        if (!suits) {
            throw new IllegalArgumentException(statistic + " is a statistic of type " + statistic.getType());
        }
        return qualifier == null ? statistic.name() : statistic.name() + ":" + qualifier.name();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    /**
     * The box stays 1.8 high while sneaking here, unlike a Paper player's box, which shrinks when
     * sneaking.
     */
    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    @Override
    public boolean isValid() {
        return online;
    }

    /**
     * The eye height is fixed here, even while sneaking, when a Paper player's eyes sit lower.
     */
    @Override
    public double getEyeHeight() {
        return 1.62;
    }

    /**
     * Only the three attributes in BASE exist here, and any other gives null, while a Paper player
     * has an instance for every attribute that players carry, such as movement speed or armor.
     */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        Double base = BASE.get(attribute);
        return base == null ? null : attributes.computeIfAbsent(attribute, key -> new Value(key, base));
    }

    /**
     * Messages go to the console output, one printed line per line of text and prefixed with the
     * player's name, instead of to a game client.
     */
    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public void sendMessage(Component message) {
        print(Console.text(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print("(action bar) " + Console.text(message));
    }

    private void print(String text) {
        for (String line : text.split("\n", -1)) {
            StandIn.print("[" + name + "] " + line);
        }
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(getUniqueId());
    }


    /** A setting from the console wins; then the plugin.yml default (undeclared nodes: operators only). */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase(java.util.Locale.ROOT));
        if (set != null) {
            return set;
        }
        PermissionDefault declared = server.plugins.permissionDefault(node);
        return declared == null ? isOp() : declared.getValue(isOp());
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        Inventories.View view = new Inventories.View(inventory, this.inventory, this, inventory.getType(),
                inventory instanceof Inventories.Chest chest ? chest.title : Component.text("Chest"));
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        open = view;
        if (inventory instanceof Inventories.Chest chest) {
            chest.viewers.add(this);
        }
        return view;
    }

    @Override
    public void closeInventory() {
        Inventories.View view = open;
        if (view == null) {
            return;
        }
        server.plugins.callEvent(new InventoryCloseEvent(view));
        if (view.top() instanceof Inventories.Chest chest) {
            chest.viewers.remove(this);
        }
        if (open == view) {
            open = null;
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        Inventories.View view = open;
        return view == null ? own : view;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void sendMap(MapView map) {
        if (map instanceof Maps.View view) {
            view.render(this);
        }
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : server.getPlayer(getUniqueId());
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return Profile.complete(server, getUniqueId(), name);
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return stats.getOrDefault(statistic(statistic, null), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        return stats.getOrDefault(statistic(statistic, material), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType entityType) {
        return stats.getOrDefault(statistic(statistic, entityType), 0);
    }

    /**
     * A negative value is stored as given here, unlike Bukkit, which refuses it with an
     * IllegalArgumentException.
     */
    public void setStatistic(Statistic statistic, int newValue) {
        stats.put(statistic(statistic, null), newValue);
    }

    public void setStatistic(Statistic statistic, Material material, int newValue) {
        stats.put(statistic(statistic, material), newValue);
    }

    public void setStatistic(Statistic statistic, EntityType entityType, int newValue) {
        stats.put(statistic(statistic, entityType), newValue);
    }

    @Override
    public boolean teleport(Location location) {
        return location.getWorld() == world && super.teleport(location);
    }

    @Override
    public String toString() {
        return "Player{name=" + name + "}";
    }

    /** An attribute of this player: its base value, without modifiers. */
    private static final class Value implements AttributeInstance {
        private final Attribute attribute;
        private volatile double base;

        Value(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        @Override
        public double getValue() {
            return base;
        }
    }
}
