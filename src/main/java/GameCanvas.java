/*
 * Keeps the game's state in static fields on a single Canvas, and handles loading, unloading and
 * saving around that state. Every resource is read from the JAR through canvasClass: images come
 * through Image.createImage, sprites and number tables from small binary files, and text from a
 * language file that is split into messages. Each of the five scenes, numbered 0 to 4, owns one
 * Image array and one Sprite array; allocateImages fills a scene's images, and unloadImages,
 * unloadSprites and unloadAll release them. setState moves between numbered states and treats the
 * pause state 5 specially, so leaving it can trigger unloadAll. A save record is five ints, then a
 * short length, then a byte block, and loadState reads it back in that same order.
 *
 * Holds the game's shared state in static fields behind a full-screen canvas, loads resources from
 * packed tables, and prepares each level. `initialize` must run first, and the midlet field must
 * be set beforehand, because it reads application properties and allocates the item arrays.
 * Resource loading goes in a fixed order: `loadFileNames` fills the name list that `loadSpriteSet`
 * indexes, and `loadFurniture` decodes the current level's record into slot-3 images and parallel
 * furniture arrays. `parseLevelData` then turns the `coords` array into object arrays, start points
 * and pair indices. `startLevel` reads those results along with `hudSprites`, `timers`,
 * `scoreCounters` and the `initBuffers` arrays, so all of them must be loaded before it runs.
 * `sineOf` gives integer trigonometry on a 64-step circle.
 *
 * Runs the rules for a queue of up to 100 pieces, plus small integer helpers for angles, square
 * roots, random ranges and m:ss strings. bugOrder lists slot numbers in queue order, and each
 * slot's state sits in the parallel arrays bugFlags, bugPositions, bugHealth and heights2. New
 * pieces enter directly behind the head, moveAlongPath moves them along the coords path, and runs
 * of one size are collapsed into a 16-entry pending grid. Flag words pack a type field (mask
 * 0x1FE0), a size field (mask 0x3FE000) and zone bits (0xC00000, plus 0x1000000). All state is
 * static, and the arrays must be allocated before resetState fills them. After a collapse,
 * updateOccupiedMask and clampRanks refresh colorMask and shotQueue.
 *
 * Runs the core logic of a game built around an ordered chain of cells placed along a path of
 * coordinates, a shot fired from a cursor, on-screen message cards and saved per-level results.
 * Each cell keeps packed flags, a path position and a health/kind byte in parallel arrays, reached
 * through bugOrder so the chain can be reordered by moving bytes only. moveShot advances the
 * shot and either inserts a new cell or selects the one it hits. selectCell and alignCells feed
 * applyCell for bonuses and spaceCells for relayout. addProgress tracks the meter and streak
 * counters and calls finishLevel to record level flags, all through shared static state that nothing
 * here synchronizes.
 *
 * Renders one game frame onto an MIDP Graphics from shared static state. drawField paints, in
 * order: a background image, the first pass of overlay images, level objects, bug shadows and bug
 * sprites, bonus markers, cursor and queue previews, the player, and a 16-slot grid. It then adds
 * the second overlay pass, text rows, timed multiplier messages, the top HUD bar and an optional
 * level summary box. All data lives in static arrays filled elsewhere: positions are even indices
 * into coords, which holds x,y pairs, and bit fields in bugFlags choose the sprite each bug uses.
 * drawPopups is called from drawField twice, once for sprite popups and once for text labels, and
 * draw order sets layering because later calls paint over earlier ones.
 *
 * Draws every game screen onto an MIDP Canvas from static state that other code fills in: the
 * current state and subState, loaded images and sprites, layout coordinates and packed progress
 * bits. drawScreen switches on state and draws one screen. Most branches draw nothing until
 * subState is 1 and the needed arrays are non-null. drawBoard puts a results panel over drawField,
 * and its contents come from the records in sceneData. paint draws nothing while paused; otherwise
 * it calls MenuManager.paint and then stacks optional debug text lines from the top-left corner using
 * the hud font.
 *
 * Runs a mobile game on a Canvas. Key presses and releases are recorded as bit flags in keyStates for
 * later polling, and dispatchKey sends them to handleKeyEvent, which acts according to the current
 * state and subState. Hiding the canvas, resizing it and clock notifications stop, restart or
 * shift the MenuManager and the timers array, so that countdowns do not run while the game is paused.
 * advanceLoading is called once per step with subState at 0, 1 and then 2, and it builds a
 * background lit around the level path. updateWheel, spinWheel and processTrail advance the wheel
 * and trail animations, working on shared static fields.
 *
 * Runs the game's screen flow as a static state machine. updateState switches on state, and within
 * each state subState 0 loads sprite sets and sets slide-in targets, 1 animates once per tick, and
 * 2 releases resources and calls setState for the next screen. run is the thread body: it stamps
 * currentTime, calls MenuManager.tick, keeps only bit 0 of each key state in keyStates,
 * repaints, and pads each frame to 76 ms. Nearly all fields are static and shared between
 * updateState, the drawing code and MenuManager, so the order of loads, unloads and setState
 * calls matters.
 *
 * Advances a chain of bugs along a path of screen points by one tick, together with the shot,
 * bonus, blast and ending effects that act on that chain. All of this state sits in static arrays
 * shared across the class. Each bug is a byte id listed in bugOrder, and its flags word packs
 * move, direction, state and type fields. Its position is an even index into the coords table of
 * x,y pairs. updateBugs walks the line in order and dispatches on each bug's state field. It then
 * runs timed passes (blinking marker, spawning, mode changes, health countdowns, blasts, firing)
 * that rewrite the same arrays, and returns true when the round's chain reaches an end condition.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: loads and unloads resources, keeps the game state and saves progress.
 *
 * Game canvas holding the core gameplay logic.
 *
 * All drawing state is static, so every instance shares it; hud is the only instance field.
 */
public final class GameCanvas extends Canvas implements Runnable {


    /**
     * `initialize` sets `languageFile` to the first entry, so "en" is the default.
     */
    public static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};

    private static final int[] FRAME_TABLE = new int[]{0x05, 0x06, 0x08, 0x0B, 0x0D, 0x0E, 0x04,
                                                       0x07, 0x08, 0x0B, 0x0C, 0x0E, 0x01, 0x03,
                                                       0x09, 0x0A, 0x0C, 0x0E, 0x01, 0x03, 0x04,
                                                       0x05, 0x07, 0x0C, 0x01, 0x06, 0x08, 0x09,
                                                       0x0A, 0x0B, 0x03, 0x07, 0x08, 0x09, 0x0A,
                                                       0x0B, 0x05, 0x06, 0x07, 0x0A, 0x0C, 0x0D,
                                                       0x01, 0x04, 0x07, 0x08, 0x09, 0x10};

    // brightness steps around the path, by distance
    private static final byte[] pathGlow = new byte[]{0x5A, 0x5A, 0x55, 0x37, 0x2D, 0x23};         // [90, 90, 85, 55, 45, 35]
    private static final byte[] MP_STEP = new byte[]{0x5A, 0x5A, 0x55, 0x41, 0x0F, 0x05};         // [90, 90, 85, 65, 15, 5]
    private static final byte[] COOLDOWN = new byte[]{0x64, 0x64, 0x00, 0x00, 0x00, 0x2D};        // [100, 100, 0, 0, 0, 45]
    /**
     * Uses the same distance indexing as pathGlow, with larger values at steps 0 and 1.
     */
    private static final byte[] pathGlowBright = new byte[]{0x69, 0x69, 0x55, 0x37, 0x2D, 0x23}; // [105, 105, 85, 55, 45, 35]

    // path tint colours (r, g, b) per row
    private static short[] pathTints = new short[]{0x5A, 0x1F, 0x00, 0x5C, 0x5C, 0x5C,
                                                       0xC0, 0xC0, 0xC0, 0x0F, 0x03, 0x00,
                                                       0x5A, 0x1F, 0x00, 0x5C, 0x5C, 0x5C,
                                                       0x2F, 0x0F, 0x00, 0x00, 0x00, 0x00};

    /**
     * First quadrant of the sine, scaled so that 256 stands for 1, at 16 steps per quarter turn.
     * `sineOf` supplies the exact 256 at step 16, so the table stops one short of it.
     */
    private static final short[] sineTable = new short[]{0x00, 0x19, 0x31, 0x4A, 0x61, 0x78, 0x8E, 0xA2, 0xB5,
                                                   0xC5, 0xD4, 0xE1, 0xEC, 0xF4, 0xFB, 0xFE};
    private static byte[] indexTable = new byte[]{0x00, 0x00, 0x01, 0x01, 0x02, 0x03, 0x03, 0x04, 0x05, 0x05, 0x06, 0x06, 0x07,
                                                  0x08, 0x08, 0x09, 0x09, 0x0A, 0x0B, 0x0B, 0x0C, 0x0C, 0x0D, 0x0E,
                                                  0x0E, 0x0F, 0x0F, 0x10, 0x10, 0x11, 0x11, 0x12, 0x12, 0x13, 0x13,
                                                  0x14, 0x14, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x18, 0x18, 0x18,
                                                  0x19, 0x19, 0x1A, 0x1A, 0x1B, 0x1B, 0x1B, 0x1C, 0x1C, 0x1C, 0x1D,
                                                  0x1D, 0x1D, 0x1E, 0x1E, 0x1F, 0x1F, 0x1F, 0x20};
    /**
     * updateProgress repaints through this reference, so it must point at the live canvas before
     * any progress step is shown.
     */
    private static GameCanvas instance;
    /**
     * Every loader resolves resource paths through this class's getResourceAsStream, so it must be
     * set before the first load call.
     */
    private static Class canvasClass;
    // main application objects
    /**
     * Must be assigned before `initialize`, which calls `getAppProperty` on it. If it is null, the
     * exception is caught there and the rest of the setup is skipped.
     */
    public static MIDletBase midlet = null;
    public static BitmapFont menuFont = null;
    public static BitmapFont gameFont = null;
    public static BitmapFont overlayFont = null;
    /**
     * font draws all on-screen text here, and its getLineHeight and stringWidth drive every centring
     * and every bottom-edge label position.
     */
    public static BitmapFont font = null;
    private static Thread gameThread = null;
    /**
     * run loops only while this is true.
     */
    private boolean started = false;
    // game status
    public static boolean running = false;
    private static Random random = null;
    /**
     * Drawn as the first debug line in paint when cheat2001Active is set.
     *
     * fps is filled from frameCount once per one-second window that starts at fpsWindowStart.
     */
    private int fps = 0;
    private int frameCount = 0;
    private long fpsWindowStart = 0L;
    private long startTime = 0L;
    // canvas size
    /**
     * Taken from the Set-Screen-Width or Set-Screen-Height application property when present;
     * otherwise from the canvas size.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static boolean firstRun;
    private static boolean dirty;
    // input
    private static byte[] keyData = null;
    /**
     * Indexed by the byte values in `loadSpriteSet` tables, so every non-negative table entry must
     * be below its length.
     */
    private static String[] fileNames = null;
    /**
     * loadTextLines fills one entry for each '\r'-terminated line in the language file, so the
     * array must already exist and hold at least that many entries.
     *
     * Message strings
     */
    public static String[] messages = null;
    // current game state
    /**
     * setState keeps this in 0..10, and clearState sets it to -1 to mean no state yet.
     *
     * Selects the drawScreen branch: values 0 to 10 have a branch, and any other value fills the
     * whole screen with one fixed colour.
     *
     * updateState switches on this value (0 to 10); prevState is where state 5 returns after one
     * tick.
     */
    private static int state;
    private static int prevState;
    /**
     * Most branches draw only when this is 1; state 8 also skips drawField when it is 2.
     *
     * During loading, subState steps through 0, 1 and 2. In the play and clear states, several
     * handlers act only when it is 1.
     *
     * Phase within the current state: 0 loads, 1 animates each tick, 2 tears down and picks the
     * next state.
     */
    private static int subState;
    /**
     * While state 5 is active this also holds the stashed subState, which setState writes on entry
     * and restores on exit.
     *
     * Shown with the label SavSub in the state line of the debug overlay.
     */
    private static int savedSubState;
    private static boolean paused;
    // game options
    private static int difficulty;
    /**
     * `world` and `levelIndex` combine as world*6+levelIndex to form the level number used by
     * `loadFurniture` and `startLevel`.
     *
     * Together with levelIndex, selects the level's slot in medalTargets and bitmaskData, at six
     * levels per chapter.
     *
     * Picks the cursor pair in cursorCoords, the group of six nibbles in bitmaskData and six bits
     * in maskLo/maskHi; the world arrows imply a range of 0 to 6.
     */
    private static int world;
    /**
     * Row in the level grid, 0 to 5; it also selects the nibble and the pointer offset pair used
     * by drawBoard.
     */
    private static int levelIndex;
    /**
     * Lives left: 3 each time resetLevel runs, one more for each completed set of the five
     * collectible kinds 1 to 5, one less for each restart.
     */
    private static int lives;
    private static boolean chainAtEnd;
    /**
     * When true, drawField adds the "+75" or "+30" text popups on top of any sprite popups.
     */
    private static boolean levelCleared;
    /**
     * Doubles the meter gain per unit in addProgress.
     */
    private static boolean fastMode;
    public static boolean soundEnabled;
    public static int soundVolume;
    public static boolean vibrationEnabled;
    public static String languageFile;
    // time
    private static long currentTime;
    /**
     * unloadAll(true) drops this together with medalTargets and scoreCounters.
     *
     * Timestamps and timers, indexed by slot
     *
     * Millisecond timestamps compared with currentTime; entries 7 and 8 open the one-second
     * windows for the two multiplier messages.
     *
     * timers[0] is divided by 1000 and shown as whole seconds on the results panel, so it is read
     * as milliseconds.
     *
     * Any code that runs shiftTimers needs at least nine entries here, because every one of the
     * first nine is moved by the same amount.
     *
     * Timestamps compared with currentTime: index 0 is set when a round completes, 2 holds the
     * summary fill bar, and 7 and 8 start one-second blink windows.
     *
     * Time stamps compared with currentTime. Slot 0 holds a time that becomes an elapsed duration
     * at completion, slot 2 ends the sprite-31 effect, slot 3 paces the one-second health
     * countdown, slot 4 paces random marking, slot 5 ends the current mode and slot 6 paces blast
     * stages.
     */
    private static long[] timers;
    private static long pauseStartTime;
    private static long hideTimeMillis;
    /**
     * When true, the continue in run skips the update, the repaint and the frame padding, so the
     * loop repeats without waiting.
     */
    private static volatile boolean hidden = false;
    private static long stopTime = 0L;
    // loading
    /**
     * Pixels hidden on the left of the loading bar's front image: 0 shows it all, and a value
     * equal to the bar width hides it all.
     */
    private static int progressBarLength;
    private static int progressStep;
    /**
     * Grows by the column count of each furniture record loaded; no shown code resets it.
     */
    private static int progressSteps;
    /**
     * Indices used here: 0 full-screen background, 1 to 4 column headers, 5 lock mark, 6 arrow, 7
     * empty grid cell.
     */
    private static Image[] titleImages;
    /**
     * One array per loader slot, in slot order 0 to 4. `effectImages` holds the images of slot 3.
     *
     * titleSprites[0] is the selection cursor and arrow; titleSprites[1] marks a filled grid cell.
     */
    private static Sprite[] titleSprites;
    // images
    private static Image[] commonImages;
    /**
     * Sprite table indexed by fixed slots, for example 3 for the bug base, 10 to 15 for damage
     * frames, 17 for items, 22 for queue icons and 28 and 29 for bar pieces; if it is null,
     * drawField paints a solid fill in place of the world and skips the HUD.
     *
     * Slots 3, 10 and 16 are painted on top of each other to build the icon on the state 2 panel.
     *
     * Sprites indexed by fixed slot numbers (16, 17, 21, 23 to 27, 31 to 33). updateBugs
     * null-checks some of these before use but calls others directly, so those slots must be
     * filled before their effects start.
     */
    private static Sprite[] hudSprites;
    private static Image[] gameImages;
    private static Sprite[] gameSprites;
    private static Image[] effectImages;
    private static Sprite[] effectSprites;
    /**
     * panelImages[0] is the panel backdrop that everything else is placed relative to; 1 and 2 are
     * bars placed with layoutCoords; 5, 6 and 7 are scene images used by drawBoard.
     */
    private static Image[] panelImages;
    private static Sprite[] bannerSprites;
    /**
     * loadBarImages[1] is drawn whole, then loadBarImages[0] is drawn over it through a clip that
     * starts progressBarLength pixels in.
     */
    private static Image[] loadBarImages;
    /**
     * Per-slot item data handed to hudSprites[17]; slots 0 to 15 match the grid slots, and slot 16
     * is used by the target preview while endingLevel is set.
     *
     * itemIds, itemCounts, itemTimes and activeFlags are indexed by the 16 grid slots and passed
     * together to hudSprites[17].start when a matched bug's slot is animated.
     */
    private static int[] itemIds;
    private static int[] itemCounts;
    private static long[] itemTimes;
    private static boolean[] activeFlags;
    /**
     * Holds one x,y pair per world, read at indices world*2 and world*2+1.
     *
     * Loaded from /mapscreen.bin only while null, so it survives later visits to state 0; state 2's
     * teardown sets it back to null.
     */
    private static short[] cursorCoords;
    // game data
    /**
     * Layout read by `parseLevelData`: entry 0 is the object count, then one (type, x, y) triple
     * per object, then (x, y) pairs starting at `pathStart`.
     *
     * Flat x,y pairs: a position index p gives x at coords[p] and y at coords[p + 1], and (p >> 1)
     * - pathStart indexes directionData.
     *
     * Holds x,y pairs; bonusIndex points at an x and bonusIndex + 1 at its y.
     *
     * Flat x,y pairs: a position p reads x from coords[p] and y from coords[p + 1]. Positions
     * therefore move in even steps (18, 24) so they stay on pair boundaries, and any position must
     * stay at or below coords.length - 2.
     */
    private static int[] coords;
    /**
     * Indexed by half a position minus pathStart; the value modulo 4 is used as the frame of the
     * blinking marker sprites.
     */
    private static byte[] directionData;
    /**
     * Level objects: a type below 5 indexes gameImages directly, types 5 to 12 draw gameImages[5]
     * turned by regionTransform, and only the first objCount entries are drawn.
     */
    private static short[] objTypes;
    private static short[] objXs;
    private static short[] objYs;
    private static int objCount;
    // the field
    /**
     * Index in `coords` of the y value of the first pair that matches the type-13 object.
     * `goalIndex` does the same for type 15.
     */
    private static int exitIndex;
    private static int goalIndex;
    private static boolean jumping;
    /**
     * Index of the first coordinate pair in `coords`, which is objCount*3+1.
     *
     * Lowest position on the path: spawned bugs are never placed below it, and a backward-moving
     * bug at or under it leaves the line.
     */
    private static int pathStart;
    /**
     * For each pair that matches an enemy position, holds the index just past that pair.
     * `blockedCount` is the enemy count, even if fewer pairs matched.
     *
     * Flat (low, high) pairs; blockedCount counts ints rather than pairs, and a position strictly
     * between low and high is hidden.
     */
    private static int[] blockedRanges;
    private static int blockedCount;
    private static short[] furnitureX;
    private static short[] furnitureY;
    /**
     * Bit 7 picks the overlay pass (clear: before the world, set: after it), and the low seven
     * bits index effectImages.
     */
    private static byte[] furnitureKinds;
    private static int playerX;
    private static int playerY;
    /**
     * updateWheel keeps this within 2..10, and keeps wheelOffsetY within 4..12. The two move one step
     * per call.
     */
    private static int wheelOffsetX;
    private static int wheelOffsetY;
    /**
     * Chooses which of the two start points, in `bulletX` and `bulletY`, the level uses.
     */
    private static int activeSlot;
    /**
     * Entry 0 holds the type-1 start point and entry 1 the type-2 start point. A value of -1 means
     * that start point is absent.
     *
     * Two position slots; a value of -1 in either array marks a slot that the slot cycling in state
     * 4 skips.
     */
    private static short[] bulletX;
    private static short[] bulletY;
    private static boolean bulletActive;
    /**
     * Kept within 0..31 by spinWheel. Its value modulo 8 picks the sprite frame.
     *
     * Copied into directionIndex when a shot fires, so it must stay within the 32 entries of
     * dirDeltaX and dirDeltaY.
     */
    private static int aimAngle;
    /**
     * +1 when `angle` lies in 8..24, otherwise -1.
     *
     * Spin step per update: 0 means stopped, ±1 is normal, and ±2 is the speed reached after
     * holding a key.
     */
    private static int spinStep;
    /**
     * Direction from the active start point to the type-14 object, rotated half of a 32-step turn
     * and wrapped to 0..31.
     */
    private static int angle;
    private static int anchorX;
    private static int anchorY;
    private static int swingAngle;
    /**
     * Manhattan distance from the start point to the player's entry position.
     */
    private static int aimDistance;
    private static boolean trailReached;
    private static boolean swingDone;
    private static boolean wheelIn;
    private static boolean trailIn;
    private static boolean bugsIn;
    private static boolean introRunning;
    private static boolean launched;
    private static int lastClearPosition;
    /**
     * Allocated once by `initBuffers` and reused across levels; only `bugCount` is reset there.
     *
     * Packed cell flags: bits 0-2 lane, bits 3-4 spacing, bits 5-12 type, bits 13-21 colour, and
     * bits 22-23 a state the shot tests before it can hit.
     *
     * Bits masked by 0x1FE0 give a bug's type, 0x3FE000 its size or special kind, and 0xC00000 a
     * sub-state; bugOrder lists the first bugCount bug ids in draw order, and a negative
     * bugPositions entry hides a bug.
     *
     * The low three bits of each entry hold a mode, cleared with &= -8 (which keeps every other
     * bit) before 1 or 4 is set.
     *
     * Per bug id: bits 0-2 move (1 normal, 2 fast), bits 3-4 direction, bits 5-12 state, bits
     * 13-21 type, bits 22-23 extra bits that are carried through every rewrite.
     */
    private static int[] bugFlags = null;
    /**
     * Maps a chain position to a cell slot; position 0 is the chain head, and a shot hitting it
     * ends the level.
     *
     * Bug ids in line order. Index 0 is the head entry, which cycles through the unused, spawn and
     * inline states instead of being removed.
     */
    private static byte[] bugOrder = null;
    /**
     * Chain length; starting at 1 leaves only the head.
     *
     * Count of live entries in bugOrder. It starts at 1, so the head entry always exists and
     * bugOrder[bugCount - 1] is the last bug in line.
     */
    private static int bugCount = 1;
    /**
     * Per slot, an even index into coords where the cell's x,y pair starts.
     */
    private static short[] bugPositions = null;
    private static byte[] heights2 = null;
    /**
     * A grid slot whose x and y are both -40 is empty.
     *
     * gridX and gridY hold 16 per-slot values that decay toward -40 on each updating tick; gridBugs
     * holds the bug id that owns each slot.
     */
    private static short[] gridX = null;
    private static short[] gridY = null;
    private static byte[] gridSlots = null;
    private static byte[] gridBugs = null;
    /**
     * Three aim points rebuilt from aimAngle while shooterReady is set. Index 0 is where a shot
     * starts, shotQueue[0] is its type code, and shotQueue[1] and shotQueue[2] feed the next shot
     * queue.
     */
    private static short[] aimX = null;
    private static short[] aimY = null;
    /**
     * Queued colours, stored shifted down 13 bits from the colour field.
     *
     * Codes are shifted left by 13 before use so they line up with the 0x3FE000 field of bugFlags;
     * entry 0 is the large preview and entries 1 and 2 are small queue icons.
     */
    private static short[] shotQueue = null;
    /**
     * Shot position in screen pixels, moved by moveShot.
     */
    private static int shotX;
    private static int shotY;
    /**
     * Colour for the next inserted cell; the exact value 2097152 may get an index added to its low
     * bits, and 1048576 makes hits select instead of insert.
     *
     * Type bits of the shot in flight, taken from shotQueue[0] shifted into bits 13-21.
     */
    private static int shotFlags;
    private static int directionIndex;
    /**
     * Steps left before the shot in flight reaches the bug it entered next to; firing sets it to
     * 2, and the STATE_ENTER branch counts it down.
     */
    private static int pendingMoves;
    private static int offsetX;
    private static int offsetY;
    private static boolean shooterReady;
    private static boolean firePending;
    private static boolean shotActive;
    private static boolean shotLanded;
    /**
     * Per-direction x and y steps for the shot, indexed by directionIndex; moveShot doubles
     * them.
     *
     * Per-direction step sizes for 32 directions. The x delta is added to the shot's x, and the
     * matching dirDeltaY entry is subtracted from y, because canvas y grows downward.
     */
    private static final int[] dirDeltaX = {0, 2, 3, 4, 5, 6, 7, 9, 10, 8, 7, 6, 5, 4, 3, 1, 0, -2, -3, -4, -5, -6, -7, -9,
            -10, -8, -7, -6, -5, -4, -3, -1};
    private static final int[] dirDeltaY = {9, 10, 9, 8, 6, 5, 4, 1, 0, -1, -2, -3, -4, -6, -7, -8, -9, -10, -9, -8, -7, -6,
            -5, -2, 0, 0, 1, 2, 3, 4, 7, 8};
    private static int minColor;
    private static int maxColor;
    /**
     * Has bits `minColor` through `maxColor` set, as built in `startLevel`.
     */
    private static int colorMask;
    private static boolean blinking;
    private static boolean markerOffPath;
    /**
     * Path position of the blinking marker, advanced 24 per tick along coords.
     */
    private static int markerPosition;
    /**
     * markerX and markerY hold the screen x and y of the blinking marker while it follows the path and
     * after it leaves the path.
     */
    private static int markerX;
    private static int markerY;
    private static boolean endingLevel;
    private static boolean bonusActive2;
    /**
     * Progress meter from 0 to 100.
     */
    private static int meter;
    /**
     * Bitmask of collected kinds 1 to 5.
     */
    private static int collectedLetters;
    /**
     * Letter i is shown when bit i of collectedLetters is set.
     */
    private static String[] letters = {"E", "X", "T", "R", "A"};
    /**
     * Per bug id. The low nibble is a mark value from markMin to markMax, and the high nibble is a
     * seconds countdown. Entry 0 uses bit 7 as an enable flag, with bits 0-6 as the delay in
     * seconds before the next random mark.
     */
    private static byte[] bugHealth = null;
    /**
     * `startLevel` widens this range as the level number grows.
     */
    private static int markMin;
    private static int markMax;
    /**
     * Active kind 6 to 8, replaced only by an equal or higher kind unless forced.
     *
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
    private static boolean aimAlongPath;
    private static boolean chasing;
    private static int chaseDistance;
    private static int chaseLimit;
    private static int pathStep;
    private static boolean chaseDone;
    /**
     * blastIndex is the position at the centre of a two-stage square blast, blastStage counts its
     * stages, and blastType is the type bits written into every bug it covers.
     */
    private static int blastIndex;
    private static int blastStage;
    private static int blastType;
    private static boolean blastActive;
    /**
     * Up to three message names shown at once; a null entry marks a free slot.
     */
    private static String[] cardNames;
    /**
     * Read here: [0] x of panelImages[1], [3] x of panelImages[2], [6] offset of the message after
     * index 92, [7] icon number.
     *
     * Reused with different layouts: 8 shorts in state 2, 3 in state 8, and indexes 0 to 2 as popup
     * x positions in state 4.
     */
    private static short[] layoutCoords;
    /**
     * Per message slot, matching the three cardNames entries.
     *
     * A value of 0 means that popup has not yet reached the centre.
     */
    private static long[] popupTimes;
    private static boolean[] popupDone;
    /**
     * Starts with two shorts whose product is the end index, then four-short records (type, image,
     * x, y) from index 2, then x,y pointer offset pairs per level.
     */
    private static short[] sceneData;
    /**
     * With panelY, the top-left corner of panelImages[0]; every panel element is placed
     * relative to this point.
     */
    private static int panelX;
    private static int panelY;
    /**
     * With panelTargetY, the panel position at which the hint label is drawn in drawBoard.
     */
    private static int panelTargetX;
    private static int panelTargetY;
    /**
     * Extra horizontal shift added only to the board pointer image.
     */
    private static int pointerOffset;
    private static boolean moveQueued;
    private static boolean moveDone;
    /**
     * Byte block written after the five ints of a save record, and refilled by loadState; the
     * stored length prefix is its length.
     *
     * Always replaced by a fresh 21-byte zeroed array in `clearBitmaskData`.
     *
     * Four result bits per level, two levels per byte.
     *
     * Two 4-bit masks per byte, one per world and level pair: low nibble for even levelIndex, high
     * nibble for odd.
     */
    private static byte[] bitmaskData;
    /**
     * maskLo and maskHi form 64 flag bits at index world*6+level; a clear bit draws a lock mark
     * in the level grid.
     *
     * Unlock bits for the stages. Stages 0..31 use maskLo and stages 32 and up use maskHi, with
     * bit (stage-32).
     *
     * Bitset of completed level ids: maskLo holds ids 0 to 31 and maskHi holds ids 32 and up,
     * shifted down by 32.
     */
    private static int maskLo;
    private static int maskHi;
    /**
     * Two saved values per level: a time in seconds, then a score.
     */
    private static int[] medalTargets;
    /**
     * Only element 0 is saved, as the third int of a record; when the array is null that int is
     * written as 0 and discarded on load.
     *
     * Rows 0 and 1 hold score; rows 2 to 8 hold streak counters for primary and secondary
     * progress.
     *
     * Entry 0 is drawn as the right-aligned number in the HUD; entries 6 and 7 are the counts in
     * the two multiplier messages.
     *
     * Indices 1, 3 and 5 feed the results panel; 2 to 5 feed the chain and combo debug lines.
     */
    private static int[] scoreCounters;
    private static boolean blinkA;
    private static boolean blinkB;
    private long cheatInputTime = 0L;
    /**
     * applyCheatCode calls equals on this for every code, so it must be non-null whenever that
     * method runs.
     */
    private String cheatCode = null;
    private boolean cheatEntered = false;
    /**
     * These flags each switch on one block of debug lines in paint, stacked in the order paint
     * tests them.
     */
    private boolean cheat2001Active = false;
    private boolean cheat2002Active = false;
    private boolean cheat2003Active = false;
    /**
     * Printed after P: and R: in the debug overlay.
     */
    private String cheatBuffer = null;
    private String cheatMessage = null;
    private boolean cheat2004Active = false;
    private static boolean cheat2005Active = false;
    /**
     * Index into MenuManager.audioPaths, printed when cheat2005Active is set.
     */
    private static int cheat2005Counter = 0;
    private static boolean cheat2006Active = false;
    public BitmapFont hud = null;
    private static boolean cheatInputActive = false;
    private static boolean cheatsEnabled = true;
    private static boolean cheat2008Active = false;
    private static int cheat2008Counter = 0;
    private static boolean cheat2009Active = false;
    private static boolean cheat2010Active = false;
    private static long cheat2010Time;
    /**
     * When set, applyCell zeroes its bonus, pending and mode results.
     */
    private static boolean cheat2011Active = false;
    private static boolean cheat2014Active = false;
    private static boolean cheat2015Active = false;
    /**
     * Values 1 to 13 name a power-up in the debug overlay; any other value prints NONE.
     */
    private static int debugCounter = 0;
    private static boolean cheat2017Active = false;
    /**
     * One byte per keyData slot, using the same index as the slot that matched the key code.
     *
     * One entry per key; run clears every bit except bit 0 each frame.
     */
    public static byte[] keyStates = new byte[20];
    /**
     * The first two sizeChanged calls are dropped before the size is stored.
     */
    private int resizeSkips = 2;

    /**
     * Stores the MIDlet in a static field so static methods can reach it, then makes this canvas
     * the current displayable.
     */
    public GameCanvas(MIDletBase base, Display display) {
        midlet = base;
        display.setCurrent(this);
    }

    /**
     * Maps 1..6 to a colour word; 0, negatives and anything above 6 all give "NULL".
     */
    private static String colorName(int color) {
        String name = "NULL";
        switch (color) {
            case 1:
                name = "RED";
                break;
            case 2:
                name = "GREEN";
                break;
            case 3:
                name = "BLUE";
                break;
            case 4:
                name = "YELLOW";
                break;
            case 5:
                name = "PURPLE";
                break;
            case 6:
                name = "ORANGE";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Each code is tested by its own if rather than an else chain, so exactly the blocks whose
     * code matches run; most of them flip a flag, which means entering the same code twice
     * restores the previous setting.
     */
    private void applyCheatCode() {
        if (cheatCode.equals("2001")) {
            cheat2001Active = !cheat2001Active;
        }
        if (cheatCode.equals("2002")) {
            cheat2002Active = !cheat2002Active;
        }
        if (cheatCode.equals("2003")) {
            cheat2003Active = !cheat2003Active;
        }
        if (cheatCode.equals("2004")) {
            cheat2004Active = !cheat2004Active;
        }
        if (cheatCode.equals("2005")) {
            cheat2005Active = !cheat2005Active;
            cheat2005Counter = 0;
            MenuManager.stopAudio();
        }
        if (cheatCode.equals("2006")) {
            cheat2006Active = !cheat2006Active;
        }
        // The meter is only raised to 100 when it is below 100, so updateHead(64) does not fire if
        // the meter is already full.
        if (cheatCode.equals("2007") && meter < 100) {
            meter = 100;
            updateHead(64);
        }
        if (cheatCode.equals("2008")) {
            cheat2008Active = !cheat2008Active;
            cheat2008Counter = 0;
        }
        if (cheatCode.equals("2009")) {
            cheat2009Active = !cheat2009Active;
        }
        if (cheatCode.equals("2010")) {
            cheat2010Active = !cheat2010Active;
            cheat2010Time = currentTime;
        }
        // Turning this on zeroes the first 100 entries of bugHealth, so bugHealth needs at least 100
        // entries; turning it off zeroes entry 0 and then sets its high bit 0x80.
        if (cheatCode.equals("2011")) {
            cheat2011Active = !cheat2011Active;
            if (cheat2011Active) {
                for (int i = 0; i < 100; i++) {
                    bugHealth[i] = 0;
                }
            } else {
                bugHealth[0] = 0;
                bugHealth[0] |= 0x80;
            }
        }
        if (cheatCode.equals("2012")) {
            setState(STATE_STAGE_CLEAR);
        }
        // The && short-circuits, so world is incremented only when the code matches; it cycles
        // through 0..6, for example 6 becomes 7, which exceeds 6 and wraps to 0.
        if (cheatCode.equals("2013") && ++world > 6) {
            world = 0;
        }
        if (cheatCode.equals("2014")) {
            cheat2014Active = !cheat2014Active;
        }
        if (cheatCode.equals("2015")) {
            cheat2015Active = !cheat2015Active;
        }
        // Both masks become -1, which marks every level as done, so all of them are unlocked.
        if (cheatCode.equals("2016")) {
            maskHi = -1;
            maskLo = -1;
        }
        if (cheatCode.equals("2017")) {
            cheat2017Active = !cheat2017Active;
        }
    }

    /**
     * Puts both current and previous state at -1 so the next setState records -1 as prevState, and
     * clears the pause stash in savedSubState.
     */
    public static void clearState() {
        prevState = -1;
        state = -1;
        savedSubState = 0;
        subState = 0;
    }

    /**
     * Values outside 0..10 are ignored. Every accepted change records the old state, clears
     * subState and sets paused, so the next frame sees a fresh state.
     */
    public static void setState(int newState) {
        if (newState > -1 && newState <= 10) {
            // Re-entering pause while already paused is ignored; otherwise the stash in savedSubState
            // would be overwritten with the cleared subState.
            if (newState == 5 && state == 5) {
                return;
            }
            // Remember the sub-state when entering the pause state
            if (newState == 5) {
                savedSubState = subState;
            }
            prevState = state;
            state = newState;
            subState = 0;
            paused = true;
            // When leaving pause, returning to any state except 1 restores the stashed subState;
            // for example 3 to 5 with subState 2 and then back to 3 resumes at 2. Going from 5 to
            // 1 instead unloads every scene's images and sprites but keeps the tables, and starts
            // state 1 at subState 0.
            if (prevState == 5) {
                if (state != 1) {
                    subState = savedSubState;
                    return;
                }
                unloadAll(false);
                subState = 0;
            }
        }
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Reads the layout that saveStateWithDefaults writes: world, levelIndex, score,
     * maskLo, maskHi, then a short length and that many bytes. Any stream error goes through
     * rethrow$.
     */
    public static void loadState(DataInputStream in) {
        try {
            // While MenuManager.demoMode is set, nothing is read and the current fields stay untouched.
            if (MenuManager.demoMode) {
                return;
            }
            world = in.readInt();
            levelIndex = in.readInt();
            // The third int is always consumed, even with no scoreCounters array, so the stream
            // stays aligned for the two scores after it.
            if (scoreCounters != null) {
                scoreCounters[0] = in.readInt();
            } else {
                in.readInt();
            }
            maskLo = in.readInt();
            maskHi = in.readInt();
            // With no bitmaskData the length and byte block are left unread. read may return fewer
            // bytes than len, and the rest of the buffer then keeps its old contents.
            if (bitmaskData != null) {
                short len = in.readShort();
                in.read(bitmaskData, 0, len);
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Writes the record from MenuManager slot values rather than from the local fields, followed by
     * bitmaskData, or a 21-byte zero block when there is none, as the byte block.
     */
    public static void saveState(DataOutputStream out) {
        try {
            byte[] levelsToWrite = new byte[21];
            int[] values = new int[5];
            // A slot value of -1 is written as 0 and ends the copy; later entries keep the array's
            // default 0, so slots 0, 1 and -1 give 0, 1, 0, 0, 0.
            for (int i = 0; i < 5; i++) {
                values[i] = MenuManager.readSavedValue(i);
                if (values[i] == -1) {
                    values[i] = 0;
                    break;
                }
            }
            if (bitmaskData != null) {
                levelsToWrite = bitmaskData;
            }
            for (int i = 0; i < 5; i++) {
                out.writeInt(values[i]);
            }
            out.writeShort(levelsToWrite.length);
            out.write(levelsToWrite, 0, levelsToWrite.length);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Builds the same five-int record as saveState from the local fields, or from MenuManager slots
     * when useDefault is false, and writes a 21-byte zero block when there is no bitmaskData.
     * Nothing is written while MenuManager.demoMode is set.
     */
    public static void saveStateWithDefaults(DataOutputStream out, boolean useDefault) {
        try {
            if (MenuManager.demoMode) {
                return;
            }
            int[] values = new int[5];
            values[0] = world;
            values[1] = levelIndex;
            values[2] = 0;
            values[3] = maskLo;
            values[4] = maskHi;
            if (scoreCounters != null) {
                values[2] = scoreCounters[0];
            }
            byte[] levelsToWrite;
            if (bitmaskData != null) {
                levelsToWrite = bitmaskData;
            } else {
                levelsToWrite = new byte[21];
                for (int i = 0; i < levelsToWrite.length; i++) {
                    levelsToWrite[i] = 0;
                }
            }
            // Here the slot loop overwrites the defaults already filled in, and stops at the first
            // -1. For example slots 3, -1 give 3, 0, then the score, maskLo and maskHi
            // taken from the fields, so the tail keeps the local values rather than zeros.
            if (!useDefault) {
                for (int i = 0; i < 5; i++) {
                    values[i] = MenuManager.readSavedValue(i);
                    if (values[i] == -1) {
                        values[i] = 0;
                        break;
                    }
                }
                byte[] savedBytes;
                // Slot 0's data replaces the byte block only when MenuManager returns non-null;
                // otherwise bitmaskData or the zero block is kept.
                if ((savedBytes = MenuManager.readSavedBytes(0)) != null) {
                    levelsToWrite = savedBytes;
                }
            }
            for (int i = 0; i < 5; i++) {
                out.writeInt(values[i]);
            }
            out.writeShort(levelsToWrite.length);
            out.write(levelsToWrite, 0, levelsToWrite.length);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Both paths reset world and level to 0 and drop the score counters, so the next save writes 0
     * for the score. A full reset also zeroes maskLo, maskHi and the medal bits, while a partial
     * one hands the reset to MenuManager.loadProgress(true). It always returns true.
     */
    private static boolean resetGame(boolean fullReset) {
        if (fullReset) {
            maskHi = 0;
            maskLo = 0;
            clearBitmaskData();
        } else {
            MenuManager.loadProgress(true);
        }
        world = 0;
        levelIndex = 0;
        if (scoreCounters != null) {
            scoreCounters = null;
        }
        return true;
    }

    private static void unloadTitleImages() {
        if (titleImages != null) {
            for (int i = 0; i < titleImages.length; i++) {
                titleImages[i] = null;
            }
            titleImages = null;
        }
    }

    private static void unloadGameImages() {
        if (gameImages != null) {
            for (int i = 0; i < gameImages.length; i++) {
                gameImages[i] = null;
            }
            gameImages = null;
        }
    }

    private static void unloadEffectImages() {
        if (effectImages != null) {
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = null;
            }
            effectImages = null;
        }
    }

    private static void unloadPanelImages() {
        if (panelImages != null) {
            for (int i = 0; i < panelImages.length; i++) {
                panelImages[i] = null;
            }
            panelImages = null;
        }
    }

    /**
     * Scene 0 is title, 1 menu, 2 game, 3 effects and 4 HUD; other values do nothing. Each element
     * is nulled before the array is dropped, so the images are released even if a caller still
     * holds the array returned by allocateImages.
     */
    private static void unloadImages(int choice) {
        if (choice == 0) {
            unloadTitleImages();
            return;
        }
        if (choice == 1) {
            if (commonImages != null) {
                for (int i = 0; i < commonImages.length; i++) {
                    commonImages[i] = null;
                }
                commonImages = null;
            }
            return;
        }
        if (choice == 2) {
            unloadGameImages();
            return;
        }
        if (choice == 3) {
            unloadEffectImages();
            return;
        }
        if (choice == 4) {
            unloadPanelImages();
        }
    }

    private static void unloadTitleSprites() {
        if (titleSprites != null) {
            for (int i = 0; i < titleSprites.length; i++) {
                titleSprites[i] = null;
            }
            titleSprites = null;
        }
    }

    private static void unloadGameSprites() {
        if (gameSprites != null) {
            for (int i = 0; i < gameSprites.length; i++) {
                gameSprites[i] = null;
            }
            gameSprites = null;
        }
    }

    private static void unloadEffectSprites() {
        if (effectSprites != null) {
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i] = null;
            }
            effectSprites = null;
        }
    }

    private static void unloadBannerSprites() {
        if (bannerSprites != null) {
            for (int i = 0; i < bannerSprites.length; i++) {
                bannerSprites[i] = null;
            }
            bannerSprites = null;
        }
    }

    /**
     * Uses the same scene numbering as unloadImages and clears sprites in the same two steps.
     */
    private static void unloadSprites(int choice) {
        if (choice == 0) {
            unloadTitleSprites();
            return;
        }
        if (choice == 1) {
            if (hudSprites != null) {
                for (int i = 0; i < hudSprites.length; i++) {
                    hudSprites[i] = null;
                }
                hudSprites = null;
            }
            return;
        }
        if (choice == 2) {
            unloadGameSprites();
            return;
        }
        if (choice == 3) {
            unloadEffectSprites();
            return;
        }
        if (choice == 4) {
            unloadBannerSprites();
        }
    }

    /**
     * Frees every scene's images and sprites. Passing true also drops the file name list, the
     * timers, medal targets and score counters, and the temporary arrays, which must then be
     * loaded again before use.
     */
    public static void unloadAll(boolean freeTables) {
        for (int i = 0; i <= 4; i++) {
            unloadImages(i);
            unloadSprites(i);
        }
        if (freeTables) {
            unloadFileNames();
            timers = null;
            medalTargets = null;
            scoreCounters = null;
            freeTempArrays();
        }
    }

    /**
     * Creates the scene's array, stores it in that scene's field and returns the same array for
     * the caller to fill. Any old array is replaced without being cleared, and an index outside
     * 0..4 allocates nothing and returns null.
     */
    private static Image[] allocateImages(int sceneIndex, int length) {
        Image[] result = null;
        if (sceneIndex == 0) {
            result = titleImages = new Image[length];
        } else if (sceneIndex == 1) {
            result = commonImages = new Image[length];
        } else if (sceneIndex == 2) {
            result = gameImages = new Image[length];
        } else if (sceneIndex == 3) {
            result = effectImages = new Image[length];
        } else if (sceneIndex == 4) {
            result = panelImages = new Image[length];
        }
        return result;
    }

    /**
     * Swaps the byte order of an int, so 0x11223344 becomes 0x44332211; the unsigned >>> moves the
     * top byte down without sign bits.
     */
    private static int reverseBytes(int x) {
        return (x << 24 & 0xFF000000) + (x << 8 & 0xFF0000) + (x >> 8 & 0xFF00) + (x >>> 24);
    }

    /**
     * The resource file holds a 16-bit little-endian count followed by that many 4-byte
     * little-endian values; for example the bytes 03 00 give three entries.
     */
    private static int[] loadIntArray(String name) {
        try {
            InputStream is = canvasClass.getResourceAsStream(name);
            DataInputStream dis = new DataInputStream(is);
            int[] array;
            try {
                // Length is a little-endian 16-bit value
                int arrayLength = dis.read() & 0xFF | (dis.read() & 0xFF) << 8;
                array = new int[arrayLength];
                for (int i = 0; i < arrayLength; i++) {
                    // readInt reads big-endian, so reversing gives the little-endian value stored
                    // in the file.
                    array[i] = reverseBytes(dis.readInt());
                }
            } finally {
                // The stream is closed on both success and failure, and any error then reaches
                // rethrow$.
                is.close();
            }
            return array;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Same file format as loadIntArray; each 4-byte value is truncated to its low 16 bits.
     */
    private static short[] loadShortArray(String name) {
        try {
            InputStream is = canvasClass.getResourceAsStream(name);
            DataInputStream dis = new DataInputStream(is);
            short[] array;
            try {
                int arrayLength = dis.read() & 0xFF | (dis.read() & 0xFF) << 8;
                array = new short[arrayLength];
                for (int i = 0; i < arrayLength; i++) {
                    array[i] = (short) reverseBytes(dis.readInt());
                }
            } finally {
                is.close();
            }
            return array;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Same file format again, but each value keeps only its low 8 bits, so every entry still takes
     * four bytes in the file.
     */
    private static byte[] loadByteArray(String name) {
        try {
            InputStream is = canvasClass.getResourceAsStream(name);
            DataInputStream dis = new DataInputStream(is);
            byte[] array;
            try {
                int arrayLength = dis.read() & 0xFF | (dis.read() & 0xFF) << 8;
                array = new byte[arrayLength];
                for (int i = 0; i < arrayLength; i++) {
                    array[i] = (byte) reverseBytes(dis.readInt());
                }
            } finally {
                is.close();
            }
            return array;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Splits the language file into messages, filling from index 0 in line order, and returns true
     * when the whole string has been scanned.
     */
    public static boolean loadTextLines() {
        try {
            InputStream stream = canvasClass.getResourceAsStream("/" + languageFile);
            DataInputStream dis = new DataInputStream(stream);
            StringBuffer sBuf = new StringBuffer();
            int messageIndex = 0;
            boolean loadTextFlag = true;
            // The file holds one readUTF string, so its content is limited by the 16-bit byte
            // length that readUTF reads first.
            String str = dis.readUTF();
            int strIndex = 0;
            // Lines end with '\r'; '\n' stays inside the line
            while (loadTextFlag) {
                char ch;
                // '\r' ends a line, while '\n' is kept as a character, so one message can span
                // several display lines.
                if ((ch = str.charAt(strIndex++)) != '\r' && ch != '\n') {
                    sBuf.append(ch);
                } else if (ch == '\n') {
                    sBuf.append('\n');
                } else if (ch == '\r') {
                    messages[messageIndex++] = sBuf.toString();
                    sBuf.delete(0, sBuf.length());
                }
                // Text after the last '\r' is never stored in messages, so the file must end with
                // '\r' for its final line to load.
                if (strIndex >= str.length()) {
                    loadTextFlag = false;
                }
            }
            dis.close();
            return true;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Reads big-endian UTF-16 characters with readChar and splits them on '\r' into an array of up
     * to 93 lines, each at most 255 characters long.
     */
    private static String[] loadStrings(String name, int count) throws IOException {
        String[] array = new String[93];
        InputStream iStream = canvasClass.getResourceAsStream(name);
        DataInputStream dis = new DataInputStream(iStream);
        int lineIndex = 0;
        int lineLength = 0;
        char[] charArr = new char[255];
        boolean loadTextStrings = true;
        // The first character of the file is read and discarded before any line starts.
        dis.readChar();
        while (loadTextStrings) {
            try {
                char ch;
                // Unlike loadTextLines, '\n' is dropped here, so a "\r\n" pair ends one line
                // without adding an empty one.
                if ((ch = dis.readChar()) != '\r' && ch != '\n') {
                    charArr[lineLength++] = ch;
                    continue;
                }
                if (ch == '\r') {
                    array[lineIndex++] = new String(charArr, 0, lineLength);
                    lineLength = 0;
                }
            } catch (EOFException ex) {
                loadTextStrings = false;
            }
        }
        dis.close();
        return array;
    }

    /**
     * Turns a relative name into an absolute resource path, so "a.png" and "/a.png" load the same
     * file.
     */
    public static Image loadImage(String name) {
        String path;
        if (name.charAt(0) != '/') {
            path = "/" + name;
        } else {
            path = name;
        }
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            image = null;
        }
        return image;
    }

    /**
     * Sprite file layout: two bytes passed to Sprite.load, one frame count, then for each frame
     * four single bytes and a 16-bit value with its high byte first. It returns null when load
     * rejects the data or when reading fails before the sprite is complete.
     */
    private static Sprite loadSprite(String imageName, String dataFileName, boolean loop) {
        Sprite sprite = null;
        try {
            InputStream iStream = canvasClass.getResourceAsStream(dataFileName);
            Sprite loaded;
            Sprite result;
            // The two read() calls run left to right, so the first file byte is the first
            // argument.
            if ((loaded = new Sprite()).load(imageName, iStream.read(), iStream.read())) {
                int frameInfoCount = iStream.read();
                for (int i = 0; i < frameInfoCount; i++) {
                    // Operator precedence groups the last argument as (first << 8) | second, which
                    // combines two bytes into one 16-bit value.
                    loaded.addFrame(iStream.read(), iStream.read(), iStream.read(),
                            iStream.read(),
                            iStream.read() << 8 | iStream.read() & 0xffff & 0xffffffffL);
                }
                result = loaded;
            } else {
                result = null;
            }
            iStream.close();
            sprite = result;
            if (result == null) {
                return null;
            }
            sprite.setLoop(loop);
        } catch (Throwable t) {
            // Load errors are ignored
        }
        return sprite;
    }

    /**
     * Returns null when BitmapFont.load rejects its arguments, so callers must check the result before
     * adding it to a menu.
     */
    public static BitmapFont loadFont(String pathBitmapFont, String pathGlyphRects, String pathCharMap, String pathAltImage, boolean setSpaceWidth, boolean upperCase) {
        BitmapFont bitmapFont;
        if (!(bitmapFont = new BitmapFont()).load(pathBitmapFont, pathGlyphRects, pathCharMap, pathAltImage, setSpaceWidth, upperCase)) {
            return null;
        }
        return bitmapFont;
    }

    /**
     * Advances the loading bar by one step and paints it at once; it does nothing until both
     * progress images are loaded.
     */
    private static void updateProgress() {
        if (loadBarImages != null && loadBarImages[0] != null && loadBarImages[1] != null) {
            // The step is clamped at progressSteps, so any extra calls leave the bar full rather
            // than overrunning.
            if (++progressStep > progressSteps) {
                progressStep = progressSteps;
            }
            // The bar length is the filled share of the first image's width; for example step 3 of
            // 10 with a 100-pixel image gives 30. progressSteps must not be 0 here.
            progressBarLength = progressStep * loadBarImages[0].getWidth() / progressSteps;
            instance.repaint();
            // serviceRepaints waits for the pending paint to finish, so the bar updates even while
            // the calling thread is busy loading.
            instance.serviceRepaints();
        }
    }


    // Loads the images and sprites named by a table of file-name indices into the given slot.
    private static boolean loadSpriteSet(byte data[], int slot)
    {
        // A table holding only its two count bytes returns before the slot is unloaded, so the
        // slot keeps its previous contents. The method always returns true.
        if (data == null || data.length <= 2)
            return true;

        // Table layout: image count, sprite count, one file-name index per image, then one sprite
        // entry of one or two bytes each.
        byte imageCount = data[0];
        byte spriteCount = data[1];
        // The slot is emptied before refilling, even when both counts are zero.
        unloadImages(slot);
        unloadSprites(slot);

        if (imageCount > 0)
        {
            Image[] images = allocateImages(slot, imageCount);

            for (int i = 0; i < imageCount; i++)
            {
                // A negative index leaves a null image; any other value must index `fileNames`, so
                // `loadFileNames` has to have run.
                if (data[i + 2] >= 0)
                    images[i] = loadImage(fileNames[data[i + 2]]);
                else
                    images[i] = null;

                updateProgress();
            }
        }

        if (spriteCount > 0)
        {
            Sprite[] sprites;

            // Only slots 0 to 4 have a sprite array.
            switch (slot)
            {
                default:
                    sprites = null;
                    break;

                case 0:
                    sprites = titleSprites = new Sprite[spriteCount];
                    break;

                case 1:
                    sprites = hudSprites = new Sprite[spriteCount];
                    break;

                case 2:
                    sprites = gameSprites = new Sprite[spriteCount];
                    break;

                case 3:
                    sprites = effectSprites = new Sprite[spriteCount];
                    break;

                case 4:
                    sprites = bannerSprites = new Sprite[spriteCount];
                    break;
            }

            // Counts the extra bytes taken by two-byte entries. Example: with imageCount 2, an sp2
            // entry at index 4 takes two bytes and sets extraBytes to 1, so the next entry starts at
            // 2+2+1+1 = 6.
            int extraBytes = 0;

            for (int i = 0; i < spriteCount; i++)
            {
                int cursor = 2 + imageCount + i + extraBytes;
                int end = cursor;
                String fileName = null;

                // If the table ends before this entry, the sprite stays null.
                if (data == null || data.length <= cursor)
                {
                    end = -1;
                } else {
                    if (data[cursor] >= 0)
                        fileName = fileNames[data[cursor]];

                    // A name shorter than five characters can't hold a base, a dot and a
                    // three-letter tag, so its sprite stays null.
                    if (fileName == null || fileName.length() < 5)
                    {
                        sprites[i] = null;
                    } else {
                        char[] baseBuf = new char[255];
                        char[] tagBuf = new char[4];
                        int baseLen = 0;
                        char c = fileName.charAt(0);

                        // Precondition: the name contains a '.' that is followed by at least three
                        // characters.
                        while (c != '.')
                        {
                            baseBuf[baseLen++] = c;
                            c = fileName.charAt(baseLen);
                        }

                        // For a name such as "hero.sp1", this gives the base "hero" and, below,
                        // the tag "sp1".
                        String baseName = new String(baseBuf, 0, baseLen);
                        int tagLen;

                        // three-letter tag after the dot
                        for (tagLen = 0; tagLen < 3; tagLen++)
                            tagBuf[tagLen] = fileName.charAt(baseLen + 1 + tagLen);

                        String tag = new String(tagBuf, 0, tagLen);
                        boolean animated = false;
                        String dataFileName = null;

                        // sp2 and sp3 take their data file from the next table entry
                        if (tag.equals("sp2") || tag.equals("sp3"))
                        {
                            // If the second byte is missing, end becomes -1 and the sprite stays
                            // null.
                            if (data.length <= cursor + 1)
                            {
                                end = -1;
                            } else {
                                if (data[cursor + 1] >= 0)
                                    dataFileName = fileNames[data[cursor + 1]];
                                else
                                    dataFileName = null;

                                // Consumes the data-file byte, so extraBytes grows by one for this
                                // entry.
                                end++;
                            }
                        } else {
                            // For other tags, the data file is the base name plus ".bin";
                            // "hero.sp1" uses "hero.bin".
                            dataFileName = new StringBuffer().append(baseName).append(".bin").toString();
                        }

                        if (end != -1)
                        {
                            // Tags sp1 and sp3 load animated; sp2 and any other tag load static.
                            if (tag.equals("sp1") || tag.equals("sp3"))
                                animated = true;

                            if (dataFileName != null)
                            {
                                // The frame image is always the base name with ".png".
                                String imageFile = new StringBuffer()
                                        .append(baseName).append(".png").toString();

                                sprites[i] = loadSprite(imageFile, dataFileName, animated);
                            } else {
                                sprites[i] = null;
                            }
                        }
                    }
                }

                updateProgress();
                // Adds the extra bytes this entry used: zero for one-byte entries and one after
                // the end++ above.
                extraBytes += end - cursor;
            }
        }

        return true;
    }

    /**
     * Decodes `coords` into the object arrays, the two start points, the enemy pair indices and
     * the angle toward the type-14 object.
     */
    private static void parseLevelData()
    {
        // Without data, all the previous level's results stay as they were.
        if (coords == null)
            return;

        // The start points and type 13/14/15 positions keep 0 when no such object appears.
        int cursor = 1;
        int enemyCount = 0;
        short goalX = 0; short goalY = 0;
        short exitX = 0; short exitY = 0;
        short type14X = 0; short type14Y = 0;

        // When the count is zero, the object arrays and start points from before stay unchanged.
        if ((objCount = coords[0]) > 0)
        {
            if (objTypes != null)
                objTypes = null;

            objTypes = new short[objCount];

            if (objXs != null)
                objXs = null;

            objXs = new short[objCount];

            if (objYs != null)
                objYs = null;

            objYs = new short[objCount];
            activeSlot = 0;

            if (bulletX == null)
                bulletX = new short[2];

            if (bulletY == null)
                bulletY = new short[2];

            // -1 marks a start point that this level does not define.
            for (int i = 0; i < 2; i++)
                bulletX[i] = bulletY[i] = -1;

            for (int i = 0; i < objCount; i++)
            {
                objTypes[i] = (short) coords[cursor++];
                objXs[i]    = (short) coords[cursor++];
                objYs[i]    = (short) coords[cursor++];

                short type = objTypes[i];
                short ox   = objXs[i];
                short oy   = objYs[i];

                if (type == 1 || type == 2)
                {
                    // this level swaps the two start points
                    if (world == 4 && levelIndex == 5)
                    {
                        if (type == 1)
                            type = objTypes[i] = 2;
                        else
                            type = objTypes[i] = 1;
                    }

                    // Type 1 fills entry 0 and type 2 fills entry 1.
                    int idx = 0;

                    if (type == 2)
                        idx++;

                    bulletX[idx] = ox;
                    bulletY[idx] = oy;

                    // Slot 0 wins whenever a type-1 object exists. Type 2 takes slot 1 only while
                    // entry 0 is still -1, so a type-2 object listed before a type-1 object is
                    // overridden later.
                    if (type == 1)
                        activeSlot = 0;
                    else if (type == 2 && bulletX[0] == -1)
                        activeSlot = 1;
                }

                // Types 5 through 12 are enemies, and this count sizes `blockedRanges`.
                if (objTypes[i] >= 5 && objTypes[i] < 13)
                    enemyCount++;

                // If a type repeats, the last object of that type sets these coordinates.
                switch (objTypes[i])
                {
                    default:
                        break;

                    case 13:
                        exitX = objXs[i];
                        exitY = objYs[i];
                        break;

                    case 14:
                        type14X = objXs[i];
                        type14Y = objYs[i];
                        break;

                    case 15:
                        goalX = objXs[i];
                        goalY = objYs[i];
                        break;
                }
            }
        }

        // Example: 4 objects take entries 1..12, so the pairs start at 13.
        pathStart = objCount * 3 + 1;

        if (blockedRanges != null)
        {
            blockedRanges = null;
            blockedCount = 0;
        }

        // Pairs are read two at a time, so the section after `pathStart` must have even length.
        // Entries that no pair matches stay 0.
        if (enemyCount > 0)
        {
            int found = 0;
            blockedRanges = new int[enemyCount];
            blockedCount = enemyCount;

            for (int i = pathStart; i < coords.length; )
            {
                int pairX = coords[i++];
                int pairY = coords[i++];

                for (int j = 0; j < objCount; j++)
                {
                    short type = objTypes[j];

                    if (type < 5 || type >= 13)
                        continue;

                    short jx = objXs[j];
                    short jy = objYs[j];

                    if (pairX != jx || pairY != jy)
                        continue;

                    blockedRanges[found++] = i;
                    break;
                }
            }
        }

        // Example: with `pathStart` 13, a match on the first pair leaves i at 15, so `exitIndex` is
        // 14, the index of its y value. With no match the field keeps its old value.
        for (int i = pathStart; i < coords.length; )
        {
            int tx = coords[i++];
            int ty = coords[i++];

            if (tx == exitX && ty == exitY)
            {
                exitIndex = i - 1;
                break;
            }
        }

        for (int i = pathStart; i < coords.length; )
        {
            int tx = coords[i++];
            int ty = coords[i++];

            if (tx == goalX && ty == goalY)
            {
                goalIndex = i - 1;
                break;
            }
        }

        // The result is negated, shifted by 16 and masked to 0..31. Example: if `computeAngle`
        // returns 4, then -4+16 = 12, so spinStep becomes 1.
        angle = -computeAngle(type14X - bulletX[activeSlot],
                              type14Y - bulletY[activeSlot]);
        angle = (angle + 16) & 31;

        if (angle >= 8 && angle <= 24)
            spinStep = 1;
        else
            spinStep = -1;
    }

    /**
     * Reads one field from each 4-int column of a furniture record. The column count is header
     * words 3 and 4 added together, and the columns start after 6 header words. Example: with
     * offset 0 and field 2, it reads entries 8, 12, 16 and so on.
     */
    private static short[] sliceShorts(int[] src, int offset, int field)
    {
        if (src == null || offset >= src.length)
            return null;

        int cursor = offset + 6;
        int totalCols = src[cursor - 3] + src[cursor - 2];
        short[] result = new short[totalCols];

        for (int i = 0; i < totalCols; i++)
        {
            result[i] = (short) src[cursor + (i << 2) + field];
        }

        return result;
    }

    /**
     * Maps field 0 of each column to its position in the table and puts field 1 into the top bit.
     * One id missing from the table makes the whole result null.
     */
    private static byte[] sliceBytes(int[] src, int offset, byte[] table)
    {
        if (src == null || offset >= src.length ||
            table == null || table.length <= 0)
            return null;

        int cursor = offset + 6;
        int totalCols = src[cursor - 3] + src[cursor - 2];
        byte[] result = new byte[totalCols];

        for (int i = 0; i < totalCols; i++)
        {
            int typeId = src[cursor + (i << 2)];
            int flag   = src[cursor + (i << 2) + 1];

            int tableIdx = -1;
            if (table != null && table.length > 0)
            {
                for (int j = 0; j < table.length; j++)
                {
                    if (table[j] != typeId)
                        continue;

                    tableIdx = j;
                    break;
                }
            }

            if (tableIdx <= -1)
                return null;

            // table index in the low bits, flag in the top bit
            result[i] = (byte) (tableIdx | (flag << 7));
        }

        return result;
    }

    /**
     * Loads the furniture record for level world*6+levelIndex: its distinct type images go into
     * slot 3, and its positions and kinds into the furniture arrays.
     */
    private static void loadFurniture()
    {
        int cursor = 0;
        furnitureX = null;
        furnitureY = null;
        furnitureKinds = null;
        // The furniture arrays are nulled first, so they stay null if this level has no record.
        int[] data = loadIntArray("/furniture.bin");

        // skip the records of the levels before this one
        for (int i = 0; i < world * 6 + levelIndex; i++)
        {
            cursor += 6;
            if (cursor < data.length)
                cursor += (data[cursor - 3] + data[cursor - 2]) << 2;
        }

        // With no record for this level, the method returns before slot 3 is touched.
        if (cursor + 6 >= data.length)
            return;

        progressSteps += data[cursor + 3] + data[cursor + 4];
        byte[] typeIds = null;
        byte[] distinctIds = null;
        int columnCount = 0;

        if (data != null && cursor < data.length)
        {
            columnCount = data[cursor + 3] + data[cursor + 4];
            typeIds = new byte[columnCount];
            // Header word 5 bounds the number of distinct type ids. Ids beyond that many are not
            // recorded, and `sliceBytes` then returns null.
            int maxDistinctIds = data[cursor + 5];
            distinctIds = new byte[maxDistinctIds];

            for (int i = 0; i < columnCount; i++)
            {
                typeIds[i] = (byte) data[cursor + 6 + (i << 2)];
            }

            for (int i = 0; i < distinctIds.length; i++)
                distinctIds[i] = -1;

            int distinctCount = 0;

            // Collects distinct ids in first-seen order; the row {4, 9, 4, 2} gives {4, 9, 2}. A
            // -1 slot marks free space.
            for (int i = 0; i < typeIds.length; i++)
            {
                byte v = typeIds[i];
                int j  = 0;

                while (j < distinctIds.length)
                {
                    if (distinctIds[j] != v)
                    {
                        if (distinctIds[j] == -1)
                        {
                            distinctIds[j] = v;
                            distinctCount++;
                            break;
                        }
                    }
                    else
                        break;

                    j++;
                }
            }

            byte[] tmp = new byte[distinctCount];
            System.arraycopy(distinctIds, 0, tmp, 0, distinctCount);
            distinctIds = tmp;
        }

        unloadImages(3);
        unloadSprites(3);

        if (distinctIds != null && distinctIds.length > 0)
        {
            allocateImages(3, distinctIds.length);

            for (int i = 0; i < distinctIds.length; i++)
            {
                // Image i is "/<id>.png", for example "/9.png", so its position matches the table
                // index that `sliceBytes` encodes.
                effectImages[i] = loadImage(new StringBuffer()
                        .append("/")
                        .append(Integer.toString(distinctIds[i]))
                        .append(".png").toString());
            }
        }

        // Fields 2 and 3 hold x and y, giving three arrays indexed in parallel by column.
        furnitureX     = sliceShorts(data, cursor, 2);
        furnitureY     = sliceShorts(data, cursor, 3);
        furnitureKinds = sliceBytes(data, cursor, distinctIds);
    }

    private static void loadFileNames() throws IOException
    {
        // The old list is dropped first so both lists are never held at once.
        unloadFileNames();
        fileNames = loadStrings("/filenames.txt", 93);
    }

    private static void unloadFileNames()
    {
        if (fileNames != null)
        {
            fileNames = null;
            // Only a request to the VM to reclaim the dropped list.
            System.gc();
        }
    }

    /**
     * Allocates each buffer only when missing, so contents carry over between calls and only
     * `bugCount` returns to 1.
     */
    private static void initBuffers()
    {
        if (bugFlags == null)
            bugFlags = new int[100];

        if (bugOrder == null)
            bugOrder = new byte[100];

        bugCount = 1;

        if (bugPositions == null)
            bugPositions = new short[100];

        if (heights2 == null)
            heights2 = new byte[100];

        if (bugHealth == null)
            bugHealth = new byte[100];

        if (gridX == null)
            gridX = new short[17];

        if (gridY == null)
            gridY = new short[17];

        if (gridSlots == null)
            gridSlots = new byte[17];

        if (gridBugs == null)
            gridBugs = new byte[17];

        if (aimX == null)
            aimX = new short[3];

        if (aimY == null)
            aimY = new short[3];

        if (shotQueue == null)
            shotQueue = new short[3];
    }

    private static void clearTimers()
    {
        // Nine timers, all zeroed on every call.
        if (timers == null)
            timers = new long[9];

        for (int i = 0; i < 9; i++)
            timers[i] = 0L;
    }

    private static void loadMedalTargets()
    {
        medalTargets = loadIntArray("/medaltargets.bin");
        // A fresh array each call, so every score counter starts at zero.
        scoreCounters = new int[8];

        for (int i = 0; i < scoreCounters.length; i++)
            scoreCounters[i] = 0;
    }

    private static void allocTempArrays()
    {
        // The previous arrays are released before the new three-entry ones are made.
        freeTempArrays();
        cardNames = new String[3];
        layoutCoords = new short[3];
        popupTimes = new long[3];
        popupDone = new boolean[3];
    }

    private static void freeTempArrays()
    {
        cardNames = null;
        layoutCoords = null;
        popupTimes = null;
        popupDone = null;
    }

    private static void resetLevel(boolean full)
    {
        MenuManager.stopAudio();
        lives = 3;
        collectedLetters = 0;

        // A non-full reset that finds the game stopped sets it running again and calls
        // `MenuManager.saveProgress`.
        if (!full && !running)
        {
            running = true;
            MenuManager.saveProgress(false, false);
        }

        MenuManager.loadProgress(true);

        // A full reset also returns to world 0, level 0 and clears score counter 0.
        if (full)
        {
            if (scoreCounters != null)
                scoreCounters[0] = 0;

            world = 0;
            levelIndex = 0;
        }
    }

    /**
     * Resets per-level state from `world` and `levelIndex`. `restart` also places the anchor and
     * player and sets the aim. Requires `parseLevelData`, `initBuffers`, `clearTimers`,
     * `loadMedalTargets` and hud sprites 0, 1 and 30.
     */
    private static boolean startLevel(boolean restart)
    {
        minColor = 1;
        maxColor = 4;

        // The piece range is 1..4, then 1..5 from world 2 and 1..6 from world 4.
        if (world >= 2)
            maxColor++;

        if (world >= 4)
            maxColor++;

        colorMask = 0;

        // Example: the range 1..4 gives 0x1E, and 1..6 gives 0x7E.
        for (int i = minColor; i <= maxColor; i++)
            colorMask |= (1 << i);

        int levelNumber = world * 6 + levelIndex;

        markMin = 1;
        markMax = 5;

        // Level number to `markMax`: 0–1 give 5, 2 gives 7, 3–11 give 8, 12–14 give 9, 15–17 give
        // 10, 18–26 give 11, 27–32 give 12 and 33 on give 13.
        if (levelNumber > 1)
            markMax = 7;

        if (levelNumber > 2)
            markMax = 8;

        if (levelNumber > 11)
            markMax = 9;

        if (levelNumber > 14)
            markMax = 10;

        if (levelNumber > 17)
            markMax = 11;

        if (levelNumber > 26)
            markMax = 12;

        if (levelNumber > 32)
            markMax = 13;

        bugHealth[0] = 0;
        // Leaves only the top bit set on entry 0.
        bugHealth[0] |= 0x80;
        bonusType = 0;
        pendingCode = 0;
        mode = 0;
        timers[6] = timers[5] = 0;
        bonusTicks = 0;
        chasing = false;
        aimAlongPath = false;
        chaseDone = false;
        blastStage = blastIndex = 0;
        blastActive = false;
        // Score counter 0 is kept here; only a full `resetLevel` clears it.
        scoreCounters[1] = scoreCounters[2] = scoreCounters[3] =
            scoreCounters[4] = scoreCounters[5] = scoreCounters[6] = scoreCounters[7] = 0;

        if (restart)
        {
            int sx = anchorX = bulletX[activeSlot];
            int sy = anchorY = bulletY[activeSlot];
            // The player starts one sprite width left of the screen and is centred vertically.
            int px = playerX = -hudSprites[0].getWidth();
            int py = playerY = (screenHeight >> 1) - (hudSprites[0].getHeight() >> 1);

            // The y difference is taken as sy-py, the reverse of the x order. The result is
            // wrapped to 0..31.
            swingAngle = -computeAngle(px - sx, sy - py);
            swingAngle &= 31;
            // Example: a start at (100, 50) and a player at (-20, 60) give 120+10 = 130.
            aimDistance = Math.abs(sx - px) + Math.abs(sy - py);
            wheelOffsetX = 10;
            wheelOffsetY = 12;
            trailReached = false;
            wheelIn = false;
            swingDone = false;
            shooterReady = false;
            // `aimAngle` spans -15..16, and Java's remainder keeps the sign. Example: swingAngle 3
            // gives 13 and dir 5, while 20 gives -4 and dir -4.
            aimAngle = 8 - swingAngle + 8;
            int dir = aimAngle % 8;

            if (hudSprites[1] != null)
            {
                hudSprites[1].setAnimation(0);
                hudSprites[1].setFrame(dir);
            }

            if (hudSprites[0] != null)
            {
                hudSprites[0].setAnimation(0);
                hudSprites[0].setFrame(dir);
            }
        }

        bulletActive = false;
        jumping = false;
        fastMode = false;
        chainAtEnd = levelCleared = false;
        meter = 0;

        // Turned on for each level index that is a positive multiple of 5.
        if (levelIndex > 0 && levelIndex % 5 == 0)
            fastMode = true;

        markerOffPath = blinking = false;
        markerPosition = 0;
        endingLevel = false;
        bonusActive2 = false;
        timers[2] = 0;
        // Entry 94 holds `pathStart` for the current level.
        bugPositions[94] = (short) pathStart;

        if (hudSprites[SPRITE_IDX_CG_INTRO_STARS] != null)
            hudSprites[SPRITE_IDX_CG_INTRO_STARS].setAnimation(0);

        trailIn = false;
        introRunning = false;
        launched = false;
        lastClearPosition = 0;

        for (int i = 0; i < 3; i++)
        {
            // Keeps the bits above bit 12 of each pick.
            shotQueue[i] = (short) (pickWeighted(minColor, maxColor) >> 13);
        }

        insertPiece(64, pickWeighted(minColor, maxColor));
        bugsIn = false;

        return true;
    }

    private static void clearBitmaskData()
    {
        bitmaskData = null;
        // Always replaced by a fresh array; the loop zeroes it.
        bitmaskData = new byte[21];

        for (int i = 0; i < bitmaskData.length; i++)
            bitmaskData[i] = 0;
    }

    public final boolean initialize()
    {
        try
        {
            // These are set first so they exist even if a later step throws.
            instance    = this;
            canvasClass = this.getClass();
            this.setFullScreenMode(true);
            keyData     = loadByteArray("/keys.bin");
            firstRun    = false;
            dirty       = false;

            String sw = midlet.getAppProperty("Set-Screen-Width");
            String sh = midlet.getAppProperty("Set-Screen-Height");

            // A present property must parse as an integer. Any exception in this block, including
            // a failed parse, skips the remaining steps, and the method still returns true.
            if (sw != null)
                screenWidth = Integer.parseInt(sw);
            else
                screenWidth = this.getWidth();

            if (sh != null)
                screenHeight = Integer.parseInt(sh);
            else
                screenHeight = this.getHeight();

            languageFile = LANGUAGES[0];

            // Allocated only once, so these arrays survive repeated calls.
            if (itemIds    == null) itemIds    = new int[100];
            if (itemCounts == null) itemCounts = new int[100];
            if (itemTimes  == null) itemTimes  = new long[100];
            if (activeFlags == null) activeFlags = new boolean[100];

            soundEnabled = true;
            soundVolume = 4;
            vibrationEnabled = true;

            clearBitmaskData();

            maskHi = maskLo = 0;
            // Both states start at -1, so no state is current yet.
            prevState = -1;
            state = -1;
            savedSubState = 0;
            subState = 0;
            difficulty = 0;
            world = levelIndex = 0;
            levelCleared = chainAtEnd = false;
            started = true;

            System.currentTimeMillis();
        } catch (Exception ex) {}

        return true;
    }

    // Sine of a 64-step angle scaled to 256; flip shifts by a quarter turn for the cosine.
    private static int sineOf(int angle, boolean flip)
    {
        // A quarter turn is 16 of the 64 steps, so this gives the cosine.
        if (flip)
            angle += 16;

        // Masking wraps negative angles too; -1 becomes 63.
        angle &= 63;

        if (angle < 16)
            return sineTable[angle];

        if (angle == 16)
            return 256;

        // Angles 17..32 mirror the first quadrant; angle 20 returns sineTable[12], which is 236.
        if (angle <= 32)
            return sineTable[32 - angle];

        // The lower half is negative; angle 40 returns -sineTable[8], which is -181.
        if (angle < 48)
            return -sineTable[angle - 32];

        if (angle == 48)
            return -256;

        // Angle 60 returns -sineTable[4], which is -97.
        return -sineTable[64 - angle];
    }

	/**
	 * Folds the vector into the first octant by taking absolute values and swapping so that dx >=
	 * dy, then looks up the octant angle in indexTable. It unfolds the result by quadrant onto a
	 * 0..256 circle where (0,+y)=0, (+x,0)=64, (0,-y)=128 and (-x,0)=192, and rounds to 32 steps.
	 * For example, dx=-3, dy=0 gives 192, then (192+4)>>3 = 24.
	 */
	private static int computeAngle(int dx, int dy)
	{
		int angle = 0;
		if (dx == 0)
		{
			angle = dy < 0 ? 128 : 0;
		}
		else
		{
			if (dy == 0)
			{
				angle = dx < 0 ? 192 : 64;
			}
			else
			{
				boolean negX = false;
				boolean negY = false;
				boolean swapped = false;
				if (dx < 0)
				{
					negX = true;
					dx = -dx;
				}
				if (dy < 0)
				{
					negY = true;
					dy = -dy;
				}
				if (dx < dy)
				{
					swapped = true;
					int t = dx;
					dx = dy;
					dy = t;
				}
				// Minor-to-major ratio in 8-bit fixed point, 0..256 because dy <= dx; shifting it
				// right by 2 gives a table index of 0..64.
				int ratio = (dy << 8) / dx;
				byte tableValue = indexTable[ratio >> 2];
				// ratio is reused from here on to hold the unfolded 0..256 angle.
				ratio = 0;
				if (negX)
				{
					if (negY)
					{
						ratio = swapped ? tableValue + 128 : 192 - tableValue;
					}
					else
					{
						ratio = swapped ? 256 - tableValue : tableValue + 192;
					}
				}
				else
				{
					if (negY)
					{
						ratio = swapped ? 128 - tableValue : tableValue + 64;
					}
					else
					{
						ratio = swapped ? tableValue + 0 : 64 - tableValue;
					}
				}
				angle = ratio;
			}
		}
		// Adding half of the step before shifting by 3 rounds to the nearest of 32 directions
		// instead of truncating.
		angle += 4;
		angle >>= 3;
		return angle;
	}

	/**
	 * Coarse-to-fine climb: it steps up by 10 while result squared is below n, then backs off one
	 * step and halves it (10, 5, 2, 1) until the step is 0. For positive n this gives the largest
	 * r with r*r < n. Trace for n=50: 10 overshoots, back to 0; 5, then 10 overshoots, back to 5;
	 * 7, then 9 overshoots, back to 7; 8 overshoots, back to 7. For n=49 the same rule gives 6.
	 */
	private static int integerSqrt(int n)
	{
		int step = 10;
		int result = 0;
		while (true)
		{
			if (result * result < n)
			{
				result += step;
				continue; // keep increasing result
			}

			// Overshot: step back
			result -= step;
			step >>= 1; // step = step / 2

			if (step == 0)
			{
				break;
			}
		}

		return result;
	}

	/**
	 * Takes 16 random bits and splits them into equal buckets, one per value in the range,
	 * starting at lowerBound rather than at 0. A value below the first bucket or past the last one
	 * leaves result at lowerBound. For 1..3 each bucket is 21845 wide: 1..21845 gives 1,
	 * 21846..43690 gives 2, and 43691..65535 gives 3.
	 */
	private static int randomInRange(int lowerBound, int upperBound)
	{
		// The generator is created on first use, so callers need no setup.
		if (random == null)
		{
			random = new Random();
		}

		int randomValue = random.nextInt() & 0xFFFF;
		int rangeSize = 0xFFFF / (upperBound - lowerBound + 1);
		int threshold = lowerBound;
		int result = lowerBound;

		for (int i = lowerBound; i <= upperBound; i++)
		{
			if (randomValue >= threshold && randomValue < threshold + rangeSize)
			{
				result = i;
				break;
			}
			threshold += rangeSize;
		}

		return result;
	}

	/**
	 * Copies the sprite's id, count, time and active state into the item arrays at the same index.
	 * A slot at or past itemIds.length is ignored without error.
	 */
	private static void setTrack(int slot, Sprite sprite)
	{
		if (slot < itemIds.length)
		{
			itemIds[slot] = sprite.getAnimation();
			itemCounts[slot] = sprite.getFrame();
			itemTimes[slot] = sprite.getTime();
			activeFlags[slot] = sprite.isActive();
		}
	}

	/**
	 * Formats seconds as m:ss, with unpadded minutes and seconds padded to two digits. For
	 * example, 125 gives "2:05", 7 gives "0:07" and 600 gives "10:00".
	 */
	private static String formatTime(int totalSeconds)
	{
		String timeString;

		if (totalSeconds > 59)
		{
			int minutes = totalSeconds / 60;
			String minutesString = Integer.toString(minutes);

			// totalSeconds modulo 60, the seconds left over after whole minutes.
			int seconds = totalSeconds - (totalSeconds / 60) * 60;
			if (seconds > 9)
			{
				timeString = (new StringBuffer()).append(minutesString).append(":").append(Integer.toString(seconds)).toString();
			}
			else
			{
				timeString = (new StringBuffer()).append(minutesString).append(":0").append(Integer.toString(seconds)).toString();
			}
		}
		else
		{
			if (totalSeconds > 9)
			{
				timeString = (new StringBuffer()).append("0:").append(Integer.toString(totalSeconds)).toString();
			}
			else
			{
				timeString = (new StringBuffer()).append("0:0").append(Integer.toString(totalSeconds)).toString();
			}
		}

		return timeString;
	}

	private static void resetState()
	{
		// Initialize the first bug with default values
		bugFlags[0] = 0x802029;
		bugOrder[0] = 0;
		bugPositions[0] = 0;
		bugHealth[0] = 0;

		// Initialize remaining bugs with default values
		for (int i = 1; i < 100; i++)
		{
			bugFlags[i] = 0x804029;
			bugOrder[i] = 0;
			bugPositions[i] = 0;
			bugHealth[i] = 0;
		}

		// Reset bug count
		bugCount = 1;

		// Initialize the grid: set all positions to -40 (off-screen) and values to -1
		for (int i = 0; i < 16; i++)
		{
			// addPending treats an entry whose x and y are both -40 as free, so this empties all
			// 16 pending entries.
			gridX[i] = gridY[i] = -40;
			gridSlots[i] = gridBugs[i] = -1;
		}

		// Initialize 3 cursors
		for (int i = 0; i < 3; i++)
		{
			shotQueue[i] = 2;
			aimX[i] = -40;
			aimY[i] = -40;
		}

		// Clear state flags
		firePending = false;
		shotActive = false;
		shotLanded = false;
		shooterReady = false;
	}

	/**
	 * Clears the removed piece's slot, then closes the gap in the queue. For example, order
	 * [0,5,3,7] with count 4 and queueIndex 1 clears slot 5 and leaves [0,3,7] with count 3. The
	 * old last entry stays in the array past bugCount. Out-of-range indexes do nothing.
	 */
	private static void removeFromQueue(int queueIndex)
	{
		// Check if the index is valid
		if (queueIndex >= 0 && queueIndex < bugCount)
		{

			// Get the bug index to remove
			int bugIndex = bugOrder[queueIndex];

			// Clear this bug's entry
			clearSlot(bugIndex);

			// Shift all bugs after this one to fill the gap
			for (int i = queueIndex; i < bugCount - 1; i++)
			{
				bugOrder[i] = bugOrder[i + 1];
			}

			// Decrease bug count
			bugCount--;
		}
	}

	private static int sizeIndex(int size)
	{
		int result;
		// Map a size value (16384, 32768, ...) to an index (4..9).
		// Returns -1 if the size doesn't match a known size.
		if (size == 0x4000)
		{
			result = 4;
		}
		else if (size == 0x8000)
		{
			result = 5;
		}
		else if (size == 0x10000)
		{
			result = 6;
		}
		else if (size == 0x20000)
		{
			result = 7;
		}
		else if (size == 0x40000)
		{
			result = 8;
		}
		else if (size == 0x80000)
		{
			result = 9;
		}
		else
		{
			result = -1;
		}
		return result;
	}

	/**
	 * Size field values go from 0x2000 up to 0x80000, doubling each time, and map to slots 0..6,
	 * so slot s holds size 0x2000 << s. Any other value, including 0, also gives 0.
	 */
	private static final int sizeSlot(int size)
	{
		if (size == 8192)
		{
			return 0;
		}
		if (size == 16384)
		{
			return 1;
		}
		if (size == 32768)
		{
			return 2;
		}
		if (size == 65536)
		{
			return 3;
		}
		if (size == 131072)
		{
			return 4;
		}
		if (size == 262144)
		{
			return 5;
		}
		if (size == 524288)
		{
			return 6;
		}
		return 0;
	}

	/**
	 * Inverse of sizeSlot for slots 0..6; other slots give 0.
	 */
	private static final int slotSize(int slot)
	{
		if (slot == 0)
		{
			return 8192;
		}
		if (slot == 1)
		{
			return 16384;
		}
		if (slot == 2)
		{
			return 32768;
		}
		if (slot == 3)
		{
			return 65536;
		}
		if (slot == 4)
		{
			return 131072;
		}
		if (slot == 5)
		{
			return 262144;
		}
		if (slot == 6)
		{
			return 524288;
		}
		return 0;
	}

	/**
	 * Finds the bit in colorMask nearest to index. It checks index itself, then searches upward to
	 * 6, then downward to 1, and falls back to 1 if nothing is found. Bit 0 is found only when
	 * index is 0. Example: colorMask with bits 2 and 5 set, index 3 gives 5, and index 6 gives 2.
	 */
	private static int nextSetBit(int index)
	{
		int found = 1;

		// If the current bit at 'index' is set, return it
		if (((colorMask & (1 << index)) >> index) == 1)
		{
			found = index;
		}
		else
		{
			// Search upward from index+1 up to 6
			boolean foundUp = false;
			for (int up = index + 1; up <= 6; up++)
			{
				int bit = (colorMask & (1 << up)) >> up;
				if (bit == 1)
				{
					foundUp = true;
					found = up;
					break;
				}
			}

			// If not found upward, search downward from index-1 down to 1
			if (!foundUp)
			{
				boolean foundDown = false;
				for (int down = index - 1; down > 0; down--)
				{
					int bit = (colorMask & (1 << down)) >> down;
					if (bit == 1)
					{
						foundDown = true;
						found = down;
						break;
					}
				}

				// Nothing found: return 1
				if (!foundDown)
				{
					found = 1;
				}
			}
		}

		return found;
	}

	/**
	 * Draws a random slot, moves it to the nearest slot present in colorMask, and returns that
	 * slot's size value, ready to OR into a flag word.
	 */
	private static int pickWeighted(int min, int max)
	{
		int index = randomInRange(min, max);

		// Nearest set bit to the random index, or the fallback
		int result = nextSetBit(index);

		// Fixed cycling pattern (only if enabled)
		if (cheat2008Active)
		{
			// Group cycle indices into categories
			int category;
			if (cheat2008Counter == 0 || cheat2008Counter == 1 || cheat2008Counter == 2)
			{
				category = 1;
			}
			else if (cheat2008Counter == 3 || cheat2008Counter == 7)
			{
				category = 2;
			}
			else if (cheat2008Counter == 4 || cheat2008Counter == 5 || cheat2008Counter == 6)
			{
				category = 3;
			}
			else
			{
				category = result;
			}

			// Increment cycle
			cheat2008Counter++;
			if (cheat2008Counter > 7)
			{
				cheat2008Counter = 0;
			}

			result = category;
		}

		// Second lookup
		return slotSize(result);
	}

	/**
	 * Slot 0 belongs to the head, so the search starts at 1. It returns -1 when none of slots
	 * 1..99 has type 0x20, and callers test for index > 0.
	 */
	private static int findFreeSlot()
	{
		int i = 1;
		while (i < 100)
		{
			// check flags of bug at index i
			int flags = bugFlags[i];
			// extract bits 5..12
			int slotType = flags & 0x1FE0;
			// 0x20 = free slot marker
			if (slotType == 0x20)
			{
				return i;
			}
			i++;
		}
		// no free slot
		return -1;
	}

	/**
	 * The sizeBits argument is ORed straight into the flag word, so it must be a size field value
	 * such as pickWeighted returns, not a slot number. The new piece starts at pathStart and
	 * enters the queue at position 1, behind the head. For example, order [0,4,9] with new slot 6
	 * becomes [0,6,4,9]. At 100 queued pieces the slot is still written but not queued.
	 */
	private static void insertPiece(int type, int sizeBits)
	{
		// get a free slot index
		int index = findFreeSlot();

		// if a free slot was found (index > 0)
		if (index > 0)
		{
			// set flags for the new bug
			// base flag bits: 0x49 | size bits | 0x400000 (bit 22)
			bugFlags[index] = 0x49 | sizeBits | 0x400000;

			// set position to base
			bugPositions[index] = (short) pathStart;

			// init height/timer to 0
			heights2[index] = 0;

			// add to queue if there is room
			if (index > 0 && bugCount < 100)
			{
				// shift elements to make room for the new bug at position 1
				// (inserting after bug[0])
				for (int i = bugCount; i > 1; i--)
				{
					bugOrder[i] = bugOrder[i - 1];
				}

				// insert new bug index into processing queue at position 1
				bugOrder[1] = (byte) index;
				bugCount++;
			}
		}
	}

	/**
	 * The head's type advances only one step at a time, 0x20 to 0x40 or 0x40 to 0x80. Other
	 * requests, repeats and skipped steps are ignored.
	 */
	private static void updateHead(int type)
	{
		// Extract the front segment's type
		int headType = bugFlags[0] & 0x1FE0;

		// Proceed only for 0x20 -> 0x40 or 0x40 -> 0x80
		if ((type == 0x40 || type == 0x80) &&
				((headType == 0x20 && type == 0x40) ||
						(headType == 0x40 && type == 0x80)))
		{

			// Clear the type bits and set the new type
			bugFlags[0] &= ~0x1FE0;
			bugFlags[0] |= type;

			// On 0x80, reset the position and the 0xC00000 state bits
			if (type == 0x80)
			{
				bugPositions[0] = (short) pathStart;
				// Leaves the head's zone bits in the 0x400000 state, the same value moveAlongPath
				// sets for a piece outside every zone.
				bugFlags[0] &= ~0xC00000;
				bugFlags[0] |= 0x400000;
			}
		}
	}

	private static final void clearSlot(int index)
	{
		bugFlags[index] = 8405036;
		bugPositions[index] = (short) pathStart;
	}

	/**
	 * coords holds x,y pairs, so a position of coords.length-2 or more means the piece's last pair
	 * on the path. A piece there qualifies whenever chainAtEnd is set; otherwise it qualifies only
	 * when hasRun reports no run.
	 */
	private static boolean canPlace(int bugId, int queueIndex)
	{
		boolean atPathEnd = bugPositions[bugId] >= (coords.length - 2);

		if (atPathEnd)
		{
			if (!chainAtEnd)
			{
				if (!hasRun(queueIndex, bugFlags[bugId] & 0x3FE000))
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * index is a queue position, and id is the slot found at it. The step is 2 for moveState 1 (4 in
	 * fastMode), 0 for moveState 4 and 16 otherwise, and it is negated when dirBits is 0x10. It gains
	 * 2 more when the head's type is 0x80 and both the head and the last queued piece have zone
	 * bits 0x800000. When endingLevel is set, a piece whose 0x18 bits equal 0x08 does not move.
	 */
	private static void moveAlongPath(int index, int moveState, int dirBits)
	{
		byte id = bugOrder[index];
		boolean movingForward = ((bugFlags[id] & 0x18) == 0x08);
		if (endingLevel && movingForward)
		{
			return;
		}
		else
		{
			int step;

			if (moveState == 1)
			{
				step = fastMode ? 4 : 2;
			}
			else if (moveState == 4)
			{
				step = 0;
			}
			else
			{
				step = 0x10;
			}

			if (dirBits == 0x10)
			{
				step = -step;
			}

			boolean headInline = (bugFlags[0] & 0x1FE0) == 0x80;
			boolean headInZone = (bugFlags[0] & 0xC00000) == 0x800000;

			if (headInline && moveState != 4 && headInZone
					&& (bugFlags[bugOrder[bugCount - 1]] & 0xC00000) == 0x800000)
			{
				step += 2; // 0x02
			}

			bugPositions[id] += step;

			// Clamps the position to the last x,y pair of the path, so the coords lookups in
			// addPending stay in range.
			if (bugPositions[id] > coords.length - 2)
			{
				bugPositions[id] = (short) (coords.length - 2);
			}

			// heights2 gains four times the step and, being a byte, wraps.
			heights2[id] += (step << 2);

			if (blockedRanges != null)
			{
				short position = bugPositions[id];

				boolean isInside = false;
				boolean isNear = false;

				// Check ranges
				for (int j = 0; j < blockedCount; j++)
				{
					int zoneStart = blockedRanges[j++];
					int zoneStop = blockedRanges[j];

					// Check if bug is inside a restricted zone
					if (position > zoneStart && position < zoneStop)
					{
						isInside = true;
						break;
					}

					// Check if bug is near a restricted zone (within 0x2C / 44 of its ends)
					if (position > (zoneStart - 0x2C) && position < (zoneStop + 0x2C))
					{
						isNear = true;
						break;
					}
				}

				// Update position data based on state
				if (isInside || isNear)
				{
					// Reset bits (Clear 0xC00000 and the near bit)
					int newFlags = bugFlags[id] & ~0x1C00000;

					if (isInside)
					{
						// Set inside bit (0x800000)
						newFlags |= 0x800000;
					}
					else
					{
						// Set near bit (0x1000000)
						newFlags |= 0x1000000;
					}
					bugFlags[id] = newFlags;
				}
				else
				{
					// Outside every zone
					int newFlags = bugFlags[id] & ~0x1C00000;
					newFlags |= 0x400000;
					bugFlags[id] = newFlags;
				}
			}
		}
	}

	/**
	 * Parks the single cursor at the off-screen -40 position with shotFlags 0x4000, and drops
	 * held input and the ai flags.
	 */
	private static void resetShot()
	{
		shotX = -40;
		shotY = -40;
		shotFlags = 0x4000;
		firePending = false;
		shotActive = false;
		shotLanded = false;
	}

	/**
	 * Offsets the active bullet's x by distance times the sineOf value divided by 256, so that
	 * value is treated as 8-bit fixed point. For example, distance 100 and a value of 128 add 50.
	 */
	private static int polarX(int distance, int angle)
	{
		int offset = distance * sineOf(angle, false) / 256;

		return bulletX[activeSlot] + offset;
	}

	/**
	 * Same as polarX, but for y, with the true flag passed to sineOf.
	 */
	private static int polarY(int distance, int angle)
	{
		int offset = distance * sineOf(angle, true) / 256;

		return bulletY[activeSlot] + offset;
	}

	/**
	 * shotQueue entries hold size values shifted right by 13, so shifting left by 13 restores the
	 * size for the test. If cursor 2 holds 0x100000 or 0x200000 it is kept, and cursors 0 and 1
	 * take value0 and value2. Otherwise a cursor 1 holding one of those is kept. With overwriteAll set,
	 * all three are overwritten.
	 */
	private static void setShotQueue(int value0, int value1, int value2, boolean overwriteAll)
	{
		boolean keepThird = (shotQueue[2] << 13) == 0x200000 || (shotQueue[2] << 13) == 0x100000;

		if (!overwriteAll && keepThird)
		{
			shotQueue[0] = (short) value0;
			shotQueue[1] = (short) value2;
		}
		else if (!overwriteAll && ((shotQueue[1] << 13) == 0x200000 || (shotQueue[1] << 13) == 0x100000))
		{
			shotQueue[0] = (short) value1;
			shotQueue[2] = (short) value2;
		}
		else
		{
			shotQueue[0] = (short) value0;
			shotQueue[1] = (short) value1;
			shotQueue[2] = (short) value2;
		}
	}

	/**
	 * Counts pieces of refSize on both sides of startIndex, skipping already-collapsed type 0x100
	 * pieces and stopping at the first different piece. A gap above 46 between successive matches
	 * ends that side without counting the far piece. Example: matches at positions 100, 130 and
	 * 160 count 3 and return true; a third match at 210 instead leaves 2, which returns false.
	 */
	private static boolean hasRun(int startIndex, int refSize)
	{
		int count = 0;
		int lastIndex;

		if (chainAtEnd || !launched)
		{
			return false;
		}

		// 1. Scan Backwards from startIndex
		lastIndex = startIndex;
		// The backward scan includes startIndex itself but never reaches queue index 0, the head.
		for (int i = startIndex; i > 0; i--)
		{
			int slotType = bugFlags[bugOrder[i]] & 0x1FE0;
			int slotSize = bugFlags[bugOrder[i]] & 0x3FE000;

			// Match found: same size, type neither 0x100 nor 0x1000
			if (slotSize == refSize && slotType != 0x100 && slotType != 0x1000)
			{
				count++;
				// Spacing Check
				if (i != lastIndex && (bugPositions[bugOrder[lastIndex]] - bugPositions[bugOrder[i]] > 46))
				{
					count--;
					break;
				}
				lastIndex = i;
			}
			else if (slotType != 0x100)
			{
				// Different piece: a same-size 0x1000 piece cancels the run
				if (slotSize == refSize && slotType == 0x1000)
				{
					return false;
				}
				break;
			}
		}

		// 2. Scan Forwards from startIndex + 1
		lastIndex = startIndex; // Reset lastIndex to compare forward neighbors
		for (int j = startIndex + 1; j < bugCount; j++)
		{
			int slotType = bugFlags[bugOrder[j]] & 0x1FE0;
			int slotSize = bugFlags[bugOrder[j]] & 0x3FE000;

			if (slotSize == refSize && slotType != 0x100 && slotType != 0x1000)
			{
				count++;

				// Spacing Check
				if (j != lastIndex && (bugPositions[bugOrder[j]] - bugPositions[bugOrder[lastIndex]] > 46))
				{
					// If lastIndex has 0x10 in its 0x18 bits, there is no run
					if ((bugFlags[bugOrder[lastIndex]] & 0x18) != 0x10)
					{
						count--;
						break;
					}
					else
					{
						return false;
					}
				}
				lastIndex = j;
			}
			else if (slotType != 0x100)
			{
				// Different piece: a same-size 0x1000 piece cancels the run
				if (slotSize == refSize && slotType == 0x1000)
				{
					return false;
				}
				break;
			}
		}

		// 3. Final Check
		return count > 2;
	}

	/**
	 * Takes the first free pending entry and stores the x,y at the piece's path position, its size
	 * slot and its bugId. HUD sprite 17 is set to frame slot-1, and its state is tracked at
	 * the same index. When all 16 entries are taken, nothing is recorded.
	 */
	private static void addPending(int bugId)
	{
		for (int i = 0; i < 16; i++)
		{
			if (gridX[i] == -40 && gridY[i] == -40)
			{
				short position = bugPositions[bugId];
				int sizeBits = bugFlags[bugId] & 0x3FE000;
				int slot = sizeSlot(sizeBits);

				gridX[i] = (short) coords[position];
				gridY[i] = (short) coords[position + 1];
				gridSlots[i] = (byte) slot;
				gridBugs[i] = (byte) bugId;

				hudSprites[17].setAnimation(slot - 1);
				setTrack(i, hudSprites[17]);

				return;
			}
		}
	}

	/**
	 * Like hasRun, but it acts on every match within 46 of the previous one, and the backward pass
	 * also reaches the head at index 0. Each match is retyped 0x100, passed to applyCell (with
	 * isFirst true until applyCell first returns true, and the last argument true only going
	 * forward), and added to the pending grid. It returns the number of pieces marked.
	 */
	private static int collapseMatches(int startIndex, int refSize)
	{
		int removedCount = 0;
		int lastIndex = startIndex;
		int neighborSize = 0;
		boolean isFirst = true;

		// backward search
		for (int i = startIndex; i >= 0; i--)
		{
			int slotType = bugFlags[bugOrder[i]] & 0x1FE0;
			int slotSize = bugFlags[bugOrder[i]] & 0x3FE000;

			if (slotSize == refSize && slotType != 0x100)
			{
				if (i != lastIndex && (bugPositions[bugOrder[lastIndex]] - bugPositions[bugOrder[i]] > 46))
				{
					break;
				}

				removedCount++;
				bugFlags[bugOrder[i]] &= ~0x1FE0;
				bugFlags[bugOrder[i]] |= 0x100;
				if (applyCell(i, isFirst, false))
				{
					isFirst = false;
				}
				addPending(bugOrder[i]);
				lastIndex = i;
			}
			else if (slotType != 0x100)
			{
				// Remembers the size of the first live piece before the run, to compare with the
				// piece after it.
				neighborSize = bugFlags[bugOrder[i]] & 0x3FE000;
				break;
			}
		}

		// Records the position when the backward run's last match is at queue index 1, just behind
		// the head.
		if (lastIndex == 1)
		{
			lastClearPosition = bugPositions[bugOrder[lastIndex]];
		}

		// forward search
		lastIndex = startIndex;
		for (int i = startIndex + 1; i < bugCount; i++)
		{
			int slotType = bugFlags[bugOrder[i]] & 0x1FE0;
			int slotSize = bugFlags[bugOrder[i]] & 0x3FE000;

			if (slotSize == refSize && slotType != 0x100)
			{
				if (i != lastIndex && (bugPositions[bugOrder[i]] - bugPositions[bugOrder[lastIndex]] > 46))
				{
					break;
				}

				removedCount++;
				bugFlags[bugOrder[i]] &= ~0x1FE0;
				bugFlags[bugOrder[i]] |= 0x100;
				if (applyCell(i, isFirst, true))
				{
					isFirst = false;
				}
				addPending(bugOrder[i]);
				lastIndex = i;
			}
			else if (slotType != 0x100)
			{
				// Rewrites the low (0x07) and mid (0x18) bits from the first live piece after the
				// run to the queue's end. They become 4/8 normally, but 2/16 while that piece
				// matches neighborSize, until a gap above 40 appears.
				int lowBits = 4;
				int midBits = 8;
				boolean paired = false;

				if (neighborSize == (bugFlags[bugOrder[i]] & 0x3FE000))
				{
					lowBits = 2;
					midBits = 16;
					paired = true;
				}

				int anchor = i;
				for (int j = i; j < bugCount; j++)
				{
					if (paired)
					{
						if (j != anchor && (bugPositions[bugOrder[j]] - bugPositions[bugOrder[anchor]] > 40))
						{
							lowBits = 4;
							midBits = 8;
							paired = false;
						}
						anchor = j;
					}

					bugFlags[bugOrder[j]] &= ~0x07;
					bugFlags[bugOrder[j]] |= lowBits;
					bugFlags[bugOrder[j]] &= ~0x18;
					bugFlags[bugOrder[j]] |= midBits;
				}

				// When the piece before the run has the smallest size (0x2000), the head's low
				// bits become 4, bonusActive2 is set and timer 2 expires 1500 after currentTime.
				if (neighborSize == 0x2000)
				{
					bugFlags[0] &= ~0x07;
					bugFlags[0] |= 0x04;
					bonusActive2 = true;
					timers[0x02] = currentTime + 1500;
				}
				break;
			}
		}

		// The occupancy mask and cursors are refreshed only once the head's type is no longer
		// 0x20.
		if ((bugFlags[bugOrder[0]] & 0x1FE0) != 0x20)
		{
			updateOccupiedMask();
			clampRanks();
		}

		return removedCount;
	}

	/**
	 * Sets bit s of colorMask for each queued piece, head excluded, of type 0x80 whose size is in
	 * slot s. pickWeighted and clampRanks read this mask.
	 */
	private static void updateOccupiedMask()
	{
		int occupiedSlotMask = 0;
		for (int i = 1; i < bugCount; i++)
		{
			if ((bugFlags[bugOrder[i]] & 0x1FE0) == 0x80)
			{
				occupiedSlotMask |= (1 << sizeSlot(bugFlags[bugOrder[i]] & 0x3FE000));
			}
		}
		colorMask = occupiedSlotMask;
	}

	/**
	 * Moves each cursor holding a size of slot 1..6 to the nearest occupied slot. For example, a
	 * shotQueue of 8 is size 0x10000 (slot 3); with only bits 2 and 5 set, nextSetBit gives 5,
	 * which is stored as 0x40000>>13 = 32.
	 */
	private static void clampRanks()
	{
		for (int i = 0; i < 3; i++)
		{
			int size = shotQueue[i] << 0xd;
			if (size > 0x2000 && size <= 0x80000)
			{
				int slot = sizeSlot(size);
				int nearest = nextSetBit(slot);
				shotQueue[i] = (short) (slotSize(nearest) >> 0xd);
			}
		}
	}


    private static boolean applyCell(int cellIndex, boolean force,
            boolean propagate) {
        boolean changed = false;
        int kind;
        // Chain position 0 is never processed; the kind is the low four bits of the health byte,
        // and zero means nothing to apply.
        if (cellIndex > 0 && cellIndex < bugCount
                && (kind = bugHealth[bugOrder[cellIndex]] & 0xF) > 0) {
            // Kinds 1 to 5 each set one bit of collectedLetters; collecting all five (0x1F) counts one
            // combo, clears the mask and queues message 112. Example: kinds 1 to 4 give 0x0F, and
            // kind 5 then makes 0x1F.
            if (kind > 0 && kind < 6) {
                collectedLetters |= 1 << (kind - 1);
                if (collectedLetters == 0x1F) {
                    lives++;
                    collectedLetters = 0;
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
                    // Leaving bonus 9 or 13 for another kind rerolls any queued shotQueue colour
                    // it left; a repeat of the same bonus leaves shotQueue untouched.
                    if (bonusType == 9) {
                        if (kind == 9) {
                            replace = false;
                        } else {
                            for (int slot = 0; slot < 3; ++slot) {
                                // shotQueue stores colours shifted down 13 bits, so 256 << 13
                                // gives 2097152, the colour bonus 9 places in slot 0.
                                if (((shotQueue[slot] << 13) & 0x3FE000) == 2097152) {
                                    // pickWeighted returns a colour in field position, so it is
                                    // shifted back down by 13 before storing.
                                    shotQueue[slot] = (short) (pickWeighted(
                                            minColor, maxColor) >> 13);
                                }
                            }
                        }
                    } else if (bonusType == 13) {
                        if (kind == 13) {
                            replace = false;
                        } else {
                            for (int slot = 0; slot < 3; ++slot) {
                                // Same test for bonus 13, whose colour 128 << 13 is 1048576.
                                if (((shotQueue[slot] << 13) & 0x3FE000) == 1048576) {
                                    shotQueue[slot] = (short) (pickWeighted(
                                            minColor, maxColor) >> 13);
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
                            shotQueue[0] = 256;
                        }
                    } else if (bonusType == 13) {
                        bonusTicks = 1;
                        if (replace) {
                            shotQueue[0] = 128;
                        }
                    } else if (bonusType == 10) {
                        // Bonus 10 records the cell's path position and starts the chase state
                        // with sprite 33 reset to its first frame.
                        bonusTicks = 3;
                        bonusIndex = bugPositions[bugOrder[cellIndex]];
                        aimAlongPath = true;
                        chasing = true;
                        hudSprites[33].setAnimation(0);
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
                    int colour = bugFlags[bugOrder[cellIndex]] & 0x3FE000;
                    int remaining = 2;
                    int recoloured = 0;

                    for (int next = cellIndex + 1; next < bugCount; ++next) {
                        if ((bugFlags[bugOrder[next]] & 0x3FE000) != colour
                                || recoloured != 0) {
                            bugFlags[bugOrder[next]] &= ~0x3FE000;
                            bugFlags[bugOrder[next]] |= colour;

                            --remaining;
                            recoloured = 1;

                            if (remaining == 0) {
                                break;
                            }
                        }
                    }

                    remaining = 2;
                    recoloured = 0;

                    // The backward scan stops before position 0. With propagate set, each
                    // recoloured cell is also switched to type 256 and applied with propagate off,
                    // so recursion goes only one level deep.
                    for (int prev = cellIndex - 1; prev > 0; --prev) {
                        if ((bugFlags[bugOrder[prev]] & 0x3FE000) != colour
                                || recoloured != 0) {
                            bugFlags[bugOrder[prev]] &= ~0x3FE000;
                            bugFlags[bugOrder[prev]] |= colour;
                            if (propagate) {
                                bugFlags[bugOrder[prev]] &= -8161;
                                bugFlags[bugOrder[prev]] |= 256;
                                applyCell(prev, true, false);
                                addPending(bugOrder[prev]);
                            }

                            --remaining;
                            recoloured = 1;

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

            bugHealth[bugOrder[cellIndex]] = 0;
        }

        // In cheat2011Active every other change above is kept, but bonusType, pendingCode and mode are
        // zeroed and the call always reports no change.
        if (cheat2011Active) {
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

        if (freeSlot > -1) {
            int nameIndex;

            if (messageId == -1 && code > 0) {
                nameIndex = 102 + (code - 6);
            } else {
                nameIndex = messageId;
            }

            cardNames[freeSlot] = messages[nameIndex];
            layoutCoords[freeSlot] = (short) screenWidth;
            popupTimes[freeSlot] = 0;
            popupDone[freeSlot] = false;
        }
    }

    // The direction flag is not used; the search always runs forward.
    private static int findNextMarker(int index, boolean forward) {
        // Returns the chain position of the first later cell whose type bits equal 128, or -1 when
        // none follows.
        int scan;
        byte cell;
        for (scan = index + 1; scan < bugCount; ++scan) {
            cell = bugOrder[scan];
            if ((bugFlags[cell] & 0x1FE0) == 128) {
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
        // itself, when there is one.
        if (previous != -1) {
            spaceCells(previous);
        }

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

                int dirA = bugFlags[cellA] & 24;
                int dirB = bugFlags[cellB] & 24;

                if (laneA != laneB || dirA != dirB) {
                    int colour = bugFlags[cellA] & 0x3FE000;

                    if (hasRun(first, colour)) {
                        addProgress(collapseMatches(first, colour), false, true);
                        MenuManager.playAudio(7, 1);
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
    private static void moveShot() {
        shotX += dirDeltaX[directionIndex] << 1;
        shotY -= dirDeltaY[directionIndex] << 1;

        if (shotX < 0 || shotX > screenWidth || shotY < 0
                || shotY > screenHeight) {
            resetShot();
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
                        int dx = Math.abs(shotX - px);
                        int dy = Math.abs(shotY - py);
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
                // shotFlags is exactly 1048576, which selects the hit cell instead.
                if (hit != 0) {
                    if (shotFlags != 1048576) {
                        byte cell = bugOrder[hit];
                        int pos;
                        int slot;
                        // Path positions index x,y pairs in coords, so pos >> 1 is a point number;
                        // subtracting pathStart gives the directionData slot, clamped to 0.
                        if ((slot = ((pos = bugPositions[cell]) >> 1)
                                - pathStart) < 0) {
                            slot = 0;
                        }

                        byte dirByte = directionData[slot];
                        int px = coords[pos];
                        int py = coords[++pos];

                        int angle;
                        // Angles other than 4 and 12 are mirrored as 24 - angle, so 6 becomes 18.
                        if ((angle = computeAngle(px - shotX, py - shotY) >> 1) != 4
                                && angle != 12) {
                            angle = 16 - (angle - 4) + 4;
                        }

                        int low;
                        int side;
                        // When the relative angle's low four bits fall in 4 to 11, side is 0 and
                        // the insertion point moves one past the hit cell.
                        if ((side = (low = (angle - (dirByte + 4)) & 0xF)
                                >= 4 && low <= 11 ? 0 : 1) == 0) {
                            ++hit;
                        }

                        // When shotFlags is exactly 2097152, the insertion position is added to
                        // it.
                        if (shotFlags == 2097152) {
                            shotFlags += hit;
                        }

                        int freeSlot;
                        // findFreeSlot must return a slot above 0; otherwise no cell is inserted,
                        // but the AI still pauses.
                        if ((freeSlot = findFreeSlot()) > 0) {
                            int templateFlags = bugFlags[bugOrder[hit]];
                            short newPos = bugPositions[bugOrder[hit]];
                            int prevMarker = findMarker(hit, 2048, false);
                            boolean fromPrev = false;
                            if (hit < bugCount) {
                                // Order entries from hit upward shift one place, writing
                                // bugOrder[bugCount], so the array needs room past the current
                                // count.
                                for (int shift = bugCount; shift > hit; --shift) {
                                    bugOrder[shift] = bugOrder[shift - 1];
                                }
                            } else {
                                // Appending at the end builds the cell from the previous marker:
                                // its flags with the target colour and a position 36 beyond it.
                                int base = bugFlags[bugOrder[prevMarker]];
                                if ((shotFlags & 0x3FE000) != 2097152) {
                                    base = base & ~0x3FE000
                                            | shotFlags & 0x3FE000;
                                }
                                templateFlags = base & ~0x1FE0 | 0x1000;

                                newPos = (short) (bugPositions[bugOrder[prevMarker]] + 36);
                                fromPrev = true;
                            }

                            // When inserting before the hit cell, the new position is pulled back
                            // to previous marker + 36 if the gap exceeds 40.
                            if (side == 0 && prevMarker > 0) {
                                if (newPos - bugPositions[bugOrder[prevMarker]] > 40) {
                                    newPos = (short) (bugPositions[bugOrder[prevMarker]] + 36);
                                }

                                if ((shotFlags & 0x3FE000) == 2097152) {
                                    shotFlags = 2097152;
                                    shotFlags = 2097152 + prevMarker;
                                }
                            }

                            if ((shotFlags & 0x3FE000) != 2097152) {
                                templateFlags = templateFlags & ~0x3FE000
                                        | shotFlags & 0x3FE000;
                            }

                            // Every inserted cell gets type 0x1000 (4096), the type spaceCells
                            // treats as a blocker.
                            int newFlags = templateFlags & ~0x1FE0 | 0x1000;

                            bugOrder[hit] = (byte) freeSlot;
                            bugFlags[freeSlot] = newFlags;
                            bugPositions[freeSlot] = newPos;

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
                            offsetX = (ex - shotX) / 2;
                            offsetY = (ey - shotY) / 2;

                            ++bugCount;
                        }

                        shotLanded = true;
                    } else {
                        selectCell(hit);
                        spaceCells(hit);
                    }
                } else {
                    // A bare 2097152 target takes the colour of chain cell 1.
                    if ((shotFlags & 0x3FE000) == 2097152) {
                        shotFlags = bugFlags[bugOrder[1]] & 0x3FE000;
                    }

                    int colourSlot = sizeSlot(shotFlags);
                    hudSprites[17].setAnimation(colourSlot - 1);
                    setTrack(16, hudSprites[17]);

                    endingLevel = true;
                    MenuManager.playAudio(8, 1);
                }

                // Every hit ends the secondary streak through a zero amount.
                addProgress(0, false, true);
            }
        }
    }

    /**
     * Adds amount to the 0-100 meter at 5 per unit, or 10 in fastMode, clamped at 100.
     * Filling it starts blinking, sets markerPosition from pathStart and randomly turns type-128 cells
     * from position 3 on into type 2048.
     */
    private static void addProgress(int amount, boolean primary,
            boolean secondary) {
        int streakRow = 0;
        int bestRow = 0;
        int shownRow = 0;
        int timerIndex = 0;
        int limit = 0;
        if (meter < 100 && amount > 0) {
            if (!fastMode) {
                meter += amount * 5;
            } else {
                meter += amount * 10;
            }

            if (meter >= 100) {
                meter = 100;
                updateHead(64);

                // The chain is split into fifths, and later fifths pass on a wider roll threshold:
                // n/4, n/3, n/2, then 2n/3. Example: 20 cells give band 4, so rank 6 needs a roll
                // under 6. A rank exactly on a band edge fails the strict tests and uses the last
                // branch.
                int band = bugCount / 5;

                markerPosition = pathStart;
                blinking = true;
                markerOffPath = false;

                for (int scan = 3; scan < bugCount; ++scan) {
                    int roll = randomInRange(0, bugCount);
                    // rank reduces to scan itself.
                    int rank = bugCount - (bugCount - scan);
                    boolean pick = false;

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

                    if (pick && (bugFlags[bugOrder[scan]] & 0x1FE0) == 128) {
                        bugFlags[bugOrder[scan]] &= -8161;
                        bugFlags[bugOrder[scan]] |= 2048;
                    }
                }

                MenuManager.stopAudio();
                MenuManager.playAudio(4, 1);
            }
        }

        // Primary progress uses streak rows 2, 3 and 6, timer 7 and a limit of 5, and sets row 4
        // to 1 if it was 0; secondary uses rows 4, 5 and 7, timer 8 and a limit of 3. With
        // neither, every row is 0.
        if (primary) {
            streakRow = 2;
            bestRow = 3;
            shownRow = 6;
            timerIndex = 7;
            limit = 5;
            if (scoreCounters[4] == 0) {
                scoreCounters[4] = 1;
            }
        } else if (secondary) {
            streakRow = 4;
            bestRow = 5;
            shownRow = 7;
            timerIndex = 8;
            limit = 3;
        }

        // A positive amount extends the current streak and stamps its time; zero ends it, keeps
        // the best in bestRow, and records a save when the best reaches the limit.
        if (amount > 0) {
            ++scoreCounters[streakRow];
            scoreCounters[shownRow] = scoreCounters[streakRow];
            timers[timerIndex] = currentTime;
        } else {
            if (scoreCounters[streakRow] > scoreCounters[bestRow]) {
                scoreCounters[bestRow] = scoreCounters[streakRow];
            }

            if (scoreCounters[bestRow] >= limit) {
                finishLevel(false, false, primary, secondary);
            }
            scoreCounters[streakRow] = 0;
        }

        // Score adds 20 per step of the primary streak beyond 2, and the gain is counted twice.
        // Example: amount 3 with a streak of 4 gives gain 30 and total 70, adding 100 to rows 0
        // and 1.
        int gain = amount * 10;
        int total = gain;
        if (scoreCounters[2] - 2 > 0) {
            total = gain + (scoreCounters[2] - 2) * 20;
        }

        scoreCounters[1] += gain + total;
        scoreCounters[0] += gain + total;
    }

    /**
     * Records up to four result bits for the current level: bit 0 when the elapsed seconds in
     * timers[0] are within the saved time, bit 1 when score row 1 reaches the saved score, and
     * bits 2 and 3 from the flags. Bits are ORed in and never cleared here.
     */
    private static void finishLevel(boolean checkTime, boolean checkCount,
            boolean primary, boolean secondary) {
        int flags = 0;
        int pairIndex;
        // + binds tighter than <<, so pairIndex is twice the level number counted across chapters
        // of six. Each level owns two medalTargets entries and half a byte. Example: chapter 1,
        // level 3 gives pair 18 and byte 4, upper nibble.
        int byteIndex = (pairIndex = world * 6 + levelIndex << 1) >> 2;

        if (checkTime) {
            int saved = medalTargets[pairIndex];
            if ((int) (timers[0] / 1000) <= saved) {
                flags = 1;
            }
        }

        if (checkCount) {
            int saved = medalTargets[pairIndex + 1];
            if (scoreCounters[1] >= saved) {
                flags |= 2;
            }
        }

        if (primary) {
            flags |= 4;
        }

        if (secondary) {
            flags |= 8;
        }

        // Odd levels use the upper nibble of the shared byte.
        if ((levelIndex & 1) == 1) {
            // Masking with 240 drops any bit shifted past the nibble.
            flags = (flags << 4) & 240;
        }

        bitmaskData[byteIndex] |= flags;
    }


    // Maps an object type to the transform used by drawRegion.
    private static int regionTransform(int code) {
        int transform = 0;
        // Values are MIDP drawRegion transform codes: 3 turns the region 180 degrees, 5 turns it
        // 90 and 6 turns it 270; types 5 and 6, and any type outside 5 to 12, keep 0, no
        // transform.
        switch (code) {
            case 9:
            case 10:
                transform = 3;
                break;
            case 8:
            case 11:
                transform = 5;
                break;
            case 7:
            case 12:
                transform = 6;
                break;
            case 5:
            case 6:
                transform = 0;
                break;
        }
        return transform;
    }

    // Maps a direction code to the transform used for sprites.
    private static int spriteTransform(int code) {
        int transform = 0;
        // Codes come in blocks of four: 4 to 7 give 5, 8 to 11 give 3, 12 to 15 give 6, and 0 to 3
        // or any other value give 0; for example code 10 returns 3.
        switch (code) {
            case 9:
            case 10:
            case 11:
            case 8:
                transform = 3;
                break;
            case 13:
            case 14:
            case 15:
            case 12:
                transform = 6;
                break;
            case 5:
            case 6:
            case 7:
            case 4:
                transform = 5;
                break;
        }
        return transform;
    }

    /**
     * Walks popup slots 94 to 98 of bugPositions, with slot 94 showing sprite frame 0 and slot 98
     * frame 4, since the frame is 5 - step. A slot is drawn only when its position is at least
     * pathStart and not strictly inside a blocked range; with useSprite it draws hudSprites[30],
     * otherwise a text label at the same point.
     */
    private static void drawPopups(Graphics graphics, boolean useSprite) {
        for (int step = 5; step > 0; step--) {
            int idx = 99 - step;
            if (bugPositions[idx] >= pathStart) {
                short pos = bugPositions[idx];
                boolean blocked = false;
                if (blockedRanges != null) {
                    // ranges are stored as (low, high) pairs
                    for (int k = 0; k < blockedCount; ) {
                        int lo = blockedRanges[k++];
                        int hi = blockedRanges[k++];
                        if (pos > lo && pos < hi) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (!blocked) {
                    int px = coords[bugPositions[idx]];
                    int py = coords[bugPositions[idx] + 1];
                    if (useSprite) {
                        if (hudSprites[30] != null) {
                            hudSprites[30].setAnimation(5 - step);
                            hudSprites[30].draw(graphics, px, py, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        String label;
                        // Positions below lastClearPosition show "+75" and the rest "+30"; with lastClearPosition at 40, a
                        // popup at 38 shows +75.
                        if (bugPositions[idx] < lastClearPosition) {
                            label = new StringBuffer().append("+")
                                    .append(Integer.toString(75)).toString();
                        } else {
                            label = new StringBuffer().append("+")
                                    .append(Integer.toString(30)).toString();
                        }
                        if (label != null) {
                            gameFont.paintString(graphics, label, px, py, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the whole frame from static state and assigns no static field; it only sets frames,
     * palettes and items on sprites, and it restores the clip it changes for the bar. When
     * hudSprites is null, the world layers and the HUD are skipped, but the second overlay pass,
     * the text rows, the messages and the summary box still run.
     */
    private static void drawField(Graphics graphics) {
        // Counts the entries drawn in the first overlay pass, so that the second pass starts after
        // them.
        int furnitureDrawn = 0;
        boolean needsTopLayer = false;
        if (gameImages != null && gameImages[0] != null) {
            graphics.drawImage(gameImages[0], 0, 0, Graphics.LEFT
                    | Graphics.TOP);
        }
        if (effectImages != null && furnitureKinds != null && furnitureX != null && furnitureY != null) {
            int k = 0;
            // The loop stops at the first entry with bit 7 set; that entry and those after it are
            // left for the second pass, which is drawn above the world.
            for (int kind; k < furnitureKinds.length &&
                    (kind = furnitureKinds[k] & 0xff) >> 7 == 0; k++) {
                if (effectImages[kind & 0x7f] != null) {
                    graphics.drawImage(effectImages[kind & 0x7f], furnitureX[k], furnitureY[k], Graphics.LEFT
                            | Graphics.TOP);
                }

                furnitureDrawn++;
            }
        }
        if (hudSprites != null) {
            for (int k = 0; k < objCount; k++) {
                if (k < objTypes.length) {
                    short type;
                    if ((type = objTypes[k]) < 5) {
                        if (gameImages[type] != null) {
                            graphics.drawImage(gameImages[type], objXs[k], objYs[k], Graphics.HCENTER
                                    | Graphics.VCENTER);
                        }
                    } else if (type >= 5 && type < 13) {
                        if (gameImages[5] != null) {
                            int transform = regionTransform(type);
                            int regionW = gameImages[5].getWidth();
                            int regionH = gameImages[5].getHeight();
                            // Transform 0 shifts the image 22 px left and transform 3 shifts it 22 px
                            // right, while transform 5 shifts it 22 px up and transform 6 22 px down;
                            // type 9, for example, gives transform 3 and is drawn at objXs + 22.
                            int dx = objXs[k] +
                                    ((transform == 0) ? -22 : (transform == 3) ?
                                            22 : 0);
                            short dy = objYs[k];
                            graphics.drawRegion(gameImages[5], 0, 0, regionW, regionH, transform, dx, dy + ((transform == 5) ? -22 : (transform == 6) ?
                                    22 : 0), Graphics.HCENTER | Graphics.VCENTER);
                        }
                        // Marks that the matching gameImages[6] layer must be drawn for these
                        // objects after the bugs.
                        needsTopLayer = true;
                    }
                    // While jumping, type 3 objects also get hudSprites[25] on top.
                    if (jumping && type == 3 && hudSprites[25] != null) {
                        hudSprites[25].draw(graphics, objXs[k], objYs[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                }
            }
            int bx = 0;
            int by = 0;
            int dirSlot = 0;
            int anim = 0;
            int palette = 0;
            int hp = 0;
            // shadows under the moving bugs
            for (int bugIdx = 0; bugIdx < bugCount; bugIdx++) {
                byte bugId = bugOrder[bugIdx];
                int typeBits = bugFlags[bugId] & 0x1FE0;
                int subBits = bugFlags[bugId] & 0xC00000;
                int posIdx;
                // Both bug passes skip bugs of type 64 or 32, bugs whose sub-state field equals
                // 8388608, and bugs with a negative position.
                if ((posIdx = bugPositions[bugId]) >= 0 && typeBits != 64 && typeBits != 32 && subBits != 8388608) {
                    if (typeBits == 128 || typeBits == 1024 || typeBits == 2048) {
                        bx = coords[posIdx++];
                        by = coords[posIdx];
                        graphics.setColor(0);
                        // The circle is 20 px wide with its box at (bx - 8, by - 8), so its centre
                        // lies 2 px right of and below the bug; at bx 100 the box spans 92 to 112.
                        graphics.fillArc(bx - 8, by - 8, 20, 20, 0, 360);
                    }
                }
            }
            // Second pass draws the bugs themselves in bugOrder, so later entries paint over
            // earlier ones and over all shadows.
            for (int bugIdx = 0; bugIdx < bugCount; bugIdx++) {
                byte bugId = bugOrder[bugIdx];
                int typeBits = bugFlags[bugId] & 0x1FE0;
                int flagBits = bugFlags[bugId] & 0x3FE000;
                int subBits = bugFlags[bugId] & 0xC00000;
                int posIdx;
                if ((posIdx = bugPositions[bugId]) >= 0 && typeBits != 64 && typeBits != 32 && subBits != 8388608) {
                    if (typeBits == 128 || typeBits == 1024 || typeBits == 2048 || typeBits == 256) {
                        bx = coords[posIdx++];
                        by = coords[posIdx];
                        // posIdx now points at the y entry, but the right shift drops the odd bit,
                        // so an x index of 40 gives 20 - pathStart; negative results clamp to 0.
                        if ((dirSlot = (posIdx >> 1) - pathStart)
                                < 0) {
                            dirSlot = 0;
                        }
                        // anim is the direction byte's remainder by 4, palette the top three bits
                        // of heights2 (0 to 7), and hp the low nibble of bugHealth (0 to 15).
                        anim = directionData[dirSlot] % 4;
                        palette = (heights2[bugId] & 0xFF) >> 5;
                        hp = bugHealth[bugId] & 0x0F;
                    }
                    if (typeBits == 128 || typeBits == 1024 || typeBits == 2048) {
                        if (hudSprites[3] != null) {
                            hudSprites[3].setAnimation(sizeSlot(flagBits));
                            hudSprites[3].draw(graphics, bx, by, Graphics.HCENTER
                                    | Graphics.VCENTER);
                        }
                        int rot = spriteTransform(directionData[dirSlot]);
                        // For sizes strictly between 8192 and 1048576, an undamaged bug draws its
                        // size sprite, while a damaged one draws the damage sprite chosen below:
                        // sprites 10 to 15, one per power of two from 16384 to 524288.
                        if (flagBits > 8192 && flagBits < 1048576) {
                            Sprite bugSprite;
                            if (hp == 0 && (bugSprite = hudSprites[sizeIndex(flagBits)]) != null) {
                                bugSprite.setAnimation(anim);
                                bugSprite.setFrame(palette);
                                bugSprite.drawRotated(graphics, bx, by, rot, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            int idx = -1;
                            if (flagBits == 16384) {
                                idx = 10;
                            } else if (flagBits == 32768) {
                                idx = 11;
                            } else if (flagBits == 65536) {
                                idx = 12;
                            } else if (flagBits == 131072) {
                                idx = 13;
                            } else if (flagBits == 262144) {
                                idx = 14;
                            } else if (flagBits == 524288) {
                                idx = 15;
                            }
                            Sprite damageSprite;
                            if ((damageSprite = hudSprites[idx]) != null && hp > 0) {
                                int alt = 0;
                                // Damage frame from hp: 1 to 7 give frame hp - 1, 8 gives frame 5
                                // with transform 2, and 9 to 15 skip one frame, so hp 10 gives
                                // frame 8.
                                if (hp != 8) {
                                    anim = hp - 1;
                                    if (hp > 8) {
                                        anim--;
                                    }
                                } else {
                                    anim = 5;
                                    alt = 2;
                                }
                                damageSprite.setAnimation(anim);
                                damageSprite.drawRotated(graphics, bx, by, alt, Graphics.HCENTER | Graphics.VCENTER);
                                if (hudSprites[16] != null) {
                                    hudSprites[16].draw(graphics, bx, by, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        } else if (flagBits == 8192) {
                            Sprite bugSprite;
                            // Size 8192 uses sprite 19 with its direction frame, or, while
                            // bonusActive2 is set, sprite 20 drawn over sprite 31.
                            if (!bonusActive2) {
                                if ((bugSprite = hudSprites[19]) != null) {
                                    bugSprite.setAnimation(anim);
                                }
                            } else {
                                bugSprite = hudSprites[20];
                                hudSprites[31].draw(graphics, bx, by, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (bugSprite != null) {
                                bugSprite.drawRotated(graphics, bx, by, rot, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        // While invulnerable, types 1024 and 2048 get a 20 px filled circle over
                        // them, in different colours.
                        if (cheat2006Active) {
                            if (typeBits == 1024) {
                                graphics.setColor(65535);
                                graphics.fillArc(bx - 10, by - 10, 20, 20, 0, 360);
                            }
                            if (typeBits == 2048) {
                                graphics.setColor(0);
                                graphics.fillArc(bx - 10, by - 10, 20, 20, 0, 360);
                            }
                        }
                    } else if (typeBits == 256) {
                        // A type 256 bug shows the item of the grid slot holding its id; if no
                        // slot matches, slot 0's item is used.
                        int slot = 0;
                        for (int j = 0; j < 16; j++) {
                            if (gridBugs[j] == bugId) {
                                slot = j;
                                break;
                            }
                        }
                        if (hudSprites[17] != null) {
                            hudSprites[17].restoreState(itemIds[slot], itemCounts[slot], itemTimes[slot], activeFlags[slot]);
                            hudSprites[17].draw(graphics, bx, by, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else if (typeBits == 512) {
                        bx = coords[posIdx++];
                        by = coords[posIdx];
                        // Type 512 is drawn only with size 8192.
                        if (flagBits == 8192 && hudSprites[21] != null) {
                            hudSprites[21].draw(graphics, bx, by, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else if (typeBits == 4096 && cheat2006Active) {
                        bx = coords[posIdx];
                        by = coords[posIdx + 1];
                        graphics.setColor(16777215);
                        graphics.fillArc(bx - 10, by - 10, 20, 20, 0, 360);
                    }
                    // An invulnerable type 4096 reads its own position and gets a 30 px circle
                    // centred on it.
                    if (cheat2006Active && typeBits == 4096) {
                        bx = coords[posIdx++];
                        by = coords[posIdx];
                        graphics.setColor(16711935);
                        graphics.fillArc(bx - 15, by - 15, 30, 30, 0, 360);
                    }
                }
            }
            // The bonus marker at coords index bonusIndex is hidden by the same blocked-range test
            // as the popups.
            if (aimAlongPath) {
                int bonusCursor = bonusIndex;
                boolean blockedHit = false;
                if (blockedRanges != null) {
                    for (int k = 0; k < blockedCount; ) {
                        int lo = blockedRanges[k++];
                        int hi = blockedRanges[k++];
                        if (bonusCursor > lo && bonusCursor < hi) {
                            blockedHit = true;
                            break;
                        }
                    }
                }
                if (!blockedHit) {
                    int bonusX = coords[bonusCursor++];
                    int bonusY = coords[bonusCursor];
                    if (hudSprites[32] != null) {
                        hudSprites[32].draw(graphics, bonusX, bonusY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            // Second layer for objects of types 5 to 12, drawn unshifted after the bugs so that it
            // covers them.
            if (needsTopLayer) {
                for (int k = 0; k < objCount; k++) {
                    short type;
                    if ((type = objTypes[k]) >= 5 && type < 13 && gameImages[6] != null) {
                        int transform = regionTransform(type);
                        int regionW = gameImages[6].getWidth();
                        int regionH = gameImages[6].getHeight();
                        graphics.drawRegion(gameImages[6], 0, 0, regionW, regionH, transform, objXs[k], objYs[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                }
            }
            Sprite preview = null;
            // Target preview at (shotX, shotY), hidden while firePending. Ordinary sizes draw
            // sprite 3 plus the size sprite, and 2097152 and 1048576 draw sprites 26 and 27. While
            // endingLevel, ordinary sizes draw the item of slot 16 instead, and special sizes draw
            // nothing.
            if (shotActive && !firePending) {
                int tx = shotX;
                int ty = shotY;
                int flagBits;
                if ((flagBits = shotFlags & 0x3FE000) != 2097152 && flagBits != 1048576 && !endingLevel) {
                    if ((preview = hudSprites[3]) != null) {
                        preview.setAnimation(sizeSlot(flagBits));
                    }
                } else if (!endingLevel) {
                    if (flagBits == 2097152) {
                        preview = hudSprites[26];
                    }
                    if (flagBits == 1048576) {
                        preview = hudSprites[27];
                    }
                } else if (endingLevel && flagBits != 2097152 && flagBits != 1048576) {
                    if (hudSprites[17] != null) {
                        hudSprites[17].restoreState(itemIds[16], itemCounts[16], itemTimes[16], activeFlags[16]);
                    }
                    preview = hudSprites[17];
                }
                // The chasing circle is 20 px wide with its box starting 2 px up and left of the
                // target point, so its centre is 8 px right of and below it.
                if (chasing) {
                    graphics.setColor(0);
                    graphics.fillArc(shotX - 2, shotY - 2, 20, 20, 0, 360);
                }
                if (preview != null) {
                    preview.draw(graphics, tx, ty, Graphics.HCENTER
                            | Graphics.VCENTER);
                }
                Sprite sizeSprite;
                if (flagBits != 2097152 && flagBits != 1048576 && !endingLevel && (sizeSprite = hudSprites[sizeIndex(flagBits)]) != null) {
                    sizeSprite.draw(graphics, tx, ty, Graphics.HCENTER
                            | Graphics.VCENTER);
                }
            }
            // Both popup passes can run in one frame: sprites when subState is 0, and text labels
            // when levelCleared.
            if (subState == 0) {
                drawPopups(graphics, true);
            }
            if (levelCleared) {
                drawPopups(graphics, false);
            }
            int playerMode;
            // aimAngle / 8 picks the transform: 8 to 15 give 5, 16 to 23 give 3, 24 to 31 give 6,
            // and other values give 0; for example 20 gives 3.
            switch (aimAngle / 8) {
                case 1:
                    playerMode = 5;
                    break;
                case 2:
                    playerMode = 3;
                    break;
                case 3:
                    playerMode = 6;
                    break;
                default:
                    playerMode = 0;
                    break;
            }
            // hudSprites[1] is offset by (wheelOffsetX, wheelOffsetY) and drawn before the previews,
            // while hudSprites[0] is drawn at the plain position after them, so [0] ends up on
            // top.
            if (hudSprites[1] != null) {
                hudSprites[1].drawRotated(graphics, playerX + wheelOffsetX, playerY + wheelOffsetY, playerMode, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (shooterReady) {
                Sprite queueSprite = null;
                int flags;
                // Shifting shotQueue[0] left by 13 moves it into the size field; a code of 4
                // becomes 32768.
                if ((flags = shotQueue[0] << 13 & 0x3FE000) != 2097152 && flags != 1048576) {
                    if ((queueSprite = hudSprites[3]) != null) {
                        queueSprite.setAnimation(sizeSlot(flags));
                    }
                } else if (flags == 2097152) {
                    queueSprite = hudSprites[26];
                } else if (flags == 1048576) {
                    queueSprite = hudSprites[27];
                }
                if (queueSprite != null) {
                    queueSprite.draw(graphics, aimX[0], aimY[0], Graphics.HCENTER
                            | Graphics.VCENTER);
                }
                Sprite sizeSprite;
                if (flags != 2097152 && flags != 1048576 && (sizeSprite = hudSprites[sizeIndex(flags)]) != null) {
                    sizeSprite.setAnimation(0);
                    sizeSprite.draw(graphics, aimX[0], aimY[0], Graphics.HCENTER
                            | Graphics.VCENTER);
                }
                // Queue entries 1 and 2 use small icons from hudSprites[22]: sizes 16384 to 524288
                // map to frames 0 to 5, 2097152 to frame 6, 1048576 to frame 7, and any other
                // value to frame 0; a code of 8 gives 65536 and frame 2.
                for (int k = 1; k < 3; k++) {
                    int bits = shotQueue[k] << 13 & 0x3FE000;
                    Sprite iconSprite;
                    if ((iconSprite = hudSprites[22]) != null) {
                        int frameIdx;
                        if (bits != 16384) {
                            if (bits == 32768) {
                                frameIdx = 1;
                            } else if (bits == 65536) {
                                frameIdx = 2;
                            } else if (bits == 131072) {
                                frameIdx = 3;
                            } else if (bits == 262144) {
                                frameIdx = 4;
                            } else if (bits == 524288) {
                                frameIdx = 5;
                            } else if (bits == 2097152) {
                                frameIdx = 6;
                            } else if (bits == 1048576) {
                                frameIdx = 7;
                            } else {
                                frameIdx = 0;
                            }
                        } else {
                            frameIdx = 0;
                        }
                        iconSprite.setAnimation(frameIdx);
                        iconSprite.draw(graphics, aimX[k], aimY[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                }
            }
            if (hudSprites[0] != null) {
                hudSprites[0].drawRotated(graphics, playerX, playerY, playerMode, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (aimAlongPath && hudSprites[33] != null) {
                hudSprites[33].draw(graphics, playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }
            // hudSprites[24] is drawn 2 px right and 4 px down before hudSprites[23], so it shows
            // beneath it; both use the transform from directionData at (markerPosition >> 1) -
            // pathStart, clamped to 0.
            if (blinking) {
                int dirIdx;
                if ((dirIdx = (markerPosition >> 1) - pathStart) < 0) {
                    dirIdx = 0;
                }
                int rot = spriteTransform(directionData[dirIdx]);
                Sprite shadowSprite;
                if ((shadowSprite = hudSprites[24]) != null) {
                    shadowSprite.drawRotated(graphics, markerX + 2, markerY + 4, rot, Graphics.HCENTER | Graphics.VCENTER);
                }
                Sprite markerSprite;
                if ((markerSprite = hudSprites[23]) != null) {
                    markerSprite.drawRotated(graphics, markerX, markerY, rot, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // -40 in both coordinates marks an empty slot
            for (int k = 0; k < 16; k++) {
                if (gridX[k] != -40 || gridY[k] != -40) {
                    // gridSlots[k] serves both as the frame for sprite 3 and, through slotSize, as the
                    // key that picks the size sprite.
                    int sizeKey = slotSize(gridSlots[k]);
                    if (hudSprites[3] != null) {
                        hudSprites[3].setAnimation(gridSlots[k]);
                        hudSprites[3].draw(graphics, gridX[k], gridY[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                    Sprite sizeSprite;
                    if (sizeKey > 8192 && sizeKey < 1048576 && (sizeSprite = hudSprites[sizeIndex(sizeKey)]) != null) {
                        sizeSprite.setAnimation(0);
                        sizeSprite.setFrame(0);
                        sizeSprite.draw(graphics, gridX[k], gridY[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                }
            }
        } else {
            // Without sprites, the world area is one solid colour fill.
            graphics.setColor(16776960);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (effectImages != null && furnitureKinds != null && furnitureX != null && furnitureY != null) {
            // Second overlay pass starts where the first stopped and draws only entries with bit 7
            // set, so an entry with bit 7 clear that follows the first set one is drawn in neither
            // pass.
            for (int k = furnitureDrawn; k < furnitureKinds.length; k++) {
                int kind;
                if ((kind = furnitureKinds[k] & 0xff) >> 7 == 1 && effectImages[kind & 0x7f] != null) {
                    graphics.drawImage(effectImages[kind & 0x7f], furnitureX[k], furnitureY[k], Graphics.LEFT
                            | Graphics.TOP);
                }
            }
        }

        // Three label rows end one eighth of the screen above the bottom, each one font height
        // plus a quarter apart; with screenHeight 320 and font height 16, the step is 20 and the
        // rows start at 220, 240 and 260.
        int rowY = screenHeight - (screenHeight >> 3) - (font.getLineHeight() + (font.getLineHeight() >> 2)) * 3;
        int rowStep = font.getLineHeight() + (font.getLineHeight() >> 2);
        for (int row = 0; row < 3; row++) {
            if (cardNames != null && cardNames[row] != null) {
                font.drawString(graphics, cardNames[row], layoutCoords[row], rowY, popupDone[row]);
            }
            rowY += rowStep;
        }
        // Each multiplier message shows only while its count is above 1 and within 1000 ms of its
        // timer; both are centred horizontally, one a font height below the middle and the other a
        // font height above it.
        if (scoreCounters[6] > 1 && currentTime < timers[7] + 1000L) {
            String msg = new StringBuffer().append(messages[86]).append("x")
                    .append(Integer.toString(scoreCounters[6])).toString();
            int msgY = (screenHeight >> 1) + font.getLineHeight();
            font.paintString(graphics, msg, (screenWidth >> 1) - (font.stringWidth(msg) >> 1), msgY, blinkA);
        }
        if (scoreCounters[7] > 1 && currentTime < timers[8] + 1000L) {
            String msg = new StringBuffer().append(messages[87]).append("x")
                    .append(Integer.toString(scoreCounters[7])).toString();
            int msgY = (screenHeight >> 1) - font.getLineHeight();
            font.paintString(graphics, msg, (screenWidth >> 1) - (font.stringWidth(msg) >> 1), msgY, blinkB);
        }
        if (commonImages != null && hudSprites != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int barW;
            // Bar width leaves room for the left icon, the width of five digits and 20 px; the
            // fill uses 8-bit fixed point, so barW 100 and meter 50 give (25600 / 100) * 50 >> 8
            // = 50.
            int barFill = ((barW = screenWidth - (commonImages[0].getWidth() + menuFont
                    .stringWidth("88888") + 20)) << 8) / 100 * meter >> 8;
            if (commonImages[2] != null) {
                // The strip image is tiled across the top, starting at x 0, until the screen width
                // is covered; commonImages[1] then goes in the bottom-right corner.
                for (int tileX = 0; tileX < screenWidth; tileX += commonImages[2].getWidth()) {
                    graphics.drawImage(commonImages[2], tileX, 0, Graphics.LEFT
                            | Graphics.TOP);
                }
            }
            if (commonImages[0] != null) {
                graphics.drawImage(commonImages[0], 0, 1, Graphics.LEFT
                        | Graphics.TOP);
            }
            if (commonImages[1] != null) {
                int ix = screenWidth - commonImages[1].getWidth();
                int iy = screenHeight - commonImages[1].getHeight();
                graphics.drawImage(commonImages[1], ix, iy, Graphics.LEFT
                        | Graphics.TOP);
            }
            if (hudSprites[29] != null && hudSprites[28] != null) {
                int startX = (screenWidth >> 1) - (barW >> 1);
                // At 100 percent the fill is forced to the full width, because rounding can fall
                // short: barW 130 gives 33280 / 100 = 332, and 332 * 100 >> 8 = 129.
                if (meter == 100) {
                    barFill = barW;
                }
                // empty bar first, then the filled part clipped to the fill width
                hudSprites[29].setAnimation(0);
                hudSprites[28].setAnimation(0);
                int px = barFill;
                // Empty part runs from barFill to barW: sprite 28 is the cap at 0, sprite 29 fills
                // the middle, and sprite 28 with transform 2 is used once the pen is within one
                // cap width of the end.
                while (px < barW) {
                    if (px != 0 && px < barW - hudSprites[28]
                            .getWidth()) {
                        hudSprites[29].draw(graphics, startX + px, 1, Graphics.LEFT
                                | Graphics.TOP);
                        px += hudSprites[29].getWidth();
                        continue;
                    }
                    if (px == 0) {
                        hudSprites[28].draw(graphics, startX + px, 1, Graphics.LEFT
                                | Graphics.TOP);
                        px += hudSprites[28].getWidth();
                        continue;
                    }
                    hudSprites[28].drawRotated(graphics, startX + px, 1, 2, Graphics.LEFT
                            | Graphics.TOP);
                    px += hudSprites[28].getWidth();
                }
                // The clip keeps the filled pieces within barFill pixels even when the last piece
                // is wider; the saved clip is restored right after the loop.
                graphics.setClip(startX, 1, barFill, hudSprites[29]
                        .getHeight());
                hudSprites[29].setAnimation(1);
                hudSprites[28].setAnimation(1);
                int qx = 0;
                while (qx < barFill) {
                    if (qx != 0 && qx < barW - hudSprites[28].getWidth()) {
                        hudSprites[29].draw(graphics, startX + qx, 1, Graphics.LEFT
                                | Graphics.TOP);
                        qx += hudSprites[29].getWidth();
                        continue;
                    }
                    if (qx == 0) {
                        hudSprites[28].draw(graphics, startX + qx, 1, Graphics.LEFT
                                | Graphics.TOP);
                        qx += hudSprites[28].getWidth();
                        continue;
                    }
                    hudSprites[28].drawRotated(graphics, startX + qx, 1, 2, Graphics.LEFT
                            | Graphics.TOP);
                    qx += hudSprites[28].getWidth();
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (menuFont != null) {
                int penX = 0;
                // The pen advances for every letter, shown or not, so each letter keeps its place;
                // collectedLetters 5, binary 101, shows E and T.
                for (int bit = 0; bit < letters.length; bit++) {
                    if ((collectedLetters & 1 << bit) >> bit == 1) {
                        menuFont.drawString(graphics, letters[bit], penX, 0, false);
                    }
                    penX += menuFont
                            .stringWidth(letters[bit]);
                }
                // The number from scoreCounters[0] is right-aligned to the screen edge.
                String score = Integer.toString(scoreCounters[0]);
                int scoreX = screenWidth - menuFont.stringWidth(score);
                menuFont.paintString(graphics, score, scoreX, 0, false);
            }
        }
        if (introRunning) {
            try {
                int boxSize = 48;
                // Six levels per world and two ints per cell: world 1, level 2 gives cell 8 and
                // reads medalTargets[16], and the title shows 2-3.
                int cell = world * 6 + levelIndex;
                int timeValue = medalTargets[cell << 1];
                String title = new StringBuffer().append(messages[90])
                        .append(Integer.toString(world + 1)).append("-")
                        .append(Integer.toString(levelIndex + 1)).toString();
                String comboLine = new StringBuffer().append(messages[84])
                        .append(Integer.toString(lives)).toString();
                String timeLine = new StringBuffer().append(messages[85])
                        .append(formatTime(timeValue)).toString();
                String text = new StringBuffer().append(title).append("\\n\\n").append(comboLine).append("\\n\\n").append(timeLine).toString();
                font.drawWrapped(graphics, text, 0, 0, boxSize, screenWidth, screenHeight, 0, false);
            } catch (Exception ex) {
                // the summary box is skipped if it cannot be drawn
            }
        }
    }

    /**
     * When set, a small square is drawn near the top-right corner after every screen.
     */
    private static boolean showIndicator = false;

    /**
     * Draws the play field, then, when subState is 1, a results panel at (panelX, panelY)
     * with centred text lines and the scene records from sceneData. showCursor separates state 6
     * from state 7: only state 6 draws the scene image 6 entries and the pointer image placed from
     * them.
     */
    private static void drawBoard(Graphics g, boolean showCursor) {
        drawField(g);
        if (panelImages != null && subState == 1) {
            if (panelImages[0] != null) {
                int pointerX = 0;
                int pointerY = 0;
                // Anchor 20 is TOP|LEFT, so panelX and panelY are the panel's top-left
                // corner.
                g.drawImage(panelImages[0], panelX, panelY, Graphics.TOP | Graphics.LEFT);
                if (font != null && sceneData != null) {
                    int seconds = (int) (timers[0] / 1000L);
                    // Centres text in the panel: with a panel 200 wide and text 80 wide, xOf is
                    // panelX + 100 - 40 = panelX + 60.
                    int xOf = panelX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(messages[82]) >> 1));
                    // The first line starts an eighth of a line below the panel top, and each
                    // following line adds one getLineHeight().
                    int yOf = panelY + (font.getLineHeight() >> 3);
                    font.drawString(g, messages[82], xOf, yOf, false);
                    String showTime = formatTime(seconds);
                    String line = new StringBuffer().append(messages[85]).append(" ").append(showTime).toString();
                    yOf += font.getLineHeight();
                    xOf = panelX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(line) >> 1));
                    font.drawString(g, line, xOf, yOf, false);
                    line = new StringBuffer().append(messages[83]).append(" ").append(Integer.toString(scoreCounters[1])).toString();
                    yOf += font.getLineHeight();
                    xOf = panelX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(line) >> 1));
                    font.drawString(g, line, xOf, yOf, false);
                    line = new StringBuffer().append(messages[86]).append(" ").append(Integer.toString(scoreCounters[3])).toString();
                    yOf += font.getLineHeight();
                    xOf = panelX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(line) >> 1));
                    font.drawString(g, line, xOf, yOf, false);
                    line = new StringBuffer().append(messages[87]).append(" ").append(Integer.toString(scoreCounters[5])).toString();
                    yOf += font.getLineHeight();
                    xOf = panelX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(line) >> 1));
                    font.drawString(g, line, xOf, yOf, false);
                    yOf += font.getLineHeight();
                    xOf = panelX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(messages[88]) >> 1));
                    font.drawString(g, messages[88], xOf, yOf, false);
                    // n walks sceneData; bitShift counts type 2 records so that each one reads the
                    // next bit of the level's nibble.
                    int n = 0;
                    int bitShift = 0;
                    short rowCount = sceneData[n++];
                    // With header values 6 and 5, end is 30, so the loop reads seven records from
                    // index 2 up to 29.
                    int end = rowCount * sceneData[n++];
                    // each entry holds type, image index, x and y
                    while (n < end) {
                        short type = sceneData[n++];
                        short imageIndex = sceneData[n++];
                        int x = sceneData[n++];
                        short y = sceneData[n++];
                        // Image 6 marks where the pointer goes; in the no-cursor variant its
                        // record is skipped entirely, so it is neither drawn nor used for the
                        // pointer.
                        if (!showCursor && imageIndex == 6) {
                            continue;
                        }
                        if (type == 2) {
                            // two 4-bit masks are packed in each byte
                            byte packed = bitmaskData[world * 6 + levelIndex >> 1];
                            byte nibble;
                            // The shift binds looser than +, so the byte index is
                            // (world*6+levelIndex)>>1: world 1, level 3 gives byte 4 and, because
                            // the level is odd, its high nibble.
                            if ((levelIndex & 1) == 1) {
                                // The byte cast sign-extends, so a set top bit fills the bits
                                // above bit 3; only bits 0 to 3 are tested while there are at most
                                // four type 2 records.
                                nibble = (byte) ((byte) (packed & 0xf0) >> 4);
                            } else {
                                nibble = (byte) (packed & 0xf);
                            }
                            // A set bit turns the record into banner sprite 0, and a clear bit
                            // into panel image 5; nibble 0101 gives banner, image, banner, image.
                            if ((nibble & 1 << bitShift) >> bitShift == 1) {
                                type = 1;
                                imageIndex = 0;
                            } else {
                                type = 0;
                                imageIndex = 5;
                            }
                            bitShift++;
                        }
                        // A negative image index skips drawing, but the record still counts toward
                        // the cursor check below.
                        if (type == 0 && imageIndex >= 0) {
                            if (x < 0 && panelImages[imageIndex] != null) {
                                // A negative x centres the image in the panel: with a panel 200
                                // wide and an image 50 wide, x is 25 + 75 = 100, the panel's
                                // middle under anchor 3.
                                x = (panelImages[imageIndex].getWidth() >> 1) + (panelImages[0].getWidth() - panelImages[imageIndex].getWidth() >> 1);
                            }
                            if (panelImages[imageIndex] != null) {
                                // Anchor 3 is HCENTER|VCENTER, so x and y name the image's centre
                                // inside the panel.
                                g.drawImage(panelImages[imageIndex], panelX + x, panelY + y, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        } else if (type == 1 && imageIndex >= 0) {
                            if (x < 0 && bannerSprites[imageIndex] != null) {
                                // Banners centre on the screen width, but panelX is still added
                                // when painting.
                                x = (screenWidth >> 1) - (bannerSprites[imageIndex].getWidth() >> 1);
                            }
                            if (bannerSprites[imageIndex] != null) {
                                bannerSprites[imageIndex].draw(g, panelX + x, panelY + y, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        // Saves the top-left corner of the cursor image, which the pointer offset
                        // below is measured from.
                        if (showCursor && imageIndex == 6 && panelImages[imageIndex] != null) {
                            pointerX = panelX + x - (panelImages[imageIndex].getWidth() >> 1);
                            pointerY = panelY + y - (panelImages[imageIndex].getHeight() >> 1);
                        }
                    }
                    int offset;
                    // Pointer offsets sit right after the records, one pair per level: end 30 and
                    // level 2 read indices 36 and 37; the bound makes sure both shorts exist.
                    if (showCursor && panelImages[7] != null && (offset = end + (levelIndex << 1) + 2) < sceneData.length - 1) {
                        short deltaX = sceneData[offset++];
                        short deltaY = sceneData[offset];
                        g.drawImage(panelImages[7], pointerX + deltaX + pointerOffset, pointerY + deltaY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            // The hint label appears only when moveQueued is set and the panel has reached the
            // stored position.
            if (moveQueued && panelX == panelTargetX && panelY == panelTargetY) {
                int labelY = screenHeight - font.getLineHeight();
                font.drawString(g, messages[49], 0, labelY, false);
            }
            return;
        }
    }

    /**
     * Each case has its own try, so a failure on one screen is logged and leaves the frame partly
     * drawn. The outer try catches case 3, which has none, and the indicator square is still drawn
     * afterwards.
     */
    public static void drawScreen(Graphics g) {
        try {
            switch (state) {
                case 0:
                    try {
                        if (subState == 1) {
                            if (titleImages[0] != null) {
                                g.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            if (cursorCoords != null && titleSprites[0] != null) {
                                // Each world has an x,y pair, so world 2 reads cursorCoords[4] and
                                // [5].
                                int index = world << 1;
                                titleSprites[0].draw(g, cursorCoords[index], cursorCoords[index + 1], Graphics.HCENTER | Graphics.VCENTER);
                            }
                            // Labels sit on the bottom line: messages[49] left-aligned,
                            // messages[46] right-aligned by subtracting its width.
                            int labelY = screenHeight - font.getLineHeight();
                            String leftLabel = messages[49];
                            font.drawString(g, leftLabel, 0, labelY, false);
                            String rightLabel = messages[46];
                            int rightX = screenWidth - font.stringWidth(rightLabel);
                            font.drawString(g, rightLabel, rightX, labelY, false);
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 1:
                    try {
                        if (loadBarImages != null && loadBarImages[0] != null && loadBarImages[1] != null) {
                            int width = loadBarImages[0].getWidth();
                            int height = loadBarImages[0].getHeight();
                            int barX = (screenWidth >> 1) - (width >> 1);
                            // The bar sits half its height above the bottom edge: screen 320 high,
                            // bar 20 high gives barY 290.
                            int barY = screenHeight - (height + (height >> 1));
                            // The screen is cleared only when images is null; otherwise the bar is
                            // drawn over whatever the buffer already holds.
                            if (titleImages == null) {
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            g.drawImage(loadBarImages[1], barX, barY, Graphics.TOP | Graphics.LEFT);
                            // With a bar 100 wide and progressBarLength 40, the front image shows only in
                            // its right 60 pixels, and the back image shows on the left.
                            g.setClip(barX + progressBarLength, barY, width - progressBarLength, height);
                            g.drawImage(loadBarImages[0], barX, barY, Graphics.TOP | Graphics.LEFT);
                            // The clip is reset so later drawing, including the indicator, is not
                            // cut to the bar.
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 2:
                    try {
                        if (panelImages != null && subState == 1) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            if (panelImages[0] != null) {
                                // The width of "MM" is taken off the text box, half on each side.
                                int margin = font.stringWidth("MM");
                                int textWidth = panelImages[0].getWidth() - margin;
                                int height = panelImages[0].getHeight();
                                g.drawImage(panelImages[0], panelX, panelY, Graphics.TOP | Graphics.LEFT);
                                font.drawWrapped(g, messages[91], 0, panelX + (margin >> 1), panelY, textWidth, height, font.getLineHeight(), true);
                                font.drawWrapped(g, messages[92 + layoutCoords[6]], 0, panelX + (margin >> 1), panelY, textWidth, height, font.getLineHeight() << 2, false);
                                // Reads font.nextLineY as left by the drawWrapped calls just
                                // above, so the icon's position depends on this order.
                                int iconY = font.nextLineY + font.getLineHeight();
                                short icon = layoutCoords[7];
                                if (panelImages != null && hudSprites != null && panelImages[0] != null && hudSprites[3] != null) {
                                    int iconX = panelX + (panelImages[0].getWidth() >> 1) - (hudSprites[3].getWidth() >> 1);
                                    // An icon of zero or less draws no icon layers.
                                    if (icon > 0) {
                                        hudSprites[3].setAnimation(sizeSlot(16384));
                                        hudSprites[3].draw(g, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                        int transform = 0;
                                        int frame;
                                        // Icons 1 to 7 use frames 0 to 6; icon 8 reuses frame 5
                                        // with transform 2 (TRANS_MIRROR); icons above 8 drop two,
                                        // so 9 uses frame 7.
                                        if (icon != 8) {
                                            frame = icon - 1;
                                            if (icon > 8) {
                                                frame--;
                                            }
                                        } else {
                                            frame = 5;
                                            transform = 2;
                                        }
                                        if (hudSprites[10] != null) {
                                            hudSprites[10].setAnimation(frame);
                                            hudSprites[10].drawRotated(g, iconX, iconY, transform, Graphics.TOP | Graphics.LEFT);
                                        }
                                        if (hudSprites[16] != null) {
                                            hudSprites[16].draw(g, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                                if (panelImages[1] != null) {
                                    g.drawImage(panelImages[1], layoutCoords[0], 0, Graphics.TOP | Graphics.LEFT);
                                }
                                if (panelImages[2] != null) {
                                    int bottomY = screenHeight - panelImages[2].getHeight();
                                    g.drawImage(panelImages[2], layoutCoords[3], bottomY, Graphics.TOP | Graphics.LEFT);
                                }
                                int labelY = screenHeight - font.getLineHeight();
                                font.drawString(g, messages[52], 0, labelY, false);
                            }
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case STATE_STAGE_SELECT:
                    {
                        if (titleImages[0] != null) {
                            g.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        // Level grid: six level rows of four cells, row numbers, a level cursor
                        // with arrows, lock marks, column headers and a world title with arrows.
                        if (subState == 1 && titleImages != null && titleSprites != null && titleImages[7] != null) {
                            int xPos = 0;
                            int width = titleImages[7].getWidth();
                            // gap is about 1.05 times width in 8-bit fixed point: width 40 gives
                            // 10240/100 = 102, times 105 is 10710, shifted right 8 gives 41.
                            int gap = (width << 8) / 100 * 105 >> 8;
                            int height = titleImages[7].getHeight();
                            // The shifts bind after +, giving centre - 2*(width+gap) + gap; screen
                            // 240, width 20, gap 20 gives 60, so cell centres fall at 60, 100, 140
                            // and 180.
                            int left = (screenWidth >> 1) - (width + gap << 2 >> 1) + gap;
                            // Rows are spaced at height*1.25, and the grid starts three cell
                            // heights above the vertical centre.
                            int top = (screenHeight >> 1) - ((height << 1) + height);
                            int margin = font.stringWidth("M");
                            int w = world;
                            for (int row = 0; row < 6; row++) {
                                // Same nibble choice as drawBoard, one nibble per level row; bit
                                // col chooses the filled sprite or the empty cell.
                                byte packed = bitmaskData[w * 6 + row >> 1];
                                byte nibble;
                                if ((row & 1) == 1) {
                                    nibble = (byte) ((byte) (packed & 0xf0) >> 4);
                                } else {
                                    nibble = (byte) (packed & 0xf);
                                }
                                if (titleSprites[1] != null) {
                                    for (int col = 0; col < 4; col++) {
                                        if ((nibble & 1 << col) >> col == 1) {
                                            titleSprites[1].draw(g, left + col * (width + gap),
                                                    top + row * (height + (height >> 2)), Graphics.HCENTER | Graphics.VCENTER);
                                        } else {
                                            g.drawImage(titleImages[7], left + col * (width + gap),
                                                    top + row * (height + (height >> 2)), Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                    }
                                }
                            }
                            for (int row = 1; row <= 6; row++) {
                                String number = Integer.toString(row);
                                // After the loop, xPos holds the position of the label "6", which
                                // the cursor and arrows below reuse.
                                xPos = left - margin - font.stringWidth(number);
                                font.paintString(g, number, xPos,
                                        top + (row - 1) * (height + (height >> 2)) - (height + (height >> 2) >> 1), false);
                            }
                            if (titleSprites[0] != null) {
                                int arrowWidth = titleSprites[0].getWidth();
                                // Moves left by the larger half of the arrow width, rounded up,
                                // for odd widths.
                                xPos -= arrowWidth - (arrowWidth >> 1);
                                int arrowY = top + levelIndex * (height + (height >> 2));
                                titleSprites[0].draw(g, xPos, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (titleImages[6] != null) {
                                if (levelIndex > 0) {
                                    int arrowW = titleImages[6].getWidth();
                                    int arrowH = titleImages[6].getHeight();
                                    // Transform 6 is TRANS_ROT270 above the grid when there is a
                                    // lower level; transform 5 is TRANS_ROT90 below it when
                                    // levelIndex is under 5.
                                    g.drawRegion(titleImages[6], 0, 0, arrowW, arrowH, 6, xPos, top - (arrowH << 1), Graphics.HCENTER | Graphics.VCENTER);
                                }
                                if (levelIndex < 5) {
                                    int arrowW = titleImages[6].getWidth();
                                    int arrowH = titleImages[6].getHeight();
                                    g.drawRegion(titleImages[6], 0, 0, arrowW, arrowH, 5, xPos,
                                            top + 5 * (height + (height >> 2)) + (arrowH << 1), Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            // Locks sit half a gap past the fourth column.
                            int lockX = left + 4 * (width + gap) - (gap >> 1);
                            for (int row = 1; row <= 6; row++) {
                                // World 5, row 3 gives index 32, which moves to maskHi bit 0.
                                int bitIndex = world * 6 + (row - 1);
                                int mask = maskLo;
                                if (bitIndex > 31) {
                                    mask = maskHi;
                                    bitIndex -= 32;
                                }
                                if ((mask & 1 << bitIndex) >> bitIndex == 0) {
                                    int lockY = top + (row - 1) * (height + (height >> 2));
                                    if (titleImages[5] != null) {
                                        g.drawImage(titleImages[5], lockX, lockY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            }
                            for (int col = 0; col < 4; col++) {
                                int headerX = left + col * (width + gap);
                                // Anchor 33 is HCENTER|BOTTOM, so headers hang just above the
                                // first row of cells.
                                int headerY = top - (height - (height >> 2));
                                if (titleImages[col + 1] != null) {
                                    g.drawImage(titleImages[col + 1], headerX, headerY, Graphics.HCENTER | Graphics.BOTTOM);
                                }
                            }
                            // The world number is shown from 1, so world 0 displays 1.
                            String title = new StringBuffer().append(messages[89]).append(" ").append(Integer.toString(world + 1))
                                    .toString();
                            int titleWidth = font.stringWidth(title);
                            int titleX = (screenWidth >> 1) - (titleWidth >> 1);
                            int titleY = font.getLineHeight() >> 1;
                            font.paintString(g, title, titleX, titleY, false);
                            if (titleImages[6] != null) {
                                if (world > 0) {
                                    int arrowW = titleImages[6].getWidth();
                                    int arrowH = titleImages[6].getHeight();
                                    int arrowX = titleX - arrowW;
                                    int arrowY = titleY + (font.getLineHeight() >> 1);
                                    // Transform 3 is TRANS_ROT180 for the left arrow; the right
                                    // arrow uses 0, no transform, and shows while world is
                                    // under 6.
                                    g.drawRegion(titleImages[6], 0, 0, arrowW, arrowH, 3, arrowX, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                if (world < 6) {
                                    int arrowW = titleImages[6].getWidth();
                                    int arrowH = titleImages[6].getHeight();
                                    int arrowX = titleX + titleWidth + arrowW;
                                    int arrowY = titleY + (font.getLineHeight() >> 1);
                                    g.drawRegion(titleImages[6], 0, 0, arrowW, arrowH, 0, arrowX, arrowY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            int labelY = screenHeight - font.getLineHeight();
                            font.paintString(g, messages[50], 0, labelY, false);
                            int rightX = screenWidth - font.stringWidth(messages[46]);
                            font.paintString(g, messages[46], rightX, labelY, false);
                        }
                        break;
                    }
                case STATE_PLAY:
                case 5:
                    try {
                        drawField(g);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                // States 6 and 7 differ only in whether the cursor and pointer are drawn.
                case STATE_STAGE_CLEAR:
                    drawBoard(g, true);
                    break;
                case STATE_GAME_CLEAR:
                    drawBoard(g, false);
                    break;
                case 8:
                    {
                        // subState 2 leaves the field undrawn under the panel.
                        if (subState != 2) {
                            drawField(g);
                        }
                        if (panelImages != null && subState == 1 && (panelImages[0] != null && panelImages[1] != null)) {
                            int barY = screenHeight - panelImages[1].getHeight();
                            int margin = font.stringWidth("MM");
                            int textWidth = panelImages[0].getWidth() - margin;
                            int height = panelImages[0].getHeight();
                            // "\\n" in Java source is a backslash followed by n, so the text holds
                            // those characters rather than newline characters.
                            String text = new StringBuffer().append(messages[72]).append("\\n\\n").append(messages[111]).toString();
                            g.drawImage(panelImages[0], panelX, panelY, Graphics.TOP | Graphics.LEFT);
                            // first pass without a Graphics measures the text
                            font.drawWrapped(null, text, 0, margin >> 1, 0, textWidth, height, 0, false);
                            // Centres the measured text block in the panel: height 120 and
                            // font.nextLineY 40 give 40.
                            int textY = (height >> 1) - (font.nextLineY >> 1);
                            font.drawWrapped(g, text, 0, panelX + (margin >> 1), panelY, textWidth, height, textY, false);
                            g.drawImage(panelImages[1], layoutCoords[0], barY, Graphics.TOP | Graphics.LEFT);
                            int labelY = screenHeight - font.getLineHeight();
                            font.drawString(g, messages[49], 0, labelY, false);
                        }
                        break;
                    }
                case 9:
                case 10:
                    try {
                        if (subState == 1 && titleImages != null && titleImages[0] != null) {
                            int margin = font.stringWidth("M");
                            // MenuManager.demoMode switches the message from 113 to 114.
                            int messageIndex = 113;
                            g.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                            if (MenuManager.demoMode) {
                                messageIndex = 114;
                            }
                            font.drawWrapped(null, messages[messageIndex], 0, margin, 0, screenWidth - (margin << 1), screenHeight, 0, false);
                            int textY = (screenHeight >> 1) - (font.nextLineY >> 1);
                            font.drawWrapped(g, messages[messageIndex], 0, margin, 0, screenWidth - (margin << 1), screenHeight, textY, false);
                            font.drawString(g, messages[49], 0, screenHeight - font.getLineHeight(), false);
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                default:
                    // Any state without a branch gets one fixed-colour fill, so an unexpected
                    // value shows a solid screen.
                    g.setColor(16776960);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drawn after the switch, so it appears even when a branch throws.
        if (showIndicator) {
            g.setColor(65280);
            g.fillRect(screenWidth - 10, 2, 8, 8);
        }
    }

    /**
     * Paints one frame: the engine's render first, then debug lines on top, each enabled block
     * moving y down by one line.
     */
    protected final void paint(Graphics g) {
        // While paused nothing is painted, not even the background.
        if (paused) {
            return;
        }
        MenuManager.paint(g);
        if (hud != null) {
            int y = 0;
            int lineHeight = hud.getLineHeight();
            if (cheat2001Active) {
                String strFPS = Integer.toString(fps);
                hud.drawString(g, strFPS, 0, 0, false);
                // The fps line takes the first row; the later blocks start below it.
                y = lineHeight;
            }
            if (cheat2002Active) {
                String allocatedHeap = Long.toString(Runtime.getRuntime().totalMemory());
                String freeHeap = Long.toString(Runtime.getRuntime().freeMemory());
                hud.drawString(g, new StringBuffer().append("HEAP:").append(allocatedHeap).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("FREE:").append(freeHeap).toString(), 0, y, false);
                y += lineHeight;
            }
            if (cheat2003Active) {
                hud.drawString(g, new StringBuffer().append("P:").append(cheatBuffer).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("R:").append(cheatMessage).toString(), 0, y, false);
                y += lineHeight;
            }
            if (cheat2004Active) {
                String strWidth = Integer.toString(screenWidth);
                String strHeight = Integer.toString(screenHeight);
                hud.drawString(g, new StringBuffer().append("WIDTH:").append(strWidth).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("HEIGHT:").append(strHeight).toString(), 0, y, false);
                y += lineHeight;
            }
            if (cheat2005Active) {
                // cheat2005Counter must be a valid index into MenuManager.audioPaths.
                String audioPath = MenuManager.audioPaths[cheat2005Counter];
                hud.drawString(g, audioPath, 0, y, false);
                y += lineHeight;
            }
            if (cheat2009Active) {
                // minColor and maxColor are used here as colour numbers passed to colorName.
                String lowColor = colorName(minColor);
                String highColor = colorName(maxColor);
                hud.drawString(g, "USE 5 AND 8 TO TOGGLE", 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("LOW COLOUR:").append(lowColor).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("HIGH COLOUR:").append(highColor).toString(), 0, y, false);
                y += lineHeight;
            }
            if (cheat2014Active) {
                hud.drawString(g, new StringBuffer().append("THIS CHAIN:").append(Integer.toString(scoreCounters[2])).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("HIGH CHAIN:").append(Integer.toString(scoreCounters[3])).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("THIS COMBO:").append(Integer.toString(scoreCounters[4])).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("HIGH COMBO:").append(Integer.toString(scoreCounters[5])).toString(), 0, y, false);
                y += lineHeight;
            }
            if (cheat2015Active) {
                String powerUpName = "NONE";
                // Maps debugCounter to a power-up name; 0 and values above 13 keep NONE.
                switch (debugCounter) {
                    case 1:
                        powerUpName = "E";
                        break;
                    case 2:
                        powerUpName = "X";
                        break;
                    case 3:
                        powerUpName = "T";
                        break;
                    case 4:
                        powerUpName = "R";
                        break;
                    case 5:
                        powerUpName = "A";
                        break;
                    case 6:
                        powerUpName = "FF";
                        break;
                    case 7:
                        powerUpName = "STOP";
                        break;
                    case 8:
                        powerUpName = "REW";
                        break;
                    case 9:
                        powerUpName = "WILDBUG";
                        break;
                    case 10:
                        powerUpName = "BALLISTIC";
                        break;
                    case 11:
                        powerUpName = "COLOURBURST";
                        break;
                    case 12:
                        powerUpName = "BLOSSOM";
                        break;
                    case 13:
                        powerUpName = "STARBUG";
                        break;
                    default:
                        break;
                }
                hud.drawString(g, "USE 5 AND 8 TO TOGGLE", 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("POWERUP:").append(powerUpName).toString(), 0, y, false);
                y += lineHeight;
            }
            // The last block draws its second line at y + getLineHeight() without moving y, since
            // nothing is drawn after it.
            if (cheat2017Active) {
                String stateText = new StringBuffer().append("State:").append(state).append(", Prev:").append(prevState).toString();
                String subStateText = new StringBuffer().append("Sub:").append(subState).append(", SavSub:").append(savedSubState).toString();
                hud.drawString(g, stateText, 0, y, false);
                hud.drawString(g, subStateText, 0, y + lineHeight, false);
            }
        }
    }

	/**
	 * The flags are bits. A press stores DOWN|DOWN_FIRST_TIME (3), and a release clears DOWN (1)
	 * and adds UP, so a pressed key that is then released reads 6.
	 */
	public static final byte KEY_STATE_DOWN = 1;
	public static final byte KEY_STATE_DOWN_FIRST_TIME = 2;
	public static final byte KEY_STATE_UP = 4;

	/**
	 * Bounds both the keyData search and keyStates, so keyData must hold at least 20 codes. Slot 11
	 * is also the key that opens a command.
	 */
	private static final int KEY_TABLE_SIZE = 20;
	private static final int KEY_NUM_0 = 0;
	private static final int KEY_NUM_1 = 1;
	private static final int KEY_NUM_2 = 2;
	private static final int KEY_NUM_3 = 3;
	private static final int KEY_NUM_4 = 4;
	private static final int KEY_NUM_5 = 5;
	private static final int KEY_NUM_6 = 6;
	private static final int KEY_NUM_7 = 7;
	private static final int KEY_NUM_8 = 8;
	private static final int KEY_NUM_9 = 9;

	// game states
	private static final int STATE_STAGE_SELECT = 3;
	private static final int STATE_PLAY = 4;
	private static final int STATE_STAGE_CLEAR = 6;
	private static final int STATE_GAME_CLEAR = 7;

	// game modes
	private static final int MODE_EASY = 0;
	private static final int MODE_HARD = 1;

	// sprites
	private static final int SPRITE_IDX_CG_INTRO_STARS = 30;

	// timer indices
	private static final int TIMER_SPIN = 1;
	private static final int TIMER_CLEAR = 2;
	private static final int TIMER_MODE = 5;

	protected final void keyPressed(final int keyCode) {

		// immediate key processing

		int i = -1;

		// The search stops at the first match. An unknown code leaves i at -1 and keyStates
		// unchanged.
		for (int k = 0; (k < KEY_TABLE_SIZE) && (i == -1); ++k) {
			if (keyCode == keyData[k])
				i = k;
		}

		// Overwrites any earlier value, so a key pressed again is reported as fresh.
		if (i >= 0)
			keyStates[i] = KEY_STATE_DOWN | KEY_STATE_DOWN_FIRST_TIME;

		// digits typed within five seconds after key 11 build up a command
		if (cheatEntered && (currentTime < cheatInputTime + 5000)) {
			String s = null;

			if (keyCode == keyData[KEY_NUM_0])
				s = "0";
			if (keyCode == keyData[KEY_NUM_1])
				s = "1";
			if (keyCode == keyData[KEY_NUM_2])
				s = "2";
			if (keyCode == keyData[KEY_NUM_3])
				s = "3";
			if (keyCode == keyData[KEY_NUM_4])
				s = "4";
			if (keyCode == keyData[KEY_NUM_5])
				s = "5";
			if (keyCode == keyData[KEY_NUM_6])
				s = "6";
			if (keyCode == keyData[KEY_NUM_7])
				s = "7";
			if (keyCode == keyData[KEY_NUM_8])
				s = "8";
			if (keyCode == keyData[KEY_NUM_9])
				s = "9";

			// Key 11 gets through this test but appends nothing.
			if (s != null || keyCode == keyData[11]) {
				if (keyCode != keyData[11]) {
					// Digits build up, so "1" and then "2" give "12". applyCheatCode runs after
					// every digit and sees each prefix.
					if (cheatCode != null)
						cheatCode += s;
					else
						cheatCode = s;

					applyCheatCode();
				}

			}
			// out of time... restart
		} else
			cheatEntered = false;

		// Runs after the digit block, so pressing key 11 clears the command and restarts the
		// five-second window from the current time.
		if (keyCode == keyData[11]) {
			cheatInputTime = currentTime;
			cheatCode = null;
			cheatEntered = true;
		}

		// While cheat2003Active is set, the raw code of the last pressed key is kept as text.
		if (cheat2003Active)
			cheatBuffer = Integer.toString(keyCode);
	}

	protected final void keyReleased(final int keyCode) {
		int i = -1;

		for (int k = 0; (k < KEY_TABLE_SIZE) && (i == -1); ++k) {
			if (keyCode == keyData[k])
				i = k;
		}

		if (i >= 0) {
			// Keeps only the DOWN_FIRST_TIME bit and adds UP: 3 becomes 6, and a release with no
			// press seen gives 4.
			keyStates[i] &= KEY_STATE_DOWN_FIRST_TIME;
			keyStates[i] |= KEY_STATE_UP;
		}

		if (cheat2003Active)
			cheatMessage = Integer.toString(keyCode);
	}

	protected final void pointerPressed(final int x, final int y) {
	}

	protected final void pointerReleased(final int x, final int y) {
	}

	protected final void pointerDragged(final int x, final int y) {
	}

	// show or hide the canvas

	protected final void hideNotify() {
		// The guard stops a second hide from replacing hideTimeMillis with a later time, which
		// would shorten the pause that onCanvasShown later adds to the timers.
		if (!hidden) {
			hidden = true;
			hideTimeMillis = currentTime;
			MenuManager.stopAudio();
		}
	}

	protected final void showNotify() {
		if (hidden) {
			// game is resumed...
			MenuManager.handleCommand(-1, 8, 0);

			// Cleared after the engine restarts, so a further showNotify does nothing until the
			// canvas is hidden again.
			hidden = false;

			// stop the wheel while playing
			if ((state == STATE_PLAY) && (subState == 1))
				spinStep = 0;
		}
	}

	protected final void sizeChanged(final int width, final int height) {

		if (resizeSkips > 0) { // only first two calls (which are unreliable!)
			--resizeSkips;
			return;
		}

		screenWidth = width;
		screenHeight = height;

		// Before MenuManager.currentMenu reaches 4 the size is only stored. firstRun then makes the first
		// portrait call after that point hide the canvas instead of resuming.
		if (MenuManager.currentMenu < 4) {
			firstRun = true;
			return;
		}

		// Landscape always pauses. Portrait resumes only when firstRun is clear, and every branch
		// clears firstRun.
		if (width > height) {
			hideNotify();
			firstRun = false;
		} else if (firstRun) {
			hideNotify();
			firstRun = false;
		} else { // portrait mode again: let's return to the game...
			showNotify();
			firstRun = false;
		}
	}

	// real-time clock update notification

	public static void resumeTimers(final int menuId) {
		// Only menuId 24 acts. The timers move by the time since pauseTimers: paused at 10000
		// and resumed at 13000, each timer gains 3000.
		if (menuId == 24)
			shiftTimers(currentTime - pauseStartTime);
	}

	public static void pauseTimers(final int menuId) {
		if (menuId == 24)
			pauseStartTime = currentTime;
	}

	private static void shiftTimers(final long delta) {
		// Shifting happens only in MenuManager states 20, 21 or 24 and game states PLAY, STAGE_CLEAR or
		// GAME_CLEAR. Otherwise the timers keep their absolute values.
		if ((MenuManager.getCurrentMenu() == 20)
				|| (MenuManager.getCurrentMenu() == 21)
				|| (MenuManager.getCurrentMenu() == 24)) {
			if (timers != null)
				if ((state == STATE_PLAY) || (state == STATE_STAGE_CLEAR)
						|| (state == STATE_GAME_CLEAR)) {
					final long savedTimer = timers[TIMER_CLEAR];

					for (int i = 0; i < 9; ++i)
						timers[i] += delta;

					// an unset clear timer stays unset
					if ((state == STATE_STAGE_CLEAR)
							|| (state == STATE_GAME_CLEAR))
						if (savedTimer == 0)
							timers[TIMER_CLEAR] = savedTimer;
				}

		}
	}

	// commands

	public static void exitGame() {
		// The engine is stopped before the MIDlet is destroyed. Any Throwable from destroyApp is
		// swallowed, so exitGame always returns normally.
		MenuManager.stopAudio();

		try {
			midlet.destroyApp(true);
		} catch (final Throwable t) {

		}
	}

	public static void onCanvasShown(final int menuId) {

		// All of the listed IDs restart the engine in the same way. IDs 20 and 21 first add the
		// hidden time to the timers, so hidden at 5000 and handled at 8000 gives +3000, and then
		// go to state 5.
		switch (menuId) {
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 22:
		case 26:
		case 27:
		case 33:
			MenuManager.handleCommand(-1, 32, -1);
			break;

		case 20:
		case 21:
			shiftTimers(currentTime - hideTimeMillis);
			setState(5);
			return;

		default:
			break;
		}
	}

	/**
	 * Cases 11 and 12 are exact opposites, so only one of them can be chosen at a time. Cases 13
	 * and 14 follow the difficulty setting.
	 */
	public static boolean isConditionMet(final int condition) {
		switch (condition) {
		case 11:
			return running && !MenuManager.demoMode;

		case 12:
			return !running || MenuManager.demoMode;

		case 13:
			return difficulty == MODE_EASY;

		case 14:
			return difficulty == MODE_HARD;

		case 15:
			return true;

		default:
			return false;
		}
	}

	private static void handleKeyEvent(final int key, final boolean pressed) {
		// With cheat2005Active set, key 5 moves cheat2005Counter through MenuManager.audioPaths and wraps back to 0
		// after the last entry.
		if (cheat2005Active && (cheat2005Active && key == KEY_NUM_5)) {
			if (++cheat2005Counter >= MenuManager.audioPaths.length)
				cheat2005Counter = 0;
			MenuManager.playAudio(cheat2005Counter, 1);
		}

		// cheat2009Active 커서 이동
		if (cheat2009Active) {
			if (cheat2009Active)
				if (key == KEY_NUM_5) {
					// Both cursor values stay within 1..6 with maxColor >= minColor. Key 5 moves
					// the column (3,3 becomes 4,4) and key 8 moves the row, wrapping 6 to 1 and
					// then lifting it to the column (4,6 becomes 4,4).
					int low = minColor;
					int high = maxColor;
					++low;
					if (low > 6)
						low = 1;
					if (high < low)
						high = low;
					minColor = low;
					maxColor = high;
				} else if (key == KEY_NUM_8) {
					int low = minColor;
					int high = maxColor;
					++high;
					if (high > 6)
						high = 1;
					if (high < low)
						high = low;
					minColor = low;
					maxColor = high;
				}
		}
		// debugCounter cycles through 1..13 in both directions, wrapping at each end.
		if (cheat2015Active) {
			if (cheat2015Active)
				if (key == KEY_NUM_5) {
					if (++debugCounter > 13)
						debugCounter = 1;
				} else if (key == KEY_NUM_8)
					if (--debugCounter < 1)
						debugCounter = 13;
		}
		switch (state) {
		// In state 0 only keys 5, 18 or 12 set subState to 2. Key 13 restarts the engine, and
		// every other key is ignored.
		case 0: {
			if ((key != KEY_NUM_5) && (key != 18) && (key != 12)) {
				if (key == 13) {
					MenuManager.setMenu(32);
					MenuManager.handleCommand(-1, 32, -1);
				}
				return;
			}
			subState = 2;
			break;
		}

		case 2: {
			// The accepting key clears moveQueued only while panelX matches panelTargetX and
			// panelY matches panelTargetY. The same test appears in states 8, STAGE_CLEAR and
			// GAME_CLEAR.
			if ((subState == 1) && (panelX == panelTargetX)
					&& (panelY == panelTargetY)
					&& ((key == KEY_NUM_5) || (key == 18) || (key == 12)) && moveQueued)
				moveQueued = false;
			return;
		}

		case STATE_STAGE_SELECT: {
			if (pressed) {
				if ((key == KEY_NUM_5) || (key == 18) || (key == 12)) {
					// Row 0..6 and level 0..5 give stages 0..41. For example, row 5 level 3 is
					// stage 33, which tests bit 1 of maskHi.
					int stageNum = (world * 6) + levelIndex;
					int unlockMask = maskLo;

					if (stageNum > 31) {
						unlockMask = maskHi;
						stageNum -= 32;
					}

					// only unlocked stages can be entered
					if (((unlockMask & 1 << stageNum) >> stageNum) != 0)
						subState = 2;
				}

				// The row is clamped to 0..6 and the level to 0..5, with no wrapping. Movement is
				// still handled on the same key event as an accept.
				if ((key == KEY_NUM_4) || (key == 16)) {
					if (--world < 0)
						world = 0;
				} else if ((key == KEY_NUM_6) || (key == 17)) {
					if (++world > 6)
						world = 6;
				} else if ((key == KEY_NUM_2) || (key == 14)) {
					if (--levelIndex < 0)
						levelIndex = 0;
				} else if ((key == KEY_NUM_8) || (key == 15)) {
					if (++levelIndex > 5)
						levelIndex = 5;
				}
			}

			// Checked for releases as well as presses.
			if (key == 13) {
				MenuManager.setMenu(32);
				MenuManager.handleCommand(-1, 32, -1);
			}
			return;
		}

		case STATE_PLAY: {

			// A launch needs a press of 5 or 18 with subState 1, shooterReady set, and no launch
			// already running (shotActive), the level not cleared and the chain not at the end.
			if (((key == KEY_NUM_5) || (key == 18)) && pressed
					&& !shotActive && shooterReady && !levelCleared
					&& !chainAtEnd && (subState == 1)) {
				firePending = true;
				shotActive = true;
				shotLanded = false;
				launched = true;
			}

			// Without a bonus, a horizontal press sets spinStep to ±1 and stamps TIMER_SPIN, which
			// spinWheel uses to speed up a held key. A release sets spinStep back to 0. With a bonus,
			// pathStep is set to ±20 or 0 instead.
			if (!levelCleared && (subState == 1)) {
				if ((key == KEY_NUM_4) || (key == 16)) {
					if (pressed) {
						if (!aimAlongPath) {
							timers[TIMER_SPIN] = currentTime;
							spinStep = -1;
						} else
							pathStep = -20;
					} else if (!aimAlongPath)
						spinStep = 0;
					else
						pathStep = 0;
				} else if ((key == KEY_NUM_6) || (key == 17)) {
					if (pressed) {
						if (!aimAlongPath) {
							timers[TIMER_SPIN] = currentTime;
							spinStep = 1;
						} else
							pathStep = 20;
					} else if (!aimAlongPath)
						spinStep = 0;
					else
						pathStep = 0;
				} else if ((key == KEY_NUM_2) || (key == 14)) {
					// Reads shotQueue entries 1, 2 and 0, so shotQueue must have at least three
					// entries.
					setShotQueue(shotQueue[1], shotQueue[2], shotQueue[0], true);
				} else if ((key == KEY_NUM_0) && pressed && !levelCleared) {
					bulletActive = true;
				}
			}

			if (key == 13)
				setState(5);
			// Adds the time since cheat2010Time to TIMER_MODE, then restarts that measurement
			// from now.
			if (key == KEY_NUM_7) {
				cheatsEnabled = cheat2010Active;
				timers[TIMER_MODE] += currentTime - cheat2010Time;
				cheat2010Time = currentTime;
			}
			if (key == KEY_NUM_9) {
				cheatsEnabled = false;
				cheatInputActive = false;
			}
			return;
		}

		case STATE_STAGE_CLEAR:
		case STATE_GAME_CLEAR: {
			// moveDone is only ever set here, never cleared, so a repeated key has no further
			// effect.
			if ((subState == 1) && (panelX == panelTargetX)
					&& (panelY == panelTargetY)
					&& ((key == KEY_NUM_5) || (key == 18) || (key == 12)) && !moveDone)
				moveDone = true;

			if (key == 13)
				setState(5);
			return;
		}

		case 8: {
			if ((subState == 1) && (panelX == panelTargetX)
					&& (panelY == panelTargetY)
					&& ((key == KEY_NUM_5) || (key == 18) || (key == 12)) && moveQueued)
				moveQueued = false;
			return;
		}

		case 9:
		case 10: {
			// Only keys 5, 18 or 12 move subState from 1 to 2, and only while subState is 1.
			if ((subState == 1) && ((key == KEY_NUM_5) || (key == 18) || (key == 12)))
				subState = 2;
			break;
		}

		default:
			return;
		}
	}

	/**
	 * Actions 26 and 27 pass a key press and a key release. Actions 28 and 33 both stop the game
	 * and reset the engine. They differ in the resetGame flag and the next engine state, 22 or 18.
	 */
	public static void dispatchKey(final int actionType, final int param) {
		switch (actionType) {
		case 26:
			handleKeyEvent(param, true);
			return;

		case 27:
			handleKeyEvent(param, false);
			return;

		case 28:
			running = false;
			resetGame(true);
			MenuManager.saveProgress(true, false);
			MenuManager.setMenu(22);
			return;

		case 29:
			break;

		case 33:
			running = false;
			resetGame(false);
			MenuManager.saveProgress(true, false);
			MenuManager.setMenu(18);
			break;

		default:
			return;
		}
	}

	public static String emptyText() {
		return "";
	}

	// loading

	private static void advanceLoading() throws IOException {
		// Phase 0 loads the two bar images and adds up the sizes of the lists that still need
		// loading. Phase 1 loads the data and builds the background. Phase 2 frees the bar images
		// and moves to state 2.
		if (subState == 0) {
			loadBarImages = new Image[2];
			loadBarImages[0] = Image.createImage("/loadbar0.png");
			loadBarImages[1] = Image.createImage("/loadbar1.png");

			progressBarLength = 0;
			progressStep = 0;

			progressSteps = 0;

			// loading list sizes
			if (commonImages == null || hudSprites == null) { // 이전 preloading에서 아직 준비 안된경우
				final byte[] list = loadByteArray("/loadlistcommonres.bin");
				// The first two bytes of a list hold its sizes, so list bytes 12 and 5 add 17 to
				// progressSteps.
				progressSteps += list[0] + list[1];
			}

			if (gameImages == null || gameSprites == null) { // 이전 preloading에서 아직 준비 안된경우
				final byte[] list = loadByteArray("/loadliststage"
						+ Integer.toString(world) + ".bin");
				progressSteps += list[0] + list[1];
			}

			// Runs after the size count and before any sprite loading.
			resetState();

			subState = 1;
		} else if (subState == 1) {

			////////////////////
			// SPRITE LOADING //
			////////////////////
			if ((commonImages == null) || (hudSprites == null)) { // 이전 preloading에서 준비 안된경우
				final byte[] list = loadByteArray("/loadlistcommonres.bin");
				loadSpriteSet(list, 1);
			}

			if ((gameImages == null) || (gameSprites == null)) { // 이전 preloading에서 준비 안된경우
				final byte[] list = loadByteArray("/loadliststage"
						+ Integer.toString(world) + ".bin");
				loadSpriteSet(list, 2);
			}

			//장애물들 세팅
			loadFurniture();
			// level data
			if (coords != null) {
				// The old array is dropped and collected before the next load, so two levels are
				// never held at the same time.
				coords = null;

				System.gc();
			}
			// The file name comes from FRAME_TABLE, indexed by world*6+levelIndex, the same
			// stage number that the stage select screen uses.
			coords = loadIntArray(
					"/path"
							+ FRAME_TABLE[(world * 6) + levelIndex] + ".bin");

			if (directionData != null) {
				directionData = null;

				System.gc();
			}
			directionData = loadByteArray("/direction"
					+ FRAME_TABLE[(world * 6) + levelIndex] + ".bin");

			parseLevelData();

			final byte[] glow = pathGlow;

			int tintIndex = world * 3;
			if ((gameImages != null) && (gameImages[0] != null)) {
				// background build: light up the area around the path
				if (world <= 6) {
					// Both buffers are screen-sized, so gameImages[0] must be at least screenWidth
					// by screenHeight for getRGB.
					final int[] pixels = new int[screenWidth * screenHeight];

					gameImages[0].getRGB(pixels, 0, screenWidth, 0, 0,
							screenWidth, screenHeight);

					final int sw = screenWidth;
					final int sh = screenHeight;
					final byte[] distmap = new byte[sw * sh];

					// 127 marks a pixel that is not near the path. The tint pass below leaves such
					// pixels unchanged.
					for (int j = 0; j < distmap.length; j++)
						distmap[j] = 127;

					// coords holds x,y pairs starting at pathStart. j already points past the pair
					// when it is tested against blockedRanges, and points in a blocked range add
					// no light.
					for (int j = pathStart; j < coords.length;) {
						final int x = coords[j++];
						final int y = coords[j++];

						if (blockedRanges != null) {
							boolean blocked = false;
							int k = 0;
							while (k < blockedCount) {
								if ((j > blockedRanges[k++]) && (j < blockedRanges[k++])) {
									blocked = true;
									break;
								}
							}

							if (blocked)
								continue;
						}

						// Each point lights a 6x6 window from x-3 to x+2. Distance is roughly the
						// larger offset plus half the smaller, so dx 3 and dy 2 give 4. Each pixel
						// keeps the smallest value found.
						for (int cx = x - 3; cx < x + 3; cx++)
							if ((cx >= 0) && (cx < sw)) {
								int dx = cx - x;

								if (dx < 0)
									dx = -dx;
								for (int cy = y - 3; cy < y + 3; cy++) {
									if ((cy < 0) || (cy >= sh))
										continue;
									int dy = cy - y;

									if (dy < 0)
										dy = -dy;
									final int dist = (dx > dy) ? dx + (dy >> 1)
											: dy + (dx >> 1);

									if (dist < distmap[cx + (cy * sw)])
										distmap[cx + (cy * sw)] = (byte) dist;
								}

							}

					}

					final int tintR;
					final int tintG;
					final int tintB;
					// Takes three tint values starting at world*3. The world <= 6
					// check keeps the read within the 24 entries.
					tintR = pathTints[tintIndex++];
					tintG = pathTints[tintIndex++];
					tintB = pathTints[tintIndex];

					for (int j = 0; j < (screenWidth * screenHeight); j++) {
						final int red = (pixels[j] >> 16) & 0xFF;
						final int green = (pixels[j] >> 8) & 0xFF;
						final int blue = pixels[j] & 0xFF;
						final int alpha = pixels[j] >>> 24;

						int dist;

						if ((dist = distmap[j]) < 127) {
							// Distances past the last glow step use that last step.
							if (dist >= glow.length)
								dist = glow.length - 1;
							// Each channel is the original value times the glow over 128, plus the
							// tint times the glow over 128. For example, red 200 with tintR 90 at
							// distance 0 gives 140 + 63 = 203.
							int r = ((red * (glow[dist] & 0xFF)) >> 7)
									+ ((tintR * glow[dist]) >> 7);
							int g = ((green * (glow[dist] & 0xFF)) >> 7)
									+ ((tintG * glow[dist]) >> 7);
							int b = ((blue * (glow[dist] & 0xFF)) >> 7)
									+ ((tintB * glow[dist]) >> 7);

							// clipping
							if (r < 0)
								r = 0;
							if (r > 255)
								r = 255;
							if (g < 0)
								g = 0;
							if (g > 255)
								g = 255;
							if (b < 0)
								b = 0;
							if (b > 255)
								b = 255;

							// Alpha is kept, and only the colour channels are replaced.
							pixels[j] = (alpha << 24) | (r << 16) | (g << 8) | b;
						}

					}

					// Built with alpha processing. If it returns null, the untinted background is
					// kept.
					final Image rgbImage = Image.createRGBImage(pixels, sw, sh,
							true);

					if (rgbImage != null)
						gameImages[0] = rgbImage;

				}
			}

			// startLevel runs only after the path, the direction data and the background are
			// ready.
			startLevel(true);
			subState = 2;
		} else if (subState == 2) {
			// release the loading bar
			for (int i = 0; i < loadBarImages.length; i++)
				loadBarImages[i] = null;
			// Frees the bar images before the state change, so phase 2 must not repeat.
			loadBarImages = null;
			setState(2);
		}
	}

	/**
	 * With entering true, the wheel first spins to angle. After that, wheelOffsetX and wheelOffsetY shrink by
	 * one per call to 2 and 4, and true is returned once both are there. With entering false, they grow
	 * to 10 and 12, then angle is set to 8 and the wheel spins to it. From 20, spinStep is -1 and it
	 * takes 12 calls.
	 */
	private static boolean updateWheel(final boolean entering) {
		boolean completed = false;

		if (entering) {
			if (aimAngle != angle) {
				spinWheel(false);

				if (aimAngle == angle)
					spinStep = 0;
			} else {
				--wheelOffsetX;
				--wheelOffsetY;

				if (wheelOffsetX < 2)
					wheelOffsetX = 2;

				if (wheelOffsetY < 4)
					wheelOffsetY = 4;

				if ((wheelOffsetX == 2) && (wheelOffsetY == 4)) {
					spinStep = 0;
					completed = true;
				}
			}
		} else if ((wheelOffsetX == 10) && (wheelOffsetY == 12)) {
			spinWheel(false);

			if (aimAngle == angle) {
				spinStep = 0;
				return true;
			}
		} else {
			++wheelOffsetX;
			++wheelOffsetY;

			if (wheelOffsetX > 10)
				wheelOffsetX = 10;

			if (wheelOffsetY > 12)
				wheelOffsetY = 12;

			if ((wheelOffsetX == 10) && (wheelOffsetY == 12)) {
				angle = 8;

				if ((aimAngle >= 8) && (aimAngle <= 24))
					spinStep = -1;
				else
					spinStep = 1;
			}
		}

		return completed;
	}

	/**
	 * Does nothing while spinStep is 0 and no bonus is active. During a bonus, aimAngle stays put and
	 * the frame is simply set again.
	 */
	private static void spinWheel(final boolean allowSpeedUp) {
		if (spinStep != 0 || aimAlongPath) {
			// Only a call with allowSpeedUp true speeds up, and only after the key has been held more than
			// 750 ms since TIMER_SPIN.
			if (allowSpeedUp && !aimAlongPath) {
				// speed up after holding the key for a while
				if ((Math.abs(spinStep) < 2)
						&& (currentTime > (timers[TIMER_SPIN] + 750L)))
					if (spinStep > 0)
						spinStep = 2;
					else
						spinStep = -2;
			}

			if (!aimAlongPath) {
				// Stepping below 0 jumps to 31 and stepping past 31 goes to 0, so from 1 a step of
				// -2 lands on 31.
				if ((aimAngle += spinStep) < 0)
					aimAngle = 31;

				if (aimAngle > 31)
					aimAngle = 0;
			}
			// Eight frames repeat around the 32 angles, so 13 shows frame 5 on both sprites.
			final int direction = aimAngle % 8;

			if (hudSprites[1] != null) {
				hudSprites[1].setAnimation(0);
				hudSprites[1].setFrame(direction);
			}

			if (hudSprites[0] != null) {
				hudSprites[0].setAnimation(0);
				hudSprites[0].setFrame(direction);
			}
		}
	}

	/**
	 * Slots 94..98 of bugPositions hold five moving positions into coords. Each active slot moves
	 * 48 per call. The loop stops at the first inactive slot, which may be given a starting
	 * position. Returns true once all five are past the end of coords, and then resets them.
	 */
	private static boolean processTrail(final boolean create) {
		boolean done = false;
		int deadPaths = 0;

		if (hudSprites == null)
			System.out.println("processTrail(" + create
					+ ") - m_spCGSprite:" + hudSprites);

		if (hudSprites[SPRITE_IDX_CG_INTRO_STARS] == null)
			System.out
					.println("processTrail("
							+ create
							+ ") - m_spCGSprite[SPRITE_IDX_CG_INTRO_STARS]:"
							+ hudSprites[SPRITE_IDX_CG_INTRO_STARS]);

		int pathIdx = 5;

		while (pathIdx > 0) {
			final int slot = 99 - pathIdx;

			// In create mode a slot is active when it is nonzero. Otherwise it is active when it
			// differs from bugPositions[0].
			if ((create && (bugPositions[slot] != 0))
					|| (!create && (bugPositions[slot] != bugPositions[0]))) {
				if (bugPositions[slot] > 0) {
					// Each step moves 48 entries, which is 24 coordinate pairs.
					bugPositions[slot] += 48;

					if (create) {
						if (!trailReached
								&& (slot == 94) && (bugPositions[slot] >= exitIndex))
							trailReached = true;
					} else if (slot == 94)
						if (bugPositions[slot] < lastClearPosition) {
							// In removal mode, slot 94 adds 75 to both score counters while it is
							// below lastClearPosition, and 30 once it has reached lastClearPosition.
							scoreCounters[1] += 75;
							scoreCounters[0] += 75;
						} else {
							scoreCounters[1] += 30;
							scoreCounters[0] += 30;
						}

					// A slot that passes the last x,y pair is marked -1 and counted as finished
					// from then on.
					if (bugPositions[slot] > coords.length - 2)
						bugPositions[slot] = -1;
				} else
					++deadPaths;

				--pathIdx;
				continue;
			}

			// path creation: make sure it's not too crowded
			final short previousPos = bugPositions[slot - 1];

			final int limit;
			if (create)
				limit = hudSprites[SPRITE_IDX_CG_INTRO_STARS].getLength() << 1;
			else
				limit = bugPositions[0] + (gameFont.stringWidth("+50") << 1);

			// A new position starts only when the slot before it has reached limit-48, which keeps
			// the moving positions spaced apart.
			if (previousPos >= (limit - 48))
				if (create)
					bugPositions[slot] = (short) pathStart;
				else
					bugPositions[slot] = (short) (bugPositions[0] + 2);
			break;
		}

		// finished animating paths?
		if (deadPaths < 5) {
			if (create) {
				hudSprites[SPRITE_IDX_CG_INTRO_STARS].setAnimation(0);
				hudSprites[SPRITE_IDX_CG_INTRO_STARS].nextFrame();
			}
		} else {
			// reset state for next cycle
			for (int remove = 5; remove > 0; --remove)
				bugPositions[99 - remove] = 0;

			// create: confirm move; removal: done!
			done = true;
		}

		return done;
	}


   /**
    * Advances the current state by one tick. choice is used only in states 2, 5, 6, 7 and 8: in
    * states 2, 6, 7 and 8 a value of 0 takes the advancing branch, and in state 5 it becomes the
    * difficulty.
    */
   public static void updateState(int choice) {
      switch (state) {
         case 0:
            if (subState == 1) {
               if (titleSprites != null && titleSprites[0] != null) {
                  titleSprites[0].update();
               }
            } else if (subState == 0) {
               // Loads the map sprite set into slot 0, then the map coordinates, then moves to the
               // animating phase on the next tick.
               loadSpriteSet(loadByteArray("/loadlistmapscreen.bin"), 0);
               if (cursorCoords == null) {
                  cursorCoords = loadShortArray("/mapscreen.bin");
               }

               subState = 1;
            } else if (subState == 2) {
               // Title images are released before the sprites that may use them, then the loading
               // state takes over.
               unloadTitleImages();
               unloadTitleSprites();
               setState(1);
            }
            break;
         case 1:
            try {
               // Exceptions are only printed and state stays 1, so the next tick calls
               // advanceLoading again.
               advanceLoading();
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 2:
            if (subState == 1) {
               // Slides the panel toward its targets 24 px per tick and clamps the last step. For
               // example, panelX -100 with target 70 goes -76, -52, -28, -4, 20, 44, 68, then is
               // clamped to 70 on the eighth tick.
               if (panelX != panelTargetX) {
                  panelX += 24;
                  if (panelX > panelTargetX) {
                     panelX = panelTargetX;
                  }
               }

               if (panelY != panelTargetY) {
                  panelY += 24;
                  if (panelY > panelTargetY) {
                     panelY = panelTargetY;
                  }
               }

               // Index 0 moves right by step [2] and stops at [1]. Index 3 moves left by the
               // negative step [5] and stops at [4], which is why that comparison is reversed.
               if (layoutCoords[0] != layoutCoords[1]) {
                  layoutCoords[0] = (short)(layoutCoords[0] + layoutCoords[2]);
                  if (layoutCoords[0] > layoutCoords[1]) {
                     layoutCoords[0] = layoutCoords[1];
                  }
               }

               if (layoutCoords[3] != layoutCoords[4]) {
                  layoutCoords[3] = (short)(layoutCoords[3] + layoutCoords[5]);
                  if (layoutCoords[3] < layoutCoords[4]) {
                     layoutCoords[3] = layoutCoords[4];
                  }
               }

               if (hudSprites[16] != null) {
                  hudSprites[16].update();
               }

               // The screen leaves only after moveQueued is false and both panel coordinates have
               // reached their targets.
               if (!moveQueued && panelX == panelTargetX && panelY == panelTargetY) {
                  subState = 2;
               }
            } else if (subState == 0) {
               if (choice == 0) {
                  boolean found = false;
                  // Level id packs six levels per world; for example, world 2, level 3 gives 15.
                  int levelId = world * 6 + levelIndex;
                  // first entry is the table length, then level ids, then one value per level id
                  int[] levels = loadIntArray("/powerupinfolevels.bin");

                  // The id entries run from index 1 to levels[0] - 1, and the value for the id at
                  // index i sits at i + levels[0]. With levels[0] = 4, the id at index 2 maps to
                  // index 6.
                  for (int i = 1; i < levels[0]; i++) {
                     if (levelId == levels[i]) {
                        found = true;
                        break;
                     }
                  }

                  if (found) {
                     loadSpriteSet(loadByteArray("/loadlistpowerupinfo.bin"), 4);
                     // The panel starts just off the left edge, and its target is centred. Its y
                     // already equals its target, so only x animates. On a 240x320 screen with a
                     // 100x50 image: panelX -100, panelTargetX 70, y 135.
                     panelX = -panelImages[0].getWidth();
                     panelY = (screenHeight >> 1) - (panelImages[0].getHeight() >> 1);
                     panelTargetX = (screenWidth >> 1) - (panelImages[0].getWidth() >> 1);
                     panelTargetY = (screenHeight >> 1) - (panelImages[0].getHeight() >> 1);
                     if (layoutCoords != null) {
                        layoutCoords = null;
                     }

                     layoutCoords = new short[8];
                     if (layoutCoords != null) {
                        // steps is how many 24 px moves the panel needs, so the side pieces divide
                        // their travel into the same number of ticks. With the numbers above, 170
                        // / 24 = 7. The distance must be at least 24, or steps is 0 and the
                        // divisions below throw ArithmeticException.
                        int steps = (panelTargetX - panelX) / 24;
                        layoutCoords[0] = (short)(-panelImages[1].getWidth());
                        layoutCoords[1] = 0;
                        // For a 60 px wide piece, [0] = -60, [1] = 0 and [2] = 60 / 7 = 8. The
                        // clamp in subState 1 absorbs the remainder.
                        layoutCoords[2] = (short)((layoutCoords[1] - layoutCoords[0]) / steps);
                        layoutCoords[3] = (short)screenWidth;
                        layoutCoords[4] = (short)(layoutCoords[3] - panelImages[2].getWidth());
                        layoutCoords[5] = (short)((layoutCoords[4] - layoutCoords[3]) / steps);
                        short[] target = layoutCoords;
                        int value = 0;
                        levelId = world * 6 + levelIndex;
                        levels = loadIntArray("/powerupinfolevels.bin");

                        // Counts passes until the matching id. The id is known to be present here,
                        // so target[6] becomes its index minus 1.
                        for (int i = 1; i < levels[0] && levelId != levels[i]; i++) {
                           value++;
                        }

                        target[6] = (short)value;
                        target = layoutCoords;
                        value = 0;
                        levelId = world * 6 + levelIndex;
                        levels = loadIntArray("/powerupinfolevels.bin");

                        // target[7] receives the value paired with this level's id.
                        for (int i = 1; i < levels[0]; i++) {
                           if (levelId == levels[i]) {
                              value = levels[i + levels[0]];
                           }
                        }

                        target[7] = (short)value;
                     }

                     moveQueued = true;
                     subState = 1;
                  } else {
                     subState = 2;
                  }
               } else {
                  subState = 2;
               }
            } else if (subState == 2) {
               // Drops map coordinates and HUD resources, rebuilds the HUD and temp arrays,
               // refreshes the controller, then enters gameplay state 4.
               cursorCoords = null;
               unloadPanelImages();
               unloadBannerSprites();
               prepareHud();
               allocTempArrays();
               MenuManager.stopAudio();
               setState(4);
            }
            break;
         case 3:
            if (subState == 1) {
               if (titleSprites[0] != null) {
                  titleSprites[0].update();
               }

               if (titleSprites[1] != null) {
                  titleSprites[1].update();
               }
            } else if (subState == 0) {
               loadSpriteSet(loadByteArray("/loadlistlevelselect.bin"), 0);
               subState = 1;
            } else if (subState == 2) {
               unloadAll(false);
               setState(1);
            }
            break;
         case 4:
            try {
               switch (subState) {
                  case 0:
                     // introRunning stays true through this intro phase and is cleared only when all
                     // three parts finish.
                     introRunning = true;
                     // Swing-back animation: each tick aimDistance shrinks by 8, and the player is
                     // placed at that distance from anchor (anchorX, anchorY) at swingAngle + 16 mod
                     // 32, the opposite direction. swingAngle is then restored. From 20 the
                     // distance goes 12, 4, then -4, which is clamped to 0 and marks the swing
                     // done.
                     if (trailReached && !swingDone) {
                        boolean done = false;
                        int savedAngle = swingAngle;
                        if ((aimDistance -= 8) < 0) {
                           aimDistance = 0;
                           done = true;
                        }

                        swingAngle = swingAngle + 16 & 31;
                        // sineOf returns a value scaled by 256, so dividing by 256 gives a pixel
                        // offset. The angle is doubled before the lookup.
                        int dx = aimDistance * sineOf(swingAngle << 1, false) / 256;
                        int dy = aimDistance * sineOf(swingAngle << 1, true) / 256;
                        swingAngle = savedAngle;
                        playerX = anchorX + dx;
                        playerY = anchorY + dy;
                        swingDone = done;
                        if (done && fastMode) {
                           pushMessage(0, 110);
                        }
                     }

                     // The wheel, trail and bugs each run until they report done, and their flags
                     // latch. The bug step waits for the trail to finish first.
                     if (swingDone && !wheelIn) {
                        wheelIn = updateWheel(true);
                        if (wheelIn) {
                           shooterReady = true;
                        }
                     }

                     if (!trailIn) {
                        trailIn = processTrail(true);
                        if (trailIn) {
                           MenuManager.playAudio(1, 1);
                        }
                     }

                     if (trailIn && !bugsIn) {
                        bugsIn = updateBugs(false);
                        if (bugsIn) {
                           // When the bugs finish, every bug from order index 2 onward gets mode
                           // 4, the bug at order index 1 gets mode 1, and order index 0 is left
                           // unchanged.
                           for (int i = 2; i < bugCount; i++) {
                              bugFlags[bugOrder[i]] &= -8;
                              bugFlags[bugOrder[i]] |= 4;
                           }

                           bugFlags[bugOrder[1]] &= -8;
                           bugFlags[bugOrder[1]] |= 1;
                           MenuManager.stopAudio();
                        }
                     }

                     // All three parts are done: timers[0] stamps the start of play, which the
                     // restart check below compares against.
                     if (wheelIn && trailIn && bugsIn) {
                        shooterReady = true;
                        timers[0] = currentTime;
                        subState = 1;
                        introRunning = false;
                     }
                     break;
                  case 1:
                     // While the options screen is open, this phase does nothing.
                     if (cheat2009Active) {
                        return;
                     } else {
                        try {
                           if (!levelCleared) {
                              if (bulletActive) {
                                 // Toggles between the two slots but moves only if the other slot
                                 // holds a position, then snaps the player to the active slot and
                                 // clears the request.
                                 int slot = activeSlot + 1;
                                 if (slot >= 2) {
                                    slot = 0;
                                 }

                                 if (bulletX[slot] != -1 && bulletY[slot] != -1) {
                                    activeSlot = slot;
                                 }

                                 playerX = bulletX[activeSlot];
                                 playerY = bulletY[activeSlot];
                                 bulletActive = false;
                              }

                              // Steps along coords and clamps to [pathStart, length - 2] so
                              // bonusIndex + 1 stays in range. The angle toward that point is
                              // negated and masked into 0 to 31.
                              if (aimAlongPath && pathStep != 0) {
                                 bonusIndex += pathStep;
                                 if (bonusIndex < pathStart) {
                                    bonusIndex = pathStart;
                                 }

                                 if (bonusIndex > coords.length - 2) {
                                    bonusIndex = coords.length - 2;
                                 }

                                 int pointX = coords[bonusIndex];
                                 int pointY = coords[bonusIndex + 1];
                                 aimAngle = -computeAngle(playerX - pointX, playerY - pointY);
                                 aimAngle &= 31;
                              }

                              spinWheel(true);
                              // A restart needs the bugs done, chainAtEnd set, and more than 2 s
                              // since timers[0]. It costs a life and clears spinStep, and with no
                              // lives left the game-over state 8 follows.
                              if (updateBugs(true)
                                 && chainAtEnd
                                 && currentTime > timers[0] + 2000L) {
                                 resetState();
                                 startLevel(false);
                                 spinStep = 0;
                                 lives--;
                                 if (lives > 0) {
                                    subState = 0;
                                 } else {
                                    setState(8);
                                 }
                              }
                           } else {
                              // Wind-down branch: the wheel finishes its last update and the trail
                              // keeps running. Once bugsIn is set and the wheel has ended, the
                              // player walks right 8 px per tick.
                              updateBugs(false);
                              boolean leftScreen = false;
                              if (wheelIn) {
                                 wheelIn = !updateWheel(false);
                              }

                              boolean trailDone = processTrail(false);
                              if (!wheelIn && bugsIn) {
                                 int width = hudSprites[0].getWidth();
                                 playerX += 8;
                                 // The level ends only when the trail is done and the sprite's
                                 // left edge is half a width past the right edge of the screen.
                                 if (trailDone && playerX - (width >> 1) > screenWidth + (width >> 1)) {
                                    leftScreen = true;
                                 }
                              }

                              if (leftScreen) {
                                 finishLevel(true, true, false, false);
                                 subState = 2;
                              }
                           }

                           // Each flag toggles every tick during the one second after its timer,
                           // which makes a blink. After that second, the matching scoreCounters
                           // entry is zeroed.
                           if (currentTime < timers[7] + 1000L) {
                              blinkA = !blinkA;
                           } else {
                              scoreCounters[6] = 0;
                           }

                           if (currentTime < timers[8] + 1000L) {
                              blinkB = !blinkB;
                           } else {
                              scoreCounters[7] = 0;
                           }

                           // Each card name slides left 20 px per tick and is stopped at the
                           // centre, where popupTimes is stamped. For one second popupDone toggles
                           // each tick to blink, then the name slides on until fully off screen
                           // and its slot is cleared. On a 240 wide screen with 60 px text,
                           // centreX is 90.
                           for (int i = 0; i < 3; i++) {
                              if (cardNames != null && cardNames[i] != null) {
                                 if (popupTimes[i] == 0L
                                    || currentTime > popupTimes[i] + 1000L) {
                                    int textWidth = font.stringWidth(cardNames[i]);
                                    int centerX = (screenWidth >> 1) - (textWidth >> 1);
                                    layoutCoords[i] = (short)(layoutCoords[i] - 20);
                                    if (popupTimes[i] == 0L && layoutCoords[i] < centerX) {
                                       layoutCoords[i] = (short)centerX;
                                       popupTimes[i] = currentTime;
                                    } else if (layoutCoords[i] + textWidth < 0) {
                                       cardNames[i] = null;
                                       layoutCoords[i] = 0;
                                       popupTimes[i] = 0L;
                                    }

                                    popupDone[i] = false;
                                 } else {
                                    popupDone[i] = !popupDone[i];
                                 }
                              }
                           }
                        } catch (Exception e) {
                           System.out.println("gameTick() - EXCEPTION:" + e.toString());
                           e.printStackTrace();
                        }
                     }
                     break;
                  case 2:
                     if (choice == 0) {
                        // completed levels are kept as bits across two ints
                        int levelId = world * 6 + levelIndex;
                        // Records the finished level as a bit. For example, id 4 sets bit 4 of
                        // maskLo, and id 35 sets bit 3 of maskHi. The largest id, 6 * 6 + 5 = 41,
                        // fits.
                        if (levelId > 31) {
                           levelId -= 32;
                           maskHi |= 1 << levelId;
                        } else {
                           maskLo |= 1 << levelId;
                        }

                        setState(6);
                     } else {
                        setState(7);
                     }
                     break;
                  default:
                     break;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 5:
            // Stores choice as difficulty, turns music off and starts transition 23, then returns
            // to prevState on the next tick. A subState of 2 is reset to 0.
            if (subState == 0) {
               difficulty = choice;
               MenuManager.refreshing = false;
               MenuManager.setMenu(23);
               subState = 1;
            } else if (subState == 1) {
               setState(prevState);
            }

            if (subState == 2) {
               subState = 0;
            }
            break;
         case 6:
         case 7:
            if (subState == 1) {
               if (panelX != panelTargetX) {
                  panelX += 24;
                  if (panelX > panelTargetX) {
                     panelX = panelTargetX;
                  }
               }

               if (panelY != panelTargetY) {
                  panelY += 24;
                  if (panelY > panelTargetY) {
                     panelY = panelTargetY;
                  }
               }

               if (!moveQueued && panelX == panelTargetX && panelY == panelTargetY) {
                  subState = 2;
               }

               if (moveDone) {
                  if (choice == 0) {
                     // Index into sceneData: sceneData[0] * sceneData[1] + 2 * levelIndex + 2
                     // gives the start, with the end two entries later. For example, 3 * 4 + 2 + 2
                     // = 16 and 18 for level 1. If the end index is not below length - 1, start
                     // and end stay as the index values.
                     int start = sceneData[0] * sceneData[1] + (levelIndex << 1) + 2;
                     int end = start + 2;
                     if (end < sceneData.length - 1) {
                        start = sceneData[start];
                        end = sceneData[end];
                     }

                     // The fill bar grows 2 px per tick until it spans end - start, then
                     // timers[TIMER_CLEAR] is stamped. One second later the panel's x target is set
                     // past the right edge so it slides out, and moveQueued is cleared.
                     if (start + pointerOffset < end) {
                        pointerOffset += 2;
                     } else if (timers[TIMER_CLEAR] == 0L) {
                        pointerOffset = end - start;
                        timers[TIMER_CLEAR] = currentTime;
                     } else if (moveQueued && currentTime > timers[TIMER_CLEAR] + 1000L) {
                        panelTargetX = screenWidth + panelImages[0].getWidth();
                        moveQueued = false;
                     }
                  } else if (timers[TIMER_CLEAR] == 0L) {
                     moveQueued = false;
                  }
               }

               if (bannerSprites[0] != null) {
                  bannerSprites[0].update();
               }
            } else if (subState == 0) {
               // Loads summary data and sprites, places the panel off the left edge with a centred
               // target, and resets the fill bar and its timer before animating.
               sceneData = loadShortArray("/summarycommon.bin");
               loadSpriteSet(loadByteArray("/loadlistcommonsummary.bin"), 4);
               panelX = -panelImages[0].getWidth();
               panelY = (screenHeight >> 1) - (panelImages[0].getHeight() >> 1);
               panelTargetX = (screenWidth >> 1) - (panelImages[0].getWidth() >> 1);
               panelTargetY = (screenHeight >> 1) - (panelImages[0].getHeight() >> 1);
               pointerOffset = 0;
               moveQueued = true;
               moveDone = false;
               timers[TIMER_CLEAR] = 0L;
               subState = 1;
            } else if (subState == 2) {
               // Releases every gameplay resource group before choosing where to go next.
               unloadPanelImages();
               unloadBannerSprites();
               unloadEffectImages();
               unloadEffectSprites();
               unloadGameImages();
               unloadGameSprites();
               sceneData = null;
               // Six levels per world and worlds 0 to 6. Passing world 6 leads to state 9. In demo
               // mode, reaching level index 3 leads to state 10. Otherwise the map (state 0) or
               // loading (state 1) follows.
               if (choice == 0) {
                  levelIndex++;
                  if (levelIndex >= 6) {
                     levelIndex = 0;
                     world++;
                     if (world > 6) {
                        world = 0;
                        setState(9);
                     } else {
                        setState(0);
                     }
                  } else if (MenuManager.demoMode && levelIndex >= 3) {
                     world = 0;
                     setState(10);
                     System.out.println("set state to GS_DEMO_GAME_COMPLETE");
                  } else {
                     setState(1);
                  }

                  MenuManager.saveProgress(true, false);
               } else {
                  MenuManager.saveProgress(false, true);
                  setState(3);
               }
            }
            break;
         case 8:
            if (subState == 1) {
               if (panelX != panelTargetX) {
                  panelX += 24;
                  if (panelX > panelTargetX) {
                     panelX = panelTargetX;
                  }
               }

               if (panelY != panelTargetY) {
                  panelY += 24;
                  if (panelY > panelTargetY) {
                     panelY = panelTargetY;
                  }
               }

               if (layoutCoords[0] != layoutCoords[1]) {
                  layoutCoords[0] = (short)(layoutCoords[0] - layoutCoords[2]);
                  if (layoutCoords[0] < layoutCoords[1]) {
                     layoutCoords[0] = layoutCoords[1];
                  }
               }

               if (!moveQueued && panelX == panelTargetX && panelY == panelTargetY) {
                  subState = 2;
               }
            } else if (subState == 0) {
               loadSpriteSet(loadByteArray("/loadlistgameoversummary.bin"), 4);
               panelX = -panelImages[0].getWidth();
               panelY = (screenHeight >> 1) - (panelImages[0].getHeight() >> 1);
               panelTargetX = (screenWidth >> 1) - (panelImages[0].getWidth() >> 1);
               panelTargetY = (screenHeight >> 1) - (panelImages[0].getHeight() >> 1);
               if (layoutCoords != null) {
                  layoutCoords = null;
               }

               // Three shorts: the piece starts at the right edge, its target is one image width
               // to the left, and the step is positive and subtracted each tick.
               layoutCoords = new short[3];
               if (layoutCoords != null) {
                  // Same step count as in state 2, so the piece and the panel finish together.
                  // Here too the distance must be at least 24.
                  int steps = (panelTargetX - panelX) / 24;
                  layoutCoords[0] = (short)screenWidth;
                  layoutCoords[1] = (short)(layoutCoords[0] - panelImages[1].getWidth());
                  layoutCoords[2] = (short)((layoutCoords[0] - layoutCoords[1]) / steps);
               }

               moveQueued = true;
               subState = 1;
            } else if (subState == 2) {
               unloadPanelImages();
               unloadBannerSprites();
               unloadEffectImages();
               unloadEffectSprites();
               unloadGameImages();
               unloadGameSprites();
               allocTempArrays();
               // Choice 0 unloads everything and leaves through transition 8; otherwise play
               // returns to state 3.
               if (choice == 0) {
                  unloadAll(true);
                  MenuManager.setMenu(8);
               } else {
                  setState(3);
               }
            }
            break;
         case 9:
         case 10:
            // Completion screens load one sprite set, then on subState 2 unload everything and
            // leave through transition 8.
            if (subState == 0) {
               loadSpriteSet(loadByteArray("/loadlistgamecomplete.bin"), 0);
               subState = 1;
            } else if (subState == 2) {
               unloadAll(false);
               MenuManager.setMenu(8);
            }
      }
   }

   /**
    * Screens 4 and 5 run the same setup and differ only in the argument passed to resetLevel. Any
    * Throwable is caught and ignored, so a failure partway through returns without notice.
    */
   public static void prepareScreen(int screen) {
      try {
         switch (screen) {
            case 4:
               loadFileNames();
               initBuffers();
               clearTimers();
               loadMedalTargets();
               allocTempArrays();
               resetLevel(false);
               break;
            case 5:
               loadFileNames();
               initBuffers();
               clearTimers();
               loadMedalTargets();
               allocTempArrays();
               resetLevel(true);
         }
      } catch (Throwable t) {
      }
   }

   /**
    * Ignores first and returns second unchanged.
    */
   public static int identityArg(int first, int second) {
      return second;
   }

   /**
    * Each pass measures the time since the previous pass as elapsed, which drives
    * MenuManager.tick.
    */
   public final void run() {
      while (this.started) {
         long now = System.currentTimeMillis();
         currentTime = now;
         int elapsed = (int)(now - this.startTime);
         this.startTime = now;
         long frameStart = now;

         try {
            if (hidden) {
               continue;
            }

            MenuManager.tick(elapsed);

            // Keeps only bit 0 of each key entry, so the other bits last a single frame.
            for (int i = 0; i < KEY_TABLE_SIZE; i++) {
               keyStates[i] &= 1;
            }

            this.repaint();
            this.serviceRepaints();
            paused = false;
         } catch (Exception e) {
         }

         long frameEnd;
         // Counts frames inside each window of just over a second, then publishes the count as
         // fps.
         if ((frameEnd = System.currentTimeMillis()) - this.fpsWindowStart > 1000L) {
            this.fps = this.frameCount;
            this.fpsWindowStart = frameEnd;
            this.frameCount = 0;
         } else {
            this.frameCount++;
         }

         // Pads the frame to 76 ms; for example, a 30 ms frame waits 46 ms. wait needs the
         // monitor, hence the synchronized block. Slower frames only yield.
         frameEnd -= frameStart;
         // each frame takes at least 76 ms
         if (frameEnd < 76L) {
            synchronized (this) {
               try {
                  this.wait(76L - frameEnd);
               } catch (InterruptedException e) {
               }
            }
         } else {
            Thread.yield();
         }
      }
   }

   /**
    * Creates the thread only once, because gameThread is static and never reset here.
    */
   public final void startThread() {
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }
   }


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
        if (cheatsEnabled && cheat2010Active) {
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
                int newType = pickWeighted(minColor, maxColor);
                if (mode == 6 || !updating) {
                    moveState = 2; // MOVE_FAST
                    int markerIdx;
                    if ((markerIdx = findNextMarker(idx, true)) > -1) {
                        short markerPos = bugPositions[bugOrder[markerIdx]];
                        int clampedPos;
                        // Places the spawn 40 positions behind the next marker but never under
                        // pathStart. A marker at 120 with pathStart 100 clamps 80 up to 100.
                        if ((clampedPos = markerPos - 40) < pathStart) {
                            clampedPos = pathStart;
                        }
                        bugPositions[bugId] = (short)clampedPos;
                    }
                }
                // Rebuilds the whole flags word: the state becomes inline (0x80), and the new type
                // replaces the old, while direction and extra bits carry over.
                bugFlags[bugId] = moveState | dirBits | 0x80 | newType | extraBits;
                moveAlongPath(idx, moveState, dirBits);
            }
            else if (stateBits == 128) { // STATE_INLINE
                moveAlongPath(idx, moveState, dirBits);
                if (updating) {
                    if (dirBits == 16 && bugPositions[bugId] <= pathStart) { // BACKWARD && back at bottom of tube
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
                                    --bugCount;
                                }
                                // The first placement sets chainAtEnd, which switches the rest of
                                // the tick into the exit phase: no new spawns, head moves fast,
                                // and gameOver makes the front group rush forward below.
                                if (!chainAtEnd) {
                                    updateHead(64);
                                    gameOver = true;
                                    chainAtEnd = true;
                                    jumping = false;
                                }
                            }
                        } else {
                            skipFirst = 0;
                        }
                        lastIndex = idx;
                    }
                }
                else if (idx == bugCount - 1 && bugPositions[bugId] >= exitIndex) {
                    result = true;
                }
            }
            else if (stateBits == 4096) { // STATE_ENTER
                // the shot closes in on its target while the neighbouring bugs make room
                moveAlongPath(idx, moveState, dirBits);
                short bugPos = bugPositions[bugId];
                int bugX = coords[bugPos];
                int bugY = coords[bugPos + 1];
                // pendingMoves counts the steps left until the shot arrives
                --pendingMoves;
                // The shot is drawn pendingMoves offsets short of the bug it entered next to. With
                // offsetX 6, the count going from 2 to 1 puts it 6 to the left of bugX, and at 0
                // it sits on bugX.
                shotX = bugX - pendingMoves * offsetX;
                shotY = bugY - pendingMoves * offsetY;
                if (idx < bugCount) {
                    int entryDir;
                    if ((entryDir = bugFlags[bugId] & 24) == 8) // DIRECTION_FORWARD
                    {
                        int lastIdx = idx;
                        // Pushes forward-moving inline or destroy bugs from the entry point onward
                        // up 18 positions each tick to open a gap. It stops at the first gap wider
                        // than 40, so a separated group behind the gap is untouched.
                        for (int i = idx; i < bugCount; ++i) {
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
                    else if (entryDir == 16) { // DIRECTION_BACKWARD
                        int i;
                        // The backward case walks from one past the entry toward the head, clamped
                        // to bugCount, pushing each backward-moving bug by the same 18 until a gap
                        // over 40.
                        if ((i = idx + 1) > bugCount) {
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
                    if ((shotFlags & 0x3fe000) != 2097152) {
                        bugFlags[bugId] &= ~8160;
                        bugFlags[bugId] |= 1024; // STATE_CHECK
                    }
                    else {
                        // The wild shot's target index is whatever of shotFlags lies above the
                        // wild type value; it is then replaced by the nearest matched marker
                        // toward it. When blinking, the nearest destroy marker is also tried
                        // first.
                        int target = shotFlags - 2097152;
                        int found;
                        if (idx > target) {
                            found = findMarker(idx, 256, false);
                        }
                        else {
                            found = findMarker(idx, 256, true);
                        }
                        if (found != target) {
                            if (blinking) {
                                if (idx > target) {
                                    found = findMarker(idx, 2048, false);
                                }
                                else {
                                    found = findMarker(idx, 2048, true);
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
                        bugFlags[bugId] &= ~8160;
                        bugFlags[bugId] |= 256; // STATE_MATCHED
                        bugFlags[bugId] &= ~0x3fe000;
                        bugFlags[bugId] |= targetType;
                        applyCell(idx, true, false);
                        addPending(bugId);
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
                    resetShot();
                }
            }
            else if (stateBits == 1024) { // STATE_CHECK
                moveAlongPath(idx, moveState, dirBits);
                // A run found at this bug is collapsed and scored. In the exit phase the collapse
                // turns into gameOver instead of a sound.
                if (hasRun(idx, typeBits)) {
                    boolean playSound = true;
                    addProgress(collapseMatches(idx, typeBits), true, false);
                    if (chainAtEnd) {
                        gameOver = chainAtEnd;
                        playSound = false;
                        jumping = false;
                    }
                    if (playSound) {
                        MenuManager.playAudio(6, 1);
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
                    if (gridBugs[q] == bugId) {
                        slot = q;
                        break;
                    }
                }
                if (hudSprites[17] != null) {
                    hudSprites[17].restoreState(itemIds[slot], itemCounts[slot], itemTimes[slot], activeFlags[slot]);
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
                moveAlongPath(idx, moveState, dirBits);
                if (dirBits == 16 && bugPositions[bugId] <= pathStart) { // BACKWARD && back at bottom of tube
                    removeFromQueue(idx);
                    --idx;
                }
                else {
                    // A destroy bug behind the blinking marker's position gets selectCell on every
                    // tick it stays there.
                    if (bugPositions[bugOrder[idx]] < markerPosition) {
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
                    --idx;
                }
            }
            else if (bugId != 0) {
                // Diagnostic path for a flags word with no handled state. Move bits of 4 or more
                // print as MOVE_STOP, and unknown fields print as NULL.
                System.out.println("missed bug " + bugId + " of " + bugCount + " with properties");
                int flags;
                int moveField = (flags = bugFlags[bugId]) & 7;
                int dirField = flags & 24;
                int stateField = flags & 8160;
                int typeField = flags & 0x3fe000;
                String dirName = "NULL";
                String stateName = "NULL";
                String typeName = "NULL";
                String moveName;
                if (moveField == 1) {
                    moveName = "MOVE_NORMAL";
                }
                else if (moveField == 2) {
                    moveName = "MOVE_FAST";
                }
                else {
                    moveName = "MOVE_STOP";
                }
                if (dirField == 8) {
                    dirName = "DIRECTION_FORWARD";
                }
                else if (dirField == 16) {
                    dirName = "DIRECTION_BACKWARD";
                }
                if (stateField == 32) {
                    stateName = "STATE_UNUSED";
                }
                else if (stateField == 64) {
                    stateName = "STATE_SPAWN";
                }
                else if (stateField == 128) {
                    stateName = "STATE_INLINE";
                }
                else if (stateField == 256) {
                    stateName = "STATE_MATCHED";
                }
                else if (stateField == 512) {
                    stateName = "STATE_IGNORE";
                }
                else if (stateField == 1024) {
                    stateName = "STATE_CHECK";
                }
                else if (stateField == 2048) {
                    stateName = "STATE_DESTROY";
                }
                else if (stateField == 4096) {
                    stateName = "STATE_ENTER";
                }
                if (typeField == 8192) {
                    typeName = "TYPE_BLACK_BUG";
                }
                else if (typeField == 16384) {
                    typeName = "TYPE_RED";
                }
                else if (typeField == 32768) {
                    typeName = "TYPE_GREEN";
                }
                else if (typeField == 65536) {
                    typeName = "TYPE_BLUE";
                }
                else if (typeField == 131072) {
                    typeName = "TYPE_YELLOW";
                }
                else if (typeField == 262144) {
                    typeName = "TYPE_PURPLE";
                }
                else if (typeField == 524288) {
                    typeName = "TYPE_ORANGE";
                }
                else if (typeField == 1048576) {
                    typeName = "TYPE_STARBUG";
                }
                else if (typeField == 2097152) {
                    typeName = "TYPE_WILDBUG";
                }
                System.out.println("printBugProperties() - MOVE:" + moveName + ", DIRECTION:" + dirName + ", STATE:" + stateName + ", TYPE:" + typeName);
            }
        }

        if (blinking) {
            int markerFrame = 0; // frame index for sprites 23 and 24
            if (!markerOffPath) {
                short lastPos = bugPositions[bugOrder[bugCount - 1]];
                // The marker walks 24 positions per tick along the path until it passes the last
                // bug or the end of coords. Both conditions set markerOffPath, which switches it to
                // the off-path phase.
                if ((markerPosition += 24) > lastPos || markerPosition > coords.length - 2) {
                    markerOffPath = true;
                    // Clamping to coords.length - 2 keeps the following x,y reads in bounds. For
                    // example, with 200 entries it stops at 198.
                    if (markerPosition > coords.length - 2) {
                        markerPosition = coords.length - 2;
                    }
                }
                markerX = coords[markerPosition];
                markerY = coords[markerPosition + 1];
                if (!markerOffPath) {
                    int dataIdx;
                    // Half the position, minus pathStart, indexes directionData, floored at 0 for
                    // positions near the start.
                    if ((dataIdx = (markerPosition >> 1) - pathStart) < 0) {
                        dataIdx = 0;
                    }
                    markerFrame = directionData[dataIdx] % 4;
                }
                else {
                    // Once off the path, the frame comes from the angle toward a point one sprite
                    // size beyond the bottom-right corner of the screen.
                    markerFrame = computeAngle(screenWidth + hudSprites[23].getWidth() - markerX, screenHeight + hudSprites[23].getHeight() - markerY) % 4;
                }
            }
            else {
                // The marker then moves 24 right and down per tick, and blinking ends once it is a
                // full sprite size past either screen edge.
                markerX += 24;
                markerY += 24;
                if (markerX > screenWidth + hudSprites[23].getWidth() || markerY > screenHeight + hudSprites[23].getHeight()) {
                    blinking = false;
                }
            }
            if (hudSprites[23] != null) {
                hudSprites[23].setAnimation(markerFrame);
                hudSprites[23].update();
            }
            if (hudSprites[24] != null) {
                hudSprites[24].setAnimation(markerFrame);
                hudSprites[24].update();
            }
        }
        // Outside the exit phase and effects, jumping follows the rearmost inline bug (the head is
        // excluded). It is true only while that bug is beyond goalIndex, and false when no inline
        // bug exists.
        if (!chainAtEnd && !levelCleared && bugCount > 1) {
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
            // A new bug enters only after bug 1 has moved at least 36 positions from pathStart,
            // and never in mode 8.
            if (bugPositions[id] - pathStart >= 36 && mode != 8) {
                if (!chainAtEnd && (bugFlags[0] & 8160) == 32) { // STATE_UNUSED
                    // An unused head is refilled as a spawn with a weighted type; a spawning head
                    // becomes inline and copies bug 1's move bits, or goes fast during the exit
                    // phase.
                    insertPiece(64, pickWeighted(minColor, maxColor)); // STATE_SPAWN
                }
                else if ((bugFlags[0] & 8160) == 64) { // STATE_SPAWN
                    updateHead(128); // STATE_INLINE
                    if (chainAtEnd) {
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

        if (updating || levelCleared) {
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
        if (shooterReady) {
            int angle0;
            int angle1;
            int angle2 = (angle1 = (angle0 = 2 * (32 - aimAngle + 16)) - 21) - 21;
            aimX[0] = (short)polarX(21, angle0);
            aimY[0] = (short)polarY(21, angle0);
            aimX[1] = (short)polarX(18, angle1);
            aimY[1] = (short)polarY(18, angle1);
            aimX[2] = (short)polarX(18, angle2);
            aimY[2] = (short)polarY(18, angle2);
        }
        if (shotActive && !shotLanded && updating && !endingLevel) {
            // Firing: the shot starts at aim point 0 with the type taken from shotQueue[0].
            if (firePending) {
                shotX = aimX[0];
                shotY = aimY[0];
                shotFlags = (shotQueue[0] << 13) & 0x3fe000;
                if (bonusType != 0) {
                    // A bonus is used up by wild or star shots, or by any shot while bonusType is
                    // 10. bonusTicks counts the remaining uses, and bonusType clears when it
                    // reaches zero.
                    if ((shotFlags == 2097152 || shotFlags == 1048576 || bonusType == 10) && bonusTicks > 0) {
                        if (bonusType == 10) {
                            // For the chase bonus, the limit is the distance to the bonus position
                            // minus two shot steps. At distance 100 with deltas (4, 8), each step
                            // is (8, 16), about 17 long, so the limit is about 66.
                            int dx = Math.abs(coords[bonusIndex] - shotX);
                            int dy = Math.abs(coords[bonusIndex + 1] - shotY);
                            int dist = integerSqrt(dx * dx + dy * dy);
                            int nextX = shotX + (dirDeltaX[directionIndex] << 1);
                            int nextY = shotY - (dirDeltaY[directionIndex] << 1);
                            int stepX = Math.abs(shotX - nextX);
                            int stepY = Math.abs(shotY - nextY);
                            chaseLimit = dist - (integerSqrt(stepX * stepX + stepY * stepY) << 1);
                            chaseDone = false;
                            chaseDistance = 0;
                        }
                        if (--bonusTicks == 0) {
                            bonusType = 0;
                        }
                    }
                }
                // A new shot queue is drawn except when a bonus is active, aimAlongPath is off and
                // the shot is wild or star, which keeps the queue unchanged.
                if (bonusType == 0 || aimAlongPath || shotFlags != 2097152 && shotFlags != 1048576) {
                    short nextType = (short)(pickWeighted(minColor, maxColor) >> 13);
                    if ((bugFlags[0] & 8160) != 32) { // not STATE_UNUSED
                        clampRanks();
                    }
                    setShotQueue(shotQueue[1], shotQueue[2], nextType, false);
                }
                // The shot enters the line in two counted steps, heading in the direction aimed at
                // this moment.
                pendingMoves = 2;
                directionIndex = aimAngle;
                firePending = false;
                if (shotFlags != 1048576) {
                    MenuManager.playAudio(5, 1);
                }
                else {
                    MenuManager.playAudio(9, 1);
                }
            }
            // While chasing, the shot moves two table steps per tick until it has covered
            // chaseLimit. After that, moveShot takes over. Leaving the screen at any point
            // resets the cursor.
            if (chasing) {
                int prevX = shotX;
                int prevY = shotY;
                if (!chaseDone) {
                    shotX += dirDeltaX[directionIndex] << 1;
                    shotY -= dirDeltaY[directionIndex] << 1;
                }
                if (shotX < 0 || shotX > screenWidth || shotY < 0 || shotY > screenHeight) {
                    resetShot();
                }
                else if (!chaseDone) {
                    int dx = Math.abs(prevX - shotX);
                    int dy = Math.abs(prevY - shotY);
                    int dist = integerSqrt(dx * dx + dy * dy);
                    if ((chaseDistance += dist) >= chaseLimit) {
                        chaseDistance = 0;
                        chaseLimit = 0;
                        chaseDone = true;
                        // With aimAlongPath set, chasing stays on after the limit, so moveShot
                        // keeps being called from the chase branch.
                        if (!aimAlongPath) {
                            chasing = false;
                        }
                    }
                }
                else {
                    moveShot();
                }
            }
            else {
                moveShot();
            }
        }
        if (!levelCleared || chainAtEnd) {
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
                timers[3] = currentTime;
            }
            // Random marking runs only with more than 8 bugs, when bit 7 of entry 0 is set and its
            // delay in seconds has passed since timers[4].
            if (bugCount > 8) {
                if ((bugHealth[0] & 128) == 128) {
                    int keepGoing = 1;
                    int delay = bugHealth[0] & 127;
                    if (currentTime > timers[4] + delay * 1000L) {
                        if (randomInRange(0, 10) > 4) {
                            int markedCount = 0;
                            for (int idx = 0; idx < bugCount; idx++) {
                                if ((bugHealth[bugOrder[idx]] & 15) != 0) {
                                    ++markedCount;
                                }
                            }
                            // A new mark is added only while fewer than four entries carry one.
                            // Because bugCount exceeds 8, indices 1 to bugCount - 1 always include
                            // an unmarked bug for the retry loop to find.
                            if (markedCount < 4) {
                                int pick = 0;
                                while (keepGoing != 0) {
                                    pick = randomInRange(1, bugCount - 1);
                                    if ((bugHealth[bugOrder[pick]] & 15) == 0) {
                                        keepGoing = 0;
                                    }
                                }
                                if (pick > 0) {
                                    int mark = randomInRange(markMin, markMax);
                                    if (cheat2015Active) {
                                        mark = debugCounter;
                                    }
                                    // Writes the mark into the low nibble, then sets the high
                                    // nibble to 8 (bit 7), which starts the eight-second
                                    // countdown.
                                    bugHealth[bugOrder[pick]] = (byte)(bugHealth[bugOrder[pick]] & -16);
                                    bugHealth[bugOrder[pick]] = (byte)(bugHealth[bugOrder[pick]] | mark);
                                    bugHealth[bugOrder[pick]] = (byte)(bugHealth[bugOrder[pick]] & -241);
                                    bugHealth[bugOrder[pick]] = (byte)(bugHealth[bugOrder[pick]] | 128);
                                }
                            }
                        }
                        // Entry 0 keeps its enable bit, and the next mark waits 5 seconds.
                        bugHealth[0] = (byte)(bugHealth[0] & -128);
                        bugHealth[0] = (byte)(bugHealth[0] | 5);
                        timers[3] = currentTime;
                        timers[4] = currentTime;
                    }
                }
            }
            else {
                // At 8 bugs or fewer, every mark and countdown is cleared.
                for (int idx = 0; idx < bugCount; idx++) {
                    if ((bugHealth[bugOrder[idx]] & 15) != 0) {
                        bugHealth[bugOrder[idx]] = (byte)(bugHealth[bugOrder[idx]] & -16);
                        bugHealth[bugOrder[idx]] = (byte)(bugHealth[bugOrder[idx]] & -241);
                    }
                }
            }
            if (hudSprites[16] != null) {
                hudSprites[16].update();
            }
            // Runs when the mode changed during this tick or is non-zero. Reaching timers[5]
            // forces mode 0, and that counts as a change even when the mode was already 0.
            if (prevMode != 0 || mode != 0) {
                int timeout = 0;
                int needMsg = 0;
                if (currentTime > timers[5]) {
                    mode = 0; // reset the mode once its timer expires
                    timeout = 1;
                }
                if (prevMode != mode || timeout != 0) {
                    // Mode 6 sends every inline or destroy bug forward at fast speed.
                    if (mode == 6) {
                        for (int j = 0; j < bugCount; j++) {
                            byte id = bugOrder[j];
                            int bugState;
                            if ((bugState = bugFlags[id] & 8160) == 128 || bugState == 2048) {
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
                            int bugState;
                            if ((bugState = bugFlags[id] & 8160) == 128 || bugState == 2048) {
                                if (j != prev && bugPositions[id] - bugPositions[bugOrder[prev]] > 40) {
                                    if ((bugFlags[id] & 0x3fe000) == (bugFlags[bugOrder[prev]] & 0x3fe000)) {
                                        sameType = 1;
                                    }
                                    else {
                                        sameType = 0;
                                    }
                                }
                                int moveCode;
                                int dirCode;
                                // In mode 7, groups whose ends differ move forward with move code
                                // 4, shown as MOVE_STOP by the diagnostic print, while same-type
                                // groups run fast backward.
                                if (sameType == 0) {
                                    moveCode = 4;
                                    dirCode = 8;
                                }
                                else {
                                    moveCode = 2;
                                    dirCode = 16;
                                }
                                bugFlags[id] &= ~7;
                                bugFlags[id] |= moveCode;
                                bugFlags[id] &= ~24;
                                bugFlags[id] |= dirCode;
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
                            int bugState;
                            if ((bugState = bugFlags[id] & 8160) == 128 || bugState == 2048) {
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
                        int dirCode = 8;
                        int anchor = 0;
                        for (int j = 0; j < bugCount; j++) {
                            byte id = bugOrder[j];
                            int bugState;
                            if ((bugState = bugFlags[id] & 8160) != 128 && bugState != 2048) {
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
                                if (chainAtEnd) {
                                    moveCode = 2;
                                }
                                if (j != anchor && bugPositions[bugOrder[j]] - bugPositions[bugOrder[anchor]] > 40) {
                                    if ((bugFlags[id] & 0x3fe000) == (bugFlags[bugOrder[anchor]] & 0x3fe000)) {
                                        dirCode = 16;
                                        moveCode = 2;
                                    }
                                    else {
                                        dirCode = 8;
                                        moveCode = 4;
                                    }
                                }
                                anchor = j;
                                bugFlags[id] &= ~7;
                                bugFlags[id] |= moveCode;
                                bugFlags[id] &= ~24;
                                bugFlags[id] |= dirCode;
                            }
                        }
                        // Leaving mode 8 with only the head left refills it, because the spawn
                        // pass skips mode 8.
                        if (prevMode == 8 && mode == 0 && bugCount == 1) {
                            insertPiece(64, pickWeighted(minColor, maxColor)); // STATE_SPAWN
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
                int spanX = 45 * blastStage;
                int spanY = 45 * blastStage;
                int left = cx - (spanX >> 1);
                int top = cy - (spanY >> 1);
                // Starts at 1, so the head entry is never retyped by a blast.
                for (int j = 1; j < bugCount; j++) {
                    int px = coords[bugPositions[bugOrder[j]]];
                    int py = coords[bugPositions[bugOrder[j]] + 1];
                    if (px >= left && px <= left + spanX && py >= top && py <= top + spanY) {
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
            // frame 1, while sprite 32 keeps looping. Any other kind clears aimAlongPath.
            if (prevBonusType != 0) {
                if (bonusType == 13) {
                    hudSprites[27].update();
                }
                else if (bonusType == 9) {
                    hudSprites[26].update();
                }
                else if (prevBonusType == 10 && bonusType == 10) {
                    if (hudSprites[33].getAnimation() != 0) {
                        hudSprites[33].update();
                    }
                    else if (hudSprites[33].update()) {
                        hudSprites[33].setAnimation(1);
                    }
                    hudSprites[32].update();
                }
                else {
                    aimAlongPath = false;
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
                resetShot();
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
            if (!chainAtEnd && (bugFlags[0] & 8160) == 128) { // STATE_INLINE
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
                        hudSprites[21].setAnimation(0);
                    }
                    for (int j = 5; j > 0; --j) {
                        // Copies the head's position into entries 94 to 98 of bugPositions, then
                        // moves entry 94 two positions further.
                        bugPositions[99 - j] = bugPositions[0];
                    }
                    bugPositions[94] = (short)(bugPositions[0] + 2);
                    result = true;
                    levelCleared = true;
                    resetShot();
                    shooterReady = false;
                    playerX = bulletX[activeSlot];
                    playerY = bulletY[activeSlot];
                    bonusType = 0;
                    pendingCode = 0;
                    mode = 0;
                    bonusTicks = 0;
                    chasing = false;
                    aimAlongPath = false;
                    // Turns the time stored in timers[0] into the time elapsed since then.
                    timers[0] = currentTime - timers[0];
                    addProgress(0, true, false);
                    addProgress(0, false, true);
                    MenuManager.playAudio(2, 1);
                }
            }
            else if ((bugFlags[0] & 8160) == 512 && hudSprites[21] != null) { // STATE_IGNORE
                hudSprites[21].update();
            }
            if (gameOver) {
                int firstIdx = 0;
                if ((bugFlags[0] & 8160) != 128) { // not STATE_INLINE
                    ++firstIdx;
                }
                int prevIdx = 0;
                // Rewrites bugs from the front as fast forward (10 is move 2 plus direction 8),
                // keeping their state, type and extra bits, up to the first gap wider than 40.
                for (int j = firstIdx; j < bugCount; j++) {
                    byte id = bugOrder[j];
                    int stateBits = bugFlags[id] & 8160;
                    int typeBits = bugFlags[id] & 0x3fe000;
                    int extraBits = bugFlags[id] & 12582912;
                    bugFlags[id] = 10 | stateBits | typeBits | extraBits;
                    if (j != prevIdx && bugPositions[bugOrder[j]] - bugPositions[bugOrder[prevIdx]] > 40) {
                        break;
                    }
                    prevIdx = j;
                }
                shooterReady = false;
                MenuManager.playAudio(3, 1);
            }
            else if (chainAtEnd && !gameOver && bugCount == 1) {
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
        else if (levelCleared && (bugFlags[0] & 8160) == 512 && hudSprites[21] != null) { // STATE_IGNORE
            hudSprites[21].update();
        }
        // launched becomes true on the first updating tick in which the last bug's move code
        // is not 4, and nothing in this method sets it back.
        if (updating && !launched && (bugFlags[bugOrder[bugCount - 1]] & 7) != 4) {
            launched = true;
        }
        return result;
    }

    /**
     * Reads a resource's raw bytes, as they are handed to the sound players.
     */
    public static byte[] loadResourceBytes(String name) {
        try {
            InputStream is = canvasClass.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                is.close();
            }
            return bytes.toByteArray();
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // The power-up info panel leaves nothing for the play state to rebuild.
    private static void prepareHud() {
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
