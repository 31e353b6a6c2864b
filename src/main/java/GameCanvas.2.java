/*
 * Holds the game's shared state in static fields behind a full-screen canvas, loads resources from
 * packed tables, and prepares each level. `initialize` must run first, and the midlet field must
 * be set beforehand, because it reads application properties and allocates the item arrays.
 * Resource loading goes in a fixed order: `loadFileNames` fills the name list that `sliceSprites`
 * indexes, and `loadFurniture` decodes the current level's record into slot-3 images and parallel
 * enemy arrays. `parseLevelData` then turns the `coords` array into object arrays, start points
 * and pair indices. `startLevel` reads those results along with `hudSprites`, `timers`,
 * `blinkTimers` and the `initBuffers` arrays, so all of them must be loaded before it runs.
 * `sineOf` gives integer trigonometry on a 64-step circle.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * `initialize` sets `statusText` to the first entry, so "en" is the default.
     */
    public static final String LANGUAGES[] = { "en", "fr", "it", "de", "es" };

    private static final byte[] envelopeC   = { 100, 100, 0,   0, 0,  45 };
    private static final byte[] dimTable    = { 105, 105, 85, 55, 45, 35 };
    private static short frameCodes[]       = {  90,  31,  0, 92, 92, 92, 192, 192, 192, 15,  3, 0, 90, 31,  0, 92, 92, 92, 47, 15, 0, 0, 0, 0 };

    /**
     * First quadrant of the sine, scaled so that 256 stands for 1, at 16 steps per quarter turn.
     * `sineOf` supplies the exact 256 at step 16, so the table stops one short of it.
     */
    private static final short[] sineTable  = {  0, 25, 49, 74, 97, 120, 142, 162, 181, 197, 212, 225, 236, 244, 251, 254 };
    private static GameCanvas instance;
    private static Class canvasClass;

    /**
     * Must be assigned before `initialize`, which calls `getAppProperty` on it. If it is null, the
     * exception is caught there and the rest of the setup is skipped.
     */
    public static MIDletBase midlet         = null;
    public static ViewLayer font            = null;
    public static ViewLayer menuLayer       = null;
    public static ViewLayer gameLayer       = null;
    public static ViewLayer overlayLayer    = null;

    private static Thread gameThread    = null;
    private boolean started             = false;
    public static boolean running       = false;
    private static Random random        = null;
    private int fps                     = 0;
    /**
     * Taken from the Set-Screen-Width or Set-Screen-Height application property when present;
     * otherwise from the canvas size.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static boolean firstRun;
    private static boolean dirty;
    private static byte[] keyData       = null;
    /**
     * Indexed by the byte values in `sliceSprites` tables, so every non-negative table entry must
     * be below its length.
     */
    private static String[] fileNames   = null;
    private static int state;
    private static int prevState;
    private static int subState;
    private static int idleTicks;
    private static int difficulty;
    /**
     * `world` and `levelIndex` combine as world*6+levelIndex to form the level number used by
     * `loadFurniture` and `startLevel`.
     */
    private static int world;
    private static int levelIndex;
    private static int comboCount;

    private static boolean allowExit;
    private static boolean effectsOn;
    private static boolean fastMode;
    public static boolean soundOn;
    public static int currentLevel;
    public static boolean finished;
    public static String statusText;

    private static long[] timers;
    /**
     * Grows by the column count of each furniture record loaded; no shown code resets it.
     */
    private static int dataOffset;

    /**
     * One array per loader slot, in slot order 0 to 4. `effectImages` holds the images of slot 3.
     */
    private static AnimSprite[] menuSprites;
    private static AnimSprite[] hudSprites;
    private static AnimSprite[] gameSprites;
    private static Image[]  effectImages;
    private static AnimSprite[] effectSprites;
    private static AnimSprite[] bannerSprites;

    private static int[]  itemIds;
    private static int[]  itemCounts;
    private static long[] itemTimes;
    private static boolean[] activeFlags;

    /**
     * Layout read by `parseLevelData`: entry 0 is the object count, then one (type, x, y) triple
     * per object, then (x, y) pairs starting at `baseLevel`.
     */
    private static int[] coords;
    private static short[] objTypes;
    private static short[] objXs;
    private static short[] objYs;

    private static int objCount;
    /**
     * Index in `coords` of the y value of the first pair that matches the type-13 object.
     * `goalIndex` does the same for type 15.
     */
    private static int cameraY;
    private static int goalIndex;
    private static boolean jumping;
    /**
     * Index of the first coordinate pair in `coords`, which is objCount*3+1.
     */
    private static int  baseLevel;
    /**
     * For each pair that matches an enemy position, holds the index just past that pair.
     * `blockedCount` is the enemy count, even if fewer pairs matched.
     */
    private static int[] blockedRanges;
    private static int   blockedCount;
    private static short[] enemyX;
    private static short[] enemyY;
    private static byte[]  enemyKinds;
    private static int playerX;
    private static int playerY;

    private static int hintDelay;
    private static int hintLimit;

    /**
     * Chooses which of the two start points, in `bulletX` and `bulletY`, the level uses.
     */
    private static int activeSlot;
    /**
     * Entry 0 holds the type-1 start point and entry 1 the type-2 start point. A value of -1 means
     * that start point is absent.
     */
    private static short[] bulletX;
    private static short[] bulletY;
    private static boolean bulletActive;
    private static int aimAngle;
    /**
     * +1 when `angle` lies in 8..24, otherwise -1.
     */
    private static int coins;

    /**
     * Direction from the active start point to the type-14 object, rotated half of a 32-step turn
     * and wrapped to 0..31.
     */
    private static int angle;
    private static int anchorX;
    private static int anchorY;
    private static int aimAngle2;
    /**
     * Manhattan distance from the start point to the player's entry position.
     */
    private static int aimDistance;

    private static boolean dragging;
    private static boolean dragReleased;
    private static boolean exploded;
    private static boolean phaseBFinished;
    private static boolean lost;
    private static boolean bonusTaken;
    private static boolean bonusActive3;
    private static int fps2;

    /**
     * Allocated once by `initBuffers` and reused across levels; only `bugCount` is reset there.
     */
    private static int[] bugFlags       = null;
    private static byte[] bugOrder      = null;
    private static int bugCount         = 1;
    private static short[] bugPositions = null;
    private static byte[] heights2      = null;
    private static short[] gridX        = null;
    private static short[] gridY        = null;
    private static byte[] gridA         = null;
    private static byte[] gridB         = null;
    private static short[] cursorX2     = null;
    private static short[] cursorY2     = null;
    private static short[] cursorDir    = null;

    private static boolean completeFlag;
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Has bits `cursorCol` through `cursorRow` set, as built in `startLevel`.
     */
    private static int bitMask;
    private static boolean blinking;
    private static boolean bonusActive;
    private static int flashTimer;
    private static boolean endingLevel;
    private static boolean bonusActive2;
    private static int cursorX;
    private static int cursorY;

    private static byte[] bugHealth = null;
    /**
     * `startLevel` widens this range as the level number grows.
     */
    private static int gridMin;
    private static int gridMax;

    private static int mode;
    private static int pendingCode;

    private static int bonusType;
    private static int bonusTicks;
    private static boolean bonusActive4;
    private static boolean chasing;
    private static boolean chaseDone;
    private static int blastIndex;
    private static int blastStage;
    private static boolean blastActive;

    private static String[] cardNames;
    private static short[]  layoutCoords;
    private static long[]   popupTimes;
    private static boolean[] popupDone;

    /**
     * Always replaced by a fresh 21-byte zeroed array in `clearBitmaskData`.
     */
    private static byte[] bitmaskData;
    private static int maskLo;
    private static int maskHi;
    private static int[] savedCounts;
    private static int[] blinkTimers;

    // Loads the images and sprites named by a table of file-name indices into the given slot.
    private static boolean sliceSprites(byte data[], int slot)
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
            AnimSprite[] spriteArr;

            // Only slots 0 to 4 have a sprite array.
            switch (slot)
            {
                default:
                    spriteArr = null;
                    break;

                case 0:
                    spriteArr = menuSprites = new AnimSprite[spriteCount];
                    break;

                case 1:
                    spriteArr = hudSprites = new AnimSprite[spriteCount];
                    break;

                case 2:
                    spriteArr = gameSprites = new AnimSprite[spriteCount];
                    break;

                case 3:
                    spriteArr = effectSprites = new AnimSprite[spriteCount];
                    break;

                case 4:
                    spriteArr = bannerSprites = new AnimSprite[spriteCount];
                    break;
            }

            // Counts the extra bytes taken by two-byte entries. Example: with imageCount 2, an sp2
            // entry at index 4 takes two bytes and sets prevEnd to 1, so the next entry starts at
            // 2+2+1+1 = 6.
            int prevEnd = 0;

            for (int i = 0; i < spriteCount; i++)
            {
                int cursor = 2 + imageCount + i + prevEnd;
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
                        spriteArr[i] = null;
                    } else {
                        char[] nameBuf1 = new char[255];
                        char[] nameBuf2 = new char[4];
                        int nameLen = 0;
                        char c = fileName.charAt(0);

                        // Precondition: the name contains a '.' that is followed by at least three
                        // characters.
                        while (c != '.')
                        {
                            nameBuf1[nameLen++] = c;
                            c = fileName.charAt(nameLen);
                        }

                        // For a name such as "hero.sp1", this gives the base "hero" and, below,
                        // the tag "sp1".
                        String frameImgName = new String(nameBuf1, 0, nameLen);
                        int bufLen;

                        // three-letter tag after the dot
                        for (bufLen = 0; bufLen < 3; bufLen++)
                            nameBuf2[bufLen] = fileName.charAt(nameLen + 1 + bufLen);

                        String tag = new String(nameBuf2, 0, bufLen);
                        boolean animated = false;
                        String animFileName = null;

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
                                    animFileName = fileNames[data[cursor + 1]];
                                else
                                    animFileName = null;

                                // Consumes the data-file byte, so prevEnd grows by one for this
                                // entry.
                                end++;
                            }
                        } else {
                            // For other tags, the data file is the base name plus ".bin";
                            // "hero.sp1" uses "hero.bin".
                            animFileName = new StringBuffer().append(frameImgName).append(".bin").toString();
                        }

                        if (end != -1)
                        {
                            // Tags sp1 and sp3 load animated; sp2 and any other tag load static.
                            if (tag.equals("sp1") || tag.equals("sp3"))
                                animated = true;

                            if (animFileName != null)
                            {
                                // The frame image is always the base name with ".png".
                                String frameImgFile = new StringBuffer()
                                        .append(frameImgName).append(".png").toString();

                                spriteArr[i] = loadSprite(frameImgFile, animFileName, animated);
                            } else {
                                spriteArr[i] = null;
                            }
                        }
                    }
                }

                updateProgress();
                // Adds the extra bytes this entry used: zero for one-byte entries and one after
                // the end++ above.
                prevEnd += end - cursor;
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
        short txXv = 0; short txYv = 0;
        short tyXv = 0; short tyYv = 0;
        short tsXv = 0; short tsYv = 0;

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
                        tyXv = objXs[i];
                        tyYv = objYs[i];
                        break;

                    case 14:
                        tsXv = objXs[i];
                        tsYv = objYs[i];
                        break;

                    case 15:
                        txXv = objXs[i];
                        txYv = objYs[i];
                        break;
                }
            }
        }

        // Example: 4 objects take entries 1..12, so the pairs start at 13.
        baseLevel = objCount * 3 + 1;

        if (blockedRanges != null)
        {
            blockedRanges = null;
            blockedCount = 0;
        }

        // Pairs are read two at a time, so the section after `baseLevel` must have even length.
        // Entries that no pair matches stay 0.
        if (enemyCount > 0)
        {
            int found = 0;
            blockedRanges = new int[enemyCount];
            blockedCount = enemyCount;

            for (int i = baseLevel; i < coords.length; )
            {
                int ex = coords[i++];
                int ey = coords[i++];

                for (int j = 0; j < objCount; j++)
                {
                    short type = objTypes[j];

                    if (type < 5 || type >= 13)
                        continue;

                    short jx = objXs[j];
                    short jy = objYs[j];

                    if (ex != jx || ey != jy)
                        continue;

                    blockedRanges[found++] = i;
                    break;
                }
            }
        }

        // Example: with `baseLevel` 13, a match on the first pair leaves i at 15, so `cameraY` is
        // 14, the index of its y value. With no match the field keeps its old value.
        for (int i = baseLevel; i < coords.length; )
        {
            int tx = coords[i++];
            int ty = coords[i++];

            if (tx == tyXv && ty == tyYv)
            {
                cameraY = i - 1;
                break;
            }
        }

        for (int i = baseLevel; i < coords.length; )
        {
            int tx = coords[i++];
            int ty = coords[i++];

            if (tx == txXv && ty == txYv)
            {
                goalIndex = i - 1;
                break;
            }
        }

        // The result is negated, shifted by 16 and masked to 0..31. Example: if `computeAngle`
        // returns 4, then -4+16 = 12, so coins becomes 1.
        angle = -computeAngle(tsXv - bulletX[activeSlot],
                              tsYv - bulletY[activeSlot]);
        angle = (angle + 16) & 31;

        if (angle >= 8 && angle <= 24)
            coins = 1;
        else
            coins = -1;
    }

    /**
     * Reads one field from each 4-int column of a furniture record. The column count is header
     * words 3 and 4 added together, and the columns start after 6 header words. Example: with
     * offset 0 and stride 2, it reads entries 8, 12, 16 and so on.
     */
    private static short[] sliceShorts(int[] src, int offset, int stride)
    {
        if (src == null || offset >= src.length)
            return null;

        int cursor = offset + 6;
        int totalCols = src[cursor - 3] + src[cursor - 2];
        short[] result = new short[totalCols];

        for (int i = 0; i < totalCols; i++)
        {
            int pos = cursor + (i << 2) + stride;
            result[i] = (short) src[pos];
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
     * slot 3, and its positions and kinds into the enemy arrays.
     */
    private static void loadFurniture()
    {
        int cursor = 0;
        enemyX = null;
        enemyY = null;
        enemyKinds = null;
        // The enemy arrays are nulled first, so they stay null if this level has no record.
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

        int totalW = data[cursor + 3] + data[cursor + 4];
        dataOffset += totalW;
        byte[] rowBuf = null;
        byte[] uniqueVals = null;
        int rowLen = 0;

        if (data != null && cursor < data.length)
        {
            rowLen = data[cursor + 3] + data[cursor + 4];
            rowBuf = new byte[rowLen];
            // Header word 5 bounds the number of distinct type ids. Ids beyond that many are not
            // recorded, and `sliceBytes` then returns null.
            int maxTypeId = data[cursor + 5];
            uniqueVals = new byte[maxTypeId];

            for (int i = 0; i < rowLen; i++)
            {
                int pos = cursor + 6 + (i << 2);
                rowBuf[i] = (byte) data[pos];
            }

            for (int i = 0; i < uniqueVals.length; i++)
                uniqueVals[i] = -1;

            int uniqueCount = 0;

            // Collects distinct ids in first-seen order; the row {4, 9, 4, 2} gives {4, 9, 2}. A
            // -1 slot marks free space.
            for (int i = 0; i < rowBuf.length; i++)
            {
                byte v = rowBuf[i];
                int j  = 0;

                while (j < uniqueVals.length)
                {
                    if (uniqueVals[j] != v)
                    {
                        if (uniqueVals[j] == -1)
                        {
                            uniqueVals[j] = v;
                            uniqueCount++;
                            break;
                        }
                    }
                    else
                        break;

                    j++;
                }
            }

            byte[] tmp = new byte[uniqueCount];
            System.arraycopy(uniqueVals, 0, tmp, 0, uniqueCount);
            uniqueVals = tmp;
        }

        byte[] vals = uniqueVals;
        unloadImages(3);
        unloadSprites(3);

        if (vals != null && vals.length > 0)
        {
            allocateImages(3, vals.length);

            for (int i = 0; i < vals.length; i++)
            {
                // Image i is "/<id>.png", for example "/9.png", so its position matches the table
                // index that `sliceBytes` encodes.
                effectImages[i] = loadImage(new StringBuffer()
                        .append("/")
                        .append(Integer.toString(vals[i]))
                        .append(".png").toString());
            }
        }

        // Fields 2 and 3 hold x and y, giving three arrays indexed in parallel by column.
        enemyX     = sliceShorts(data, cursor, 2);
        enemyY     = sliceShorts(data, cursor, 3);
        enemyKinds = sliceBytes(data, cursor, vals);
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

        if (gridA == null)
            gridA = new byte[17];

        if (gridB == null)
            gridB = new byte[17];

        if (cursorX2 == null)
            cursorX2 = new short[3];

        if (cursorY2 == null)
            cursorY2 = new short[3];

        if (cursorDir == null)
            cursorDir = new short[3];
    }

    private static void clearMedalProgress()
    {
        // Nine timers, all zeroed on every call.
        if (timers == null)
            timers = new long[9];

        for (int i = 0; i < 9; i++)
            timers[i] = 0L;
    }

    private static void loadMedalTargets()
    {
        savedCounts = loadIntArray("/medaltargets.bin");
        // A fresh array each call, so every blink timer starts at zero.
        blinkTimers = new int[8];

        for (int i = 0; i < blinkTimers.length; i++)
            blinkTimers[i] = 0;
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
        Engine.resetAll();
        comboCount = 3;
        cursorY = 0;

        // A non-full reset that finds the game stopped sets it running again and calls
        // `Engine.setFlags`.
        if (!full && !running)
        {
            running = true;
            Engine.setFlags(false, false);
        }

        Engine.setFlag(true);

        // A full reset also returns to world 0, level 0 and clears blink timer 0.
        if (full)
        {
            if (blinkTimers != null)
                blinkTimers[0] = 0;

            world = 0;
            levelIndex = 0;
        }
    }

    /**
     * Resets per-level state from `world` and `levelIndex`. `restart` also places the anchor and
     * player and sets the aim. Requires `parseLevelData`, `initBuffers`, `clearMedalProgress`,
     * `loadMedalTargets` and hud sprites 0, 1 and 30.
     */
    private static boolean startLevel(boolean restart)
    {
        cursorCol = 1;
        cursorRow = 4;

        // The piece range is 1..4, then 1..5 from world 2 and 1..6 from world 4.
        if (world >= 2)
            cursorRow++;

        if (world >= 4)
            cursorRow++;

        bitMask = 0;

        // Example: the range 1..4 gives 0x1E, and 1..6 gives 0x7E.
        for (int i = cursorCol; i <= cursorRow; i++)
            bitMask |= (1 << i);

        int total = world * 6 + levelIndex;

        gridMin = 1;
        gridMax = 5;

        // Level number to `gridMax`: 0–1 give 5, 2 gives 7, 3–11 give 8, 12–14 give 9, 15–17 give
        // 10, 18–26 give 11, 27–32 give 12 and 33 on give 13.
        if (total > 1)
            gridMax = 7;

        if (total > 2)
            gridMax = 8;

        if (total > 11)
            gridMax = 9;

        if (total > 14)
            gridMax = 10;

        if (total > 17)
            gridMax = 11;

        if (total > 26)
            gridMax = 12;

        if (total > 32)
            gridMax = 13;

        bugHealth[0] = 0;
        // Leaves only the top bit set on entry 0.
        bugHealth[0] |= 0x80;
        bonusType = 0;
        pendingCode = 0;
        mode = 0;
        timers[6] = timers[5] = 0;
        bonusTicks = 0;
        chasing = false;
        bonusActive4 = false;
        chaseDone = false;
        blastStage = blastIndex = 0;
        blastActive = false;
        // Blink timer 0 is kept here; only a full `resetLevel` clears it.
        blinkTimers[1] = blinkTimers[2] = blinkTimers[3] =
            blinkTimers[4] = blinkTimers[5] = blinkTimers[6] = blinkTimers[7] = 0;

        if (restart)
        {
            int sx = anchorX = bulletX[activeSlot];
            int sy = anchorY = bulletY[activeSlot];
            // The player starts one sprite width left of the screen and is centred vertically.
            int px = playerX = -hudSprites[0].getWidth();
            int py = playerY = (screenHeight >> 1) - (hudSprites[0].getHeight() >> 1);

            // The y difference is taken as sy-py, the reverse of the x order. The result is
            // wrapped to 0..31.
            aimAngle2 = -computeAngle(px - sx, sy - py);
            aimAngle2 &= 31;
            // Example: a start at (100, 50) and a player at (-20, 60) give 120+10 = 130.
            aimDistance = Math.abs(sx - px) + Math.abs(sy - py);
            hintDelay = 10;
            hintLimit = 12;
            dragging = false;
            exploded = false;
            dragReleased = false;
            completeFlag = false;
            // `aimAngle` spans -15..16, and Java's remainder keeps the sign. Example: aimAngle2 3
            // gives 13 and dir 5, while 20 gives -4 and dir -4.
            aimAngle = 8 - aimAngle2 + 8;
            int dir = aimAngle % 8;

            if (hudSprites[1] != null)
            {
                hudSprites[1].setFrame(0);
                hudSprites[1].setDirection(dir);
            }

            if (hudSprites[0] != null)
            {
                hudSprites[0].setFrame(0);
                hudSprites[0].setDirection(dir);
            }
        }

        bulletActive = false;
        jumping = false;
        fastMode = false;
        allowExit = effectsOn = false;
        cursorX = 0;

        // Turned on for each level index that is a positive multiple of 5.
        if (levelIndex > 0 && levelIndex % 5 == 0)
            fastMode = true;

        bonusActive = blinking = false;
        flashTimer = 0;
        endingLevel = false;
        bonusActive2 = false;
        timers[2] = 0;
        // Entry 94 holds `baseLevel` for the current level.
        bugPositions[94] = (short) baseLevel;

        if (hudSprites[30] != null)
            hudSprites[30].setFrame(0);

        phaseBFinished = false;
        bonusTaken = false;
        bonusActive3 = false;
        fps2 = 0;

        for (int i = 0; i < 3; i++)
        {
            int f1 = pickRandom(cursorCol, cursorRow);
            // Keeps the bits above bit 12 of each pick.
            cursorDir[i] = (short) (f1 >> 13);
        }

        insertPiece(64, pickRandom(cursorCol, cursorRow));
        lost = false;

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

            statusText = LANGUAGES[0];

            // Allocated only once, so these arrays survive repeated calls.
            if (itemIds    == null) itemIds    = new int[100];
            if (itemCounts == null) itemCounts = new int[100];
            if (itemTimes  == null) itemTimes  = new long[100];
            if (activeFlags == null) activeFlags = new boolean[100];

            soundOn = true;
            currentLevel = 4;
            finished = true;

            clearBitmaskData();

            maskHi = maskLo = 0;
            // Both states start at -1, so no state is current yet.
            prevState = -1;
            state = -1;
            idleTicks = 0;
            subState = 0;
            difficulty = 0;
            world = levelIndex = 0;
            effectsOn = allowExit = false;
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
}
