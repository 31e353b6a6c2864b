/*
 * Advances a chain of bugs along a path of screen points by one tick, together with the shot,
 * bonus, blast and ending effects that act on that chain. All of this state sits in static arrays
 * shared across the class. Each bug is a byte id listed in bugOrder, and its flags word packs
 * move, direction, state and type fields. Its position is an even index into the coords table of
 * x,y pairs. updateBugs walks the line in order and dispatches on each bug's state field. It then
 * runs timed passes (blinking marker, spawning, mode changes, health countdowns, blasts, firing)
 * that rewrite the same arrays, and returns true when the round's chain reaches an end condition.
 */
import javax.microedition.lcdui.Canvas;

public final class GameScreen extends Canvas implements Runnable {
    private static final byte[] stepValues = {105, 105, 85, 55, 45, 35};
    private static short[] paletteRgb = {90, 31, 0, 92, 92, 92, 192, 192, 192, 15, 3, 0, 90, 31, 0, 92, 92, 92, 47, 15, 0, 0, 0,
            0};
    private static final short[] sineTable = {0, 25, 49, 74, 97, 120, 142, 162, 181, 197, 212, 225, 236, 244, 251, 254};
    private static GameScreen instance;
    public static MIDletBase midlet = null;
    public static Layer font = null;
    public static Layer menuLayer = null;
    public static Layer gameLayer = null;
    public static Layer overlayLayer = null;
    public static boolean running = false;
    private long startTime = 0L;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean firstRun;
    public static String[] texts = null;
    private static boolean allowExit;
    private static boolean effectsOn;
    public static boolean soundOn;
    public static int currentLevel;
    public static boolean finished;
    public static String statusText;
    private static long currentTime;
    /**
     * Time stamps compared with currentTime. Slot 0 holds a time that becomes an elapsed duration
     * at completion, slot 2 ends the sprite-31 effect, slot 3 paces the one-second health
     * countdown, slot 4 paces random marking, slot 5 ends the current mode and slot 6 paces blast
     * stages.
     */
    private static long[] timers;
    /**
     * Sprites indexed by fixed slot numbers (16, 17, 21, 23 to 27, 31 to 33). updateBugs
     * null-checks some of these before use but calls others directly, so those slots must be
     * filled before their effects start.
     */
    private static Sprite[] hudSprites;
    /**
     * itemIds, itemCounts, itemTimes and activeFlags are indexed by the 16 grid slots and passed
     * together to hudSprites[17].start when a matched bug's slot is animated.
     */
    private static int[] itemIds;
    private static int[] itemCounts;
    private static long[] itemTimes;
    private static boolean[] activeFlags;
    /**
     * Flat x,y pairs: a position p reads x from coords[p] and y from coords[p + 1]. Positions
     * therefore move in even steps (18, 24) so they stay on pair boundaries, and any position must
     * stay at or below coords.length - 2.
     */
    private static int[] coords;
    /**
     * Indexed by half a position minus baseLevel; the value modulo 4 is used as the frame of the
     * blinking marker sprites.
     */
    private static byte[] directionData;
    private static int cameraY;
    private static int goalIndex;
    private static boolean jumping;
    /**
     * Lowest position on the path: spawned bugs are never placed below it, and a backward-moving
     * bug at or under it leaves the line.
     */
    private static int baseLevel;
    private static int playerX;
    private static int playerY;
    private static int activeSlot;
    private static short[] bulletX;
    private static short[] bulletY;
    /**
     * Copied into directionIndex when a shot fires, so it must stay within the 32 entries of
     * dirDeltaX and dirDeltaY.
     */
    private static int aimAngle;
    private static boolean bonusActive3;
    /**
     * Per bug id: bits 0-2 move (1 normal, 2 fast), bits 3-4 direction, bits 5-12 state, bits
     * 13-21 type, bits 22-23 extra bits that are carried through every rewrite.
     */
    private static int[] bugFlags = null;
    /**
     * Bug ids in line order. Index 0 is the head entry, which cycles through the unused, spawn and
     * inline states instead of being removed.
     */
    private static byte[] bugOrder = null;
    /**
     * Count of live entries in bugOrder. It starts at 1, so the head entry always exists and
     * bugOrder[bugCount - 1] is the last bug in line.
     */
    private static int bugCount = 1;
    private static short[] bugPositions = null;
    /**
     * gridX and gridY hold 16 per-slot values that decay toward -40 on each updating tick; gridB
     * holds the bug id that owns each slot.
     */
    private static short[] gridX = null;
    private static short[] gridY = null;
    private static byte[] gridB = null;
    /**
     * Three aim points rebuilt from aimAngle while completeFlag is set. Index 0 is where a shot
     * starts, cursorDir[0] is its type code, and cursorDir[1] and cursorDir[2] feed the next shot
     * queue.
     */
    private static short[] cursorX2 = null;
    private static short[] cursorY2 = null;
    private static short[] cursorDir = null;
    private static int cursorX3;
    private static int cursorY3;
    /**
     * Type bits of the shot in flight, taken from cursorDir[0] shifted into bits 13-21.
     */
    private static int targetFlags;
    private static int directionIndex;
    /**
     * Steps left before the shot in flight reaches the bug it entered next to; firing sets it to
     * 2, and the STATE_ENTER branch counts it down.
     */
    private static int pendingMoves;
    private static int offsetX;
    private static int offsetY;
    private static boolean completeFlag;
    private static boolean leftHeld;
    private static boolean aiActive;
    private static boolean aiPaused;
    /**
     * Per-direction step sizes for 32 directions. The x delta is added to the shot's x, and the
     * matching dirDeltaY entry is subtracted from y, because canvas y grows downward.
     */
    private static final int[] dirDeltaX =
        {
            0, 2, 3, 4, 5, 6, 7, 9, 10, 8,
            7, 6, 5, 4, 3, 1, 0, -2, -3, -4,
            -5, -6, -7, -9, -10, -8, -7, -6, -5, -4,
            -3, -1
        };
    private static final int[] dirDeltaY =
        {
            9, 10, 9, 8, 6, 5, 4, 1, 0, -1,
            -2, -3, -4, -6, -7, -8, -9, -10, -9, -8,
            -7, -6, -5, -2, 0, 0, 1, 2, 3, 4,
            7, 8
        };
    private static int cursorCol;
    private static int cursorRow;
    private static boolean blinking;
    private static boolean bonusActive;
    /**
     * Path position of the blinking marker, advanced 24 per tick along coords.
     */
    private static int flashTimer;
    /**
     * mana and level hold the screen x and y of the blinking marker while it follows the path and
     * after it leaves the path.
     */
    private static int mana;
    private static int level;
    private static boolean endingLevel;
    private static boolean bonusActive2;
    /**
     * Per bug id. The low nibble is a mark value from gridMin to gridMax, and the high nibble is a
     * seconds countdown. Entry 0 uses bit 7 as an enable flag, with bits 0-6 as the delay in
     * seconds before the next random mark.
     */
    private static byte[] bugHealth = null;
    private static int gridMin;
    private static int gridMax;
    /**
     * Chain-wide mode. updateBugs reacts to 0, 6, 7 and 8 when it changes or when timers[5]
     * expires, and resets it to 0 on expiry.
     */
    private static int mode;
    private static int pendingCode;
    /**
     * Active bonus kind. 9, 10 and 13 each drive their own sprite; 10 also makes the next shot
     * follow a chase path toward bonusIndex.
     */
    private static int bonusType;
    private static int bonusTicks;
    private static int bonusIndex;
    private static boolean bonusActive4;
    private static boolean chasing;
    private static int chaseDistance;
    private static int chaseLimit;
    private static boolean chaseDone;
    /**
     * blastIndex is the position at the centre of a two-stage square blast, blastStage counts its
     * stages, and blastType is the type bits written into every bug it covers.
     */
    private static int blastIndex;
    private static int blastStage;
    private static int blastType;
    private static boolean blastActive;
    public Layer hud = null;
    private static boolean animate = true;
    private static boolean debugMode = false;
    private static boolean optionToggle = false;
    private static int debugCounter = 0;
    public static byte[] buffer = new byte[20];

    // advances every bug by one tick; returns true once the round has ended
    private static boolean updateBugs(boolean updating)
    {
        boolean result = false;
        int skipFirst = 1; // the first in-line bug has no predecessor to align with
        boolean gameOver = false; // set once the bugs have reached the end
        int lastIndex = 0; // index of the previous in-line bug, for alignCells
        // Snapshots taken before the bug loop, so a mode or bonus change made by any call during
        // this tick is still noticed by the mode and bonus passes further down.
        int prevMode = mode;
        int prevBonusType = bonusType;

        // Freezes the whole tick, including timers and sprites, while both flags are set.
        if (animate && debugMode) {
            return false;
        }

        // update each bug according to its state
        for (int idx = 0; idx < bugCount; idx++) {
            byte bugId = bugOrder[idx];
            int moveState = bugFlags[bugId] & 7;
            int dirBits = bugFlags[bugId] & 24; // 8 = DIRECTION_FORWARD, 16 = DIRECTION_BACKWARD
            int stateBits = bugFlags[bugId] & 8160; // 32 = UNUSED, 64 = SPAWN, 128 = INLINE, 256 = MATCHED, 512 = IGNORE, 1024 = CHECK, 2048 = DESTROY, 4096 = ENTER
            int typeBits = bugFlags[bugId] & 0x3fe000; // TYPE
            int extraBits = bugFlags[bugId] & 12582912;
            // Black bugs in the spawn state are skipped here and fall through to no branch, so
            // they stay in spawn until another pass changes them.
            if (stateBits == 64 && typeBits != 8192) {
                // STATE_SPAWN of any bug but a black one
                int newDir = pickWeighted(cursorCol, cursorRow);
                if (mode == 6 || !updating) {
                    moveState = 2; // MOVE_FAST
                    int markerIdx;
                    if ((markerIdx = findNextMarker(idx, true)) > -1) {
                        short markerPos = bugPositions[bugOrder[markerIdx]];
                        int clampedPos;
                        // Places the spawn 40 positions behind the next marker but never under
                        // baseLevel. A marker at 120 with baseLevel 100 clamps 80 up to 100.
                        if ((clampedPos = markerPos - 40) < baseLevel) {
                            clampedPos = baseLevel;
                        }
                        bugPositions[bugId] = (short)clampedPos;
                    }
                }
                // Rebuilds the whole flags word: the state becomes inline (0x80), and the new type
                // replaces the old, while direction and extra bits carry over.
                bugFlags[bugId] = moveState | dirBits | 0x80 | newDir | extraBits;
                adjustHeight(idx, moveState, dirBits);
            }
            else if (stateBits == 128) { // STATE_INLINE
                adjustHeight(idx, moveState, dirBits);
                if (updating) {
                    if (dirBits == 16 && bugPositions[bugId] <= baseLevel) { // BACKWARD && back at bottom of tube
                        if (idx > 0) {
                            // Stepping idx back after a removal makes the loop's increment land on
                            // the same index again, so the entry that now occupies it is not
                            // skipped.
                            removeFromQueue(idx);
                            --idx;
                        } else {
                            // The head entry is never removed; it is reset to spawn so a new bug
                            // can enter from it.
                            bugFlags[0] &= ~8160;
                            bugFlags[0] |= 64; // STATE_SPAWN
                        }
                    }
                    else {
                        // The first inline bug met in this pass has no earlier bug to align with;
                        // later ones align with lastIndex, which is the previous inline or destroy
                        // bug.
                        if (skipFirst == 0) {
                            alignCells(idx, lastIndex);
                            if (canPlace(bugId, idx)) {
                                clearSlot(bugId);
                                if (bugCount > 1) {
                                    // Decrementing bugCount drops the last queue entry after a
                                    // successful placement.
                                    byte lastBugId = bugOrder[--bugCount];
                                }
                                // The first placement sets allowExit, which switches the rest of
                                // the tick into the exit phase: no new spawns, head moves fast,
                                // and gameOver makes the front group rush forward below.
                                if (!allowExit) {
                                    updateHead(64);
                                    gameOver = true;
                                    allowExit = true;
                                    jumping = false;
                                }
                            }
                        } else {
                            skipFirst = 0;
                        }
                        lastIndex = idx;
                    }
                }
                else if (idx == bugCount - 1 && bugPositions[bugId] >= cameraY) {
                    result = true;
                }
            }
            else if (stateBits == 4096) { // STATE_ENTER
                // the shot closes in on its target while the neighbouring bugs make room
                adjustHeight(idx, moveState, dirBits);
                int startIdx = idx;
                byte headBugId = bugId;
                short headPos = bugPositions[headBugId];
                int headX = coords[headPos];
                int headY = coords[headPos + 1];
                // pendingMoves counts the steps left until the shot arrives
                --pendingMoves;
                // The shot is drawn pendingMoves offsets short of the bug it entered next to. With
                // offsetX 6, the count going from 2 to 1 puts it 6 to the left of headX, and at 0
                // it sits on headX.
                cursorX3 = headX - pendingMoves * offsetX;
                cursorY3 = headY - pendingMoves * offsetY;
                if (startIdx < bugCount) {
                    int kind;
                    if ((kind = bugFlags[headBugId] & 24) == 8) // DIRECTION_FORWARD
                    {
                        int lastIdx = startIdx;
                        // Pushes forward-moving inline or destroy bugs from the entry point onward
                        // up 18 positions each tick to open a gap. It stops at the first gap wider
                        // than 40, so a separated group behind the gap is untouched.
                        for (int i = startIdx; i < bugCount; ++i) {
                            byte neighborId = bugOrder[i];
                            int neighborState = bugFlags[neighborId] & 8160;
                            int neighborDir = bugFlags[neighborId] & 24;
                            if ((neighborState == 128 || neighborState == 2048) && neighborDir == 8) {
                                if (i != lastIdx && bugPositions[bugOrder[i]] - bugPositions[bugOrder[lastIdx]] > 40) {
                                    break;
                                }
                                bugPositions[neighborId] += 18;
                                lastIdx = i;
                            }
                        }
                    }
                    else if (kind == 16) { // DIRECTION_BACKWARD
                        int i;
                        // The backward case walks from one past the entry toward the head, clamped
                        // to bugCount, pushing each backward-moving bug by the same 18 until a gap
                        // over 40.
                        if ((i = startIdx + 1) > bugCount) {
                            i = bugCount;
                        }
                        int lastIdx = i;
                        for (int j = i; j >= 0; --j) {
                            byte neighborId = bugOrder[j];
                            int neighborState = bugFlags[neighborId] & 8160;
                            int neighborDir = bugFlags[neighborId] & 24;
                            if ((neighborState == 128 || neighborState == 2048) && neighborDir == 16) {
                                if (j != lastIdx && bugPositions[bugOrder[lastIdx]] - bugPositions[bugOrder[j]] > 40) {
                                    break;
                                }
                                bugPositions[neighborId] += 18;
                                lastIdx = j;
                            }
                        }
                    }
                }
                if (pendingMoves == 0) {
                    // Only a shot whose type is the wild type (2097152) is matched at once; any
                    // other shot goes to STATE_CHECK on the next pass to look for a run.
                    if ((targetFlags & 0x3fe000) != 2097152) {
                        bugFlags[headBugId] &= ~8160;
                        bugFlags[headBugId] |= 1024; // STATE_CHECK
                    }
                    else {
                        // The wild shot's target index is whatever of targetFlags lies above the
                        // wild type value; it is then replaced by the nearest matched marker
                        // toward it. When blinking, the nearest destroy marker is also tried
                        // first.
                        int target = targetFlags - 2097152;
                        int found;
                        if (startIdx > target) {
                            found = findMarker(startIdx, 256, false);
                        }
                        else {
                            found = findMarker(startIdx, 256, true);
                        }
                        if (found != target) {
                            if (blinking) {
                                if (startIdx > target) {
                                    found = findMarker(startIdx, 2048, false);
                                }
                                else {
                                    found = findMarker(startIdx, 2048, true);
                                }
                                if (found != target) {
                                    target = found;
                                }
                            }
                            else {
                                target = found;
                            }
                        }
                        // The shot takes on the target's type, and both become matched. Each gets
                        // applyCell and addPending, and spaceCells closes the gap at the target.
                        int targetType = bugFlags[bugOrder[target]] & 0x3fe000;
                        bugFlags[headBugId] &= ~8160;
                        bugFlags[headBugId] |= 256; // STATE_MATCHED
                        bugFlags[headBugId] &= ~0x3fe000;
                        bugFlags[headBugId] |= targetType;
                        applyCell(startIdx, true, false);
                        addPending(headBugId);
                        bugFlags[bugOrder[target]] &= ~8160;
                        bugFlags[bugOrder[target]] |= 256; // STATE_MATCHED
                        applyCell(target, true, false);
                        addPending(bugOrder[target]);
                        spaceCells(target);
                        // The occupancy mask and rank clamp are refreshed only while the head
                        // entry is in use, as with the blast.
                        if ((bugFlags[bugOrder[0]] & 8160) != 32) {
                            updateOccupiedMask();
                            clampRanks();
                        }
                    }
                    // Whatever the outcome, the shot ends once pendingMoves reaches zero.
                    resetCursor();
                }
            }
            else if (stateBits == 1024) { // STATE_CHECK
                adjustHeight(idx, moveState, dirBits);
                // A run found at this bug is collapsed and scored. In the exit phase the collapse
                // turns into gameOver instead of a sound.
                if (hasRun(idx, typeBits)) {
                    boolean advance = true;
                    int runIdx;
                    addProgress(runIdx = collapseMatches(idx, typeBits), true, false);
                    if (allowExit) {
                        gameOver = allowExit;
                        advance = false;
                        jumping = false;
                    }
                    if (advance) {
                        Engine.playSound(6, 1);
                    }
                }
                else {
                    // No run: progress is reset, the line is re-spaced around the bug, and it goes
                    // back to the inline state.
                    addProgress(0, true, false);
                    spaceCells(idx);
                    bugFlags[bugId] &= ~8160;
                    bugFlags[bugId] |= 128; // STATE_INLINE
                }
            }
            else if (stateBits == 256) { // STATE_MATCHED
                // play the matched bug's slot animation, then drop it from the line
                int slot = 0;
                // Finds the grid slot that owns this bug. If none is found, slot 0 is used.
                for (int q = 0; q < 16; ++q) {
                    if (gridB[q] == bugId) {
                        slot = q;
                        break;
                    }
                }
                if (hudSprites[17] != null) {
                    hudSprites[17].start(itemIds[slot], itemCounts[slot], itemTimes[slot], activeFlags[slot]);
                }
                // A missing sprite, or an update() call that returns true, removes the bug;
                // otherwise the slot keeps following the sprite through setTrack.
                if (hudSprites[17] == null || hudSprites[17].update()) {
                    removeFromQueue(idx);
                    --idx;
                }
                else {
                    setTrack(slot, hudSprites[17]);
                }
            }
            else if (stateBits == 2048) { // STATE_DESTROY
                adjustHeight(idx, moveState, dirBits);
                if (dirBits == 16 && bugPositions[bugId] <= baseLevel) { // BACKWARD && back at bottom of tube
                    removeFromQueue(idx);
                    --idx;
                }
                else {
                    // A destroy bug behind the blinking marker's position gets selectCell on every
                    // tick it stays there.
                    if ((bugPositions[bugOrder[idx]] < flashTimer ? 1 : 0) != 0) {
                        selectCell(idx);
                    }
                    if (skipFirst == 0) {
                        alignCells(idx, lastIndex);
                    }
                    else {
                        skipFirst = 0;
                    }
                    lastIndex = idx;
                }
            }
            else if (stateBits == 32) {
                // Unused entries behind the head are removed; the head itself stays in the unused
                // state so the spawn pass below can reuse it.
                if (idx != 0) {
                    removeFromQueue(idx);
                }
            }
            else if (bugId != 0) {
                // Diagnostic path for a flags word with no handled state. Move bits of 4 or more
                // print as MOVE_STOP, and unknown fields print as NULL.
                System.out.println("missed bug " + bugId + " of " + bugCount + " with properties");
                int flags;
                int moveBits = (flags = bugFlags[bugId]) & 7;
                int dirBits2 = flags & 24;
                int stateBits2 = flags & 8160;
                int typeBits2 = flags & 0x3fe000;
                String dirName = "NULL";
                String stateName = "NULL";
                String typeName = "NULL";
                String moveName;
                if (moveBits == 1) {
                    moveName = "MOVE_NORMAL";
                }
                else if (moveBits == 2) {
                    moveName = "MOVE_FAST";
                }
                else {
                    moveName = "MOVE_STOP";
                }
                if (dirBits2 == 8) {
                    dirName = "DIRECTION_FORWARD";
                }
                else if (dirBits2 == 16) {
                    dirName = "DIRECTION_BACKWARD";
                }
                if (stateBits2 == 32) {
                    stateName = "STATE_UNUSED";
                }
                else if (stateBits2 == 64) {
                    stateName = "STATE_SPAWN";
                }
                else if (stateBits2 == 128) {
                    stateName = "STATE_INLINE";
                }
                else if (stateBits2 == 256) {
                    stateName = "STATE_MATCHED";
                }
                else if (stateBits2 == 512) {
                    stateName = "STATE_IGNORE";
                }
                else if (stateBits2 == 1024) {
                    stateName = "STATE_CHECK";
                }
                else if (stateBits2 == 2048) {
                    stateName = "STATE_DESTROY";
                }
                else if (stateBits2 == 4096) {
                    stateName = "STATE_ENTER";
                }
                if (typeBits2 == 8192) {
                    typeName = "TYPE_BLACK_BUG";
                }
                else if (typeBits2 == 16384) {
                    typeName = "TYPE_RED";
                }
                else if (typeBits2 == 32768) {
                    typeName = "TYPE_GREEN";
                }
                else if (typeBits2 == 65536) {
                    typeName = "TYPE_BLUE";
                }
                else if (typeBits2 == 131072) {
                    typeName = "TYPE_YELLOW";
                }
                else if (typeBits2 == 262144) {
                    typeName = "TYPE_PURPLE";
                }
                else if (typeBits2 == 524288) {
                    typeName = "TYPE_ORANGE";
                }
                else if (typeBits2 == 1048576) {
                    typeName = "TYPE_STARBUG";
                }
                else if (typeBits2 == 2097152) {
                    typeName = "TYPE_WILDBUG";
                }
                System.out.println("printBugProperties() - MOVE:" + moveName + ", DIRECTION:" + dirName + ", STATE:" + stateName + ", TYPE:" + typeName);
            }
        }

        if (blinking) {
            int dirCode = 0; // frame index for sprites 23 and 24
            if (!bonusActive) {
                short lastPos = bugPositions[bugOrder[bugCount - 1]];
                // The marker walks 24 positions per tick along the path until it passes the last
                // bug or the end of coords. Both conditions set bonusActive, which switches it to
                // the off-path phase.
                if ((flashTimer += 24) > lastPos || flashTimer > coords.length - 2) {
                    bonusActive = true;
                    // Clamping to coords.length - 2 keeps the following x,y reads in bounds. For
                    // example, with 200 entries it stops at 198.
                    if (flashTimer > coords.length - 2) {
                        flashTimer = coords.length - 2;
                    }
                }
                mana = coords[flashTimer];
                level = coords[flashTimer + 1];
                if (!bonusActive) {
                    int gi;
                    // Half the position, minus baseLevel, indexes directionData, floored at 0 for
                    // positions near the start.
                    if ((gi = (flashTimer >> 1) - baseLevel) < 0) {
                        gi = 0;
                    }
                    dirCode = directionData[gi] % 4;
                }
                else {
                    int angle;
                    // Once off the path, the frame comes from the angle toward a point one sprite
                    // size beyond the bottom-right corner of the screen.
                    dirCode = (angle = computeAngle(screenWidth + hudSprites[23].getWidth() - mana, screenHeight + hudSprites[23].getHeight() - level)) % 4;
                }
            }
            else {
                // The marker then moves 24 right and down per tick, and blinking ends once it is a
                // full sprite size past either screen edge.
                mana += 24;
                level += 24;
                if (mana > screenWidth + hudSprites[23].getWidth() || level > screenHeight + hudSprites[23].getHeight()) {
                    blinking = false;
                }
            }
            if (hudSprites[23] != null) {
                hudSprites[23].setFrame(dirCode);
                hudSprites[23].update();
            }
            if (hudSprites[24] != null) {
                hudSprites[24].setFrame(dirCode);
                hudSprites[24].update();
            }
        }
        // Outside the exit phase and effects, jumping follows the rearmost inline bug (the head is
        // excluded). It is true only while that bug is beyond goalIndex, and false when no inline
        // bug exists.
        if (!allowExit && !effectsOn && bugCount > 1) {
            short pos = -1;
            for (int idx = bugCount - 1; idx > 0; --idx) {
                byte id = bugOrder[idx];
                if ((bugFlags[id] & 8160) == 128) { // STATE_INLINE
                    pos = bugPositions[id];
                    break;
                }
            }
            if (pos > -1) {
                if (pos > goalIndex) {
                    jumping = true;
                }
                else {
                    jumping = false;
                }
            }
            else {
                jumping = false;
            }
            if (jumping && hudSprites[25] != null) {
                hudSprites[25].update();
            }
        }

        // handle spawning new bugs
        if (bugCount > 1 && (bugFlags[0] & 8160) == 32 // STATE_UNUSED
                            || (bugFlags[0] & 8160) == 64) { // STATE_SPAWN
            byte id = bugOrder[1];
            short pos;
            // A new bug enters only after bug 1 has moved at least 36 positions from baseLevel,
            // and never in mode 8.
            if ((pos = bugPositions[id]) - baseLevel >= 36 && mode != 8) {
                if (!allowExit && (bugFlags[0] & 8160) == 32) { // STATE_UNUSED
                    // An unused head is refilled as a spawn with a weighted type; a spawning head
                    // becomes inline and copies bug 1's move bits, or goes fast during the exit
                    // phase.
                    insertPiece(64, pickWeighted(cursorCol, cursorRow)); // STATE_SPAWN
                }
                else if ((bugFlags[0] & 8160) == 64) { // STATE_SPAWN
                    updateHead(128); // STATE_INLINE
                    if (allowExit) {
                        bugFlags[0] &= ~7;
                        bugFlags[0] |= 2;
                    }
                    else {
                        bugFlags[0] &= ~7;
                        bugFlags[0] |= bugFlags[id] & 7;
                    }
                }
            }
        }

        if (updating || effectsOn) {
            // Each of the 16 slots decays by 10 per tick. Because the test comes before the
            // subtraction, a value of 5 goes -5, -15, -25, -35, -45, and is then held at -40.
            for (int idx = 0; idx < 16; idx++) {
                if (gridX[idx] > -40) {
                    gridX[idx] -= 10;
                }
                else {
                    gridX[idx] = -40;
                }
                if (gridY[idx] > -40) {
                    gridY[idx] -= 10;
                }
                else {
                    gridY[idx] = -40;
                }
            }
        }
        // Rebuilds the three aim points around the angle 2 * (48 - aimAngle). aimAngle 16 gives 64
        // at radius 21, then 43 and 22 at radius 18.
        if (completeFlag) {
            int spanA;
            int spanB;
            int spanC = (spanB = (spanA = 2 * (32 - aimAngle + 16)) - 21) - 21;
            cursorX2[0] = (short)polarX(21, spanA);
            cursorY2[0] = (short)polarY(21, spanA);
            cursorX2[1] = (short)polarX(18, spanB);
            cursorY2[1] = (short)polarY(18, spanB);
            cursorX2[2] = (short)polarX(18, spanC);
            cursorY2[2] = (short)polarY(18, spanC);
        }
        if (aiActive && !aiPaused && updating && !endingLevel) {
            // Firing: the shot starts at aim point 0 with the type taken from cursorDir[0].
            if (leftHeld) {
                cursorX3 = cursorX2[0];
                cursorY3 = cursorY2[0];
                targetFlags = (cursorDir[0] << 13) & 0x3fe000;
                if (bonusType != 0) {
                    // A bonus is used up by wild or star shots, or by any shot while bonusType is
                    // 10. bonusTicks counts the remaining uses, and bonusType clears when it
                    // reaches zero.
                    if ((targetFlags == 2097152 || targetFlags == 1048576 || bonusType == 10) && bonusTicks > 0) {
                        if (bonusType == 10) {
                            // For the chase bonus, the limit is the distance to the bonus position
                            // minus two shot steps. At distance 100 with deltas (4, 8), each step
                            // is (8, 16), about 17 long, so the limit is about 66.
                            int dx = Math.abs(coords[bonusIndex] - cursorX3);
                            int dy = Math.abs(coords[bonusIndex + 1] - cursorY3);
                            int dist = integerSqrt(dx * dx + dy * dy);
                            int tx = cursorX3 + (dirDeltaX[directionIndex] << 1);
                            int ty = cursorY3 - (dirDeltaY[directionIndex] << 1);
                            int ex = Math.abs(cursorX3 - tx);
                            int ey = Math.abs(cursorY3 - ty);
                            chaseLimit = dist - (integerSqrt(ex * ex + ey * ey) << 1);
                            chaseDone = false;
                            chaseDistance = 0;
                        }
                        if (--bonusTicks == 0) {
                            bonusType = 0;
                        }
                    }
                }
                // A new shot queue is drawn except when a bonus is active, bonusActive4 is off and
                // the shot is wild or star, which keeps the queue unchanged.
                if (bonusType == 0 || bonusActive4 || targetFlags != 2097152 && targetFlags != 1048576) {
                    int cellBits;
                    short code = (short)((cellBits = pickWeighted(cursorCol, cursorRow)) >> 13);
                    if ((bugFlags[0] & 8160) != 32) { // not STATE_UNUSED
                        clampRanks();
                    }
                    setShotQueue(cursorDir[1], cursorDir[2], code, false);
                }
                // The shot enters the line in two counted steps, heading in the direction aimed at
                // this moment.
                pendingMoves = 2;
                directionIndex = aimAngle;
                leftHeld = false;
                if (targetFlags != 1048576) {
                    Engine.playSound(5, 1);
                }
                else {
                    Engine.playSound(9, 1);
                }
            }
            // While chasing, the shot moves two table steps per tick until it has covered
            // chaseLimit. After that, moveCursor takes over. Leaving the screen at any point
            // resets the cursor.
            if (chasing) {
                int prevX = cursorX3;
                int prevY = cursorY3;
                if (!chaseDone) {
                    cursorX3 += dirDeltaX[directionIndex] << 1;
                    cursorY3 -= dirDeltaY[directionIndex] << 1;
                }
                if (cursorX3 < 0 || cursorX3 > screenWidth || cursorY3 < 0 || cursorY3 > screenHeight) {
                    resetCursor();
                }
                else if (!chaseDone) {
                    int dx = Math.abs(prevX - cursorX3);
                    int dy = Math.abs(prevY - cursorY3);
                    int dist = integerSqrt(dx * dx + dy * dy);
                    if ((chaseDistance += dist) >= chaseLimit) {
                        chaseDistance = 0;
                        chaseLimit = 0;
                        chaseDone = true;
                        // With bonusActive4 set, chasing stays on after the limit, so moveCursor
                        // keeps being called from the chase branch.
                        if (!bonusActive4) {
                            chasing = false;
                        }
                    }
                }
                else {
                    moveCursor();
                }
            }
            else {
                moveCursor();
            }
        }
        if (!effectsOn || allowExit) {
            if (currentTime > timers[3] + 1000L) {
                // Once per second, each bug's high-nibble countdown drops by one. A mark written
                // as 128 counts 8, 7 ... 1, and then the whole byte, mark included, is zeroed.
                for (int idx = 1; idx < bugCount; idx++) {
                    byte id = bugOrder[idx];
                    int delay;
                    if ((delay = (bugHealth[id] & 240) >> 4) > 0) {
                        if (--delay != 0) {
                            bugHealth[id] = (byte)(bugHealth[id] & -241);
                            bugHealth[id] = (byte)(bugHealth[id] | delay << 4);
                        }
                        else if (bugHealth[id] != 0) {
                            bugHealth[id] = 0;
                        }
                    }
                }
                timers[3] = currentTime + 1000L;
            }
            // Random marking runs only with more than 8 bugs, when bit 7 of entry 0 is set and its
            // delay in seconds has passed since timers[4].
            if (bugCount > 8) {
                if ((bugHealth[0] & 128) == 128) {
                    int keepGoing = 1;
                    int delay = bugHealth[0] & 127;
                    if (currentTime > timers[4] + delay * 1000L) {
                        int roll;
                        if ((roll = randomInRange(0, 10) > 4 ? 1 : 0) != 0) {
                            int count = 0;
                            for (int idx = 0; idx < bugCount; idx++) {
                                if ((bugHealth[bugOrder[idx]] & 15) != 0) {
                                    ++count;
                                }
                            }
                            // A new mark is added only while fewer than four entries carry one.
                            // Because bugCount exceeds 8, indices 1 to bugCount - 1 always include
                            // an unmarked bug for the retry loop to find.
                            if (count < 4) {
                                int pick = 0;
                                while (keepGoing != 0) {
                                    pick = randomInRange(1, bugCount - 1);
                                    if ((bugHealth[bugOrder[pick]] & 15) == 0) {
                                        keepGoing = 0;
                                    }
                                }
                                if (pick > 0) {
                                    int newType = randomInRange(gridMin, gridMax);
                                    if (optionToggle) {
                                        newType = debugCounter;
                                    }
                                    // Writes the mark into the low nibble, then sets the high
                                    // nibble to 8 (bit 7), which starts the eight-second
                                    // countdown.
                                    bugHealth[bugOrder[pick]] = (byte)(bugHealth[bugOrder[pick]] & -16);
                                    bugHealth[bugOrder[pick]] = (byte)(bugHealth[bugOrder[pick]] | newType);
                                    bugHealth[bugOrder[pick]] = (byte)(bugHealth[bugOrder[pick]] & -241);
                                    bugHealth[bugOrder[pick]] = (byte)(bugHealth[bugOrder[pick]] | 128);
                                }
                            }
                        }
                        // Entry 0 keeps its enable bit, and the next mark waits 5 seconds.
                        bugHealth[0] = (byte)(bugHealth[0] & -128);
                        bugHealth[0] = (byte)(bugHealth[0] | 5);
                        timers[3] = currentTime + 1000L;
                        timers[4] = currentTime;
                    }
                }
            }
            else {
                // At 8 bugs or fewer, every mark and countdown is cleared.
                for (int idx = 0; idx < bugCount; idx++) {
                    if ((bugHealth[bugOrder[idx]] & 15) != 0) {
                        bugHealth[bugOrder[idx]] = (byte)(bugHealth[bugOrder[idx]] & -16);
                        byte[] health = bugHealth;
                        byte id = bugOrder[idx];
                        health[id] = (byte)health[id];
                        bugHealth[bugOrder[idx]] = (byte)(bugHealth[bugOrder[idx]] & -241);
                        byte[] health2 = bugHealth;
                        byte id2 = bugOrder[idx];
                        health2[id2] = (byte)health2[id2];
                    }
                }
            }
            if (hudSprites[16] != null) {
                hudSprites[16].update();
            }
            int code = prevBonusType;
            int oldMode = prevMode;
            // Runs when the mode changed during this tick or is non-zero. Reaching timers[5]
            // forces mode 0, and that counts as a change even when the mode was already 0.
            if (prevMode != 0 || mode != 0) {
                int modeSnapshot = oldMode;
                int timeout = 0;
                int needMsg = 0;
                if (currentTime > timers[5]) {
                    mode = 0; // reset the mode once its timer expires
                    timeout = 1;
                }
                if (modeSnapshot != mode || timeout != 0) {
                    // Mode 6 sends every inline or destroy bug forward at fast speed.
                    if (mode == 6) {
                        for (int j = 0; j < bugCount; j++) {
                            byte id = bugOrder[j];
                            int st;
                            if ((st = bugFlags[id] & 8160) == 128 || st == 2048) {
                                bugFlags[id] &= ~7;
                                bugFlags[id] |= 2;
                                bugFlags[id] &= ~24;
                                bugFlags[id] |= 8; // DIRECTION_FORWARD
                            }
                        }
                        needMsg = 1;
                    }
                    else if (mode == 7) {
                        // Modes 7 and 8 split the line into groups at gaps over 40. sameType is
                        // set only at a gap, by comparing the bug after the gap with the one
                        // before it, and it carries to the rest of that group.
                        int sameType = 0;
                        int prev = 0;
                        for (int j = 0; j < bugCount; j++) {
                            byte id = bugOrder[j];
                            int st;
                            if ((st = bugFlags[id] & 8160) == 128 || st == 2048) {
                                if (j != prev && bugPositions[id] - bugPositions[bugOrder[prev]] > 40) {
                                    if ((bugFlags[id] & 0x3fe000) == (bugFlags[bugOrder[prev]] & 0x3fe000)) {
                                        sameType = 1;
                                    }
                                    else {
                                        sameType = 0;
                                    }
                                }
                                int moveCode;
                                int dirCode2;
                                // In mode 7, groups whose ends differ move forward with move code
                                // 4, shown as MOVE_STOP by the diagnostic print, while same-type
                                // groups run fast backward.
                                if (sameType == 0) {
                                    moveCode = 4;
                                    dirCode2 = 8;
                                }
                                else {
                                    moveCode = 2;
                                    dirCode2 = 16;
                                }
                                bugFlags[id] &= ~7;
                                bugFlags[id] |= moveCode;
                                bugFlags[id] &= ~24;
                                bugFlags[id] |= dirCode2;
                                prev = j;
                            }
                        }
                        needMsg = 1;
                    }
                    else if (mode == 8) {
                        int sameType = 0;
                        int prev = 0;
                        for (int j = 0; j < bugCount; j++) {
                            byte id = bugOrder[j];
                            int st;
                            if ((st = bugFlags[id] & 8160) == 128 || st == 2048) {
                                if (j != prev && bugPositions[id] - bugPositions[bugOrder[prev]] > 40) {
                                    if ((bugFlags[id] & 0x3fe000) == (bugFlags[bugOrder[prev]] & 0x3fe000)) {
                                        sameType = 1;
                                    }
                                    else {
                                        sameType = 0;
                                    }
                                }
                                int moveCode;
                                // In mode 8, everything moves backward: normal speed, or fast for
                                // groups whose ends match across a gap.
                                if (sameType == 0) {
                                    moveCode = 1;
                                }
                                else {
                                    moveCode = 2;
                                }
                                bugFlags[id] &= ~7;
                                bugFlags[id] |= moveCode;
                                bugFlags[id] &= ~24;
                                bugFlags[id] |= 16; // DIRECTION_BACKWARD
                                prev = j;
                            }
                        }
                        needMsg = 1;
                    }
                    else if (mode == 0) {
                        // Back in mode 0, a head that is not inline is set to normal forward.
                        // Groups follow the same gap rule, with same-type ends pulled back fast
                        // and differing ends given move code 4. The exit phase makes the starting
                        // speed fast.
                        int first = 1;
                        int moveCode = 1;
                        int dirCode2 = 8;
                        int anchor = 0;
                        for (int j = 0; j < bugCount; j++) {
                            byte id = bugOrder[j];
                            int st;
                            if ((st = bugFlags[id] & 8160) != 128 && st != 2048) {
                                if (j == 0) {
                                    bugFlags[id] &= ~7;
                                    bugFlags[id] |= 1;
                                    bugFlags[id] &= ~24;
                                    bugFlags[id] |= 8; // DIRECTION_FORWARD
                                }
                            }
                            else {
                                if (first != 0) {
                                    anchor = j;
                                    first = 0;
                                }
                                if (allowExit) {
                                    moveCode = 2;
                                }
                                if (j != anchor && bugPositions[bugOrder[j]] - bugPositions[bugOrder[anchor]] > 40) {
                                    if ((bugFlags[id] & 0x3fe000) == (bugFlags[bugOrder[anchor]] & 0x3fe000)) {
                                        dirCode2 = 16;
                                        moveCode = 2;
                                    }
                                    else {
                                        dirCode2 = 8;
                                        moveCode = 4;
                                    }
                                }
                                anchor = j;
                                bugFlags[id] &= ~7;
                                bugFlags[id] |= moveCode;
                                bugFlags[id] &= ~24;
                                bugFlags[id] |= dirCode2;
                            }
                        }
                        // Leaving mode 8 with only the head left refills it, because the spawn
                        // pass skips mode 8.
                        if (modeSnapshot == 8 && mode == 0 && bugCount == 1) {
                            insertPiece(64, pickWeighted(cursorCol, cursorRow)); // STATE_SPAWN
                        }
                    }
                }
                if (needMsg != 0) {
                    pushMessage(mode, -1);
                }
            }
            // Each 750 ms stage grows a square of side 45 times the stage around the blast centre.
            // At centre x 100, stage 1 covers 78 to 123 and stage 2 covers 55 to 145; the blast
            // ends after stage 2.
            if (blastActive && currentTime > timers[6] + 750L) {
                ++blastStage; // advance blast animation frame
                int cx = coords[blastIndex];
                int cy = coords[blastIndex + 1];
                int span = 45 * blastStage;
                int spanY = 45 * blastStage;
                int left = cx - (span >> 1);
                int top = cy - (spanY >> 1);
                // Starts at 1, so the head entry is never retyped by a blast.
                for (int j = 1; j < bugCount; j++) {
                    int px = coords[bugPositions[bugOrder[j]]];
                    int py = coords[bugPositions[bugOrder[j]] + 1];
                    int hgt = spanY;
                    int wid = span;
                    int t0 = top;
                    int l0 = left;
                    int py2 = py;
                    if (px >= l0 && px <= l0 + wid && py2 >= t0 && py2 <= t0 + hgt) {
                        bugFlags[bugOrder[j]] &= ~0x3fe000;
                        bugFlags[bugOrder[j]] |= blastType;
                    }
                }
                if (blastStage == 2) {
                    blastStage = 0;
                    blastIndex = 0;
                    blastActive = false;
                    if ((bugFlags[bugOrder[0]] & 8160) != 32) {
                        updateOccupiedMask();
                        clampRanks();
                    }
                }
                else {
                    timers[6] = currentTime;
                }
            }
            // Uses the bonus kind captured at tick start. Sprite 33 plays once and then holds
            // frame 1, while sprite 32 keeps looping. Any other kind clears bonusActive4.
            if (code != 0) {
                int bonusCode = code;
                if (bonusType == 13) {
                    hudSprites[27].update();
                }
                else if (bonusType == 9) {
                    hudSprites[26].update();
                }
                else if (bonusCode == 10 && bonusType == 10) {
                    if (hudSprites[33].getFrame() != 0) {
                        hudSprites[33].update();
                    }
                    else if (hudSprites[33].update()) {
                        hudSprites[33].setFrame(1);
                    }
                    hudSprites[32].update();
                }
                else {
                    bonusActive4 = false;
                }
            }
        }

        // The level-end animation drives slot 16 until sprite 17 reports done, and then the cursor
        // resets.
        if (endingLevel) {
            if (!hudSprites[17].update()) {
                setTrack(16, hudSprites[17]);
            }
            else {
                endingLevel = false;
                resetCursor();
            }
        }

        // While timers[2] is in the future, sprite 31 animates; afterwards the head is set back to
        // normal forward.
        if (bonusActive2) {
            if (currentTime < timers[2]) {
                hudSprites[31].update();
            }
            else {
                bugFlags[0] &= ~7;
                bugFlags[0] |= 1;
                bugFlags[0] &= ~24;
                bugFlags[0] |= 8; // DIRECTION_FORWARD
                bonusActive2 = false;
            }
        }

        if (updating) {
            // The round is cleared when the head is inline and every bug behind it is matched. The
            // head goes to the ignore state, and all shot, bonus and mode state is cleared.
            if (!allowExit && (bugFlags[0] & 8160) == 128) { // STATE_INLINE
                int allDone = 1;
                for (int j = 1; j < bugCount; j++) {
                    if ((bugFlags[bugOrder[j]] & 8160) != 256) { // not STATE_MATCHED
                        allDone = 0;
                        break;
                    }
                }
                if (allDone != 0) {
                    bugFlags[0] &= ~8160;
                    bugFlags[0] |= 512; // STATE_IGNORE
                    if (hudSprites[21] != null) {
                        hudSprites[21].setFrame(0);
                    }
                    for (int j = 5; j > 0; --j) {
                        // Copies the head's position into entries 94 to 98 of bugPositions, then
                        // moves entry 94 two positions further.
                        bugPositions[99 - j] = bugPositions[0];
                    }
                    bugPositions[94] = (short)(bugPositions[0] + 2);
                    result = true;
                    effectsOn = true;
                    resetCursor();
                    completeFlag = false;
                    playerX = bulletX[activeSlot];
                    playerY = bulletY[activeSlot];
                    bonusType = 0;
                    pendingCode = 0;
                    mode = 0;
                    bonusTicks = 0;
                    chasing = false;
                    bonusActive4 = false;
                    // Turns the time stored in timers[0] into the time elapsed since then.
                    timers[0] = currentTime - timers[0];
                    addProgress(0, true, false);
                    addProgress(0, false, true);
                    Engine.playSound(2, 1);
                }
            }
            else if ((bugFlags[0] & 8160) == 512 && hudSprites[21] != null) { // STATE_IGNORE
                hudSprites[21].update();
            }
            if (gameOver) {
                int startI = 0;
                if ((bugFlags[0] & 8160) != 128) { // not STATE_INLINE
                    ++startI;
                }
                int prevIdx = 0;
                // Rewrites bugs from the front as fast forward (10 is move 2 plus direction 8),
                // keeping their state, type and extra bits, up to the first gap wider than 40.
                for (int j = startI; j <= bugCount; j++) {
                    byte id = bugOrder[j];
                    int moveState2 = bugFlags[id] & 8160;
                    int typeBits2 = bugFlags[id] & 0x3fe000;
                    int extra2 = bugFlags[id] & 12582912;
                    bugFlags[id] = 10 | moveState2 | typeBits2 | extra2;
                    if (j != prevIdx && bugPositions[bugOrder[j]] - bugPositions[bugOrder[prevIdx]] > 40) {
                        break;
                    }
                    prevIdx = j;
                }
                completeFlag = false;
                Engine.playSound(3, 1);
            }
            else if (allowExit && !gameOver && bugCount == 1) {
                byte id;
                if (canPlace(id = bugOrder[0], 0)) {
                    clearSlot(id);
                    timers[0] = currentTime;
                }
                else if ((bugFlags[bugOrder[0]] & 8160) == 32) { // STATE_UNUSED
                    result = true;
                }
            }
        }
        else if (effectsOn && (bugFlags[0] & 8160) == 512 && hudSprites[21] != null) { // STATE_IGNORE
            hudSprites[21].update();
        }
        // bonusActive3 becomes true on the first updating tick in which the last bug's move code
        // is not 4, and nothing in this method sets it back.
        if (updating && !bonusActive3 && (bugFlags[bugOrder[bugCount - 1]] & 7) != 4) {
            bonusActive3 = true;
        }
        return result;
    }

}
