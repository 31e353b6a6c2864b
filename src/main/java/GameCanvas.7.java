/*
 * Runs a mobile game on a Canvas. Key presses and releases are recorded as bit flags in buffer for
 * later polling, and dispatchKey sends them to handleKeyEvent, which acts according to the current
 * state and subState. Hiding the canvas, resizing it and clock notifications stop, restart or
 * shift the Engine and the timers array, so that countdowns do not run while the game is paused.
 * advanceLoading is called once per step with subState at 0, 1 and then 2, and it builds a
 * background lit around the level path. updateWheel, spinWheel and processTrail2 advance the wheel
 * and trail animations, working on shared static fields.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	// brightness steps around the path, by distance
	private static final byte[] pathGlow = { 90, 90, 85, 55, 45, 35 };
	/**
	 * Uses the same distance indexing as pathGlow, with larger values at steps 0 and 1.
	 */
	private static final byte[] pathGlowBright = { 105, 105, 85, 55, 45, 35 };

	// path tint colours (r, g, b) per row
	private static short[] pathTints = { 90, 31, 0, 92, 92, 92, 192, 192, 192, 15, 3, 0, 90, 31, 0, 92, 92, 92, 47,
			15, 0, 0, 0, 0 };

	// main application objects
	public static MIDletBase midlet = null;

	public static Layer font = null;
	public static Layer menuLayer = null;
	public static Layer gameLayer = null;
	public static Layer overlayLayer = null;

	// game status
	public static boolean running = false;
	private int frameCount = 0;

	// canvas size
	private static int screenWidth;
	private static int screenHeight;
	private static boolean firstRun;
	private static boolean dirty;

	// input
	private static byte[] keyData = null;
	/**
	 * The flags are bits. A press stores DOWN_FIRST_TIME|DOWN (3), and a release clears bit 1 and
	 * adds UP, so a pressed key that is then released reads 6.
	 */
	public static final byte KEY_STATE_DOWN_FIRST_TIME = 1;
	public static final byte KEY_STATE_DOWN = 2;
	public static final byte KEY_STATE_UP = 4;

	/**
	 * Bounds both the keyData search and buffer, so keyData must hold at least 20 codes. Slot 11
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

	public static String[] messages = null;

	// game states
	private static final int STATE_STAGE_SELECT = 3;
	private static final int STATE_PLAY = 4;
	private static final int STATE_STAGE_CLEAR = 6;
	private static final int STATE_GAME_CLEAR = 7;

	// current game state
	private static int state;
	/**
	 * During loading, subState steps through 0, 1 and 2. In the play and clear states, several
	 * handlers act only when it is 1.
	 */
	private static int subState;

	// game modes
	private static final int MODE_EASY = 0;
	private static final int MODE_HARD = 1;

	// game options
	private static int difficulty; // 난이도
	private static int selectedRow; // 선택한 Row
	private static int levelIndex; // 선택한 Level
	private static boolean allowExit, effectsOn;
	public static boolean soundOn;

	// time
	private static long currentTime;
	/**
	 * Any code that runs shiftTimers needs at least nine entries here, because every one of the
	 * first nine is moved by the same amount.
	 */
	private static long[] timers;
	private static long bonusTime;
	private static long hideTimeMillis;
	private static boolean hidden = false;

	// loading
	private static int clipOffset, loadStep, dataOffset;

	// images
	private static Image[] commonImages; // 공통 이미지
	private static Sprite[] hudSprites; // 공통 스프라이트

	private static Image[] gameImages; // 스테이지별 이미지
	private static Sprite[] gameSprites; // 스테이지별 스프라이트

	private static Image[] loadBarImages;

	// game data

	private static int[] coords;

	private static byte[] directionData;

	// the field
	private static int cameraY;
	private static int baseLevel;
	private static int[] blockedRanges;
	private static int blockedCount;

	/**
	 * updateWheel keeps this within 2..10, and keeps hintLimit within 4..12. The two move one step
	 * per call.
	 */
	private static int hintDelay;

	private static int hintLimit;
	private static boolean bulletActive;

	/**
	 * Kept within 0..31 by spinWheel. Its value modulo 8 picks the sprite frame.
	 */
	private static int aimAngle;
	/**
	 * Spin step per update: 0 means stopped, ±1 is normal, and ±2 is the speed reached after
	 * holding a key.
	 */
	private static int coins;
	private static int angle;

	private static boolean trailReached;
	private static boolean launchPending;
	private static int fps2;
	private static short[] bugPositions = null;
	private static short[] cursorDir = null;
	private static boolean completeFlag;
	private static boolean leftHeld;
	private static boolean aiActive;
	private static boolean aiPaused;
	private static int cursorCol;
	private static int cursorRow;

	private static boolean bonusActive;
	private static int pathStep, originX, bonusCount;

	private static int lastBonus;
	private static int highScore;
	private static boolean moveQueued;
	private static boolean moveDone;

	/**
	 * Unlock bits for the stages. Stages 0..31 use maskLo and stages 32 and up use maskHi, with
	 * bit (stage-32).
	 */
	private static int maskLo, maskHi;

	private static int[] blinkTimers;

	// sprites
	private static final int SPRITE_IDX_CG_INTRO_STARS = 30;

	// timer indices
	private static final int TIMER_COIN = 1;
	private static final int TIMER_CLEAR = 2;
	private static final int TIMER_TOTAL = 5;

	private long lastDigitMillis = 0L;

	private String command = null;
	private boolean cheatEnabled = false;
	private boolean noClip = false;
	private String lastMessage = null;
	private String lastReleasedKeyText = null;
	private static boolean autoAdvance = false;
	private static int fastCounter = 0;
	private static boolean dragging2 = false;

	private static boolean animate = true;
	private static boolean optionsOpen = false;
	private static boolean debugMode = false;

	private static long dragStartMillis;
	private static boolean optionToggle = false;
	private static int debugCounter = 0;

	/**
	 * One byte per keyData slot, using the same index as the slot that matched the key code.
	 */
	public static byte[] buffer = new byte[KEY_TABLE_SIZE];

	/**
	 * The first two sizeChanged calls are dropped before the size is stored.
	 */
	private int resizeSkips = 2;

	protected final void keyPressed(final int keyCode) {

		// immediate key processing

		int i = -1;

		// The search stops at the first match. An unknown code leaves i at -1 and buffer
		// unchanged.
		for (int k = 0; (k < KEY_TABLE_SIZE) && (i == -1); ++k) {
			if (keyCode == keyData[k])
				i = k;
		}

		// Overwrites any earlier value, so a key pressed again is reported as fresh.
		if (i >= 0)
			buffer[i] = KEY_STATE_DOWN_FIRST_TIME | KEY_STATE_DOWN;

		// digits typed within five seconds after key 11 build up a command
		if (cheatEnabled && (currentTime < lastDigitMillis + 5000)) {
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
					// Digits build up, so "1" and then "2" give "12". handleCommand runs after
					// every digit and sees each prefix.
					if (command != null)
						command += s;
					else
						command = s;

					handleCommand();
				}

			}
			// out of time... restart
		} else
			cheatEnabled = false;

		// Runs after the digit block, so pressing key 11 clears the command and restarts the
		// five-second window from the current time.
		if (keyCode == keyData[11]) {
			lastDigitMillis = currentTime;
			command = null;
			cheatEnabled = true;
		}

		// While noClip is set, the raw code of the last pressed key is kept as text.
		if (noClip)
			lastMessage = Integer.toString(keyCode);
	}

	protected final void keyReleased(final int keyCode) {
		int i = -1;

		for (int k = 0; (k < KEY_TABLE_SIZE) && (i == -1); ++k) {
			if (keyCode == keyData[k])
				i = k;
		}

		if (i >= 0) {
			// Keeps only the DOWN bit and adds UP: 3 becomes 6, and a release with no press seen
			// gives 4.
			buffer[i] &= KEY_STATE_DOWN;
			buffer[i] |= KEY_STATE_UP;
		}

		if (noClip)
			lastReleasedKeyText = Integer.toString(keyCode);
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
		// would shorten the pause that onCommandKey later adds to the timers.
		if (!hidden) {
			hidden = true;
			hideTimeMillis = currentTime;
			Engine.stop();
		}
	}

	protected final void showNotify() {
		if (hidden) {
			// game is resumed...
			Engine.start(-1, 8, 0);

			// Cleared after the engine restarts, so a further showNotify does nothing until the
			// canvas is hidden again.
			hidden = false;

			// stop the wheel while playing
			if ((state == STATE_PLAY) && (subState == 1))
				coins = 0;
		}
	}

	protected final void sizeChanged(final int width, final int height) {

		if (resizeSkips > 0) { // only first two calls (which are unreliable!)
			--resizeSkips;
			return;
		}

		screenWidth = width;
		screenHeight = height;

		// Before Engine.initStage reaches 4 the size is only stored. firstRun then makes the first
		// portrait call after that point hide the canvas instead of resuming.
		if (Engine.initStage < 4) {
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

	public static void resumeTimers(final int capability) {
		// Only capability 24 acts. The timers move by the time since pauseTimers: paused at 10000
		// and resumed at 13000, each timer gains 3000.
		if (capability == 24)
			shiftTimers(currentTime - bonusTime);
	}

	public static void pauseTimers(final int capability) {
		if (capability == 24)
			bonusTime = currentTime;
	}

	private static void shiftTimers(final long delta) {
		// Shifting happens only in Engine states 20, 21 or 24 and game states PLAY, STAGE_CLEAR or
		// GAME_CLEAR. Otherwise the timers keep their absolute values.
		if ((Engine.getState() == 20)
				|| (Engine.getState() == 21)
				|| (Engine.getState() == 24)) {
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
		Engine.stop();

		try {
			midlet.destroyApp(true);
		} catch (final Throwable t) {

		}
	}

	public static void onCommandKey(final int commandID) {

		// All of the listed IDs restart the engine in the same way. IDs 20 and 21 first add the
		// hidden time to the timers, so hidden at 5000 and handled at 8000 gives +3000, and then
		// go to state 5.
		switch (commandID) {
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
			Engine.start(-1, 32, -1);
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
	public static boolean canSelectKey(final int i) {
		switch (i) {
		case 11:
			return running && !Engine.locked;

		case 12:
			return !running || Engine.locked;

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

	private static void handleKeyEvent(final int keyCode, final boolean pressed) {
		// With autoAdvance set, key 5 moves fastCounter through Engine.entries and wraps back to 0
		// after the last entry.
		if (autoAdvance && (autoAdvance && keyCode == 5)) {
			if (++fastCounter >= Engine.entries.length)
				fastCounter = 0;
			Engine.select(fastCounter, 1);
		}

		// optionsOpen 커서 이동
		if (optionsOpen) {
			final int key = keyCode;
			if (optionsOpen)
				if (key == 5) {
					// Both cursor values stay within 1..6 with cursorRow >= cursorCol. Key 5 moves
					// the column (3,3 becomes 4,4) and key 8 moves the row, wrapping 6 to 1 and
					// then lifting it to the column (4,6 becomes 4,4).
					int bomberRow = cursorCol;
					int bomberCol = cursorRow;
					++bomberRow;
					if (bomberRow > 6)
						bomberRow = 1;
					if (bomberCol < bomberRow)
						bomberCol = bomberRow;
					cursorCol = bomberRow;
					cursorRow = bomberCol;
				} else if (key == 8) {
					int bomberRow = cursorCol;
					int bomberCol = cursorRow;
					++bomberCol;
					if (bomberCol > 6)
						bomberCol = 1;
					if (bomberCol < bomberRow)
						bomberCol = bomberRow;
					cursorCol = bomberRow;
					cursorRow = bomberCol;
				}
		}
		// debugCounter cycles through 1..13 in both directions, wrapping at each end.
		if (optionToggle) {
			final int key = keyCode;
			if (optionToggle)
				if (key == 5) {
					if (++debugCounter > 13)
						debugCounter = 1;
				} else if (key == 8)
					if (--debugCounter < 1)
						debugCounter = 13;
		}
		switch (state) {
		// In state 0 only keys 5, 18 or 12 set subState to 2. Key 13 restarts the engine, and
		// every other key is ignored.
		case 0: {
			final int key = keyCode;
			if ((keyCode != 5) && (key != 18) && (key != 12)) {
				if (key == 13) {
					Engine.setState(32);
					Engine.start(-1, 32, -1);
				}
				return;
			}
			subState = 2;
			break;
		}

		case 2: {
			final int key = keyCode;
			// The accepting key clears moveQueued only while originX matches lastBonus and
			// bonusCount matches highScore. The same test appears in states 8, STAGE_CLEAR and
			// GAME_CLEAR.
			if ((subState == 1) && (originX == lastBonus)
					&& (bonusCount == highScore)
					&& ((key == 5) || (key == 18) || (key == 12)) && moveQueued)
				moveQueued = false;
			return;
		}

		case STATE_STAGE_SELECT: {
			final int keyTemp = keyCode;
			if (pressed) {
				if ((keyTemp == 5) || (keyTemp == 18) || (keyTemp == 12)) {
					// Row 0..6 and level 0..5 give stages 0..41. For example, row 5 level 3 is
					// stage 33, which tests bit 1 of maskHi.
					int stageNum = (selectedRow * 6) + levelIndex;
					int levelDone = maskLo;

					if (stageNum > 31) {
						levelDone = maskHi;
						stageNum -= 32;
					}

					// only unlocked stages can be entered
					final boolean stageDone = ((levelDone & 1 << stageNum) >> stageNum) != 0;

					if (stageDone)
						subState = 2;
				}

				// The row is clamped to 0..6 and the level to 0..5, with no wrapping. Movement is
				// still handled on the same key event as an accept.
				if ((keyTemp == 4) || (keyTemp == 16)) {
					if (--selectedRow < 0)
						selectedRow = 0;
				} else if ((keyTemp == 6) || (keyTemp == 17)) {
					if (++selectedRow > 6)
						selectedRow = 6;
				} else if ((keyTemp == 2) || (keyTemp == 14)) {
					if (--levelIndex < 0)
						levelIndex = 0;
				} else if ((keyTemp == 8) || (keyTemp == 15)) {
					if (++levelIndex > 5)
						levelIndex = 5;
				}
			}

			// Checked for releases as well as presses.
			if (keyTemp == 13) {
				Engine.setState(32);
				Engine.start(-1, 32, -1);
			}
			return;
		}

		case STATE_PLAY: {
			final boolean b = pressed;
			final int n = keyCode;

			// A launch needs a press of 5 or 18 with subState 1, completeFlag set, and no launch
			// already running (aiActive), no effects and no exit allowed.
			if (((keyCode == 5) || (n == 18)) && b
					&& !aiActive && completeFlag && !effectsOn
					&& !allowExit && (subState == 1)) {
				leftHeld = true;
				aiActive = true;
				aiPaused = false;
				launchPending = true;
			}

			// Without a bonus, a horizontal press sets coins to ±1 and stamps TIMER_COIN, which
			// spinWheel uses to speed up a held key. A release sets coins back to 0. With a bonus,
			// pathStep is set to ±20 or 0 instead.
			if (!effectsOn && (subState == 1)) {
				if ((n == 4) || (n == 16)) {
					if (b) {
						if (!bonusActive) {
							timers[TIMER_COIN] = currentTime;
							coins = -1;
						} else
							pathStep = -20;
					} else if (!bonusActive)
						coins = 0;
					else
						pathStep = 0;
				} else if ((n == 6) || (n == 17)) {
					if (b) {
						if (!bonusActive) {
							timers[TIMER_COIN] = currentTime;
							coins = 1;
						} else
							pathStep = 20;
					} else if (!bonusActive)
						coins = 0;
					else
						pathStep = 0;
				} else if ((n == 2) || (n == 14)) {
					// Reads cursorDir entries 1, 2 and 0, so cursorDir must have at least three
					// entries.
					applyDirection(cursorDir[1], cursorDir[2], cursorDir[0], true);
				} else if ((n == 0) && b && !effectsOn) {
					bulletActive = true;
				}
			}

			if (n == 13)
				setState(5);
			// Adds the time since dragStartMillis to TIMER_TOTAL, then restarts that measurement
			// from now.
			if (n == 7) {
				animate = debugMode;
				timers[TIMER_TOTAL] += currentTime - dragStartMillis;
				dragStartMillis = currentTime;
			}
			if (n == 9) {
				animate = false;
				dragging2 = false;
			}
			return;
		}

		case STATE_STAGE_CLEAR:
		case STATE_GAME_CLEAR: {
			final int key = keyCode;
			// moveDone is only ever set here, never cleared, so a repeated key has no further
			// effect.
			if ((subState == 1) && (originX == lastBonus)
					&& (bonusCount == highScore)
					&& ((key == 5) || (key == 18) || (key == 12)) && !moveDone)
				moveDone = true;

			if (key == 13)
				setState(5);
			return;
		}

		case 8: {
			final int key = keyCode;
			if ((subState == 1) && (originX == lastBonus)
					&& (bonusCount == highScore)
					&& ((key == 5) || (key == 18) || (key == 12)) && moveQueued)
				moveQueued = false;
			return;
		}

		case 9:
		case 10: {
			final int key = keyCode;
			// Only keys 5, 18 or 12 move subState from 1 to 2, and only while subState is 1.
			if ((subState == 1) && ((key == 5) || (key == 18) || (key == 12)))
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
			Engine.reset(true, false);
			Engine.setState(22);
			return;

		case 29:
			break;

		case 33:
			running = false;
			resetGame(false);
			Engine.reset(true, false);
			Engine.setState(18);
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

			clipOffset = 0;
			loadStep = 0;

			dataOffset = 0;

			// loading list sizes
			if (commonImages == null || hudSprites == null) { // 이전 preloading에서 아직 준비 안된경우
				final byte[] list = loadByteArray("/loadlistcommonres.bin");
				// The first two bytes of a list hold its sizes, so list bytes 12 and 5 add 17 to
				// dataOffset.
				dataOffset += list[0] + list[1];
			}

			if (gameImages == null || gameSprites == null) { // 이전 preloading에서 아직 준비 안된경우
				final byte[] list = loadByteArray("/loadliststage"
						+ Integer.toString(selectedRow) + ".bin");
				dataOffset += list[0] + list[1];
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
						+ Integer.toString(selectedRow) + ".bin");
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
			// The file name comes from frameTable, indexed by selectedRow*6+levelIndex, the same
			// stage number that the stage select screen uses.
			coords = loadIntArray(
					"/path"
							+ frameTable[(selectedRow * 6) + levelIndex] + ".bin");

			if (directionData != null) {
				directionData = null;

				System.gc();
			}
			directionData = loadByteArray("/direction"
					+ frameTable[(selectedRow * 6) + levelIndex] + ".bin");

			parseLevelData();

			final byte[] arrthreshold = pathGlow;

			int gameSpritesIdx = selectedRow * 3;
			if ((gameImages != null) && (gameImages[0] != null)) {
				// background build: light up the area around the path
				if (selectedRow <= 6) {
					// Both buffers are screen-sized, so gameImages[0] must be at least screenWidth
					// by screenHeight for getRGB.
					final int[] rgdata = new int[screenWidth * screenHeight];

					gameImages[0].getRGB(rgdata, 0, screenWidth, 0, 0,
							screenWidth, screenHeight);

					final int sw = screenWidth;
					final int sh = screenHeight;
					final byte[] distmap = new byte[sw * sh];

					// 127 marks a pixel that is not near the path. The tint pass below leaves such
					// pixels unchanged.
					for (int j = 0; j < distmap.length; j++)
						distmap[j] = 127;

					// coords holds x,y pairs starting at baseLevel. j already points past the pair
					// when it is tested against blockedRanges, and points in a blocked range add
					// no light.
					for (int j = baseLevel; j < coords.length;) {
						final int x = coords[j++];
						final int y = coords[j++];

						if (blockedRanges != null) {
							boolean dtd = false;
							int cm = 0;
							while (cm < blockedCount) {
								if ((j > blockedRanges[cm++]) && (j < blockedRanges[cm++])) {
									dtd = true;
									break;
								}
							}

							if (dtd)
								continue;
						}

						// Each point lights a 6x6 window from x-3 to x+2. Distance is roughly the
						// larger offset plus half the smaller, so dx 3 and dy 2 give 4. Each pixel
						// keeps the smallest value found.
						for (int cx = x - 3; cx < x + 3; cx++)
							if ((cx >= 0) && (cx < sw)) {
								int abdx = cx - x;

								if (abdx < 0)
									abdx = -abdx;
								for (int cy = y - 3; cy < y + 3; cy++) {
									if ((cy < 0) || (cy >= sh))
										continue;
									int abdy = cy - y;

									if (abdy < 0)
										abdy = -abdy;
									final int dist = (abdx > abdy) ? abdx + (abdy >> 1)
											: abdy + (abdx >> 1);

									if (dist < distmap[cx + (cy * sw)])
										distmap[cx + (cy * sw)] = (byte) dist;
								}

							}

					}

					final int tintR;
					final int tintG;
					final int tintB;
					// Takes three tint values starting at selectedRow*3. The selectedRow <= 6
					// check keeps the read within the 24 entries.
					tintR = pathTints[gameSpritesIdx++];
					tintG = pathTints[gameSpritesIdx++];
					tintB = pathTints[gameSpritesIdx];

					for (int j = 0; j < (screenWidth * screenHeight); j++) {
						final int r_r = (rgdata[j] >> 16) & 0xFF;
						final int g_g = (rgdata[j] >> 8) & 0xFF;
						final int b_b = rgdata[j] & 0xFF;
						final int a_a = rgdata[j] >>> 24;

						int dist;

						if ((dist = distmap[j]) < 127) {
							// Distances past the last glow step use that last step.
							if (dist >= arrthreshold.length)
								dist = arrthreshold.length - 1;
							// Each channel is the original value times the glow over 128, plus the
							// tint times the glow over 128. For example, red 200 with tintR 90 at
							// distance 0 gives 140 + 63 = 203.
							int r = ((r_r * (arrthreshold[dist] & 0xFF)) >> 7)
									+ ((tintR * arrthreshold[dist]) >> 7);
							int g = ((g_g * (arrthreshold[dist] & 0xFF)) >> 7)
									+ ((tintG * arrthreshold[dist]) >> 7);
							int b = ((b_b * (arrthreshold[dist] & 0xFF)) >> 7)
									+ ((tintB * arrthreshold[dist]) >> 7);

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
							rgdata[j] = (a_a << 24) | (r << 16) | (g << 8) | b;
						}

					}

					// Built with alpha processing. If it returns null, the untinted background is
					// kept.
					final Image rgbImage = Image.createRGBImage(rgdata, sw, sh,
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
	 * With dir true, the wheel first spins to angle. After that, hintDelay and hintLimit shrink by
	 * one per call to 2 and 4, and true is returned once both are there. With dir false, they grow
	 * to 10 and 12, then angle is set to 8 and the wheel spins to it. From 20, coins is -1 and it
	 * takes 12 calls.
	 */
	private static boolean updateWheel(final boolean dir) {
		boolean completed = false;

		if (dir) {
			if (aimAngle != angle) {
				spinWheel(false);

				if (aimAngle == angle)
					coins = 0;
			} else {
				--hintDelay;
				--hintLimit;

				if (hintDelay < 2)
					hintDelay = 2;

				if (hintLimit < 4)
					hintLimit = 4;

				if ((hintDelay == 2) && (hintLimit == 4)) {
					coins = 0;
					completed = true;
				}
			}
		} else if ((hintDelay == 10) && (hintLimit == 12)) {
			spinWheel(false);

			if (aimAngle == angle) {
				coins = 0;
				return true;
			}
		} else {
			++hintDelay;
			++hintLimit;

			if (hintDelay > 10)
				hintDelay = 10;

			if (hintLimit > 12)
				hintLimit = 12;

			if ((hintDelay == 10) && (hintLimit == 12)) {
				angle = 8;

				if ((aimAngle >= 8) && (aimAngle <= 24))
					coins = -1;
				else
					coins = 1;
			}
		}

		return completed;
	}

	/**
	 * Does nothing while coins is 0 and no bonus is active. During a bonus, aimAngle stays put and
	 * the frame is simply set again.
	 */
	private static void spinWheel(final boolean snap) {
		if (coins != 0 || bonusActive) {
			// Only a call with snap true speeds up, and only after the key has been held more than
			// 750 ms since TIMER_COIN.
			if (snap && !bonusActive) {
				// speed up after holding the key for a while
				if ((Math.abs(coins) < 2)
						&& (currentTime > (timers[TIMER_COIN] + 750L)))
					if (coins > 0)
						coins = 2;
					else
						coins = -2;
			}

			if (!bonusActive) {
				// Stepping below 0 jumps to 31 and stepping past 31 goes to 0, so from 1 a step of
				// -2 lands on 31.
				if ((aimAngle += coins) < 0)
					aimAngle = 31;

				if (aimAngle > 31)
					aimAngle = 0;
			}
			// Eight frames repeat around the 32 angles, so 13 shows frame 5 on both sprites.
			final int frameNumber = aimAngle % 8;

			if (hudSprites[1] != null) {
				hudSprites[1].setAnimation(0);
				hudSprites[1].setFrame(frameNumber);
			}

			if (hudSprites[0] != null) {
				hudSprites[0].setAnimation(0);
				hudSprites[0].setFrame(frameNumber);
			}
		}
	}

	/**
	 * Slots 94..98 of bugPositions hold five moving positions into coords. Each active slot moves
	 * 48 per call. The loop stops at the first inactive slot, which may be given a starting
	 * position. Returns true once all five are past the end of coords, and then resets them.
	 */
	private static boolean processTrail2(final boolean create) {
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
			final int traversalIndex = 99 - pathIdx;

			// In create mode a slot is active when it is nonzero. Otherwise it is active when it
			// differs from bugPositions[0].
			if ((create && (bugPositions[traversalIndex] != 0))
					|| (!create && (bugPositions[traversalIndex] != bugPositions[0]))) {
				if (bugPositions[traversalIndex] > 0) {
					// Each step moves 48 entries, which is 24 coordinate pairs.
					bugPositions[traversalIndex] += 48;

					if (create) {
						if (!trailReached
								&& (traversalIndex == 94) && (bugPositions[traversalIndex] >= cameraY))
							trailReached = true;
					} else if (traversalIndex == 94)
						if (bugPositions[traversalIndex] < fps2) {
							// In removal mode, slot 94 adds 75 to both blink timers while it is
							// below fps2, and 30 once it has reached fps2.
							blinkTimers[1] += 75;
							blinkTimers[0] += 75;
						} else {
							blinkTimers[1] += 30;
							blinkTimers[0] += 30;
						}

					// A slot that passes the last x,y pair is marked -1 and counted as finished
					// from then on.
					if (bugPositions[traversalIndex] > coords.length - 2)
						bugPositions[traversalIndex] = -1;
				} else
					++deadPaths;

				--pathIdx;
				continue;
			}

			// path creation: make sure it's not too crowded
			final short previousX = bugPositions[traversalIndex - 1];

			final int limit;
			if (create)
				limit = hudSprites[SPRITE_IDX_CG_INTRO_STARS].getLength() << 1;
			else
				limit = bugPositions[0] + (gameLayer.stringWidth("+50") << 1);

			// A new position starts only when the slot before it has reached limit-48, which keeps
			// the moving positions spaced apart.
			if (previousX >= (limit - 48))
				if (create)
					bugPositions[traversalIndex] = (short) baseLevel;
				else
					bugPositions[traversalIndex] = (short) (bugPositions[0] + 2);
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

}
