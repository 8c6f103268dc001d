// Stand-in for the Paper API: org.bukkit.World, implemented by the stand-in server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends WorldInfo {
    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    List<Entity> getEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    /** Entities whose boxes overlap the box and that pass the filter (null: all). */
    Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<? super Entity> filter);

    /** Spawns an entity; the function (may be null) runs before the entity joins the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    long getTime();

    File getWorldFolder();

    /** The first entity box the ray hits within the distance, or null. */
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
            Predicate<? super Entity> filter);

    /** The first block the ray hits within the distance, or null. */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
}
