/*
 * Changes the control scheme in the options menu, once cancelled and once kept, and checks that it
 * reaches the store only on leaving the options, so a new main reads it back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Alone in its JVM: the program started again here keeps running its splash. */
public class SettingsRestartTest {

    @Test
    public void controlsAreKeptOrCancelledAndSurviveARestart() {
        Phone p = Phone.atTitle();
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(8, p.menuType());
        assertTrue(p.screen().contains("General 10-Key"));
        // LEFT changes the shown scheme, and RIGHT_SOFT cancels, so controlScheme stays 2.
        p.press(Phone.LEFT, Phone.RIGHT_SOFT);
        assertEquals("cancelled", 2, p.midlet.controlScheme);
        p.press(Phone.DOWN, Phone.SELECT, Phone.LEFT);
        assertTrue(p.screen().contains("Nokia N-GAGE"));
        p.press(Phone.LEFT_SOFT);
        assertEquals("kept", 1, p.midlet.controlScheme);
        assertEquals("saved only on leaving the options", -1, p.midlet.getControlScheme());
        p.press(Phone.RIGHT_SOFT);
        main[] restarted = new main[1];
        // main is built inside run, and its controlScheme must come back as the stored 1.
        p.run(() -> restarted[0] = new main());
        assertEquals(1, restarted[0].controlScheme);
    }
}
