// Stand-in for the Paper API: org.bukkit.map.MapFont, a bitmap font for maps.
package org.bukkit.map;

import java.util.HashMap;
import java.util.Map;

public class MapFont {
    private final Map<Character, CharacterSprite> chars = new HashMap<>();
    private int height = 0;

    public void setChar(char ch, CharacterSprite sprite) {
        chars.put(ch, sprite);
        height = Math.max(height, sprite.getHeight());
    }

    /** The glyph, or null. */
    public CharacterSprite getChar(char ch) {
        return chars.get(ch);
    }

    /** The height of the tallest glyph. */
    public int getHeight() {
        return height;
    }

    /** Whether the font has every character of the text (newlines and "§" excepted). */
    public boolean isValid(String text) {
        return text.chars().allMatch(ch -> ch == '\n' || ch == '\u00A7' || chars.containsKey((char) ch));
    }

    /** A glyph: width by height pixels, row by row. */
    public static class CharacterSprite {
        private final int width;
        private final int height;
        private final boolean[] pixels;

        /** IllegalArgumentException unless there are width * height pixels. */
        public CharacterSprite(int width, int height, boolean[] data) {
            if (data.length != width * height) {
                throw new IllegalArgumentException("A " + width + "x" + height + " glyph needs " + width * height
                        + " pixels, not " + data.length);
            }
            this.width = width;
            this.height = height;
            pixels = data;
        }

        /** Whether the pixel is set; false outside the glyph. */
        public boolean get(int row, int col) {
            boolean inside = row >= 0 && row < height && col >= 0 && col < width;
            return inside && pixels[row * width + col];
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
