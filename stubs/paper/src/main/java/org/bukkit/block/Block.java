// Stand-in for the Paper API: org.bukkit.block.Block, implemented by the stand-in server.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Material getType();

    void setType(Material type);

    /** Whether entities pass through it (no collision shape). */
    boolean isPassable();

    default boolean isSolid() {
        return getType().isSolid();
    }

    /** AIR, CAVE_AIR or VOID_AIR. */
    default boolean isEmpty() {
        return getType().isAir();
    }

    default Location getLocation() {
        return new Location(getWorld(), getX(), getY(), getZ());
    }

    default Chunk getChunk() {
        return getWorld().getChunkAt(this);
    }

    default Block getRelative(int modX, int modY, int modZ) {
        return getWorld().getBlockAt(getX() + modX, getY() + modY, getZ() + modZ);
    }

    default Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    /** The full block box, or an empty box at the block for a passable one. */
    default BoundingBox getBoundingBox() {
        return isPassable() ? new BoundingBox(getX(), getY(), getZ(), getX(), getY(), getZ()) : BoundingBox.of(this);
    }
}
