/*
 * Walks the title menu and its screens by key presses, reading the menu's type, its cursor offset
 * and the texts each paint draws. Phone.atTitle gives fresh records each time, so sound starts off
 * and the high scores are the defaults, 5000 down to 1000. The last test first writes records
 * through the MIDlet's save methods, then clears them one option at a time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    /** The title menu's Options row opened. */
    private static Phone options() {
        Phone p = Phone.atTitle();
        // The fourth row of the title menu is Options, which is menu type 2.
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(2, p.menuType());
        return p;
    }

    @Test
    public void titleMenuWrapsAndOpensItsScreens() {
        Phone p = Phone.atTitle();
        p.press(Phone.UP);
        // There are five rows, 0 to 4, so one step up from row 0 lands on 4.
        assertEquals("up from the top row wraps to Exit", 4, Phone.number(p.midlet.menu, "offset"));
        // Two steps down from row 4 wrap to 0 and then reach 1, which opens the save slots, type
        // 5.
        p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(5, p.menuType());
        assertTrue(p.screen().contains("1. (empty)"));
        // The area is compared with the pixel at 150, 120, which lies outside it, until every
        // pixel matches, showing that the slot screen has painted over the title's row.
        p.waitFor("the title's Options row painted over", () -> {
            for (int x = 44; x < 100; x++) {
                for (int y = 114; y < 126; y++) {
                    if (p.pixel(x, y) != p.pixel(150, 120)) {
                        return false;
                    }
                }
            }
            return true;
        });
        p.press(Phone.RIGHT_SOFT);
        assertEquals(1, p.menuType());
    }

    @Test
    public void helpHasThreePagesBetweenTheTitleMenu() {
        Phone p = Phone.atTitle();
        // Row 2 is Help.
        p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(p.screen().contains("Magical Creatures"));
        p.press(Phone.RIGHT);
        assertTrue(p.screen().contains("Special Items"));
        // Both RIGHT and the left soft key turn to the next page.
        p.press(Phone.LEFT_SOFT);
        assertTrue(p.screen().contains("Page 3/3"));
        p.press(Phone.RIGHT);
        assertEquals("past the last page", 1, p.menuType());
        // LEFT on the first page goes back to the title menu.
        p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT);
        assertEquals("before the first page", 1, p.menuType());
    }

    @Test
    public void soundSettingIsSavedOnLeavingOptions() {
        Phone p = options();
        assertTrue(p.screen().contains("Sound: Off"));
        p.press(Phone.SELECT);
        assertTrue(p.screen().contains("Sound: On"));
        // The stored setting is read while the screen already shows On; it changes only when the
        // screen is left.
        assertEquals("saved only on leaving", 1, p.midlet.getMusicSetting());
        p.press(Phone.RIGHT_SOFT);
        assertEquals(1, p.menuType());
        assertTrue(p.midlet.musicEnabled);
        // A second visit turns the sound off again, and leaving stores 0.
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.RIGHT_SOFT);
        assertEquals(0, p.midlet.getMusicSetting());
    }

    @Test
    public void highScoresCreditsAndAbout() {
        Phone p = options();
        p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        String scores = p.screen();
        assertTrue(scores.contains("High Scores"));
        // Fresh records hold the default table, whose ends are 5000 and 1000.
        assertTrue(scores.contains("5000") && scores.contains("1000"));
        // Back on Options, four rows down opens the credits, type 4.
        p.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(4, p.menuType());
        assertTrue(p.screen().contains("Page 1/8"));
        // The left soft key and UP both turn forward: one press reaches page 2, and six more reach
        // page 8.
        p.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertTrue(p.screen().contains("Page 8/8"));
        p.press(Phone.UP);
        assertEquals("past the last page", 2, p.menuType());
        p.press(Phone.UP, Phone.SELECT);
        assertEquals(21, p.menuType());
        assertTrue(p.screen().contains(Phone.VERSION));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(2, p.menuType());
    }

    @Test
    public void clearOptionsResetTheirRecords() {
        Phone p = options();
        // Mask 7 opens Levels 1 to 3.
        p.midlet.saveUnlockedLevels(7);
        p.midlet.saveTrialTimes(new int[]{1000, 2000, 3000, 4000, 5000, 6000, 7000});
        p.game.saveState(p.midlet.saveData);
        // saveSlot runs on the event thread, as the menu would run it, so slot 1 holds a save to
        // clear later.
        p.run(() -> p.midlet.saveSlot(1));
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(p.screen().contains("Clear Options"));
        // Each clear asks first, and SELECT on the row the question opens on answers No.
        p.press(Phone.SELECT, Phone.SELECT);
        assertEquals("No leaves the levels", 7, p.midlet.getUnlockedLevels());
        // UP then SELECT picks Yes.
        p.press(Phone.SELECT, Phone.UP, Phone.SELECT);
        assertEquals("only the first level stays open", 1, p.midlet.getUnlockedLevels());
        p.press(Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
        int[] times = new int[7];
        p.midlet.readTrialTimes(times);
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, -1}, times);
        p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
        int[] scores = new int[5];
        p.midlet.readHighScores(scores);
        assertArrayEquals(new int[5], scores);
        p.press(Phone.UP, Phone.SELECT, Phone.DOWN, Phone.DOWN);
        assertEquals(9, p.menuType());
        // The slot list is menu type 9, and only slot 1 holds a save.
        assertEquals("the cursor skips the empty last slot", 1, Phone.number(p.midlet.menu, "offset"));
        p.press(Phone.SELECT, Phone.UP, Phone.SELECT);
        // Clearing slot 1 sets its exists flag to 0.
        assertEquals(0, p.midlet.menu.exists[1]);
        assertTrue(p.screen().contains("2. (empty)"));
    }
}
