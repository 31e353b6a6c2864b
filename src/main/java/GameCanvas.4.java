/*
 * Runs the core logic of a game built around an ordered chain of cells placed along a path of
 * coordinates, a shot fired from a cursor, on-screen message cards and saved per-level results.
 * Each cell keeps packed flags, a path position and a health/kind byte in parallel arrays, reached
 * through bugOrder so the chain can be reordered by moving bytes only. moveCursor advances the
 * shot and either inserts a new cell or selects the one it hits. selectCell and alignCells feed
 * applyCell for bonuses and spaceCells for relayout. addProgress tracks the meter and streak
 * counters and calls saveState to record level flags, all through shared static state that nothing
 * here synchronizes.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Game canvas holding the core gameplay logic.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static final byte[] bannerStepsA = { 90, 90, 85, 55, 45, 35 };
    private static final byte[] dimTable = { 105, 105, 85, 55, 45, 35 };

    private static final short[] sineTable = { 0, 25, 49, 74, 97, 120, 142, 162,
            181, 197, 212, 225, 236, 244, 251, 254 };

    private static GameCanvas instance;
    public static MIDletBase midlet = null;

    public static DrawLayer font = null;
    public static DrawLayer menuLayer = null;
    public static DrawLayer gameLayer = null;
    public static DrawLayer overlayLayer = null;
    private long fpsWindowStart = 0;

    private long startTime = 0;

    private static int screenWidth;
    private static int screenHeight;

    private static boolean firstRun;

    /**
     * Message strings
     */
    public static String[] messages = null;

    /**
     * Together with levelIndex, selects the level's slot in savedCounts and bitmaskData, at six
     * levels per chapter.
     */
    private static int chapterIndex;

    private static int levelIndex;

    /**
     * Counts completed sets of the five collectible kinds 1 to 5.
     */
    private static int comboCount;

    /**
     * Doubles the meter gain per unit in addProgress.
     */
    private static boolean fastMode;

    public static boolean finished;

    public static String statusText;

    private static long currentTime;

    /**
     * Timestamps and timers, indexed by slot
     */
    private static long[] timers;

    private static GameSprite[] hudSprites;

    private static int[] coords;

    private static byte[] directionData;

    private static int baseLevel;

    /**
     * Packed cell flags: bits 0-2 lane, bits 3-4 spacing, bits 5-12 type, bits 13-21 colour, and
     * bits 22-23 a state the shot tests before it can hit.
     */
    private static int[] bugFlags = null;
    /**
     * Maps a chain position to a cell slot; position 0 is the chain head, and a shot hitting it
     * ends the level.
     */
    private static byte[] bugOrder = null;
    /**
     * Chain length; starting at 1 leaves only the head.
     */
    private static int bugCount = 1;

    /**
     * Per slot, an even index into coords where the cell's x,y pair starts.
     */
    private static short[] bugPositions = null;
    /**
     * Queued colours, stored shifted down 13 bits from the colour field.
     */
    private static short[] cursorDir = null;
    /**
     * Shot position in screen pixels, moved by moveCursor.
     */
    private static int cursorX3;
    private static int cursorY3;
    /**
     * Colour for the next inserted cell; the exact value 2097152 may get an index added to its low
     * bits, and 1048576 makes hits select instead of insert.
     */
    private static int targetFlags;

    private static int directionIndex;

    private static int offsetX;
    private static int offsetY;

    private static boolean aiPaused;

    /**
     * Per-direction x and y steps for the shot, indexed by directionIndex; moveCursor doubles
     * them.
     */
    private static final int[] dirDeltaX = { 0, 2, 3, 4, 5, 6, 7, 9, 10, 8, 7, 6,
            5, 4, 3, 1, 0, -2, -3, -4, -5, -6, -7, -9, -10, -8, -7, -6, -5, -4,
            -3, -1 };

    private static final int[] dirDeltaY = { 9, 10, 9, 8, 6, 5, 4, 1, 0, -1, -2, -3,
            -4, -6, -7, -8, -9, -10, -9, -8, -7, -6, -5, -2, 0, 0, 1, 2, 3, 4,
            7, 8 };

    private static int cursorCol;

    private static int cursorRow;

    private static boolean blinking;

    private static boolean bonusActive;

    private static int flashTimer;

    private static boolean endingLevel;

    /**
     * Progress meter from 0 to 100.
     */
    private static int cursorX;

    /**
     * Bitmask of collected kinds 1 to 5.
     */
    private static int cursorY;

    private static byte[] bugHealth = null;
    /**
     * Active kind 6 to 8, replaced only by an equal or higher kind unless forced.
     */
    private static int mode;
    private static int pendingCode;
    private static int bonusType;
    private static int bonusTicks;
    private static int bonusIndex;
    private static boolean bonusActive4;
    private static boolean chasing;

    private static int blastIndex;
    private static int blastStage;
    private static int blastType;
    private static boolean blastActive;

    /**
     * Up to three message names shown at once; a null entry marks a free slot.
     */
    private static String[] cardNames;
    private static short[] layoutCoords;

    /**
     * Per message slot, matching the three cardNames entries.
     */
    private static long[] popupTimes;
    private static boolean[] popupDone;

    /**
     * Four result bits per level, two levels per byte.
     */
    private static byte[] bitmaskData;

    /**
     * Two saved values per level: a time in seconds, then a score.
     */
    private static int[] savedCounts;

    /**
     * Rows 0 and 1 hold score; rows 2 to 8 hold streak counters for primary and secondary
     * progress.
     */
    private static int[] blinkTimers;

    public DrawLayer hud = null;

    /**
     * When set, applyCell zeroes its bonus, pending and mode results.
     */
    private static boolean drawMode = false;

    public static byte[] dataBuffer = new byte[20];

    private static boolean applyCell(int cellIndex, boolean force,
            boolean propagate) {
        boolean changed = false;
        int kind;
        // Chain position 0 is never processed; the kind is the low four bits of the health byte,
        // and zero means nothing to apply.
        if (cellIndex > 0 && cellIndex < bugCount
                && (kind = bugHealth[bugOrder[cellIndex]] & 0xF) > 0) {
            // Kinds 1 to 5 each set one bit of cursorY; collecting all five (0x1F) counts one
            // combo, clears the mask and queues message 112. Example: kinds 1 to 4 give 0x0F, and
            // kind 5 then makes 0x1F.
            if (kind > 0 && kind < 6) {
                cursorY |= 1 << (kind - 1);
                if (cursorY == 0x1F) {
                    comboCount++;
                    cursorY = 0;
                    pushMessage(0, 112);
                }
            } else if (kind >= 6 && kind <= 8) {
                // Kind 6 sets a 500 ms deadline in timers slot 5; kinds 7 and 8 set a 2000 ms one.
                if (force || kind >= mode) {
                    mode = kind;
                    if (kind > 6) {
                        timers[5] = currentTime + 2000;
                    } else {
                        timers[5] = currentTime + 500;
                    }
                    changed = true;
                }
            } else if (kind < 11 || kind > 12) {
                if (force || kind >= bonusType) {
                    boolean replace = true;
                    // Leaving bonus 9 or 13 for another kind rerolls any queued cursorDir colour
                    // it left; a repeat of the same bonus leaves cursorDir untouched.
                    if (bonusType == 9) {
                        if (kind == 9) {
                            replace = false;
                        } else {
                            for (int slot = 0; slot < 3; ++slot) {
                                int cellType;
                                // cursorDir stores colours shifted down 13 bits, so 256 << 13
                                // gives 2097152, the colour bonus 9 places in slot 0.
                                if ((cellType = (cursorDir[slot] << 13)
                                        & 0x3FE000) == 2097152) {
                                    int picked;
                                    // pickWeighted returns a colour in field position, so it is
                                    // shifted back down by 13 before storing.
                                    short value = (short) ((picked = pickWeighted(
                                            cursorCol, cursorRow)) >> 13);
                                    cursorDir[slot] = value;
                                }
                            }
                        }
                    } else if (bonusType == 13) {
                        if (kind == 13) {
                            replace = false;
                        } else {
                            for (int slot = 0; slot < 3; ++slot) {
                                int cellType;
                                // Same test for bonus 13, whose colour 128 << 13 is 1048576.
                                if ((cellType = (cursorDir[slot] << 13)
                                        & 0x3FE000) == 1048576) {
                                    int picked;
                                    short value = (short) ((picked = pickWeighted(
                                            cursorCol, cursorRow)) >> 13);
                                    cursorDir[slot] = value;
                                }
                            }
                        }
                    }

                    bonusType = kind;
                    if (kind == 9) {
                        // Bonus 9 lasts three ticks and loads colour 256 into the first queued
                        // slot unless bonus 9 was already active.
                        bonusTicks = 3;
                        if (replace) {
                            cursorDir[0] = 256;
                        }
                    } else if (bonusType == 13) {
                        bonusTicks = 1;
                        if (replace) {
                            cursorDir[0] = 128;
                        }
                    } else if (bonusType == 10) {
                        // Bonus 10 records the cell's path position and starts the chase state
                        // with sprite 33 reset to its first frame.
                        bonusTicks = 3;
                        bonusIndex = bugPositions[bugOrder[cellIndex]];
                        bonusActive4 = true;
                        chasing = true;
                        hudSprites[33].setFrame(0);
                    }

                    changed = true;
                    // With messageId -1, pushMessage maps the code to name index 102 + code - 6,
                    // so kind 9 shows message 105.
                    pushMessage(bonusType, -1);
                }
            } else if (force) {
                if (kind == 11) {
                    // Kind 11 arms a blast at the cell's position and colour, with the stage count
                    // at zero and timers slot 6 at now.
                    blastIndex = bugPositions[bugOrder[cellIndex]];
                    blastStage = 0;
                    timers[6] = currentTime;
                    blastType = bugFlags[bugOrder[cellIndex]] & 0x3FE000;
                    blastActive = true;
                    pendingCode = kind;
                    changed = true;
                } else if (kind == 12) {
                    // Kind 12 spreads the cell's colour outward: each loop skips neighbours
                    // already sharing it, then recolours the first differing neighbour and the one
                    // beyond it, whatever its colour.
                    int mask = bugFlags[bugOrder[cellIndex]] & 0x3FE000;
                    int remaining = 2;
                    int same = 0;

                    for (int next = cellIndex + 1; next < bugCount; ++next) {
                        int other;
                        if ((other = bugFlags[bugOrder[next]] & 0x3FE000) != mask
                                || same != 0) {
                            bugFlags[bugOrder[next]] &= ~0x3FE000;
                            bugFlags[bugOrder[next]] |= mask;

                            --remaining;
                            same = 1;

                            if (remaining == 0) {
                                break;
                            }
                        }
                    }

                    remaining = 2;
                    same = 0;

                    // The backward scan stops before position 0. With propagate set, each
                    // recoloured cell is also switched to type 256 and applied with propagate off,
                    // so recursion goes only one level deep.
                    for (int prev = cellIndex - 1; prev > 0; --prev) {
                        int other;
                        if ((other = bugFlags[bugOrder[prev]] & 0x3FE000) != mask
                                || same != 0) {
                            bugFlags[bugOrder[prev]] &= ~0x3FE000;
                            bugFlags[bugOrder[prev]] |= mask;
                            if (propagate) {
                                bugFlags[bugOrder[prev]] &= -8161;
                                bugFlags[bugOrder[prev]] |= 256;
                                applyCell(prev, true, false);
                                addPending(bugOrder[prev]);
                            }

                            --remaining;
                            same = 1;

                            if (remaining == 0) {
                                break;
                            }
                        }
                    }

                    pendingCode = kind;
                    changed = true;
                }

                if (changed) {
                    pushMessage(pendingCode, -1);
                }
            }

            bugHealth[cellIndex] = 0;
        }

        // In drawMode every other change above is kept, but bonusType, pendingCode and mode are
        // zeroed and the call always reports no change.
        if (drawMode) {
            bonusType = 0;
            pendingCode = 0;
            mode = 0;
            changed = false;
        }

        return changed;
    }

    /**
     * Up to three messages show at once; when every slot holds a name, the new message is dropped.
     * A new card starts at the right screen edge with its timer and done flag cleared.
     */
    private static void pushMessage(int code, int messageId) {
        int freeSlot = -1;

        for (int slot = 0; slot < 3; ++slot) {
            if (cardNames[slot] == null) {
                freeSlot = slot;
                break;
            }
        }

        int target = freeSlot;
        if (freeSlot > -1) {
            int nameIndex;

            if (messageId == -1 && code > 0) {
                nameIndex = 102 + (code - 6);
            } else {
                nameIndex = messageId;
            }

            cardNames[target] = messages[nameIndex];
            layoutCoords[target] = (short) screenWidth;
            popupTimes[target] = 0;
            popupDone[target] = false;
        }
    }

    // The direction flag is not used; the search always runs forward.
    private static int findNextMarker(int index, boolean forward) {
        // Returns the chain position of the first later cell whose type bits equal 128, or -1 when
        // none follows.
        int scan;
        int cellFlags;
        byte cell;
        for (scan = index + 1; scan < bugCount; ++scan) {
            cell = bugOrder[scan];
            if ((cellFlags = bugFlags[cell] & 0x1FE0) == 128) {
                return scan;
            }
        }

        return -1;
    }

    /**
     * Finds the nearest chain position in the given direction whose type bits equal 128 or the
     * given kind, or -1; the backward scan never returns position 0.
     */
    private static int findMarker(int index, int kind, boolean forward) {
        int scan;
        int cellFlags;
        byte cell;

        if (forward) {
            for (scan = index + 1; scan < bugCount; ++scan) {
                cell = bugOrder[scan];
                if ((cellFlags = bugFlags[cell] & 0x1FE0) == 128
                        || cellFlags == kind) {
                    return scan;
                }
            }
        } else {
            for (scan = index - 1; scan > 0; --scan) {
                cell = bugOrder[scan];
                if ((cellFlags = bugFlags[cell] & 0x1FE0) == 128
                        || cellFlags == kind) {
                    return scan;
                }
            }
        }

        return -1;
    }

    /**
     * Marks the cell at the given index as cleared, applies its bonus and
     * re-spaces the cells after the previous marker.
     *
     * @param index cell index
     */
    private static void selectCell(int index) {
        int previous = findMarker(index, 2048, false);

        // -8161 is ~0x1FE0, so the type field is replaced with 256.
        bugFlags[bugOrder[index]] &= -8161;
        bugFlags[bugOrder[index]] |= 256;

        applyCell(index, true, false);
        addPending(bugOrder[index]);

        // Lane and spacing are recomputed around the marker behind the cell rather than the cell
        // itself.
        spaceCells(previous);

        // The occupied mask and rank limits are refreshed only while the head cell's type is not
        // 32.
        if ((bugFlags[bugOrder[0]] & 0x1FE0) != 32) {
            updateOccupiedMask();
            clampRanks();
        }
    }

    /**
     * Keeps the cell at first at least 36 path units ahead of the cell at second, moving it to
     * exactly second + 36 and returning true when it had to move. Example: positions 50 and 30
     * differ by 20, so first moves to 66.
     */
    private static boolean alignCells(int first, int second) {
        boolean changed = false;

        byte cellA = bugOrder[first];
        byte cellB = bugOrder[second];

        if (bugPositions[cellA] - bugPositions[cellB] < 36) {
            bugPositions[cellA] = (short) (bugPositions[cellB] + 36);

            int typeA = bugFlags[cellA] & 0x1FE0;
            int typeB = bugFlags[cellB] & 0x1FE0;

            // Cells of type 256 are only moved; otherwise a colour run collapses, with its result
            // passed to addProgress as the amount, or the cell adopts the other cell's lane and
            // spacing.
            if (typeA != 256 && typeB != 256) {
                int laneA = bugFlags[cellA] & 7;
                int laneB = bugFlags[cellB] & 7;

                int dirA = bugFlags[cellA] & 7;
                int dirB = bugFlags[cellB] & 7;

                if (laneA != laneB || dirA != dirB) {
                    int colour = bugFlags[cellA] & 0x3FE000;

                    if (hasRun(first, colour)) {
                        int hit;
                        addProgress(
                                hit = collapseMatches(first, colour),
                                false, true);
                        Engine.playEffect(7, 1);
                    } else {
                        // -8 and -25 are ~7 and ~0x18, so the lane bits and then the spacing bits
                        // are copied from the cell behind.
                        bugFlags[cellA] &= -8;
                        bugFlags[cellA] |= bugFlags[cellB] & 7;
                        bugFlags[cellA] &= -25;
                        bugFlags[cellA] |= bugFlags[cellB] & 24;
                        if (dirA != dirB) {
                            boolean shouldAct = true;
                            int found;

                            // addProgress with amount 0 ends the secondary streak; it is skipped
                            // when the next marker ahead has this cell's colour.
                            if ((found = findNextMarker(first, true)) > 0
                                    && (bugFlags[cellA] & 0x3FE000) == (bugFlags[bugOrder[found]] & 0x3FE000)) {
                                shouldAct = false;
                            }

                            if (shouldAct) {
                                addProgress(0, false, true);
                            }
                        }
                    }
                }
            }
            changed = true;
        }

        return changed;
    }

    /**
     * When the gap behind the cell to the previous marker, or ahead to the next marker, exceeds 40
     * path units, every cell from there to the chain's end gets lane 4 and spacing 8, or 2 and 16
     * while the colours on both sides of the gap match.
     */
    private static void spaceCells(int index) {
        int previous = findMarker(index, 2048, false);
        int next = findMarker(index, 2048, true);
        int colour = bugFlags[bugOrder[index]] & 0x3FE000;
        short pos = bugPositions[bugOrder[index]];
        if (previous != -1 && pos - bugPositions[bugOrder[previous]] > 40) {
            int blocker;
            // findMarker also stops at type 128, so the second test confirms that a type-4096 cell
            // lies behind; then nothing is respaced, including the forward gap.
            if ((blocker = findMarker(index, 4096, false)) != -1
                    && (bugFlags[bugOrder[blocker]] & 0x1FE0) == 4096) {
                return;
            }

            int otherColour = bugFlags[bugOrder[previous]] & 0x3FE000;

            int anchor = index;
            int lane = 4;
            int spacing = 8;
            boolean paired = false;
            if (colour == otherColour) {
                lane = 2;
                spacing = 16;
                paired = true;
            }

            int scan = index;
            for (; scan < bugCount; ++scan) {
                // Paired mode ends at the first cell more than 40 units past the one scanned
                // before it. Example: positions 100, 120, 170 keep 2 and 16 for 100 and 120, then
                // 170 - 120 = 50 switches to 4 and 8 for the rest.
                if (paired) {
                    if (scan != anchor
                            && bugPositions[bugOrder[scan]]
                                    - bugPositions[bugOrder[anchor]] > 40) {
                        lane = 4;
                        spacing = 8;
                        paired = false;
                    }

                    anchor = scan;
                }

                bugFlags[bugOrder[scan]] &= -8;
                bugFlags[bugOrder[scan]] |= lane;
                bugFlags[bugOrder[scan]] &= -25;
                bugFlags[bugOrder[scan]] |= spacing;
            }
        }

        // The forward gap is handled the same way from the next marker, so cells past it may be
        // rewritten a second time.
        if (next != -1 && bugPositions[bugOrder[next]] - pos > 40) {
            int otherColour = bugFlags[bugOrder[next]] & 0x3FE000;

            int anchor = next;
            int lane = 4;
            int spacing = 8;
            boolean paired = false;
            if (colour == otherColour) {
                lane = 2;
                spacing = 16;
                paired = true;
            }

            int scan = next;
            for (; scan < bugCount; ++scan) {
                if (paired) {
                    if (scan != anchor
                            && bugPositions[bugOrder[scan]]
                                    - bugPositions[bugOrder[anchor]] > 40) {
                        lane = 4;
                        spacing = 8;
                        paired = false;
                    }

                    anchor = scan;
                }

                bugFlags[bugOrder[scan]] &= -8;
                bugFlags[bugOrder[scan]] |= lane;
                bugFlags[bugOrder[scan]] &= -25;
                bugFlags[bugOrder[scan]] |= spacing;
            }
        }
    }

    /**
     * Advances the shot by twice the current direction's step, with y subtracted so positive table
     * values move it up the screen. Leaving the screen resets it; otherwise the first qualifying
     * chain cell within 20 pixels is hit.
     */
    private static void moveCursor() {
        cursorX3 += dirDeltaX[directionIndex] << 1;
        cursorY3 -= dirDeltaY[directionIndex] << 1;

        if (cursorX3 < 0 || cursorX3 > screenWidth || cursorY3 < 0
                || cursorY3 > screenHeight) {
            resetCursor();
        } else {
            int idx = 0;
            int hitIndex;
            while (true) {
                if (idx < bugCount) {
                    byte cell = bugOrder[idx];
                    // Only cells whose bits 22-23 equal 0x400000 and whose type is 128 or 2048 can
                    // be hit.
                    if ((bugFlags[cell] & 0xC00000) != 4194304
                            || (bugFlags[cell] & 0x1FE0) != 128 && (bugFlags[cell] & 0x1FE0) != 2048) {
                        ++idx;
                        continue;
                    }
                    // A blocked cell stops the search without a hit.
                    if ((bugFlags[cell] & 0x1FE0) != 2048
                            || bonusType != 13 || blinking) {
                        int pos = bugPositions[cell];
                        int px = coords[pos];
                        int py = coords[++pos];

                        // Squared distance avoids a square root: dx 12 and dy 15 give 144 + 225 =
                        // 369, under 400, so that is a hit.
                        int dx = Math.abs(cursorX3 - px);
                        int dy = Math.abs(cursorY3 - py);
                        if (dx * dx + dy * dy < 400) {
                            hitIndex = idx;
                            break;
                        }
                        ++idx;
                        continue;
                    }
                }
                hitIndex = -1;
                break;
            }

            int hit = hitIndex;
            if (hitIndex >= 0) {
                // Hitting position 0 ends the level; any other hit inserts a new cell, unless
                // targetFlags is exactly 1048576, which selects the hit cell instead.
                if (hit != 0) {
                    if (targetFlags != 1048576) {
                        byte cell = bugOrder[hit];
                        int pos;
                        int slot;
                        // Path positions index x,y pairs in coords, so pos >> 1 is a point number;
                        // subtracting baseLevel gives the directionData slot, clamped to 0.
                        if ((slot = ((pos = bugPositions[cell]) >> 1)
                                - baseLevel) < 0) {
                            slot = 0;
                        }

                        byte dirByte = directionData[slot];
                        int px = coords[pos];
                        int py = coords[++pos];

                        int angle;
                        // Angles other than 4 and 12 are mirrored as 24 - angle, so 6 becomes 18.
                        if ((angle = computeAngle(px - cursorX3, py - cursorY3) >> 1) != 4
                                && angle != 12) {
                            angle = 16 - (angle - 4) + 4;
                        }

                        int rel;
                        int low;
                        int flag;
                        // When the relative angle's low four bits fall in 4 to 11, flag is 0 and
                        // the insertion point moves one past the hit cell.
                        if ((flag = (low = (rel = angle - (dirByte + 4)) & 0xF)
                                >= 4 && low <= 11 ? 0 : 1) == 0) {
                            ++hit;
                        }

                        // When targetFlags is exactly 2097152, the insertion position is added to
                        // it.
                        if (targetFlags == 2097152) {
                            targetFlags += hit;
                        }

                        int side = flag;
                        int at = hit;
                        int freeSlot;
                        // findFreeSlot must return a slot above 0; otherwise no cell is inserted,
                        // but the AI still pauses.
                        if ((freeSlot = findFreeSlot()) > 0) {
                            int flagsNew = bugFlags[bugOrder[at]];
                            short posNew = bugPositions[bugOrder[at]];
                            int prevMarker = findMarker(at, 2048, false);
                            boolean fromPrev = false;
                            if (at < bugCount) {
                                // Order entries from at upward shift one place, writing
                                // bugOrder[bugCount], so the array needs room past the current
                                // count.
                                for (int shift = bugCount; shift > at; --shift) {
                                    bugOrder[shift] = bugOrder[shift - 1];
                                }
                            } else {
                                // Appending at the end builds the cell from the previous marker:
                                // its flags with the target colour and a position 36 beyond it.
                                int base = bugFlags[bugOrder[prevMarker]];
                                if ((targetFlags & 0x3FE000) != 2097152) {
                                    base = base & ~0x3FE000
                                            | targetFlags & 0x3FE000;
                                }
                                flagsNew = base & ~0x1FE0 | 0x1000;

                                short prevPos = bugPositions[bugOrder[prevMarker]];
                                posNew = (short) (prevPos + 36);
                                fromPrev = true;
                            }

                            // When inserting before the hit cell, the new position is pulled back
                            // to previous marker + 36 if the gap exceeds 40.
                            if (side == 0 && prevMarker > 0) {
                                if (posNew - bugPositions[bugOrder[prevMarker]] > 40) {
                                    short prevPos = bugPositions[bugOrder[prevMarker]];
                                    posNew = (short) (prevPos + 36);
                                }

                                if ((targetFlags & 0x3FE000) == 2097152) {
                                    targetFlags = 2097152;
                                    targetFlags = 2097152 + prevMarker;
                                }
                            }

                            if ((targetFlags & 0x3FE000) != 2097152) {
                                flagsNew = flagsNew & ~0x3FE000
                                        | targetFlags & 0x3FE000;
                            }

                            // Every inserted cell gets type 0x1000 (4096), the type spaceCells
                            // treats as a blocker.
                            int newFlags = flagsNew & ~0x1FE0 | 0x1000;

                            bugOrder[at] = (byte) freeSlot;
                            bugFlags[freeSlot] = newFlags;
                            bugPositions[freeSlot] = posNew;

                            int ex;
                            int ey;

                            // With spacing bits 8, the entry point comes from the new cell's own
                            // position, or from 40 coords entries past the previous marker when
                            // appended; otherwise it comes from the previous marker.
                            if ((newFlags & 0x18) == 8) {
                                if (!fromPrev) {
                                    ex = coords[bugPositions[freeSlot]];
                                    ey = coords[bugPositions[freeSlot] + 1];
                                } else {
                                    ex = coords[bugPositions[bugOrder[prevMarker]] + 40];
                                    ey = coords[bugPositions[bugOrder[prevMarker]]
                                            + 40 + 1];
                                }
                            } else {
                                ex = coords[bugPositions[bugOrder[prevMarker]]];
                                ey = coords[bugPositions[bugOrder[prevMarker]] + 1];
                            }

                            // offsetX and offsetY hold half the distance from the shot to that
                            // entry point.
                            offsetX = (ex - cursorX3) / 2;
                            offsetY = (ey - cursorY3) / 2;

                            ++bugCount;
                        }

                        aiPaused = true;
                    } else {
                        selectCell(hit);
                        spaceCells(hit);
                    }
                } else {
                    // A bare 2097152 target takes the colour of chain cell 1.
                    if ((targetFlags & 0x3FE000) == 2097152) {
                        targetFlags = bugFlags[bugOrder[1]] & 0x3FE000;
                    }

                    int slotSize = sizeSlot(targetFlags);
                    hudSprites[17].setFrame(slotSize - 1);
                    setTrack(16, hudSprites[17]);

                    endingLevel = true;
                    Engine.playEffect(8, 1);
                }

                // Every hit ends the secondary streak through a zero amount.
                addProgress(0, false, true);
            }
        }
    }

    /**
     * Adds amount to the 0-100 meter in cursorX at 5 per unit, or 10 in fastMode, clamped at 100.
     * Filling it starts blinking, sets flashTimer from baseLevel and randomly turns type-128 cells
     * from position 3 on into type 2048.
     */
    private static void addProgress(int amount, boolean primary,
            boolean secondary) {
        int rowA = 0;
        int rowB = 0;
        int rowC = 0;
        int rowD = 0;
        int limit = 0;
        if (cursorX < 100 && amount > 0) {
            if (!fastMode) {
                cursorX += amount * 5;
            } else {
                cursorX += amount * 10;
            }

            if (cursorX >= 100) {
                cursorX = 100;
                updateHead(64);

                // The chain is split into fifths, and later fifths pass on a wider roll threshold:
                // n/4, n/3, n/2, then 2n/3. Example: 20 cells give band 4, so rank 6 needs a roll
                // under 6. A rank exactly on a band edge fails the strict tests and uses the last
                // branch.
                int band = bugCount / 5;

                flashTimer = baseLevel;
                blinking = true;
                bonusActive = false;

                for (int scan = 3; scan < bugCount; ++scan) {
                    int roll = randomInRange(0, bugCount);
                    // rank reduces to scan itself.
                    int rank = bugCount - (bugCount - scan);
                    boolean pick = false;
                    int cellFlags;

                    if (rank < band) {
                        if (roll < (bugCount >> 2)) {
                            pick = true;
                        }
                    } else if (rank > band && rank < (band << 1)) {
                        if (roll < bugCount / 3) {
                            pick = true;
                        }
                    } else if (rank > (band << 1)
                            && rank < (band << 1) + band) {
                        if (roll < (bugCount >> 1)) {
                            pick = true;
                        }
                    } else if (rank > (band << 1) + band
                            && rank < (band << 2)) {
                        if (roll < (bugCount / 3 << 1)) {
                            pick = true;
                        }
                    } else if (roll < (bugCount >> 1) + (bugCount << 1)) {
                        pick = true;
                    }

                    if (pick
                            && (cellFlags = bugFlags[bugOrder[scan]] & 0x1FE0) == 128) {
                        bugFlags[bugOrder[scan]] &= -8161;
                        bugFlags[bugOrder[scan]] |= 2048;
                    }
                }

                Engine.stopEffects();
                Engine.playEffect(4, 1);
            }
        }

        // Primary progress uses streak rows 2, 3 and 6, timer 7 and a limit of 5, and sets row 4
        // to 1 if it was 0; secondary uses rows 4, 5 and 7, timer 8 and a limit of 3. With
        // neither, every row is 0.
        if (primary) {
            rowA = 2;
            rowB = 3;
            rowC = 6;
            rowD = 7;
            limit = 5;
            if (blinkTimers[4] == 0) {
                blinkTimers[4] = 1;
            }
        } else if (secondary) {
            rowA = 4;
            rowB = 5;
            rowC = 7;
            rowD = 8;
            limit = 3;
        }

        // A positive amount extends the current streak and stamps its time; zero ends it, keeps
        // the best in rowB, and records a save when the best reaches the limit.
        if (amount > 0) {
            ++blinkTimers[rowA];
            blinkTimers[rowC] = blinkTimers[rowA];
            timers[rowD] = currentTime;
        } else {
            if (blinkTimers[rowA] > blinkTimers[rowB]) {
                blinkTimers[rowB] = blinkTimers[rowA];
            }

            if (blinkTimers[rowB] >= limit) {
                saveState(false, false, primary, secondary);
            }
            blinkTimers[rowA] = 0;
        }

        // Score adds 20 per step of the primary streak beyond 2, and the gain is counted twice.
        // Example: amount 3 with a streak of 4 gives gain 30 and total 70, adding 100 to rows 0
        // and 1.
        int gain = amount * 10;
        int total = gain;
        if (blinkTimers[2] - 2 > 0) {
            total = gain + (blinkTimers[2] - 2) * 20;
        }

        blinkTimers[1] += gain + total;
        blinkTimers[0] += gain + total;
    }

    /**
     * Records up to four result bits for the current level: bit 0 when the elapsed seconds in
     * timers[0] are within the saved time, bit 1 when score row 1 reaches the saved score, and
     * bits 2 and 3 from the flags. Bits are ORed in and never cleared here.
     */
    private static void saveState(boolean checkTime, boolean checkCount,
            boolean flagA, boolean flagB) {
        int flags = 0;
        int pairIndex;
        // + binds tighter than <<, so pairIndex is twice the level number counted across chapters
        // of six. Each level owns two savedCounts entries and half a byte. Example: chapter 1,
        // level 3 gives pair 18 and byte 4, upper nibble.
        int byteIndex = (pairIndex = chapterIndex * 6 + levelIndex << 1) >> 2;

        if (checkTime) {
            int saved = savedCounts[pairIndex];
            int elapsed;
            if ((elapsed = (int) (timers[0] / 1000)) <= saved) {
                flags = 1;
            }
        }

        if (checkCount) {
            int saved = savedCounts[pairIndex + 1];
            int count;
            if ((count = blinkTimers[1]) >= saved) {
                flags |= 2;
            }
        }

        if (flagA) {
            flags |= 4;
        }

        if (flagB) {
            flags |= 8;
        }

        // Odd levels use the upper nibble of the shared byte.
        if ((levelIndex & 1) == 1) {
            int shifted;
            // Masking with 240 drops any bit shifted past the nibble.
            flags = (shifted = flags << 4) & 240;
        }

        bitmaskData[byteIndex] |= flags;
    }

}
