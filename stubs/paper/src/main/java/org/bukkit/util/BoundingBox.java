// Stand-in for the Paper API: org.bukkit.util.BoundingBox, a mutable axis-aligned box.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BoundingBox implements Cloneable {
    private static final BlockFace[][] FACES = {
        {BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};

    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    /** The box between two corners, in any order. */
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    /** The block's full 1x1x1 space. */
    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1,
                block.getZ() + 1);
    }

    public final BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
        return this;
    }

    /** Moves each side outwards by its amount (negative amounts move it inwards). */
    public BoundingBox expand(double negativeX, double negativeY, double negativeZ, double positiveX,
            double positiveY, double positiveZ) {
        return resize(minX - negativeX, minY - negativeY, minZ - negativeZ, maxX + positiveX, maxY + positiveY,
                maxZ + positiveZ);
    }

    /** Moves every side outwards by the amount (negative: inwards). */
    public BoundingBox expand(double expansion) {
        return expand(expansion, expansion, expansion, expansion, expansion, expansion);
    }

    /** Whether the boxes share volume (touching sides do not count). */
    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    /**
     * Where a ray from start along direction first meets the box within maxDistance, with the face it enters
     * through; null when it misses. From a start inside the box, the point and face where it leaves.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        Vector dir = direction.clone().normalize();
        double[] from = {start.getX(), start.getY(), start.getZ()};
        // -0.0 becomes 0.0, which divides to +Infinity like a positive part
        double[] step = {dir.getX() + 0.0, dir.getY() + 0.0, dir.getZ() + 0.0};
        double[] low = {minX, minY, minZ};
        double[] high = {maxX, maxY, maxZ};
        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;
        BlockFace entered = null;
        BlockFace left = null;
        for (int axis = 0; axis < 3; axis++) {
            boolean positive = step[axis] >= 0;
            double tNear = ((positive ? low : high)[axis] - from[axis]) / step[axis];
            double tFar = ((positive ? high : low)[axis] - from[axis]) / step[axis];
            if (tNear > tMin) {
                tMin = tNear;
                entered = FACES[axis][positive ? 0 : 1];
            }
            if (tFar < tMax) {
                tMax = tFar;
                left = FACES[axis][positive ? 1 : 0];
            }
        }
        if (tMin > tMax || tMax < 0 || tMin > maxDistance) {
            return null;
        }
        boolean inside = tMin < 0;
        return new RayTraceResult(dir.multiply(inside ? tMax : tMin).add(start), inside ? left : entered);
    }

    @Override
    public String toString() {
        return "box " + minX + " " + minY + " " + minZ + " to " + maxX + " " + maxY + " " + maxZ;
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
