// Stand-in for the Paper API: org.bukkit.block.Block, implemented by the stand-in server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Material getType();

    /** Whether entities pass through it (no collision shape). */
    boolean isPassable();

    default Location getLocation() {
        return new Location(getWorld(), getX(), getY(), getZ());
    }

    default Block getRelative(int modX, int modY, int modZ) {
        return getWorld().getBlockAt(getX() + modX, getY() + modY, getZ() + modZ);
    }

    default Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }
}
