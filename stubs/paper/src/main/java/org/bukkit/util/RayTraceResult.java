// Stand-in for the Paper API: org.bukkit.util.RayTraceResult, where a ray hit and what.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector position;
    private final Block block;
    private final BlockFace face;
    private final Entity entity;

    public RayTraceResult(Vector hitPosition, BlockFace hitBlockFace) {
        this(hitPosition, (Block) null, hitBlockFace);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        position = hitPosition.clone();
        block = hitBlock;
        face = hitBlockFace;
        entity = null;
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity, BlockFace hitBlockFace) {
        position = hitPosition.clone();
        block = null;
        face = hitBlockFace;
        entity = hitEntity;
    }

    /** A copy of the exact hit position. */
    public Vector getHitPosition() {
        return position.clone();
    }

    /** The block hit, or null. */
    public Block getHitBlock() {
        return block;
    }

    /** The face hit, or null. */
    public BlockFace getHitBlockFace() {
        return face;
    }

    /** The entity hit, or null. */
    public Entity getHitEntity() {
        return entity;
    }

    @Override
    public String toString() {
        return "hit at " + position + (block != null ? " on " + block : entity != null ? " on " + entity : "")
                + (face != null ? " face " + face : "");
    }
}
