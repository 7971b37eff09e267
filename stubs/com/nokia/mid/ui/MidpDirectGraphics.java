/*
 * Part of the stand-in for the Nokia UI API (see DirectGraphics): DirectGraphics drawn with
 * MIDP 2.0 Graphics calls. Nokia rotations turn counter-clockwise and flips come first.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class MidpDirectGraphics implements DirectGraphics {

    private final Graphics g;

    MidpDirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        // A vertical flip is a horizontal one turned by 180 degrees.
        int clockwise = (360 - (manipulation & 0x1FF) % 360) % 360;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            clockwise = (clockwise + 180) % 360;
        }
        int transform;
        if (clockwise == 90) {
            transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
        } else if (clockwise == 180) {
            transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        } else if (clockwise == 270) {
            transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
        } else {
            transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // Only the part inside the clip is drawn, as on the phone; drawRGB here throws off the screen.
        int scan = scanlength == 0 ? width : scanlength;
        int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right > left && bottom > top) {
            g.drawRGB(pixels, offset + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top,
                    transparency);
        }
    }

    /**
     * Fills the polygon, convex as this project draws it, inside the clip, blending the colour by
     * its alpha: rows with the same span are drawn together from one translucent image of it.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = g.getClipX(), top = g.getClipY(), width = g.getClipWidth(), height = g.getClipHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argbColor;
        }
        Image colour = Image.createRGBImage(pixels, width, height, true);
        int[] cuts = new int[nPoints];
        int runFrom = -1, runTo = -1, runStart = top;
        for (int y = top; y <= top + height; y++) {
            int from = -1, to = -1;
            if (y < top + height) {
                int n = 0;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi <= y) != (yj <= y)) {
                        cuts[n++] = xi + (y - yi) * (xj - xi) / (yj - yi);
                    }
                }
                java.util.Arrays.sort(cuts, 0, n);
                if (n >= 2) {
                    from = Math.max(cuts[0], left);
                    to = Math.min(cuts[n - 1], left + width);
                }
            }
            if (from != runFrom || to != runTo) {
                if (runTo > runFrom) {
                    g.drawRegion(colour, 0, 0, runTo - runFrom, y - runStart, Sprite.TRANS_NONE,
                            runFrom, runStart, Graphics.TOP | Graphics.LEFT);
                }
                runFrom = from;
                runTo = to;
                runStart = y;
            }
        }
    }
}
