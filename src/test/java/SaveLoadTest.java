/*
 * Exercises saving and loading through the menus. It walks the pause menu's Save Game list (state
 * 15), the success screen (11) and the overwrite prompt (16), then loads from the title menu and
 * during play, where states 25 and 24 ask first. It ends with a loaded trial. saveList is the
 * shared way into the list and fails at once if it is not reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest {

    /** From play, the pause menu's Save Game list. */
    private static void saveList(Phone p) {
        p.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(15, p.gameState());
    }

    @Test
    public void savingToAnEmptyThenAUsedSlot() {
        Phone p = Phone.atTitle().play(0, 2, 1);
        p.walk(Phone.DOWN, 2);
        saveList(p);
        assertTrue(p.screen().contains("1. (empty)"));
        p.press(Phone.SELECT);
        assertEquals(11, p.gameState());
        assertTrue(p.screen().contains("Save Successful"));
        p.midlet.readSlot(0);
        // Slot 0 is read straight from the store: byte 0 is the mode, 1 for arcade, byte 1 the
        // chapter, and the short at offset 6 the inventory.
        assertEquals("arcade", 1, p.midlet.saveData[0]);
        assertEquals("chapter", 2, p.midlet.saveData[1]);
        assertEquals("red key", 4, p.midlet.readShort(p.midlet.saveData, 6));
        p.press(Phone.SELECT);
        assertEquals(15, p.gameState());
        assertTrue(p.screen().contains("1. Level 2"));
        p.press(Phone.SELECT);
        assertEquals(16, p.gameState());
        assertTrue(p.screen().contains("Overwrite Slot 1"));
        // LEFT then SELECT answers No, leaving the slot and returning to the list; RIGHT then
        // SELECT below answers yes.
        p.press(Phone.LEFT, Phone.SELECT);
        p.waitFor("No", () -> p.gameState() == 15);
        p.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        p.waitFor("the save", () -> p.gameState() == 11);
    }

    @Test
    public void loadingFromTheTitleMenuRestoresTheGame() {
        Phone p = Phone.atTitle().play(0, 2, 1);
        p.walk(Phone.DOWN, 2);
        saveList(p);
        // Saves into the second slot, then leaves play for the title menu, menu type 1.
        p.press(Phone.DOWN, Phone.SELECT);
        p.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(1, p.menuType());
        // Chapter 6 is shown before returning to the menu, so the state the load replaces differs
        // from the saved one.
        p.run(() -> p.midlet.showLevel(0, 6));
        p.run(p.midlet::showMenuDefault);
        p.press(Phone.DOWN, Phone.SELECT);
        assertTrue(p.screen().contains("2. Level 2"));
        p.press(Phone.DOWN, Phone.SELECT);
        p.waitFor("play", () -> p.current() == p.game && p.gameState() == 0);
        assertEquals(2, p.number("chapter"));
        assertEquals("the red key is back", 4, p.number("inventory"));
        // He returns at (2, 5), which is also chapter 2's start cell in RulesTest.
        assertTrue("at the checkpoint", p.at(2, 5));
    }

    @Test
    public void loadingDuringPlayAsksFirstThenGoesOn() {
        Phone p = Phone.atTitle().play(0, 2, 1);
        p.walk(Phone.DOWN, 2);
        saveList(p);
        p.press(Phone.SELECT, Phone.SELECT, Phone.RIGHT_SOFT, Phone.SELECT);
        p.walk(Phone.DOWN, 1);
        // 0xC is the red key 4 plus bit 8, picked up after saving; the load must bring it back to
        // 4.
        assertEquals(0xC, p.number("inventory"));
        p.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(25, p.gameState());
        p.press(Phone.SELECT);
        assertEquals(24, p.gameState());
        assertTrue(p.screen().contains("Will Be Lost!"));
        p.press(Phone.LEFT, Phone.SELECT);
        p.waitFor("No", () -> p.gameState() == 25);
        p.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        p.waitFor("the load", () -> p.number("inventory") == 4);
        p.waitFor("play", () -> p.gameState() == 0);
        p.walk(Phone.UP, 1);
        assertTrue("the game runs on", p.at(2, 4));
    }

    @Test
    public void aLoadedTrialKeepsItsTrial() {
        Phone p = Phone.atTitle().trial(3);
        saveList(p);
        p.press(Phone.SELECT);
        p.run(p.midlet::showMenuDefault);
        // lastSelection and the remap are reset first, so a 3 afterwards can only come from the
        // saved trial.
        main.lastSelection = 0;
        p.game.setRemap((byte) 0);
        p.press(Phone.DOWN, Phone.SELECT, Phone.SELECT);
        p.waitFor("the trial", () -> p.current() == p.game);
        assertEquals(3, main.lastSelection);
        // The byte at itemLayout[6][4] must be -67, where trial 4's layout puts the pet.
        assertEquals("the pet where trial 4 has it", -67, ((byte[][]) Phone.get(p.game, "itemLayout"))[6][4]);
    }
}
