// Stand-in for the Paper API: org.bukkit.entity.Hanging, an entity on a block face.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    /** The direction it faces, away from the block it hangs on. */
    BlockFace getFacing();

    /** Turns it; without force, false when it cannot hang that way. */
    boolean setFacingDirection(BlockFace face, boolean force);
}
