// Stand-in for the Paper API: org.bukkit.util.RayTraceResult, where a ray hit and what.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public RayTraceResult(Vector hitPosition, BlockFace hitBlockFace) {
        this(hitPosition, null, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this(hitPosition, hitBlock, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity, BlockFace hitBlockFace) {
        this(hitPosition, null, hitBlockFace, hitEntity);
    }

    /** A copy of the exact hit position. */
    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    /** The block hit, or null. */
    public Block getHitBlock() {
        return hitBlock;
    }

    /** The face hit, or null. */
    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }

    /** The entity hit, or null. */
    public Entity getHitEntity() {
        return hitEntity;
    }

    @Override
    public String toString() {
        return "RayTraceResult[hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace="
                + hitBlockFace + ", hitEntity=" + hitEntity + "]";
    }
}
