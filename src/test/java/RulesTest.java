/*
 * Sets the game's static chain state directly and calls GameCanvas methods through Game to check
 * their rules: the pause stash in setState, inserting pieces, finding and collapsing runs,
 * aligning and selecting cells, and the integer sine, angle and square-root helpers. buffers
 * rebuilds fresh state before each test. queue writes pieces into bugOrder, bugFlags and
 * bugPositions in the layout these methods read, so each case gives its chain as size, position,
 * type and low bits.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** GameCanvas's pause stash, queue rules and integer maths, on static state set up here. */
public class RulesTest {
    static final int A = 0x8000, B = 0x10000, C = 0x20000; // sizes (slots 2, 3, 4)
    static final int INLINE = 0x80, DONE = 0x100, LOCKED = 0x1000; // types

    @Before
    public void buffers() {
        // hasRun checks launched and chainAtEnd, as the first assertions of
        // hasRunNeedsThreeOfOneSizeWithinReach show.
        Game.set("chainAtEnd", false);
        Game.set("launched", true); // set once the chain rolls
        Game.set("pathStart", 24);
        int[] coords = new int[1000];
        // coords[i] is i * 3, so a piece at position p reads x = 3p and y = 3p + 3.
        for (int i = 0; i < coords.length; i++) {
            coords[i] = i * 3;
        }
        Game.set("coords", coords);
        Sprite[] hud = new Sprite[34];
        hud[17] = new Sprite(); // the pop sprite addPending starts
        Game.set("hudSprites", hud);
        Game.set("itemIds", new int[100]);
        Game.set("itemCounts", new int[100]);
        Game.set("itemTimes", new long[100]);
        Game.set("activeFlags", new boolean[100]);
        Game.set("timers", new long[9]);
        // The chain arrays that queue and the tests read are taken from the game after these two
        // calls.
        Game.call("initBuffers");
        Game.call("resetState");
    }

    /** Queues pieces {size, position[, type[, 0x18 bits]]} behind the head; slots run back to front. */
    static void queue(int[]... pieces) {
        // Index 0 is the head, so n counts it; for three pieces order[1..3] is 3, 2, 1, and the
        // first piece gets the highest slot.
        int n = pieces.length + 1;
        for (int i = 1; i < n; i++) {
            int[] p = pieces[i - 1];
            order()[i] = (byte) (n - i);
            // The type defaults to INLINE and the low bits to 8; 0x400000 and 4 are set on every
            // piece.
            flags()[n - i] = (p.length > 2 ? p[2] : INLINE) | p[0] | 0x400000 | 4 | (p.length > 3 ? p[3] : 8);
            positions()[n - i] = (short) p[1];
        }
        Game.set("bugCount", n);
    }

    static byte[] order() {
        return (byte[]) Game.get("bugOrder");
    }

    static int[] flags() {
        return (int[]) Game.get("bugFlags");
    }

    static short[] positions() {
        return (short[]) Game.get("bugPositions");
    }

    static int call(String name, Object... args) {
        Object r = Game.call(name, args);
        // Booleans are turned into 1 or 0, so every helper can be compared as an int.
        return r instanceof Boolean ? (((Boolean) r).booleanValue() ? 1 : 0) : ((Integer) r).intValue();
    }

    @Test
    public void usedPowerUpIsClearedOnItsOwnSlot() {
        queue(new int[] {A, 100}, new int[] {B, 130}, new int[] {C, 160});
        byte[] health = (byte[]) Game.get("bugHealth");
        health[order()[1]] = 1; // letter E on the piece at queue index 1 (slot 3)
        health[1] = 2; // letter X on slot 1, at queue index 3
        Game.set("collectedLetters", 0);
        // Only the health of the slot at queue index 1 is cleared and counted as one letter; slot
        // 1 keeps its value 2.
        Game.call("applyCell", 1, false, false);
        assertEquals(1, Game.getInt("collectedLetters"));
        assertEquals(0, health[order()[1]]);
        assertEquals(2, health[1]);
    }

    @Test
    public void pauseStashesTheSubStateAndLeavingRestoresIt() {
        GameCanvas.clearState();
        GameCanvas.setState(3);
        Game.set("subState", 2);
        GameCanvas.setState(5);
        // Entering 5 from 3 stores 3 as prevState and zeroes subState.
        assertEquals(3, Game.getInt("prevState"));
        assertEquals(0, Game.getInt("subState"));
        assertEquals(Boolean.TRUE, Game.get("paused"));
        GameCanvas.setState(5); // pausing again keeps the stash
        GameCanvas.setState(11); // out of range
        GameCanvas.setState(-1);
        // 11 and -1 are ignored, so the state stays 5.
        assertEquals(5, Game.getInt("state"));
        GameCanvas.setState(3);
        // Leaving the pause for the stashed state 3 brings back its subState 2.
        assertEquals(2, Game.getInt("subState"));
        GameCanvas.setState(4); // not from pause: from 0
        assertEquals(0, Game.getInt("subState"));
        Game.set("subState", 1);
        GameCanvas.setState(5);
        GameCanvas.setState(1); // quit to loading: scenes go, tables stay
        assertEquals(0, Game.getInt("subState"));
        // Going to state 1 from the pause drops hudSprites but keeps timers.
        assertNull(Game.get("hudSprites"));
        assertNotNull(Game.get("timers"));
    }

    @Test
    public void insertPieceEntersBehindTheHeadWhileASlotIsFree() {
        Game.call("insertPiece", 64, A);
        Game.call("insertPiece", 64, B);
        assertEquals(3, Game.getInt("bugCount"));
        // Each insert goes right behind the head, so the second piece (slot 2) comes before the
        // first (slot 1).
        assertArrayEquals(new byte[] {0, 2, 1}, Arrays.copyOf(order(), 3));
        assertEquals(0x49 | B | 0x400000, flags()[2]);
        // A new piece starts at pathStart, 24.
        assertEquals(24, positions()[2]);
        for (int i = 0; i < 97; i++) {
            Game.call("insertPiece", 64, C);
        }
        byte[] full = order().clone();
        Game.call("insertPiece", 64, A); // all 99 slots taken
        // 99 slots plus the head make 100; the extra insert changes neither the count nor the
        // order.
        assertEquals(100, Game.getInt("bugCount"));
        assertArrayEquals(full, order());
    }

    @Test
    public void hasRunNeedsThreeOfOneSizeWithinReach() {
        queue(new int[][] {{A, 100}, {A, 130}, {A, 160}});
        assertEquals(1, call("hasRun", 2, A));
        Game.set("launched", false);
        assertEquals(0, call("hasRun", 2, A));
        Game.set("launched", true);
        Game.set("chainAtEnd", true);
        assertEquals(0, call("hasRun", 2, A));
        Game.set("chainAtEnd", false);

        int[][][] cases = { // {start, run?}, then the pieces
            {{2, 0}, {A, 100}, {A, 130}}, // the head (made size A at 70 below) never counts
            {{3, 0}, {A, 100}, {B, 115}, {A, 130}, {A, 160}}, // another size ends the run
            {{3, 1}, {A, 100}, {B, 115, DONE}, {A, 130}, {A, 160}}, // collapsed pieces are passed over
            {{1, 0}, {A, 100}, {A, 130}, {A, 210}}, // more than 46 apart
            {{3, 0}, {A, 70, LOCKED}, {A, 100}, {A, 130}, {A, 160}},
            {{1, 1}, {A, 100}, {A, 130}, {A, 160}, {A, 260}},
            {{1, 0}, {A, 100}, {A, 130}, {A, 160, INLINE, 0x10}, {A, 260}}, // a gap after bits 0x10 cancels
        };
        for (int[][] c : cases) {
            queue(Arrays.copyOfRange(c, 1, c.length));
            // Each case gives the head size A and position 70 before hasRun is called.
            flags()[0] = flags()[0] & ~0x3FE000 | A;
            positions()[0] = 70;
            assertEquals(Arrays.deepToString(c), c[0][1], call("hasRun", c[0][0], A));
        }
    }

    @Test
    public void collapseMatchesMarksTheRunAndRespacesTheRest() {
        queue(new int[][] {{B, 40}, {A, 100}, {A, 130}, {A, 160}, {B, 190}, {C, 220}, {C, 300}, {A, 340}});
        // Starting at queue index 3, positions 100, 130 and 160 are all size A and close enough,
        // so three pieces collapse.
        assertEquals(3, call("collapseMatches", 3, A));
        int[] pending = {3, 2, 4}; // queue indexes, backward first
        short[] gridX = (short[]) Game.get("gridX");
        for (int k = 0; k < 3; k++) {
            int slot = order()[pending[k]];
            assertEquals(slot, ((byte[]) Game.get("gridBugs"))[k]);
            // The grid slot is 2, the slot that the constants give size A.
            assertEquals(2, ((byte[]) Game.get("gridSlots"))[k]);
            // Each grid entry takes the piece's coordinates: x = 3 × position and y = 3 × position
            // + 3, following the buffers setup.
            assertEquals(positions()[slot] * 3, gridX[k]);
            assertEquals(positions()[slot] * 3 + 3, ((short[]) Game.get("gridY"))[k]);
        }
        assertEquals(-40, gridX[3]);
        // type, then the 0x1F bits: 2/16 while the pieces after the run follow on from one of the
        // size before it, else 4/8
        int[] expected = {0, INLINE | 12, DONE | 12, DONE | 12, DONE | 12, INLINE | 18, INLINE | 18, INLINE | 12, INLINE | 12};
        for (int i = 1; i <= 8; i++) {
            assertEquals("piece " + i, expected[i], flags()[order()[i]] & 0x1FFF);
        }

        queue(new int[][] {{A, 100}, {A, 130}, {A, 200}});
        // 130 to 200 is 70 apart, more than 46, so only two pieces collapse and the third keeps
        // INLINE.
        assertEquals(2, call("collapseMatches", 1, A)); // more than 46 apart
        assertEquals(INLINE, flags()[order()[3]] & 0x1FE0);
    }

    @Test
    public void alignCellsTakesTheSpacingOfTheCellBehind() {
        Game.set("scoreCounters", new int[8]); // the streak that addProgress ends
        queue(new int[] {A, 100, INLINE, 8}, new int[] {B, 120, INLINE, 16}); // same lane 4
        // Queue index 2 moves from 120 to 136, 36 behind the piece at 100, and its low bits go
        // from 16|4 to 8|4.
        assertEquals(1, call("alignCells", 2, 1));
        assertEquals(136, positions()[order()[2]]);
        assertEquals(8 | 4, flags()[order()[2]] & 0x1F);
    }

    @Test
    public void selectCellRightBehindTheHeadHasNoMarkerToRespaceFrom() {
        queue(new int[] {A, 100, 0x800}, new int[] {B, 136});
        Game.call("selectCell", 1);
        // selectCell(1) makes that piece DONE; the piece behind it keeps INLINE.
        assertEquals(DONE, flags()[order()[1]] & 0x1FE0);
        assertEquals(INLINE, flags()[order()[2]] & 0x1FE0);
    }

    @Test
    public void sineOfFollowsTheSineOnA64StepCircle() {
        for (int a = -64; a < 128; a++) {
            // sineOf works on a 64-step circle scaled by 256, within 1.5; the cosine is the sine
            // 16 steps on, and -64 to 127 covers negative angles and more than one turn.
            assertTrue("sin " + a, Math.abs(call("sineOf", a, false) - 256 * Math.sin(a * Math.PI / 32)) <= 1.5);
            assertEquals("cos " + a, call("sineOf", a + 16, false), call("sineOf", a, true));
        }
        assertEquals(256, call("sineOf", 16, false));
        assertEquals(-256, call("sineOf", 48, false));
    }

    @Test
    public void computeAngleGivesTheNearestOf32Directions() {
        for (int dx = -40; dx <= 40; dx += 4) { // with the axes and diagonals
            for (int dy = -40; dy <= 40; dy += 5) {
                // atan2(dx, dy) is 0 along +y, and × 16/π gives 32 steps per turn.
                double steps = Math.atan2(dx, dy) * 16 / Math.PI; // 0 towards +y, 8 towards +x
                int got = call("computeAngle", dx, dy);
                // The error is wrapped into -16..16: got 31 against -0.5 gives 31.5, then 79.5
                // after + 48, then 15.5 after % 32, then -0.5.
                assertTrue(dx + "," + dy + ": " + got, Math.abs(((got - steps) % 32 + 48) % 32 - 16) <= 0.75);
            }
        }
    }

    @Test
    public void integerSqrtIsTheFloorBetweenSquares() {
        // Every n is checked up to 2000, then every 97th; perfect squares are skipped, so only
        // values strictly between squares are compared.
        for (int n = 2; n < 200000; n += n < 2000 ? 1 : 97) {
            int r = (int) Math.sqrt(n);
            if (r * r != n) {
                assertEquals("sqrt " + n, r, call("integerSqrt", n));
            }
        }
    }
}
