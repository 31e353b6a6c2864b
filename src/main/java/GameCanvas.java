/*
 * Keeps the game's state in static fields on a single Canvas, and handles loading, unloading and
 * saving around that state. Every resource is read from the JAR through canvasClass: images come
 * through Image.createImage, sprites and number tables from small binary files, and text from a
 * language file that is split into messages. Each of the five scenes, numbered 0 to 4, owns one
 * Image array and one Sprite array; allocateImages fills a scene's images, and unloadImages,
 * unloadSprites and unloadAll release them. setState moves between numbered states and treats the
 * pause state 5 specially, so leaving it can trigger unloadAll. A save record is five ints, then a
 * short length, then a byte block, and loadState reads it back in that same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: loads and unloads resources, keeps the game state and saves progress.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};

    private static final int[] FRAME_TABLE = new int[]{0x05, 0x06, 0x08, 0x0B, 0x0D, 0x0E, 0x04,
                                                       0x07, 0x08, 0x0B, 0x0C, 0x0E, 0x01, 0x03,
                                                       0x09, 0x0A, 0x0C, 0x0E, 0x01, 0x03, 0x04,
                                                       0x05, 0x07, 0x0C, 0x01, 0x06, 0x08, 0x09,
                                                       0x0A, 0x0B, 0x03, 0x07, 0x08, 0x09, 0x0A,
                                                       0x0B, 0x05, 0x06, 0x07, 0x0A, 0x0C, 0x0D,
                                                       0x01, 0x04, 0x07, 0x08, 0x09, 0x10};

    private static final byte[] HP_STEP = new byte[]{0x5A, 0x5A, 0x55, 0x37, 0x2D, 0x23};         // [90, 90, 85, 55, 45, 35]
    private static final byte[] MP_STEP = new byte[]{0x5A, 0x5A, 0x55, 0x41, 0x0F, 0x05};         // [90, 90, 85, 65, 15, 5]
    private static final byte[] COOLDOWN = new byte[]{0x64, 0x64, 0x00, 0x00, 0x00, 0x2D};        // [100, 100, 0, 0, 0, 45]
    private static final byte[] COOLDOWNPALADIN = new byte[]{0x69, 0x69, 0x55, 0x37, 0x2D, 0x23}; // [105, 105, 85, 55, 45, 35]

    private static short[] enemyDirFrame = new short[]{0x5A, 0x1F, 0x00, 0x5C, 0x5C, 0x5C,
                                                       0xC0, 0xC0, 0xC0, 0x0F, 0x03, 0x00,
                                                       0x5A, 0x1F, 0x00, 0x5C, 0x5C, 0x5C,
                                                       0x2F, 0x0F, 0x00, 0x00, 0x00, 0x00};

    private static final short[] SIN = new short[]{0x00, 0x19, 0x31, 0x4A, 0x61, 0x78, 0x8E, 0xA2, 0xB5,
                                                   0xC5, 0xD4, 0xE1, 0xEC, 0xF4, 0xFB, 0xFE};
    private static byte[] multiplier = new byte[]{0x00, 0x00, 0x01, 0x01, 0x02, 0x03, 0x03, 0x04, 0x05, 0x05, 0x06, 0x06, 0x07,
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
    public static MIDletBase midlet = null;
    public static Layer menuLayer = null;
    public static Layer gameLayer = null;
    public static Layer overlayLayer = null;
    public static Layer font = null;
    private static Thread gameThread = null;
    private boolean started = false;
    public static boolean running = false;
    private static Random random = null;
    private int fps = 0;
    private int frameCount = 0;
    private long fpsWindowStart = 0L;
    private long startTime = 0L;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean firstRun;
    private static boolean dirty;
    private static byte[] keyData = null;
    private static String[] fileNames = null;
    /**
     * loadTextLines fills one entry for each '\r'-terminated line in the language file, so the
     * array must already exist and hold at least that many entries.
     */
    public static String[] messages = null;
    /**
     * setState keeps this in 0..10, and clearState sets it to -1 to mean no state yet.
     */
    private static int state;
    private static int prevState;
    private static int subState;
    /**
     * While state 5 is active this also holds the stashed subState, which setState writes on entry
     * and restores on exit.
     */
    private static int idleTicks;
    private static boolean paused;
    private static int difficulty;
    private static int modeIndex;
    private static int levelIndex;
    private static int comboCount;
    private static boolean needsRedraw;
    private static boolean inputLocked;
    private static boolean gameOver;
    public static boolean soundEnabled;
    public static int soundVolume;
    public static boolean vibrationEnabled;
    public static String languageFile;
    private static long gameTime;
    /**
     * unloadAll(true) drops this together with bugOrder and skillCooldowns.
     */
    private static long[] timers;
    private static long lastTick;
    private static long tickDelta;
    private static boolean timerStopped = false;
    private static long stopTime = 0L;
    private static int progressBarLength;
    private static int progressStep;
    private static int progressSteps;
    private static Image[] titleImages;
    private static Sprite[] titleSprites;
    private static Image[] menuImages;
    private static Sprite[] menuSprites;
    private static Image[] gameImages;
    private static Sprite[] gameSprites;
    private static Image[] effectImages;
    private static Sprite[] effectSprites;
    private static Image[] hudImages;
    private static Sprite[] hudSprites;
    private static Image[] progressImages;
    private static int[] enemyX;
    private static int[] enemyY;
    private static long[] enemyTimers;
    private static boolean[] enemyActive;
    private static short[] enemyFrames;
    private static int[] enemyStates;
    private static byte[] enemyTypes;
    private static short[] dirX;
    private static short[] dirY;
    private static short[] dirAngles;
    private static int baseX;
    private static int baseY;
    private static int aimAngle;
    private static boolean aiming;
    private static int power;
    private static int[] shotTargets;
    private static int shotCount;
    private static short[] particleX;
    private static short[] particleY;
    private static byte[] particleLife;
    private static int particleCount;
    private static int offsetX;
    private static int offsetY;
    private static int shakeTime;
    private static int shakePower;
    private static short[] bulletX;
    private static short[] bulletY;
    private static boolean bulletActive;
    private static int playerX;
    private static int playerY;
    private static int playerFrame;
    private static int playerDir;
    private static int playerSpeed;
    private static int playerLives;
    private static int playerTimer;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static boolean keyPressedOnce;
    private static boolean keyReleased;
    private static int lastKey;
    private static int[] tileMap = null;
    private static byte[] tileFlags = null;
    private static int tileScale = 1;
    private static short[] tileX = null;
    private static byte[] tileTypes = null;
    private static short[] objectX = null;
    private static short[] objectY = null;
    private static byte[] objectTypes = null;
    private static byte[] objectStates = null;
    private static short[] pathX = null;
    private static short[] pathY = null;
    private static short[] pathSteps = null;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int scrollSpeed;
    private static boolean scrolling;
    private static boolean mapLoaded;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static final int[] WOBBLE_X = {0, 2, 3, 4, 5, 6, 7, 9, 10, 8, 7, 6, 5, 4, 3, 1, 0, -2, -3, -4, -5, -6, -7, -9,
            -10, -8, -7, -6, -5, -4, -3, -1};
    private static final int[] WOBBLE_Y = {9, 10, 9, 8, 6, 5, 4, 1, 0, -1, -2, -3, -4, -6, -7, -8, -9, -10, -9, -8, -7, -6,
            -5, -2, 0, 0, 1, 2, 3, 4, 7, 8};
    private static int wobbleIndex;
    private static int wobbleTimer;
    private static int wobbleSpeed;
    private static boolean bonusActive;
    private static boolean bonusShown;
    private static int bonusType;
    private static int bonusTimer;
    private static int bonusValue;
    private static boolean extraActive;
    private static boolean extraCollected;
    private static int energy;
    private static int collectedLetters;
    private static String[] extraLetters = {"E", "X", "T", "R", "A"};
    // Keeps whether each level has been completed
    private static byte[] levelMap = null;
    private static int score;
    private static int displayedScore;
    private static int scoreBonus;
    private static int lives;
    private static int timeLeft;
    private static int timeBonus;
    private static int roundCount;
    private static boolean timeWarning;
    private static boolean timeUp;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuCount;
    private static boolean menuOpen;
    private static int dialogType;
    private static int dialogTimer;
    private static int dialogResult;
    private static boolean dialogVisible;
    private static String[] dialogLines;
    private static short[] itemIds;
    private static long[] itemCooldowns;
    private static boolean[] activeFlags;
    private static short[] itemCounts;
    private static int itemSelected;
    private static int itemCount;
    private static int itemTimer;
    private static int itemX;
    private static int itemY;
    private static boolean itemUsed;
    private static boolean itemReady;
    /**
     * Byte block written after the five ints of a save record, and refilled by loadState; the
     * stored length prefix is its length.
     */
    private static byte[] saveBuffer;
    private static int highScore;
    private static int lastScore;
    private static int[] bugOrder;
    /**
     * Only element 0 is saved, as the third int of a record; when the array is null that int is
     * written as 0 and discarded on load.
     */
    private static int[] skillCooldowns;
    private static boolean saveRequested;
    private static boolean loadRequested;
    private long cheatInputTime = 0L;
    /**
     * applyCheatCode calls equals on this for every code, so it must be non-null whenever that
     * method runs.
     */
    private String cheatCode = null;
    private boolean cheatEntered = false;
    private boolean cheat2001Active = false;
    private boolean cheat2002Active = false;
    private boolean cheat2003Active = false;
    private String cheatBuffer = null;
    private String cheatMessage = null;
    private boolean cheat2004Active = false;
    private static boolean cheat2005Active = false;
    private static int cheat2005Counter = 0;
    private static boolean cheat2006Active = false;
    public Layer currentMenu = null;
    private static boolean cheatInputActive = false;
    private static boolean cheatsEnabled = true;
    private static boolean cheat2008Active = false;
    private static int cheat2008Counter = 0;
    private static boolean cheat2009Active = false;
    private static boolean cheat2010Active = false;
    private static long cheat2010Time;
    private static boolean cheat2011Active = false;
    private static boolean cheat2014Active = false;
    private static boolean cheat2015Active = false;
    private static int debugCounter = 0;
    private static boolean cheat2017Active = false;
    public static byte[] keyBuffer = new byte[20];
    private int frameSkip = 2;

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
            Engine.refresh();
        }
        if (cheatCode.equals("2006")) {
            cheat2006Active = !cheat2006Active;
        }
        // Energy is only raised to 100 when it is below 100, so triggerEvent(64) does not fire if
        // energy is already full.
        if (cheatCode.equals("2007") && energy < 100) {
            energy = 100;
            triggerEvent(64);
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
            cheat2010Time = gameTime;
        }
        // Turning this on zeroes the first 100 entries of levelMap, so levelMap needs at least 100
        // entries; turning it off zeroes entry 0 and then sets its high bit 0x80.
        if (cheatCode.equals("2011")) {
            cheat2011Active = !cheat2011Active;
            if (cheat2011Active) {
                for (int i = 0; i < 100; i++) {
                    levelMap[i] = 0;
                }
            } else {
                levelMap[0] = 0;
                levelMap[0] |= 0x80;
            }
        }
        if (cheatCode.equals("2012")) {
            setState(6);
        }
        // The && short-circuits, so modeIndex is incremented only when the code matches; it cycles
        // through 0..6, for example 6 becomes 7, which exceeds 6 and wraps to 0.
        if (cheatCode.equals("2013") && ++modeIndex > 6) {
            modeIndex = 0;
        }
        if (cheatCode.equals("2014")) {
            cheat2014Active = !cheat2014Active;
        }
        if (cheatCode.equals("2015")) {
            cheat2015Active = !cheat2015Active;
        }
        // Both scores become -1, a value below any score that gameplay counts up from 0.
        if (cheatCode.equals("2016")) {
            lastScore = -1;
            highScore = -1;
        }
        if (cheatCode.equals("2017")) {
            cheat2017Active = !cheat2017Active;
        }
    }

    /**
     * Puts both current and previous state at -1 so the next setState records -1 as prevState, and
     * clears the pause stash in idleTicks.
     */
    public static void clearState() {
        prevState = -1;
        state = -1;
        idleTicks = 0;
        subState = 0;
    }

    /**
     * Values outside 0..10 are ignored. Every accepted change records the old state, clears
     * subState and sets paused, so the next frame sees a fresh state.
     */
    public static void setState(int newState) {
        if (newState > -1 && newState <= 10) {
            // Re-entering pause while already paused is ignored; otherwise the stash in idleTicks
            // would be overwritten with the cleared subState.
            if (newState == 5 && state == 5) {
                return;
            }
            // Remember the sub-state when entering the pause state
            if (newState == 5) {
                idleTicks = subState;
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
                    subState = idleTicks;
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
     * Reads the layout that saveStateWithDefaults writes: modeIndex, levelIndex, skill cooldown,
     * highScore, lastScore, then a short length and that many bytes. Any stream error goes through
     * rethrow$.
     */
    public static void loadState(DataInputStream in) {
        try {
            // While Engine.locked is set, nothing is read and the current fields stay untouched.
            if (Engine.locked) {
                return;
            }
            modeIndex = in.readInt();
            levelIndex = in.readInt();
            // The third int is always consumed, even with no skillCooldowns array, so the stream
            // stays aligned for the two scores after it.
            if (skillCooldowns != null) {
                skillCooldowns[0] = in.readInt();
            } else {
                in.readInt();
            }
            highScore = in.readInt();
            lastScore = in.readInt();
            // With no saveBuffer the length and byte block are left unread. read may return fewer
            // bytes than len, and the rest of the buffer then keeps its old contents.
            if (saveBuffer != null) {
                short len = in.readShort();
                in.read(saveBuffer, 0, len);
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Writes the record from Engine slot values rather than from the local fields, followed by
     * saveBuffer as the byte block.
     */
    public static void saveState(DataOutputStream out) {
        try {
            byte[] levelsToWrite = null;
            int[] values = new int[5];
            // A slot value of -1 is written as 0 and ends the copy; later entries keep the array's
            // default 0, so slots 0, 1 and -1 give 0, 1, 0, 0, 0.
            for (int i = 0; i < 5; i++) {
                values[i] = Engine.slotValue(i);
                if (values[i] == -1) {
                    values[i] = 0;
                    break;
                }
            }
            if (saveBuffer != null) {
                levelsToWrite = saveBuffer;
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
     * Builds the same five-int record as saveState from the local fields, or from Engine slots
     * when useDefault is false, and writes a 21-byte zero block when there is no saveBuffer.
     * Nothing is written while Engine.locked is set.
     */
    public static void saveStateWithDefaults(DataOutputStream out, boolean useDefault) {
        try {
            if (Engine.locked) {
                return;
            }
            int[] values = new int[5];
            values[0] = modeIndex;
            values[1] = levelIndex;
            values[2] = 0;
            values[3] = highScore;
            values[4] = lastScore;
            if (skillCooldowns != null) {
                values[2] = skillCooldowns[0];
            }
            byte[] levelsToWrite;
            if (saveBuffer != null) {
                levelsToWrite = saveBuffer;
            } else {
                levelsToWrite = new byte[21];
                for (int i = 0; i < levelsToWrite.length; i++) {
                    levelsToWrite[i] = 0;
                }
            }
            // Here the slot loop overwrites the defaults already filled in, and stops at the first
            // -1. For example slots 3, -1 give 3, 0, then the cooldown, highScore and lastScore
            // taken from the fields, so the tail keeps the local values rather than zeros.
            if (!useDefault) {
                for (int i = 0; i < 5; i++) {
                    values[i] = Engine.slotValue(i);
                    if (values[i] == -1) {
                        values[i] = 0;
                        break;
                    }
                }
                byte[] currentStateData;
                // Slot 0's data replaces the byte block only when Engine returns non-null;
                // otherwise saveBuffer or the zero block is kept.
                if ((currentStateData = Engine.slotData(0)) != null) {
                    levelsToWrite = currentStateData;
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
     * Both paths reset mode and level to 0 and drop the cooldown array, so the next save writes 0
     * for it. A full reset also zeroes both scores and the state flags, while a partial one hands
     * the reset to Engine.resetData(true). It always returns true.
     */
    private static boolean resetGame(boolean fullReset) {
        if (fullReset) {
            lastScore = 0;
            highScore = 0;
            clearStateFlags();
        } else {
            Engine.resetData(true);
        }
        modeIndex = 0;
        levelIndex = 0;
        if (skillCooldowns != null) {
            skillCooldowns = null;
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

    private static void unloadHudImages() {
        if (hudImages != null) {
            for (int i = 0; i < hudImages.length; i++) {
                hudImages[i] = null;
            }
            hudImages = null;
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
            if (menuImages != null) {
                for (int i = 0; i < menuImages.length; i++) {
                    menuImages[i] = null;
                }
                menuImages = null;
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
            unloadHudImages();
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

    private static void unloadHudSprites() {
        if (hudSprites != null) {
            for (int i = 0; i < hudSprites.length; i++) {
                hudSprites[i] = null;
            }
            hudSprites = null;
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
            if (menuSprites != null) {
                for (int i = 0; i < menuSprites.length; i++) {
                    menuSprites[i] = null;
                }
                menuSprites = null;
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
            unloadHudSprites();
        }
    }

    /**
     * Frees every scene's images and sprites. Passing true also drops the file name list, the
     * timer, bug order and skill cooldown tables, and the temporary arrays, which must then be
     * loaded again before use.
     */
    public static void unloadAll(boolean clearTextures) {
        for (int i = 0; i <= 4; i++) {
            unloadImages(i);
            unloadSprites(i);
        }
        if (clearTextures) {
            unloadFileNames();
            timers = null;
            bugOrder = null;
            skillCooldowns = null;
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
            result = menuImages = new Image[length];
        } else if (sceneIndex == 2) {
            result = gameImages = new Image[length];
        } else if (sceneIndex == 3) {
            result = effectImages = new Image[length];
        } else if (sceneIndex == 4) {
            result = hudImages = new Image[length];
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
            int ind = 0;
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
                    messages[ind++] = sBuf.toString();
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
    private static String[] loadStrings(String str, int count) throws IOException {
        String[] array = new String[93];
        InputStream iStream = canvasClass.getResourceAsStream(str);
        DataInputStream dis = new DataInputStream(iStream);
        int arrayIndex = 0;
        int textCount = 0;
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
                    charArr[textCount++] = ch;
                    continue;
                }
                if (ch == '\r') {
                    array[arrayIndex++] = new String(charArr, 0, textCount);
                    textCount = 0;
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
    public static Image loadImage(String str) {
        String path;
        if (str.charAt(0) != '/') {
            path = "/" + str;
        } else {
            path = str;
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
    private static Sprite loadSprite(String name, String filename, boolean loop) {
        Sprite sprite = null;
        try {
            InputStream iStream = canvasClass.getResourceAsStream(filename);
            Sprite loaded;
            Sprite result;
            // The two read() calls run left to right, so the first file byte is the first
            // argument.
            if ((loaded = new Sprite()).load(name, iStream.read(), iStream.read())) {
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
     * Returns null when Layer.load rejects its arguments, so callers must check the result before
     * adding it to a menu.
     */
    public static Layer createMenuItem(String buttonName, String cmds, String hint, String bindName, boolean active, boolean inGameMenu) {
        Layer list;
        if (!(list = new Layer()).load(buttonName, cmds, hint, bindName, active, inGameMenu)) {
            return null;
        }
        return list;
    }

    /**
     * Advances the loading bar by one step and paints it at once; it does nothing until both
     * progress images are loaded.
     */
    private static void updateProgress() {
        if (progressImages != null && progressImages[0] != null && progressImages[1] != null) {
            // The step is clamped at progressSteps, so any extra calls leave the bar full rather
            // than overrunning.
            if (++progressStep > progressSteps) {
                progressStep = progressSteps;
            }
            // The bar length is the filled share of the first image's width; for example step 3 of
            // 10 with a 100-pixel image gives 30. progressSteps must not be 0 here.
            progressBarLength = progressStep * progressImages[0].getWidth() / progressSteps;
            instance.repaint();
            // serviceRepaints waits for the pending paint to finish, so the bar updates even while
            // the calling thread is busy loading.
            instance.serviceRepaints();
        }
    }
}
