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
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != '\u00A7' && ch != '\n' && !chars.containsKey(ch)) {
                return false;
            }
        }
        return true;
    }

    /** A glyph: width by height pixels, row by row. */
    public static class CharacterSprite {
        private final int width;
        private final int height;
        private final boolean[] data;

        public CharacterSprite(int width, int height, boolean[] data) {
            if (data.length != width * height) {
                throw new IllegalArgumentException("size of data does not match dimensions");
            }
            this.width = width;
            this.height = height;
            this.data = data;
        }

        public boolean get(int row, int col) {
            return row >= 0 && col >= 0 && row < height && col < width && data[row * width + col];
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
