/*
 * Puts the splash canvas up and checks that SELECT leaves the MIDlet running, while the right soft
 * key ends it without the host logging any throwable.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

public class SplashExitTest {

    @Test
    public void exitSoftKeyOnTheSplashEndsTheProgramOnce() {
        Phone p = Phone.start();
        p.run(() -> p.display.setCurrent(new SplashCanvas(p.midlet)));
        p.press(Phone.SELECT);
        assertSame("select does not exit", p.midlet, MIDletBridge.getCurrentMIDlet());
        List<Throwable> errors = new ArrayList<>();
        // The appender is added only after SELECT, so it watches just the exit.
        Logger.addAppender(event -> {
            if (event.getThrowable() != null) {
                errors.add(event.getThrowable());
            }
        });
        p.press(Phone.RIGHT_SOFT);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
        // Comparing with an empty list prints any collected errors when it fails.
        assertEquals("the host reports no error", new ArrayList<Throwable>(), errors);
    }
}
