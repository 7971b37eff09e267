/*
 * Checks the switch puzzles by the tiles at grid cells: 99 is a pressed switch, 40 a shut gate
 * cell, and 0 an opened one. In chapter 3 the gate stays shut until every switch is pressed. In
 * chapter 4 the switch order is first shown in state 22, and a wrong first switch shows it again.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PuzzleTest {

    @Test
    public void theGateOpensOnceEverySwitchIsPressed() {
        Phone p = Phone.atTitle().play(0, 3, 0);
        p.walk(Phone.UP, 2).push(Phone.RIGHT);
        assertEquals("I need to press the buttons first.", Phone.get(p.game, "message"));
        p.closeMessage();
        p.walk(Phone.LEFT, 3).walk(Phone.DOWN, 1);
        // The switch at (2, 6) now reads pressed, yet the gate cell at (6, 5) is still 40 because
        // other switches remain.
        assertEquals("pressed", 99, p.tile(2, 6));
        assertEquals("still shut", 40, p.tile(6, 5));
        p.walk(Phone.UP, 3);
        assertEquals(0, p.tile(6, 5));
        assertEquals(0, p.tile(7, 5));
        assertEquals("the gate's top", 22, p.tile(7, 4));
    }

    @Test
    public void theSwitchOrderIsShownAndAMistakeStartsOver() {
        Phone p = Phone.atTitle();
        // gameMode is set and the level shown with showLevel directly, so the test can watch state
        // 22 from its start.
        main.gameMode = 0;
        p.run(() -> p.midlet.showLevel(0, 4));
        p.waitFor("the demonstration", () -> p.gameState() == 22);
        int[][] switches = {{2, 2}, {6, 2}, {2, 7}, {6, 7}};
        List<Integer> lit = new ArrayList<>();
        // Polling every 5 ms while state 22 lasts records each switch when it first reads 99, so
        // lit holds the order they lit in.
        while (p.gameState() == 22) {
            for (int i = 0; i < 4; i++) {
                if (p.tile(switches[i][0], switches[i][1]) == 99 && !lit.contains(i)) {
                    lit.add(i);
                }
            }
            Phone.sleep(5);
        }
        assertEquals("lit in order", java.util.Arrays.asList(0, 1, 2, 3), lit);
        p.walk(Phone.UP, 3).walk(Phone.RIGHT, 2);
        // This walk ends on a switch out of order, which must put the game back into state 22.
        assertEquals("a wrong first switch replays the order", 22, p.gameState());
        p.waitFor("play", () -> p.gameState() == 0);
        assertEquals(95, p.tile(6, 2));
        p.walk(Phone.LEFT, 4).walk(Phone.RIGHT, 4).walk(Phone.LEFT, 2).walk(Phone.DOWN, 5).walk(Phone.LEFT, 2);
        // All but the last switch are pressed by now, and the gate cell still reads 40 until the
        // last one.
        assertEquals("the gate waits for the last", 40, p.tile(7, 5));
        p.walk(Phone.RIGHT, 4);
        assertEquals(0, p.tile(7, 5));
        p.walk(Phone.UP, 2).walk(Phone.RIGHT, 1).push(Phone.RIGHT);
        p.waitFor("the next room", () -> p.number("currentLevel") == 5);
    }
}
