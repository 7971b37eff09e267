/*
 * Drives the running game from the title into a chosen chapter and checks play rules by their
 * outcome. Arrows walk until a wall, and pickups change the score, the inventory bits and the
 * lives. Doors spend their matching key, and a sign's text shows once. Room edges and stairs
 * switch levels, and a dark room shows only the cells near the player. Each test starts its own
 * Phone, moves with walk and push, and reads game fields by name. Changes of room and score are
 * awaited with waitFor rather than asserted at once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aHeldArrowWalksUntilAWall() {
        // The player begins this chapter at column 2, row 4, as the next assertion checks.
        Phone p = Phone.atTitle().play(0, 6, 1);
        assertTrue(p.at(2, 4));
        p.walk(Phone.UP, 3);
        // Three steps up reach row 1, and this extra push against the wall must leave him there.
        p.push(Phone.UP);
        assertTrue("the wall stops him", p.at(2, 1));
    }

    @Test
    public void pickupsGiveTheirPointsAndPowers() {
        Phone p = Phone.atTitle().play(0, 2, 1);
        p.walk(Phone.UP, 1).walk(Phone.LEFT, 1);
        p.push(Phone.LEFT);
        // State 23 is what the tests wait for while a room's text is up; it is closed below.
        p.waitFor("the room to the west", () -> p.number("currentLevel") == 1 && p.gameState() == 23);
        // The expected text is found through LevelData.textIndices for level 1 in row 2 of the
        // messages table, so the check follows the level data.
        assertEquals("the room's entry text", LevelData.messages[2][LevelData.textIndices[1]], Phone.get(p.game, "message"));
        p.closeMessage();
        p.walk(Phone.LEFT, 1).walk(Phone.UP, 1);
        assertEquals("kind 7", 1, p.number("collectCount"));
        p.walk(Phone.UP, 2);
        assertEquals("kind 2", 1, p.number("bombCount"));
        // The total must reach 70 once both pickups are counted, so it is polled rather than read
        // once.
        p.waitFor("the points", () -> p.number("totalScore") == 70);
        p.walk(Phone.DOWN, 4);
        // inventory is a set of bits: 2 is the shield, 1 the yellow key, 4 the red key, 0x20 the
        // purple key, 0x40 the cloak; masking keeps each check apart from the other items held.
        assertEquals("shield", 2, p.number("inventory") & 2);
        p.walk(Phone.DOWN, 2);
        assertEquals("yellow key", 1, p.number("inventory") & 1);
        p.walk(Phone.RIGHT, 1).walk(Phone.DOWN, 1);
        // Stepping into the door at (7, 8) turns it to floor 0 and clears the key bit, so one key
        // opens one door.
        assertEquals("the key opened the door", 0, p.tile(7, 8));
        assertEquals("and was spent", 0, p.number("inventory") & 1);
        p.walk(Phone.DOWN, 1).walk(Phone.LEFT, 5);
        assertEquals("extra life", 6, p.number("lives"));
    }

    @Test
    public void doorsNeedTheirKeysAndTheCloakHidesThePlayer() {
        Phone p = Phone.atTitle().play(0, 2, 1);
        p.walk(Phone.UP, 1).walk(Phone.RIGHT, 1).push(Phone.RIGHT);
        // Without the green key, pushing into the door gives only the refusal.
        assertEquals("You need a green key to open this door!", Phone.get(p.game, "message"));
        p.closeMessage();
        // After the box closes, tile 44 at (4, 4) is unchanged, so the door stayed shut.
        assertEquals(44, p.tile(4, 4));
        p.walk(Phone.LEFT, 1).walk(Phone.DOWN, 3);
        assertEquals("red key", 4, p.number("inventory") & 4);
        p.walk(Phone.DOWN, 1).walk(Phone.RIGHT, 2);
        // The message carries the inventory and position, so a failure shows why the red-key door
        // at (4, 8) did not open.
        assertEquals("flags " + p.number("inventory") + " at " + p.player()[0] + "," + p.player()[1], 0, p.tile(4, 8));
        assertEquals(0, p.number("inventory") & 4);
        p.walk(Phone.RIGHT, 2);
        p.closeMessage();
        p.walk(Phone.DOWN, 1);
        assertEquals("purple key", 0x20, p.number("inventory") & 0x20);
        p.walk(Phone.UP, 1).walk(Phone.LEFT, 3).walk(Phone.UP, 6).walk(Phone.RIGHT, 3);
        assertEquals("cloak", 0x40, p.number("inventory") & 0x40);
        // Key '4' uses the cloak: its bit is spent, and slot 5 of actionMask must read 0.
        p.press('4');
        assertEquals(0, p.number("inventory") & 0x40);
        assertEquals("untouchable", 0, ((int[]) Phone.get(p.game, "actionMask"))[5]);
        // The delta of 10 allows for a few ticks of the cloak timer before it is read, so any
        // value from 110 to 130 passes.
        assertEquals(120, p.bytes("cloakTimers")[5], 10);
    }

    @Test
    public void signsAndOneShotTexts() {
        Phone p = Phone.atTitle().play(0, 2, 1);
        p.walk(Phone.DOWN, 3).walk(Phone.RIGHT, 2).walk(Phone.RIGHT, 2);
        assertEquals(LevelData.messages[2][10], Phone.get(p.game, "message"));
        p.closeMessage();
        p.walk(Phone.LEFT, 1).walk(Phone.RIGHT, 1);
        assertFalse("shown once", (Boolean) Phone.get(p.game, "messageShowing"));
        p.walk(Phone.UP, 2).push(Phone.UP);
        assertTrue((Boolean) Phone.get(p.game, "messageShowing"));
        assertEquals(LevelData.messages[2][0], Phone.get(p.game, "message"));
        p.press(Phone.UP);
        assertTrue("arrows leave the box open", (Boolean) Phone.get(p.game, "messageShowing"));
        p.press(Phone.SELECT);
        assertFalse((Boolean) Phone.get(p.game, "messageShowing"));
    }

    @Test
    public void edgesAndStairsLeadToTheLinkedRooms() {
        Phone p = Phone.atTitle().play(0, 2, 1);
        // Pushing up on the stairs leads to level 3 in play state 0, with the player on the
        // partner stairs at (4, 9).
        p.walk(Phone.UP, 3).push(Phone.UP);
        p.waitFor("the room upstairs", () -> p.number("currentLevel") == 3 && p.gameState() == 0);
        assertTrue("on the partner stairs", p.at(4, 9));
        p.walk(Phone.LEFT, 1).push(Phone.RIGHT);
        p.waitFor("the room downstairs", () -> p.number("currentLevel") == 2 && p.gameState() == 0);
        assertTrue(p.at(2, 1));
        p.walk(Phone.DOWN, 3).walk(Phone.LEFT, 1).push(Phone.LEFT);
        p.waitFor("the room to the west", () -> p.number("currentLevel") == 1 && p.gameState() == 23);
        // Coming in across the west edge places him at column 7, one cell in from that room's east
        // side.
        assertTrue("one step inward", p.at(7, 4));
        p.closeMessage();
    }

    @Test
    public void theDarkRoomShowsOnlyTheCellsAroundThePlayer() {
        Phone p = Phone.atTitle().play(0, 4, 1);
        // The pause lets a frame be drawn before pixels are sampled.
        Phone.sleep(300);
        assertNotEquals("a lit room", 0, p.cellColour(1, 1));
        // The Phone returned here is not kept; p goes on reading the screen, now showing chapter
        // 5.
        Phone.atTitle().play(0, 5, 1);
        Phone.sleep(300);
        assertEquals("far from the player", 0, p.cellColour(7, 9));
        assertNotEquals("beside the player", 0, p.cellColour(4, 5));
        // A one-element array lets the lambda hand the byte back, because a local captured by a
        // lambda must be effectively final.
        byte[] state = new byte[1];
        p.run(() -> state[0] = p.bytes("actorStates")[5]);
        assertEquals("drawn with the lantern, he keeps his own state", 0, state[0]);
    }
}
