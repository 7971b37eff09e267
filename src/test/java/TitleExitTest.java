/*
 * Picks Exit on the title menu with UP and SELECT, and checks the MIDlet is no longer current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleExitTest {

    @Test
    public void exitOnTheTitleMenuEndsTheProgram() {
        Phone p = Phone.atTitle();
        p.press(Phone.UP);
        assertTrue(p.screen().contains("Exit"));
        p.press(Phone.SELECT);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
