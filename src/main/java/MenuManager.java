/*
 * Runs data-driven menu screens: tick reads a per-menu table of int instructions from Menus.bin on
 * its first call, then each frame turns key states and countdown timers into handleCommand calls
 * and advances a queue of deferred loads one entry per tick. setMenu interprets a menu's
 * instructions into shared static screen state (fonts, wrapped text, items, key bindings, image
 * slots, timers), and paint draws from that state. The refreshing flag lets requestRedraw re-run
 * the current menu without repeating its reset section. Audio goes through one Player, and sound,
 * vibration and language settings are kept in record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuManager {
	/**
	 * Indices 0 to 3 are MIDI resources opened on each play; for an index of 4 or more, playAudio
	 * uses the cached stream at index minus 4, which loadAudioData fills only for indices 4 to 8.
	 */
	public static final String[] audioPaths = new String[] { "/theme.mid", "/start.mid", "/win.mid", "/lost.mid", "/superbug.amr", "/shoot.amr", "/match.amr", "/combo.amr", "/bbhit.amr", "/starbug.amr" };
	private static String pendingText = null;
	// Record store holding the saved settings
	private static String recordStoreName = "TCSave";
	/**
	 * Looked up through imageNameIndex, whose per-slot value comes from the operand of opcode
	 * 0x30000.
	 */
	private static String[] imageNames = new String[] { "publisher.png", "wildfire.png", "tag.png", "splash.png", "mainmenu.png", "stage.png", "title.png" };
	/**
	 * One instruction array per menu id, filled once in tick and read by setMenu.
	 */
	private static int[][] menuData;
	private static int screenWidth;
	private static int screenHeight;
	public static boolean demoMode = false;
	/**
	 * Set from bit 15 of the reset opcode's operand; when true, tick calls requestRedraw every
	 * frame, which re-runs the menu program in refresh mode.
	 */
	private static boolean redrawEveryTick = false;
	private static int backgroundColor;
	private static int screenType;
	private static String[] templateArgs;
	private static int templateArgCount;
	private static String[] descriptionLines;
	private static String[] subtitleLines;
	private static boolean subtitleCentered;
	private static int subtitleAlign;
	private static boolean showSubtitle = true;
	private static int itemCount;
	private static String[] itemTexts;
	private static int[] itemValues;
	private static int[] itemExtras;
	private static int selectedItem;
	private static String[] menuLines;
	private static boolean menuCentered;
	private static int bindingCount;
	/**
	 * bindingKeys and the arrays below it are parallel, holding up to 32 bindings; each key value
	 * indexes GameCanvas.keyStates (0 to 19), and keys 12 and 13 have labels that paint draws at
	 * the bottom left and bottom right.
	 */
	private static short[] bindingKeys;
	private static boolean[] bindingRepeats;
	private static short[] bindingCommands;
	private static short[] bindingArgs;
	private static int[] bindingLabels;
	private static short[] bindingReleaseCommands;
	private static short[] bindingReleaseArgs;
	private static boolean hasSoftKeyLabels = false;
	private static int triggerCount;
	/**
	 * triggerTimers and the arrays below it hold at most two countdown timers in milliseconds,
	 * each firing a command when its timer drops below zero.
	 */
	private static int[] triggerTimers;
	private static int[] triggerIntervals;
	private static short[] triggerCommands;
	private static short[] triggerArgs;
	private static boolean[] triggerRepeat;
	/**
	 * Item indices recorded by opcode 0x140000 so that opcode 0x150000 can later rewrite that item
	 * in place; -1 means no item.
	 */
	private static int[] itemSlots = new int[8];
	private static int lastItemIndex = -1;
	private static Image[] images = new Image[8];
	/**
	 * Flag bits per slot: the low 10 bits give a y position in thousandths of the screen height,
	 * 0x7fc00 the draw mode (0 plain, 0x400 tiled, 0x800 selector), 0x80000 reserves top height,
	 * 0x100000 uses the thousandths y, 0x200000 centres vertically, 0x400000 centres horizontally,
	 * and 0x800000 draws the image in the background.
	 */
	private static int[] imageFlags = new int[8];
	private static int[] imageNameIndex = new int[8];
	/**
	 * A kept slot survives resetImages(false) during an ordinary menu switch; only
	 * resetImages(true) clears it.
	 */
	private static boolean[] imageKeep = new boolean[8];
	/**
	 * Height currently reserved at the top by anchored images; baseY already includes it, so
	 * changes move baseY by the difference.
	 */
	private static int topOffset = 0;
	/**
	 * The queue arrays below hold up to 10 deferred actions; queueIndex runs from 0 to
	 * queuedCount, handling one entry per tick.
	 */
	private static int queuedCount = 0;
	private static boolean overlayVisible = false;
	private static boolean imageAnchored = false;
	private static String[] queueLabels;
	private static int[] queueTypes;
	private static int[] queueArgs;
	private static int queueHead = 0;
	private static int queueIndex = 0;
	/**
	 * Menu that tick enters once the queue has been fully worked through; -1 means stay.
	 */
	private static int queuedNextMenu = -1;
	/**
	 * Set on every real menu switch so that the next tick ignores bindings and timers, keeping one
	 * key press from acting on two screens.
	 */
	private static boolean skipFrame = true;
	public static boolean refreshing = false;
	public static int currentMenu = -1;
	private static int requestedMenu = -1;
	/**
	 * Return target chosen by opcode 0xF0000 and used by the language and sound commands.
	 */
	private static int backMenu = -1;
	/**
	 * Menu ids stored by opcode 0x110000 and entered by command 7 (by slot) and command 17 (slot
	 * 0).
	 */
	private static int[] actionTargets = new int[8];
	/**
	 * For each item, the index of its first line in lineTexts; the entry at itemCount marks the
	 * end, so an item's line count is the difference of consecutive entries.
	 */
	private static int[] itemLineStarts;
	private static String[] lineTexts;
	private static int scrollPos;
	private static int lineCount;
	private static int visibleLines;
	private static boolean canScrollDown = false;
	private static boolean canScrollUp = false;
	/**
	 * True once a settings record has been read or written; condition 10 tests it.
	 */
	private static boolean hasSaved = false;
	private static BitmapFont titleFont;
	private static BitmapFont subtitleFont;
	private static BitmapFont bodyFont;
	private static BitmapFont overlayFont;
	private static GameCanvas canvas;
	/**
	 * topPad, midPad and bottomPad are pixel gaps derived from percentages of font heights by
	 * opcode 0x180000; the positions below them are computed in computeLayout.
	 */
	private static int topPad;
	private static int midPad;
	private static int bottomPad;
	private static int centerX;
	private static int listHeight;
	private static int descriptionY;
	private static int scrollBase;
	private static int baseY;
	private static int bottomY;
	private static int listTop;
	private static int subtitleY;
	/**
	 * Slot of the image with draw mode 0x800, drawn beside the selected item; -1 draws a white box
	 * instead.
	 */
	private static int selectorImageIndex = -1;

	public static boolean stopRequested = false;
	private static int audioType = -1;
	private static int audioIndex;
	private static Player player = null;
	/**
	 * True only while a player started with a loop count other than 1 is active; isAudioPlaying
	 * reports only such players.
	 */
	private static boolean looping;
	// Cache for preloaded audio
	private static byte[][] audioData = null;
	private static ByteArrayInputStream[] audioStreams = null;

	public static void tick(int deltaTimeMs) {
		// On the first call only, canvas is bound and the defaults (first language, sound and
		// vibration off) are set before loadProgress, so stored settings override them.
		if (canvas == null) {
			canvas = MIDletBase.canvas;
			GameCanvas.languageFile = GameCanvas.LANGUAGES[0];
			GameCanvas.soundEnabled = false;
			GameCanvas.vibrationEnabled = false;
			// Try to load settings from RecordStore
			hasSaved = loadProgress(false);
		}
		// Menus.bin holds a short menu count and then, for each menu, a short length followed by
		// that many ints; a read failure is swallowed and setMenu(0) still runs.
		if (currentMenu == -1) {
			try {
				InputStream asset = canvas.getClass().getResourceAsStream("Menus.bin");
				DataInputStream reader = new DataInputStream(asset);
				int count = reader.readShort();
				menuData = new int[count][];
				for (int i = 0; i < count; i++) {
					menuData[i] = new int[reader.readShort()];
					for (int j = 0; j < menuData[i].length; j++) {
						menuData[i][j] = reader.readInt();
					}
				}
				reader.close();
			} catch (Throwable e) {
			}
			setMenu(0);
		}
		if (redrawEveryTick) {
			requestRedraw();
		}
		// The code treats bit value 2 as a new press, 4 as a release and 1 as still held; masking
		// the shared array down to bit 1 means each press or release event reaches only one tick.
		byte[] keyStates = new byte[20];
		for (int i = 0; i < 20; i++) {
			keyStates[i] = GameCanvas.keyStates[i];
			GameCanvas.keyStates[i] &= 1;
		}
		// Key 19 toggles the overlay while actions are queued, but cannot open it while the first
		// queued action is a type 2 load.
		if ((keyStates[19] & 2) != 0 && queuedCount != 0 && (queueTypes[0] != 2 || overlayVisible)) {
			overlayVisible = !overlayVisible;
		}
		// While the overlay is shown, key 12 closes it, and bindings, timers and the load queue
		// all wait.
		if (overlayVisible) {
			if ((keyStates[12] & 2) != 0) {
				overlayVisible = false;
			}
			return;
		}
		// A binding fires on the press edge, or on every held frame when it repeats; its release
		// command, if nonzero, fires on release. A command that switches menus sets skipFrame,
		// which ends this loop.
		for (int i = 0; i < bindingCount && !skipFrame; i++) {
			if ((keyStates[bindingKeys[i]] & 3) != 0 && (bindingRepeats[i] || (keyStates[bindingKeys[i]] & 2) != 0)) {
				handleCommand(bindingKeys[i], bindingCommands[i], bindingArgs[i]);
			}
			if ((keyStates[bindingKeys[i]] & 4) != 0 && bindingReleaseCommands[i] != 0) {
				handleCommand(bindingKeys[i], bindingReleaseCommands[i], bindingReleaseArgs[i]);
			}
		}
		for (int i = 0; i < triggerCount && !skipFrame; i++) {
			// Example: with an interval of 3000 and 50 ms ticks, the timer reaches 0 after 60
			// ticks and fires on the 61st at -50; a repeating trigger then restarts at the full
			// interval.
			triggerTimers[i] -= deltaTimeMs;
			if (triggerTimers[i] < 0) {
				handleCommand(-1, triggerCommands[i], triggerArgs[i]);
				if (skipFrame || !triggerRepeat[i]) {
					continue;
				}
				triggerTimers[i] = triggerIntervals[i];
			}
		}
		// The entry at queueIndex is run, then the index advances; with 2 entries, ticks 1 and 2
		// run them and redraw, and on tick 3 the index passes the count, so the queue is cleared
		// and queuedNextMenu is entered.
		if (queuedCount != 0) {
			int currentIdx = queueIndex >= 0 ? queueIndex : 0;
			if (queueIndex < queuedCount) {
				try {
					switch (queueTypes[currentIdx]) {
						case 2:
							switch (queueArgs[currentIdx]) {
								// Argument 0 reloads the text table into a fresh array of 118
								// messages; argument 1 loads the large font and makes it every
								// font GameCanvas and the canvas HUD use.
								case 0:
									GameCanvas.messages = new String[118];
									try {
										GameCanvas.loadTextLines();
									} catch (Exception ex) {
									}
									break;
								case 1:
									try {
										GameCanvas.menuFont = (GameCanvas.font = GameCanvas.loadFont("/largefont.png", "/largefont.bin", "/largefont.prop", null, false, false));
										GameCanvas.gameFont = GameCanvas.font;
										GameCanvas.overlayFont = GameCanvas.font;
										canvas.hud = GameCanvas.font;
									} catch (Exception ex) {
									}
									break;
							}
							break;
						case 3:
							// A loaded image with mode 0x800 becomes the selector. An anchored
							// image reserves its height, or with vertical centring its bottom
							// edge: height 40 on a 320 screen gives (320 + 40) >> 1 = 180.
							int idx = queueArgs[currentIdx];
							images[idx] = GameCanvas.loadImage(imageNames[imageNameIndex[idx]]);
							int heightOffset = 0;
							int type = imageFlags[idx];
							if ((type & 0x7fc00) == 0x800) {
								selectorImageIndex = idx;
							}
							if ((type & 0x80000) != 0) {
								heightOffset = images[idx].getHeight();
								if ((type & 0x200000) != 0 && (type & 0x80000) != 0) {
									heightOffset = (screenHeight + heightOffset) >> 1;
								}
							}
							// Only growth moves the layout: baseY shifts down by the extra height,
							// and topOffset records the new reserve.
							if (heightOffset > topOffset) {
								setBaseY(baseY + (heightOffset - topOffset));
								topOffset = heightOffset;
							}
							break;
						case 1:
							GameCanvas.prepareScreen(queueArgs[currentIdx]);
							break;
					}
				} catch (Throwable e) {
				}
			}
			if (++queueIndex > queuedCount) {
				queuedCount = 0;
				imageAnchored = false;
				if (queuedNextMenu != -1) {
					setMenu(queuedNextMenu);
				}
			} else {
				// Each intermediate step re-runs the menu's refresh section, so texts built from
				// queue progress (template source 3, condition 2) stay current.
				requestRedraw();
			}
		} else {
			imageAnchored = false;
		}
		skipFrame = false;
	}

	public static void paint(Graphics g) {
		try {
			// While an anchored image is pending, or the overlay is open, only the background is
			// drawn; the overlay adds message 71 at the bottom left.
			if (imageAnchored || overlayVisible) {
				drawBackground(g);
				if (overlayVisible) {
					int y = screenHeight - (overlayFont.getLineHeight() + 2);
					overlayFont.drawString(g, GameCanvas.messages[71], 2, y, false);
				}
				return;
			}
			// Screen type 0 is the menu layout drawn here; type 1 hands drawing to
			// GameCanvas.drawScreen.
			switch (screenType) {
				case 0:
					drawBackground(g);
					g.setClip(0, 0, screenWidth, screenHeight);
					int y;
					int idx;
					// Description lines are centred from descriptionY with a pitch of font height
					// plus 4 pixels, the same spacing that descriptionHeight assumes.
					if (descriptionLines != null && titleFont != null) {
						y = descriptionY;
						for (idx = 0; idx < descriptionLines.length; idx++) {
							int x = titleFont.stringWidth(descriptionLines[idx]);
							titleFont.drawString(g, descriptionLines[idx], screenWidth - x >> 1, y, false);
							y += titleFont.getLineHeight() + 4;
						}
					}
					if (subtitleLines != null && showSubtitle) {
						y = subtitleY;
						for (idx = 0; idx < subtitleLines.length; idx++) {
							int x;
							if (subtitleCentered) {
								x = subtitleFont.stringWidth(subtitleLines[idx]);
								subtitleFont.drawString(g, subtitleLines[idx], screenWidth - x >> 1, y, false);
							} else {
								subtitleFont.drawString(g, subtitleLines[idx], 8, y, false);
							}
							y += subtitleFont.getLineHeight() + 4;
						}
					}
					y = listTop;
					int boxHeight;
					int selFirstLine;
					int selLineCount;
					// Plain-text mode draws from scrollPos and stops before any line whose bottom
					// would pass bottomY.
					if (menuLines != null) {
						for (idx = scrollPos; idx < lineCount; idx++) {
							int x;
							if (menuCentered) {
								x = bodyFont.stringWidth(menuLines[idx]);
								bodyFont.drawString(g, menuLines[idx], centerX - (x >> 1), y, false);
							} else {
								bodyFont.drawString(g, menuLines[idx], 8, y, false);
							}
							y += bodyFont.getLineHeight() + 4;
							if (y + bodyFont.getLineHeight() > bottomY) {
								break;
							}
						}
					} else if (itemCount != 0) {
						// The selected item covers lineTexts from its start up to the next item's
						// start, and those lines are drawn highlighted.
						selFirstLine = itemLineStarts[selectedItem];
						selLineCount = itemLineStarts[selectedItem + 1] - selFirstLine;
						for (idx = scrollPos; idx < lineCount; idx++) {
							int x = bodyFont.stringWidth(lineTexts[idx]);
							if (idx == selFirstLine) {
								// With a line height of 12, a two-line item gives a box 2 * 16 - 4
								// = 28 pixels high.
								boxHeight = selLineCount * (bodyFont.getLineHeight() + 4) - 4;
								if (selectorImageIndex != -1) {
									// The selector is drawn just left of the first selected line
									// and, mirrored (transform 2), just right of it.
									g.drawImage(images[selectorImageIndex], centerX - (x >> 1) - images[selectorImageIndex].getWidth() - 1, y, Graphics.TOP | Graphics.LEFT);
									g.drawRegion(images[selectorImageIndex], 0, 0, images[selectorImageIndex].getWidth(), images[selectorImageIndex].getHeight(), 2, centerX + (x >> 1) + 1, y, Graphics.TOP | Graphics.LEFT);
								} else {
									g.setClip(0, 0, screenWidth, screenHeight);
									g.setColor(0xFFFFFF);
									g.drawRect(2, y - 4, screenWidth - 20, boxHeight);
								}
							}
							boolean isSelected = idx >= selFirstLine && idx < selFirstLine + selLineCount;
							bodyFont.drawString(g, lineTexts[idx], centerX - (x >> 1), y, isSelected);
							y += bodyFont.getLineHeight() + 4;
							if (y + bodyFont.getLineHeight() > bottomY) {
								break;
							}
						}
					}
					// Scroll markers are 8-pixel chevrons at the right edge, pointing up at
					// listTop and down at listTop + listHeight.
					if (canScrollUp) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0xFFFFFF);
						g.drawLine(screenWidth - 2 - 8, listTop + 8, screenWidth - 2 - 4, listTop);
						g.drawLine(screenWidth - 2, listTop + 8, screenWidth - 2 - 4, listTop);
					}
					if (canScrollDown) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0xFFFFFF);
						g.drawLine(screenWidth - 2 - 8, listTop + listHeight - 8, screenWidth - 2 - 4, listTop + listHeight);
						g.drawLine(screenWidth - 2, listTop + listHeight - 8, screenWidth - 2 - 4, listTop + listHeight);
					}
					break;
				case 1:
					GameCanvas.drawScreen(g);
					break;
			}
			// Soft key labels appear only when a binding to key 12 or 13 exists; a label of -1
			// draws nothing, key 12 goes at x = 2 and key 13 is right-aligned at screenWidth - 2.
			if (!hasSoftKeyLabels) {
				return;
			}
			if (bodyFont != null) {
				int x = screenWidth - 2;
				int y = screenHeight - (overlayFont.getLineHeight() + 2);
				if (bindingCount > 0) {
					for (int idx = 0; idx < bindingCount; idx++) {
						int id = bindingLabels[idx];
						if (id != -1) {
							int w;
							if (bindingKeys[idx] == 12) {
								overlayFont.drawString(g, GameCanvas.messages[id], 2, y, false);
							} else if (bindingKeys[idx] == 13) {
								w = overlayFont.stringWidth(GameCanvas.messages[id]);
								overlayFont.drawString(g, GameCanvas.messages[id], x - w, y, false);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Matches languageFile by reference against LANGUAGES and falls back to index 0 when nothing
	 * matches.
	 */
	private static int currentLanguageIndex() {
		int idx;
		for (idx = 0; idx < GameCanvas.LANGUAGES.length; idx++) {
			if (GameCanvas.languageFile == GameCanvas.LANGUAGES[idx]) {
				break;
			}
		}
		if (idx >= GameCanvas.LANGUAGES.length) {
			idx = 0;
		}
		return idx;
	}

	/**
	 * Shifts ASCII a to z and the Latin-1 range 224 to 254 down by 32; every other char is
	 * returned as is.
	 */
	private static char toUpperChar(char c) {
		if (c > 96 && c < 123) {
			return (char) (c - 32);
		}
		if (c > 223 && c < 255) {
			return (char) (c - 32);
		}
		return c;
	}

	/**
	 * Replaces each backslash-u sequence with four hex digits by that char, upper-cased when
	 * asked; a backslash not followed by u, or too near the end, is copied as is. Digits that are
	 * not hex make parseInt throw.
	 */
	private static String unescapeUnicode(String input, boolean toUpper) {
		char c;
		String hex;
		int i = 0;
		int len = input.length();
		StringBuffer result = new StringBuffer();
		while (i < len) {
			c = input.charAt(i);
			if (toUpper) {
				c = toUpperChar(c);
			}
			if (c == '\\' && i + 6 <= len && input.charAt(i + 1) == 'u') {
				hex = input.substring(i + 2, i + 6);
				c = (char) Integer.parseInt(hex, 16);
				if (toUpper) {
					c = toUpperChar(c);
				}
				result.append(c);
				i += 6;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}

	/**
	 * demoMode is true when the demo property contains "demo"; if reading the property throws, the
	 * previous value is kept and returned.
	 */
	private static boolean checkDemoBuild() {
		try {
			String demoProp = ((MIDlet) GameCanvas.midlet).getAppProperty("C2M-Demo");
			if (demoProp != null && demoProp.indexOf("demo") != -1) {
				demoMode = true;
			} else {
				demoMode = false;
			}
		} catch (Throwable ex) {
		}
		return demoMode;
	}

	/**
	 * On a 240-wide screen, centerX = 10 + (220 >> 1) = 120. The list area shrinks by the
	 * description, a soft-key row and any subtitle. The result is the number of whole body lines
	 * that fit: listHeight 200 with line height 16 gives 200 / 20 = 10.
	 */
	private static int computeLayout() {
		centerX = 10 + (screenWidth - 20 >> 1);
		listHeight = (screenHeight - 4) - baseY - topPad - midPad - bottomPad;
		descriptionY = baseY + topPad;
		bottomY = screenHeight - 2;
		listTop = baseY + topPad + midPad + bottomPad;
		if (descriptionLines != null) {
			listHeight -= descriptionHeight() + 6;
			listTop += descriptionHeight() + 6;
		}
		if (hasSoftKeyLabels) {
			listHeight -= overlayFont.getLineHeight() + 2;
			bottomY -= overlayFont.getLineHeight() + 2;
		}
		subtitleY = listTop + topPad + midPad;
		if (subtitleLines != null) {
			// Alignment 0 puts the subtitle at the list top, 1 centres it in the list area and 2
			// rests it on bottomY; the list then starts 6 pixels below it and runs to bottomY.
			switch (subtitleAlign) {
				case 0:
					subtitleY = listTop;
					break;
				case 1:
					subtitleY = listTop + (listHeight - subtitleHeight() >> 1);
					break;
				case 2:
					subtitleY = bottomY - subtitleHeight();
					break;
			}
			listTop = subtitleY + subtitleHeight() + 6;
			listHeight = bottomY - listTop;
		}
		return listHeight / (bodyFont.getLineHeight() + 4);
	}

	/**
	 * n lines at a pitch of height plus 4, less the trailing gap: three 12-pixel lines give 44.
	 */
	private static int descriptionHeight() {
		return (titleFont.getLineHeight() + 4) * descriptionLines.length - 4;
	}

	private static int subtitleHeight() {
		return (subtitleFont.getLineHeight() + 4) * subtitleLines.length - 4;
	}

	/**
	 * Fills the background colour, then draws each loaded slot with bit 0x800000 set. A
	 * thousandths y of 250 on a 320 screen gives y = 80. Tiled mode ignores the anchor and covers
	 * the screen, and selector images are drawn only by paint.
	 */
	private static void drawBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int idx = 0; idx < 8; idx++) {
			int type;
			if (images[idx] == null || ((type = imageFlags[idx]) & 0x800000) == 0) {
				continue;
			}
			int x = 0;
			int y = 0;
			int anchor = 0;
			if ((type & 0x400000) != 0) {
				x = screenWidth >> 1;
				anchor = Graphics.HCENTER;
			} else {
				anchor = Graphics.LEFT;
			}
			if ((type & 0x100000) != 0) {
				y = screenHeight * (type & 0x3ff) / 1000;
				anchor |= Graphics.TOP;
			} else if ((type & 0x200000) != 0) {
				y = screenHeight >> 1;
				anchor |= Graphics.VCENTER;
			} else {
				anchor |= Graphics.TOP;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			switch (type & 0x7fc00) {
				case 0:
					g.drawImage(images[idx], x, y, anchor);
					break;
				case 0x400:
					// Tile the image over the whole screen
					int iw = images[idx].getWidth();
					int ih = images[idx].getHeight();
					for (y = 0; y < screenHeight; y += ih) {
						for (x = 0; x < screenWidth; x += iw) {
							g.drawImage(images[idx], x, y, Graphics.TOP | Graphics.LEFT);
						}
					}
					break;
			}
		}
	}

	/**
	 * Re-runs the current menu with refreshing set, so only the instructions after its first
	 * end-of-section opcode take effect.
	 */
	private static void requestRedraw() {
		refreshing = true;
		setMenu(currentMenu);
	}

	public final static int getCurrentMenu() {
		return currentMenu;
	}

	public static void setMenu(int menuId) {
		// Only a real switch does this: input is skipped on the next tick, any pending queued jump
		// is cancelled, GameCanvas timers resume for the old menu and pause for the new one, and
		// non-kept images are dropped.
		if (!refreshing) {
			skipFrame = true;
			queuedNextMenu = -1;
			GameCanvas.resumeTimers(currentMenu);
			GameCanvas.pauseTimers(menuId);

			resetImages(false);
		}
		requestedMenu = menuId;
		int i = 0;
		if (requestedMenu != -1) {
			// Entering a different id clears refreshing, so the new menu's program runs in full.
			if (currentMenu != requestedMenu) {
				refreshing = false;
			}
			currentMenu = requestedMenu;
			int[] definition = menuData[requestedMenu];
			int endIndex = definition.length;
			// In refresh mode execution starts off, so everything up to the first opcode 0 (reset,
			// items, bindings) is stepped over and only the later instructions run again.
			boolean executing = !refreshing;
			// 2 skips the next command, 1 re-enables execution after it
			int skipState = 0;
			boolean active = true;
			try {
				while (i < endIndex && active) {
					// High half is the opcode (kept in place, so 0x30005 gives opcode 0x30000 and
					// operand 5); operands and any following words depend on the opcode. Skipped
					// instructions still advance i by the same count to stay aligned.
					int rawCommand = definition[i++];
					int operand = rawCommand & 0xFFFF;
					int opcode = rawCommand ^ operand;
					switch (opcode) {
						// Opcode 0 ends a section: it wraps the items or text into lineTexts,
						// recomputes visibleLines and the scroll markers, turns execution on and
						// cancels a pending skip.
						case 0:
							if (bodyFont != null) {
								if (itemCount > 0) {
									layoutItemLines();
								} else if (menuLines != null) {
									lineCount = (lineTexts = menuLines).length;
								}
								visibleLines = computeLayout();
							}
							updateScrollFlags();
							executing = true;
							skipState = 0;
							break;
						// Reset: operand bit 15 sets per-tick redraw and the low bits choose
						// fonts. The two following words are the background colour and an ignored
						// value. Arrays are reused once allocated (8 args, 50 items, 32 bindings,
						// 2 triggers, 10 queue entries).
						case 0x10000: {
							// Reset the screen state
							if (executing) {
								boolean everyTick = (operand & 0x8000) != 0;
								int fontSet = operand & 0x7fff;
								int bgColor = definition[i++];
								// The second value is not used
								i++;
								titleFont = null;
								subtitleFont = null;
								bodyFont = null;
								canvas = MIDletBase.canvas;
								redrawEveryTick = false;
								backgroundColor = 0;
								screenType = 0;
								if (templateArgs == null) {
									templateArgs = new String[8];
								} else {
									for (int idx = 0; idx < templateArgs.length; idx++) {
										templateArgs[idx] = null;
									}
								}
								templateArgCount = 0;
								if (descriptionLines != null) {
									for (int idx = 0; idx < descriptionLines.length; idx++) {
										descriptionLines[idx] = null;
									}
									descriptionLines = null;
								}
								if (subtitleLines != null) {
									for (int idx = 0; idx < subtitleLines.length; idx++) {
										subtitleLines[idx] = null;
									}
									subtitleLines = null;
								}
								subtitleCentered = true;
								subtitleAlign = 0;
								showSubtitle = true;
								if (itemTexts == null) {
									itemTexts = new String[50];
									itemValues = new int[50];
									itemExtras = new int[50];
									itemLineStarts = new int[51];
								} else {
									for (int idx = 0; idx < 50; idx++) {
										itemTexts[idx] = null;
										itemValues[idx] = -1;
										itemExtras[idx] = -1;
									}
								}
								itemCount = 0;
								selectedItem = 0;
								if (menuLines != null) {
									for (int idx = 0; idx < menuLines.length; idx++) {
										menuLines[idx] = null;
									}
									menuLines = null;
								}
								menuCentered = false;
								if (bindingKeys == null) {
									bindingKeys = new short[32];
									bindingRepeats = new boolean[32];
									bindingCommands = new short[32];
									bindingArgs = new short[32];
									bindingLabels = new int[32];
									bindingReleaseCommands = new short[32];
									bindingReleaseArgs = new short[32];
								} else {
									for (int idx = 0; idx < 32; idx++) {
										bindingKeys[idx] = -1;
										bindingCommands[idx] = 0;
										bindingArgs[idx] = -1;
										bindingLabels[idx] = -1;
										bindingRepeats[idx] = false;
										bindingReleaseCommands[idx] = 0;
										bindingReleaseArgs[idx] = -1;
									}
								}
								bindingCount = 0;
								hasSoftKeyLabels = false;
								if (triggerIntervals == null) {
									triggerTimers = new int[2];
									triggerIntervals = new int[2];
									triggerCommands = new short[2];
									triggerArgs = new short[2];
									triggerRepeat = new boolean[2];
								}
								for (int idx = 0; idx < 2; idx++) {
									triggerTimers[idx] = -1;
									triggerIntervals[idx] = -1;
									triggerCommands[idx] = -1;
									triggerArgs[idx] = -1;
									triggerRepeat[idx] = false;
								}
								triggerCount = 0;
								if (queueLabels == null) {
									queueLabels = new String[10];
									queueTypes = new int[10];
									queueArgs = new int[10];
								} else if (queuedCount != 0) {
									for (int idx = 0; idx < queuedCount; idx++) {
										queueLabels[idx] = null;
										queueTypes[idx] = -1;
										queueArgs[idx] = -1;
									}
								}
								queuedCount = 0;
								queueIndex = 0;
								queueHead = 0;
								queuedNextMenu = -1;
								scrollPos = 0;
								lineCount = 0;
								screenWidth = GameCanvas.getScreenWidth();
								screenHeight = GameCanvas.getScreenHeight();
								topPad = 0;
								midPad = 0;
								bottomPad = 10;
								// Font set 1 uses the overlay font for all text, set 2 only for
								// title and subtitle, and any other value uses the main font
								// throughout; soft-key labels always use the main font.
								switch (fontSet) {
									case 1:
										titleFont = GameCanvas.overlayFont;
										subtitleFont = GameCanvas.overlayFont;
										bodyFont = GameCanvas.overlayFont;
										overlayFont = GameCanvas.font;
										break;
									case 2:
										titleFont = GameCanvas.overlayFont;
										subtitleFont = GameCanvas.overlayFont;
										bodyFont = GameCanvas.font;
										overlayFont = GameCanvas.font;
										break;
									default:
										titleFont = GameCanvas.font;
										subtitleFont = GameCanvas.font;
										bodyFont = GameCanvas.font;
										overlayFont = GameCanvas.font;
										break;
								}
								// baseY starts below whatever height the images surviving the
								// switch still reserve.
								baseY = topOffset;
								scrollBase = 0;
								backgroundColor = bgColor;
								redrawEveryTick = everyTick;
							} else {
								i += 2;
							}
							break;
						}
						// Three words: message index (-1 for no label), type in the high half with
						// value in the low half, and the menu to enter once the queue empties.
						case 0x20000: {
							if (executing) {
								int strIdx = definition[i++];
								int packedValues = definition[i++];
								int value = packedValues & 0xFFFF;
								int nextMenu = definition[i++];
								int type = packedValues >> 16;
								if (GameCanvas.messages != null && strIdx != -1) {
									queueAction(GameCanvas.messages[strIdx], type, value, nextMenu);
								} else {
									queueAction(null, type, value, nextMenu);
								}
							} else {
								i += 3;
							}
							break;
						}
						case 0x30000: { // Load image
							if (executing) {
								// Operand low 15 bits give the image name and bit 15 keeps it
								// across switches; the next word has the slot in its top byte and
								// the flags in the low 24 bits.
								int imageIndex = operand & 0x7fff;
								int imageFlag = definition[i++];
								int flags = imageFlag & 0xFFFFFF;
								int slot = imageFlag >> 24;
								boolean keep = (operand ^ imageIndex) != 0;
								if (slot >= 0 && slot < 8) {
									imageFlags[slot] = flags;
									if ((flags & 0x80000) != 0) {
										imageAnchored = true;
									}
									imageKeep[slot] = keep;
									// A load is queued only when the slot's name changes, so
									// refreshes and kept images are not reloaded.
									if (imageNameIndex[slot] != imageIndex) {
										imageNameIndex[slot] = imageIndex;
										images[slot] = null;
										queueAction(null, 3, slot, -1);
									}
								}
							} else {
								i++;
							}
							break;
						}
						case 0x40000:
							if (executing) {
								layoutDescription(GameCanvas.messages[definition[i++]], templateArgs);
							} else {
								i++;
							}
							break;
						// The high half of the packed word is the command the item runs when
						// chosen through command 3, and the low half is that command's argument.
						case 0x50000: {
							if (executing) {
								int strIdx = definition[i++];
								int packedValues = definition[i++];
								int extra = packedValues & 0xFFFF;
								lastItemIndex = appendItem(GameCanvas.messages[strIdx], packedValues >> 16, extra, templateArgs);
							} else {
								i += 2;
							}
							break;
						}
						case 0x60000: {
							if (executing) {
								int packed = definition[i++];
								int arg = packed & 0xFFFF;
								// Operand low 15 bits give the key and bit 15 makes it repeat; the
								// packed word holds the command and argument, with no label.
								setKeyBinding(operand & 0x7fff, packed >> 16, arg, -1, (operand & 0x8000) != 0, 0, 0);
							} else {
								i++;
							}
							break;
						}
						case 0x70000: {
							if (executing) {
								int interval = definition[i++];
								int packed = definition[i++];
								int arg = packed & 0xFFFF;
								// Operand bit 0 makes the timer repeat; bit 1 forces a new trigger
								// instead of reusing one with the same command, argument and
								// interval.
								findOrAddTrigger(interval, packed >> 16, arg, (operand & 1) != 0, (operand & 2) == 0);
							} else {
								i += 2;
							}
							break;
						}
						case 0x80000:
						case 0x90000: {
							if (executing) {
								// Low 15 bits select the subtitle alignment used by computeLayout,
								// and bit 15 centres each line.
								int align = operand & 0x7fff;
								int centered = operand ^ align;
								String str = GameCanvas.messages[definition[i++]];
								subtitleLines = subtitleFont.wrapText(expandTemplate(str, templateArgs), screenWidth - 20);
								subtitleCentered = centered != 0;
								subtitleAlign = align;
							} else {
								i++;
							}
							break;
						}
						case 0xA0000:
							if (executing) {
								fillTemplateArgs(operand);
							}
							break;
						case 0xB0000: {
							if (executing) {
								int strIdx = definition[i++];
								if (strIdx != 47) {
									// Wraps a message as scrolling plain text, centred when the
									// operand is 1.
									layoutMenuLines(GameCanvas.messages[strIdx], templateArgs, operand == 1);
								} else {
									String str = new StringBuffer().append((String) null).append("\n[0]").toString();
									layoutMenuLines(str, templateArgs, operand == 1);
								}
							} else {
								i++;
							}
							break;
						}
						case 0xC0000:
							if (executing) {
								screenType = operand;
							}
							break;
						case 0xD0000: {
							if (executing) {
								int packed = definition[i++];
								int arg = packed & 0xFFFF;
								// Like 0x60000, with an extra word giving the message index drawn
								// as the key's label.
								setKeyBinding(operand & 0x7fff, packed >> 16, arg, definition[i++], (operand & 0x8000) != 0, 0, 0);
							} else {
								i += 2;
							}
							break;
						}
						case 0xE0000: {
							// A conditional item; when the condition fails, lastItemIndex becomes
							// -1 so that a following 0x140000 records no item.
							if (executing && checkCondition(operand)) {
								int strIdx = definition[i++];
								int packedValues = definition[i++];
								int extra = packedValues & 0xFFFF;
								int value = packedValues >> 16;
								if (operand != 5) {
									lastItemIndex = appendItem(GameCanvas.messages[strIdx], value, extra, templateArgs);
									break;
								}
								// Condition 5 items may take their label from the application properties
								String key = new StringBuffer().append("C2M-Label-").append(GameCanvas.LANGUAGES[currentLanguageIndex()]).toString();
								String label = ((MIDlet) GameCanvas.midlet).getAppProperty(key);
								String str = label != null && label.length() != 0 ? (label.indexOf("") >= 0 ? unescapeUnicode(label, true) : label) : null;
								if (str == null) {
									str = GameCanvas.messages[strIdx];
								}
								lastItemIndex = appendItem(str, value, extra, templateArgs);
								break;
							}
							if (executing) {
								lastItemIndex = -1;
							}
							i += 2;
							break;
						}
						case 0xF0000: {
							if (executing) {
								int targetMenu;
								// A target of -2 keeps the current backMenu, so a menu can choose
								// a return target only in some cases.
								if ((targetMenu = definition[i++]) == -2) {
									targetMenu = backMenu;
								}
								int fallbackMenu;
								if ((fallbackMenu = definition[i++]) == -2) {
									fallbackMenu = backMenu;
								}
								backMenu = checkCondition(operand) ? targetMenu : fallbackMenu;
							} else {
								i += 2;
							}
							break;
						}
						case 0x100000: {
							if (executing && checkCondition(operand)) {
								int data = definition[i++];
								int arg = data & 0xFFFF;
								int command = data >> 16;
								// When the command enters another menu, the nested setMenu has
								// already interpreted it, so this loop stops.
								int menuBefore = currentMenu;
								handleCommand(-1, command, arg);
								if (menuBefore != currentMenu) {
									active = false;
								}
							} else {
								i++;
							}
							break;
						}
						case 0x110000: {
							if (executing) {
								int target = definition[i++];
								if (operand < actionTargets.length) {
									actionTargets[operand] = target;
								}
							} else {
								i++;
							}
							break;
						}
						case 0x120000: {
							if (executing) {
								int packed = definition[i++];
								int arg = packed & 0xFFFF;
								int packedValues = definition[i++];
								int releaseArg = packedValues & 0xFFFF;
								// Like 0x60000, with a second packed word giving the command and
								// argument run on key release.
								setKeyBinding(operand & 0x7fff, packed >> 16, arg, -1, (operand & 0x8000) != 0, packedValues >> 16, releaseArg);
							} else {
								i += 2;
							}
							break;
						}
						case 0x130000:
							if (executing) {
								resetImages(true);
							}
							break;
						case 0x140000:
							// Records the item added just before, or -1 after a failed conditional
							// item, in slots 0 to 7.
							if (executing && operand >= 0 && operand < 8) {
								itemSlots[operand] = lastItemIndex;
							}
							break;
						// Rewrites a recorded item's text, command and argument, then rewraps all
						// items; an empty slot leaves the list unchanged.
						case 0x150000: {
							if (executing) {
								int strIdx = definition[i++];
								int packedValues = definition[i++];
								int extra = packedValues & 0xFFFF;
								int value = packedValues >> 16;
								if (itemSlots[operand] != -1) {
									int targetItem = itemSlots[operand];
									String text = GameCanvas.messages[strIdx];
									itemTexts[targetItem] = expandTemplate(text, templateArgs);
									itemValues[targetItem] = value;
									itemExtras[targetItem] = extra;
									layoutItemLines();
								}
							} else {
								i += 2;
							}
							break;
						}
						case 0x160000:
							// When the condition holds, the next instruction is stepped over:
							// skipState 2 turns execution off for one instruction, and skipState 1
							// turns it back on after that instruction.
							if (executing && checkCondition(operand)) {
								skipState = 2;
							}
							break;
						case 0x170000:
							break;
						case 0x180000: {
							if (executing) {
								// Values are percentages of font heights: an operand of 50 with a
								// 16-pixel title font gives topPad = 8.
								topPad = operand;
								int packed = definition[i++];
								midPad = packed >> 16;
								bottomPad = packed & 0xFFFF;
								topPad = titleFont.getLineHeight() * topPad / 100;
								midPad = subtitleFont.getLineHeight() * midPad / 100;
								bottomPad = bodyFont.getLineHeight() * bottomPad / 100;
							} else {
								i++;
							}
							break;
						}
						case 0x190000: {
							if (executing && checkCondition(operand)) {
								// Conditional binding: the first word's high half is the key, the
								// packed word holds the command and argument, and the third word
								// is the label.
								int type = definition[i++] >> 16;
								int packed = definition[i++];
								setKeyBinding(type, packed >> 16, packed & 0xFFFF, definition[i++], false, 0, 0);
							} else {
								i += 3;
							}
							break;
						}
						default:
							// GameCanvas.identityArg receives the unknown opcode and the position
							// and returns the position at which to continue.
							i = GameCanvas.identityArg(opcode, i);
							break;
					}
					if (skipState != 0) {
						if (skipState == 2) {
							executing = false;
							skipState = 1;
							continue;
						}
						executing = true;
						skipState = 0;
					}
				}
			} catch (Throwable ex) {
			}
		}
		refreshing = false;
	}

	/**
	 * Layout is recomputed only on a real change, and only once a body font exists.
	 */
	private static void setBaseY(int y) {
		if (y != baseY) {
			baseY = y;
			if (bodyFont != null) {
				visibleLines = computeLayout();
				updateScrollFlags();
			}
		}
	}

	private static void layoutDescription(String text, String[] args) {
		String expanded = expandTemplate(text, args);
		descriptionLines = titleFont.wrapText(expanded, screenWidth - 20);
	}

	// Replaces [n] with args[n]; [[ stands for [
	private static String expandTemplate(String text, String[] args) {
		StringBuffer buffer = new StringBuffer("");
		for (int idx = 0; idx < text.length(); idx++) {
			if (text.charAt(idx) != '[') {
				buffer.append(text.charAt(idx));
			} else if (idx + 1 == text.length() || text.charAt(idx + 1) == '[') {
				buffer.append(text.charAt(idx++));
			} else {
				int argIndex = 0;
				int startIdx = idx;
				boolean valid = true;
				for (++idx; text.charAt(idx) != ']' && valid; ++idx) {
					int num;
					if ((num = text.charAt(idx) - '0') >= 0 && num <= 9) {
						argIndex = argIndex * 10 + num;
					} else {
						valid = false;
						buffer.append(text.charAt(startIdx));
						idx = startIdx - 1;
					}
				}
				if (valid) {
					buffer.append(args[argIndex]);
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Stores the expanded text, command and argument at the next free item index and returns that
	 * index.
	 */
	private static int appendItem(String text, int value, int index, String[] args) {
		String expanded = expandTemplate(text, args);
		itemTexts[itemCount] = expanded;
		itemValues[itemCount] = value;
		itemExtras[itemCount] = index;
		return itemCount++;
	}

	private static void layoutMenuLines(String text, String[] args, boolean center) {
		String expanded = expandTemplate(text, args);
		menuLines = bodyFont.wrapText(expanded, screenWidth - 20);
		menuCentered = center;
	}

	/**
	 * Changes only the label of the first key 12 binding; nothing happens if none exists.
	 */
	private static void setLeftSoftKeyLabel(int keyIndex, int labelId) {
		int bindingIdx = -1;
		for (int idx = 0; idx < bindingCount && bindingIdx == -1; idx++) {
			if (bindingKeys[idx] == 12) {
				bindingIdx = idx;
			}
		}
		if (bindingIdx != -1) {
			bindingLabels[bindingIdx] = labelId;
		}
	}

	/**
	 * A key already bound is overwritten in place; a new key takes the next free slot up to 32,
	 * and beyond that the call does nothing. Binding key 12 or 13 turns on soft-key labels, which
	 * take one overlay line from the list.
	 */
	private static void setKeyBinding(int keyIndex, int command, int arg, int labelId, boolean repeating, int releaseCommand, int releaseArg) {
		int bindingIdx = -1;
		for (int idx = 0; idx < bindingCount && bindingIdx == -1; idx++) {
			if (bindingKeys[idx] == keyIndex) {
				bindingIdx = idx;
			}
		}
		if (bindingIdx == -1 && bindingCount < 32) {
			bindingIdx = bindingCount++;
		}
		if (bindingIdx >= 0) {
			if (keyIndex == 13 || keyIndex == 12) {
				hasSoftKeyLabels = true;
			}
			bindingKeys[bindingIdx] = (short) keyIndex;
			bindingCommands[bindingIdx] = (short) command;
			bindingArgs[bindingIdx] = (short) arg;
			bindingReleaseCommands[bindingIdx] = (short) releaseCommand;
			bindingReleaseArgs[bindingIdx] = (short) releaseArg;
			bindingLabels[bindingIdx] = labelId;
			bindingRepeats[bindingIdx] = repeating;
		}
	}

	/**
	 * Returns the matching or newly added trigger index, or -1 when no match exists and both slots
	 * are full; a reused trigger keeps its running timer.
	 */
	private static int findOrAddTrigger(int intervalMs, int command, int arg, boolean repeat, boolean checkExisting) {
		int triggerIdx = -1;
		if (checkExisting) {
			for (int idx = 0; idx < triggerCount; idx++) {
				if (triggerCommands[idx] == (short) command && triggerArgs[idx] == (short) arg && triggerIntervals[idx] == intervalMs) {
					triggerIdx = idx;
					break;
				}
			}
		}
		if (triggerIdx == -1 && triggerCount < 2) {
			triggerIdx = triggerCount;
			triggerIntervals[triggerCount] = intervalMs;
			triggerCommands[triggerCount] = (short) command;
			triggerArgs[triggerCount] = (short) arg;
			triggerRepeat[triggerCount] = repeat;
			triggerTimers[triggerCount++] = intervalMs;
		}
		return triggerIdx;
	}

	/**
	 * Slots not kept (or all slots, on a full reset) are cleared; surviving anchored images set
	 * the new top reserve, and baseY moves by the change, so a 40-pixel reserve that disappears
	 * lifts baseY by 40.
	 */
	private static void resetImages(boolean fullReset) {
		int requiredOffset = 0;
		int maxOffset = 0;
		selectorImageIndex = -1;
		for (int idx = 0; idx < 8; idx++) {
			int type;
			if (fullReset || !imageKeep[idx]) {
				imageKeep[idx] = false;
				images[idx] = null;
				imageNameIndex[idx] = -1;
				imageFlags[idx] = 0;
			}
			if (images[idx] != null) {
				type = imageFlags[idx];
				if ((type & 0x80000) != 0) {
					requiredOffset = images[idx].getHeight();
					if ((type & 0x200000) != 0 && (type & 0x80000) != 0) {
						requiredOffset = (screenHeight + requiredOffset) >> 1;
					}
				}
				if ((type & 0x7fc00) == 0x800) {
					selectorImageIndex = idx;
				}
				if (requiredOffset > maxOffset) {
					maxOffset = requiredOffset;
				}
			}
		}
		setBaseY(baseY - topOffset + maxOffset);
		topOffset = maxOffset;
	}

	/**
	 * A nextMenu of -1 leaves any earlier queued target in place.
	 */
	private static void queueAction(String text, int type, int value, int nextMenu) {
		queueLabels[queuedCount] = text;
		queueTypes[queuedCount] = type;
		queueArgs[queuedCount++] = value;
		if (nextMenu != -1) {
			queuedNextMenu = nextMenu;
		}
	}

	private static boolean checkCondition(int condition) {
		boolean result = false;
		// Bit 15 inverts the result of the condition in the lower bits.
		int invertFlag = condition & 32768;
		switch (condition ^= invertFlag) {
			case 0:
			case 1:
			case 4:
			case 7:
				result = true;
				break;
			case 2:
				if (queuedCount == 0) {
					result = true;
				}
				break;
			case 3:
				result = false;
				break;
			// In a demo build only condition 9 holds; otherwise the buy-setup and per-language URL
			// properties must both exist, then 5 needs "menu" in the setup value, and 6 and 9 need
			// "exit".
			case 5:
			case 6:
			case 9:
				try {
					if (checkDemoBuild()) {
						result = condition == 9;
						break;
					}
					int langIdx = currentLanguageIndex();
					String setup = ((MIDlet) GameCanvas.midlet).getAppProperty("C2M-BuySetup");
					String url = ((MIDlet) GameCanvas.midlet).getAppProperty("C2M-URL-" + GameCanvas.LANGUAGES[langIdx]);
					if (setup != null && url != null) {
						boolean validMenu = setup.indexOf("menu") != -1;
						boolean validExit = setup.indexOf("exit") != -1;
						if (condition == 5) {
							result = validMenu;
						} else if (condition == 6) {
							result = validExit;
						} else {
							result = validExit;
						}
					}
				} catch (Throwable ex) {
				}
				break;
			case 8:
				result = checkDemoBuild();
				break;
			case 10:
				if (hasSaved) {
					result = true;
				}
				break;
			default:
				result = GameCanvas.isConditionMet(condition);
				break;
		}
		if (invertFlag != 0) {
			result = !result;
		}
		return result;
	}

	/**
	 * Fills templateArgs for [n] placeholders from the source given by type; source 5 leaves the
	 * count at zero.
	 */
	private static void fillTemplateArgs(int type) {
		templateArgCount = 0;
		switch (type) {
			case 0:
				templateArgs[templateArgCount++] = GameCanvas.emptyText();
				break;
			case 1:
				templateArgs[templateArgCount++] = "" + (GameCanvas.soundEnabled ? GameCanvas.messages[43] : GameCanvas.messages[44]);
				// Whole seconds left on trigger 0: 1500 ms gives "1" and selects message 21, while
				// other values select message 22.
				templateArgs[templateArgCount++] = Integer.toString(triggerTimers[0] / 1000);
				if (triggerTimers[0] < 2000 && triggerTimers[0] >= 1000) {
					templateArgs[templateArgCount++] = GameCanvas.messages[21];
				} else {
					templateArgs[templateArgCount++] = GameCanvas.messages[22];
				}
				break;
			case 2:
				templateArgs[templateArgCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Name");
				templateArgs[templateArgCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Version");
				templateArgs[templateArgCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
				templateArgs[templateArgCount++] = GameCanvas.messages[69];
				templateArgs[templateArgCount++] = GameCanvas.messages[66];
				templateArgs[templateArgCount++] = GameCanvas.messages[67];
				templateArgs[templateArgCount++] = GameCanvas.messages[38];
				templateArgs[templateArgCount++] = GameCanvas.messages[65];
				break;
			case 3:
				// The label of the entry being loaded, clamped to the last entry once the index
				// has run past the end.
				int idx = queueIndex >= queuedCount ? queuedCount - 1 : queueIndex;
				templateArgs[templateArgCount++] = queueLabels[idx];
				break;
			case 4:
				templateArgs[templateArgCount++] = "" + (GameCanvas.vibrationEnabled ? GameCanvas.messages[43] : GameCanvas.messages[44]);
				int level = getSoundLevel();
				if (level == 0) {
					templateArgs[templateArgCount++] = GameCanvas.messages[44];
				} else {
					// Volume levels 1 to 5 show as percentages, so level 3 gives 60%; level 0
					// shows message 44.
					int percent = level * 100 / 5;
					templateArgs[templateArgCount++] = Integer.toString(percent) + "%";
				}
				int langIdx;
				for (langIdx = 0; langIdx < GameCanvas.LANGUAGES.length; langIdx++) {
					if (GameCanvas.languageFile == GameCanvas.LANGUAGES[langIdx]) {
						break;
					}
				}
				if (langIdx >= GameCanvas.LANGUAGES.length) {
					langIdx = 0;
				}
				templateArgs[templateArgCount++] = GameCanvas.messages[langIdx + 7];
				break;
			case 5:
				break;
		}
	}

	/**
	 * Item i starts at the line count of the wrapped text of items 0 to i - 1, each followed by a
	 * newline, so starts match the final wrap; the entry at itemCount is the total.
	 */
	private static void layoutItemLines() {
		StringBuffer buffer = new StringBuffer();
		if (itemCount > 0) {
			for (int idx = 0; idx <= itemCount; idx++) {
				String[] wrapped = bodyFont.wrapText(buffer.toString(), screenWidth - 20);
				if (!buffer.toString().equals("")) {
					itemLineStarts[idx] = wrapped.length;
				} else {
					itemLineStarts[idx] = 0;
				}
				if (idx < itemCount) {
					buffer.append(itemTexts[idx] + "\n");
				}
			}
			lineCount = (lineTexts = bodyFont.wrapText(buffer.toString(), screenWidth - 20)).length;
		}
	}

	public static void handleCommand(int keyIndex, int command, int arg) {
		try {
			switch (command) {
				case 0:
				case 18:
					return; // These commands do nothing
				case 1:
					selectPrevious();
					return;
				case 2:
					selectNext();
					return;
				case 3:
					// Runs the selected item's stored command with its stored argument, keeping
					// the original key.
					handleCommand(keyIndex, itemValues[selectedItem], itemExtras[selectedItem]);
					return;
				case 4:
					setMenu(arg);
					return;
				case 5:
					// With 12 lines and 5 visible, page down goes 0, 5, 10 and then stays, since
					// 15 is not below 12; page up clamps at 0.
					if (scrollPos + visibleLines < lineCount) {
						scrollPos += visibleLines;
					}
					updateScrollFlags();
					return;
				case 6:
					if ((scrollPos -= visibleLines) < 0) {
						scrollPos = 0;
					}
					updateScrollFlags();
					return;
				case 7:
					if (arg >= 0 && arg < actionTargets.length) {
						setMenu(actionTargets[arg]);
					}
					return;
				case 8:
					// The overlay opens only while actions are queued and all four fonts report
					// loaded; with an empty queue the canvas is notified instead.
					if (queuedCount != 0) {
						// Check if fonts are loaded before allowing overlay
						if (titleFont != null && subtitleFont != null && bodyFont != null && overlayFont != null && titleFont.isLoaded() && subtitleFont.isLoaded() && bodyFont.isLoaded() && overlayFont.isLoaded()) {
							overlayVisible = true;
						}
					} else {
						GameCanvas.onCanvasShown(currentMenu);
					}
					return;
				case 9:
					GameCanvas.exitGame();
					return;
				case 21:
					try {
						GameCanvas.updateState(arg);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				case 22:
					// Moves the selection and shows the new item's description, whose message
					// index is the item's argument; arg is added to it to pick the left soft-key
					// label.
					selectPrevious();
					int strIdx = itemExtras[selectedItem];
					setLeftSoftKeyLabel(12, arg + strIdx);
					layoutDescription(GameCanvas.messages[strIdx], templateArgs);
					return;
				case 23:
					selectNext();
					strIdx = itemExtras[selectedItem];
					setLeftSoftKeyLabel(12, arg + strIdx);
					layoutDescription(GameCanvas.messages[strIdx], templateArgs);
					return;
				case 30:
					GameCanvas.setState(arg);
					return;
				case 31:
					GameCanvas.unloadAll(true);
					return;
				case 32:
					playAudio(0, -1);
					return;
				case 34:
					GameCanvas.clearState();
					return;
				default:
					handleMenuCommand(keyIndex, command, arg);
					return;
			}
		} catch (Throwable ex) {
		}
	}

	private static void handleMenuCommand(int keyIndex, int command, int arg) {
		switch (command) {
			case 10:
				// Sets, reloads and saves an in-range language; any argument then returns to
				// backMenu.
				if (arg >= 0 && arg < GameCanvas.LANGUAGES.length) {
					GameCanvas.languageFile = GameCanvas.LANGUAGES[arg];
					handleMenuCommand(-1, 12, 0); // Reload strings
					saveProgress(false, false); // Save settings
				}
				setMenu(backMenu);
				return;
			case 11:
				int currentLang;
				for (currentLang = 0; currentLang < GameCanvas.LANGUAGES.length; currentLang++) {
					if (GameCanvas.languageFile == GameCanvas.LANGUAGES[currentLang]) {
						break;
					}
				}
				// If languageFile matched nothing, the index is already past the end, so it wraps
				// to 0 like the last language does.
				if (++currentLang >= GameCanvas.LANGUAGES.length) {
					currentLang = 0;
				}
				GameCanvas.languageFile = GameCanvas.LANGUAGES[currentLang];
				handleMenuCommand(-1, 12, 0); // Reload strings
				saveProgress(false, false); // Save settings
				setMenu(currentMenu);
				return;
			case 12:
				try {
					GameCanvas.loadTextLines();
				} catch (Exception ex) {
				}
				return;
			case 14:
			case 13:
				// Command 13 turns sound on at level 4 and 14 turns it off; both save and return
				// to backMenu.
				GameCanvas.soundEnabled = (command == 13);
				if (GameCanvas.soundEnabled) {
					GameCanvas.soundVolume = 4; // Default volume level
				}
				saveProgress(false, false); // Save settings
				setMenu(backMenu);
				return;
			case 15:
				// Re-applies the current sound state through 13 or 14, which saves it and returns
				// to backMenu.
				if (GameCanvas.soundEnabled) {
					handleMenuCommand(-1, 13, 0);
				} else {
					handleMenuCommand(-1, 14, 0);
				}
				return;
			case 16:
				showSubtitle = !showSubtitle;
				return;
			case 17:
				if (arg == 0) {
					// Argument 0 replays the last recorded track, looping endlessly if it is the
					// theme; anything else turns sound off. Both then enter menu slot 0.
					int newAudioIdx = audioIndex;
					int loops = 1;
					if (newAudioIdx == 0) {
						loops = -1;
					}
					playAudio(newAudioIdx, loops);
				} else {
					GameCanvas.soundEnabled = false;
				}
				setMenu(actionTargets[0]);
				return;
			case 19:
				int currentVolume = getSoundLevel();
				// The level steps 0 to 5 and wraps: 5 becomes 0, which turns sound off. On menu 24
				// the music is not restarted.
				if (++currentVolume > 5 || currentVolume < 0) {
					currentVolume = 0;
				}
				boolean startMusic = true;
				if (currentMenu == 24) {
					startMusic = false;
				}
				if (currentVolume > 0 && currentVolume <= 5) {
					GameCanvas.soundEnabled = true;
					GameCanvas.soundVolume = currentVolume;
				} else {
					GameCanvas.soundEnabled = false;
					GameCanvas.soundVolume = 0;
				}
				if (startMusic) {
					if (GameCanvas.soundEnabled) {
						// Restart the theme at the new volume
						stopAudio();
						playAudio(0, -1);
					} else {
						stopAudio();
					}
				}
				saveProgress(false, false); // Save settings
				return;
			case 20:
				GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
				saveProgress(false, false); // Save settings
				return;
			case 24:
				try {
					// Opens the per-language URL property through the platform, then exits.
					int langIdx2 = currentLanguageIndex();
					String url = ((MIDlet) GameCanvas.midlet).getAppProperty("C2M-URL-" + GameCanvas.LANGUAGES[langIdx2]);
					((MIDlet) GameCanvas.midlet).platformRequest(url);
					GameCanvas.exitGame();
				} catch (Exception ex) {
				}
				return;
			case 25:
				stopAudio();
				return;
			default:
				GameCanvas.dispatchKey(command, arg);
				return;
		}
	}

	private static void selectPrevious() {
		if (--selectedItem < 0) {
			selectedItem = itemCount - 1;
			// Wrapping to the last item scrolls so that the final line sits at the bottom: 12
			// lines with 5 visible give scrollPos 7, clamped at 0.
			if ((scrollPos = itemLineStarts[selectedItem] + (lineCount - itemLineStarts[selectedItem]) - visibleLines) < 0) {
				scrollPos = 0;
			}
		} else if (itemLineStarts[selectedItem] < scrollPos) {
			scrollPos = itemLineStarts[selectedItem];
		}
		updateScrollFlags();
	}

	private static void selectNext() {
		if (++selectedItem >= itemCount) {
			selectedItem = 0;
			scrollPos = 0;
		} else if (itemLineStarts[selectedItem] >= visibleLines) {
			scrollPos += itemLineStarts[selectedItem + 1] - itemLineStarts[selectedItem];
		}
		updateScrollFlags();
	}

	private static void updateScrollFlags() {
		canScrollUp = scrollPos > 0;
		canScrollDown = scrollPos + visibleLines < lineCount;
	}

	private static int getSoundLevel() {
		if (GameCanvas.soundEnabled) {
			return GameCanvas.soundVolume;
		}
		return 0;
	}

	public static boolean isAudioPlaying() {
		if (player != null) {
			if (looping && player.getState() == Player.STARTED) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static void stopAudio() {
		// Stops, deallocates and closes the player, and drops the reference even if one of those
		// calls throws.
		if (player != null) {
			try {
				if (looping) {
					looping = false;
				}
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				System.gc();
			} catch (Exception e) {
				// ignore
				player = null;
				System.gc();
			}
		}
	}

	/**
	 * Must run before playing any AMR index, since playAudio reads these cached streams.
	 */
	public static void loadAudioData(int arg1, int arg2) {
		audioData = new byte[5][];
		audioStreams = new ByteArrayInputStream[5];
		// Pre-load the short AMR sounds (indices 4-8)
		for (int i = 0; i < 5; i++) {
			audioData[i] = GameCanvas.loadResourceBytes(audioPaths[i + 4]);
			audioStreams[i] = new ByteArrayInputStream(audioData[i]);
		}
	}

	public static void playAudio(int audioIdx, int loopCount) {
		audioType = 0;
		// The index is recorded even when sound is off, so command 17 can replay it later.
		audioIndex = audioIdx;
		String audioFile = audioPaths[audioIndex];
		// Determine audio type based on file extension
		if (audioFile.endsWith("mid")) {
			audioType = 0;
		} else if (audioFile.endsWith("")) {
			audioType = 1;
		}
		// Only play if music is enabled
		if (!GameCanvas.soundEnabled) {
			return;
		}
		stopAudio();
		int index = audioIndex;
		int type = audioType;
		// MIDI opens a fresh resource stream each time, while AMR rewinds the cached byte stream
		// to its start; volume is 20 per level, so level 4 gives 80.
		if (GameCanvas.soundEnabled && player == null) {
			try {
				if (type == 0) {
					player = Manager.createPlayer(canvas.getClass().getResourceAsStream(audioPaths[index]), "audio/midi");
				} else {
					// Reset stream to beginning for reuse
					audioStreams[index - 4].reset();
					player = Manager.createPlayer(audioStreams[index - 4], "audio/amr");
				}
				player.setLoopCount(loopCount);
				player.prefetch();
				player.start();
				if (loopCount != 1 && !looping) {
					looping = true;
				}
				VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
				volumeControl.setLevel(20 * GameCanvas.soundVolume);
			} catch (Exception ex) {
				player = null;
				System.gc();
			}
		}
	}

	/**
	 * Record 1 holds running, sound, volume byte, vibration, language byte, then GameCanvas state
	 * read only when restoreState is set. Returns true once the store opens, even when it is
	 * empty.
	 */
	public static boolean loadProgress(boolean restoreState) {
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				GameCanvas.running = dis.readBoolean();
				GameCanvas.soundEnabled = dis.readBoolean();
				GameCanvas.soundVolume = dis.readByte();
				GameCanvas.vibrationEnabled = dis.readBoolean();
				byte langIdx = dis.readByte();
				GameCanvas.languageFile = GameCanvas.LANGUAGES[langIdx];
				if (restoreState) {
					GameCanvas.loadState(dis);
				}
				dis.close();
			}
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreNotFoundException ex) {
			// No saved data yet
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Skips the five-field header and which ints before it, then reads one int; -1 when the store
	 * or record is missing or the read fails.
	 */
	public static int readSavedValue(int which) {
		int value = -1;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				// Read booleans, byte, boolean, byte
				dis.readBoolean();
				dis.readBoolean();
				dis.readByte();
				dis.readBoolean();
				dis.readByte();
				// Skip previous ints
				for (int i = 0; i < which; i++) {
					dis.readInt();
				}
				value = dis.readInt();
			}
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException ex) {
			value = -1;
		} catch (Exception ex) {
			value = -1;
		}
		return value;
	}

	/**
	 * Skips the header and five ints, then reads a short length and that many bytes; null on any
	 * failure.
	 */
	public static byte[] readSavedBytes(int which) {
		byte[] value = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				// Read booleans, byte, boolean, byte
				dis.readBoolean();
				dis.readBoolean();
				dis.readByte();
				dis.readBoolean();
				dis.readByte();
				// Skip the five saved ints
				for (int i = 0; i < 5; i++) {
					dis.readInt();
				}
				short count = dis.readShort();
				value = new byte[count];
				dis.read(value, 0, count);
			}
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException ex) {
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Writes the same header loadProgress reads, with the language stored as its index (0 if it
	 * matches nothing), then overwrites record 1 or adds it. includeLast picks
	 * GameCanvas.saveState; otherwise useDefault goes to saveStateWithDefaults.
	 */
	public static void saveProgress(boolean useDefault, boolean includeLast) {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		RecordStore rs = null;
		boolean success = true;
		try {
			// Serialize settings
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeBoolean(GameCanvas.running);
			dos.writeBoolean(GameCanvas.soundEnabled);
			dos.writeByte(GameCanvas.soundVolume);
			dos.writeBoolean(GameCanvas.vibrationEnabled);
			// Write the current language index
			int langIdx = 0;
			for (int i = 0; i < GameCanvas.LANGUAGES.length; i++) {
				if (GameCanvas.languageFile == GameCanvas.LANGUAGES[i]) {
					langIdx = i;
					break;
				}
			}
			if (langIdx < 0 || langIdx >= GameCanvas.LANGUAGES.length) {
				langIdx = 0;
			}
			dos.writeByte((byte) langIdx);
			if (includeLast) {
				GameCanvas.saveState(dos);
			} else {
				GameCanvas.saveStateWithDefaults(dos, useDefault);
			}
			byte[] data = baos.toByteArray();
			rs = RecordStore.openRecordStore(recordStoreName, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			dos.close();
			dos = null;
			baos.close();
			baos = null;
			rs.closeRecordStore();
			rs = null;
		} catch (Exception ex) {
			success = false;
			try {
				if (dos != null) {
					dos.close();
					dos = null;
				}
			} catch (Exception ignore) {
			}
			try {
				if (baos != null) {
					baos.close();
					baos = null;
				}
			} catch (Exception ignore) {
			}
			try {
				if (rs != null) {
					rs.closeRecordStore();
					rs = null;
				}
			} catch (Exception ignore) {
			}
		}
		// hasSaved is set only after a successful write, enabling condition 10.
		if (success) {
			hasSaved = true;
		}
	}
}
