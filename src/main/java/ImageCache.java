/*
 * Loads images from resources and keeps them in shared static tables, so drawing code can use
 * ready-made transformed copies instead of transforming at run time. loadImage looks for sibling
 * files with suffixes such as "-90" or "-h" and stores any it finds as a six-slot array keyed by
 * the base Image. drawRotated later picks a slot by rotation code. When the plain file is absent,
 * a "-hc" file is used and remembered in hcImages, which drawRotated handles separately.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache {

    public static int maxRetries = 4;
    public static int retryDelay = 3;
    private static FullCanvas canvas;
    private static Command softKeyLeft;
    private static Command softKeyRight;
    private static MenuCanvas2 keyHandler = new MenuCanvas2();
    static Hashtable resourceTable = new Hashtable();
    /**
     * Holds two kinds of keys: path strings that map to the loaded Image, and base Image objects
     * that map to their variant array.
     */
    static Hashtable imageCache = new Hashtable();
    static Vector hcImages = new Vector();
    public static Hashtable registry = new Hashtable();
    private static int keyCode = 0;
    private static boolean running = false;
    private static Thread worker = null;
    static boolean paused = false;
    static Canvas activeCanvas = null;
    static GameScreen activeScreen = null;

    /**
     * A cache hit by path returns at once. Otherwise the path is split at its last dot, so for
     * "/ship.png" the variants tried are "/ship-90.png" through "/ship-vh.png"; a path with no dot
     * makes substring throw.
     */
    public static Image loadImage(String path) throws IOException {
        if (imageCache.containsKey(path)) {
            return (Image) imageCache.get(path);
        }

        String basePath = path.substring(0, path.lastIndexOf('.'));
        String extension = path.substring(path.lastIndexOf('.'));
        Image base = null;
        try {
            base = Image.createImage(path);
        } catch (Exception e) {
            // If the plain image is missing, a "-hc" image is used instead. It goes into hcImages,
            // and imageCache keeps it under its path.
            try {
                Image hc = Image.createImage(basePath + "-hc" + extension);
                hcImages.addElement(hc);
                imageCache.put(path, hc);
                return hc;
            } catch (Exception e2) {
                // Both the plain and the "-hc" file failed, so the caller gets an IOException with
                // no message.
                throw new IOException();
            }
        }
        // The slot order must match drawRotated: slots 0, 1 and 2 hold 90, 180 and 270 degrees, 3
        // holds -h, 4 holds -v and 5 holds -vh. A missing file leaves its slot null.
        Image[] variants = new Image[6];
        boolean anyFound = false;
        try {
            variants[0] = Image.createImage(basePath + "-90" + extension);
            anyFound = true;
        } catch (Exception e) {
        }
        try {
            variants[1] = Image.createImage(basePath + "-180" + extension);
            anyFound = true;
        } catch (Exception e) {
        }
        try {
            variants[2] = Image.createImage(basePath + "-270" + extension);
            anyFound = true;
        } catch (Exception e) {
        }
        try {
            variants[3] = Image.createImage(basePath + "-h" + extension);
            anyFound = true;
        } catch (Exception e) {
        }
        try {
            variants[4] = Image.createImage(basePath + "-v" + extension);
            anyFound = true;
        } catch (Exception e) {
        }
        try {
            variants[5] = Image.createImage(basePath + "-vh" + extension);
            anyFound = true;
        } catch (Exception e) {
        }
        // If no variant exists, nothing is stored, so the next call with the same path loads the
        // plain file again.
        if (anyFound) {
            imageCache.put(base, variants);
            imageCache.put(path, base);
        }
        return base;
    }

    public static void drawRotated(Graphics g, Image image, int x, int y, int anchor, int rotation) {
        if (rotation == 0) {
            g.drawImage(image, x, y, anchor);
            return;
        }

        // For any non-zero rotation, a "-hc" image is drawn with x moved left by half its width; a
        // 40-pixel-wide image at x 100 is drawn at 80.
        if (hcImages.contains(image)) {
            g.drawImage(image, x - (image.getWidth() / 2), y, anchor);
        } else if (!imageCache.containsKey(image)) {
            g.drawImage(image, x, y, anchor);
            return;
        } else {
            Image[] variants = (Image[]) imageCache.get(image);
            Image rotated = null;
            try {
                if (rotation == 90) {
                    rotated = variants[0];
                } else if (rotation == 180) {
                    rotated = variants[1];
                } else if (rotation == 270) {
                    rotated = variants[2];
                } else if (rotation == 0x2000) {
                    rotated = variants[3];
                } else if (rotation == 0x4000) {
                    rotated = variants[4];
                } else if (rotation == 0x6000) {
                    rotated = variants[5];
                } else {
                    // Any other rotation code lands in the catch, prints a message and draws
                    // nothing.
                    throw new Exception();
                }
            } catch (Exception e) {
                System.out.println("transformed image not found:" + rotation);
            }
            // A slot whose file was missing is null, so that rotation draws nothing.
            if (rotated != null) {
                g.drawImage(rotated, x, y, anchor);
            }
        }
    }

    static Command getSoftKeyLeft() {
        return softKeyLeft;
    }

    static Command getSoftKeyRight() {
        return softKeyRight;
    }

    static FullCanvas getCanvas() {
        return canvas;
    }
}
