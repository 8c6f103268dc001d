// Stand-in for Vystorm Core: Picked, what a world pick aimed at.
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.visual.BlockPosition;

import org.bukkit.block.BlockFace;

public sealed interface Picked {
    /** A block face; front is the block in front of the face. */
    record Face(String world, BlockPosition block, BlockFace face, BlockPosition front) implements Picked {
    }
}
