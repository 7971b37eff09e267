/*
 * Opens the pause menu in play and picks Quit: state 13 asks to confirm and ignores the right soft
 * key, No returns to state 3, and Yes ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitGameTest {

    @Test
    public void quitGameAsksThenEndsTheProgram() {
        Phone p = Phone.atTitle().play(0, 6, 1);
        p.press(Phone.LEFT_SOFT, Phone.UP, Phone.SELECT);
        assertEquals(13, p.gameState());
        assertTrue(p.screen().contains("want to Quit?"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals("the back key is ignored", 13, p.gameState());
        p.press(Phone.SELECT);
        assertEquals("No", 3, p.gameState());
        p.press(Phone.UP, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        // Ending is seen as the bridge no longer holding this MIDlet as current.
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
