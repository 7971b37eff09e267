/*
 * Checks rules below the screens. It covers the record store's defaults and round trips for
 * settings, numbers and save slots, key mapping per control scheme, and items and texts that stay
 * gone. It also covers high-score and trial-time ordering, the time-bonus cut-off and each
 * chapter's start cell. Private game fields and methods are reached by name through Phone.get, set
 * and call.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {

    @Test
    public void theRecordsKeepTheirLayout() {
        main m = Phone.atTitle().midlet;
        // A fresh store reads -1 for the scheme, 1 for music, five falling default scores, seven
        // trial times of -1 and one unlocked level.
        assertEquals("no control scheme yet", -1, m.getControlScheme());
        assertEquals("sound on", 1, m.getMusicSetting());
        int[] scores = new int[5];
        m.readHighScores(scores);
        assertArrayEquals(new int[]{5000, 4000, 3000, 2000, 1000}, scores);
        int[] times = new int[7];
        m.readTrialTimes(times);
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, -1}, times);
        assertEquals("the first level open", 1, m.getUnlockedLevels());

        // The statics are set before saveSettings and cleared after it, so the reads below pass
        // only if the values went into the store.
        main.difficulty = 5;
        main.extraFlag = true;
        // The first byte comes back as the music setting and the second as the scheme.
        m.saveSettings((byte) 0, (byte) 2);
        main.difficulty = 0;
        main.extraFlag = false;
        assertEquals(2, m.getControlScheme());
        assertEquals(0, m.getMusicSetting());
        assertEquals(5, m.getDifficulty());
        assertTrue(m.isExtraFlag());
        m.readHighScores(scores);
        assertEquals("settings leave the scores", 5000, scores[0]);

        byte[] bytes = new byte[4];
        // A negative int and a negative short check that the sign survives the byte encoding; the
        // short goes at offset 1, off a four-byte boundary.
        m.writeInt(-5000, bytes, 0);
        assertEquals(-5000, m.readInt(bytes, 0));
        m.writeShort((short) -2, bytes, 1);
        assertEquals(-2, m.readShort(bytes, 1));

        main.gameMode = 1;
        // With gameMode 1 the slot's first byte is saved as 2, which the message calls a trial
        // game, and the other slots stay 0.
        m.saveSlot(2);
        m.readSlot(1);
        assertEquals("the other slots stay empty", 0, m.saveData[0]);
        m.readSlot(2);
        assertEquals("the slot holds a trial game", 2, m.saveData[0]);
        m.clearSlot(2);
        m.readSlot(2);
        assertEquals(0, m.saveData[0]);
    }

    @Test
    public void keysFollowTheControlScheme() {
        Phone p = Phone.atTitle().play(0, 6, 1);
        // The checks below rely on spells reflecting the game's later changes to bombState.
        byte[] spells = p.bytes("bombState");
        // Each row gives a scheme, its key that sets slot 9 to 0 (left), its key that sets it to 1
        // (right), and a key that must leave it at -1.
        int[][] schemes = {{1, '7', '5', '1'}, {2, '1', '3', '9'}, {0, '9', '8', '6'}};
        for (int[] scheme : schemes) {
            p.midlet.controlScheme = (byte) scheme[0];
            p.press(scheme[1]);
            assertEquals("scheme " + scheme[0] + " left", 0, spells[9]);
            // Waiting for -1 lets each press start from the idle value.
            p.waitFor("the spell to end", () -> spells[9] == -1);
            p.press(scheme[2]);
            assertEquals("scheme " + scheme[0] + " right", 1, spells[9]);
            p.waitFor("the spell to end", () -> spells[9] == -1);
            p.press(scheme[3]);
            assertEquals("scheme " + scheme[0] + " unused key", -1, spells[9]);
        }
    }

    @Test
    public void collectedItemsAndShownTextsStayGoneInTheirRoom() {
        Phone p = Phone.atTitle().play(0, 2, 1);
        p.walk(Phone.UP, 1).walk(Phone.LEFT, 1).push(Phone.LEFT);
        p.waitFor("the text", () -> p.gameState() == 23);
        p.closeMessage();
        p.walk(Phone.LEFT, 1).walk(Phone.UP, 1).walk(Phone.DOWN, 1).walk(Phone.RIGHT, 1).push(Phone.RIGHT);
        p.waitFor("the room to the east", () -> p.number("currentLevel") == 2);
        // standAt puts the player on level 2's west edge so that one push crosses back.
        p.standAt(1, 4).push(Phone.LEFT);
        p.waitFor("the room to the west", () -> p.number("currentLevel") == 1 && p.at(7, 4));
        // The pause gives a repeated text time to open before state 0 is asserted.
        Phone.sleep(200);
        assertEquals("the text is not shown again", 0, p.gameState());
        byte[][] items = (byte[][]) Phone.get(p.game, "itemLayout");
        assertEquals("the item taken", 0, items[6][3]);
        // The item at itemLayout[6][3] was taken and reads 0, while [6][1] still holds its item.
        assertEquals("the item left", 112, items[6][1]);
    }

    @Test
    public void theHighScoresKeepTheBestFiveInOrder() throws Exception {
        Phone p = Phone.atTitle();
        int[] scores = new int[5];
        // Trace from the defaults 5000..1000: the first 4500 enters third and drops 1000. The
        // second 4500 must add nothing, since the expected list holds it once. 500 is below the
        // lowest, and 9000 goes first and drops 2000.
        for (int score : new int[]{4500, 4500, 500, 9000}) {
            Phone.set(p.game, "totalScore", score);
            Phone.call(p.game, "recordScore");
        }
        p.midlet.readHighScores(scores);
        assertArrayEquals(new int[]{9000, 5000, 4500, 4000, 3000}, scores);
    }

    @Test
    public void aTrialTimeIsKeptOnlyWhenFaster() throws Exception {
        Phone p = Phone.atTitle();
        int[] times = new int[7];
        // 50000 replaces -1, 60000 is slower and ignored, and 40000 replaces 50000; only index 3
        // changes, so index 2 stays -1.
        for (int time : new int[]{50000, 60000, 40000}) {
            Phone.call(p.game, "updateStats", 3, time);
        }
        p.midlet.readTrialTimes(times);
        assertEquals(40000, times[3]);
        assertEquals(-1, times[2]);
    }

    @Test
    public void aSlowLevelEarnsNoTimeBonus() {
        Phone p = Phone.atTitle().play(0, 6, 1);
        // chapterMillis is set 1 ms past chapter 6's bonus time, so walking right four cells must
        // add nothing to tallyTargets[0] or the score.
        Phone.set(p.game, "chapterMillis", LevelData.bonusTimes[6] + 1);
        p.walk(Phone.RIGHT, 4);
        assertEquals(0, ((int[]) Phone.get(p.game, "tallyTargets"))[0]);
        assertEquals(0, p.number("totalScore"));
    }

    @Test
    public void everyChapterStartsOnItsStartMarker() {
        // One expected start cell per chapter, indexed 0 to 11.
        int[][] starts = {{2, 2}, {2, 4}, {2, 5}, {5, 7}, {4, 5}, {3, 5}, {2, 4}, {2, 4}, {2, 4}, {2, 4}, {2, 4}, {4, 5}};
        for (int chapter = 0; chapter < 12; chapter++) {
            Phone p = Phone.atTitle();
            // c copies the loop variable because a lambda may only capture an effectively final
            // local.
            int c = chapter;
            p.run(() -> p.midlet.showLevel(0, c));
            assertTrue("chapter " + chapter, p.at(starts[chapter][0], starts[chapter][1]));
        }
    }
}
