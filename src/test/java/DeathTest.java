/*
 * Checks what a death costs and where it leads: a lost life and a restart at the checkpoint, no
 * paint failure when the death burst crosses the left edge, and the game-over menu. The deaths
 * come from the riser beside the start of chapter 5, which begins in level 5, the level LevelData
 * flags as dark. The particle test builds a ParticleSystem on its own, with no running game.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DeathTest {

    /** Stands on the riser beside the start of the dark room until it sinks and kills him. */
    private static void dieOnTheRiser(Phone p) {
        // One cell up places him beside the riser, and he steps right only after tile 89 shows, so
        // he lands on the risen tile.
        p.walk(Phone.UP, 1);
        p.waitFor("the riser to rise", () -> p.tile(4, 4) == 89);
        p.walk(Phone.RIGHT, 1);
        p.waitFor("the death", () -> p.bytes("moveDir")[5] == 8);
    }

    @Test
    public void aDeathCostsALifeAndRestartsAtTheCheckpoint() {
        Phone p = Phone.atTitle().play(0, 5, 1);
        dieOnTheRiser(p);
        p.waitFor("the restart", () -> p.gameState() == 2);
        assertEquals(4, p.number("lives"));
        p.waitFor("play", () -> p.gameState() == 0);
        // The restart puts him at 3, 5, not on the riser where he died.
        assertTrue(p.at(3, 5));
        // A death in the leftmost column, where half the burst flies off the screen. The host
        // prints what a paint throws and skips the rest of that frame, the HUD included.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            p.run(() -> {
                // The cell and the walk target both go to column 0, so he does not walk back. Tile
                // 80 is placed under him in the same queued event, and the test waits for it to
                // kill him there.
                p.bytes("cellX")[5] = p.bytes("targetCellX")[5] = 0;
                ((byte[][]) Phone.get(p.game, "levelLayout"))[0][5] = 80;
            });
            p.waitFor("the death at the edge", () -> p.bytes("moveDir")[5] == 8);
            p.waitFor("its restart", () -> p.gameState() == 2);
        } finally {
            System.setErr(err);
        }
        // An empty stderr means no paint threw during the death and the restart.
        assertEquals("", printed.toString());
    }

    @Test
    public void aBurstParticleTwoCellsLeftOfTheRoomMarksNoCell() {
        ParticleSystem effects = new ParticleSystem();
        // After the spawn, particle 0 is moved to cell -2 with an offset of 21 << 8, which is
        // 5376. Cells are 22 pixels wide, as Phone.cellColour places them, so the particle lies
        // left of column 0 and must mark nothing, while the rest of the burst still marks
        // grid[0][4].
        effects.spawn((byte) 3, 0, 100, 3, (byte) 11);
        ((byte[][]) Phone.get(effects, "pCellX"))[0][0] = -2;
        ((short[][]) Phone.get(effects, "pOffX"))[0][0] = 21 << 8;
        byte[][] grid = new byte[9][11];
        // The arguments describe a 9 by 11 grid of cells 22 by 18 pixels, and 13 matches the top
        // offset Phone.cellColour uses.
        effects.markOccupiedCells((byte) 9, (byte) 11, (byte) 22, (byte) 18, grid, -11, 13);
        assertEquals("the rest of the burst", 1, grid[0][4]);
    }

    @Test
    public void theGameOverMenuRestartsLoadsOrQuits() {
        Phone p = Phone.atTitle().play(0, 5, 1);
        // With no lives left, the next death leads to game over instead of the restart.
        Phone.set(p.game, "lives", (byte) 0);
        Phone.set(p.game, "totalScore", 4500);
        dieOnTheRiser(p);
        p.waitFor("game over", () -> p.gameState() == 6);
        String screen = p.screen();
        assertTrue(screen.contains("GAME OVER") && screen.contains("Restart Level") && screen.contains("Quit to Menu"));
        // The second row opens the save slots. Backing out and moving up one row then picks
        // Restart Level.
        p.press(Phone.DOWN, Phone.SELECT);
        p.waitFor("the slots", () -> p.gameState() == 26);
        p.press(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT);
        p.waitFor("the restart", () -> p.gameState() == 2);
        // Restarting gives back all five lives.
        assertEquals(5, p.number("lives"));
        int[] scores = new int[5];
        p.midlet.readHighScores(scores);
        // 4500 lands below the default top score of 5000, so it takes index 1.
        assertEquals("the score was recorded", 4500, scores[1]);
        p.waitFor("play", () -> p.gameState() == 0);
        Phone.set(p.game, "lives", (byte) 0);
        dieOnTheRiser(p);
        p.waitFor("game over", () -> p.gameState() == 6);
        // The third row is Quit to Menu.
        p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        p.waitFor("the title menu", () -> p.menuType() == 1);
    }
}
