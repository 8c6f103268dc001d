/*
 * Converts between board tiles or pixels and world positions for a wall of maps facing along the X
 * or Z axis. right gives the world direction in which pixel x grows for a facing; tile uses it to
 * place each 128-pixel tile's block, moving right across columns and down across rows; pixel
 * intersects a look ray with the map plane to find the pixel it hits. All methods are static and
 * stateless.
 */
package at.pelnolin.vystormboards;

/**
 * The geometry of an axis-aligned wall of pixels: a board is a grid of
 * 128×128 tiles, one per map, with mathematical placement.
 */
public final class Geometry {

    public static final int TILE = 128;

    /** Depth of an item frame, in blocks. */
    static final double FRAME_OFFSET = 0.0625;

    private Geometry() {}

    /** The world +X/+Z the board's pixel-x runs along for a given facing. */
    public static int[] right(int fx, int fz) {
        // Rotating the facing gives the board's rightward axis: facing (0, 1) runs along (1, 0),
        // facing (1, 0) along (0, -1).
        return new int[] {fz, -fx};
    }

    /** The world block of tile (tx, ty), where (ox,oy,oz) is the top-left tile's
     *  block on an axis-aligned wall facing (fx,fz). */
    public static int[] tile(int ox, int oy, int oz, int facex, int facez, int tx, int ty) {
        int[] r = right(facex, facez);
        // Tile row ty sits ty blocks below the top-left tile; column tx moves tx blocks along the
        // right axis.
        return new int[] {ox + r[0] * tx, oy - ty, oz + r[1] * tx};
    }

    /**
     * Maps a client's look ray to board pixel coordinates. {@code null} when the
     * ray misses the board plane, diverges from the facing, or lands outside the
     * pixel area.
     */
    public static int[] pixel(int ox, int oy, int oz, int fx, int fz,
                              int tiles, int rows, double[] eye, double[] dir) {
        int[] r = right(fx, fz);
        // The map plane sits 0.4375 from the block centre, toward the wall behind.
        double px = ox + 0.5 - fx * 0.4375, pz = oz + 0.5 - fz * 0.4375;
        double denominator = dir[0] * fx + dir[2] * fz;
        // The ray must point against the facing, toward the board's front; parallel or backward
        // rays are rejected.
        if (denominator >= -1e-9) return null;
        double t = ((px - eye[0]) * fx + (pz - eye[2]) * fz) / denominator;
        // A non-positive t means the plane lies behind the eye.
        if (t <= 0) return null;
        double hx = eye[0] + dir[0] * t, hy = eye[1] + dir[1] * t, hz = eye[2] + dir[2] * t;
        // The top-left corner of the first tile: half a block back along the right axis, at the
        // top face of block oy.
        double cx = px - 0.5 * r[0], cy = oy + 1.0, cz = pz - 0.5 * r[1];
        // u measures blocks rightward from that corner and v blocks downward.
        double u = (hx - cx) * r[0] + (hz - cz) * r[1];
        double v = cy - hy;
        // Blocks scale to pixels and floor: u = 1.5 gives x = 192, inside the second tile.
        int x = (int) Math.floor(u * TILE), y = (int) Math.floor(v * TILE);
        // Hits beyond the tiles-by-rows pixel area return null.
        if (x < 0 || y < 0 || x >= tiles * TILE || y >= rows * TILE) return null;
        return new int[] {x, y};
    }
}
