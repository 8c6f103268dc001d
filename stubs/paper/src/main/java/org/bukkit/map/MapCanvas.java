// Stand-in for the Paper API: org.bukkit.map.MapCanvas, a renderer's 128x128 palette canvas (pixels by the server).
package org.bukkit.map;

import java.awt.Image;

public interface MapCanvas {
    /** Sets a pixel to a palette colour; coordinates outside 0-127 are ignored. */
    void setPixel(int x, int y, byte color);

    /** Draws the image with its top left corner at x, y, in the nearest palette colours. */
    @SuppressWarnings("deprecation")
    default void drawImage(int x, int y, Image image) {
        byte[] colors = MapPalette.imageToBytes(image);
        int width = image.getWidth(null);
        for (int i = 0; i < colors.length; i++) {
            setPixel(x + i % width, y + i / width, colors[i]);
        }
    }

    /**
     * Draws text with its top left corner at x, y: "\n" starts a new line, "§N;" switches to palette colour N
     * (dark gray at first). IllegalArgumentException for characters the font lacks or a colour code without ";".
     */
    @SuppressWarnings("deprecation")
    default void drawText(int x, int y, MapFont font, String text) {
        if (!font.isValid(text)) {
            throw new IllegalArgumentException("The map font cannot draw all of: " + text);
        }
        byte color = MapPalette.DARK_GRAY;
        int left = x;
        int at = 0;
        while (at < text.length()) {
            char ch = text.charAt(at++);
            if (ch == '\n') {
                left = x;
                y += font.getHeight() + 1;
            } else if (ch == '\u00A7') {
                int semicolon = text.indexOf(';', at);
                if (semicolon < 0) {
                    throw new IllegalArgumentException("Colour code without ';' in: " + text);
                }
                color = Byte.parseByte(text.substring(at, semicolon));
                at = semicolon + 1;
            } else {
                MapFont.CharacterSprite glyph = font.getChar(ch);
                for (int row = 0; row < glyph.getHeight(); row++) {
                    for (int col = 0; col < glyph.getWidth(); col++) {
                        if (glyph.get(row, col)) {
                            setPixel(left + col, y + row, color);
                        }
                    }
                }
                left += glyph.getWidth() + 1;
            }
        }
    }
}
