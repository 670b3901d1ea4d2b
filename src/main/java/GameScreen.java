/*
 * Runs the game's MIDP canvas: a background thread requests a repaint about every 1000/frameRate
 * ms, and each paint turns raw key events into held, pressed and released bitmasks before it calls
 * game.update. Static helpers around that loop serve the rest of the game: a paged text engine
 * that lays out and draws byte-coded strings with %-tokens, a forward-only reader for a packed
 * resource file, record-store saving of settings and progress, a table-driven menu and dialog
 * system with a screen stack, and an intro pager of links read from the application descriptor.
 * Nearly all state is static and shared, so each text call overwrites lineWidth, lineCount and
 * curRunIndex, and a caller must read those results right after the measuring call that set them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
	// display, thread and loop state
	public static Thread thread;
	/**
	 * Set to the Graphics of the current paint before game.update runs; the static drawing helpers
	 * below draw through it rather than taking a parameter.
	 */
	public static Graphics graphics;
	public static Game game;
	public static String appVersion;
	/**
	 * Set by suspend and cleared by refresh; it records that the canvas was hidden by the app
	 * rather than by a platform notification.
	 */
	public static boolean displayLost;
	/**
	 * While true, run skips frame pacing and paint returns without touching input or calling
	 * game.update.
	 */
	public static boolean hidden;
	/**
	 * Re-entry guard for paint: a paint that arrives while another is still running does nothing.
	 */
	public static volatile boolean painting;
	/**
	 * run ends the application when this reaches 5, and openDialog sets it to 11 while a yes/no
	 * dialog is shown.
	 */
	public static int screenState;
	public static long frameStart;
	/**
	 * Page number of the text shown by drawDialog; command 11 steps it forward and wraps it to 0
	 * after the last page.
	 */
	public static int menuCounter;

	// input state
	public static int keysHeld;
	/**
	 * Bits held during the previous paint; paint compares it with keyState to find the edges
	 * below.
	 */
	public static int keysPressed;
	/**
	 * Bits that went up between the last two paints; paint also reads it before recomputing it,
	 * for the cheat sequence.
	 */
	public static int keysReleased;
	/**
	 * Live key bits written by the key callbacks; keyPressed stores exactly one mapped bit,
	 * replacing any earlier one.
	 */
	public static int keyState;
	/**
	 * Bits released before any paint saw them held; paint keeps them in keyState for one frame and
	 * then clears them.
	 */
	public static int keyReleasedMask;
	/**
	 * While positive, keyPressed and keyRepeated ignore input; run counts it down by one per
	 * frame.
	 */
	public static int keyDelay;
	/**
	 * In mapKeyCode's bits the sequence is pound, then 1, 3, 7 and 9; each must be the release
	 * seen on the next frame with a release, or the count restarts.
	 */
	public static final int[] cheatKeys = new int[]{524288, 2, 8, 128, 512};
	public static boolean cheatActivated = false;

	public static int[] versionDigits = new int[]{1, 0, 0};

	// random seed, timing and text layout buffers
	public static int rngSeed = (int)System.currentTimeMillis();
	public static boolean scrollAtEnd = false;
	public static int cheatIndex = 0;
	/**
	 * Frames per second for run's pacing: 1000 / 13 gives a 76 ms frame.
	 */
	public static int frameRate = 13;
	/**
	 * Up to eight loaded text packs; entries are zero-terminated byte runs found through the
	 * matching textIndex slot.
	 */
	public static byte[][] textData = new byte[8][];
	/**
	 * For each pack, element k is the offset just past the zero that ends entry k, so entry k+1
	 * starts there.
	 */
	public static short[][] textIndex = new short[8][];
	/**
	 * Pack and entry whose page layout is held in the page tables; drawTextBlock redoes layout
	 * when either changes, and the simple draws set it to -1.
	 */
	public static int cachedPack;
	public static int cachedEntry;
	public static byte curFont;
	public static byte curSpan;
	/**
	 * Next index into numericArgs; every %n token, and each %i without an inline number, takes one
	 * argument and advances it.
	 */
	public static byte curRunIndex;
	public static int lineHeight;
	public static int lineCount;
	/**
	 * Per-line offset where a line stops; drawing a line covers the bytes from the previous break
	 * plus one up to this value.
	 */
	public static int[] breakPos = new int[90];
	public static int[] lineWidth = new int[90];
	public static byte[] lineFont = new byte[90];
	/**
	 * pageEnd[k] is the offset where page k begins, which is also where page k-1 ends; pageEnd[0]
	 * is 0.
	 */
	public static int[] pageEnd = new int[10];
	public static int[] pageLineStart = new int[10];
	public static int[] pageHeight = new int[10];
	public static int[] pageWidth = new int[10];
	public static byte[] pageStyle = new byte[10];
	public static byte[] pageFont = new byte[10];
	public static byte[] pageSpace = new byte[10];
	public static byte pageCount;
	/**
	 * Arguments for %n and %i tokens, used in order; setNumericArg ignores indexes of 10 or more.
	 */
	public static int[] numericArgs = new int[10];
	/**
	 * Output of formatNumber: the digits of a number with any group separators, written from the
	 * right.
	 */
	public static byte[] digitBuf = new byte[20];

	// number formatting, resource file and saved settings
	public static final byte[] digits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
	/**
	 * Group separator byte per value of Game.language; formatNumber treats the value 32 specially
	 * for four-digit numbers.
	 */
	public static final byte[] separators = new byte[]{44, 32, 32, 46, 46, 46, 46};
	/**
	 * Start offset of each record in the resource file, read from its header; a record's length is
	 * the gap to the next offset.
	 */
	public static int[] offsets;
	public static int recordCount;
	/**
	 * First record not yet passed in the stream; readResource can only move forward from here.
	 */
	public static int nextRecord;
	public static DataInputStream resStream;
	/**
	 * One-byte placeholder that ensureRecords stores so that record ids exist before setRecord is
	 * used.
	 */
	private static final byte[] emptyRecord = new byte[1];
	public static byte tipStage = 0;
	public static byte careerSaved = 0;
	public static byte moreGamesSeen = 0;
	/**
	 * Saved screen state, menu variant and cursor for each level of the screen stack, eight deep.
	 */
	public static int[] stackScreen = new int[8];
	public static int[] stackVariant = new int[8];
	public static int[] stackCursor = new int[8];
	/**
	 * Index of the top stack entry; -1 means empty.
	 */
	public static int stackTop = -1;

	// menu system
	public static int screenVariant;
	public static int cursorPos;
	/**
	 * The active menuTable row: [0] text pack, [1] title entry or -1, [2] through [length-3]
	 * items, [length-2] the command for key bit 32768, [length-1] the command for key bit 65536.
	 */
	public static int[] currentMenu;
	/**
	 * Items without the 131072 bit; enabledCount further excludes items carrying 65536, and the
	 * cursor only stops on enabled items.
	 */
	public static int selectableCount;
	public static int enabledCount;
	public static boolean hasAnyLink = false;
	public static boolean linksPending = false;
	public static boolean isOrangeBuild = false;
	public static boolean showIcon = true;
	public static boolean showPreview = false;
	public static boolean needsRepaint;
	/**
	 * Each row follows the currentMenu layout. Row 7 {0, 5, 12, 11} has no items at all: pack 0,
	 * title entry 5, 12 (pop screen) on key bit 32768 and 11 (next page) on key bit 65536. Row 0
	 * lists commands 2, 3, 4, 5, 7 and 8, with no 32768 command and 10 (run the selected item) on
	 * 65536.
	 */
	public static int[][] menuTable = new int[][]{
		{0, 0, 2, 3, 4, 5, 7, 8, -1, 10},
		{0, 16, 17, 18, 19, 20, 12, 10},
		{0, 21, 22, 23, 24, 25, 26, 27, 28, 29, 12, 10},
		{0, 21, 30, 31, 32, 33, 34, 35, 36, 37, 12, 10},
		{0, 21, 38, 39, 40, 41, 42, 43, 44, 45, 12, 10},
		{0, 21, 46, 47, 48, 49, 50, 51, 52, 53, 12, 10},
		{0, -1, 14, 15, 65, 67, 5, 8, -1, 10},
		{0, 5, 12, 11},
		{0, 7, 12, 11},
		{0, -1, 54, 55, -1, 10},
		{0, -1, 14, 65, 67, 5, 8, -1, 10},
		{0, 4, 67, 69, 12, 10},
		{0, 69, 70, 71, 72, 73, 74, 75, 76, 12, 10},
		{0, 69, 70, 71, 72, 73, 74, 75, 76, -1, 10},
		{0, 0, 2, 1, 3, 4, 5, 7, 8, -1, 10},
		{0, 0, 2, 3, 6, 4, 5, 7, 8, -1, 10},
		{0, 0, 2, 1, 3, 6, 4, 5, 7, 8, -1, 10},
		{0, 21, 24, 25, 27, 28, 29, 12, 10},
		{0, 21, 30, 33, 35, 36, 37, 12, 10},
		{0, 21, 38, 39, 40, 41, 42, 12, 10},
		{0, 21, 46, 49, 50, 51, 47, 12, 10},
	};
	/**
	 * Entry of the dialog text open in pack 0; runCommand's yes (54) and no (55) branches switch
	 * on it.
	 */
	public static int dialogCode = 0;
	/**
	 * Screen state and menu variant saved by openDialog, restored when a dialog's no choice
	 * returns.
	 */
	public static int savedScreen = 0;
	public static int savedVariant = 0;

	// interactive link UI (intro pages)
	public static int linkIndex;
	/**
	 * blinkOn and blinkLatch make drawBlink draw its highlight once in the on half-second and ask
	 * for one full redraw in the off half.
	 */
	public static boolean blinkOn = true;
	public static boolean blinkLatch = true;
	/**
	 * Pixels the intro arrows are pushed outward, bouncing between 0 and 5 as slideDir flips.
	 */
	public static int slideOffset = 0;
	public static boolean slideDir = true;
	/**
	 * Number of usable links in groups 0 and 1; drawOptions gives each one a 32-pixel row.
	 */
	public static int linkCountA = 0;
	public static int linkCountB = 0;
	/**
	 * Link group shown on page 3 (0) or page 4 (1), or -1 on pages without a group list; linkItem
	 * is the selected slot 0..3 in it.
	 */
	public static int linkGroup = -1;
	public static int linkItem = 0;
	public static int panelHeight;
	public static int panelWidth;
	public static int panelY;
	public static int panelX;
	public static int leftArrowFrame = 0;
	public static int rightArrowFrame = 2;
	/**
	 * Five descriptor URLs, with missing properties stored as empty strings; index 3 feeds page 5
	 * and index 4 feeds page 6.
	 */
	public static String[] urls;
	/**
	 * One flag for each of the seven intro pages; nextLink and prevLink skip pages that are not
	 * enabled.
	 */
	public static boolean[] urlEnabled;
	/**
	 * Two groups of four descriptor URLs; slots 0..2 use a property key with a code suffix, slot 3
	 * the bare group key.
	 */
	public static String[][] urlGroups;
	public static final String[] whCodes;
	public static final String[] bsCodes;

	static {
		// Suffixes appended to the URL-WH and URL-BS keys for group slots 0..2.
		whCodes = new String[]{"LOST", "ASP3", "BUBA"};
		bsCodes = new String[]{"BRBO", "RF07", "MMN"};
	}

	/**
	 * Game state is loaded before the canvas becomes current, and the loop thread starts last, so
	 * run's first repaint already has a game to update.
	 */
	public GameScreen() {
		// construct game model and start loop
		game = new Game();
		Game.load();
		Display disp = Display.getDisplay(GloftFBPT.midlet);
		disp.setCurrent(this);
		// Also switches to full-screen mode before the version digits are read.
		parseVersion();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Reads the characters at positions 0, 2 and 4 of MIDlet-Version as one digit each: "2.1.3"
	 * gives {2, 1, 3}. Non-digit characters and a missing property leave the default {1, 0, 0}.
	 */
	private void parseVersion() {
		this.setFullScreenMode(true);
		appVersion = GloftFBPT.midlet.getAppProperty("MIDlet-Version");
		if (appVersion != null) {
			// The length check stops short versions: "2.1" sets only the first two digits.
			for (int i = 0; i < 3; i++) {
				if (i * 2 < appVersion.length()) {
					switch (appVersion.charAt(i * 2)) {
						case '0':
							versionDigits[i] = 0;
							break;
						case '1':
							versionDigits[i] = 1;
							break;
						case '2':
							versionDigits[i] = 2;
							break;
						case '3':
							versionDigits[i] = 3;
							break;
						case '4':
							versionDigits[i] = 4;
							break;
						case '5':
							versionDigits[i] = 5;
							break;
						case '6':
							versionDigits[i] = 6;
							break;
						case '7':
							versionDigits[i] = 7;
							break;
						case '8':
							versionDigits[i] = 8;
							break;
						case '9':
							versionDigits[i] = 9;
							break;
					}
				}
			}
		}

	}

	/**
	 * Brings the canvas back after suspend; without displayLost set it only requests a repaint.
	 */
	public final void refresh() {
		if (displayLost) {
			displayLost = false;
			// Setting the display that is still current makes MicroEmulator send a hideNotify
			// after the showNotify below, which would leave the game hidden for good.
			if (Display.getDisplay(GloftFBPT.midlet).getCurrent() != this) {
				Display.getDisplay(GloftFBPT.midlet).setCurrent(this);
			}
			// suspend left hidden set, and this call clears it so that run and paint resume.
			if (hidden) {
				this.showNotify();
			}
		}

		this.repaint();
	}

	/**
	 * Hides the canvas without waiting for a platform notification, and marks it so refresh knows
	 * to restore it.
	 */
	public final void suspend() {
		displayLost = true;
		if (!hidden) {
			this.hideNotify();
		}

	}

	public static void restoreState() {
		Game.stopSound();
	}

	/**
	 * Loops until the application is destroyed; while hidden it does no pacing and requests no
	 * repaints.
	 */
	public final void run() {
		while(true) {
			// Screen state 5 is set by the yes answer to dialog 57.
			if (screenState == 5) {
				// exit requested
				GloftFBPT.midlet.destroyApp(true);
			} else if (!hidden) {
				// One frame of input lockout is consumed per loop pass.
				if (keyDelay > 0) {
					--keyDelay;
				}

				frameStart = System.currentTimeMillis();
				// repaint only queues a paint request; the wait below sets the pace, not the
				// paint.
				this.repaint();

				long elapsed;
				// Spins with Thread.yield until 1000/frameRate ms have passed since frameStart; a
				// negative elapsed time, from a clock set backwards, also ends the wait instead of
				// stalling.
				do {
					elapsed = System.currentTimeMillis() - frameStart;
					Thread.yield();
				} while(elapsed >= 0L && elapsed < (long)(1000 / frameRate));
			}
		}
	}

	/**
	 * The hidden flag makes repeated notifications do nothing, so Game.updateClock runs once for
	 * each hide.
	 */
	public final void hideNotify() {
		if (!hidden) {
			hidden = true;
			Game.updateClock();
		}

	}

	/**
	 * Resumes only if hidden, so Game.pauseClock(false) runs once for each show.
	 */
	public final void showNotify() {
		if (hidden) {
			hidden = false;
			Game.pauseClock(false);
		}

	}

	/**
	 * Runs one game frame: it derives key edges, hands the Graphics to game.update through the
	 * static field, then applies any deferred releases.
	 */
	public final void paint(Graphics g) {
		if (keysReleased != 0) {
			// update cheat sequence
			if ((keysReleased & cheatKeys[cheatIndex]) != 0) {
				++cheatIndex;
				if (cheatIndex == cheatKeys.length) {
					cheatIndex = 0;
					cheatActivated = true;
				}
			} else {
				cheatIndex = 0;
			}
		}

		// The flag is cleared on both paths, so a hidden paint does not block later ones.
		if (!painting) {
			painting = true;
			if (hidden) {
				painting = false;
			} else {
				// Edges from the last frame: a key down in keyState but not keysHeld is pressed
				// now, and one in keysHeld but not keyState was released.
				keysPressed = ~keysHeld & keyState;
				keysReleased = keysHeld & ~keyState;
				keysHeld = keyState;

				graphics = g;
				game.update();

				// drop keys released before they were seen as held
				if (keyReleasedMask != 0) {
					// A key pressed and released between two paints reached this frame as pressed
					// and is cleared now, so the next frame reports it as released.
					keyState &= ~keyReleasedMask;
				}

				keyReleasedMask = 0;
				painting = false;
			}
		}
	}

	/**
	 * Stores val as four little-endian bytes and returns the offset after them: 258 at offset 0
	 * writes 2, 1, 0, 0 and returns 4.
	 */
	private static int writeIntLE(byte[] buf, int offset, int val) {
		buf[offset++] = (byte)(val & 255);
		buf[offset++] = (byte)(val >>> 8 & 255);
		buf[offset++] = (byte)(val >>> 16 & 255);
		buf[offset++] = (byte)(val >>> 24 & 255);
		return offset;
	}

	/**
	 * Little-endian 16-bit read; the cast makes values of 32768 or more negative, so callers mask
	 * with 0xFFFF when they need the unsigned value.
	 */
	public static short readShortLE(byte[] buf, int offset) {
		return (short)((buf[offset++] & 255) | (buf[offset] & 255) << 8);
	}

	/**
	 * Little-endian 32-bit read, the inverse of writeIntLE.
	 */
	private static int readIntLE(byte[] buf, int offset) {
		return buf[offset++] & 255 | (buf[offset++] & 255) << 8 | (buf[offset++] & 255) << 16 | (buf[offset] & 255) << 24;
	}

	/**
	 * Linear congruential step on the 32-bit seed, wrapping on overflow; the unsigned shift
	 * returns the top 16 bits, in 0..65535.
	 */
	public static int nextRandom() {
		rngSeed = 1664525 * rngSeed + 1013904223;
		return rngSeed >>> 16;
	}

	public static int abs(int v) {
		return v > 0 ? v : -v;
	}

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Replaces keyState with the single new bit, so only the last key pressed stays in keyState.
	 */
	public final void keyPressed(int keyCode) {
		if (keyDelay <= 0) {
			keyState = mapKeyCode(keyCode);
			if (keyLogging) {
				queueKey(keyState, false);
			}
		}

	}

	/**
	 * Refreshes keyState like keyPressed but never queues to the key log.
	 */
	public final void keyRepeated(int keyCode) {
		if (keyDelay <= 0) {
			keyState = mapKeyCode(keyCode);
		}

	}

	/**
	 * Releases are never blocked by keyDelay, so a key pressed before a lockout can still be let
	 * go.
	 */
	public final void keyReleased(int keyCode) {
		int i = mapKeyCode(keyCode);

		// If paint has already seen the key held, it is cleared at once; otherwise clearing waits
		// until paint has reported it pressed.
		if ((keysHeld & i) != 0) {
			keyState &= ~i;
		} else {
			keyReleasedMask |= i;
		}

		if (keyLogging) {
			queueKey(i, true);
		}
	}

	/**
	 * While true, presses and releases are copied into keyQueue in arrival order.
	 */
	private static boolean keyLogging = false;
	/**
	 * Holds at most 16 entries; later keys are dropped until clearKeyQueue.
	 */
	private static int[] keyQueue = new int[16];
	private static int keyQueueSize;

	public static void enableKeyLog() {
		keyLogging = true;
		clearKeyQueue();
	}

	public static void disableKeyLog() {
		keyLogging = false;
	}

	public static void clearKeyQueue() {
		keyQueueSize = 0;
	}

	// drops all key input, so keys pressed before a round starts are not seen in it
	public static void flush() {
		keyState = 0;
		keysHeld = 0;
		keysPressed = 0;
		keysReleased = 0;
		keyReleasedMask = 0;
	}

	/**
	 * A release is stored as the key bit with bit 16777216 set, so 4 becomes 16777220, which keeps
	 * it apart from any press value.
	 */
	private static void queueKey(int i, boolean releaseFlag) {
		if (keyQueueSize < 16) {
			keyQueue[keyQueueSize] = releaseFlag ? i | 16777216 : i;
			++keyQueueSize;
		}

	}

	/**
	 * index must be below getQueueSize; slots above it hold stale values.
	 */
	public static int getQueuedKey(int index) {
		return keyQueue[index];
	}

	public static int getQueueSize() {
		return keyQueueSize;
	}

	/**
	 * Negative platform codes, used for the soft and direction keys, are folded to positive values
	 * before mapping. Every mapped key is a single bit, and unknown codes map to 0.
	 */
	private static int mapKeyCode(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		switch(keyCode) {
			case 1:
				return 1024;
			case 2:
				return 2048;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 16384;
			case 6:
				return 65536;
			case 7:
				return 32768;
			case KEY_POUND:
				return 524288;
			case KEY_STAR:
				return 262144;
			case KEY_NUM0:
				return 1;
			case KEY_NUM1:
				return 2;
			case KEY_NUM2:
				return 4;
			case KEY_NUM3:
				return 8;
			case KEY_NUM4:
				return 16;
			case KEY_NUM5:
				return 32;
			case KEY_NUM6:
				return 64;
			case KEY_NUM7:
				return 128;
			case KEY_NUM8:
				return 256;
			case KEY_NUM9:
				return 512;
			default:
				return 0;
		}
	}

	/**
	 * Installs a pack and its entry index, taken from meta when given and otherwise found by
	 * scanning the data.
	 */
	public static void setTextData(int index, byte[] data, byte[] meta) {
		textData[index] = data;
		if (meta == null) {
			// no metadata: build the index from the zero separators
			buildTextIndex(index);
		} else {
			// meta starts with the entry count as a 16-bit value, followed by one 16-bit end
			// offset per entry.
			int i = readShortLE(meta, 0);
			textIndex[index] = new short[i];

			for(int j = 0; j < i; ++j) {
				// Entry j is read from byte offset (j + 1) * 2, skipping the count: entry 0 from
				// bytes 2-3, entry 1 from bytes 4-5.
				textIndex[index][j] = readShortLE(meta, j + 1 << 1);
			}
		}

	}

	/**
	 * Finds every zero byte and records the offset after it; for data "ab", 0, "c", 0 the index
	 * becomes {3, 5}.
	 */
	private static void buildTextIndex(int index) {
		int length = textData[index].length;
		int total = 0;

		// The first pass counts the zeros so the index array can be given its exact size.
		for(int i = 0; i < length; ++i) {
			if (textData[index][i] == 0) {
				++total;
			}
		}

		textIndex[index] = new short[total];
		int pos = 0;

		for(int i = 0; i < length; ++i) {
			if (textData[index][i] == 0) {
				textIndex[index][pos++] = (short)(i + 1);
			}
		}

	}

	/**
	 * Entry 0 always starts at offset 0; entry k starts at textIndex[k-1]. Returns -1 for a bad
	 * slot, an unloaded slot, or an out-of-range index.
	 */
	public static int getTextEntry(int slot, int index) {
		// Using the {3, 5} example, entry 1 starts at 3 and entry 0 at 0; entry 2 returns -1.
		if (slot >= 0 && slot < textData.length) {
			if (textData[slot] != null && textIndex[slot] != null) {
				// The mask reads stored offsets as unsigned, so packs up to 65535 bytes index
				// correctly.
				return index >= 0 && index < textIndex[slot].length ? (index == 0 ? 0 : textIndex[slot][index - 1] & '\uffff') : -1;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Length of entry index given its start: the offset after its terminating zero, minus the
	 * start, minus 1 for the zero itself. Example: start 0 with textIndex[index] = 6 gives 5.
	 */
	public static int getTextSpan(int slot, int index, int start) {
		// For the {3, 5} example, entry 1 with start 3 spans 5 - 3 - 1 = 1 byte; a negative start,
		// such as a -1 from getTextEntry, returns -1.
		return slot >= 0 && slot < textData.length && textData[slot] != null && textIndex[slot] != null && index >= 0 && index < textIndex[slot].length && start >= 0 ? (textIndex[slot][index] & '\uffff') - start - 1 : -1;
	}

	/**
	 * Each call sets one slot; text drawing reads slots in order starting from curRunIndex.
	 */
	public static void setNumericArg(int index, int value) {
		if (index < numericArgs.length) {
			numericArgs[index] = value;
		}

	}

	// Text tokens start with '%':
	// %n = next numeric argument, formatted with group separators
	// %i = image frame (inline number, or next numeric argument)
	// %f = switch font, %p = switch font palette
	// %j = forced page break, %% = literal percent sign
	// returns true when the drawn page is the last one of the entry
	public static boolean drawTextBlock(Graphics g, Sprite[] fonts, Sprite images, int pack, int entryId, int fontIndex, int x, int y, int width, int height, int pageIndex, int flags) {
		// Switching to another entry drops all pages laid out so far and restarts layout state at
		// the given font.
		if (pack != cachedPack || entryId != cachedEntry) {
			pageCount = 0;
			lineCount = 0;
			cachedPack = pack;
			cachedEntry = entryId;
			curFont = (byte)fontIndex;
			lineHeight = fonts[fontIndex].lineHeight;
			curSpan = 0;
			curRunIndex = 0;
		}

		// Each call recomputes the entry's bounds, and the page cache only decides whether layout
		// must be redone.
		int start = getTextEntry(pack, entryId);
		int length = getTextSpan(pack, entryId, start);
		return drawTextPage(g, fonts, images, textData[pack], start, length, x, y, width, height, pageIndex, flags);
	}

	// Lays out pages up to the requested one if needed, then draws it; true when it is the last page.
	private static boolean drawTextPage(Graphics g, Sprite[] sprites, Sprite imgSprite, byte[] data, int startOffset, int length, int x, int y, int width, int height, int pageIndex, int flags) {
		// baseX keeps the block's left edge, since x is recomputed per line when aligning.
		int baseX = x;
		// Pages are laid out lazily: if the page asked for is not yet known, layout resumes from
		// where the last laid-out page ended instead of starting over.
		if (pageIndex >= pageCount) {
			int layoutStart = pageCount == 0 ? startOffset : breakPos[pageLineStart[pageCount]] + 1;
			layoutLines(sprites, imgSprite, data, layoutStart, pageCount == 0 ? length : startOffset + length - layoutStart, width, height, pageIndex);
		}

		// Centres the page's block inside the box: width 200 and page width 160 give a margin of
		// 20, and the block is also centred vertically.
		int marginX = width - pageWidth[pageIndex] >> 1;
		int lineY = y + (height - pageHeight[pageIndex] >> 1);
		// Font, style run and font variant are switched to the values stored for the page's start,
		// then restored after drawing.
		byte savedRun = curRunIndex;
		curRunIndex = pageStyle[pageIndex];
		byte savedFont = curFont;
		curFont = pageFont[pageIndex];
		sprites[curFont].variant = pageSpace[pageIndex];
		int lastLine = pageLineStart[pageIndex + 1];

		// With flag 8 each line ends at the block's right edge: margin 20, width 200 and a
		// 100-wide line give x = baseX + 80, so it ends at baseX + 180. Flag 1 centres each line
		// on its own instead.
		for(int line = pageLineStart[pageIndex]; line < lastLine; ++line) {
			if ((flags & 8) != 0) {
				x = baseX + width - marginX - lineWidth[line];
			} else if ((flags & 1) != 0) {
				x = baseX + (width - lineWidth[line] >> 1);
			}

			int lineStart = line == 0 ? startOffset : breakPos[line - 1] + 1;
			// A line whose tallest font is 16 pixels, drawn while the current font is 12, starts 4
			// pixels lower; drawRun moves y up by that same 4 when it switches to the taller font.
			drawRun(g, sprites, imgSprite, data, lineStart, breakPos[line] - lineStart, x, lineY + ((sprites[lineFont[line]].moduleHeights[0] & 255) - (sprites[curFont].moduleHeights[0] & 255)));
			// Spacing is added only between lines, matching the page height layoutLines computed.
			if (line < lastLine - 1) {
				lineY += lineHeight + (sprites[lineFont[line]].moduleHeights[0] & 255);
			}
		}

		curRunIndex = savedRun;
		curFont = savedFont;
		// The page is the last one when the next page would begin exactly at the entry's end.
		if (pageEnd[pageIndex + 1] == startOffset + length) {
			return true;
		} else {
			return false;
		}
	}

	// layout pass: parse tokens and compute break positions / page metrics
	private static void layoutLines(Sprite[] sprites, Sprite imgSprite, byte[] data, int start, int length, int maxWidth, int maxHeight, int lastPage) {
		// Lays out lines until the page after lastPage has begun, filling breakPos, lineWidth and
		// lineFont per line and the page tables per page.
		int end = start + length;
		// The last space seen on the current line, with the width, font and run index at that
		// point, so an overflowing line can be cut back to it.
		int lastSpace = 0;
		int widthAtSpace = 0;
		byte fontAtSpace = 0;
		byte runAtSpace = 0;
		// Font, palette and run index at the start of the current line; a page that opens on this
		// line stores them so drawing can restore them.
		byte lineStartFont = curFont;
		byte lineStartSpan = curSpan;
		byte lineStartRun = curRunIndex;
		boolean lineDone = false;
		boolean firstLine = false;
		if (lineCount == 0) {
			lineWidth[0] = 0;
			pageEnd[0] = 0;
			pageLineStart[0] = 0;
			pageFont[0] = lineStartFont;
			pageStyle[0] = 0;
			lineFont[0] = lineStartFont;
			pageSpace[0] = lineStartSpan;
			firstLine = true;
		}

		// Bytes above 32 are glyphs or tokens, byte 32 is a word gap and byte 10 a hard break; any
		// other byte adds nothing.
		for(int p = start; p < end; ++p) {
			int ch = data[p] & 255;
			if (ch > 32) {
				// The labelled block lets every token leave early to the overflow check below;
				// only plain glyphs and a doubled percent reach the glyph measurement at its end.
				token: {
					if (ch == 37) {
						++p;
						ch = data[p] & 255;
						// The number is formatted exactly as drawRun will draw it, so the measured
						// width matches the drawn one.
						if (ch == 110) {
							int count = formatNumber(numericArgs[curRunIndex], 10, -1);

							for(int k = 0; k < count; ++k) {
								int glyph = Sprite.index[digitBuf[k]] & 255;
								int frameId = sprites[curFont].fontData[glyph << 2] & 255;
								lineWidth[lineCount] += (sprites[curFont].moduleWidths[frameId] & 255) - sprites[curFont].fontData[(glyph << 2) + 1] + sprites[curFont].fontData[1] - 1;
							}

							++curRunIndex;
							break token;
						}

						// Digits right after the token are an inline frame number; otherwise the
						// next numeric argument is used.
						if (ch == 105) {
							int n;
							if (p + 1 < end && data[p + 1] != 10 && data[p + 1] != 32) {
								++p;
								n = data[p] - 48;
								while (p + 1 < end && data[p + 1] != 10 && data[p + 1] != 32) {
									++p;
									n = n * 10 + data[p] - 48;
								}
							} else {
								n = numericArgs[curRunIndex];
								++curRunIndex;
							}

							// A frame outside the image sprite adds no width, matching drawRun,
							// which skips it too.
							if (imgSprite != null && n < (imgSprite.moduleData.length >> 2)) {
								lineWidth[lineCount] += imgSprite.widthOf(n) + sprites[curFont].fontData[1];
							}
							break token;
						}

						// The font number runs up to the next space or newline; the byte after it
						// is then skipped and stands as a break point.
						if (ch == 102) {
							++p;
							int n = data[p] - 48;
							while (p + 1 < end && data[p + 1] != 10 && data[p + 1] != 32) {
								++p;
								n = n * 10 + data[p] - 48;
							}

							if (n < sprites.length) {
								// The line's font becomes the tallest font used on it, which
								// decides its row height.
								if (sprites[n].moduleHeights[0] > sprites[lineFont[lineCount]].moduleHeights[0]) {
									lineFont[lineCount] = (byte)n;
								}

								curFont = (byte)n;
								curSpan = 0;
							}

							++p;
							lastSpace = p;
							break token;
						}

						// A palette number beyond the current font's frameSlots is ignored.
						if (ch == 112) {
							++p;
							int n = data[p] - 48;
							while (p + 1 < end && data[p + 1] != 10 && data[p + 1] != 32) {
								++p;
								n = n * 10 + data[p] - 48;
							}

							if (n < sprites[curFont].frameSlots) {
								curSpan = (byte)n;
							}

							++p;
							break token;
						}

						// Forces a page break: the current line ends at the byte after the token,
						// page height gains one row, and a new page opens with the current font,
						// palette and run.
						if (ch == 106) {
							++p;
							breakPos[lineCount] = p;
							lineWidth[lineCount] = widthAtSpace;
							lineFont[lineCount] = fontAtSpace;
							curRunIndex = runAtSpace;
							lineWidth[lineCount] -= sprites[curFont].fontData[1] - 1;
							pageHeight[pageCount] += lineHeight + (sprites[lineFont[lineCount]].moduleHeights[0] & 255);
							growPageBuffers();
							pageEnd[pageCount] = breakPos[lineCount] + 1;
							pageLineStart[pageCount] = lineCount + 1;
							pageStyle[pageCount] = curRunIndex;
							pageFont[pageCount] = curFont;
							pageSpace[pageCount] = curSpan;
							firstLine = true;
							if (p < end - 1) {
								growLineBuffers();
								lineWidth[lineCount] = 0;
								lineFont[lineCount] = curFont;
								lastSpace = 0;
							}

							// Stopping as soon as the page after lastPage exists leaves the rest
							// of the text unscanned until it is needed.
							if (lastPage < pageCount) {
								return;
							}

							lineStartFont = curFont;
							lineStartSpan = curSpan;
							lineStartRun = curRunIndex;
							break token;
						}

						// Unknown tokens measure nothing; a doubled percent continues to the glyph
						// measurement and counts as one percent glyph.
						if (ch != 37) {
							break token;
						}
					}

					// Glyph advance: frame width minus the glyph's own value plus the font's
					// fontData[1] term minus 1; lineDone takes away one fontData[1] - 1 so the
					// last glyph carries no trailing spacing.
					int glyph = Sprite.index[ch] & 255;
					int frameId = sprites[curFont].fontData[glyph << 2] & 255;
					lineWidth[lineCount] += (sprites[curFont].moduleWidths[frameId] & 255) - sprites[curFont].fontData[(glyph << 2) + 1] + sprites[curFont].fontData[1] - 1;
				}

				int next;
				// A line that grows wider than maxWidth goes back to its last space, unless the
				// byte at p is 63, 33 or 58, which stay on the line they end. Setting p to the
				// space makes the loop resume just after it, and restoring the run index makes
				// arguments used after the space count again on the next line.
				if (lineWidth[lineCount] > maxWidth && lastSpace > 0 && (next = data[p] & 255) != 63 && next != 33 && next != 58) {
					breakPos[lineCount] = lastSpace;
					lineWidth[lineCount] = widthAtSpace;
					lineFont[lineCount] = fontAtSpace;
					curRunIndex = runAtSpace;
					p = lastSpace;
					lineDone = true;
				}
			} else if (ch == 32) {
				// Width, font and run are saved before the gap's own width is added, so a break
				// here leaves the space out of the line.
				lastSpace = p;
				widthAtSpace = lineWidth[lineCount];
				fontAtSpace = lineFont[lineCount];
				runAtSpace = curRunIndex;
				lineWidth[lineCount] += (sprites[curFont].moduleWidths[0] & 255) + sprites[curFont].fontData[1] - 1;
			} else if (ch == 10) {
				// A newline ends the line at its own offset.
				breakPos[lineCount] = p;
				lineDone = true;
			}

			// The last byte always closes the line, with the break set to the entry's end.
			if (p == end - 1) {
				breakPos[lineCount] = end;
				lineDone = true;
			}

			if (lineDone) {
				// Takes back the spacing added after the line's last glyph.
				lineWidth[lineCount] -= sprites[curFont].fontData[1] - 1;
				// The first line on a page adds only its font height, and each later line adds
				// lineHeight plus its font height. With height 10 and lineHeight 2, three lines
				// take 10 + 12 + 12 = 34, so with maxHeight 30 the third line opens a new page of
				// height 10.
				if (firstLine) {
					pageHeight[pageCount] = sprites[lineFont[lineCount]].moduleHeights[0] & 255;
					pageWidth[pageCount] = lineWidth[lineCount];
					firstLine = false;
				} else {
					int step = lineHeight + (sprites[lineFont[lineCount]].moduleHeights[0] & 255);
					pageHeight[pageCount] += step;
					if (pageHeight[pageCount] > maxHeight) {
						pageHeight[pageCount] -= step;
						growPageBuffers();
						// The new page begins just past the previous line's break and takes the
						// state saved at the start of this line.
						pageEnd[pageCount] = breakPos[lineCount - 1] + 1;
						pageLineStart[pageCount] = lineCount;
						pageHeight[pageCount] = sprites[lineFont[lineCount]].moduleHeights[0] & 255;
						pageWidth[pageCount] = lineWidth[lineCount];
						pageStyle[pageCount] = lineStartRun;
						pageFont[pageCount] = lineStartFont;
						pageSpace[pageCount] = lineStartSpan;
					} else if (lineWidth[lineCount] > pageWidth[pageCount]) {
						pageWidth[pageCount] = lineWidth[lineCount];
					}
				}

				// Advances to a fresh line unless the text is finished, so a final line is not
				// counted twice.
				if (p < end - 1) {
					growLineBuffers();
					lineWidth[lineCount] = 0;
					lineFont[lineCount] = curFont;
					lastSpace = 0;
				}

				// Same early stop as the forced page break, here after an ordinary line.
				if (lastPage < pageCount) {
					return;
				}

				lineStartFont = curFont;
				lineStartSpan = curSpan;
				lineStartRun = curRunIndex;
				lineDone = false;
			}
		}

		// Closes the last page: its end is the entry end, and its line range covers the final
		// line.
		growPageBuffers();
		pageEnd[pageCount] = end;
		pageLineStart[pageCount] = lineCount + 1;
	}

	// draw run chunk (digits, tokens, text)
	private static void drawRun(Graphics g, Sprite[] sprites, Sprite imgSprite, byte[] data, int pos, int len, int xPos, int yPos) {
		// Draws bytes pos to pos+len with the same token rules as layoutLines; a null g only
		// advances x, without drawing.
		int x = xPos;
		int y = yPos;
		int end = pos + len;

		// curRunIndex goes forward as %n and %i are used, so a page must start with the run index
		// layout stored for it.
		for (int p = pos; p < end; ++p) {
			int tok = data[p] & 255;
			if (tok > 32) {
				if (tok == 37) {
					++p;
					tok = data[p] & 255;
					if (tok == 110) {
						int count = formatNumber(numericArgs[curRunIndex], 10, -1);

						for (int k = 0; k < count; ++k) {
							int glyph = Sprite.index[digitBuf[k]] & 255;
							int frameId = sprites[curFont].fontData[glyph << 2] & 255;
							if (g != null) {
								sprites[curFont].drawChar(g, 0, glyph, x, y, 0, 0, 0);
							}

							x += (sprites[curFont].moduleWidths[frameId] & 255) - sprites[curFont].fontData[(glyph << 2) + 1] + sprites[curFont].fontData[1] - 1;
						}

						++curRunIndex;
					} else if (tok == 105) {
						int n;
						if (p + 1 < end && data[p + 1] != 10 && data[p + 1] != 32) {
							++p;
							n = data[p] - 48;
							while (p + 1 < end && data[p + 1] != 10 && data[p + 1] != 32) {
								++p;
								n = n * 10 + data[p] - 48;
							}
						} else {
							n = numericArgs[curRunIndex];
							++curRunIndex;
						}

						if (imgSprite != null && n < (imgSprite.moduleData.length >> 2)) {
							if (g != null) {
								imgSprite.paintFrame(g, n, x, y, 0, 0, 0);
							}

							x += imgSprite.widthOf(n) + sprites[curFont].fontData[1];
						}
					} else if (tok == 102) {
						++p;
						int n = data[p] - 48;
						while (p + 1 < end && data[p + 1] != 10 && data[p + 1] != 32) {
							++p;
							n = n * 10 + data[p] - 48;
						}

						if (n < sprites.length) {
							// y shifts by the height difference of the old and new fonts: going
							// from a 12-pixel to a 16-pixel font moves y up by 4. The new font's
							// variant resets to 0.
							y += (sprites[curFont].moduleHeights[0] & 255) - (sprites[n].moduleHeights[0] & 255);
							curFont = (byte)n;
							sprites[n].variant = 0;
						}

						++p;
					} else if (tok == 112) {
						++p;
						int n = data[p] - 48;
						while (p + 1 < end && data[p + 1] != 10 && data[p + 1] != 32) {
							++p;
							n = n * 10 + data[p] - 48;
						}

						if (n < sprites[curFont].frameSlots) {
							sprites[curFont].variant = n;
						}

						++p;
					} else if (tok == 106) {
						// A forced page break draws nothing; only the byte after the token is
						// skipped.
						++p;
					} else if (tok == 37) {
						// A doubled percent draws one percent glyph.
						int glyph = Sprite.index[tok] & 255;
						int frameId = sprites[curFont].fontData[glyph << 2] & 255;
						if (g != null) {
							sprites[curFont].drawChar(g, 0, glyph, x, y, 0, 0, 0);
						}

						x += (sprites[curFont].moduleWidths[frameId] & 255) - sprites[curFont].fontData[(glyph << 2) + 1] + sprites[curFont].fontData[1] - 1;
					}
				} else {
					int glyph = Sprite.index[tok] & 255;
					int frameId = sprites[curFont].fontData[glyph << 2] & 255;
					if (g != null) {
						sprites[curFont].drawChar(g, 0, glyph, x, y, 0, 0, 0);
					}

					x += (sprites[curFont].moduleWidths[frameId] & 255) - sprites[curFont].fontData[(glyph << 2) + 1] + sprites[curFont].fontData[1] - 1;
				}
			} else if (tok == 32 || tok == 10) {
				// Newlines advance like spaces here, since line breaks are handled by the caller.
				x += (sprites[curFont].moduleWidths[0] & 255) + sprites[curFont].fontData[1] - 1;
			}
		}

	}

	// advance to the next line, growing the line arrays when full
	private static void growLineBuffers() {
		// Moves to the next line; when the arrays are full they grow by 90, so 90 lines become
		// 180.
		++lineCount;
		int current = breakPos.length;

		// Old contents are copied, and the old arrays are dropped before the collection so that
		// only the new ones stay.
		if (lineCount >= current) {
			System.out.println("STR TOOLS WARNING: carry buffer is too small");
			int[][] intArraysNew = new int[2][current + 90];
			byte[] byteArrayNew = new byte[current + 90];

			for(int i = 0; i < current; ++i) {
				intArraysNew[0][i] = breakPos[i];
				intArraysNew[1][i] = lineWidth[i];
				byteArrayNew[i] = lineFont[i];
			}

			// Old references are cleared before collectGarbage so that the old arrays can be
			// reclaimed.
			breakPos = null;
			lineWidth = null;
			lineFont = null;
			collectGarbage();
			breakPos = intArraysNew[0];
			lineWidth = intArraysNew[1];
			lineFont = byteArrayNew;
		}

	}

	// advance to the next page, growing the page arrays when full
	private static void growPageBuffers() {
		// Moves to the next page; when the arrays are full, all seven page tables grow together by
		// 10, keeping equal lengths.
		++pageCount;
		int i = pageEnd.length;

		if (pageCount >= i) {
			System.out.println("STR TOOLS WARNING: page buffer is too small");
			int[][] newInts = new int[4][i + 10];
			byte[][] newBytes = new byte[3][i + 10];
			for (int j = 0; j < i; ++j) {
				newInts[0][j] = pageEnd[j];
				newInts[1][j] = pageLineStart[j];
				newInts[2][j] = pageHeight[j];
				newInts[3][j] = pageWidth[j];
				newBytes[0][j] = pageStyle[j];
				newBytes[1][j] = pageFont[j];
				newBytes[2][j] = pageSpace[j];
			}

			pageEnd = null;
			pageLineStart = null;
			pageHeight = null;
			pageWidth = null;
			pageStyle = null;
			pageFont = null;
			pageSpace = null;
			collectGarbage();
			pageEnd = newInts[0];
			pageLineStart = newInts[1];
			pageHeight = newInts[2];
			pageWidth = newInts[3];
			pageStyle = newBytes[0];
			pageFont = newBytes[1];
			pageSpace = newBytes[2];
		}

	}

	/**
	 * Setting cachedPack to -1 invalidates the paged-layout cache, because these simple draws
	 * overwrite the shared lineWidth table.
	 */
	public static void drawTextSimple(Graphics g, Sprite fontSprite, int pack, int id, int xLoc, int yLoc, int anchor) {
		// Draws one entry as one or more lines split only at newlines, with no width limit; the
		// reset of lineCount and curRunIndex means numeric arguments are read from index 0.
		int start = getTextEntry(pack, id);
		int length = getTextSpan(pack, id, start);
		lineCount = 0;
		curRunIndex = 0;
		cachedPack = -1;
		drawLines(g, fontSprite, null, textData[pack], start, length, xLoc, yLoc, anchor);
	}

	/**
	 * Same as drawTextSimple, but %i tokens draw frames from imgSprite.
	 */
	public static void drawTextWithSecond(Graphics g, Sprite fontSprite, Sprite imgSprite, int pack, int id, int xLoc, int yLoc, int anchor) {
		int start = getTextEntry(pack, id);
		int length = getTextSpan(pack, id, start);
		lineCount = 0;
		curRunIndex = 0;
		cachedPack = -1;
		drawLines(g, fontSprite, imgSprite, textData[pack], start, length, xLoc, yLoc, anchor);
	}

	/**
	 * Fills lineWidth per line and Sprite.totalHeight without drawing, for use with
	 * getLineHeightValue and getLineHeight.
	 */
	public static void measureText(Sprite fontSprite, Sprite imgSprite, int pack, int id) {
		int start = getTextEntry(pack, id);
		int length = getTextSpan(pack, id, start);
		lineCount = 0;
		curRunIndex = 0;
		cachedPack = -1;
		measureLines(fontSprite, imgSprite, textData[pack], start, length);
	}

	public static int getLineHeightValue() {
		int maxWidth = 0;

		for(int i = 0; i <= lineCount; ++i) {
			if (lineWidth[i] > maxWidth) {
				maxWidth = lineWidth[i];
			}
		}

		return maxWidth;
	}

	/**
	 * Total height from the last measureLines: one row height plus lineHeight and a row height for
	 * each newline.
	 */
	public static int getLineHeight() {
		return Sprite.totalHeight;
	}

	/**
	 * Draws lines separated only by newlines, positioned by MIDP-style anchor bits at x and y.
	 */
	private static void drawLines(Graphics g, Sprite sprite, Sprite imgSprite, byte[] data, int startOffset, int length, int x, int y, int anchor) {
		int curX = x;
		int rowHeight = sprite.moduleHeights[0] & 255;
		// 43 joins HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (32) from the MIDP Graphics
		// constants; any of them needs a measuring pass first, because the line widths and total
		// height must be known.
		if ((anchor & 43) != 0) {
			measureLines(sprite, imgSprite, data, startOffset, length);
			if ((anchor & 8) != 0) {
				curX -= lineWidth[0];
			} else if ((anchor & 1) != 0) {
				curX -= lineWidth[0] >> 1;
			}

			if ((anchor & 32) != 0) {
				y -= Sprite.totalHeight;
			} else if ((anchor & 2) != 0) {
				y -= Sprite.totalHeight >> 1;
			}
		}

		int line = 1;
		int currentY = y;
		int end = startOffset + length;

		for(int p = startOffset; p < end; ++p) {
			int ch = data[p] & 255;
			if (ch > 32) {
				int glyph;
				if (ch == 37) {
					++p;
					int tok = data[p] & 255;
					if (tok == 110) {
						int count = formatNumber(numericArgs[curRunIndex], 10, -1);

						for(int k = 0; k < count; ++k) {
							int digitGlyph = Sprite.index[digitBuf[k]] & 255;
							int frameId = sprite.fontData[digitGlyph << 2] & 255;
							sprite.drawChar(g, 0, digitGlyph, curX, currentY, 0, 0, 0);
							curX += (sprite.moduleWidths[frameId] & 255) - sprite.fontData[(digitGlyph << 2) + 1] + sprite.fontData[1] - 1;
						}

						++curRunIndex;
						continue;
					}

					// Unlike layoutLines and drawRun, %i here always takes the next numeric
					// argument.
					if (tok == 105) {
						int n = numericArgs[curRunIndex];
						++curRunIndex;
						if (imgSprite != null && n < (imgSprite.moduleData.length >> 2)) {
							imgSprite.paintFrame(g, n, curX, currentY, 0, 0, 0);
							curX += imgSprite.widthOf(n) + sprite.fontData[1];
							if (imgSprite.heightOf(n) > rowHeight) {
								rowHeight = imgSprite.heightOf(n);
							}
						}

						continue;
					}

					glyph = Sprite.index[tok] & 255;
				} else {
					glyph = Sprite.index[ch] & 255;
				}

				int frameId = sprite.fontData[glyph << 2] & 255;
				sprite.drawChar(g, 0, glyph, curX, currentY, 0, 0, 0);
				curX += (sprite.moduleWidths[frameId] & 255) - sprite.fontData[(glyph << 2) + 1] + sprite.fontData[1] - 1;
			} else if (ch == 32) {
				curX += (sprite.moduleWidths[0] & 255) + sprite.fontData[1] - 1;
			} else if (ch == 10) {
				// Each new line starts from the anchor x again, moved by its own measured width
				// for right or centred anchors.
				curX = x;
				if ((anchor & 8) != 0) {
					curX -= lineWidth[line];
				} else if ((anchor & 1) != 0) {
					curX -= lineWidth[line] >> 1;
				}

				++line;
				// The step uses the tallest image on the finished row, then resets to the font
				// height for the next row.
				currentY += sprite.lineHeight + rowHeight;
				rowHeight = sprite.moduleHeights[0] & 255;
			}
		}

	}

	// measure line widths and total height of a text entry
	private static void measureLines(Sprite sprite, Sprite imgSprite, byte[] data, int pos, int maxLen) {
		// Starts with one row of font height; each newline adds lineHeight plus the tallest item
		// on the row it closes.
		Sprite.totalHeight = sprite.moduleHeights[0] & 255;
		int width = 0;
		int end = pos + maxLen;
		int rowHeight = sprite.moduleHeights[0] & 255;

		for(int p = pos; p < end; ++p) {
			int ch = data[p] & 255;
			if (ch > 32) {
				int glyph;
				if (ch == 37) {
					++p;
					int tok = data[p] & 255;
					if (tok == 110) {
						int count = formatNumber(numericArgs[curRunIndex], 10, -1);

						for(int k = 0; k < count; ++k) {
							int digitGlyph = Sprite.index[digitBuf[k]] & 255;
							int frameId = sprite.fontData[digitGlyph << 2] & 255;
							width += (sprite.moduleWidths[frameId] & 255) - sprite.fontData[(digitGlyph << 2) + 1] + sprite.fontData[1] - 1;
						}

						++curRunIndex;
						continue;
					}

					if (tok == 105) {
						int n = numericArgs[curRunIndex];
						++curRunIndex;
						if (imgSprite != null && n < (imgSprite.moduleData.length >> 2)) {
							width += imgSprite.widthOf(n) + sprite.fontData[1];
							if (imgSprite.heightOf(n) > rowHeight) {
								rowHeight = imgSprite.heightOf(n);
							}
						}

						continue;
					}

					glyph = Sprite.index[tok] & 255;
				} else {
					glyph = Sprite.index[ch] & 255;
				}

				int frameId = sprite.fontData[glyph << 2] & 255;
				width += (sprite.moduleWidths[frameId] & 255) - sprite.fontData[(glyph << 2) + 1] + sprite.fontData[1] - 1;
			} else if (ch == 32) {
				width += (sprite.moduleWidths[0] & 255) + sprite.fontData[1] - 1;
			} else if (ch == 10) {
				// The finished line's width is stored before growLineBuffers advances lineCount.
				lineWidth[lineCount] = width - sprite.fontData[1] - 1;
				growLineBuffers();
				width = 0;
				Sprite.totalHeight += sprite.lineHeight + rowHeight;
				rowHeight = sprite.moduleHeights[0] & 255;
			}
		}

		lineWidth[lineCount] = width - sprite.fontData[1] - 1;
		// Reset so a draw that follows uses numeric arguments from index 0 again.
		curRunIndex = 0;
	}

	// format a number into digitBuf with group separators; returns its length
	private static int formatNumber(int number, int base, int length) {
		// With a negative length the digit count is found here; other lengths are used as given.
		int separatorCount = 0;
		if (length < 0) {
			int rest = number;
			length = 0;
			// Digits are counted by dividing until nothing is left, with a separator after every
			// third digit when more remain. 1234567 gives length 7 and 2 separators, 9 bytes in
			// all.
			while (rest >= 1) {
				rest /= base;
				++length;
				if (length % 3 == 0 && rest >= 1) {
					++separatorCount;
				}
			}

			// The counting loop never runs for 0, so it is given one digit.
			if (number == 0) {
				length = 1;
			}
		}

		// When the language's separator is 32, a four-digit number gets no separator: 1234 stays
		// as four bytes.
		if (separators[Game.language] == 32 && length == 4) {
			separatorCount = 0;
		}

		int separatorsLeft = separatorCount;
		int remaining = length;
		// Fills from the right: for 1234567, digits 7, 6, 5 go to positions 8, 7, 6, a separator
		// to 5, then 4, 3, 2 to 4, 3, 2, a separator to 1 and 1 to 0.
		while (remaining != 0) {
			digitBuf[remaining - 1 + separatorsLeft] = digits[number % base];
			// After every third digit from the right a separator is placed to its left, but never
			// before the leading digit.
			if ((length - remaining + 1) % 3 == 0 && remaining > 1 && separatorsLeft > 0) {
				--separatorsLeft;
				digitBuf[remaining - 1 + separatorsLeft] = separators[Game.language];
			}

			--remaining;
			number /= base;
		}

		return length + separatorCount;
	}

	// open resource file and read offsets
	public static void loadResource(String path) {
		// Any earlier stream is closed first; a failed open leaves resStream null or partly read.
		closeResource();
		try {
			resStream = new DataInputStream(path.getClass().getResourceAsStream(path));
			// Header: a single byte giving the record count, then one little-endian offset of four
			// bytes per record.
			recordCount = resStream.read();
			offsets = new int[recordCount];

			for(int i = 0; i < recordCount; ++i) {
				// Offsets are relative to the byte after the header, since readResource skips only
				// the difference from the current record.
				offsets[i] = resStream.read() & 255;
				offsets[i] |= (resStream.read() & 255) << 8;
				offsets[i] |= (resStream.read() & 255) << 16;
				offsets[i] |= (resStream.read() & 255) << 24;
			}

			nextRecord = 0;
		} catch (Exception e) {
		}
	}

	// read a record from resource stream
	public static byte[] readResource(int i) {
		// Records must be read in rising index order. With offsets {0, 10, 10, 25}, record 0 is 10
		// bytes, record 1 is empty and gives null, and record 2 is 15 bytes.
		byte[] data = null;
		// The last offset only marks an end, so recordCount - 2 is the highest readable index.
		if (i >= 0 && i < recordCount - 1) {
			int length = offsets[i + 1] - offsets[i];
			if (length == 0) {
				return null;
			} else {
				try {
					// A record already passed cannot be read again without reopening the file.
					if (i < nextRecord) {
						return null;
					}

					// Skips the bytes of unread records between the current position and the
					// wanted one.
					int skipBytes = offsets[i] - offsets[nextRecord];
					if (skipBytes > 0) {
						resStream.skipBytes(skipBytes);
					}

					data = new byte[length];
					resStream.readFully(data);
					nextRecord = i + 1;
				} catch (Exception e) {
				}
				return data;
			}
		} else {
			return null;
		}
	}

	// cleanup resource stream
	public static void closeResource() {
		// Offsets and the count are cleared whether or not close succeeded.
		if (resStream != null) {
			try {
				resStream.close();
				resStream = null;
			} catch (Exception e) {
			}
		}

		offsets = null;
		recordCount = 0;
	}

	public static boolean isResourceClosed() {
		return resStream == null ? true : false;
	}

	// record store helpers
	private static void ensureRecords(int count) {
		// Creates count placeholder records only in an empty store "a"; with ids starting at 1, a
		// count of 2 gives records 1 and 2.
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("a", true);
			// A store that already has records is left alone, so saved data survives.
			if (store.getNumRecords() != 0) {
				return;
			}

			for(int i = 0; i < count; ++i) {
				store.addRecord(emptyRecord, 0, 1);
			}
		} catch (Exception re) {
			return;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Opens and closes the store around each read; any error yields null.
	 */
	private static byte[] readRecord(int index) {
		byte[] data = null;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("a", true);
			data = store.getRecord(index);
		} catch (Exception re) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}

		}

		return data;
	}

	/**
	 * setRecord needs the record id to exist already, which ensureRecords provides; failures are
	 * silently dropped.
	 */
	private static void writeRecord(int index, byte[] data) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("a", true);
			store.setRecord(index, data, 0, data.length);
		} catch (Exception re) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Record 1 holds settings and record 2 holds progress.
	 */
	public static void initRecords() {
		ensureRecords(2);
	}

	/**
	 * True whenever record 1 can be read, including the one-byte placeholder.
	 */
	public static boolean hasSave() {
		byte[] data = readRecord(1);
		return data != null;
	}

	/**
	 * Layout: lang, tipStage, careerSaved, moreGamesSeen, then progress flattened row by row. A
	 * placeholder or missing record throws here.
	 */
	public static void loadSettings() {
		byte[] data = null;
		int index = 0;
		data = readRecord(1);
		tipStage = data[1];
		Game.language = data[0];
		careerSaved = data[2];
		moreGamesSeen = data[3];
		index = 4;

		// The number of bytes read follows the current dimensions of Game.unlocks, which must
		// match those used by saveSettings.
		for(int i = 0; i < Game.unlocks.length; ++i) {
			for(int j = 0; j < Game.unlocks[i].length; ++j) {
				Game.unlocks[i][j] = data[index++];
			}
		}

	}

	/**
	 * Writes record 1 as four setting bytes followed by every unlock byte, row by row.
	 */
	public static void saveSettings() {
		int total = 0;
		int index = 0;

		for(int i = 0; i < Game.unlocks.length; ++i) {
			total += Game.unlocks[i].length;
		}

		byte[] data;
		(data = new byte[4 + total])[1] = tipStage;
		// Game.language is stored in one byte.
		data[0] = (byte)Game.language;
		data[2] = careerSaved;
		data[3] = moreGamesSeen;
		index = 4;

		for(int i = 0; i < Game.unlocks.length; ++i) {
			for(int j = 0; j < Game.unlocks[i].length; ++j) {
				data[index++] = Game.unlocks[i][j];
			}
		}

		writeRecord(1, data);
	}

	/**
	 * Reads record 2 in the exact order saveProgress writes it; a record shorter than the arrays
	 * need throws.
	 */
	public static void loadProgress() {
		if (Game.playerState != null && Game.nodeTable != null && Game.nodeData != null) {
			int num = Game.playerState.length;
			int index = 0;
			byte[] data = null;
			data = readRecord(2);

			int i;
			// Player state first, then every nodeTable value row by row, then elements 1 and 16 of
			// each nodeData entry.
			for(i = 0; i < num; ++i) {
				Game.playerState[i] = readIntLE(data, index);
				index += 4;
			}

			for(i = 0; i < Game.nodeTable.length; ++i) {
				for(int j = 0; j < Game.nodeTable[i].length; ++j) {
					Game.nodeTable[i][j] = readIntLE(data, index);
					index += 4;
				}
			}

			for(i = 0; i < Game.nodeData.length; ++i) {
				for(int j = 0; j < Game.nodeData[i].length; ++j) {
					// Only elements 1 and 16 of each node entry are restored; the rest keep their
					// current values.
					Game.nodeData[i][j][1] = readIntLE(data, index);
					index += 4;
					Game.nodeData[i][j][16] = readIntLE(data, index);
					index += 4;
				}
			}

		}
	}

	/**
	 * Does nothing unless all three progress arrays exist.
	 */
	public static void saveProgress() {
		int levels2 = 0;
		int levels = 0;
		int size = 0;
		int index = 0;
		if (Game.playerState != null && Game.nodeTable != null && Game.nodeData != null) {
			final int numScores = Game.playerState.length;

			for(int i = 0; i < Game.nodeTable.length; ++i) {
				levels2 += Game.nodeTable[i].length;
			}

			for(int i = 0; i < Game.nodeData.length; ++i) {
				for(int j = 0; j < Game.nodeData[i].length; ++j) {
					levels += 2;
				}
			}

			// Four bytes per value: 3 player values, a nodeTable of 2 rows of 5 and 4 node entries
			// give (3 + 10 + 8) * 4 = 84 bytes.
			int count = numScores + levels2 + levels;
			size = count * 4;
			byte[] data = new byte[size];

			int i;
			for(i = 0; i < Game.playerState.length; ++i) {
				writeIntLE(data, index, Game.playerState[i]);
				index += 4;
			}

			for(i = 0; i < Game.nodeTable.length; ++i) {
				for(int j = 0; j < Game.nodeTable[i].length; ++j) {
					writeIntLE(data, index, Game.nodeTable[i][j]);
					index += 4;
				}
			}

			for(i = 0; i < Game.nodeData.length; ++i) {
				for(int j = 0; j < Game.nodeData[i].length; ++j) {
					writeIntLE(data, index, Game.nodeData[i][j][1]);
					index += 4;
					writeIntLE(data, index, Game.nodeData[i][j][16]);
					index += 4;
				}
			}

			writeRecord(2, data);
		}
	}

	/**
	 * Saves the current screen, variant and cursor and then sets the cursor to 1.
	 */
	public static void pushScreen() {
		if (stackTop < 7) {
			++stackTop;
		} else {
			// When all eight slots are used, the oldest entry is dropped by shifting the rest
			// down, and the new one goes into slot 7.
			for(int i = 1; i < 8; ++i) {
				stackScreen[i - 1] = stackScreen[i];
				stackVariant[i - 1] = stackVariant[i];
				stackCursor[i - 1] = stackCursor[i];
			}
		}

		stackScreen[stackTop] = screenState;
		stackVariant[stackTop] = screenVariant;
		stackCursor[stackTop] = cursorPos;
		cursorPos = 1;
	}

	/**
	 * setScreen applies the variant-0 substitution again, so a popped main menu reflects the
	 * current link and career state.
	 */
	public static void popScreen() {
		screenState = stackScreen[stackTop];
		setScreen(stackVariant[stackTop], stackCursor[stackTop]);
		--stackTop;
	}

	public static void resetScreenStack() {
		stackTop = -1;
	}

	/**
	 * Selects a menu row, counts its selectable and enabled items, and moves the cursor forward to
	 * an enabled item.
	 */
	public static void setScreen(int variant, int cursor) {
		// Variant 0 becomes 16 with links and a saved career, 15 with links only and 14 with a
		// saved career only. Compared with row 0, row 14 adds command 1, row 15 adds 6 and row 16
		// adds both.
		if (variant == 0) {
			if (hasAnyLink) {
				if (careerSaved == 1) {
					variant = 16;
				} else {
					variant = 15;
				}
			} else if (careerSaved == 1) {
				variant = 14;
			}
		}

		screenVariant = variant;
		cursorPos = cursor;
		currentMenu = menuTable[variant];
		selectableCount = 0;
		enabledCount = 0;

		// Only the item slots 2 to length-3 are counted; the title and the two key commands are
		// not.
		for(int i = 2; i <= currentMenu.length - 3; ++i) {
			if ((currentMenu[i] & 131072) == 0) {
				++selectableCount;
				if ((currentMenu[i] & 65536) == 0) {
					++enabledCount;
				}
			}
		}

		// The walk only starts when an enabled item exists, so it always ends; it wraps from
		// length-3 back to 2.
		if (enabledCount > 0) {
			while((currentMenu[cursorPos] & 196608) != 0) {
				++cursorPos;
				if (cursorPos > currentMenu.length - 3) {
					cursorPos = 2;
				}
			}
		}

	}

	/**
	 * Pushes the current screen and opens the new row with the cursor on its first item.
	 */
	public static void enterScreen(int screen) {
		pushScreen();
		setScreen(screen, 2);
		Game.repaintNeeded = true;
	}

	/**
	 * Moves the cursor on up and down keys, then runs at most one command: the 32768 key command,
	 * else the 65536 key command, else the selected item.
	 */
	public static void handleMenuInput() {
		if (enabledCount > 0) {
			// 1028 combines the bits mapKeyCode gives for code 1 and KEY_NUM2; 2304 below combines
			// code 2 and KEY_NUM8.
			if ((keysPressed & 1028) != 0) {
				do {
					--cursorPos;
					// Moving up from the first item (index 2) wraps to the last item at length-3.
					if (cursorPos <= 1) {
						cursorPos = currentMenu.length - 3;
					}
				} while((currentMenu[cursorPos] & 196608) != 0);

				Game.repaintNeeded = true;
			} else if ((keysPressed & 2304) != 0) {
				do {
					++cursorPos;
					if (cursorPos > currentMenu.length - 3) {
						cursorPos = 2;
					}
				} while((currentMenu[cursorPos] & 196608) != 0);

				Game.repaintNeeded = true;
			}
		}

		// A key command of -1 means the key does nothing in this menu.
		if ((keysPressed & 32768) != 0) {
			if (currentMenu[currentMenu.length - 2] != -1) {
				runCommand(currentMenu[currentMenu.length - 2]);
			}
		} else if ((keysPressed & 65536) != 0) {
			if (currentMenu[currentMenu.length - 1] != -1) {
				runCommand(currentMenu[currentMenu.length - 1]);
			}
		} else if ((keysPressed & 16416) != 0 && enabledCount > 0) {
			// 16416 combines the bits for code 5 and KEY_NUM5; selecting needs at least one
			// enabled item.
			runCommand(currentMenu[cursorPos]);
		}

	}

	/**
	 * Runs a menu command by its low 16 bits; bit 65536 marks a disabled command that does
	 * nothing.
	 */
	private static void runCommand(int command) {
		if ((command & 65536) == 0) {
			int id = command & '\uffff';
			switch(id) {
				case 1:
					Game.startStage(3);
					return;
				case 2:
					// With a saved career, dialog 59 asks first; its yes clears careerSaved and
					// tipStage before starting stage 3.
					if (careerSaved == 1) {
						openDialog(59, 1);
						return;
					}

					Game.startStage(3);
					return;
				case 3:
					enterScreen(1);
					return;
				case 4:
					enterScreen(11);
					return;
				case 5:
					enterScreen(7);
					menuCounter = 0;
					scrollAtEnd = false;
					return;
				// Marks the item as seen and saves settings at once, so its icon stays hidden
				// after a restart.
				case 6:
					Game.clearSpriteSlot(-1);
					Game.spriteSets[0] = null;
					if (moreGamesSeen == 0) {
						moreGamesSeen = 1;
						saveSettings();
					}

					Game.startStage(4);
					return;
				case 7:
					enterScreen(8);
					menuCounter = 0;
					scrollAtEnd = false;
					return;
				case 8:
					openDialog(57, 1);
					return;
				// Runs the item under the cursor, letting a key command act as select.
				case 10:
					runCommand(currentMenu[cursorPos]);
					return;
				// Steps to the next page of dialog text, or back to page 0 once drawDialog
				// reported the last page.
				case 11:
					if (scrollAtEnd) {
						menuCounter = 0;
					} else {
						++menuCounter;
					}

					Game.repaintNeeded = true;
					return;
				case 12:
					popScreen();
					Game.repaintNeeded = true;
					return;
				// Leaves the menu for screen state 4, marks the current layer for redraw and calls
				// Game.pauseClock(true).
				case 14:
					popScreen();
					screenState = 4;
					Game.repaintNeeded = true;
					Game.layerHeaders[Game.currentLayer].needsRedraw = true;
					Game.pauseClock(true);
					return;
				case 15:
					openDialog(66, 1);
					return;
				// Each item picks a level and opens its row: id 19 sets levelIndex 2 and enters
				// screen 4.
				case 17:
				case 18:
				case 19:
				case 20:
					Game.levelIndex = id - 17;
					enterScreen(2 + (id - 17));
					return;
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
					// cursorPos - 2 is the item's position in the row and also the slot in the
					// unlocks row: cursor 4 is slot 2. A locked slot does nothing unless the cheat
					// is on.
					if (Game.unlocks[Game.levelIndex][cursorPos - 2] != 1 && !cheatActivated) {
						break;
					}

					Game.clearSpriteSlot(-1);
					Game.setMode(2, 0);
					Game.currentLayer = cursorPos - 2;
					Game.clearPickups();
					pushScreen();
					Game.startStage(99);
					break;
				// The dialog's first button; dialogCode set by openDialog decides what a yes does.
				case 54:
					switch(dialogCode) {
						case 56:
							Game.soundEnabled = true;
							// The three entries hold the current sound command, so after a change
							// the menus offer the other choice, 67 or 68.
							menuTable[6][5] = 67;
							menuTable[11][2] = 67;
							menuTable[10][4] = 67;
							Game.clearAll();
							Game.resetLevel();
							Game.drawDialogAndRepaint(0);
							screenState = 14;
							Game.repaintNeeded = true;
							Game.playSound(0);
							break;
						case 57:
							screenState = 5;
							break;
						case 58:
							Game.releaseLevel();
							Game.setMode(0, 0);
							Game.startStage(1);
							Game.releaseStageAll();
							break;
						case 59:
							careerSaved = 0;
							tipStage = 0;
							Game.startStage(3);
							break;
						case 66:
							Game.endTurn();
							break;
						case 80:
							resetScreenStack();
							Game.enterNode(Game.levelIndex, Game.nodeIndex);
							Game.clearPickups();
							Game.drawMenuBackdrop();
							Game.drawTransitionEnd();
							break;
						default:
							break;
					}

					return;
				case 55:
					switch(dialogCode) {
						case 56:
							Game.soundEnabled = false;
							menuTable[6][5] = 68;
							menuTable[11][2] = 68;
							menuTable[10][4] = 68;
							Game.clearAll();
							Game.resetLevel();
							Game.drawDialogAndRepaint(0);
							screenState = 14;
							Game.repaintNeeded = true;
							Game.playSound(0);
							break;
						// Each of these no choices returns to the screen and variant saved by
						// openDialog, with the cursor on the first item.
						case 57:
						case 58:
						case 66:
							screenState = savedScreen;
							setScreen(savedVariant, 2);
							break;
						case 59:
							screenState = savedScreen;
							setScreen(savedVariant, 2);
							break;
						// A no to dialog 80 does not restore the saved screen; it calls
						// Game.resetStage instead.
						case 80:
							Game.resetStage();
							break;
						default:
							break;
					}

					Game.repaintNeeded = true;
					return;
				case 65:
					openDialog(58, 1);
					return;
				// Turns sound off and makes the three menu entries offer 68 instead; command 68 is
				// the reverse and also plays sound 4.
				case 67:
					menuTable[6][5] = 68;
					menuTable[11][2] = 68;
					menuTable[10][4] = 68;
					Game.stopSound();
					Game.soundEnabled = false;
					Game.repaintNeeded = true;
					return;
				case 68:
					menuTable[6][5] = 67;
					menuTable[11][2] = 67;
					menuTable[10][4] = 67;
					Game.soundEnabled = true;
					Game.playSound(4);
					Game.repaintNeeded = true;
					return;
				case 69:
					enterScreen(12);
					return;
				// Each language command stores its own language value, which does not follow
				// command order (72 sets 3, 73 sets 2), then restarts with stage 2.
				case 70:
					Game.language = 0;
					Game.startStage(2);
					return;
				case 71:
					Game.language = 1;
					Game.startStage(2);
					return;
				case 72:
					Game.language = 3;
					Game.startStage(2);
					return;
				case 73:
					Game.language = 2;
					Game.startStage(2);
					return;
				case 74:
					Game.language = 5;
					Game.startStage(2);
					return;
				case 75:
					Game.language = 4;
					Game.startStage(2);
					return;
				case 76:
					Game.language = 6;
					Game.startStage(2);
					return;
				default:
					break;
			}
		}

	}

	/**
	 * The menu is centred in the band between the two title frames of bank 11 and y 302: a title
	 * height of 60 gives a centre of 60 + 121 = 181.
	 */
	public static void drawTitle(Graphics g, Sprite sprite) {
		int menuHeight = Game.frameHeight(Game.spriteBanks[11], 0) + Game.frameHeight(Game.spriteBanks[11], 1);
		drawMenu(g, sprite, menuHeight + (302 - menuHeight >> 1));
	}

	/**
	 * Draws the active menu centred on yOffset; the background, text and arrows are drawn only
	 * when Game.repaintNeeded is set.
	 */
	public static void drawMenu(Graphics g, Sprite sprite, int yOffset) {
		int originalSpacing = sprite.lineHeight;
		// Rows use a 2-pixel gap; the sprite's own lineHeight is put back at the end.
		sprite.lineHeight = 2;
		int frameHeight = sprite.moduleHeights[0] & 255;
		int spacing = sprite.lineHeight;
		// n items (row length minus 4) take n font heights plus n + 1 gaps: six items of height 12
		// give 72 + 14 = 86.
		int menuHeight = (currentMenu.length - 4) * frameHeight + spacing * (currentMenu.length - 3);
		int rowY = yOffset - (menuHeight >> 1);
		if (Game.repaintNeeded) {
			sprite.variant = 0;
			if (currentMenu[1] > -1 && Game.spriteBanks[11] != null) {
				sprite.variant = 0;
				if (currentMenu[1] > -1) {
					int titleY = Game.frameHeight(Game.spriteBanks[11], 0);
					Game.spriteSets[2].variant = 0;
					drawTextSimple(g, Game.spriteSets[2], currentMenu[0], currentMenu[1], 120, titleY, 33);
				} else if (screenState != 11) {
					graphics.setColor(3355443);
					graphics.fillRect(0, rowY, 240, menuHeight);
				}
			} else if (screenState != 11 && screenVariant != 7) {
				graphics.setColor(3355443);
				graphics.fillRect(0, rowY, 240, menuHeight);
			}
		}

		int itemY = rowY + spacing;

		for(int i = 2; i < currentMenu.length - 2; ++i) {
			// Item 6 is drawn with variant 2 unless the cursor is on it, which always uses variant
			// 1.
			if (currentMenu[i] == 6) {
				sprite.variant = 2;
				if (currentMenu[i] == 6) {
					sprite.variant = 2;
				}
			}

			if (i == cursorPos) {
				sprite.variant = 1;
			} else if (currentMenu[i] != 6) {
				sprite.variant = 0;
			}

			if (Game.repaintNeeded) {
				if (i == cursorPos) {
					g.setColor(16766472);
					g.fillRect(0, itemY - 1, 240, frameHeight + 2);
				}

				// On the level rows (variants 2 to 5) a locked slot shows pack 0 entry 78 instead
				// of its name, unless the cheat is on.
				if (screenVariant >= 2 && screenVariant <= 5 && !cheatActivated && Game.unlocks[Game.levelIndex][i - 2] == 0) {
					drawTextSimple(graphics, sprite, 0, 78, 120, itemY, 17);
				} else {
					drawTextSimple(graphics, sprite, currentMenu[0], currentMenu[i], 120, itemY, 17);
				}
			}

			// The arrows use the width measured by the drawTextSimple just above for this row, so
			// they must be drawn after it. A 80-wide text and 8-wide arrow put the left arrow at
			// 120 - 40 - 8 - 2 = 70.
			if (Game.repaintNeeded && i == cursorPos) {
				int rowHeight = getLineHeight();
				int rowWidth = getLineHeightValue();
				int arrowX = 120 - (rowWidth >> 1) - Game.spriteBanks[12].widthOf(5) - (Game.spriteBanks[12].widthOf(5) >> 2);
				int arrowY = itemY + (rowHeight >> 1) - (Game.spriteBanks[12].heightOf(5) >> 1);
				Game.spriteBanks[12].paintFrame(graphics, 5, arrowX, arrowY, 0, 0, 0);
				arrowX = 120 + (rowWidth >> 1) + (Game.spriteBanks[12].widthOf(5) >> 2);
				Game.spriteBanks[12].paintFrame(graphics, 5, arrowX, arrowY, 0, 0, 0);
			}

			// measureText overwrites the shared line widths, and the icon is placed left of that
			// measured text.
			if (currentMenu[i] == 6 && moreGamesSeen == 0) {
				measureText(Game.spriteSets[1], null, 0, 6);
				int rowHeight = getLineHeight();
				int colX = 120 - (getLineHeightValue() >> 1) - Game.spriteBanks[12].widthOf(7) - (Game.spriteBanks[12].widthOf(7) >> 3);
				int colY = itemY + (rowHeight >> 1) - (Game.spriteBanks[12].heightOf(7) >> 1);
				if (showIcon) {
					Game.spriteBanks[12].paintFrame(graphics, 7, colX, colY, 0, 0, 0);
				}

				// On frames without a full repaint, only the icon area is redrawn, clipped, with
				// the highlight and arrow or the back buffer behind it.
				if (showPreview && !Game.repaintNeeded) {
					graphics.setClip(colX, colY, Game.spriteBanks[12].widthOf(7), Game.spriteBanks[12].heightOf(7));
					if (i == cursorPos) {
						graphics.setColor(16766472);
						graphics.fillRect(0, 0, 240, 320);
						int selHeight = getLineHeight();
						int arrowX = 120 - (getLineHeightValue() >> 1) - Game.spriteBanks[12].widthOf(5) - (Game.spriteBanks[12].widthOf(5) >> 2);
						int arrowY = itemY + (selHeight >> 1) - (Game.spriteBanks[12].heightOf(5) >> 1);
						Game.spriteBanks[12].paintFrame(graphics, 5, arrowX, arrowY, 0, 0, 0);
					} else {
						Game.drawBackBuffer(graphics);
					}
				}
			}

			itemY += frameHeight + spacing;
		}

		// The clip is reset first, since the preview code above may have narrowed it.
		if (Game.repaintNeeded) {
			g.setClip(0, 0, 240, 320);
			if (currentMenu[currentMenu.length - 1] > -1) {
				if (currentMenu[currentMenu.length - 1] == 11) {
					// The page icon is hidden only when page 0 is already the last page, so there
					// is nothing to scroll.
					if (menuCounter > 0 || !scrollAtEnd) {
						drawIcon(graphics, 12, 3, 1);
					}
				} else if (screenVariant < 2 || screenVariant > 5 || cheatActivated || Game.unlocks[Game.levelIndex][cursorPos - 2] != 0) {
					drawIcon(graphics, 12, 1, 1);
				}
			}

			if (currentMenu[currentMenu.length - 2] > -1) {
				drawIcon(graphics, 12, 0, 0);
			}
		}

		sprite.lineHeight = originalSpacing;
	}

	/**
	 * Draws a titled or plain text box of pack text, showing page menuCounter, and sets
	 * scrollAtEnd from the result.
	 */
	public static void drawDialog(Graphics g, Sprite[] sprites, int fontIndex, boolean framed, int pack, int entryId) {
		int startY = 0;
		if (framed) {
			graphics.setColor(7266);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(15490);
			graphics.fillRect(10, 5, 220, 292);
			startY += 10;
			if (currentMenu[1] > -1) {
				Game.spriteSets[2].variant = 0;
				drawTextSimple(g, Game.spriteSets[2], currentMenu[0], currentMenu[1], 120, 10, 1);
				startY = 10 + ((Game.spriteSets[2].moduleHeights[0] & 255) + 10);
			}
		} else {
			startY = Game.frameHeight(Game.spriteBanks[11], 0) + Game.frameHeight(Game.spriteBanks[11], 1) + 10;
		}

		// Entry 0 is given the three version digits as its numeric arguments.
		if (entryId == 0) {
			setNumericArg(0, versionDigits[0]);
			setNumericArg(1, versionDigits[1]);
			setNumericArg(2, versionDigits[2]);
		}

		// The text box is 200 wide at x 20, from startY to 28 pixels above the bottom; flag 1
		// centres each line.
		scrollAtEnd = drawTextBlock(g, sprites, null, pack, entryId, fontIndex, 20, startY, 200, 320 - startY - 28, menuCounter, 1);
	}

	// draws a softkey icon at the bottom corner
	public static void drawIcon(Graphics g, int imageIndex, int frame, int side) {
		// Side 0 aligns the frame to the right edge; any other side puts it at x 0, with y at the
		// bottom edge of 320.
		int x = 0;
		if (side == 0) {
			x = 240 - Game.spriteBanks[imageIndex].widthOf(frame);
		}

		Game.spriteBanks[imageIndex].paintFrame(g, frame, x, 320, 0, 0, 0);
	}

	/**
	 * Saves the screen to return to and shows menu row 9, whose items are 54 (yes) and 55 (no); an
	 * offset of 1 starts the cursor on 55.
	 */
	public static void openDialog(int code, int offset) {
		dialogCode = code;
		savedScreen = screenState;
		savedVariant = screenVariant;
		Game.repaintNeeded = true;
		screenState = 11;
		setScreen(9, 2 + offset);
	}

	private static void drawAlert() {
		graphics.setColor(3355443);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(12316415);
		graphics.drawRect(19, 39, 201, 241);
		int fontHeight = Game.spriteSets[1].moduleHeights[0] & 255;
		// The button bar holds two rows with padding: a 12-pixel font gives 32 + 6 = 38 pixels,
		// ending at y 280.
		int barHeight = (fontHeight + 4 << 1) + 6;
		graphics.setColor(2267596);
		graphics.fillRect(20, 280 - barHeight, 200, barHeight);
		int savedSpacing = Game.spriteSets[1].lineHeight;
		Game.spriteSets[1].lineHeight = 2;
		// Only flags 8 and 1 are read by drawTextPage, so 3 centres each line; the tighter
		// lineHeight of 2 applies to this text only.
		drawTextBlock(graphics, Game.spriteSets, null, 0, dialogCode, 1, 24, 44, 192, 240 - barHeight - 8, 0, 3);
		Game.spriteSets[1].lineHeight = savedSpacing;
		// The menu is clipped to the bar and centred in it.
		graphics.setClip(20, 280 - barHeight, 200, barHeight);
		drawMenu(graphics, Game.spriteSets[1], 280 - (barHeight >> 1));
	}

	/**
	 * Handles input first, then redraws the whole dialog only when a repaint was requested while
	 * the dialog is open.
	 */
	public static void updateDialog() {
		handleMenuInput();
		if (Game.repaintNeeded && screenState == 11) {
			switch (dialogCode) {
				case 56:
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					break;
				default:
					break;
			}

			drawAlert();
			Game.repaintNeeded = false;
		}
	}

	// reads the link properties from the application descriptor
	public static void loadLinks() {
		// A missing property makes compareTo throw, which is caught, so the flag stays false.
		try {
			if (GloftFBPT.midlet.getAppProperty("URL-ORANGE").compareTo("1") == 0) {
				isOrangeBuild = true;
			}
		} catch (Exception e) {
		}

		// Missing URL properties become empty strings, so later compareTo calls never see null.
		urls = new String[5];
		for (int i = 0; i < 5; ++i) {
			String key = null;
			switch (i) {
				case 0:
					key = "URL-SPBK";
					break;
				case 1:
					key = "URL-RRRA";
					break;
				case 2:
					key = "URL-GANG";
					break;
				case 3:
					key = "URL-ARCADE";
					break;
				case 4:
					key = "URL-OPERATOR";
					break;
				default:
					break;
			}

			try {
				urls[i] = GloftFBPT.midlet.getAppProperty(key);
			} catch (Exception e) {
			}

			if (urls[i] == null) {
				urls[i] = "";
			}
		}

		urlGroups = new String[2][4];
		String key = null;
		for (int group = 0; group < 2; ++group) {
			for (int item = 0; item < 4; ++item) {
				if (group == 0) {
					key = "URL-WH";
					if (item < 3) {
						// Slot 1 of group 0 reads the key "URL-WH-" plus whCodes[1]; slot 3 reads
						// "URL-WH" alone.
						key = key + "-" + whCodes[item];
					}
				} else if (group == 1) {
					key = "URL-BS";
					if (item < 3) {
						key = key + "-" + bsCodes[item];
					}
				}

				try {
					urlGroups[group][item] = GloftFBPT.midlet.getAppProperty(key);
				} catch (Exception e) {
				}

				if (urlGroups[group][item] == null) {
					urlGroups[group][item] = "";
				}
			}
		}

		// Pages 0-2 and 6 are enabled unless their URL is "DEL"; pages 3-5 also need it to be
		// non-empty, not "NO", and isOrangeBuild to be false.
		urlEnabled = new boolean[7];
		for (int i = 0; i < 7; ++i) {
			switch (i) {
				case 0:
					if (urls[0].compareTo("DEL") != 0) {
						urlEnabled[i] = true;
					}
					break;
				case 1:
					if (urls[1].compareTo("DEL") != 0) {
						urlEnabled[i] = true;
					}
					break;
				case 2:
					if (urls[2].compareTo("DEL") != 0) {
						urlEnabled[i] = true;
					}
					break;
				case 3:
					// A group page is enabled when at least one of its four slots is usable, and
					// each usable slot adds a row to its count.
					for (int j = 0; j < 4; ++j) {
						if (urlGroups[0][j].compareTo("DEL") != 0 && urlGroups[0][j].compareTo("") != 0
								&& urlGroups[0][j].compareTo("NO") != 0 && !isOrangeBuild) {
							urlEnabled[i] = true;
							++linkCountA;
						}
					}
					break;
				case 4:
					for (int j = 0; j < 4; ++j) {
						if (urlGroups[1][j].compareTo("DEL") != 0 && urlGroups[1][j].compareTo("") != 0
								&& urlGroups[1][j].compareTo("NO") != 0 && !isOrangeBuild) {
							urlEnabled[i] = true;
							++linkCountB;
						}
					}
					break;
				case 5:
					if (urls[3].compareTo("DEL") != 0 && urls[3].compareTo("") != 0 && urls[3].compareTo("NO") != 0
							&& !isOrangeBuild) {
						urlEnabled[i] = true;
					}
					break;
				case 6:
					if (urls[4].compareTo("DEL") != 0) {
						urlEnabled[i] = true;
					}
					break;
				default:
					break;
			}
		}

		hasAnyLink = false;
		for (int i = 0; i < 7; ++i) {
			if (urlEnabled[i]) {
				hasAnyLink = true;
			}
		}

		// startLinks must follow the flags above, since nextLink spins until it lands on an
		// enabled page.
		if (hasAnyLink) {
			startLinks();
			needsRepaint = true;
			Game.prepareLinks();
		}
	}

	/**
	 * Steps forward with wraparound to the next enabled page; it loops forever if no page is
	 * enabled.
	 */
	private static void nextLink() {
		do {
			++linkIndex;
			if (linkIndex >= 7) {
				linkIndex = 0;
			}
		} while (!urlEnabled[linkIndex]);

		selectLinkGroup();
	}

	/**
	 * Steps back with wraparound; from page 0 it tries 6 next.
	 */
	private static void prevLink() {
		do {
			--linkIndex;
			if (linkIndex < 0) {
				linkIndex = 6;
			}
		} while (!urlEnabled[linkIndex]);

		selectLinkGroup();
	}

	/**
	 * Starting linkItem at 4 makes nextLinkItem wrap to slot 0 and stop at the first usable slot.
	 */
	private static void selectLinkGroup() {
		if (linkIndex == 3) {
			linkGroup = 0;
		} else if (linkIndex == 4) {
			linkGroup = 1;
		} else {
			linkGroup = -1;
		}

		if (linkGroup != -1) {
			linkItem = 4;
			nextLinkItem();
		}
	}

	/**
	 * Loops until a usable slot is found; group pages are enabled only when they have one.
	 */
	private static void nextLinkItem() {
		if (linkGroup != -1) {
			do {
				++linkItem;
				if (linkItem >= 4) {
					linkItem = 0;
				}
			} while (urlGroups[linkGroup][linkItem].compareTo("DEL") == 0 || urlGroups[linkGroup][linkItem].compareTo("") == 0
					|| urlGroups[linkGroup][linkItem].compareTo("NO") == 0);
		}
	}

	/**
	 * Same search as nextLinkItem, backward with wraparound from slot 0 to 3.
	 */
	private static void prevLinkItem() {
		do {
			--linkItem;
			if (linkItem < 0) {
				linkItem = 3;
			}
		} while (urlGroups[linkGroup][linkItem].compareTo("DEL") == 0 || urlGroups[linkGroup][linkItem].compareTo("") == 0
				|| urlGroups[linkGroup][linkItem].compareTo("NO") == 0);
	}

	// vertical gradient that reaches the end colour at row 160 and fades back below it
	private static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor) {
		// Colour channels: the red value is shifted but not masked, so it expects 24-bit colours.
		int r1 = fromColor >> 16;
		int g1 = fromColor >> 8 & 255;
		int b1 = fromColor & 255;
		int r2 = toColor >> 16;
		int g2 = toColor >> 8 & 255;
		int b2 = toColor & 255;
		// Clamped to the 240 by 320 screen.
		if (y + height > 320) {
			height = 320 - y;
		}

		if (x + width > 240) {
			width = 240 - x;
		}

		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int cr = r1;
		int cg = g1;
		int cb = b1;

		// Above row 160 the colour moves from the start toward the end colour by row/160: blue
		// from 0 to 250 is 125 at row 80. At row 160 it equals the end colour, and below it moves
		// back toward the start by the same rate.
		for(int row = y; row < y + height; ++row) {
			int ld;
			if (row < 160) {
				ld = row;
			} else if (row == 160) {
				cr = r2;
				cg = g2;
				cb = b2;
				ld = 0;
			} else {
				ld = 160 - row;
			}

			// Uses the absolute row, not the offset from y, so a band starting lower does not
			// begin at the start colour.
			g.setColor(cr + dr * ld / 160, cg + dg * ld / 160, cb + db * ld / 160);
			g.drawLine(x, row, x + width, row);
		}

	}

	/**
	 * Lists a group's usable links as 32-pixel rows, each with an icon and a text entry from pack
	 * 7.
	 */
	private static void drawOptions(Graphics g) {
		if (linkGroup == 0) {
			panelHeight = linkCountA * 32;
		} else if (linkGroup == 1) {
			panelHeight = linkCountB * 32;
		}

		// The panel fills the space between the side arrows with 5 pixels each side: 20-wide
		// arrows leave 190, at x 25.
		panelWidth = 240 - (Game.spriteBanks[18].widthOf(2) + 5 << 1);
		// Centred on the arrows' vertical centre: 20-tall arrows and three rows give 170 - 48 =
		// 122.
		panelY = (320 + Game.spriteBanks[18].heightOf(2) >> 1) - (panelHeight >> 1);
		panelX = 240 - panelWidth >> 1;
		int textBase = 0;
		int iconImage = 0;
		if (linkGroup == 0) {
			textBase = 10;
			iconImage = 17;
		} else if (linkGroup == 1) {
			textBase = 14;
			iconImage = 16;
		}

		int row = 0;
		int textX = panelX + 2 + 18;
		int textWidth = panelWidth - 2 - 18;

		// Unusable slots leave no gap; rows are numbered only over usable slots, as
		// getLinkIndexSelected counts.
		for(int index = 0; index < 4; ++index) {
			if (urlGroups[linkGroup][index].compareTo("DEL") != 0 && urlGroups[linkGroup][index].compareTo("") != 0 && urlGroups[linkGroup][index].compareTo("NO") != 0) {
				if (index < 3) {
					// Icons always go to the back buffer, whatever g is passed.
					Game.spriteBanks[iconImage].paintFrame(Game.backGraphics, 0 + index, panelX + 2, panelY + row * 32 + 7, 0, 0, 0);
				} else {
					Game.spriteBanks[18].paintFrame(Game.backGraphics, 7, panelX + 2, panelY + row * 32 + 7, 0, 0, 0);
				}

				drawTextBlock(g, Game.spriteSets, null, 7, textBase + index, 0, textX, panelY + row * 32, textWidth, 32, 0, 2);
				++row;
			}
		}
	}

	/**
	 * Two nested rectangles outline the selected row.
	 */
	private static void drawSelector(Graphics g) {
		int index = getLinkIndexSelected();
		g.setColor(16711680);
		g.drawRect(panelX - 1, panelY + index * 32, panelWidth + 3, 32);
		g.drawRect(panelX, panelY + index * 32 + 1, panelWidth + 1, 30);
	}

	/**
	 * Turns linkItem into a row number among usable slots: with slots 0, 2 and 3 usable, linkItem
	 * 2 is row 1.
	 */
	private static int getLinkIndexSelected() {
		int counter = -1;
		int index = -1;

		do {
			++index;
			if (urlGroups[linkGroup][index].compareTo("DEL") != 0 && urlGroups[linkGroup][index].compareTo("") != 0 && urlGroups[linkGroup][index].compareTo("NO") != 0) {
				++counter;
			}
		} while(index != linkItem);

		return counter;
	}

	/**
	 * A full redraw into the back buffer happens only when needsRepaint is set; the arrows,
	 * selector and blink are drawn every frame.
	 */
	private static void drawFrame() {
		graphics.setClip(0, 0, 240, 320);
		if (needsRepaint) {
			int color1_draw;
			int color2_draw;
			if (linkIndex == 5) {
				color1_draw = 1376812;
				color2_draw = 5310631;
			} else {
				color1_draw = 0;
				color2_draw = 250;
			}

			// Page 5 has its own gradient colours; other pages fade from black to blue.
			fillGradient(Game.backGraphics, 0, 0, 240, 320, color1_draw, color2_draw);
			switch(linkIndex) {
				case 0:
				case 1:
				case 2: {
					int x = 240 - Game.spriteBanks[20 + linkIndex].widthOf(0) >> 1;
					Game.spriteBanks[20 + linkIndex].paintFrame(Game.backGraphics, 0, x, 5, 0, 0, 0);
					drawIcon(Game.backGraphics, 18, 4, 0);
					int textX = Game.spriteBanks[18].widthOf(4) + 4;
					int textY = 5 + Game.spriteBanks[20 + linkIndex].heightOf(0) + 4;
					int textWidth = 240 - textX - Game.spriteBanks[18].widthOf(6) - 4;
					drawTextBlock(Game.backGraphics, Game.spriteSets, null, 7, 0 + linkIndex, 0, textX, textY, textWidth, 320 - textY, 0, 3);
					if (urls[0 + linkIndex].compareTo("") != 0 && urls[0 + linkIndex].compareTo("NO") != 0) {
						drawIcon(Game.backGraphics, 18, 6, 1);
					}
					break;
				}
				case 3: {
					int x = 240 - Game.spriteBanks[19].widthOf(0) >> 1;
					Game.spriteBanks[19].paintFrame(Game.backGraphics, 0, x, 15, 0, 0, 0);
					drawOptions(Game.backGraphics);
					Game.spriteSets[0].variant = 2;
					drawTextWithSecond(Game.backGraphics, Game.spriteSets[0], null, 7, 3, 120, 40, 1);
					drawIcon(Game.backGraphics, 18, 6, 1);
					break;
				}
				case 4: {
					int x = 240 - Game.spriteBanks[19].widthOf(0) >> 1;
					Game.spriteBanks[19].paintFrame(Game.backGraphics, 0, x, 15, 0, 0, 0);
					drawOptions(Game.backGraphics);
					Game.spriteSets[0].variant = 2;
					drawTextWithSecond(Game.backGraphics, Game.spriteSets[0], null, 7, 4, 120, 40, 1);
					drawIcon(Game.backGraphics, 18, 6, 1);
					break;
				}
				case 5: {
					int x = 240 - Game.spriteBanks[19].widthOf(1) >> 1;
					Game.spriteBanks[19].paintFrame(Game.backGraphics, 1, x, 15, 0, 0, 0);
					Game.spriteSets[0].variant = 2;
					measureText(Game.spriteSets[0], null, 7, 5);
					int textX = Game.spriteBanks[18].widthOf(2);
					int textWidth = 240 - (Game.spriteBanks[18].widthOf(2) << 1);
					int textHeight = getLineHeight();
					int textY = 160 + (Game.spriteBanks[18].heightOf(2) >> 1) - (textHeight >> 1);
					drawTextBlock(Game.backGraphics, Game.spriteSets, null, 7, 5, 0, textX, textY, textWidth, textHeight, 0, 3);
					if (urls[3].compareTo("") != 0 && urls[3].compareTo("NO") != 0) {
						drawIcon(Game.backGraphics, 18, 6, 1);
					}
					break;
				}
				case 6:
					if (!isOrangeBuild) {
						int x = 240 - Game.spriteBanks[19].widthOf(0) >> 1;
						Game.spriteBanks[19].paintFrame(Game.backGraphics, 0, x, 15, 0, 0, 0);
						Game.spriteSets[0].variant = 2;
						drawTextWithSecond(Game.backGraphics, Game.spriteSets[0], null, 7, 6, 120, 40, 1);
						int textX = Game.spriteBanks[18].widthOf(2);
						int textWidth = 240 - (Game.spriteBanks[18].widthOf(2) << 1);
						int textY = 40 + (Game.spriteSets[0].moduleHeights[0] & 255);
						int textHeight = 286 - textY;
						int lh = Game.spriteSets[0].lineHeight;
						Game.spriteSets[0].lineHeight = 4;
						drawTextBlock(Game.backGraphics, Game.spriteSets, null, 7, 7, 0, textX, textY, textWidth, textHeight, 0, 3);
						Game.spriteSets[0].lineHeight = lh;
					} else {
						Game.backGraphics.setColor(0);
						Game.backGraphics.fillRect(0, 0, 240, 320);
						int x = 240 - Game.spriteBanks[18].widthOf(9) >> 1;
						Game.spriteBanks[18].paintFrame(Game.backGraphics, 9, x, 15, 0, 0, 0);
						Game.spriteSets[0].variant = 3;
						measureText(Game.spriteSets[0], null, 7, 18);
						int textX = Game.spriteBanks[18].widthOf(2);
						int textWidth = 240 - (Game.spriteBanks[18].widthOf(2) << 1);
						int textHeight = getLineHeight();
						drawTextBlock(Game.backGraphics, Game.spriteSets, null, 7, 18, 0, textX, 40, textWidth, textHeight, 0, 3);
						int x2 = 240 - Game.spriteBanks[18].widthOf(2) - Game.spriteBanks[18].widthOf(8) - 4;
						Game.spriteBanks[18].paintFrame(Game.backGraphics, 8, x2, 40 + textHeight, 0, 0, 0);
					}

					if (urls[4].compareTo("") != 0 && urls[4].compareTo("NO") != 0) {
						drawIcon(Game.backGraphics, 18, 6, 1);
					}
					break;
				default:
					break;
			}

			drawIcon(Game.backGraphics, 18, 4, 0);
			needsRepaint = false;
			// The finished back buffer is copied to the screen once per full redraw.
			Game.drawBackBufferAt(graphics, 0, 0);
		}

		Game.flushClips(graphics);
		// A larger slideOffset pushes both arrows further outward, toward the screen edges.
		Game.spriteBanks[18].paintFrame(graphics, leftArrowFrame, -slideOffset, 160, 0, 0, 0);
		Game.spriteBanks[18].paintFrame(graphics, rightArrowFrame, 240 - Game.spriteBanks[18].widthOf(2) + slideOffset, 160, 0, 0, 0);
		switch(linkIndex) {
			case 0:
			case 1:
			case 2:
				if (urls[0 + linkIndex].compareTo("") != 0 && urls[0 + linkIndex].compareTo("NO") != 0) {
					drawBlink(graphics, 9, 160);
				}
				break;
			case 3:
			case 4:
				drawSelector(graphics);
				break;
			case 5:
				if (urls[3].compareTo("") != 0 && urls[3].compareTo("NO") != 0) {
					drawBlink(graphics, 8, 290);
				}
				break;
			case 6:
				if (urls[4].compareTo("") != 0 && urls[4].compareTo("NO") != 0) {
					drawBlink(graphics, 8, 290);
				}
				break;
			default:
				break;
		}

	}

	private static void drawBlink(Graphics g, int entryId, int y) {
		// Draws the highlight once in the second half of each second; in the first half it asks
		// once for a full redraw that erases it.
		if (System.currentTimeMillis() % 1000L > 500L) {
			if (blinkOn) {
				measureText(Game.spriteSets[0], null, 7, entryId);
				int lineHeight = getLineHeight();
				int lineHeightValue = getLineHeightValue();
				g.setColor(16711680);
				g.fillRect(240 - lineHeightValue - 8 >> 1, y - 4, lineHeightValue + 8 + 3, lineHeight + 8);
				Game.spriteSets[0].variant = 3;
				drawTextWithSecond(g, Game.spriteSets[0], null, 7, entryId, 120, y, 1);
				blinkOn = false;
				blinkLatch = true;
				return;
			}
		} else if (blinkLatch) {
			// The latch limits this to one redraw for each off phase.
			needsRepaint = true;
			blinkOn = true;
			blinkLatch = false;
		}

	}

	/**
	 * Starting past the last page makes nextLink wrap and choose the first enabled page.
	 */
	public static void startLinks() {
		linkIndex = 7;
		nextLink();
	}

	/**
	 * Runs one frame of the link pager: it animates the arrows, draws, then handles the keys.
	 */
	public static void update() {
		int arrowWidth = Game.spriteBanks[18].widthOf(2);
		int arrowHeight = Game.spriteBanks[18].heightOf(2);
		// The arrow areas are registered each frame so flushClips in drawFrame can restore them
		// before the arrows move.
		Game.addClipRect(0, 160, arrowWidth, arrowHeight);
		Game.addClipRect(240 - arrowWidth, 160, arrowWidth, arrowHeight);
		if (slideDir) {
			++slideOffset;
		} else {
			--slideOffset;
		}

		// The offset runs 0, 1, ... 5, 4, ... 0, 1, bouncing between the two ends.
		if (slideOffset == 5) {
			slideDir = false;
		}

		if (slideOffset == 0 && !slideDir) {
			slideDir = true;
		}

		drawFrame();
		// Arrows show the pressed frame only while their key is held.
		if ((keysHeld & 8192) == 0 && (keysHeld & 64) == 0) {
			rightArrowFrame = 2;
		}

		if ((keysHeld & 4096) == 0 && (keysHeld & 16) == 0) {
			leftArrowFrame = 0;
		}

		// Actions fire only on a frame with a new press, but they test keysHeld, so every held key
		// in that frame counts.
		if (keysPressed != 0) {
			if ((keysHeld & 8192) != 0 || (keysHeld & 64) != 0) {
				nextLink();
				needsRepaint = true;
				rightArrowFrame = 3;
			}

			if ((keysHeld & 4096) != 0 || (keysHeld & 16) != 0) {
				prevLink();
				needsRepaint = true;
				leftArrowFrame = 1;
			}

			// Leaving frees the pager's resources and starts stage 3 when Game.hasStageNodes is
			// true, otherwise stage 1.
			if ((keysHeld & 32768) != 0) {
				clearScreen();
				startLinks();
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (Game.hasStageNodes()) {
					Game.clearFrame(Game.spriteSets[1], 2);
					screenState = 10;
					pushScreen();
					Game.startStage(3);
				} else {
					Game.startStage(1);
				}
			}

			// Any of the three select keys opens the page's URL; errors from platformRequest are
			// ignored.
			if ((keysHeld & 65536) != 0 || (keysHeld & 32) != 0 || (keysHeld & 16384) != 0) {
				String url = "";
				switch(linkIndex) {
					case 0:
					case 1:
					case 2:
						if (urls[0 + linkIndex].compareTo("") != 0 && urls[0 + linkIndex].compareTo("NO") != 0) {
							url = urls[0 + linkIndex];
						}
						break;
					case 3:
					case 4:
						url = urlGroups[linkGroup][linkItem];
						break;
					case 5:
						url = urls[3];
						break;
					case 6:
						if (urls[4].compareTo("") != 0 && urls[4].compareTo("NO") != 0) {
							url = urls[4];
						}
						break;
					default:
						break;
				}

				if (url != "") {
					try {
						GloftFBPT.midlet.platformRequest(url);
					} catch (Exception e) {
					}
				}
			}

			// Redraws the old selector row from the clip area, moves to the previous usable slot
			// and draws the selector there.
			if (((keysHeld & 1024) != 0 || (keysHeld & 4) != 0) && (linkIndex == 3 || linkIndex == 4)) {
				int row = getLinkIndexSelected();
				Game.addClipRect(panelX - 1, panelY + row * 32, panelWidth + 4, 33);
				Game.flushClips(graphics);
				prevLinkItem();
				drawSelector(graphics);
			}

			if (((keysHeld & 2048) != 0 || (keysHeld & 256) != 0) && (linkIndex == 3 || linkIndex == 4)) {
				int row = getLinkIndexSelected();
				Game.addClipRect(panelX - 1, panelY + row * 32, panelWidth + 4, 33);
				Game.flushClips(graphics);
				nextLinkItem();
				drawSelector(graphics);
			}
		}

	}

	/**
	 * Frees the image banks and text pack 7 used by the pager, then collects garbage.
	 */
	private static void clearScreen() {
		Game.spriteBanks[17] = null;
		Game.spriteBanks[16] = null;
		Game.spriteBanks[18] = null;
		Game.spriteBanks[19] = null;
		Game.spriteBanks[20] = null;
		Game.spriteBanks[21] = null;
		Game.spriteBanks[22] = null;
		textData[7] = null;
		Game.clearFrame(Game.spriteSets[0], 2);
		Game.clearFrame(Game.spriteSets[0], 3);
		collectGarbage();
	}
}
