// Stand-in for the Paper API: org.bukkit.Chunk, implemented by the stand-in server.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean isEntitiesLoaded();
}
