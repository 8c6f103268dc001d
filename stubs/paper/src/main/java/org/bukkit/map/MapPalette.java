// Stand-in for the Paper API: org.bukkit.map.MapPalette, Minecraft's map colour table.
package org.bukkit.map;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * 62 base colours (0 is transparent), each in four shades (multipliers 180, 220, 255 and 135 out of 255); the
 * palette index is base * 4 + shade.
 */
public final class MapPalette {
    private static final int[] BASE = {
        0x000000, // 0 none (transparent)
        0x7FB238, // 1 grass
        0xF7E9A3, // 2 sand
        0xC7C7C7, // 3 wool
        0xFF0000, // 4 fire
        0xA0A0FF, // 5 ice
        0xA7A7A7, // 6 metal
        0x007C00, // 7 plant
        0xFFFFFF, // 8 snow
        0xA4A8B8, // 9 clay
        0x976D4D, // 10 dirt
        0x707070, // 11 stone
        0x4040FF, // 12 water
        0x8F7748, // 13 wood
        0xFFFCF5, // 14 quartz
        0xD87F33, // 15 orange
        0xB24CD8, // 16 magenta
        0x6699D8, // 17 light blue
        0xE5E533, // 18 yellow
        0x7FCC19, // 19 light green
        0xF27FA5, // 20 pink
        0x4C4C4C, // 21 gray
        0x999999, // 22 light gray
        0x4C7F99, // 23 cyan
        0x7F3FB2, // 24 purple
        0x334CB2, // 25 blue
        0x664C33, // 26 brown
        0x667F33, // 27 green
        0x993333, // 28 red
        0x191919, // 29 black
        0xFAEE4D, // 30 gold
        0x5CDBD5, // 31 diamond
        0x4A80FF, // 32 lapis
        0x00D93A, // 33 emerald
        0x815631, // 34 podzol
        0x700200, // 35 nether
        0xD1B1A1, // 36 white terracotta
        0x9F5224, // 37 orange terracotta
        0x95576C, // 38 magenta terracotta
        0x706C8A, // 39 light blue terracotta
        0xBA8524, // 40 yellow terracotta
        0x677535, // 41 light green terracotta
        0xA04D4E, // 42 pink terracotta
        0x392923, // 43 gray terracotta
        0x876B62, // 44 light gray terracotta
        0x575C5C, // 45 cyan terracotta
        0x7A4958, // 46 purple terracotta
        0x4C3E5C, // 47 blue terracotta
        0x4C3223, // 48 brown terracotta
        0x4C522A, // 49 green terracotta
        0x8E3C2E, // 50 red terracotta
        0x251610, // 51 black terracotta
        0xBD3031, // 52 crimson nylium
        0x943F61, // 53 crimson stem
        0x5C191D, // 54 crimson hyphae
        0x167E86, // 55 warped nylium
        0x3A8E8C, // 56 warped stem
        0x562C3E, // 57 warped hyphae
        0x14B485, // 58 warped wart block
        0x646464, // 59 deepslate
        0xD8AF93, // 60 raw iron
        0x7FA796, // 61 glow lichen
    };

    private static final int[] SHADES = {180, 220, 255, 135};
    private static final Color[] COLORS = new Color[BASE.length * 4];

    static {
        for (int base = 0; base < BASE.length; base++) {
            int r = (BASE[base] >> 16) & 0xFF;
            int g = (BASE[base] >> 8) & 0xFF;
            int b = BASE[base] & 0xFF;
            for (int shade = 0; shade < 4; shade++) {
                int m = SHADES[shade];
                COLORS[base * 4 + shade] = base == 0 ? new Color(0, 0, 0, 0)
                        : new Color(r * m / 255, g * m / 255, b * m / 255);
            }
        }
    }

    @Deprecated
    public static final byte DARK_GRAY = 44;

    private MapPalette() {
    }

    /** How far apart two colours look: squared channel differences, red and blue weighted by the mean red. */
    private static double difference(Color a, Color b) {
        double red = (a.getRed() + b.getRed()) / 512.0;
        int dr = a.getRed() - b.getRed();
        int dg = a.getGreen() - b.getGreen();
        int db = a.getBlue() - b.getBlue();
        return (2 + red) * dr * dr + 4 * dg * dg + (2 + 255 / 256.0 - red) * db * db;
    }

    /** The image's pixels as palette indices, row by row; pixels with alpha below 128 are transparent (0). */
    @Deprecated
    public static byte[] imageToBytes(Image image) {
        BufferedImage argb = new BufferedImage(image.getWidth(null), image.getHeight(null),
                BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(image, 0, 0, null);
        Map<Integer, Byte> known = new HashMap<>();
        byte[] indices = new byte[argb.getWidth() * argb.getHeight()];
        for (int i = 0; i < indices.length; i++) {
            int pixel = argb.getRGB(i % argb.getWidth(), i / argb.getWidth());
            indices[i] = known.computeIfAbsent(pixel, value -> matchColor(new Color(value, true)));
        }
        return indices;
    }

    @Deprecated
    public static byte matchColor(int r, int g, int b) {
        return matchColor(new Color(r, g, b));
    }

    /** The index of the nearest colour; 0 (transparent) when alpha is below 128. */
    @Deprecated
    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) {
            return 0;
        }
        int nearest = 4;
        for (int i = 5; i < COLORS.length; i++) {
            if (difference(color, COLORS[i]) < difference(color, COLORS[nearest])) {
                nearest = i;
            }
        }
        return (byte) nearest;
    }

    /** The colour of an index (negative bytes count on from 128); ArrayIndexOutOfBoundsException past the last. */
    @Deprecated
    public static Color getColor(byte index) {
        return COLORS[index & 0xFF];
    }
}
