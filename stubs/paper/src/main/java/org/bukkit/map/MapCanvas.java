// Stand-in for the Paper API: org.bukkit.map.MapCanvas, a renderer's 128x128 palette canvas (pixels by the server).
package org.bukkit.map;

import java.awt.Image;

public interface MapCanvas {
    /** Sets a pixel to a palette colour; coordinates outside 0-127 are ignored. */
    void setPixel(int x, int y, byte color);

    /** Draws the image with its top left corner at x, y, in the nearest palette colours. */
    @SuppressWarnings("deprecation")
    default void drawImage(int x, int y, Image image) {
        byte[] bytes = MapPalette.imageToBytes(image);
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        for (int y2 = 0; y2 < height; y2++) {
            for (int x2 = 0; x2 < width; x2++) {
                setPixel(x + x2, y + y2, bytes[y2 * width + x2]);
            }
        }
    }

    /**
     * Draws text with its top left corner at x, y: "\n" starts a new line, "§N;" switches to palette colour N
     * (dark gray at first). IllegalArgumentException for characters the font lacks.
     */
    @SuppressWarnings("deprecation")
    default void drawText(int x, int y, MapFont font, String text) {
        int xStart = x;
        byte color = MapPalette.DARK_GRAY;
        if (!font.isValid(text)) {
            throw new IllegalArgumentException("text contains invalid characters");
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                x = xStart;
                y += font.getHeight() + 1;
                continue;
            }
            if (ch == '\u00A7') {
                int end = text.indexOf(';', i);
                try {
                    color = Byte.parseByte(text.substring(i + 1, end));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Text contains unterminated color string");
                }
                i = end;
                continue;
            }
            MapFont.CharacterSprite sprite = font.getChar(ch);
            for (int r = 0; r < font.getHeight(); r++) {
                for (int c = 0; c < sprite.getWidth(); c++) {
                    if (sprite.get(r, c)) {
                        setPixel(x + c, y + r, color);
                    }
                }
            }
            x += sprite.getWidth() + 1;
        }
    }
}
