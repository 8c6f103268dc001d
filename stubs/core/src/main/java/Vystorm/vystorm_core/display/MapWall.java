// Stand-in for Vystorm Core: MapWall, a client-side wall of item frames with maps.
package Vystorm.vystorm_core.display;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public interface MapWall {
    /**
     * x, y, z is the top-left tile's block; tiles run right (facing rotated: (fz, -fx)) and down. invisible hides the
     * frames; viewers are players within viewDistance blocks.
     */
    record Spec(World world, int x, int y, int z, BlockFace facing, int width, int height, boolean glow,
                boolean invisible, double viewDistance) {
    }

    /** A viewer's use or hit on the wall. */
    record Click(Player player) {
    }

    void onClick(Consumer<Click> handler);

    /** The players currently receiving the wall. */
    List<Player> viewers();

    /** One picture (map palette bytes, width*128 by height*128, row-major) for every viewer without their own. */
    void shared(byte[] pixels);

    /** A viewer's own picture. */
    void content(Player viewer, byte[] pixels);

    /** Whether the viewer still holds an own picture (it is dropped when they leave range). */
    boolean hasOwnContent(Player viewer);

    void remove();
}
