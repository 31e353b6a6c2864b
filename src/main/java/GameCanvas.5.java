/*
 * Renders one game frame onto an MIDP Graphics from shared static state. drawFrame paints, in
 * order: a background image, the first pass of overlay images, level objects, bug shadows and bug
 * sprites, bonus markers, cursor and queue previews, the player, and a 16-slot grid. It then adds
 * the second overlay pass, text rows, timed multiplier messages, the top HUD bar and an optional
 * level summary box. All data lives in static arrays filled elsewhere: positions are even indices
 * into coords, which holds x,y pairs, and bit fields in bugFlags choose the sprite each bug uses.
 * drawPopups is called from drawFrame twice, once for sprite popups and once for text labels, and
 * draw order sets layering because later calls paint over earlier ones.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing state is static, so every instance shares it; hud is the only instance field.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static final byte[] bannerStepsA = {90, 90, 85, 55, 45, 35};

    private static final byte[] bannerStepsB = {90, 90, 85, 65, 15, 5};

    private static Class canvasClass;
    public static MIDletBase midlet = null;
    public static Layer font = null;
    public static Layer menuLayer = null;
    public static Layer gameLayer = null;
    public static Layer overlayLayer = null;

    private static Thread gameThread = null;
    private static int screenWidth;
    private static int screenHeight;

    public static String[] messages = null;

    private static int subState;

    private static int worldIndex;
    private static int levelIndex;

    private static int comboCount;
    /**
     * When true, drawFrame adds the "+75" or "+30" text popups on top of any sprite popups.
     */
    private static boolean effectsOn;

    private static long currentTime;
    /**
     * Millisecond timestamps compared with currentTime; entries 7 and 8 open the one-second
     * windows for the two multiplier messages.
     */
    private static long[] timers;

    private static Image[] commonImages;

    /**
     * Sprite table indexed by fixed slots, for example 3 for the bug base, 10 to 15 for damage
     * frames, 17 for items, 22 for queue icons and 28 and 29 for bar pieces; if it is null,
     * drawFrame paints a solid fill in place of the world and skips the HUD.
     */
    private static Sprite[] hudSprites;

    private static Image[] gameImages;

    private static Image[] effectImages;

    /**
     * Per-slot item data handed to hudSprites[17]; slots 0 to 15 match the grid slots, and slot 16
     * is used by the target preview while endingLevel is set.
     */
    private static int[] itemIds;
    private static int[] itemCounts;
    private static long[] itemTimes;
    private static boolean[] activeFlags;

    /**
     * Flat x,y pairs: a position index p gives x at coords[p] and y at coords[p + 1], and (p >> 1)
     * - baseLevel indexes directionData.
     */
    private static int[] coords;

    private static byte[] directionData;

    /**
     * Level objects: a type below 5 indexes gameImages directly, types 5 to 12 draw gameImages[5]
     * turned by regionTransform, and only the first cameraX entries are drawn.
     */
    private static short[] objTypes;
    private static short[] objXs;
    private static short[] heights;

    private static int cameraX;

    private static boolean jumping;

    private static int baseLevel;

    /**
     * Flat (low, high) pairs; blockedCount counts ints rather than pairs, and a position strictly
     * between low and high is hidden.
     */
    private static int[] blockedRanges;
    private static int blockedCount;

    private static short[] enemyX;
    private static short[] enemyY;
    /**
     * Bit 7 picks the overlay pass (clear: before the world, set: after it), and the low seven
     * bits index effectImages.
     */
    private static byte[] enemyKinds;

    private static int playerX;
    private static int playerY;
    private static int hintDelay;
    private static int hintLimit;


    private static int aimAngle;

    private static boolean bonusTaken;

    private static int fps2;

    /**
     * Bits masked by 0x1FE0 give a bug's type, 0x3FE000 its size or special kind, and 0xC00000 a
     * sub-state; bugOrder lists the first bugCount bug ids in draw order, and a negative
     * bugPositions entry hides a bug.
     */
    private static int[] bugFlags = null;
    private static byte[] bugOrder = null;
    private static int bugCount = 1;
    private static short[] bugPositions = null;
    private static byte[] heights2 = null;
    /**
     * A grid slot whose x and y are both -40 is empty.
     */
    private static short[] gridX = null;
    private static short[] gridY = null;
    private static byte[] gridA = null;
    private static byte[] gridB = null;
    private static short[] cursorX2 = null;
    private static short[] cursorY2 = null;
    /**
     * Codes are shifted left by 13 before use so they line up with the 0x3FE000 field of bugFlags;
     * entry 0 is the large preview and entries 1 and 2 are small queue icons.
     */
    private static short[] cursorDir = null;

    private static int cursorX3;
    private static int cursorY3;
    private static int targetFlags;

    private static boolean completeFlag;

    private static boolean leftHeld;

    private static boolean aiActive;

    private static boolean blinking;

    private static int flashTimer;

    private static int mana;
    private static int level;

    private static boolean endingLevel;

    private static boolean bonusActive2;

    private static int cursorX;
    private static int cursorY;

    /**
     * Letter i is shown when bit i of cursorY is set.
     */
    private static String[] letters = {"E", "X", "T", "R", "A"};

    private static byte[] bugHealth = null;

    private static int bonusIndex;

    private static boolean bonusActive4;

    private static boolean chasing;

    private static String[] cardNames;
    private static short[] layoutCoords;
    private static boolean[] popupDone;

    private static int[] savedCounts;
    /**
     * Entry 0 is drawn as the right-aligned number in the HUD; entries 6 and 7 are the counts in
     * the two multiplier messages.
     */
    private static int[] blinkTimers;
    private static boolean blinkA;
    private static boolean blinkB;
    private static boolean invulnerable = false;
    public Layer hud = null;

    // Maps an object type to the transform used by drawRegion.
    private static int regionTransform(int code) {
        int mode = 0;
        // Values are MIDP drawRegion transform codes: 3 turns the region 180 degrees, 5 turns it
        // 90 and 6 turns it 270; types 5 and 6, and any type outside 5 to 12, keep 0, no
        // transform.
        switch (code) {
            case 9:
            case 10:
                mode = 3;
                break;
            case 8:
            case 11:
                mode = 5;
                break;
            case 7:
            case 12:
                mode = 6;
                break;
            case 5:
            case 6:
                mode = 0;
                break;
        }
        return mode;
    }

    // Maps a direction code to the transform used for sprites.
    private static int spriteTransform(int code) {
        int mode = 0;
        // Codes come in blocks of four: 4 to 7 give 5, 8 to 11 give 3, 12 to 15 give 6, and 0 to 3
        // or any other value give 0; for example code 10 returns 3.
        switch (code) {
            case 9:
            case 10:
            case 11:
            case 8:
                mode = 3;
                break;
            case 13:
            case 14:
            case 15:
            case 12:
                mode = 6;
                break;
            case 5:
            case 6:
            case 7:
            case 4:
                mode = 5;
                break;
        }
        return mode;
    }

    /**
     * Walks popup slots 94 to 98 of bugPositions, with slot 94 showing sprite frame 0 and slot 98
     * frame 4, since the frame is 5 - step. A slot is drawn only when its position is at least
     * baseLevel and not strictly inside a blocked range; with useSprite it draws hudSprites[30],
     * otherwise a text label at the same point.
     */
    private static void drawPopups(Graphics graphics, boolean useSprite) {
        for (int step = 5; step > 0; step--) {
            int idx = 99 - step;
            if (bugPositions[idx] >= baseLevel) {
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
                            hudSprites[30].setFrame(5 - step);
                            hudSprites[30].draw(graphics, px, py, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        String label;
                        // Positions below fps2 show "+75" and the rest "+30"; with fps2 at 40, a
                        // popup at 38 shows +75.
                        if (bugPositions[idx] < fps2) {
                            label = new StringBuffer().append("+")
                                    .append(Integer.toString(75)).toString();
                        } else {
                            label = new StringBuffer().append("+")
                                    .append(Integer.toString(30)).toString();
                        }
                        if (label != null) {
                            gameLayer.drawStringAt(graphics, label, px, py, false);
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
    private static void drawFrame(Graphics graphics) {
        // Counts the entries drawn in the first overlay pass, so that the second pass starts after
        // them.
        int enemyDrawn = 0;
        boolean flagged = false;
        Graphics gr;
        if (gameImages != null && gameImages[0] != null) {
            graphics.drawImage(gameImages[0], 0, 0, Graphics.LEFT
                    | Graphics.TOP);
        }
        if (effectImages != null && enemyKinds != null && enemyX != null && enemyY != null) {
            int k = 0;
            // The loop stops at the first entry with bit 7 set; that entry and those after it are
            // left for the second pass, which is drawn above the world.
            for (int kind; k < enemyKinds.length &&
                    (kind = enemyKinds[k] & 0xff) >> 7 == 0; k++) {
                if (effectImages[kind & 0x7f] != null) {
                    graphics.drawImage(effectImages[kind & 0x7f], enemyX[k], enemyY[k], Graphics.LEFT
                            | Graphics.TOP);
                }

                enemyDrawn++;
            }
        }
        if (hudSprites != null) {
            for (int k = 0; k < cameraX; k++) {
                if (k < objTypes.length) {
                    short type;
                    if ((type = objTypes[k]) < 5) {
                        if (gameImages[type] != null) {
                            graphics.drawImage(gameImages[type], objXs[k], heights[k], Graphics.HCENTER
                                    | Graphics.VCENTER);
                        }
                    } else if (type >= 5 && type < 13) {
                        if (gameImages[5] != null) {
                            int mode = regionTransform(type);
                            int regionW = gameImages[5].getWidth();
                            int regionH = gameImages[5].getHeight();
                            // Mode 0 shifts the image 22 px left and mode 3 shifts it 22 px right,
                            // while mode 5 shifts it 22 px up and mode 6 22 px down; type 9, for
                            // example, gives mode 3 and is drawn at objXs + 22.
                            int dx = objXs[k] +
                                    ((mode == 0) ? -22 : (mode == 3) ?
                                            22 : 0);
                            short dy = heights[k];
                            graphics.drawRegion(gameImages[5], 0, 0, regionW, regionH, mode, dx, dy + ((mode == 5) ? -22 : (mode == 6) ?
                                    22 : 0), Graphics.HCENTER | Graphics.VCENTER);
                        }
                        // Marks that the matching gameImages[6] layer must be drawn for these
                        // objects after the bugs.
                        flagged = true;
                    }
                    // While jumping, type 3 objects also get hudSprites[25] on top.
                    if (jumping && type == 3 && hudSprites[25] != null) {
                        hudSprites[25].draw(graphics, objXs[k], heights[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                }
            }
            gr = graphics;
            int bx = 0;
            int by = 0;
            int lvl = 0;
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
                        gr.setColor(0);
                        // The circle is 20 px wide with its box at (bx - 8, by - 8), so its centre
                        // lies 2 px right of and below the bug; at bx 100 the box spans 92 to 112.
                        gr.fillArc(bx - 8, by - 8, 20, 20, 0, 360);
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
                        // so an x index of 40 gives 20 - baseLevel; negative results clamp to 0.
                        if ((lvl = (posIdx >> 1) - baseLevel)
                                < 0) {
                            lvl = 0;
                        }
                        // anim is the direction byte's remainder by 4, palette the top three bits
                        // of heights2 (0 to 7), and hp the low nibble of bugHealth (0 to 15).
                        anim = directionData[lvl] % 4;
                        palette = (heights2[bugId] & 0xFF) >> 5;
                        hp = bugHealth[bugId] & 0x0F;
                    }
                    if (typeBits == 128 || typeBits == 1024 || typeBits == 2048) {
                        if (hudSprites[3] != null) {
                            hudSprites[3].setFrame(sizeSlot(flagBits));
                            hudSprites[3].draw(gr, bx, by, Graphics.HCENTER
                                    | Graphics.VCENTER);
                        }
                        int rot = spriteTransform(directionData[lvl]);
                        // For sizes strictly between 8192 and 1048576, an undamaged bug draws its
                        // size sprite, while a damaged one draws the damage sprite chosen below:
                        // sprites 10 to 15, one per power of two from 16384 to 524288.
                        if (flagBits > 8192 && flagBits < 1048576) {
                            Sprite spriteA;
                            if (hp == 0 && (spriteA = hudSprites[sizeIndex(flagBits)]) != null) {
                                spriteA.setFrame(anim);
                                spriteA.setPalette(palette);
                                spriteA.drawRotated(gr, bx, by, rot, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            Sprite[] sprites = hudSprites;
                            int key = flagBits;
                            int idx = -1;
                            if (key == 16384) {
                                idx = 10;
                            } else if (key == 32768) {
                                idx = 11;
                            } else if (key == 65536) {
                                idx = 12;
                            } else if (key == 131072) {
                                idx = 13;
                            } else if (key == 262144) {
                                idx = 14;
                            } else if (key == 524288) {
                                idx = 15;
                            }
                            Sprite spriteB;
                            if ((spriteB = sprites[idx]) != null && hp > 0) {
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
                                spriteB.setFrame(anim);
                                spriteB.drawRotated(gr, bx, by, alt, Graphics.HCENTER | Graphics.VCENTER);
                                if (hudSprites[16] != null) {
                                    hudSprites[16].draw(gr, bx, by, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        } else if (flagBits == 8192) {
                            Sprite spriteA;
                            // Size 8192 uses sprite 19 with its direction frame, or, while
                            // bonusActive2 is set, sprite 20 drawn over sprite 31.
                            if (!bonusActive2) {
                                if ((spriteA = hudSprites[19]) != null) {
                                    spriteA.setFrame(anim);
                                }
                            } else {
                                spriteA = hudSprites[20];
                                hudSprites[31].draw(gr, bx, by, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (spriteA != null) {
                                spriteA.drawRotated(gr, bx, by, rot, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        // While invulnerable, types 1024 and 2048 get a 20 px filled circle over
                        // them, in different colours.
                        if (invulnerable) {
                            if (typeBits == 1024) {
                                gr.setColor(65535);
                                gr.fillArc(bx - 10, by - 10, 20, 20, 0, 360);
                            }
                            if (typeBits == 2048) {
                                gr.setColor(0);
                                gr.fillArc(bx - 10, by - 10, 20, 20, 0, 360);
                            }
                        }
                    } else if (typeBits == 256) {
                        // A type 256 bug shows the item of the grid slot holding its id; if no
                        // slot matches, slot 0's item is used.
                        int slot = 0;
                        for (int j = 0; j < 16; j++) {
                            if (gridB[j] == bugId) {
                                slot = j;
                                break;
                            }
                        }
                        if (hudSprites[17] != null) {
                            hudSprites[17].setItem(itemIds[slot], itemCounts[slot], itemTimes[slot], activeFlags[slot]);
                            hudSprites[17].draw(gr, bx, by, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else if (typeBits == 512) {
                        bx = coords[posIdx++];
                        by = coords[posIdx];
                        // Type 512 is drawn only with size 8192.
                        if (flagBits == 8192 && hudSprites[21] != null) {
                            hudSprites[21].draw(gr, bx, by, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else if (typeBits == 4096 && invulnerable) {
                        gr.setColor(16777215);
                        gr.fillArc(bx - 10, by - 10, 20, 20, 0, 360);
                    }
                    // An invulnerable type 4096 reads its own position and gets a 30 px circle
                    // centred on it.
                    if (invulnerable && typeBits == 4096) {
                        bx = coords[posIdx++];
                        by = coords[posIdx];
                        gr.setColor(16711935);
                        gr.fillArc(bx - 15, by - 15, 30, 30, 0, 360);
                    }
                }
            }
            // The bonus marker at coords index bonusIndex is hidden by the same blocked-range test
            // as the popups.
            if (bonusActive4) {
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
                    int bx2 = coords[bonusCursor++];
                    int by2 = coords[bonusCursor];
                    if (hudSprites[32] != null) {
                        hudSprites[32].draw(gr, bx2, by2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            // Second layer for objects of types 5 to 12, drawn unshifted after the bugs so that it
            // covers them.
            if (flagged) {
                for (int k = 0; k < cameraX; k++) {
                    short type;
                    if ((type = objTypes[k]) >= 5 && type < 13 && gameImages[6] != null) {
                        int mode = regionTransform(type);
                        int regionW = gameImages[6].getWidth();
                        int regionH = gameImages[6].getHeight();
                        graphics.drawRegion(gameImages[6], 0, 0, regionW, regionH, mode, objXs[k], heights[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                }
            }
            gr = graphics;
            Sprite spr = null;
            // Target preview at (cursorX3, cursorY3), hidden while leftHeld. Ordinary sizes draw
            // sprite 3 plus the size sprite, and 2097152 and 1048576 draw sprites 26 and 27. While
            // endingLevel, ordinary sizes draw the item of slot 16 instead, and special sizes draw
            // nothing.
            if (aiActive && !leftHeld) {
                int tx = cursorX3;
                int ty = cursorY3;
                int flagBits;
                if ((flagBits = targetFlags & 0x3FE000) != 2097152 && flagBits != 1048576 && !endingLevel) {
                    if ((spr = hudSprites[3]) != null) {
                        spr.setFrame(sizeSlot(flagBits));
                    }
                } else if (!endingLevel) {
                    if (flagBits == 2097152) {
                        spr = hudSprites[26];
                    }
                    if (flagBits == 1048576) {
                        spr = hudSprites[27];
                    }
                } else if (endingLevel && flagBits != 2097152 && flagBits != 1048576) {
                    if (hudSprites[17] != null) {
                        hudSprites[17].setItem(itemIds[16], itemCounts[16], itemTimes[16], activeFlags[16]);
                    }
                    spr = hudSprites[17];
                }
                // The chasing circle is 20 px wide with its box starting 2 px up and left of the
                // target point, so its centre is 8 px right of and below it.
                if (chasing) {
                    gr.setColor(0);
                    gr.fillArc(cursorX3 - 2, cursorY3 - 2, 20, 20, 0, 360);
                }
                if (spr != null) {
                    spr.draw(gr, tx, ty, Graphics.HCENTER
                            | Graphics.VCENTER);
                }
                Sprite sprB;
                if (flagBits != 2097152 && flagBits != 1048576 && !endingLevel && (sprB = hudSprites[sizeIndex(flagBits)]) != null) {
                    sprB.draw(gr, tx, ty, Graphics.HCENTER
                            | Graphics.VCENTER);
                }
            }
            // Both popup passes can run in one frame: sprites when subState is 0, and text labels
            // when effectsOn.
            if (subState == 0) {
                drawPopups(graphics, true);
            }
            if (effectsOn) {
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
            // hudSprites[1] is offset by (hintDelay, hintLimit) and drawn before the previews,
            // while hudSprites[0] is drawn at the plain position after them, so [0] ends up on
            // top.
            if (hudSprites[1] != null) {
                hudSprites[1].drawRotated(graphics, playerX + hintDelay, playerY + hintLimit, playerMode, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (completeFlag) {
                gr = graphics;
                Sprite spr1 = null;
                int flags;
                // Shifting cursorDir[0] left by 13 moves it into the size field; a code of 4
                // becomes 32768.
                if ((flags = cursorDir[0] << 13 & 0x3FE000) != 2097152 && flags != 1048576) {
                    if ((spr1 = hudSprites[3]) != null) {
                        spr1.setFrame(sizeSlot(flags));
                    }
                } else if (flags == 2097152) {
                    spr1 = hudSprites[26];
                } else if (flags == 1048576) {
                    spr1 = hudSprites[27];
                }
                if (spr1 != null) {
                    spr1.draw(gr, cursorX2[0], cursorY2[0], Graphics.HCENTER
                            | Graphics.VCENTER);
                }
                Sprite spr2;
                if (flags != 2097152 && flags != 1048576 && (spr2 = hudSprites[sizeIndex(flags)]) != null) {
                    spr2.setFrame(0);
                    spr2.draw(gr, cursorX2[0], cursorY2[0], Graphics.HCENTER
                            | Graphics.VCENTER);
                }
                // Queue entries 1 and 2 use small icons from hudSprites[22]: sizes 16384 to 524288
                // map to frames 0 to 5, 2097152 to frame 6, 1048576 to frame 7, and any other
                // value to frame 0; a code of 8 gives 65536 and frame 2.
                for (int k = 1; k < 3; k++) {
                    int bits = cursorDir[k] << 13 & 0x3FE000;
                    Sprite spr3;
                    if ((spr3 = hudSprites[22]) != null) {
                        int code = bits;
                        int frameIdx;
                        if (code != 16384) {
                            if (code == 32768) {
                                frameIdx = 1;
                            } else if (code == 65536) {
                                frameIdx = 2;
                            } else if (code == 131072) {
                                frameIdx = 3;
                            } else if (code == 262144) {
                                frameIdx = 4;
                            } else if (code == 524288) {
                                frameIdx = 5;
                            } else if (code == 2097152) {
                                frameIdx = 6;
                            } else if (code == 1048576) {
                                frameIdx = 7;
                            } else {
                                frameIdx = 0;
                            }
                        } else {
                            frameIdx = 0;
                        }
                        spr3.setFrame(frameIdx);
                        spr3.draw(gr, cursorX2[k], cursorY2[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                }
            }
            if (hudSprites[0] != null) {
                hudSprites[0].drawRotated(graphics, playerX, playerY, playerMode, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (bonusActive4 && hudSprites[33] != null) {
                hudSprites[33].draw(graphics, playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
            }
            // hudSprites[24] is drawn 2 px right and 4 px down before hudSprites[23], so it shows
            // beneath it; both use the transform from directionData at (flashTimer >> 1) -
            // baseLevel, clamped to 0.
            if (blinking) {
                int dirIdx;
                if ((dirIdx = (flashTimer >> 1) - baseLevel) < 0) {
                    dirIdx = 0;
                }
                int rot2 = spriteTransform(directionData[dirIdx]);
                Sprite spr1;
                if ((spr1 = hudSprites[24]) != null) {
                    spr1.drawRotated(graphics, mana + 2, level + 4, rot2, Graphics.HCENTER | Graphics.VCENTER);
                }
                Sprite spr2;
                if ((spr2 = hudSprites[23]) != null) {
                    spr2.drawRotated(graphics, mana, level, rot2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            gr = graphics;
            // -40 in both coordinates marks an empty slot
            for (int k = 0; k < 16; k++) {
                if (gridX[k] != -40 || gridY[k] != -40) {
                    // gridA[k] serves both as the frame for sprite 3 and, through slotSize, as the
                    // key that picks the size sprite.
                    int sizeKey = slotSize(gridA[k]);
                    if (hudSprites[3] != null) {
                        hudSprites[3].setFrame(gridA[k]);
                        hudSprites[3].draw(gr, gridX[k], gridY[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                    Sprite spr1;
                    if (sizeKey > 8192 && sizeKey < 1048576 && (spr1 = hudSprites[sizeIndex(sizeKey)]) != null) {
                        spr1.setFrame(0);
                        spr1.setPalette(0);
                        spr1.draw(gr, gridX[k], gridY[k], Graphics.HCENTER
                                | Graphics.VCENTER);
                    }
                }
            }
        } else {
            // Without sprites, the world area is one solid colour fill.
            graphics.setColor(16776960);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (effectImages != null && enemyKinds != null && enemyX != null && enemyY != null) {
            // Second overlay pass starts where the first stopped and draws only entries with bit 7
            // set, so an entry with bit 7 clear that follows the first set one is drawn in neither
            // pass.
            for (int k = enemyDrawn; k < enemyKinds.length; k++) {
                int kind;
                if ((kind = enemyKinds[k] & 0xff) >> 7 == 1 && effectImages[kind & 0x7f] != null) {
                    graphics.drawImage(effectImages[kind & 0x7f], enemyX[k], enemyY[k], Graphics.LEFT
                            | Graphics.TOP);
                }
            }
        }

        // Three label rows end one eighth of the screen above the bottom, each one font height
        // plus a quarter apart; with screenHeight 320 and font height 16, the step is 20 and the
        // rows start at 220, 240 and 260.
        int labelY = screenHeight - (screenHeight >> 3) - (font.getHeight() + (font.getHeight() >> 2)) * 3;
        Graphics labelGfx = graphics;
        int rowY = labelY;
        int rowStep = font.getHeight() + (font.getHeight() >> 2);
        for (int row = 0; row < 3; row++) {
            if (cardNames != null && cardNames[row] != null) {
                font.drawString(labelGfx, cardNames[row], layoutCoords[row], rowY, popupDone[row]);
            }
            rowY += rowStep;
        }
        // Each multiplier message shows only while its count is above 1 and within 1000 ms of its
        // timer; both are centred horizontally, one a font height below the middle and the other a
        // font height above it.
        if (blinkTimers[6] > 1 && currentTime < timers[7] + 1000L) {
            String msg = new StringBuffer().append(messages[86]).append("x")
                    .append(Integer.toString(blinkTimers[6])).toString();
            int msgY = (screenHeight >> 1) + font.getHeight();
            font.drawStringAt(graphics, msg, (screenWidth >> 1) - (font.textWidth(msg) >> 1), msgY, blinkA);
        }
        if (blinkTimers[7] > 1 && currentTime < timers[8] + 1000L) {
            String msg = new StringBuffer().append(messages[87]).append("x")
                    .append(Integer.toString(blinkTimers[7])).toString();
            int msgY = (screenHeight >> 1) - font.getHeight();
            font.drawStringAt(graphics, msg, (screenWidth >> 1) - (font.textWidth(msg) >> 1), msgY, blinkB);
        }
        if (commonImages != null && hudSprites != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int barW;
            // Bar width leaves room for the left icon, the width of five digits and 20 px; the
            // fill uses 8-bit fixed point, so barW 100 and cursorX 50 give (25600 / 100) * 50 >> 8
            // = 50.
            int barFill = ((barW = screenWidth - (commonImages[0].getWidth() + menuLayer
                    .textWidth("88888") + 20)) << 8) / 100 * cursorX >> 8;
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
                if (cursorX == 100) {
                    barFill = barW;
                }
                // empty bar first, then the filled part clipped to the fill width
                hudSprites[29].setFrame(0);
                hudSprites[28].setFrame(0);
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
                hudSprites[29].setFrame(1);
                hudSprites[28].setFrame(1);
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
            if (menuLayer != null) {
                int penX = 0;
                // The pen advances for every letter, shown or not, so each letter keeps its place;
                // cursorY 5, binary 101, shows E and T.
                for (int bit = 0; bit < letters.length; bit++) {
                    if ((cursorY & 1 << bit) >> bit == 1) {
                        menuLayer.drawString(graphics, letters[bit], penX, 0, false);
                    }
                    penX += menuLayer
                            .textWidth(letters[bit]);
                }
                // The number from blinkTimers[0] is right-aligned to the screen edge.
                String score = Integer.toString(blinkTimers[0]);
                int scoreX = screenWidth - menuLayer.textWidth(score);
                menuLayer.drawStringAt(graphics, score, scoreX, 0, false);
            }
        }
        if (bonusTaken) {
            try {
                int boxSize = 48;
                Graphics gr2 = graphics;
                // Six levels per world and two ints per cell: world 1, level 2 gives cell 8 and
                // reads savedCounts[16], and the title shows 2-3.
                int cell = worldIndex * 6 + levelIndex;
                int timeValue = savedCounts[cell << 1];
                String title = new StringBuffer().append(messages[90])
                        .append(Integer.toString(worldIndex + 1)).append("-")
                        .append(Integer.toString(levelIndex + 1)).toString();
                String comboLine = new StringBuffer().append(messages[84])
                        .append(Integer.toString(comboCount)).toString();
                String timeLine = new StringBuffer().append(messages[85])
                        .append(formatTime(timeValue)).toString();
                String text = new StringBuffer().append(title).append("\\n\\n").append(comboLine).append("\\n\\n").append(timeLine).toString();
                font.drawBox(gr2, text, 0, 0, boxSize, screenWidth, screenHeight, 0, false);
            } catch (Exception ex) {
                // the summary box is skipped if it cannot be drawn
            }
        }
    }
}
