/*
 * Opens the pause menu in a running chapter 6 game and checks its rows: resume, help, the sound
 * option and quitting to the title with the score recorded. gameState 3 is the pause menu, 4 is
 * its help and 5 is its options.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    @Test
    public void eitherSoftKeyPausesAndContinueResumes() {
        Phone p = Phone.atTitle().play(0, 6, 1);
        // Either soft key pauses: the right one is used here and the left one further down.
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.gameState());
        String screen = p.screen();
        for (String item : new String[]{"GAME PAUSED", "Continue", "Help", "Save Game", "Load Game", "Options", "Quit to Menu", "Quit Game"}) {
            assertTrue(item, screen.contains(item));
        }
        p.press(Phone.UP);
        // There are seven rows, 0 to 6, so UP from Continue wraps to Quit Game.
        assertEquals("wraps to the last row", 6, p.number("menuCursor"));
        p.press(Phone.DOWN, Phone.SELECT);
        assertEquals(0, p.gameState());
        // A one-cell walk proves that play resumed before pausing again.
        p.walk(Phone.RIGHT, 1);
        p.press(Phone.LEFT_SOFT);
        assertEquals(3, p.gameState());
        p.press(Phone.SELECT);
        assertEquals(0, p.gameState());
    }

    @Test
    public void helpAndSoundFromThePause() {
        Phone p = Phone.atTitle().play(0, 6, 1);
        p.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
        assertEquals(4, p.gameState());
        assertTrue(p.screen().contains("Magical Creatures"));
        p.press(Phone.SELECT);
        assertTrue(p.screen().contains("Special Items"));
        // Each right soft key press goes back a page, and from the first page it returns to the
        // pause menu.
        p.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals("back before the first page", 3, p.gameState());
        // Options is three rows down from Help.
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(5, p.gameState());
        assertTrue(p.screen().contains("Sound: Off"));
        p.press(Phone.SELECT);
        assertTrue(p.screen().contains("Sound: On"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.gameState());
        p.press(Phone.SELECT);
        p.walk(Phone.RIGHT, 1);
        assertEquals("play goes on with the sound on", 0, p.gameState());
    }

    @Test
    public void quitToMenuRecordsTheScore() {
        Phone p = Phone.atTitle().play(0, 6, 1);
        Phone.set(p.game, "totalScore", 6000);
        // Pressing UP twice from Continue wraps to Quit Game and then moves to Quit to Menu.
        p.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(1, p.menuType());
        int[] scores = new int[5];
        p.midlet.readHighScores(scores);
        // 6000 goes above the default 5000 and pushes 1000 off the five-entry table.
        assertArrayEquals(new int[]{6000, 5000, 4000, 3000, 2000}, scores);
    }
}
