/*
 * Static helpers for the game: they create blank images, load images through ImageCache so that
 * every load shares its cache, and turn raw key codes into Canvas game actions.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ResourceUtil {

    public static MIDlet midlet = null;
    public static Hashtable resourceCache = new Hashtable();

    /**
     * Returns a new blank mutable image, which can be drawn into through its own Graphics.
     */
    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public static Image loadImage(String path) throws IOException {
        return ImageCache.loadImage(path);
    }

    /**
     * Negative device codes for the soft and select keys, and the keypad digits, are mapped by
     * hand before the canvas's own mapping is used. For example, -6 gives LEFT, -7 gives RIGHT and
     * '5' gives FIRE, so the digit keypad also works as a direction pad.
     */
    public static int toGameAction(Canvas canvas, int keyCode) {
        int action;

        switch (keyCode) {
            case -50:
                action = Canvas.LEFT;
                break;
            case -10:
                action = Canvas.FIRE;
                break;
            case -8:
                action = Canvas.RIGHT;
                break;
            case -7:
                action = Canvas.RIGHT;
                break;
            case -6:
                action = Canvas.LEFT;
                break;
            case -5:
                action = Canvas.FIRE;
                break;
            case Canvas.KEY_POUND:
                action = Canvas.GAME_D;
                break;
            case Canvas.KEY_STAR:
                action = Canvas.GAME_C;
                break;
            // Keys 0, 1 and 3 return 0, which matches no game action.
            case Canvas.KEY_NUM0:
                action = 0;
                break;
            case Canvas.KEY_NUM1:
                action = 0;
                break;
            case Canvas.KEY_NUM2:
                action = Canvas.UP;
                break;
            case Canvas.KEY_NUM3:
                action = 0;
                break;
            case Canvas.KEY_NUM4:
                action = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM5:
                action = Canvas.FIRE;
                break;
            case Canvas.KEY_NUM6:
                action = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM7:
                action = Canvas.GAME_A;
                break;
            case Canvas.KEY_NUM8:
                action = Canvas.DOWN;
                break;
            case Canvas.KEY_NUM9:
                action = Canvas.GAME_B;
                break;
            default:
                // Any other code uses the canvas mapping, which under MIDP throws
                // IllegalArgumentException for a code that is not a valid key.
                action = canvas.getGameAction(keyCode);
                break;
        }

        return action;
    }
}
