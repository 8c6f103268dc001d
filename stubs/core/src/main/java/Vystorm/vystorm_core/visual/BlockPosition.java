// Stand-in for Vystorm Core: BlockPosition, a block's coordinates.
package Vystorm.vystorm_core.visual;

public record BlockPosition(int x, int y, int z) {
}
