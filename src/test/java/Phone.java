import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The MIDlet started in MicroEmulator headless, driven by keys as the phone's keyboard does.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final main midlet;
    final Display display;
    private final DisplayAccess keys;

    private Phone(main midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet with an in-memory record store, or a file store under the folder given. */
    static Phone start(String home) {
        String[] rms = home == null ? new String[0] : new String[]{"--rms", "file"};
        if (home != null) {
            System.setProperty("user.home", home);
        }
        String[] args = new String[rms.length + 6];
        System.arraycopy(rms, 0, args, 0, rms.length);
        System.arraycopy(new String[]{"--resizableDevice", "176", "208", "--appclassloader", "system", "main"},
                0, args, rms.length, 6);
        Headless.main(args);
        return new Phone((main) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and waits for the title menu. */
    static Phone atTitle() {
        Phone phone = start(null);
        phone.waitFor("the title menu", () -> phone.menuType() == 1);
        return phone;
    }

    Displayable current() {
        return display.getCurrent();
    }

    int menuType() {
        return current() == midlet.menu ? ((Number) get(midlet.menu, "type")).intValue() : -1;
    }

    int gameState() {
        return ((Number) get(midlet.canvas, "gameState")).intValue();
    }

    byte[] bytes(String name) {
        return (byte[]) get(midlet.canvas, name);
    }

    /** The player's cell, x then y. */
    int[] player() {
        return new int[]{bytes("cellX")[5], bytes("cellY")[5]};
    }

    /**
     * Holds an arrow key until the player has walked the number of cells given, and waits until
     * he stands on the last one.
     */
    Phone walk(int key, int cells) {
        byte[] toX = bytes("actorAnimFrames"), toY = bytes("actorHitTimers");
        int dx = key == RIGHT ? cells : key == LEFT ? -cells : 0;
        int dy = key == DOWN ? cells : key == UP ? -cells : 0;
        int x = toX[5] + dx, y = toY[5] + dy;
        keys.keyPressed(key);
        waitFor("the walk to " + x + "," + y, () -> toX[5] == x && toY[5] == y);
        keys.keyReleased(key);
        short[] subX = (short[]) get(midlet.canvas, "subX"), subY = (short[]) get(midlet.canvas, "subY");
        waitFor("the arrival at " + x + "," + y, () -> player()[0] == x && player()[1] == y
                && subX[5] >> 8 == 0 && subY[5] >> 8 == 0);
        settle();
        return this;
    }

    /** A key pressed and released, then the events it caused handled. */
    Phone press(int... codes) {
        for (int code : codes) {
            keys.keyPressed(code);
            settle();
            keys.keyReleased(code);
            settle();
        }
        return this;
    }

    /** A key held for the time given. */
    void hold(int code, long millis) {
        keys.keyPressed(code);
        sleep(millis);
        keys.keyReleased(code);
        settle();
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
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** The RGB of a pixel of the painted screen. */
    int pixel(int x, int y) {
        return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData()[y * 176 + x] & 0xFFFFFF;
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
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
