/*
 * Full-screen loading screen that draws a logo, an "Exit" label and a progress bar filled from the
 * static progress field. Showing it starts a thread whose run repaints only when progress has
 * changed and then queues itself again with callSerially. This keeps the polling going on the
 * event thread until hideNotify clears thread. The soft keys -7 and -11 end the midlet.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class SplashCanvas
extends FullCanvas
        implements Runnable {

    /**
     * The display used to display this canvas.
     */
    private Display display;
    private main midlet;
    private Thread thread;
    private long startTime = System.currentTimeMillis();
    /**
     * progress is a percentage. lastProgress holds the value last painted and starts at -1, so the
     * first run always repaints.
     */
    static int lastProgress = -1, progress = 0;
    private Image logo;

    public SplashCanvas(main owner) {
        midlet = owner;
        display = Display.getDisplay(owner);
        repaint();
        serviceRepaints();
        try {
            logo = ResourceUtil.loadImage("/hp_logo.png");
        } catch (IOException ioe) {
        }
    }

    protected void exitOnKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -11:
                midlet.notifyDestroyed();
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("Exit", 145, 190, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(logo, (getWidth() >> 1), 50, Graphics.TOP | Graphics.HCENTER);
        // Sizes are scaled from a 176 by 208 layout: on such a screen the white frame is 104 by 14
        // at (36, 148), and the red fill starts 2 pixels inside it.
        g.fillRect(36 * getWidth() / 176, 148 * getHeight() / 208,
                104 * getWidth() / 176, 14 * getHeight() / 208);
        g.setColor(0xff0000);
        // Before scaling, the fill width equals progress in pixels: at 50 on a 176-wide screen it
        // is 50, and at 100 it is 100, which fills the frame minus its 2-pixel borders.
        g.fillRect(38 * getWidth() / 176, 150 * getHeight() / 208,
                100 * progress / 100 * getWidth() / 176, 10 * getHeight() / 208);
    }

    protected void showNotify() {
        thread = new Thread(this);
        thread.start();
        startTime = System.currentTimeMillis();
        midlet.playing = false;
    }

    protected void hideNotify() {
        Thread running = thread;
        // With thread cleared, the next queued run returns at once and the callSerially loop ends.
        // It is cleared first because destroying the midlet hides this screen once more.
        thread = null;
        if (running != null && display.getCurrent() == this) {
            // hidden while still the current screen, so destroy this midlet
            midlet.notifyDestroyed();
        }
        // The logo is loaded only in the constructor, so it is not loaded again if this screen is
        // shown again.
        logo = null;
        System.gc();
    }

    public void run() {
        if (thread == null) {
            return;
        }

        if (lastProgress != progress) {
            lastProgress = progress;
            repaint();
            serviceRepaints();
        }
        // Queues run again after pending events, so the poll loop repeats without a sleeping
        // thread.
        display.callSerially(this);
    }

    protected void keyPressed(int keyCode) {
        // the select key is treated as '5'
        switch (keyCode) {
            case -5:
                keyCode = '5';
                break;
            default:
                break;
        }
        exitOnKey(keyCode);
    }
}
