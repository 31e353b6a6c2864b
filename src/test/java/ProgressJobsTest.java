/*
 * Plays one game from boot through the progress jobs in name order, each test beginning where the
 * last left off. fireUntil presses FIRE on waiting screens, clearChain fills the meter by cheat
 * and then marks the chain's bugs as matched, and quitToMenu returns to the main menu (9) through
 * the pause and confirm menus. The assertions check state, world and levelIndex, the done bits in
 * maskLo and maskHi, the medal bytes in bitmaskData, and what MenuManager reads back from the
 * save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The progress jobs, played in order through one game: a level cleared, game over, level select,
 * continue, game complete. Minutes of play are shortened through the game's own state: the meter
 * filled by cheat #2007 and the chain's bugs marked matched (as shots do), or moved to the path's end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressJobsTest {
    @BeforeClass
    public static void start() {
        Player.boot();
    }

    /**
     * Short form of Game.getInt for the many field reads below.
     */
    private static int i(String name) {
        return Game.getInt(name);
    }

    /** Presses FIRE whenever a screen waits for it (map, power-up panel, summaries) until state and subState are reached. */
    static void fireUntil(int state, int subState) {
        // The condition itself presses FIRE, so each poll of waitFor can send one press; the whole
        // wait is bounded by 30 s.
        assertTrue("state " + state + " (now " + i("state") + ")", Game.waitFor(30000, () -> {
            // Nothing is pressed in states 3 and 4, only while subState is 1 in another state.
            if (i("subState") == 1 && i("state") != 3 && i("state") != 4) {
                Player.key(Player.FIRE);
            }
            // A subState of -1 accepts any subState, so fireUntil(-1, -1) waits only for state -1.
            return i("state") == state && (subState < 0 || i("subState") == subState);
        }));
    }

    /** Clears the chain in play: the meter filled (#2007), then, once the head has closed the chain, every bug behind it matched. */
    static void clearChain() {
        // The cheat is sent up to three times and stops once the meter reaches 100, in case a key
        // is lost.
        for (int n = 0; n < 3 && i("meter") < 100; n++) {
            for (int k : new int[] {'#', '2', '0', '0', '7'}) {
                Player.key(k);
            }
        }
        assertTrue("chain cleared", Game.waitFor(20000, () -> {
            int[] flags = (int[]) Game.get("bugFlags");
            byte[] order = (byte[]) Game.get("bugOrder");
            // Only while the head's (slot 0) type bits read 128, each other bug from the tail down
            // to index 1 is given type 256; slot 0 itself is never rewritten.
            for (int j = i("bugCount") - 1; j > 0 && (flags[0] & 8160) == 128; j--) {
                if (order[j] != 0) {
                    flags[order[j]] = flags[order[j]] & ~8160 | 256;
                }
            }
            // Marking is repeated on every poll until levelCleared is set, within 20 s.
            return ((Boolean) Game.get("levelCleared")).booleanValue();
        }));
    }

    private static void quitToMenu() {
        Player.pauseGame();
        Player.choose("Quit to menu");
        // Menu 25 asks for confirmation before the game returns to the main menu (9).
        Player.waitMenu(25);
        Player.choose("Yes");
        Player.waitMenu(9);
    }

    @Test
    public void a_levelClearedRecordsMedalsAndLeadsToTheNext() {
        Player.choose("New game");
        fireUntil(4, 1);
        // No level is done yet at the start of a new game.
        assertEquals(0, i("maskLo"));
        clearChain();
        Player.waitState(6);
        assertEquals("done bit", 1, i("maskLo"));
        byte medals = ((byte[]) Game.get("bitmaskData"))[0];
        // Of the pair of bits 0x11, only bit 0 may be set for level 0.
        assertEquals("time medal in level 0's nibble: " + medals, 1, medals & 0x11);
        fireUntil(1, -1);
        assertEquals(0, i("world"));
        assertEquals(1, i("levelIndex"));
        // Slot 1 of the save holds the next level index, slot 3 holds maskLo, and the first saved
        // byte is this medal byte.
        assertEquals("saved level", 1, MenuManager.readSavedValue(1));
        assertEquals("saved done bits", 1, MenuManager.readSavedValue(3));
        assertEquals("saved medals", medals, MenuManager.readSavedBytes(0)[0]);
        fireUntil(4, 1);
        assertEquals(1, i("levelIndex"));
    }

    @Test
    public void b_losingTheLastLifeEndsTheGame() {
        // With one life left, the next lost life ends the game.
        Game.set("lives", Integer.valueOf(1));
        assertTrue("game over", Game.waitFor(30000, () -> {
            int[] flags = (int[]) Game.get("bugFlags");
            byte[] order = (byte[]) Game.get("bugOrder");
            short[] pos = (short[]) Game.get("bugPositions");
            for (int j = i("bugCount") - 1; j >= 0; j--) {
                if ((flags[order[j]] & 8160) == 128) {
                    // Every bug of type 128 is moved to the x index of the last coordinate pair,
                    // the path's end, on every poll until state 8.
                    pos[order[j]] = (short) (((int[]) Game.get("coords")).length - 2);
                }
            }
            return i("state") == 8;
        }));
        assertEquals(0, i("lives"));
        // After game over, FIRE is pressed until state -1, and then the main menu shows.
        fireUntil(-1, -1);
        Player.waitMenu(9);
    }

    @Test
    public void c_levelSelectEntersOnlyDoneLevels() {
        Player.waitMenu(9);
        Player.choose("Level select");
        Player.waitMenu(21);
        // Level select runs as state 3 with subState 1.
        assertTrue(Game.waitFor(10000, () -> i("state") == 3 && i("subState") == 1));
        for (int n = 0; n < 5 && i("levelIndex") == 0; n++) {
            Player.key(Player.DOWN);
        }
        Player.key(Player.FIRE);
        Player.pause(300);
        // Level 1 has no done bit, since a_ set only bit 0 of maskLo, so FIRE leaves the game in
        // level select.
        assertEquals("level 1 is locked", 1, i("levelIndex"));
        assertEquals(3, i("state"));
        assertEquals(1, i("subState"));
        // UP is pressed until level 0, which has a done bit, is selected again.
        for (int n = 0; n < 5 && i("levelIndex") == 1; n++) {
            Player.key(Player.UP);
        }
        Player.keyUntilLeft(Player.FIRE, 3);
        fireUntil(4, 1);
        assertEquals(0, i("world"));
        assertEquals(0, i("levelIndex"));
        quitToMenu();
    }

    @Test
    public void d_continueRestoresWorldAndLevel() {
        Player.waitMenu(9);
        // Continue must be the first item once progress is saved.
        assertTrue(Player.items(), Player.items().startsWith("Continue|"));
        Player.choose("Continue");
        fireUntil(4, 1);
        assertEquals(0, i("world"));
        // Continue resumes at level 1, the level a_ saved.
        assertEquals(1, i("levelIndex"));
        quitToMenu();
    }

    @Test
    public void e_lastLevelClearedCompletesTheGame() {
        Player.waitMenu(9);
        Player.choose("Continue");
        // The fields are only set once the first state-0 screen waits (subState 1), so play then
        // starts from them.
        assertTrue(Game.waitFor(10000, () -> i("state") == 0 && i("subState") == 1));
        Game.set("world", Integer.valueOf(6));
        Game.set("levelIndex", Integer.valueOf(5));
        fireUntil(4, 1);
        clearChain();
        fireUntil(9, -1);
        // The expected value 1 << 9 is bit 9 of maskHi, which the message names as the done bit of
        // level 41.
        assertEquals("done bit of level 41", 1 << 9, i("maskHi"));
        fireUntil(-1, -1);
        Player.waitMenu(9);
    }
}
