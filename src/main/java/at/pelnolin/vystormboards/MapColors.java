/*
 * Maps 24-bit RGB colours onto map palette indices and reduces images to palette colours. match
 * memoizes MapPalette.matchColor in a 32768-slot table keyed by 5 bits per channel, and convert
 * applies it per pixel. dither instead works from a palette list gathered at construction,
 * searching it with nearest and spreading each pixel's error to neighbours not yet visited.
 */
package at.pelnolin.vystormboards;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.map.MapPalette;

public final class MapColors {
    /**
     * Zero means the slot has not been computed yet.
     */
    private final byte[] table = new byte[1 << 15];
    private final int[] palette;

    public MapColors() {
        List<Integer> colors = new ArrayList<>();
        // Starts at index 4 and stops at the first index getColor rejects; only fully opaque
        // colours are kept, stored without alpha.
        for (int i = 4; i < 256; i++)
            try {
                Color color = MapPalette.getColor((byte) i);
                if (color.getAlpha() == 255)
                    colors.add(color.getRGB() & 0xffffff);
            } catch (RuntimeException outOfRange) {
                break;
            }
        palette = colors.stream().mapToInt(Integer::intValue).toArray();
    }

    public byte match(int rgb) {
        int slot = slot(rgb);
        byte known = table[slot];
        if (known != 0)
            return known;
        // Looks up the centre of the 8-step bucket rather than the exact colour, so every colour
        // sharing a slot gets the same answer; 0xFF8040 becomes 0xFC8444.
        int key = (rgb & 0xf8f8f8) | 0x040404;
        byte index = MapPalette.matchColor(key >> 16 & 0xff, key >> 8 & 0xff, key & 0xff);
        return table[slot] = index;
    }

    static int slot(int rgb) {
        // Packs the top five bits of red, green and blue into bits 10–14, 5–9 and 0–4; 0xFF8040
        // gives 31<<10 | 16<<5 | 8 = 32264.
        return rgb >> 9 & 0x7C00 | rgb >> 6 & 0x03E0 | rgb >> 3 & 0x001F;
    }

    public byte[] convert(int[] rgb) {
        byte[] out = new byte[rgb.length];
        for (int i = 0; i < rgb.length; i++)
            out[i] = match(rgb[i]);
        return out;
    }

    int nearest(int r, int g, int b) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int color : palette) {
            int dr = (color >> 16 & 0xff) - r, dg = (color >> 8 & 0xff) - g, db = (color & 0xff) - b;
            // Weighted squared distance with green counting most; ties keep the earlier palette
            // colour, and an empty palette returns 0.
            long distance = 3L * dr * dr + 4L * dg * dg + 2L * db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = color;
            }
        }
        return best;
    }

    public BufferedImage dither(BufferedImage source) {
        int w = source.getWidth(), h = source.getHeight();
        float[][] r = new float[h][w], g = new float[h][w], b = new float[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int rgb = source.getRGB(x, y);
                r[y][x] = rgb >> 16 & 0xff;
                g[y][x] = rgb >> 8 & 0xff;
                b[y][x] = rgb & 0xff;
            }
        var out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Pixels are visited left to right, top to bottom, so the 7/3/5/1 sixteenths of error only
        // reach pixels not yet chosen; alpha is copied unchanged from the source.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int alpha = source.getRGB(x, y) >>> 24;
                int cr = clamp(r[y][x]), cg = clamp(g[y][x]), cb = clamp(b[y][x]);
                int chosen = nearest(cr, cg, cb);
                out.setRGB(x, y, alpha << 24 | chosen);
                // The error is measured from the clamped value, so accumulated overshoot beyond
                // 0–255 is not carried further.
                float er = cr - (chosen >> 16 & 0xff), eg = cg - (chosen >> 8 & 0xff),
                        eb = cb - (chosen & 0xff);
                spread(r, g, b, x + 1, y, er, eg, eb, 7f / 16f);
                spread(r, g, b, x - 1, y + 1, er, eg, eb, 3f / 16f);
                spread(r, g, b, x, y + 1, er, eg, eb, 5f / 16f);
                spread(r, g, b, x + 1, y + 1, er, eg, eb, 1f / 16f);
            }
        return out;
    }

    private static void spread(float[][] r, float[][] g, float[][] b, int x, int y, float er, float eg, float eb,
            float f) {
        // Shares that fall off the right, left or bottom edge are dropped; y never goes negative
        // here.
        if (y >= r.length || x < 0 || x >= r[0].length)
            return;
        r[y][x] += er * f;
        g[y][x] += eg * f;
        b[y][x] += eb * f;
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
