import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet started in MicroEmulator headless, driven by keys as the phone's keyboard does. The
 * host runs one MIDlet a JVM, so the tests of a class share it.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** The version the test descriptor gives, for the About screen. */
    static final String VERSION = "2.5.1";

    private static Phone started;

    final main midlet;
    final GameScreen game;
    final Display display;
    private final DisplayAccess keys;

    private Phone(main midlet) {
        this.midlet = midlet;
        this.game = midlet.canvas;
        this.display = Display.getDisplay(midlet);
        this.keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet, with an in-memory record store and a descriptor giving VERSION. */
    static Phone start() {
        try {
            File jad = File.createTempFile("midlet", ".jad");
            jad.deleteOnExit();
            try (FileWriter out = new FileWriter(jad)) {
                out.write("MIDlet-Name: Game\nMIDlet-Version: " + VERSION + "\nMIDlet-1: Game,,main\n");
            }
            Headless.main(new String[]{"--resizableDevice", "176", "208", "--appclassloader", "system",
                    "--propertiesjad", jad.getPath(), "main"});
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        started = new Phone((main) MIDletBridge.getCurrentMIDlet());
        return started;
    }

    /** The MIDlet of this JVM on its title menu, with fresh records. */
    static Phone atTitle() {
        if (started == null) {
            start().skipIntro();
        } else if (started.current() == started.midlet.menu) {
            // Setting the menu current again would stop its loop on this host.
            started.run(started.midlet.menu::showTitle);
        } else {
            started.run(started.midlet::showMenuDefault);
            started.waitFor("the title menu", () -> started.menuType() == 1);
        }
        java.util.Arrays.fill(started.midlet.saveData, (byte) 0);
        started.run(started.midlet::initRecords);
        started.midlet.controlScheme = -1;
        started.midlet.musicEnabled = false;
        return started;
    }

    void skipIntro() {
        waitFor("the intro", () -> menuType() == 0);
        press(SELECT, SELECT);
        waitFor("the title menu", () -> menuType() == 1);
    }

    /** A game on the chapter given, in the mode and difficulty given, as the menus start it. */
    Phone play(int mode, int chapter, int difficulty) {
        main.gameMode = (byte) mode;
        main.selectedDifficulty = (byte) difficulty;
        run(() -> midlet.showLevel(0, chapter));
        waitFor("play", () -> gameState() == 0);
        return this;
    }

    /** The time trial of the row given, as the trial menu starts it, past its opening text. */
    Phone trial(int row) {
        main.gameMode = 1;
        main.lastSelection = (byte) row;
        game.setRemap((byte) row);
        run(() -> midlet.showLevel(0, 11));
        waitFor("the trial's text", () -> gameState() == 28);
        closeMessage();
        waitFor("play", () -> gameState() == 0);
        return this;
    }

    Displayable current() {
        return display.getCurrent();
    }

    int menuType() {
        return current() == midlet.menu ? number(midlet.menu, "type") : -1;
    }

    int gameState() {
        return number(game, "gameState");
    }

    int number(String name) {
        return number(game, name);
    }

    static int number(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    byte[] bytes(String name) {
        return (byte[]) get(game, name);
    }

    /** The tile the room shows at x, y. */
    int tile(int x, int y) {
        return ((byte[][]) get(game, "levelLayout"))[x][y];
    }

    /** The player's cell, x then y. */
    int[] player() {
        return new int[]{bytes("cellX")[5], bytes("cellY")[5]};
    }

    boolean at(int x, int y) {
        return player()[0] == x && player()[1] == y;
    }

    /** The colour the screen shows at x, y. */
    int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((java.awt.image.BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** The colour the screen shows at the middle of the room's cell x, y. */
    int cellColour(int x, int y) {
        return pixel(22 * x, 13 + 18 * y + 9);
    }

    /** Closes the message box the game shows. */
    void closeMessage() {
        while ((Boolean) get(game, "messageShowing")) {
            press(SELECT);
        }
    }

    /** The texts the current screen paints, one a line. */
    String screen() {
        J2SEMutableImage image = new J2SEMutableImage(176, 208);
        StringBuilder text = new StringBuilder();
        java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 176, 208);
        J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        };
        // Painting uses up the flags that ask the next paint to redraw the background; they are
        // kept for the screen's own paint.
        run(() -> {
            byte menuDirty = midlet.menu.dirty;
            Object clear = get(game, "clearBackground"), dimmed = get(game, "hudDirty");
            Displayable d = current();
            if (d instanceof MenuCanvas) {
                ((MenuCanvas) d).paint(g);
            } else if (d instanceof GameScreen) {
                ((GameScreen) d).paint(g);
            }
            midlet.menu.dirty = menuDirty;
            set(game, "clearBackground", clear);
            set(game, "hudDirty", dimmed);
        });
        return text.toString();
    }

    /**
     * Holds an arrow key until the player has walked the number of cells given, and waits until
     * he stands on the last one.
     */
    Phone walk(int key, int cells) {
        byte[] toX = bytes("targetCellX"), toY = bytes("targetCellY");
        int x = toX[5] + (key == RIGHT ? cells : key == LEFT ? -cells : 0);
        int y = toY[5] + (key == DOWN ? cells : key == UP ? -cells : 0);
        keys.keyPressed(key);
        waitFor("the walk to " + x + "," + y, () -> toX[5] == x && toY[5] == y);
        keys.keyReleased(key);
        return standAt(x, y);
    }

    /** Waits until the player stands still on the cell. */
    Phone standAt(int x, int y) {
        short[] subX = (short[]) get(game, "subX"), subY = (short[]) get(game, "subY");
        waitFor("the arrival at " + x + "," + y, () -> at(x, y) && subX[5] >> 8 == 0 && subY[5] >> 8 == 0);
        settle();
        return this;
    }

    /** An arrow key held for a moment, as against a wall or into a door. */
    Phone push(int key) {
        keys.keyPressed(key);
        sleep(150);
        keys.keyReleased(key);
        settle();
        return this;
    }

    /** Keys pressed and released, each handled before the next. */
    Phone press(int... codes) {
        for (int code : codes) {
            keys.keyPressed(code);
            settle();
            keys.keyReleased(code);
            settle();
        }
        return this;
    }

    /** Runs the code on the event thread, as the program's own calls run, and waits for it. */
    void run(Runnable code) {
        display.callSerially(code);
        settle();
    }

    /** Waits until the event thread has handled everything queued so far. */
    void settle() {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            display.callSerially(done::countDown);
            try {
                // A destroyed MIDlet's event thread runs nothing more.
                while (!done.await(50, TimeUnit.MILLISECONDS)) {
                    if (MIDletBridge.getCurrentMIDlet() != midlet) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Waits for the level-end tally to finish counting. */
    void waitForTally() {
        waitFor("the tally", () -> java.util.Arrays.equals((int[]) get(game, "tallyShown"), (int[]) get(game, "tallyTargets")));
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the target's own method of that name and argument count. */
    static void call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(target, args);
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
