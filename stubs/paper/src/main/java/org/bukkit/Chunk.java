// Stand-in for the Paper API: org.bukkit.Chunk, implemented by the stand-in server.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean isEntitiesLoaded();

    Entity[] getEntities();

    boolean load();

    boolean unload();

    /** The block at chunk-relative x and z (0-15) and absolute y. */
    default Block getBlock(int x, int y, int z) {
        return getWorld().getBlockAt((getX() << 4) + x, y, (getZ() << 4) + z);
    }
}
