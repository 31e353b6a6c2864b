/*
 * Draws every game screen onto an MIDP Canvas from static state that other code fills in: the
 * current state and subState, loaded images and sprites, layout coordinates and packed progress
 * bits. drawScreen switches on state and draws one screen. Most branches draw nothing until
 * subState is 1 and the needed arrays are non-null. drawBoard puts a results panel over drawField,
 * and its contents come from the records in sceneData. paint draws nothing while paused; otherwise
 * it calls Engine.render and then stacks optional debug text lines from the top-left corner using
 * the hud font.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static final byte[] tableBytes = {90, 90, 85, 55, 45, 35};
    public static MIDletBase midlet = null;
    /**
     * font draws all on-screen text here, and its lineHeight and stringWidth drive every centring
     * and every bottom-edge label position.
     */
    public static BitmapFont font = null;
    public static BitmapFont gameLayer = null;
    /**
     * Drawn as the first debug line in paint when godMode is set.
     */
    private int fps = 0;
    private static int screenWidth;
    private static int screenHeight;
    public static String[] messages = null;
    /**
     * Selects the drawScreen branch: values 0 to 10 have a branch, and any other value fills the
     * whole screen with one fixed colour.
     */
    private static int state;
    private static int prevState;
    /**
     * Most branches draw only when this is 1; state 8 also skips drawField when it is 2.
     */
    private static int subState;
    /**
     * Shown with the label SavSub in the state line of the debug overlay.
     */
    private static int idleTicks;
    private static boolean paused;
    /**
     * Picks the cursor pair in cursorCoords, the group of six nibbles in bitmaskData and six bits
     * in maskLo/maskHi; the world arrows imply a range of 0 to 6.
     */
    private static int worldIdx;
    /**
     * Row in the level grid, 0 to 5; it also selects the nibble and the pointer offset pair used
     * by drawBoard.
     */
    private static int levelIdx;
    /**
     * timers[0] is divided by 1000 and shown as whole seconds on the results panel, so it is read
     * as milliseconds.
     */
    private static long[] timers;
    /**
     * Pixels hidden on the left of the loading bar's front image: 0 shows it all, and a value
     * equal to the bar width hides it all.
     */
    private static int clipOffset;
    /**
     * Indices used here: 0 full-screen background, 1 to 4 column headers, 5 lock mark, 6 arrow, 7
     * empty grid cell.
     */
    private static Image[] images;
    /**
     * menuSprites[0] is the selection cursor and arrow; menuSprites[1] marks a filled grid cell.
     */
    private static AnimSprite[] menuSprites;
    /**
     * Slots 3, 10 and 16 are painted on top of each other to build the icon on the state 2 panel.
     */
    private static AnimSprite[] hudSprites;
    /**
     * panelImages[0] is the panel backdrop that everything else is placed relative to; 1 and 2 are
     * bars placed with layoutCoords; 5, 6 and 7 are scene images used by drawBoard.
     */
    private static Image[] panelImages;
    private static AnimSprite[] bannerSprites;
    /**
     * loadBarImages[1] is drawn whole, then loadBarImages[0] is drawn over it through a clip that
     * starts clipOffset pixels in.
     */
    private static Image[] loadBarImages;
    /**
     * Holds one x,y pair per world, read at indices worldIdx*2 and worldIdx*2+1.
     */
    private static short[] cursorCoords;
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Read here: [0] x of panelImages[1], [3] x of panelImages[2], [6] offset of the message after
     * index 92, [7] icon number.
     */
    private static short[] layoutCoords;
    /**
     * Starts with two shorts whose product is the end index, then four-short records (type, image,
     * x, y) from index 2, then x,y pointer offset pairs per level.
     */
    private static short[] sceneData;
    /**
     * With bonusCount, the top-left corner of panelImages[0]; every panel element is placed
     * relative to this point.
     */
    private static int originX;
    private static int bonusCount;
    /**
     * With highScore, the panel position at which the hint label is drawn in drawBoard.
     */
    private static int lastBonus;
    private static int highScore;
    /**
     * Extra horizontal shift added only to the board pointer image.
     */
    private static int offsetX2;
    private static boolean moveQueued;
    /**
     * Two 4-bit masks per byte, one per world and level pair: low nibble for even levelIdx, high
     * nibble for odd.
     */
    private static byte[] bitmaskData;
    /**
     * maskLo and maskHi form 64 flag bits at index worldIdx*6+level; a clear bit draws a lock mark
     * in the level grid.
     */
    private static int maskLo;
    private static int maskHi;
    /**
     * Indices 1, 3 and 5 feed the results panel; 2 to 5 feed the chain and combo debug lines.
     */
    private static int[] chainCounts;
    /**
     * These flags each switch on one block of debug lines in paint, stacked in the order paint
     * tests them.
     */
    private boolean godMode = false;
    private boolean infiniteAmmo = false;
    private boolean noClip = false;
    /**
     * Printed after P: and R: in the debug overlay.
     */
    private String lastMessage = null;
    private String lastReleasedKeyText = null;
    private boolean showSize = false;
    private static boolean autoAdvance = false;
    /**
     * Index into Engine.modeNames, printed when autoAdvance is set.
     */
    private static int fastCounter = 0;
    public BitmapFont hud = null;
    private static boolean optionsOpen = false;
    /**
     * When set, a small square is drawn near the top-right corner after every screen.
     */
    private static boolean showIndicator = false;
    private static boolean showChain = false;
    private static boolean optionToggle = false;
    /**
     * Values 1 to 13 name a power-up in the debug overlay; any other value prints NONE.
     */
    private static int debugCounter = 0;
    private static boolean showState = false;

    /**
     * Draws the play field, then, when subState is 1, a results panel at (originX, bonusCount)
     * with centred text lines and the scene records from sceneData. showCursor separates state 6
     * from state 7: only state 6 draws the scene image 6 entries and the pointer image placed from
     * them.
     */
    private static void drawBoard(Graphics g, boolean showCursor) {
        drawField(g);
        if (panelImages != null && subState == 1) {
            if (panelImages[0] != null) {
                int cursorX = 0;
                int cursorY = 0;
                // Anchor 20 is TOP|LEFT, so originX and bonusCount are the panel's top-left
                // corner.
                g.drawImage(panelImages[0], originX, bonusCount, 20);
                if (font != null && sceneData != null) {
                    int seconds = (int) (timers[0] / 1000L);
                    // Centres text in the panel: with a panel 200 wide and text 80 wide, xOf is
                    // originX + 100 - 40 = originX + 60.
                    int xOf = originX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(messages[82]) >> 1));
                    // The first line starts an eighth of a line below the panel top, and each
                    // following line adds one lineHeight.
                    int yOf = bonusCount + (font.lineHeight() >> 3);
                    font.drawString(g, messages[82], xOf, yOf, false);
                    String showTime = formatTime(seconds);
                    String strPoints = new StringBuffer().append(messages[85]).append(" ").append(showTime).toString();
                    yOf += font.lineHeight();
                    xOf = originX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(strPoints) >> 1));
                    font.drawString(g, strPoints, xOf, yOf, false);
                    strPoints = new StringBuffer().append(messages[83]).append(" ").append(Integer.toString(chainCounts[1])).toString();
                    yOf += font.lineHeight();
                    xOf = originX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(strPoints) >> 1));
                    font.drawString(g, strPoints, xOf, yOf, false);
                    strPoints = new StringBuffer().append(messages[86]).append(" ").append(Integer.toString(chainCounts[3])).toString();
                    yOf += font.lineHeight();
                    xOf = originX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(strPoints) >> 1));
                    font.drawString(g, strPoints, xOf, yOf, false);
                    strPoints = new StringBuffer().append(messages[87]).append(" ").append(Integer.toString(chainCounts[5])).toString();
                    yOf += font.lineHeight();
                    xOf = originX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(strPoints) >> 1));
                    font.drawString(g, strPoints, xOf, yOf, false);
                    yOf += font.lineHeight();
                    xOf = originX + ((panelImages[0].getWidth() >> 1) - (font.stringWidth(messages[88]) >> 1));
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
                        short typ = sceneData[n++];
                        short scen = sceneData[n++];
                        int x = sceneData[n++];
                        short y = sceneData[n++];
                        // Image 6 marks where the pointer goes; in the no-cursor variant its
                        // record is skipped entirely, so it is neither drawn nor used for the
                        // pointer.
                        if (!showCursor && scen == 6) {
                            continue;
                        }
                        if (typ == 2) {
                            // two 4-bit masks are packed in each byte
                            byte packed = bitmaskData[worldIdx * 6 + levelIdx >> 1];
                            byte nibble;
                            // The shift binds looser than +, so the byte index is
                            // (worldIdx*6+levelIdx)>>1: world 1, level 3 gives byte 4 and, because
                            // the level is odd, its high nibble.
                            if ((levelIdx & 1) == 1) {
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
                                typ = 1;
                                scen = 0;
                            } else {
                                typ = 0;
                                scen = 5;
                            }
                            bitShift++;
                        }
                        // A negative image index skips drawing, but the record still counts toward
                        // the cursor check below.
                        if (typ == 0 && scen >= 0) {
                            if (x < 0) {
                                // A negative x centres the image in the panel: with a panel 200
                                // wide and an image 50 wide, x is 25 + 75 = 100, the panel's
                                // middle under anchor 3.
                                x = (panelImages[scen].getWidth() >> 1) + (panelImages[0].getWidth() - panelImages[scen].getWidth() >> 1);
                            }
                            if (panelImages[scen] != null) {
                                // Anchor 3 is HCENTER|VCENTER, so x and y name the image's centre
                                // inside the panel.
                                g.drawImage(panelImages[scen], originX + x, bonusCount + y, 3);
                            }
                        } else if (typ == 1 && scen >= 0) {
                            if (x < 0) {
                                // Banners centre on the screen width, but originX is still added
                                // when painting.
                                x = (screenWidth >> 1) - (bannerSprites[scen].getWidth() >> 1);
                            }
                            if (bannerSprites[scen] != null) {
                                bannerSprites[scen].paint(g, originX + x, bonusCount + y, 3);
                            }
                        }
                        // Saves the top-left corner of the cursor image, which the pointer offset
                        // below is measured from.
                        if (showCursor && scen == 6 && panelImages[scen] != null) {
                            cursorX = originX + x - (panelImages[scen].getWidth() >> 1);
                            cursorY = bonusCount + y - (panelImages[scen].getHeight() >> 1);
                        }
                    }
                    int offset;
                    // Pointer offsets sit right after the records, one pair per level: end 30 and
                    // level 2 read indices 36 and 37; the bound makes sure both shorts exist.
                    if (showCursor && panelImages[7] != null && (offset = end + (levelIdx << 1) + 2) < sceneData.length - 1) {
                        short deltaX = sceneData[offset++];
                        short deltaY = sceneData[offset];
                        g.drawImage(panelImages[7], cursorX + deltaX + offsetX2, cursorY + deltaY, 3);
                    }
                }
            }
            // The hint label appears only when moveQueued is set and the panel has reached the
            // stored position.
            if (moveQueued && originX == lastBonus && bonusCount == highScore) {
                int labelY = screenHeight - font.lineHeight();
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
                            if (images[0] != null) {
                                g.drawImage(images[0], 0, 0, 20);
                            }
                            if (cursorCoords != null && menuSprites[0] != null) {
                                // Each world has an x,y pair, so world 2 reads cursorCoords[4] and
                                // [5].
                                int index = worldIdx << 1;
                                menuSprites[0].paint(g, cursorCoords[index], cursorCoords[index + 1], 3);
                            }
                            // Labels sit on the bottom line: messages[49] left-aligned,
                            // messages[46] right-aligned by subtracting its width.
                            int labelY = screenHeight - font.lineHeight();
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
                            if (images == null) {
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            g.drawImage(loadBarImages[1], barX, barY, 20);
                            // With a bar 100 wide and clipOffset 40, the front image shows only in
                            // its right 60 pixels, and the back image shows on the left.
                            g.setClip(barX + clipOffset, barY, width - clipOffset, height);
                            g.drawImage(loadBarImages[0], barX, barY, 20);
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
                                g.drawImage(panelImages[0], originX, bonusCount, 20);
                                font.drawWrapped(g, messages[91], 0, originX + (margin >> 1), bonusCount, textWidth, height, font.lineHeight(), true);
                                font.drawWrapped(g, messages[92 + layoutCoords[6]], 0, originX + (margin >> 1), bonusCount, textWidth, height, font.lineHeight() << 2, false);
                                // Reads font.textHeight as left by the drawWrapped calls just
                                // above, so the icon's position depends on this order.
                                int iconY = font.textHeight + font.lineHeight();
                                short icon = layoutCoords[7];
                                if (panelImages != null && hudSprites != null && panelImages[0] != null && hudSprites[3] != null) {
                                    int iconX = originX + (panelImages[0].getWidth() >> 1) - (hudSprites[3].getWidth() >> 1);
                                    // An icon of zero or less draws no icon layers.
                                    if (icon > 0) {
                                        hudSprites[3].setFrame(frameIndex(16384));
                                        hudSprites[3].paint(g, iconX, iconY, 20);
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
                                            hudSprites[10].setFrame(frame);
                                            hudSprites[10].paintTransformed(g, iconX, iconY, transform, 20);
                                        }
                                        if (hudSprites[16] != null) {
                                            hudSprites[16].paint(g, iconX, iconY, 20);
                                        }
                                    }
                                }
                                if (panelImages[1] != null) {
                                    g.drawImage(panelImages[1], layoutCoords[0], 0, 20);
                                }
                                int bottomY = screenHeight - panelImages[2].getHeight();
                                if (panelImages[2] != null) {
                                    g.drawImage(panelImages[2], layoutCoords[3], bottomY, 20);
                                }
                                int labelY = screenHeight - font.lineHeight();
                                font.drawString(g, messages[52], 0, labelY, false);
                            }
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 3:
                    {
                        if (images[0] != null) {
                            g.drawImage(images[0], 0, 0, 20);
                        }
                        // Level grid: six level rows of four cells, row numbers, a level cursor
                        // with arrows, lock marks, column headers and a world title with arrows.
                        if (subState == 1 && images != null && menuSprites != null && images[7] != null) {
                            int xPos = 0;
                            int width = images[7].getWidth();
                            // gap is about 1.05 times width in 8-bit fixed point: width 40 gives
                            // 10240/100 = 102, times 105 is 10710, shifted right 8 gives 41.
                            int gap = (width << 8) / 100 * 105 >> 8;
                            int height = images[7].getHeight();
                            // The shifts bind after +, giving centre - 2*(width+gap) + gap; screen
                            // 240, width 20, gap 20 gives 60, so cell centres fall at 60, 100, 140
                            // and 180.
                            int left = (screenWidth >> 1) - (width + gap << 2 >> 1) + gap;
                            // Rows are spaced at height*1.25, and the grid starts three cell
                            // heights above the vertical centre.
                            int top = (screenHeight >> 1) - ((height << 1) + height);
                            int margin = font.stringWidth("M");
                            int world = worldIdx;
                            for (int row = 0; row < 6; row++) {
                                // Same nibble choice as drawBoard, one nibble per level row; bit
                                // col chooses the filled sprite or the empty cell.
                                byte packed = bitmaskData[world * 6 + row >> 1];
                                byte nibble;
                                if ((row & 1) == 1) {
                                    nibble = (byte) ((byte) (packed & 0xf0) >> 4);
                                } else {
                                    nibble = (byte) (packed & 0xf);
                                }
                                if (menuSprites[1] != null) {
                                    for (int col = 0; col < 4; col++) {
                                        if ((nibble & 1 << col) >> col == 1) {
                                            menuSprites[1].paint(g, left + col * (width + gap),
                                                    top + row * (height + (height >> 2)), 3);
                                        } else {
                                            g.drawImage(images[7], left + col * (width + gap),
                                                    top + row * (height + (height >> 2)), 3);
                                        }
                                    }
                                }
                            }
                            for (int row = 1; row <= 6; row++) {
                                String number = Integer.toString(row);
                                // After the loop, xPos holds the position of the label "6", which
                                // the cursor and arrows below reuse.
                                xPos = left - margin - font.stringWidth(number);
                                font.drawText(g, number, xPos,
                                        top + (row - 1) * (height + (height >> 2)) - (height + (height >> 2) >> 1), false);
                            }
                            if (menuSprites[0] != null) {
                                int arrowWidth = menuSprites[0].getWidth();
                                // Moves left by the larger half of the arrow width, rounded up,
                                // for odd widths.
                                xPos -= arrowWidth - (arrowWidth >> 1);
                                int arrowY = top + levelIdx * (height + (height >> 2));
                                menuSprites[0].paint(g, xPos, arrowY, 3);
                            }
                            if (images[6] != null) {
                                if (levelIdx > 0) {
                                    int arrowW = images[6].getWidth();
                                    int arrowH = images[6].getHeight();
                                    // Transform 6 is TRANS_ROT270 above the grid when there is a
                                    // lower level; transform 5 is TRANS_ROT90 below it when
                                    // levelIdx is under 5.
                                    g.drawRegion(images[6], 0, 0, arrowW, arrowH, 6, xPos, top - (arrowH << 1), 3);
                                }
                                if (levelIdx < 5) {
                                    int arrowW = images[6].getWidth();
                                    int arrowH = images[6].getHeight();
                                    g.drawRegion(images[6], 0, 0, arrowW, arrowH, 5, xPos,
                                            top + 5 * (height + (height >> 2)) + (arrowH << 1), 3);
                                }
                            }
                            // Locks sit half a gap past the fourth column.
                            int lockX = left + 4 * (width + gap) - (gap >> 1);
                            for (int row = 1; row <= 6; row++) {
                                // World 5, row 3 gives index 32, which moves to maskHi bit 0.
                                int bitIndex = worldIdx * 6 + (row - 1);
                                int mask = maskLo;
                                if (bitIndex > 31) {
                                    mask = maskHi;
                                    bitIndex -= 32;
                                }
                                if ((mask & 1 << bitIndex) >> bitIndex == 0) {
                                    int lockY = top + (row - 1) * (height + (height >> 2));
                                    if (images[5] != null) {
                                        g.drawImage(images[5], lockX, lockY, 3);
                                    }
                                }
                            }
                            for (int col = 0; col < 4; col++) {
                                int headerX = left + col * (width + gap);
                                // Anchor 33 is HCENTER|BOTTOM, so headers hang just above the
                                // first row of cells.
                                int headerY = top - (height - (height >> 2));
                                if (images[col + 1] != null) {
                                    g.drawImage(images[col + 1], headerX, headerY, 33);
                                }
                            }
                            // The world number is shown from 1, so worldIdx 0 displays 1.
                            String title = new StringBuffer().append(messages[89]).append(" ").append(Integer.toString(worldIdx + 1))
                                    .toString();
                            int titleWidth = font.stringWidth(title);
                            int titleX = (screenWidth >> 1) - (titleWidth >> 1);
                            int titleY = font.lineHeight() >> 1;
                            font.drawText(g, title, titleX, titleY, false);
                            if (images[6] != null) {
                                if (worldIdx > 0) {
                                    int arrowW = images[6].getWidth();
                                    int arrowH = images[6].getHeight();
                                    int arrowX = titleX - arrowW;
                                    int arrowY = titleY + (font.lineHeight() >> 1);
                                    // Transform 3 is TRANS_ROT180 for the left arrow; the right
                                    // arrow uses 0, no transform, and shows while worldIdx is
                                    // under 6.
                                    g.drawRegion(images[6], 0, 0, arrowW, arrowH, 3, arrowX, arrowY, 3);
                                }
                                if (worldIdx < 6) {
                                    int arrowW = images[6].getWidth();
                                    int arrowH = images[6].getHeight();
                                    int arrowX = titleX + titleWidth + arrowW;
                                    int arrowY = titleY + (font.lineHeight() >> 1);
                                    g.drawRegion(images[6], 0, 0, arrowW, arrowH, 0, arrowX, arrowY, 3);
                                }
                            }
                            int labelY = screenHeight - font.lineHeight();
                            font.drawText(g, messages[50], 0, labelY, false);
                            int rightX = screenWidth - font.stringWidth(messages[46]);
                            font.drawText(g, messages[46], rightX, labelY, false);
                        }
                        break;
                    }
                case 4:
                case 5:
                    try {
                        drawField(g);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                // States 6 and 7 differ only in whether the cursor and pointer are drawn.
                case 6:
                    drawBoard(g, true);
                    break;
                case 7:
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
                            g.drawImage(panelImages[0], originX, bonusCount, 20);
                            // first pass without a Graphics measures the text
                            font.drawWrapped(null, text, 0, margin >> 1, 0, textWidth, height, 0, false);
                            // Centres the measured text block in the panel: height 120 and
                            // textHeight 40 give 40.
                            int textY = (height >> 1) - (font.textHeight >> 1);
                            font.drawWrapped(g, text, 0, originX + (margin >> 1), bonusCount, textWidth, height, textY, false);
                            g.drawImage(panelImages[1], layoutCoords[0], barY, 20);
                            int labelY = screenHeight - font.lineHeight();
                            font.drawString(g, messages[49], 0, labelY, false);
                        }
                        break;
                    }
                case 9:
                case 10:
                    try {
                        if (subState == 1 && images != null && images[0] != null) {
                            int margin = font.stringWidth("M");
                            // Engine.useAltText switches the message from 113 to 114.
                            int messageIndex = 113;
                            g.drawImage(images[0], 0, 0, 20);
                            if (Engine.useAltText) {
                                messageIndex = 114;
                            }
                            font.drawWrapped(null, messages[messageIndex], 0, margin, 0, screenWidth - (margin << 1), screenHeight, 0, false);
                            int textY = (screenHeight >> 1) - (font.textHeight >> 1);
                            font.drawWrapped(g, messages[messageIndex], 0, margin, 0, screenWidth - (margin << 1), screenHeight, textY, false);
                            font.drawString(g, messages[49], 0, screenHeight - font.lineHeight(), false);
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
        Engine.render(g);
        if (hud != null) {
            int y = 0;
            int lineHeight = hud.lineHeight();
            if (godMode) {
                String strFPS = Integer.toString(fps);
                hud.drawString(g, strFPS, 0, 0, false);
                // The fps line takes the first row; the later blocks start below it.
                y = lineHeight + 0;
            }
            if (infiniteAmmo) {
                String allocatedHeap = Long.toString(Runtime.getRuntime().totalMemory());
                String freeHeap = Long.toString(Runtime.getRuntime().freeMemory());
                hud.drawString(g, new StringBuffer().append("HEAP:").append(allocatedHeap).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("FREE:").append(freeHeap).toString(), 0, y, false);
                y += lineHeight;
            }
            if (noClip) {
                hud.drawString(g, new StringBuffer().append("P:").append(lastMessage).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("R:").append(lastReleasedKeyText).toString(), 0, y, false);
                y += lineHeight;
            }
            if (showSize) {
                String strWidth = Integer.toString(screenWidth);
                String strHeight = Integer.toString(screenHeight);
                hud.drawString(g, new StringBuffer().append("WIDTH:").append(strWidth).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("HEIGHT:").append(strHeight).toString(), 0, y, false);
                y += lineHeight;
            }
            if (autoAdvance) {
                // fastCounter must be a valid index into Engine.modeNames.
                String modeName = Engine.modeNames[fastCounter];
                hud.drawString(g, modeName, 0, y, false);
                y += lineHeight;
            }
            if (optionsOpen) {
                // cursorCol and cursorRow are used here as colour numbers passed to colorName.
                String lowColor = colorName(cursorCol);
                String highColor = colorName(cursorRow);
                hud.drawString(g, "USE 5 AND 8 TO TOGGLE", 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("LOW COLOUR:").append(lowColor).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("HIGH COLOUR:").append(highColor).toString(), 0, y, false);
                y += lineHeight;
            }
            if (showChain) {
                hud.drawString(g, new StringBuffer().append("THIS CHAIN:").append(Integer.toString(chainCounts[2])).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("HIGH CHAIN:").append(Integer.toString(chainCounts[3])).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("THIS COMBO:").append(Integer.toString(chainCounts[4])).toString(), 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("HIGH COMBO:").append(Integer.toString(chainCounts[5])).toString(), 0, y, false);
                y += lineHeight;
            }
            if (optionToggle) {
                String string = "NONE";
                // Maps debugCounter to a power-up name; 0 and values above 13 keep NONE.
                switch (debugCounter) {
                    case 1:
                        string = "E";
                        break;
                    case 2:
                        string = "X";
                        break;
                    case 3:
                        string = "T";
                        break;
                    case 4:
                        string = "R";
                        break;
                    case 5:
                        string = "A";
                        break;
                    case 6:
                        string = "FF";
                        break;
                    case 7:
                        string = "STOP";
                        break;
                    case 8:
                        string = "REW";
                        break;
                    case 9:
                        string = "WILDBUG";
                        break;
                    case 10:
                        string = "BALLISTIC";
                        break;
                    case 11:
                        string = "COLOURBURST";
                        break;
                    case 12:
                        string = "BLOSSOM";
                        break;
                    case 13:
                        string = "STARBUG";
                        break;
                    default:
                        break;
                }
                hud.drawString(g, "USE 5 AND 8 TO TOGGLE", 0, y, false);
                y += lineHeight;
                hud.drawString(g, new StringBuffer().append("POWERUP:").append(string).toString(), 0, y, false);
                y += lineHeight;
            }
            // The last block draws its second line at y + lineHeight without moving y, since
            // nothing is drawn after it.
            if (showState) {
                String stateText = new StringBuffer().append("State:").append(state).append(", Prev:").append(prevState).toString();
                String subStateText = new StringBuffer().append("Sub:").append(subState).append(", SavSub:").append(idleTicks).toString();
                hud.drawString(g, stateText, 0, y, false);
                hud.drawString(g, subStateText, 0, y + lineHeight, false);
            }
        }
    }
}
