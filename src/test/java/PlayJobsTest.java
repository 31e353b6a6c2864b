/*
 * Drives one booted game through tests run in name order, so each test starts from the state the
 * previous one left. b_ relies on a_ having reached play, and the later tests continue in that
 * same session. The tests press keys through Player and wait on game states and menu ids rather
 * than on fixed delays. They read and write the game's own fields through Game to set up shots,
 * marks and checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play jobs: a new game reaching play, a shot clearing a run, pause with a setting changed and resume, hide and show, a mark's countdown, a cheat code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    /**
     * Boots once for the whole class, so every test shares one emulator session and one game.
     */
    @BeforeClass
    public static void start() {
        Player.boot();
    }

    @Test
    public void a_newGameReachesPlay() {
        Player.choose("New game");
        Player.waitState(0);
        Player.waitMenu(20);
        // FIRE is repeated until state 0 is left, because a single press during the transition can
        // be lost.
        Player.keyUntilLeft(Player.FIRE, 0);
        // The first level introduces E-X-T-R-A, so its power-up panel comes first.
        Player.waitState(2);
        // FIRE is only pressed once moveQueued is set, subState is 1 and the panel sits at its
        // target coordinates.
        assertTrue("panel in place", Game.waitFor(5000, () -> (Boolean) Game.get("moveQueued") && Game.getInt("subState") == 1
                && Game.getInt("panelX") == Game.getInt("panelTargetX") && Game.getInt("panelY") == Game.getInt("panelTargetY")));
        Player.keyUntilLeft(Player.FIRE, 2);
        Player.waitState(4);
        // State 4 is reached while the intro still runs; subState 1 is waited for separately, with
        // up to 30 s.
        assertTrue("play starts after the intro", Game.waitFor(30000, () -> Game.getInt("subState") == 1));
        assertEquals(0, Game.getInt("world"));
        assertEquals(0, Game.getInt("levelIndex"));
        // b_ works on the middle of this chain and its neighbours.
        assertTrue(Game.getInt("bugCount") > 1);
    }

    @Test
    public void b_shotEntersTheChainAndClearsARun() {
        // flags and order are the game's live arrays, so writes to flags below change the chain in
        // play.
        int[] flags = (int[]) Game.get("bugFlags");
        byte[] order = (byte[]) Game.get("bugOrder");
        // The counter at index 1 is the baseline; the loop ends as soon as it changes.
        int score = ((int[]) Game.get("scoreCounters"))[1];
        boolean entered = false;
        // At most five shots are tried before the assertions decide.
        for (int shot = 0; shot < 5 && ((int[]) Game.get("scoreCounters"))[1] == score; shot++) {
            // Two neighbours in the middle of the chain take the colour of the bug in the shooter,
            // their other neighbours another one, and the shooter aims at the pair the way the
            // aim-along-path power-up aims.
            int size = ((short[]) Game.get("shotQueue"))[0] << 13 & 0x3FE000;
            // size is the next shot's entry shifted into the 0x3FE000 field; other is 16384 when
            // size is 8192 and 8192 otherwise, so it always differs from size.
            int other = size == 8192 ? 16384 : 8192;
            // k is the middle queue index; with 9 bugs k is 4, and indexes 3 to 6 are rewritten.
            int k = Game.getInt("bugCount") / 2;
            for (int i = k - 1; i <= k + 2; i++) {
                // Indexes k and k+1 get the shot's size and k-1 and k+2 the other size, so the
                // shot plus the pair make three of one size between two of another.
                flags[order[i]] = flags[order[i]] & ~0x3FE000 | (i == k || i == k + 1 ? size : other);
            }
            int[] coords = (int[]) Game.get("coords");
            int pos = ((short[]) Game.get("bugPositions"))[order[k]];
            // coords holds x at pos and y at pos+1; the angle is negated and masked into 0..31, so
            // a computeAngle of 8 is stored as 24.
            int angle = -(Integer) Game.call("computeAngle", Game.getInt("playerX") - coords[pos], Game.getInt("playerY") - coords[pos + 1]);
            Game.set("aimAngle", angle & 31);
            Player.key(Player.FIRE);
            // Polls for 1.5 s after each shot; entered stays true once any bug's type bits (mask
            // 8160, which is 0x1FE0) read 4096 in any poll.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
                for (int i = 0; i < Game.getInt("bugCount"); i++) {
                    entered |= (flags[order[i]] & 8160) == 4096;
                }
            }
        }
        assertTrue("the shot entered the chain", entered);
        assertTrue("a run was cleared and scored", ((int[]) Game.get("scoreCounters"))[1] > score);
    }

    @Test
    public void c_pauseStopsTheClockAndTheChain() {
        Player.waitState(4);
        // timers[0] is read before the pause so its shift can be measured afterwards.
        long start = ((long[]) Game.get("timers"))[0];
        int sub = Game.getInt("subState");
        Player.pauseGame();
        assertEquals("the pause passed back to play", 4, Game.getInt("state"));
        // A copy is needed because bugPositions is the live array the game keeps writing.
        short[] chain = ((short[]) Game.get("bugPositions")).clone();
        long begin = System.currentTimeMillis();
        int volume = GameCanvas.soundVolume;
        // The second pause-menu item is chosen; the next assertion expects it to step the volume
        // through 0..5, so 5 wraps to 0.
        Player.choose(Player.items().split("\\|")[1]);
        assertEquals((volume + 1) % 6, GameCanvas.soundVolume);
        Player.pause(1500);
        // Choosing a setting leaves the pause menu (24) on screen.
        assertEquals("settings are changed in the pause menu itself", 24, Player.menu());
        assertArrayEquals("the chain stands still", chain, (short[]) Game.get("bugPositions"));
        long paused = System.currentTimeMillis() - begin;
        Player.choose("Resume");
        Player.waitMenu(20);
        assertEquals(4, Game.getInt("state"));
        assertEquals(sub, Game.getInt("subState"));
        long moved = ((long[]) Game.get("timers"))[0] - start;
        // timers[0] must move forward by at least the paused wall time, so the paused time is not
        // counted as play.
        assertTrue("the start of play moved by the pause: " + moved, moved >= paused);
    }

    @Test
    public void cb_hidingTheCanvasPausesAndStopsTheClock() {
        Player.waitState(4);
        long start = ((long[]) Game.get("timers"))[0];
        // hideNotify and showNotify are called directly, in the order the platform calls them.
        Game.call("hideNotify");
        Player.pause(1000);
        Game.call("showNotify");
        // Showing the canvas again lands in the pause menu (24), not back in play.
        Player.waitMenu(24);
        long moved = ((long[]) Game.get("timers"))[0] - start;
        // 900 leaves 100 ms of slack under the 1000 ms spent hidden.
        assertTrue("the hidden time was taken off the clock: " + moved, moved >= 900);
        Player.choose("Resume");
        Player.waitMenu(20);
    }

    @Test
    public void cc_aMarkOnABugCountsDownOnceASecond() {
        Player.waitState(4);
        byte[] health = (byte[]) Game.get("bugHealth");
        health[0] = 0; // no random marks meanwhile: a new one restarts the second
        int id = ((byte[]) Game.get("bugOrder"))[Game.getInt("bugCount") / 2];
        health[id] = 0x31; // mark 1, three seconds left
        // The upper nibble counts down, so 0x31 becomes 0x21 after one step.
        assertTrue("first step", Game.waitFor(3000, () -> health[id] == 0x21));
        long start = System.currentTimeMillis();
        assertTrue("mark gone", Game.waitFor(10000, () -> health[id] == 0));
        long took = System.currentTimeMillis() - start;
        // From 0x21 two more one-second steps reach 0, so the whole wait must stay under 3000 ms.
        assertTrue("two steps of a second: " + took, took < 3000);
        // health[0] is made nonzero again, which lifts the hold on random marks set at the start
        // of this test.
        health[0] = (byte) 0x80;
    }

    @Test
    public void d_cheatCodeAfterHashTakesEffect() {
        // '#' opens the code, and each digit is sent as its char code.
        Player.key('#');
        for (char c : "2016".toCharArray()) {
            Player.key(c);
        }
        // After code 2016 both masks read -1, with every bit set.
        assertEquals(-1, Game.getInt("maskLo"));
        assertEquals(-1, Game.getInt("maskHi"));
    }
}
