/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * Written from this project's callers: a Canvas in full-screen mode. pubKeyPressed and
 * pubKeyReleased are what SoftKeyPresser calls to feed a soft key into the canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public void pubKeyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    public void pubKeyReleased(int keyCode) {
        keyReleased(keyCode);
    }
}
