// Stand-in for the Paper API: org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {
    double getEyeHeight();

    /** The eye position, looking where the entity looks. */
    default Location getEyeLocation() {
        Location location = getLocation();
        location.setY(location.getY() + getEyeHeight());
        return location;
    }

    /** The first non-passable block in the line of sight within the distance (fluids ignored), or null. */
    default Block getTargetBlockExact(int maxDistance) {
        return getTargetBlockExact(maxDistance, FluidCollisionMode.NEVER);
    }

    default Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode) {
        RayTraceResult hit = rayTraceBlocks(maxDistance, fluidCollisionMode);
        return hit == null ? null : hit.getHitBlock();
    }

    default RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode) {
        Location eye = getEyeLocation();
        return getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, fluidCollisionMode, false);
    }

    /** The face of the targeted block that the line of sight hits, or null. */
    default BlockFace getTargetBlockFace(int maxDistance) {
        return getTargetBlockFace(maxDistance, FluidCollisionMode.NEVER);
    }

    default BlockFace getTargetBlockFace(int maxDistance, FluidCollisionMode fluidMode) {
        RayTraceResult hit = rayTraceBlocks(maxDistance, fluidMode);
        return hit == null ? null : hit.getHitBlockFace();
    }
}
