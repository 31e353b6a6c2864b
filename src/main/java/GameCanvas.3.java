/*
 * Runs the rules for a queue of up to 100 pieces, plus small integer helpers for angles, square
 * roots, random ranges and m:ss strings. bugOrder lists slot numbers in queue order, and each
 * slot's state sits in the parallel arrays bugFlags, bugPositions, bugHealth and heights2. New
 * pieces enter directly behind the head, adjustHeight moves them along the coords path, and runs
 * of one size are collapsed into a 16-entry pending grid. Flag words pack a type field (mask
 * 0x1FE0), a size field (mask 0x3FE000) and zone bits (0xC00000, plus 0x1000000). All state is
 * static, and the arrays must be allocated before resetState fills them. After a collapse,
 * updateOccupiedMask and clampRanks refresh bitMask and cursorDir.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
	private static final byte[] bannerStepsA = {90, 90, 85, 55, 45, 35};
	private static final byte[] bannerStepsB = {90, 90, 85, 65, 15, 5};
	private static final byte[] envelopeC = {100, 100, 0, 0, 0, 45};
	private static final byte[] dimTable = {105, 105, 85, 55, 45, 35};
	private static short[] frameCodes = {90, 31, 0, 92, 92, 92, 192, 192, 192, 15, 3, 0, 90, 31, 0, 92, 92, 92, 47, 15, 0, 0, 0, 0};
	private static final short[] sineTable = {0, 25, 49, 74, 97, 120, 142, 162, 181, 197, 212, 225, 236, 244, 251, 254};
	public static MIDletBase midlet = null;
	public static Layer font = null;
	public static Layer menuLayer = null;
	public static Layer gameLayer = null;
	public static Layer overlayLayer = null;
	public static boolean running = false;
	private static Random random = null;
	private int frameCount = 0;
	private long fpsWindowStart = 0L;
	private long startTime = 0L;
	private static int screenWidth;
	private static int screenHeight;
	public static String[] messages = null;
	private static boolean allowExit;
	private static boolean fastMode;
	public static boolean soundOn;
	public static int currentLevel;
	public static boolean finished;
	public static String statusText;
	private static long currentTime;
	private static long[] timers;
	private static Sprite[] hudSprites;
	private static int[] itemIds;
	private static int[] itemCounts;
	private static long[] itemTimes;
	private static boolean[] activeFlags;
	private static int[] coords;
	private static int baseLevel;
	private static int[] blockedRanges;
	private static int blockedCount;
	private static int activeSlot;
	private static short[] bulletX;
	private static short[] bulletY;
	private static boolean bonusActive3;
	private static int fps2;
	private static int[] bugFlags = null;
	private static byte[] bugOrder = null;
	private static int bugCount = 1;
	private static short[] bugPositions = null;
	private static byte[] heights2 = null;
	private static short[] gridX = null;
	private static short[] gridY = null;
	private static byte[] gridA = null;
	private static byte[] gridB = null;
	private static short[] cursorX2 = null;
	private static short[] cursorY2 = null;
	private static short[] cursorDir = null;
	private static int cursorX3;
	private static int cursorY3;
	private static int targetFlags;
	private static boolean completeFlag;
	private static boolean leftHeld;
	private static boolean aiActive;
	private static boolean aiPaused;
	private static int bitMask;
	private static boolean endingLevel;
	private static boolean bonusActive2;
	private static byte[] bugHealth = null;
	public Layer hud = null;
	private static boolean showFps = false;
	private static int cycleIndex = 0;
	public static byte[] buffer = new byte[20];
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
				boolean neg_x = false;
				boolean neg_y = false;
				boolean swapped = false;
				if (dx < 0)
				{
					neg_x = true;
					dx = -dx;
				}
				if (dy < 0)
				{
					neg_y = true;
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
				if (neg_x)
				{
					if (neg_y)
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
					if (neg_y)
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
			int computedSquare = result * result;

			if (computedSquare < n)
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
			itemIds[slot] = sprite.getId();
			itemCounts[slot] = sprite.getCount();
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
			gridA[i] = gridB[i] = -1;
		}

		// Initialize 3 cursors
		for (int i = 0; i < 3; i++)
		{
			cursorDir[i] = 2;
			cursorX2[i] = -40;
			cursorY2[i] = -40;
		}

		// Clear state flags
		leftHeld = false;
		aiActive = false;
		aiPaused = false;
		completeFlag = false;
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
	 * Finds the bit in bitMask nearest to index. It checks index itself, then searches upward to
	 * 6, then downward to 1, and falls back to 1 if nothing is found. Bit 0 is found only when
	 * index is 0. Example: bitMask with bits 2 and 5 set, index 3 gives 5, and index 6 gives 2.
	 */
	private static int nextSetBit(int index)
	{
		int found = 1;

		// If the current bit at 'index' is set, return it
		if (((bitMask & (1 << index)) >> index) == 1)
		{
			found = index;
		}
		else
		{
			// Search upward from index+1 up to 6
			boolean foundUp = false;
			for (int up = index + 1; up <= 6; up++)
			{
				int bit = (bitMask & (1 << up)) >> up;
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
					int bit2 = (bitMask & (1 << down)) >> down;
					if (bit2 == 1)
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
	 * Draws a random slot, moves it to the nearest slot present in bitMask, and returns that
	 * slot's size value, ready to OR into a flag word.
	 */
	private static int pickWeighted(int min, int max)
	{
		int index = randomInRange(min, max);

		// Nearest set bit to the random index, or the fallback
		int result = nextSetBit(index);

		// Fixed cycling pattern (only if enabled)
		if (showFps)
		{
			// Group cycle indices into categories
			int category;
			if (cycleIndex == 0 || cycleIndex == 1 || cycleIndex == 2)
			{
				category = 1;
			}
			else if (cycleIndex == 3 || cycleIndex == 7)
			{
				category = 2;
			}
			else if (cycleIndex == 4 || cycleIndex == 5 || cycleIndex == 6)
			{
				category = 3;
			}
			else
			{
				category = result;
			}

			// Increment cycle
			cycleIndex++;
			if (cycleIndex > 7)
			{
				cycleIndex = 0;
			}

			result = category;
		}

		// Second lookup
		int finalValue = slotSize(result);

		return finalValue;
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
	 * The sizeSlot argument is ORed straight into the flag word, so it must be a size field value
	 * such as pickWeighted returns, not a slot number. The new piece starts at baseLevel and
	 * enters the queue at position 1, behind the head. For example, order [0,4,9] with new slot 6
	 * becomes [0,6,4,9]. At 100 queued pieces the slot is still written but not queued.
	 */
	private static void insertPiece(int type, int sizeSlot)
	{
		// get a free slot index
		int index = findFreeSlot();

		// if a free slot was found (index > 0)
		if (index > 0)
		{
			// set flags for the new bug
			// base flag bits: 0x49 | size bits | 0x400000 (bit 22)
			bugFlags[index] = 0x49 | sizeSlot | 0x400000;

			// set position to base
			bugPositions[index] = (short) baseLevel;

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
	private static void updateHead(int direction)
	{
		// Extract the front segment's direction
		int frontDirection = bugFlags[0] & 0x1FE0;

		// Proceed only for 0x20 -> 0x40 or 0x40 -> 0x80
		if ((direction == 0x40 || direction == 0x80) &&
				((frontDirection == 0x20 && direction == 0x40) ||
						(frontDirection == 0x40 && direction == 0x80)))
		{

			// Clear the direction bits and set the new direction
			bugFlags[0] &= ~0x1FE0;
			bugFlags[0] |= direction;

			// On 0x80, reset the position and the 0xC00000 state bits
			if (direction == 0x80)
			{
				bugPositions[0] = (short) baseLevel;
				// Leaves the head's zone bits in the 0x400000 state, the same value adjustHeight
				// sets for a piece outside every zone.
				bugFlags[0] &= ~0xC00000;
				bugFlags[0] |= 0x400000;
			}
		}
	}

	private static final void clearSlot(int index)
	{
		bugFlags[index] = 8405036;
		bugPositions[index] = (short) baseLevel;
	}

	/**
	 * coords holds x,y pairs, so a position of coords.length-2 or more means the piece's last pair
	 * on the path. A piece there qualifies whenever allowExit is set; otherwise it qualifies only
	 * when hasRun reports no run.
	 */
	private static boolean canPlace(int index, int size)
	{
		boolean totalLen = bugPositions[index] >= (coords.length - 2);

		if (totalLen)
		{
			if (!allowExit)
			{
				boolean check = hasRun(size, (bugFlags[index]) & 0x3FE000);
				if (!check)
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
	 * index is a queue position, and id is the slot found at it. The step is 2 for size 1 (4 in
	 * fastMode), 0 for size 4 and 16 otherwise, and it is negated when boostflag is 0x10. It gains
	 * 2 more when the head's type is 0x80 and both the head and the last queued piece have zone
	 * bits 0x800000. When endingLevel is set, a piece whose 0x18 bits equal 0x08 does not move.
	 */
	private static void adjustHeight(int index, int size, int boostflag)
	{
		int mask = 0x18;
		byte id = bugOrder[index];
		boolean booster = ((bugFlags[id] & mask) == 0x08);
		if (endingLevel && booster)
		{
			return;
		}
		else
		{
			int stretchAmt;

			if (size == 1)
			{
				stretchAmt = fastMode ? 4 : 2;
			}
			else if (size == 4)
			{
				stretchAmt = 0;
			}
			else
			{
				stretchAmt = 0x10;
			}

			if (boostflag == 0x10)
			{
				stretchAmt = -stretchAmt;
			}

			int flags = bugFlags[0]; // store bugFlags[0]
			boolean front_is_0x80 = (bugFlags[0] & 0x1FE0) == 0x80;
			boolean a_bits_set_c00000 = (flags & 0xC00000) == 0x800000;

			if (front_is_0x80 && size != 4 && a_bits_set_c00000
					&& (bugFlags[bugOrder[bugCount - 1]] & 0xC00000) == 0x800000)
			{
				stretchAmt += 2; // 0x02
			}

			bugPositions[id] += stretchAmt;

			// Clamps the position to the last x,y pair of the path, so the coords lookups in
			// addPending stay in range.
			if (bugPositions[id] > coords.length - 2)
			{
				bugPositions[id] = (short) (coords.length - 2);
			}

			// heights2 gains four times the step and, being a byte, wraps.
			heights2[id] += (stretchAmt << 2);

			int delta = index;

			if (blockedRanges != null)
			{
				byte id2 = bugOrder[delta];
				short bugPos2 = bugPositions[id2];

				boolean isInside = false;
				boolean isNear = false;

				// Check ranges
				for (int j = 0; j < blockedCount; j++)
				{
					int zoneStart = blockedRanges[j++];
					int zoneStop = blockedRanges[j];

					// Check if bug is inside a restricted zone
					if (bugPos2 > zoneStart && bugPos2 < zoneStop)
					{
						isInside = true;
						break;
					}

					// Check if bug is near a restricted zone (within 0x2C / 44 of its ends)
					if (bugPos2 > (zoneStart - 0x2C) && bugPos2 < (zoneStop + 0x2C))
					{
						isNear = true;
						break;
					}
				}

				// Update position data based on state
				if (isInside || isNear)
				{
					// Reset bits (Clear 0xC00000)
					int newFlags = bugFlags[id2] & ~0xC00000;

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
					bugFlags[id2] = newFlags;
				}
				else
				{
					// Outside every zone
					int newFlags = bugFlags[id2] & ~0xC00000;
					newFlags |= 0x400000;
					bugFlags[id2] = newFlags;
				}
			}
		}
	}

	/**
	 * Parks the single cursor at the off-screen -40 position with targetFlags 0x4000, and drops
	 * held input and the ai flags.
	 */
	private static void resetCursor()
	{
		cursorX3 = -40;
		cursorY3 = -40;
		targetFlags = 0x4000;
		leftHeld = false;
		aiActive = false;
		aiPaused = false;
	}

	/**
	 * Offsets the active bullet's x by distance times the sineOf value divided by 256, so that
	 * value is treated as 8-bit fixed point. For example, distance 100 and a value of 128 add 50.
	 */
	private static int offsetX(int distance, int angle)
	{
		int offset = distance * sineOf(angle, false) / 256;

		int bulletOffset = bulletX[activeSlot] + offset;
		return bulletOffset;
	}

	/**
	 * Same as offsetX, but for y, with the true flag passed to sineOf.
	 */
	private static int offsetY(int distance, int angle)
	{
		int offset = distance * sineOf(angle, true) / 256;

		int bulletOffset = bulletY[activeSlot] + offset;
		return bulletOffset;
	}

	/**
	 * cursorDir entries hold size values shifted right by 13, so shifting left by 13 restores the
	 * size for the test. If cursor 2 holds 0x100000 or 0x200000 it is kept, and cursors 0 and 1
	 * take index0 and index2. Otherwise a cursor 1 holding one of those is kept. With flag set,
	 * all three are overwritten.
	 */
	private static void setSlots(int index0, int index1, int index2, boolean flag)
	{
		boolean isC13 = (cursorDir[2] << 13) == 0x200000 || (cursorDir[2] << 13) == 0x100000;

		if (!flag && isC13)
		{
			cursorDir[0] = (short) index0;
			cursorDir[1] = (short) index2;
		}
		else if (!flag && ((cursorDir[1] << 13) == 0x200000 || (cursorDir[1] << 13) == 0x100000))
		{
			cursorDir[0] = (short) index1;
			cursorDir[2] = (short) index2;
		}
		else
		{
			cursorDir[0] = (short) index0;
			cursorDir[1] = (short) index1;
			cursorDir[2] = (short) index2;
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
		int currentIndex = startIndex;
		int lastIndex;

		if (allowExit || !bonusActive3)
		{
			return false;
		}

		// 1. Scan Backwards from startIndex
		lastIndex = currentIndex;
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
	 * slot and its slot index. HUD sprite 17 is set to frame slot-1, and its state is tracked at
	 * the same index. When all 16 entries are taken, nothing is recorded.
	 */
	private static void addPending(int index)
	{
		int gridSlot;

		for (int i = 0; i < 16; i++)
		{
			if (gridX[i] == -40 && gridY[i] == -40)
			{
				gridSlot = i;
				short position = bugPositions[index];
				int sizeBits = (bugFlags[index]) & 0x3FE000;
				int slot = sizeSlot(sizeBits);

				gridX[gridSlot] = (short) coords[position];
				gridY[gridSlot] = (short) coords[position + 1];
				gridA[gridSlot] = (byte) slot;
				gridB[gridSlot] = (byte) index;

				hudSprites[17].setFrame(slot - 1);
				setTrack((int) gridSlot, hudSprites[17]);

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
			fps2 = bugPositions[bugOrder[lastIndex]];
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
				boolean neighborChanged = false;

				if (neighborSize == (bugFlags[bugOrder[i]] & 0x3FE000))
				{
					lowBits = 2;
					midBits = 16;
					neighborChanged = true;
				}

				int lastIndex2 = i;
				for (int j = i; j < bugCount; j++)
				{
					if (neighborChanged)
					{
						if (j != lastIndex2 && (bugPositions[bugOrder[j]] - bugPositions[bugOrder[lastIndex2]] > 40))
						{
							lowBits = 4;
							midBits = 8;
							neighborChanged = false;
						}
						lastIndex2 = j;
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
	 * Sets bit s of bitMask for each queued piece, head excluded, of type 0x80 whose size is in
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
		bitMask = occupiedSlotMask;
	}

	/**
	 * Moves each cursor holding a size of slot 1..6 to the nearest occupied slot. For example, a
	 * cursorDir of 8 is size 0x10000 (slot 3); with only bits 2 and 5 set, nextSetBit gives 5,
	 * which is stored as 0x40000>>13 = 32.
	 */
	private static void clampRanks()
	{
		for (int i = 0; i < 3; i++)
		{
			int shift = cursorDir[i] << 0xd;
			if (shift > 0x2000 && shift <= 0x80000)
			{
				int slot = sizeSlot(shift);
				int idx = nextSetBit(slot);
				cursorDir[i] = (short) (slotSize(idx) >> 0xd);
			}
		}
	}

}
