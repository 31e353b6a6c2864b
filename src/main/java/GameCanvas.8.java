/*
 * Runs the game's screen flow as a static state machine. updateState switches on state, and within
 * each state subState 0 loads sprite sets and sets slide-in targets, 1 animates once per tick, and
 * 2 releases resources and calls setState for the next screen. run is the thread body: it stamps
 * currentTime, calls GameController.update, keeps only bit 0 of each key state in buffer,
 * repaints, and pads each frame to 76 ms. Nearly all fields are static and shared between
 * updateState, the drawing code and GameController, so the order of loads, unloads and setState
 * calls matters.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static final byte[] bannerStepsA = new byte[]{90, 90, 85, 55, 45, 35};
   private static final byte[] bannerStepsB = new byte[]{90, 90, 85, 65, 15, 5};
   private static final short[] sineTable = new short[]{
      0, 25, 49, 74, 97, 120, 142, 162, 181, 197, 212, 225, 236, 244, 251, 254
   };
   private static GameCanvas instance;
   private static Class canvasClass;
   public static MIDletBase midlet = null;
   public static BitmapFont font = null;
   public static BitmapFont titleFont = null;
   public static BitmapFont menuFont = null;
   public static BitmapFont smallFont = null;
   private static Thread gameThread = null;
   /**
    * run loops only while this is true.
    */
   private boolean started = false;
   public static boolean running = false;
   private static Random random = null;
   /**
    * fps is filled from frameCount once per one-second window that starts at fpsWindowStart.
    */
   private int fps = 0;
   private int frameCount = 0;
   private long fpsWindowStart = 0L;
   private long startTime = 0L;
   private static int screenWidth;
   private static int screenHeight;
   private static boolean dirty;
   public static String[] messages = null;
   /**
    * updateState switches on this value (0 to 10); prevState is where state 5 returns after one
    * tick.
    */
   private static int state;
   private static int prevState;
   /**
    * Phase within the current state: 0 loads, 1 animates each tick, 2 tears down and picks the
    * next state.
    */
   private static int subState;
   private static boolean paused;
   private static int difficulty;
   private static int world;
   private static int levelIndex;
   private static int lives;
   private static boolean allowExit;
   private static boolean effectsOn;
   private static boolean fastMode;
   public static int currentLevel;
   public static boolean finished;
   public static String statusText;
   private static long currentTime;
   /**
    * Timestamps compared with currentTime: index 0 is set when a round completes, 2 holds the
    * summary fill bar, and 7 and 8 start one-second blink windows.
    */
   private static long[] timers;
   /**
    * When true, the continue in run skips the update, the repaint and the frame padding, so the
    * loop repeats without waiting.
    */
   private static boolean hidden = false;
   private static GameSprite[] menuSprites;
   private static GameSprite[] hudSprites;
   private static Image[] fontImages;
   private static GameSprite[] bannerSprites;
   /**
    * Loaded from /mapscreen.bin only while null, so it survives later visits to state 0; state 2's
    * teardown sets it back to null.
    */
   private static short[] coords;
   /**
    * Holds x,y pairs; bonusIndex points at an x and bonusIndex + 1 at its y.
    */
   private static int[] pathPoints;
   private static int pathStart;
   private static int playerX;
   private static int playerY;
   private static int activeSlot;
   /**
    * Two position slots; a value of -1 in either array marks a slot that the slot cycling in state
    * 4 skips.
    */
   private static short[] bulletX;
   private static short[] bulletY;
   private static boolean bulletActive;
   private static int aimAngle;
   private static int coins;
   private static int ammo;
   private static int anchorY;
   private static int swingAngle;
   private static int aimDistance;
   private static boolean dragging;
   private static boolean dragReleased;
   private static boolean exploded;
   private static boolean phaseBFinished;
   private static boolean lost;
   private static boolean bonusTaken;
   /**
    * The low three bits of each entry hold a mode, cleared with &= -8 (which keeps every other
    * bit) before 1 or 4 is set.
    */
   private static int[] bugFlags = null;
   private static byte[] bugOrder = null;
   private static int bugCount = 1;
   private static boolean completeFlag;
   private static int bonusIndex;
   private static boolean pathActive;
   private static int pathStep;
   private static String[] cardNames;
   /**
    * Reused with different layouts: 8 shorts in state 2, 3 in state 8, and indexes 0 to 2 as popup
    * x positions in state 4.
    */
   private static short[] layoutCoords;
   /**
    * A value of 0 means that popup has not yet reached the centre.
    */
   private static long[] popupTimes;
   private static boolean[] popupDone;
   private static short[] sceneData;
   private static int originX;
   private static int bonusCount;
   private static int lastBonus;
   private static int highScore;
   private static int fillWidth;
   private static boolean moveQueued;
   private static boolean moveDone;
   /**
    * Bitset of completed level ids: maskLo holds ids 0 to 31 and maskHi holds ids 32 and up,
    * shifted down by 32.
    */
   private static int maskLo;
   private static int maskHi;
   private static int[] blinkTimers;
   private static boolean blinkA;
   private static boolean blinkB;
   public BitmapFont activeFont = null;
   private static boolean optionsOpen = false;
   /**
    * One entry per key; run clears every bit except bit 0 each frame.
    */
   public static byte[] buffer = new byte[20];

   /**
    * Advances the current state by one tick. choice is used only in states 2, 5, 6, 7 and 8: in
    * states 2, 6, 7 and 8 a value of 0 takes the advancing branch, and in state 5 it becomes the
    * difficulty.
    */
   public static void updateState(int choice) {
      switch (state) {
         case 0:
            if (subState == 1) {
               if (menuSprites != null && menuSprites[0] != null) {
                  menuSprites[0].update();
               }
            } else if (subState == 0) {
               // Loads the map sprite set into slot 0, then the map coordinates, then moves to the
               // animating phase on the next tick.
               loadSpriteSet(loadByteArray("/loadlistmapscreen.bin"), 0);
               if (coords == null) {
                  coords = loadShortArray("/mapscreen.bin");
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
               // example, originX -100 with target 70 goes -76, -52, -28, -4, 20, 44, 68, then is
               // clamped to 70 on the eighth tick.
               if (originX != lastBonus) {
                  originX += 24;
                  if (originX > lastBonus) {
                     originX = lastBonus;
                  }
               }

               if (bonusCount != highScore) {
                  bonusCount += 24;
                  if (bonusCount > highScore) {
                     bonusCount = highScore;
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
               if (!moveQueued && originX == lastBonus && bonusCount == highScore) {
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
                     // 100x50 image: originX -100, lastBonus 70, y 135.
                     originX = -fontImages[0].getWidth();
                     bonusCount = (screenHeight >> 1) - (fontImages[0].getHeight() >> 1);
                     lastBonus = (screenWidth >> 1) - (fontImages[0].getWidth() >> 1);
                     highScore = (screenHeight >> 1) - (fontImages[0].getHeight() >> 1);
                     if (layoutCoords != null) {
                        layoutCoords = null;
                     }

                     layoutCoords = new short[8];
                     if (layoutCoords != null) {
                        // steps is how many 24 px moves the panel needs, so the side pieces divide
                        // their travel into the same number of ticks. With the numbers above, 170
                        // / 24 = 7. The distance must be at least 24, or steps is 0 and the
                        // divisions below throw ArithmeticException.
                        int steps = (lastBonus - originX) / 24;
                        layoutCoords[0] = (short)(-fontImages[1].getWidth());
                        layoutCoords[1] = 0;
                        // For a 60 px wide piece, [0] = -60, [1] = 0 and [2] = 60 / 7 = 8. The
                        // clamp in subState 1 absorbs the remainder.
                        layoutCoords[2] = (short)((layoutCoords[1] - layoutCoords[0]) / steps);
                        layoutCoords[3] = (short)screenWidth;
                        layoutCoords[4] = (short)(layoutCoords[3] - fontImages[2].getWidth());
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
               coords = null;
               unloadHudImages();
               unloadHudSprites();
               prepareHud();
               allocTempArrays();
               GameController.refresh();
               setState(4);
            }
            break;
         case 3:
            if (subState == 1) {
               if (menuSprites[0] != null) {
                  menuSprites[0].update();
               }

               if (menuSprites[1] != null) {
                  menuSprites[1].update();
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
                     // bonusTaken stays true through this intro phase and is cleared only when all
                     // three parts finish.
                     bonusTaken = true;
                     // Swing-back animation: each tick aimDistance shrinks by 8, and the player is
                     // placed at that distance from anchor (ammo, anchorY) at swingAngle + 16 mod
                     // 32, the opposite direction. swingAngle is then restored. From 20 the
                     // distance goes 12, 4, then -4, which is clamped to 0 and marks the swing
                     // done.
                     if (dragging && !dragReleased) {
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
                        playerX = ammo + dx;
                        playerY = anchorY + dy;
                        dragReleased = done;
                        if (done && fastMode) {
                           pushMessage(0, 110);
                        }
                     }

                     // The wheel, trail and bugs each run until they report done, and their flags
                     // latch. The bug step waits for the trail to finish first.
                     if (dragReleased && !exploded) {
                        exploded = updateWheel(true);
                        if (exploded) {
                           completeFlag = true;
                        }
                     }

                     if (!phaseBFinished) {
                        phaseBFinished = processTrail(true);
                        if (phaseBFinished) {
                           GameController.trigger(1, 1);
                        }
                     }

                     if (phaseBFinished && !lost) {
                        lost = updateBugs(false);
                        if (lost) {
                           // When the bugs finish, every bug from order index 2 onward gets mode
                           // 4, the bug at order index 1 gets mode 1, and order index 0 is left
                           // unchanged.
                           for (int i = 2; i < bugCount; i++) {
                              bugFlags[bugOrder[i]] &= -8;
                              bugFlags[bugOrder[i]] |= 4;
                           }

                           bugFlags[bugOrder[1]] &= -8;
                           bugFlags[bugOrder[1]] |= 1;
                           GameController.refresh();
                        }
                     }

                     // All three parts are done: timers[0] stamps the start of play, which the
                     // restart check below compares against.
                     if (exploded && phaseBFinished && lost) {
                        completeFlag = true;
                        timers[0] = currentTime;
                        subState = 1;
                        bonusTaken = false;
                     }
                     break;
                  case 1:
                     // While the options screen is open, this phase does nothing.
                     if (optionsOpen) {
                        return;
                     } else {
                        try {
                           if (!effectsOn) {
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

                              // Steps along pathPoints and clamps to [pathStart, length - 2] so
                              // bonusIndex + 1 stays in range. The angle toward that point is
                              // negated and masked into 0 to 31.
                              if (pathActive && pathStep != 0) {
                                 bonusIndex += pathStep;
                                 if (bonusIndex < pathStart) {
                                    bonusIndex = pathStart;
                                 }

                                 if (bonusIndex > pathPoints.length - 2) {
                                    bonusIndex = pathPoints.length - 2;
                                 }

                                 int pointX = pathPoints[bonusIndex];
                                 int pointY = pathPoints[bonusIndex + 1];
                                 aimAngle = -computeAngle(playerX - pointX, playerY - pointY);
                                 aimAngle &= 31;
                              }

                              spinWheel(true);
                              // A restart needs the bugs done, allowExit set, and more than 2 s
                              // since timers[0]. It costs a life and clears coins, and with no
                              // lives left the game-over state 8 follows.
                              if (updateBugs(true)
                                 && allowExit
                                 && currentTime > timers[0] + 2000L) {
                                 resetState();
                                 startLevel(false);
                                 coins = 0;
                                 lives--;
                                 if (lives > 0) {
                                    subState = 0;
                                 } else {
                                    setState(8);
                                 }
                              }
                           } else {
                              // Wind-down branch: the wheel finishes its last update and the trail
                              // keeps running. Once lost is set and the wheel has ended, the
                              // player walks right 8 px per tick.
                              updateBugs(false);
                              boolean leftScreen = false;
                              if (exploded) {
                                 exploded = !updateWheel(false);
                              }

                              boolean trailDone = processTrail(false);
                              if (!exploded && lost) {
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
                           // which makes a blink. After that second, the matching blinkTimers
                           // entry is zeroed.
                           if (currentTime < timers[7] + 1000L) {
                              blinkA = !blinkA;
                           } else {
                              blinkTimers[6] = 0;
                           }

                           if (currentTime < timers[8] + 1000L) {
                              blinkB = !blinkB;
                           } else {
                              blinkTimers[7] = 0;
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
               GameController.musicOn = false;
               GameController.transition(23);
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
               if (originX != lastBonus) {
                  originX += 24;
                  if (originX > lastBonus) {
                     originX = lastBonus;
                  }
               }

               if (bonusCount != highScore) {
                  bonusCount += 24;
                  if (bonusCount > highScore) {
                     bonusCount = highScore;
                  }
               }

               if (!moveQueued && originX == lastBonus && bonusCount == highScore) {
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

                     // The fill bar grows 2 px per tick until it spans end - start, then timers[2]
                     // is stamped. One second later the panel's x target is set past the right
                     // edge so it slides out, and moveQueued is cleared.
                     if (start + fillWidth < end) {
                        fillWidth += 2;
                     } else if (timers[2] == 0L) {
                        fillWidth = end - start;
                        timers[2] = currentTime;
                     } else if (moveQueued && currentTime > timers[2] + 1000L) {
                        lastBonus = screenWidth + fontImages[0].getWidth();
                        moveQueued = false;
                     }
                  } else if (timers[2] == 0L) {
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
               originX = -fontImages[0].getWidth();
               bonusCount = (screenHeight >> 1) - (fontImages[0].getHeight() >> 1);
               lastBonus = (screenWidth >> 1) - (fontImages[0].getWidth() >> 1);
               highScore = (screenHeight >> 1) - (fontImages[0].getHeight() >> 1);
               fillWidth = 0;
               moveQueued = true;
               moveDone = false;
               timers[2] = 0L;
               subState = 1;
            } else if (subState == 2) {
               // Releases every gameplay resource group before choosing where to go next.
               unloadHudImages();
               unloadHudSprites();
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
                  } else if (GameController.demo && levelIndex >= 3) {
                     world = 0;
                     setState(10);
                     System.out.println("set state to GS_DEMO_GAME_COMPLETE");
                  } else {
                     setState(1);
                  }

                  GameController.setFlags(true, false);
               } else {
                  GameController.setFlags(false, true);
                  setState(3);
               }
            }
            break;
         case 8:
            if (subState == 1) {
               if (originX != lastBonus) {
                  originX += 24;
                  if (originX > lastBonus) {
                     originX = lastBonus;
                  }
               }

               if (bonusCount != highScore) {
                  bonusCount += 24;
                  if (bonusCount > highScore) {
                     bonusCount = highScore;
                  }
               }

               if (layoutCoords[0] != layoutCoords[1]) {
                  layoutCoords[0] = (short)(layoutCoords[0] - layoutCoords[2]);
                  if (layoutCoords[0] < layoutCoords[1]) {
                     layoutCoords[0] = layoutCoords[1];
                  }
               }

               if (!moveQueued && originX == lastBonus && bonusCount == highScore) {
                  subState = 2;
               }
            } else if (subState == 0) {
               loadSpriteSet(loadByteArray("/loadlistgameoversummary.bin"), 4);
               originX = -fontImages[0].getWidth();
               bonusCount = (screenHeight >> 1) - (fontImages[0].getHeight() >> 1);
               lastBonus = (screenWidth >> 1) - (fontImages[0].getWidth() >> 1);
               highScore = (screenHeight >> 1) - (fontImages[0].getHeight() >> 1);
               if (layoutCoords != null) {
                  layoutCoords = null;
               }

               // Three shorts: the piece starts at the right edge, its target is one image width
               // to the left, and the step is positive and subtracted each tick.
               layoutCoords = new short[3];
               if (layoutCoords != null) {
                  // Same step count as in state 2, so the piece and the panel finish together.
                  // Here too the distance must be at least 24.
                  int steps = (lastBonus - originX) / 24;
                  layoutCoords[0] = (short)screenWidth;
                  layoutCoords[1] = (short)(layoutCoords[0] - fontImages[1].getWidth());
                  layoutCoords[2] = (short)((layoutCoords[0] - layoutCoords[1]) / steps);
               }

               moveQueued = true;
               subState = 1;
            } else if (subState == 2) {
               unloadHudImages();
               unloadHudSprites();
               unloadEffectImages();
               unloadEffectSprites();
               unloadGameImages();
               unloadGameSprites();
               allocTempArrays();
               // Choice 0 unloads everything and leaves through transition 8; otherwise play
               // returns to state 3.
               if (choice == 0) {
                  unloadAll(true);
                  GameController.transition(8);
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
               GameController.transition(8);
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
               clearMedalProgress();
               loadMedalTargets();
               allocTempArrays();
               resetLevel(false);
               break;
            case 5:
               loadFileNames();
               initBuffers();
               clearMedalProgress();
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
    * GameController.update.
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

            GameController.update(elapsed);

            // Keeps only bit 0 of each key entry, so the other bits last a single frame.
            for (int i = 0; i < 20; i++) {
               buffer[i] &= 1;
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
}
