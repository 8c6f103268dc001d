// The stand-in server's entities: the common base, item frames, glow item frames and dropped items.
package standin.paper;

import java.util.UUID;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import standin.paper.data.DataContainer;

final class Entities {
    private Entities() {
    }

    /** Position, id, persistent data and flags of an entity; it counts while its chunk is loaded. */
    abstract static class Base implements org.bukkit.entity.Entity {
        final StandInWorld world;
        final int id;
        final UUID uuid;
        final DataContainer data = new DataContainer();
        volatile double x;
        volatile double y;
        volatile double z;
        volatile float yaw;
        volatile float pitch;
        volatile boolean removed;
        volatile boolean invulnerable;
        volatile boolean silent;

        Base(StandInWorld world, UUID uuid, double x, double y, double z) {
            this.world = world;
            this.uuid = uuid;
            this.id = world.entityIds.incrementAndGet();
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Chunk chunk() {
            return world.getChunkAt(Location.locToBlock(x) >> 4, Location.locToBlock(z) >> 4);
        }

        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z, yaw, pitch);
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public boolean isValid() {
            return !removed && chunk().isLoaded();
        }

        public boolean isDead() {
            return removed;
        }

        @Override
        public void remove() {
            removed = true;
            world.entities.remove(this);
        }

        @Override
        public void setInvulnerable(boolean flag) {
            invulnerable = flag;
        }

        @Override
        public boolean isInvulnerable() {
            return invulnerable;
        }

        @Override
        public void setSilent(boolean flag) {
            silent = flag;
        }

        /**
         * Only the coordinates and angles are copied, and the result is always true. The
         * location's world is ignored. Paper moves the entity into that world and can refuse a
         * teleport with false.
         */
        public boolean teleport(Location location) {
            x = location.getX();
            y = location.getY();
            z = location.getZ();
            yaw = location.getYaw();
            pitch = location.getPitch();
            return true;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }

        @Override
        public String toString() {
            return getType() + "{id=" + id + ",x=" + x + ",y=" + y + ",z=" + z + "}";
        }
    }

    /** An item frame in a block: located at the block centre, its box the sixteenth against its wall. */
    static class Frame extends Base implements ItemFrame {
        private volatile BlockFace facing = BlockFace.SOUTH;
        private volatile ItemStack item = new ItemStack(Material.AIR);
        private volatile boolean visible = true;
        private volatile boolean fixed;

        Frame(StandInWorld world, Location location) {
            super(world, UUID.randomUUID(), location.getBlockX() + 0.5, location.getBlockY() + 0.5, location.getBlockZ() + 0.5);
        }

        @Override
        public EntityType getType() {
            return EntityType.ITEM_FRAME;
        }

        @Override
        public BoundingBox getBoundingBox() {
            double[] low = {Math.floor(x), Math.floor(y), Math.floor(z)};
            double[] high = {low[0] + 1, low[1] + 1, low[2] + 1};
            int[] mods = {facing.getModX(), facing.getModY(), facing.getModZ()};
            for (int axis = 0; axis < 3; axis++) {
                if (mods[axis] > 0) {
                    high[axis] = low[axis] + 0.0625;
                } else if (mods[axis] < 0) {
                    low[axis] = high[axis] - 0.0625;
                }
            }
            return new BoundingBox(low[0], low[1], low[2], high[0], high[1], high[2]);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        /** Without force, the frame turns only where the block behind it is solid. */
        @Override
        public boolean setFacingDirection(BlockFace face, boolean force) {
            if (!force && world.getBlockAt(Location.locToBlock(x), Location.locToBlock(y), Location.locToBlock(z))
                    .getRelative(face.getOppositeFace()).isPassable()) {
                return false;
            }
            facing = face;
            return true;
        }

        @Override
        public ItemStack getItem() {
            return item.clone();
        }

        /**
         * playSound is ignored in this stub. Paper plays the item frame's placing sound when it is
         * true.
         */
        @Override
        public void setItem(ItemStack item, boolean playSound) {
            ItemStack one = item == null ? new ItemStack(Material.AIR) : item.clone();
            if (!one.getType().isAir()) {
                one.setAmount(1);
            }
            this.item = one;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isFixed() {
            return fixed;
        }

        @Override
        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }
    }

    static final class GlowFrame extends Frame implements GlowItemFrame {
        GlowFrame(StandInWorld world, Location location) {
            super(world, location);
        }

        @Override
        public EntityType getType() {
            return EntityType.GLOW_ITEM_FRAME;
        }
    }

    /** A dropped item stack. */
    static final class Dropped extends Base implements Item {
        private volatile ItemStack stack;

        Dropped(StandInWorld world, Location location, ItemStack stack) {
            super(world, UUID.randomUUID(), location.getX(), location.getY(), location.getZ());
            this.stack = stack.clone();
        }

        @Override
        public EntityType getType() {
            return EntityType.ITEM;
        }

        @Override
        public BoundingBox getBoundingBox() {
            return new BoundingBox(x - 0.125, y, z - 0.125, x + 0.125, y + 0.25, z + 0.125);
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }
    }
}
