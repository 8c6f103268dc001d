// The stand-in server's world: blocks in memory (AIR by default), chunks loaded unless unloaded, its entities.
package standin.paper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class StandInWorld implements World {
    final StandInServer server;
    final AtomicInteger entityIds = new AtomicInteger();
    final List<Entities.Base> entities = new CopyOnWriteArrayList<>();
    volatile long time;
    private final String name;
    private final File folder;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Section> chunks = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name, File folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    Material type(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), Material.AIR);
    }

    void type(int x, int y, int z, Material type) {
        if (type.isAir()) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), type);
        }
    }

    /** Loads or unloads a chunk; loading fires EntitiesLoadEvent with the chunk's entities. */
    void load(int x, int z, boolean load) {
        Section chunk = (Section) getChunkAt(x, z);
        if (chunk.loaded == load) {
            return;
        }
        chunk.loaded = load;
        if (load) {
            server.plugins.callEvent(new EntitiesLoadEvent(chunk, List.of(chunk.getEntities())));
        }
    }

    /** The entities of loaded chunks and the online players in this world. */
    List<Entity> loaded() {
        List<Entity> found = new ArrayList<>();
        for (Entities.Base entity : entities) {
            if (entity.isValid()) {
                found.add(entity);
            }
        }
        for (StandInPlayer player : server.online) {
            if (player.getWorld() == this) {
                found.add(player);
            }
        }
        return found;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return getChunkAt(x, z).isLoaded();
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        // The chunk is returned without loading it, so an unloaded chunk stays unloaded. Paper's
        // getChunkAt loads the chunk, generating it if needed.
        return chunks.computeIfAbsent((long) x << 32 | (z & 0xFFFFFFFFL), key -> new Section(x, z));
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new Spot(x, y, z);
    }

    @Override
    public List<Entity> getEntities() {
        return loaded();
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        return loaded().stream().filter(cls::isInstance).map(cls::cast).toList();
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<? super Entity> filter) {
        return loaded().stream().filter(entity -> entity.getBoundingBox().overlaps(boundingBox))
                .filter(entity -> filter == null || filter.test(entity)).toList();
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        // Only GlowItemFrame, ItemFrame and Item can be spawned here, and an Item always holds one
        // STONE. Any other class throws IllegalArgumentException, whereas Paper spawns most entity
        // types.
        Entities.Base entity;
        if (clazz == GlowItemFrame.class) {
            entity = new Entities.GlowFrame(this, location);
        } else if (clazz == ItemFrame.class) {
            entity = new Entities.Frame(this, location);
        } else if (clazz == Item.class) {
            entity = new Entities.Dropped(this, location, new ItemStack(Material.STONE));
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        }
        T spawned = clazz.cast(entity);
        if (function != null) {
            function.accept(spawned);
        }
        entities.add(entity);
        return spawned;
    }

    /** Drops the item; it lands on the first solid block below it (within 64 blocks). */
    public Item dropItem(Location location, ItemStack item) {
        // The item is put straight onto the first non-passable block below it, within 64 blocks,
        // rather than falling under the server's physics as in Paper.
        Location at = location.clone();
        for (int y = at.getBlockY(); y > at.getBlockY() - 64; y--) {
            if (!getBlockAt(at.getBlockX(), y - 1, at.getBlockZ()).isPassable()) {
                at.setY(y);
                break;
            }
        }
        Entities.Dropped dropped = new Entities.Dropped(this, at, item);
        entities.add(dropped);
        return dropped;
    }

    @Override
    public long getTime() {
        return time % 24000;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
            Predicate<? super Entity> filter) {
        Vector from = start.toVector();
        RayTraceResult nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : loaded()) {
            if (filter != null && !filter.test(entity)) {
                continue;
            }
            RayTraceResult hit = entity.getBoundingBox().rayTrace(from, direction, maxDistance);
            if (hit != null && hit.getHitPosition().distanceSquared(from) < best) {
                best = hit.getHitPosition().distanceSquared(from);
                nearest = new RayTraceResult(hit.getHitPosition(), entity, hit.getHitBlockFace());
            }
        }
        return nearest;
    }

    /** Steps through the blocks along the ray and returns the first one that is not passable, with the face hit. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // fluidCollisionMode and ignorePassableBlocks are ignored: fluids are never hit, passable
        // blocks are always skipped, and each solid block counts as a full cube. Paper honours
        // both arguments and traces the blocks' real shapes.
        if (direction.lengthSquared() == 0) {
            return null;
        }
        Vector dir = direction.clone().normalize();
        double[] from = {start.getX(), start.getY(), start.getZ()};
        double[] step = {dir.getX(), dir.getY(), dir.getZ()};
        int[] block = {start.getBlockX(), start.getBlockY(), start.getBlockZ()};
        double[] next = new double[3];
        double[] delta = new double[3];
        BlockFace[][] faces = {{BlockFace.EAST, BlockFace.WEST}, {BlockFace.UP, BlockFace.DOWN},
            {BlockFace.SOUTH, BlockFace.NORTH}};
        for (int axis = 0; axis < 3; axis++) {
            delta[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(step[axis]);
            double edge = step[axis] > 0 ? block[axis] + 1 - from[axis] : from[axis] - block[axis];
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : edge * delta[axis];
        }
        double distance = 0;
        BlockFace face = null;
        while (distance <= maxDistance) {
            if (!getBlockAt(block[0], block[1], block[2]).isPassable()) {
                Vector hit = start.toVector().add(dir.clone().multiply(distance));
                return new RayTraceResult(hit, getBlockAt(block[0], block[1], block[2]), face);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            distance = next[axis];
            next[axis] += delta[axis];
            block[axis] += step[axis] > 0 ? 1 : -1;
            face = faces[axis][step[axis] > 0 ? 1 : 0];
        }
        return null;
    }

    /** A block position of this world; its type lives in the world's block map. */
    private final class Spot implements Block {
        private final int x;
        private final int y;
        private final int z;

        Spot(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Material getType() {
            return type(x, y, z);
        }

        @Override
        public boolean isPassable() {
            return !getType().isSolid();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Spot spot && spot.getWorld() == getWorld() && spot.x == x && spot.y == y
                    && spot.z == z;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(key(x, y, z));
        }

        @Override
        public String toString() {
            return "Block{" + name + "," + x + "," + y + "," + z + "," + getType() + "}";
        }
    }

    /** A 16x16 column of blocks; its entities count only while it is loaded. */
    private final class Section implements Chunk {
        private final int x;
        private final int z;
        private volatile boolean loaded = true;

        Section(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public boolean isEntitiesLoaded() {
            return loaded;
        }

        public Entity[] getEntities() {
            return entities.stream().filter(entity -> !entity.isDead()).filter(entity -> entity.chunk() == this)
                    .toArray(Entity[]::new);
        }

        @Override
        public String toString() {
            return "Chunk{" + name + "," + x + "," + z + "}";
        }
    }
}
