// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: drawPixels for int ARGB (format 8888)
// with the horizontal (8192) and vertical (16384) flips, drawn as an RGB image so that the clip and alpha hold.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (format != TYPE_INT_8888_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int[] out = new int[width * height];
        for (int row = 0; row < height; row++) {
            int src = offset + (flipY ? height - 1 - row : row) * scanlength;
            for (int col = 0; col < width; col++) {
                out[row * width + col] = pixels[src + (flipX ? width - 1 - col : col)];
            }
        }
        graphics.drawImage(Image.createRGBImage(out, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
