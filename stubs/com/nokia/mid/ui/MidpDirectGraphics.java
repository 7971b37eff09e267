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
        g.drawRGB(pixels, offset, scanlength == 0 ? width : scanlength, x, y, width, height, transparency);
    }

    /**
     * Fills the polygon (even-odd rule) row by row inside the clip, blending the colour by its
     * alpha.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        top = Math.max(top, g.getClipY());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        int left = g.getClipX(), right = g.getClipX() + g.getClipWidth();
        int[] row = new int[Math.max(right - left, 0)];
        for (int i = 0; i < row.length; i++) {
            row[i] = argbColor;
        }
        int[] cuts = new int[nPoints];
        for (int y = top; y < bottom; y++) {
            int n = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                if ((yi <= y) != (yj <= y)) {
                    cuts[n++] = xi + (y - yi) * (xj - xi) / (yj - yi);
                }
            }
            java.util.Arrays.sort(cuts, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                int from = Math.max(cuts[k], left), to = Math.min(cuts[k + 1], right);
                if (to > from) {
                    g.drawRGB(row, 0, row.length, from, y, to - from, 1, true);
                }
            }
        }
    }
}
