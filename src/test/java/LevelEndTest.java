/*
 * Follows the screens around a level: the story pages before chapter 1, the level card in
 * gameState 2, the tally in gameState 1, and where each mode goes after it. Levels start with
 * midlet.showLevel(0, chapter) on the event thread, the way the menus start them, and the tally is
 * waited out with Phone.waitForTally. The checks lean on LevelData: chapter 1 starts in level 1,
 * which has an entry text, and chapters 2 to 11 give the time bonus under 60000 milliseconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest {

    @Test
    public void theStoryPagesOnlyOnceRevealedThenTheFirstRoomStarts() {
        Phone p = Phone.atTitle();
        main.gameMode = 0;
        p.run(() -> p.midlet.showLevel(0, 1));
        assertEquals(29, p.gameState());
        p.press(Phone.SELECT);
        // A SELECT before the page is fully shown leaves pageStartIndex at 0, so the page does not
        // turn.
        assertEquals("not yet revealed", 0, p.number("pageStartIndex"));
        while (p.gameState() == 29) {
            // screenTimer reaching 100 is taken as the page being fully shown, and the wait also
            // ends once the pages give way to the next state.
            p.waitFor("the page", () -> p.number("screenTimer") == 100 || p.gameState() != 29);
            p.press(Phone.SELECT);
        }
        assertEquals(2, p.gameState());
        // Level 1 has text index 1, so its message box opens in gameState 23 before play.
        p.waitFor("the room's text", () -> p.gameState() == 23);
        p.closeMessage();
        assertEquals(0, p.gameState());
    }

    @Test
    public void theLevelCardIgnoresKeysThenPlayStarts() {
        Phone p = Phone.atTitle();
        main.gameMode = 0;
        p.run(() -> p.midlet.showLevel(0, 6));
        assertEquals(2, p.gameState());
        String card = p.screen();
        // bonusTimes[6] is 60000 ms, shown as 0:01:00.
        assertTrue(card.contains("Level 6") && card.contains("Time Bonus Under:") && card.contains("0:01:00"));
        p.press(Phone.SELECT, Phone.LEFT_SOFT);
        assertEquals(2, p.gameState());
        p.waitFor("play", () -> p.gameState() == 0);
    }

    @Test
    public void theExitTalliesTheBonusesAndOpensTheNextLevel() {
        Phone p = Phone.atTitle().play(0, 6, 1);
        p.walk(Phone.RIGHT, 4);
        assertEquals(1, p.gameState());
        // Of the four tally targets, only the first, a time bonus of 1000, is non-zero.
        assertArrayEquals("time bonus only", new int[]{1000, 0, 0, 0}, (int[]) Phone.get(p.game, "tallyTargets"));
        assertTrue(p.screen().contains("End Of"));
        p.press(Phone.SELECT);
        assertEquals("keys wait for the tally", 1, p.gameState());
        p.waitForTally();
        assertEquals(1000, p.number("tallyScore"));
        p.press(Phone.SELECT);
        assertEquals(7, p.number("chapter"));
        assertEquals(2, p.gameState());
        // Bit k of the unlocked mask opens Level k + 1, so bit 6 is Level 7.
        assertEquals("level 7 opens in the menu", 1 << 6, p.midlet.getUnlockedLevels() & 1 << 6);
    }

    @Test
    public void theLastLevelLeadsToTheWinScreen() {
        Phone p = Phone.atTitle().play(0, 10, 1);
        // 6000 plus the 1000 time bonus makes the 7000 expected at the top of the high scores.
        Phone.set(p.game, "totalScore", 6000);
        p.walk(Phone.RIGHT, 4);
        p.waitForTally();
        p.press(Phone.SELECT);
        assertEquals(14, p.gameState());
        // Line breaks are removed before the search, because the title is drawn one letter per
        // drawString.
        assertTrue("letter by letter", p.screen().replace("\n", "").contains("YOU WIN!"));
        int[] scores = new int[5];
        p.midlet.readHighScores(scores);
        assertEquals("with the time bonus", 7000, scores[0]);
        p.press(Phone.DOWN);
        assertEquals("arrows stay", 14, p.gameState());
        p.press(Phone.SELECT);
        assertEquals(1, p.menuType());
    }

    @Test
    public void theTrialEndsAtTheDoorWithThePetAndKeepsTheTime() {
        // Row 0 uses tileRemap[0], which puts the pet on the first of the seven cells.
        Phone p = Phone.atTitle().trial(0);
        p.walk(Phone.UP, 4).push(Phone.UP);
        // Without the pet, pushing into the door only shows a message, and play goes on.
        assertEquals("the door waits for the pet", 0, p.gameState());
        assertTrue(((String) Phone.get(p.game, "message")).startsWith("I must find"));
        p.closeMessage();
        p.walk(Phone.DOWN, 3).walk(Phone.LEFT, 2).walk(Phone.UP, 2);
        // Bit 0x100 of the inventory is the pet.
        assertEquals(0x100, p.number("inventory") & 0x100);
        p.walk(Phone.RIGHT, 2).walk(Phone.UP, 1).push(Phone.UP);
        assertEquals(1, p.gameState());
        // The time is taken as the tally starts, to compare with the stored trial time.
        int time = p.number("chapterMillis");
        p.waitForTally();
        p.press(Phone.SELECT);
        assertEquals(1, p.menuType());
        int[] times = new int[7];
        p.midlet.readTrialTimes(times);
        assertEquals(time, times[0]);
        // Only row 0's time is stored, and the other trials keep -1.
        assertEquals(-1, times[1]);
    }

    @Test
    public void theTutorialEndsBackAtTheMenu() {
        // Mode 2 with chapter 0 is the tutorial.
        Phone p = Phone.atTitle().play(2, 0, 1);
        p.walk(Phone.RIGHT, 4).walk(Phone.DOWN, 6);
        p.closeMessage();
        p.walk(Phone.DOWN, 1);
        assertEquals(1, p.gameState());
        p.waitForTally();
        p.press(Phone.SELECT);
        assertEquals(1, p.menuType());
        // The mask stays at 1, with only Level 1 open.
        assertEquals("no level opens", 1, p.midlet.getUnlockedLevels());
    }
}
