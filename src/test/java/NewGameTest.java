/*
 * Goes through the menus that start a game: the controls question, the mode menu, the difficulty,
 * the level and trial lists, and the tutorial. The tests read main's static choices, gameMode,
 * selectedDifficulty and lastSelection, once the menus have set them. Setting controlScheme to 0
 * skips the controls question, which atTitle turns back on with -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void firstNewGameAsksForTheControlsThenTheMode() {
        Phone p = Phone.atTitle();
        // controlScheme -1 from atTitle makes New Game ask for the controls first, type 14.
        p.press(Phone.SELECT);
        assertEquals(14, p.menuType());
        p.press(Phone.RIGHT, Phone.SELECT);
        assertEquals("only the left soft key confirms", 14, p.menuType());
        p.press(Phone.LEFT_SOFT);
        assertEquals(11, p.menuType());
        // The left soft key stores scheme 1.
        assertEquals("the scheme is saved", 1, p.midlet.getControlScheme());
        // After backing out and choosing New Game again, the mode menu comes straight up.
        p.press(Phone.RIGHT_SOFT, Phone.SELECT);
        assertEquals("asked only once", 11, p.menuType());
    }

    @Test
    public void modeAndDifficultyLeadToTheirLists() {
        Phone p = Phone.atTitle();
        p.midlet.controlScheme = 0;
        p.press(Phone.SELECT, Phone.SELECT);
        assertEquals(12, p.menuType());
        // The difficulty menu opens with its cursor on row 1.
        assertEquals("opens on Normal", 1, Phone.number(p.midlet.menu, "offset"));
        p.press(Phone.UP, Phone.SELECT);
        assertEquals(7, p.menuType());
        assertEquals(0, main.gameMode);
        assertEquals("Easy", 0, main.selectedDifficulty);
        p.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(11, p.menuType());
        p.press(Phone.DOWN, Phone.SELECT);
        // The second mode row opens the trial list, type 13, and sets mode 1 and difficulty 1.
        assertEquals(13, p.menuType());
        assertEquals(1, main.gameMode);
        assertEquals(1, main.selectedDifficulty);
        p.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        // The tutorial leaves the menus, so the game screen must be current and in play.
        p.waitFor("the tutorial", () -> p.current() == p.game && p.gameState() == 0);
        assertEquals(2, main.gameMode);
        assertEquals(0, p.number("chapter"));
    }

    @Test
    public void levelListShowsTheUnlockedLevels() {
        Phone p = Phone.atTitle();
        p.midlet.controlScheme = 0;
        p.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
        String locked = p.screen();
        // Fresh records open only Level 1.
        assertTrue(locked, locked.contains("Level 1") && !locked.contains("Level 2"));
        p.press(Phone.DOWN);
        assertEquals("no row below the open one", 0, Phone.number(p.midlet.menu, "offset"));
        // Bits 0 to 2 open Levels 1 to 3, and the test backs out and in again so the list is shown
        // afresh.
        p.midlet.saveUnlockedLevels(1 | 2 | 4);
        p.press(Phone.RIGHT_SOFT, Phone.SELECT);
        String open = p.screen();
        assertTrue(open.contains("Level 3") && !open.contains("Level 4"));
        p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        p.waitFor("the third level", () -> p.current() == p.game);
        assertEquals(3, p.number("chapter"));
        // Chapter 3 starts on firstLevel[3], which is level 3.
        assertEquals(LevelData.firstLevel[3], p.number("currentLevel"));
    }

    @Test
    public void trialListShowsBestTimesAndStartsTheTrial() {
        Phone p = Phone.atTitle();
        p.midlet.controlScheme = 0;
        // Times are in milliseconds, with -1 for no time; 65000 is 65 seconds, shown as 0:01:05.
        p.midlet.saveTrialTimes(new int[]{-1, -1, 65000, -1, -1, -1, -1});
        p.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        String trials = p.screen();
        assertTrue(trials.contains("Time Trial 3 0:01:05"));
        assertTrue(trials.contains("Time Trial 7 --:--:--"));
        p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        p.waitFor("the trial", () -> p.current() == p.game);
        assertEquals(2, main.lastSelection);
        assertEquals(11, p.number("chapter"));
        // The chosen row sets both lastSelection and the game's remap, here to 2.
        assertEquals(2, p.number("remap"));
    }
}
