import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SplashExitTest {

    @Test
    public void exitSoftKeyOnTheSplashEndsTheProgram() {
        Phone p = Phone.start();
        p.run(() -> p.display.setCurrent(new SplashCanvas(p.midlet)));
        p.press(Phone.SELECT);
        assertSame("select does not exit", p.midlet, MIDletBridge.getCurrentMIDlet());
        p.press(Phone.RIGHT_SOFT);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
