/*
 * Covers combat in a running game, driven through Phone: the player's spells on the '2' and '3'
 * keys, the book's stun on '0', enemies that walk, shoot and cost a life, and the two steering
 * methods called straight by reflection. Slot 5 of the actor and bolt arrays belongs to the player
 * and slots 0 to 4 to enemies, and the two finders below rely on that split. Each test starts from
 * Phone.atTitle, so it gets fresh records on the one MIDlet the class shares.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {

    /** The slot of the player's spell in flight, or -1. */
    private static int spell(Phone p) {
        // A bolt slot counts as in flight while its state is not negative, and owner 5 marks it as
        // the player's, so an enemy's bolt is never returned here.
        byte[] state = p.bytes("bombState"), owner = p.bytes("bombOwner");
        for (int i = 0; i < state.length; i++) {
            if (owner[i] == 5 && state[i] >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** The first enemy slot in play, or -1. */
    private static int enemy(Phone p) {
        byte[] state = p.bytes("actorStates");
        for (int i = 0; i < 5; i++) {
            // Only states 2 to 6 count as in play, and any other state is skipped.
            if (state[i] >= 2 && state[i] <= 6) {
                return i;
            }
        }
        return -1;
    }

    /** The way enemy 0 turns on the cell x, y, heading in dir, when it steers as named. */
    private static int turn(Phone p, String steering, int x, int y, int dir) throws Exception {
        p.bytes("cellX")[0] = (byte) x;
        p.bytes("cellY")[0] = (byte) y;
        p.bytes("dirs")[0] = (byte) dir;
        // Phase 1 and a moveState of -1 are written before the call, so the value read back is the
        // one the steering method wrote, and -1 comes back if it wrote nothing.
        p.bytes("actorPhase")[0] = 1;
        p.bytes("moveState")[0] = -1;
        // The steering methods belong to the game, so Phone.call finds the named one by its name
        // and one argument, here the byte slot of enemy 0.
        Phone.call(p.game, steering, (byte) 0);
        return p.bytes("moveState")[0];
    }

    @Test
    public void enemiesTurnAtCrossingsAndForks() throws Exception {
        Phone p = Phone.atTitle().play(0, 6, 1);
        p.walk(Phone.RIGHT, 2);
        assertEquals("a chaser at a crossing closes the nearer distance first", 6, turn(p, "steerTowardTarget", 2, 3, 5));
        assertEquals("and at a fork", 2, turn(p, "steerTowardTarget", 3, 1, 2));
        // The replacement overrides only the no-argument nextInt, fixing it at 50 so the
        // wanderer's pick is repeatable. The finally puts the game's own generator back, because
        // later tests of this class reuse the same game object.
        Object random = Phone.get(p.game, "random");
        Phone.set(p.game, "random", new java.util.Random() {
            public int nextInt() {
                return 50;
            }
        });
        try {
            assertEquals("a wanderer's middle choice", 2, turn(p, "steerRandomly", 2, 2, 1));
        } finally {
            Phone.set(p.game, "random", random);
        }
    }

    @Test
    public void spellsFlyLeftAndRightAndBreakTheWall() {
        Phone p = Phone.atTitle().play(0, 3, 0);
        p.press('3');
        int right = spell(p);
        // State 1 marks a spell heading right, and the left spell further down has state 0.
        assertEquals("one spell to the right", 1, p.bytes("bombState")[right]);
        short[] x = (short[]) Phone.get(p.game, "bombX");
        int from = x[right];
        // x is the game's own array, not a copy, so each check reads the spell's current position.
        p.waitFor("the spell to fly right", () -> x[right] > from + 20);
        p.press('3');
        // A second cast while one spell flies leaves that same slot as the only player spell.
        assertEquals("one spell at a time", right, spell(p));
        p.waitFor("the spell to end at the wall", () -> spell(p) == -1);
        p.walk(Phone.UP, 5).press('2');
        assertEquals("to the left", 0, p.bytes("bombState")[spell(p)]);
        p.waitFor("the wall to break", () -> p.tile(4, 2) == 9);
        assertEquals("the wall top above it", 22, p.tile(4, 1));
    }

    @Test
    public void theBookStunsEveryEnemy() {
        Phone p = Phone.atTitle().play(0, 3, 0);
        p.walk(Phone.LEFT, 3);
        // Walking three cells left picks up the book, which is bit 0x80 of the inventory.
        assertEquals(0x80, p.number("inventory") & 0x80);
        p.waitFor("an enemy", () -> enemy(p) >= 0);
        int stunned = enemy(p);
        p.press('0');
        assertEquals("the book is used up", 0, p.number("inventory") & 0x80);
        assertEquals("stunned", 64, p.bytes("animStates")[stunned] & 64);
        assertTrue("100 a stunned enemy", p.number("stunCount") >= 1);
        // Each stunned enemy is worth 100, which may still be in pendingScore or already in
        // totalScore, so the two are added together; two stunned enemies would give 200.
        assertEquals(100 * p.number("stunCount"), p.number("pendingScore") + p.number("totalScore"));
    }

    @Test
    public void enemiesAppearMoveShootAndHurtThePlayer() {
        Phone p = Phone.atTitle().play(0, 3, 2);
        p.waitFor("an enemy", () -> enemy(p) >= 0);
        int e = enemy(p);
        // The cell is copied before the wait, so a step along either axis counts as a move.
        int x = p.bytes("cellX")[e], y = p.bytes("cellY")[e];
        p.waitFor("the enemy to move", () -> p.bytes("cellX")[e] != x || p.bytes("cellY")[e] != y);
        p.waitFor("an enemy's bolt", () -> {
            byte[] state = p.bytes("bombState"), owner = p.bytes("bombOwner");
            for (int i = 0; i < state.length; i++) {
                // Owners 0 to 4 are enemy slots, as opposed to the player's 5.
                if (state[i] >= 0 && owner[i] >= 0 && owner[i] < 5) {
                    return true;
                }
            }
            return false;
        });
        // moveDir 8 in the player's slot is the hurt state that both this test and DeathTest wait
        // on.
        p.waitFor("the player to be hurt", () -> p.bytes("moveDir")[5] == 8);
        p.waitFor("the respawn", () -> p.gameState() == 2);
        // A game gives five lives, as the restart after game over in DeathTest shows, so one hit
        // leaves four.
        assertEquals("a life less", 4, p.number("lives"));
        p.waitFor("play again", () -> p.gameState() == 0);
        assertTrue("at the start", p.at(5, 7));
    }
}
