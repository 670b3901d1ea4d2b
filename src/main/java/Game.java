/*
 * Runs the game's frame-by-frame logic and drawing from static state, with update() dispatching on
 * GameScreen.screenState to one handler per screen. Loading is spread over frames: startStage
 * picks a row of stageScript and runStageStep executes one five-int record per frame, while level
 * entry (screen 95) reads a record stream with loadLevel, builds per-layer Actor arrays with
 * parseLevel, then loads one sprite per frame through assignNextSlot before updateLayers attaches
 * them. Drawing goes into the shared backBuffer, which is copied to GameScreen.graphics either
 * whole or through the dirty rectangles collected by addClipRect and replayed by flushClips. The
 * node map reads nodeTable, nodeData and playerState, which computeMoves, stepPlayer and the
 * turn-ending methods update between levels. Sound slots hold raw bytes that playSoundLoop feeds
 * to a single MMAPI Player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Game {
	/**
	 * 0 leaves the screen alone; 1 copies only the dirty rectangles from backBuffer unless
	 * repaintNeeded asks for a full copy; 3 composes the wrapped tile backdrop and flushes active
	 * sprites; any other positive value copies backBuffer whole. enterLayer takes it from
	 * layerTotals.
	 */
	public static int renderMode;
	/**
	 * Set whenever backBuffer must be copied to the screen in full; the screen handlers clear it
	 * after that copy, and renderFrame clears it on every call.
	 */
	public static boolean repaintNeeded = true;
	public static boolean soundEnabled = false;
	/**
	 * Slot that was playing when updateClock paused the game; pauseClock restarts it and sets this
	 * back to -1.
	 */
	public static int pendingSound = -1;
	/**
	 * Three sprites passed as the text sprite to GameScreen's text drawing; stage script records
	 * of kind 1 build index arg1, and releaseImages drops their frame images between screens.
	 */
	public static Sprite[] spriteSets;
	/**
	 * Fixed-index sprite slots filled by stage script records of kind 2 or by direct loadSprite
	 * calls. Code relies on particular indexes, such as 9 for the loading marker and row
	 * transition, 1 for the node map, 8 for the between-turn backdrop and 10 and 11 for
	 * full-screen panels and their header.
	 */
	public static Sprite[] spriteBanks;
	/**
	 * Seven actor slots made by stage script records of kind 3; 0 is the splash animation, 1 and 2
	 * the result panel, 3 to 6 are used on the node map, the timer bar and the tries row.
	 */
	public static Actor[] widgets;
	/**
	 * Raw media bytes per sound slot, 0 to 6; isWave, set together with them by loadSoundSlot,
	 * picks the content type given to Manager.createPlayer.
	 */
	public static byte[][] soundData;
	/**
	 * The only media player: stopSound and releaseSound close it and set it to null, and
	 * playSoundLoop reuses it only for the slot in playingTrack.
	 */
	public static Player player;
	/**
	 * Index into resourceNames of the text resource loaded by stage script records of kind 0; set
	 * to 0 when no save exists.
	 */
	public static int language = 0;
	/**
	 * Raised when the map reveal animation ends, so handleInput restarts the looping sound of slot
	 * 1 once the current sound has stopped.
	 */
	public static boolean pendingReturn = false;
	/**
	 * Resources addressed only by index: language selects the text resource, and the third column
	 * of stage script records and a few direct calls select the others, so the order must stay in
	 * step with those numbers.
	 */
	public static final String[] resourceNames = { "t0", "t1", "t2", "t3", "t4", "t5",
			"t6", "m0", "m1_0", "m1_1", "m2_0", "m2_1", "m2_2", "m2_3",
			"m3_0", "m3_1", "m3_2", "m5", "m8", "m9", "m6", "s0", "s1",
			"m10", "m11", "m12" };
	/**
	 * Shared step counter: the script record index on screen 2, the load step on screens 3 and 95,
	 * and a blink or throttle counter on the result, slide and map screens. startStage and
	 * drawTransitionEnd reset it.
	 */
	public static int frameCounter;
	/**
	 * Row of stageScript being run, set by startStage and read again by handleStageEvent after the
	 * last record.
	 */
	public static int stageIndex;
	/**
	 * Each row is a loading script of five-int records: kind, arg1, a resourceNames index (or -1
	 * to keep the open resource), arg3 and arg4. Kind 0 loads text entry arg3 of the language
	 * resource, 1 builds spriteSets[arg1], 2 fills spriteBanks[arg1], 3 makes widgets[arg1] and 4
	 * loads sound slot arg1. Row 1 has 30 ints, so six records run on frames 0 to 5 and
	 * handleStageEvent on frame 6.
	 */
	public static int[][] stageScript = {
			{ 0, -1, -1, 0, -1, 0, -1, -1, 1, -1, 0, -1, -1, 2, -1, 0, -1,
					-1, 3, -1, 0, -1, -1, 4, -1, 0, -1, -1, 5, -1, 0, -1,
					-1, 6, -1, 1, 0, 7, 1, 0, 1, 1, 7, 2, -1, 1, 2, 7, 3,
					-1, 2, 10, 18, 0, -1, 2, 12, 18, 1, -1, 2, 14, 18, 2,
					-1, 2, 0, 17, 0, -1, 2, 11, 17, 2, -1, 1, 0, 7, 1, 1,
					3, 5, -1, 0, -1, 3, 6, -1, 12, -1, 4, 0, 21, 0, -1, 4,
					2, 21, 2, -1, 4, 4, 21, 4, -1, 4, 5, 22, 0, -1, 4, 6,
					22, 1, -1 },
			{ 1, 0, 7, 1, 1, 1, 1, 7, 2, 2, 2, 10, 18, 0, 1, 2, 11, 17,
					2, -1, 4, 0, 21, 0, -1, 1, 0, 7, 1, 0 },
			{ 0, -1, -1, 0, -1, 0, -1, -1, 1, -1, 0, -1, -1, 2, -1, 0,
					-1, -1, 3, -1, 0, -1, -1, 4, -1, 0, -1, -1, 5, -1, 0,
					-1, -1, 6, -1 },
			{ 1, 0, 7, 1, 1, 2, 10, 18, 0, 1, 2, 2, 19, 0, -1, 2, 1, 19,
					1, -1, 2, 3, 19, 2, -1, 2, 13, 19, 3, -1, 2, 11, 17,
					2, -1, 3, 1, -1, 3, -1, 3, 2, -1, 3, -1, 3, 3, -1, 3,
					-1, 3, 4, -1, 4, -1, 4, 1, 21, 1, -1, 4, 3, 21, 3, -1,
					1, 0, 7, 1, 0 },
			{ 1, 0, 7, 1, 3, 2, 16, 23, 0, -1, 2, 17, 23, 1, -1, 2, 18,
					23, 2, -1, 2, 19, 23, 3, -1, 2, 20, 23, 4, -1, 2, 21,
					23, 5, -1, 2, 22, 23, 6, -1, 0, -1, -1, 7, -1, 1, 0,
					7, 1, 2, 1, 1, 7, 2, 2 }, { 2, 23, 25, 0, -1, 4, 0, 21, 0, -1 } };
	/**
	 * Off-screen image most screens draw into and then copy out; 240 by 320 by default but 288
	 * wide after resizeBackBuffer(1) or (3), so code that tiles through it reads its width instead
	 * of assuming 240.
	 */
	public static Image backBuffer;
	/**
	 * Graphics of backBuffer, replaced together with it whenever the image is recreated.
	 */
	public static Graphics backGraphics;
	/**
	 * Tile maps of the level, one per kind 100 record, indexed [row][column] and holding tile
	 * frame numbers; tileSprites holds the sprite each map is painted with and tileIndex the
	 * stageFlags[4] column its sprite is loaded from.
	 */
	public static byte[][][] tileBlocks;
	public static Sprite[] tileSprites;
	public static int[] tileIndex;
	/**
	 * Which entry of tileBlocks and tileSprites the scrolling code uses.
	 */
	public static int mapIndex;
	/**
	 * Scroll position in pixels into the current map, made non-negative by scrollTo and wrapped by
	 * the map size when tiles are looked up.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Range firstTile to firstTile + tileCount - 1 of layerSprites[currentLayer] whose actors
	 * follow the scroll; set by moveTileRun and setTileFrame.
	 */
	public static int firstTile;
	public static int tileCount;
	/**
	 * Size of the scrolled view in pixels; moveTileRun sets 240 by 242, the playfield between the
	 * two bars.
	 */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Scroll position last drawn into backBuffer by redrawDirty; -1 in lastX means nothing is
	 * cached, so the next call repaints the whole view.
	 */
	public static int lastX;
	public static int lastY;
	/**
	 * Dirty rectangles packed by addClipRect, at most 20; clipCount is how many are in use.
	 */
	public static long[] clipRects;
	public static int clipCount;
	/**
	 * Number of layers in the level: counted up by loadLevel to size the arrays, then counted
	 * again from 0 by parseLevel as it fills them.
	 */
	public static int layerCount;
	/**
	 * Node group of the level being played, set by enterNode; it selects the level entry read by
	 * loadLevel and the backdrop sprite entry.
	 */
	public static int levelIndex;
	/**
	 * Layer index being played; every per-layer array is read at this index during play.
	 */
	public static int currentLayer;
	/**
	 * Play state of the layer, handled by updateState and also used as the index of the
	 * frameSprites group that is animated and drawn each frame, so values 0 to 4 must have
	 * matching groups.
	 */
	public static int state;
	/**
	 * Grade of the last turn as this code reads it: 0 costs a try, values above 0 advance, and 0
	 * to 3 choose the sound, gauge bonus and result panel text.
	 */
	public static int moveDir;
	/**
	 * Level of the current slot: copied from slotValues by rollSlot or given as the start value in
	 * modes 0 and 2, then passed to enterLayer and the header.
	 */
	public static int stepCount = 0;
	/**
	 * Raised after a turn's result so updateState's states 2 and 3 run the header's prepareFrame
	 * or applyKind.
	 */
	public static boolean transitionFlag;
	/**
	 * Play mode from nodeData column 2: 0 steps through the slots in order, 1 rolls a random slot
	 * each turn, 2 stays on one slot and raises stepCount.
	 */
	public static int mode;
	/**
	 * Values of the level's kind 2 record; element 0 is passed to resizeBackBuffer when the level
	 * starts.
	 */
	public static int[] cachedTiles;
	/**
	 * Per layer, the first value of its kind 0 record; enterLayer uses it as renderMode and, when
	 * above 0, paints the backdrop into backBuffer.
	 */
	public static int[] layerTotals;
	/**
	 * Per layer three colours built from the kind 0 record: [0] fills the playfield backdrop, [1]
	 * the top timer bar, [2] the bottom bar.
	 */
	public static int[][] layerColors;
	/**
	 * Per layer the one body actor (kinds below 20); its position centres the iris transition.
	 */
	public static Actor[] layerBodies;
	/**
	 * Per layer the header actor (kinds 50 to 99), which runs the layer's logic through update,
	 * updateState and paintByKind.
	 */
	public static Actor[] layerHeaders;
	/**
	 * Per layer the kind 38 actors, drawn over the backdrop and, for the tile range, moved by
	 * scrolling.
	 */
	public static Actor[][] layerSprites;
	/**
	 * Per layer six actor groups chosen by a record's seventh value, negative values going to
	 * group 5; groups 0 to 4 match values of state, and group 5 is animated and drawn in every
	 * state.
	 */
	public static Actor[][][] frameSprites;
	/**
	 * Per layer the actors of kinds 20 to 34 and 101; moveTileRun reads their params to find tile
	 * runs.
	 */
	public static Actor[][] layerObjects;
	/**
	 * Per layer the values of its kind 1 records, layerDepth pairs per record, handed to the
	 * header's update.
	 */
	public static int[][] layerData;
	/**
	 * Per layer the number of value pairs taken from each kind 1 record.
	 */
	public static int[] layerDepth;
	/**
	 * Byte offsets in stageData where parseLevel resumes after the kind 2 record and where it
	 * stops.
	 */
	public static int bodyStart;
	public static int bodyEnd;
	/**
	 * Number of sprite loads the loading screens spend frames on; claimCell results are summed
	 * here and assignNextSlot runs once per frame that many times.
	 */
	public static int slotCount;
	/**
	 * Next free index in stageSprites; index 0 is reserved for the panel sprite.
	 */
	public static int nextSlot;
	/**
	 * Position in stageFlags where assignNextSlot resumes its scan on the next call.
	 */
	public static int scanRow;
	public static int scanCol;
	/**
	 * Raw level records read by loadLevel and dropped by parseLevel once parsed.
	 */
	public static byte[] stageData;
	/**
	 * Loaded sprites shared by the level's actors, 25 slots.
	 */
	public static Sprite[] stageSprites;
	/**
	 * Five rows of 35 cells: -1 unused, 0 or 1 waiting to be loaded, and after assignNextSlot the
	 * stageSprites index, plus 25 for cells that held 1.
	 */
	public static int[][] stageFlags;
	/**
	 * Number of slots in play, from nodeData column 5, or 1 in mode 2.
	 */
	public static int slotLimit = 8;
	/**
	 * Level reached in each slot, raised by stepPlayer in mode 1.
	 */
	public static int[] slotValues = new int[8];
	/**
	 * The last two slots rollSlot chose, oldest first, -1 when empty; rollSlot never picks these.
	 */
	public static int[] recentSlots = new int[2];
	/**
	 * Layer the last turn was played on, compared with currentLayer by updateLoadingScreen to
	 * decide whether sprites must be swapped; -1 after loadLevel.
	 */
	public static int lastLayer;
	/**
	 * Scratch weights for rollSlot, rebuilt on every call.
	 */
	public static int[] slotWeights = new int[8];
	/**
	 * Turns since the slots were last raised together in mode 1.
	 */
	public static int streak;
	/**
	 * One row per map node, 11 columns: 0 record kind (1 makes a moving player pass on in the same
	 * direction), 1 and 2 screen position, 3 cost in points, 4 status 0 to 4 with 4 hidden, 5 to 8
	 * neighbour rows or -1, 9 nodeData group, 10 first nodeData slot of the node.
	 */
	public static int[][] nodeTable;
	/**
	 * Career state, 21 ints: 0 and 1 player position, 2 current node, 3 map sub-screen, 4 target
	 * node, 5 neighbour column of the move, 6 tries left, 7 points, 8 turn counter, 9 and 10 turn
	 * of the two completion goals, 11 to 13 three stats, 14 band reached, 15 nodeData slot shown,
	 * 16 points just earned, 17 bonus code, 18 cheat flag, 19 and 20 new band and raised stat.
	 */
	public static int[] playerState;
	/**
	 * Explicit stack of (from, to) node pairs for the tree walks in drawNodeLinks and
	 * computeMoves; one row per node is enough because each node is pushed once.
	 */
	public static int[][] stackPairs;
	/**
	 * Per status change made by computeMoves: from node, to node and a status, replayed one at a
	 * time by paintStage.
	 */
	public static int[][] moveLog;
	/**
	 * moveCount entries of moveLog are valid; pendingCount is the next one paintStage reveals.
	 */
	public static int pendingCount;
	public static int moveCount;
	/**
	 * Dots drawn so far of the link being revealed, compared with the link's step count by
	 * animateMove.
	 */
	public static int hitCount;
	/**
	 * Up to 12 point thresholds, each resource value times 100; playerState[14] counts those
	 * already passed.
	 */
	public static int[] thresholds;
	/**
	 * Per node group eight slot flags, set by rollSlot for slot 7 and by finishLevel in mode 0 for
	 * slots 0 to 6.
	 */
	public static byte[][] unlocks = new byte[4][8];
	/**
	 * Page of the detail text shown in the map panel, or -1 while the goal list is shown instead.
	 */
	public static int selectCount;
	/**
	 * True when the last drawTextBlock call reported the final page.
	 */
	public static boolean lastPageShown;
	/**
	 * Per group and slot 17 columns: 0 text, 1 tier reached 0 to 3, 2 mode, 3 fixed flag, 5 slot
	 * count or layer, 6 to 8 rewards, 9 start value, 10 goal kind, 11 to 13 goal thresholds, 14
	 * and 15 fail rule and count, 16 best score.
	 */
	public static int[][][] nodeData;
	/**
	 * Points in the level; stepPlayer caps it at 99999 before comparing it with the stored best.
	 */
	public static int score;
	/**
	 * Goal counter checked by checkCondition: a count or the best run, depending on nodeData
	 * column 10.
	 */
	public static int bestStreak;
	public static int runLength;
	public static int matchCount;
	/**
	 * moveDir of the previous turn, -1 at level start, used by the run and fail rules in
	 * evaluateNode.
	 */
	public static int lastTurn;
	/**
	 * nodeData slot of the level being played, or -1 in free play; many screens branch on its
	 * sign.
	 */
	public static int nodeIndex;
	/**
	 * Step of the between-turn sequence, 0 to 3; updateMenuTimer chains the steps.
	 */
	public static int actionKind;
	/**
	 * Picks the transition painter in paintMenu, 0 to 5.
	 */
	public static int nextDelay;
	/**
	 * Transition progress, 0 to 100, advanced by stepDelay each frame.
	 */
	public static int transitionProgress;
	public static int stepDelay;
	/**
	 * Page of the ending sequence shown on screen 15, -1 before the first; setMusicTrack skips
	 * drawing a page already shown.
	 */
	public static int pendingMusic = -1;
	/**
	 * Which of the two completion pages to show, set by setMusicRequest.
	 */
	public static int musicRequest = -1;
	/**
	 * Panel actors slid in after a turn; mainPanel also lends its sprite to stageSprites[0].
	 */
	public static Actor mainPanel;
	public static boolean panelActive;
	public static Actor subPanel;
	/**
	 * Set when the gauge wraps past 100, so the sub panel follows the main one.
	 */
	public static boolean gaugeFilled;
	/**
	 * Timing fields: in timed mode frameTime becomes the average frame length and deadline a
	 * budget in milliseconds reduced per frame; otherwise startMillis holds the budget and
	 * frameTime the wall clock start.
	 */
	public static long startMillis;
	public static int frames;
	public static long deadline;
	public static long frameTime;
	public static boolean timed = false;
	/**
	 * Counters shown on the between-turn screen: addPickup raises hammers after a turn with
	 * moveDir above 0 and pickups after any other.
	 */
	public static int hammers;
	public static int pickups;
	/**
	 * Gauge value 0 to 99 and the value drawn, which paintBottomBar moves toward it 5 at a time.
	 */
	public static short gauge = 0;
	public static short gaugeShown = 0;
	/**
	 * Frames left of the bottom bar flash; paintBottomBar counts it down.
	 */
	public static int flashFrames = 0;
	/**
	 * Moment play was paused, so pauseClock can shift startMillis by the pause length.
	 */
	public static long pausedAt;
	public static long lastMillis;
	/**
	 * Milliseconds during which update does nothing, measured from lastMillis.
	 */
	public static int pauseRemaining = 0;
	/**
	 * While true, update does nothing.
	 */
	public static boolean blink = false;
	/**
	 * Tip text index shown on loading screens, -1 for none.
	 */
	public static int lastCount;
	/**
	 * Slot whose player is in the player field, -1 for none.
	 */
	public static int playingTrack;
	public static boolean[] isWave;

	static {
		Runtime.getRuntime();
		// No slot counts as playing until playSoundLoop starts one.
		playingTrack = -1;
	}

	/**
	 * Frames keep four bytes each in moduleData; this returns the second one, signed, while
	 * frameWidth and frameHeight mask the third and fourth to 0..255.
	 */
	private static int frameOffsetX(Sprite sprite, int frame) {
		return sprite.moduleData[(frame << 2) + 1];
	}

	private static int frameWidth(Sprite sprite, int frame) {
		return sprite.moduleData[(frame << 2) + 2] & 255;
	}

	public static int frameHeight(Sprite sprite, int frame) {
		return sprite.moduleData[(frame << 2) + 3] & 255;
	}

	/**
	 * False when the frame index is past frameSlots, no image table exists or the frame's images
	 * are gone; loadSprite uses this to decide what to reload.
	 */
	private static boolean hasFrame(Sprite sprite, int frame) {
		if (frame < sprite.frameSlots && sprite.frameImages != null
				&& sprite.frameImages[frame] != null) {
			return true;
		}
		return false;
	}

	/**
	 * Nulls each image of the frame and then the row, so hasFrame turns false and a later
	 * loadSprite reloads it; out-of-range or empty frames are ignored.
	 */
	public static void clearFrame(Sprite sprite, int frame) {
		if (frame >= sprite.frameSlots || sprite.frameImages == null
				|| sprite.frameImages[frame] == null) {
			return;
		}
		for (int j = 0; j < sprite.frameImages[frame].length; j++) {
			sprite.frameImages[frame][j] = null;
		}
		sprite.frameImages[frame] = null;
	}

	/**
	 * Array sizes here fix the valid indexes used elsewhere: 3 spriteSets, 24 spriteBanks, 7
	 * widgets and 7 sound slots.
	 */
	private static void allocArrays() {
		spriteSets = new Sprite[3];
		spriteBanks = new Sprite[24];
		widgets = new Actor[7];
		soundData = new byte[7][];
		isWave = new boolean[7];
	}

	/**
	 * Sets up the loading screen for a stageScript row: frees sounds and frames of the screen
	 * being left, paints a black screen with the progress strip, and leaves screenState 2 so
	 * runStageStep runs the row. Stage 99 instead starts level loading on screen 95.
	 */
	public static void startStage(int stage) {
		stageIndex = stage;
		frameCounter = 0;
		// Sounds of slot 0 are freed when leaving the first menu with a save or dialog 59; the
		// map's slots 1 and 3 when leaving screen 10.
		if (GameScreen.screenState == 8 && GameScreen.hasSave()
				|| GameScreen.screenState == 11
				&& GameScreen.dialogCode == 59) {
			releaseSounds(1);
		}
		if (GameScreen.screenState == 10) {
			releaseSounds(2);
			clearFrame(spriteBanks[9], 1);
		}
		GameScreen.screenState = 2;
		// Clears any clip an earlier screen left on backGraphics before the full-screen fills.
		backGraphics.setClip(0, 0, 240, 320);
		if (spriteBanks[9] == null) {
			spriteBanks[9] = loadSprite(null, 17, 1, 0, true);
		}
		int barHeight = frameHeight(spriteBanks[9], 0);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, 240, 320);
		backGraphics.setColor(5570560);
		// Strip behind the progress marker at y 213, as tall as frame 0 of spriteBanks[9], which
		// must therefore be loaded first.
		backGraphics.fillRect(0, 213, 240, barHeight);
		// No tip is drawn unless drawCountdown picks one below.
		lastCount = -1;
		if (stage == 99) {
			// Loading every frame of bank 9 also gets the strips paintRows needs later.
			spriteBanks[9] = loadSprite(null, 17, 1, -1, true);
			drawCountdown(backGraphics);
			GameScreen.screenState = 95;
			// Font images are dropped only after drawCountdown has used them to draw the tip into
			// backBuffer.
			releaseImages(-1);
		}
		// A tip is shown when returning to a map already in memory or when no career exists yet.
		if (stage == 3 && (hasStageNodes() || GameScreen.careerSaved == 0)) {
			drawCountdown(backGraphics);
		}
		if (stage == 3) {
			clearFrame(spriteSets[1], 2);
		}
		stopSound();
		repaintNeeded = true;
	}

	private static void releaseImages(int arg) {
		if (arg == -1) {
			for (int i = 0; i < 3; i++) {
				if (spriteSets[i] != null && spriteSets[i].frameImages != null) {
					spriteSets[i].frameImages = (Image[][]) null;
				}
			}
		} else if (spriteSets[arg] != null && spriteSets[arg].frameImages != null) {
			spriteSets[arg].frameImages = (Image[][]) null;
		}
	}

	private static void runStageStep() {
		// Record count is row length / 5; frames past that first run handleStageEvent once, then
		// wait for a key.
		if (frameCounter < stageScript[stageIndex].length / 5) {
			int kind = stageScript[stageIndex][frameCounter * 5];
			int arg1 = stageScript[stageIndex][frameCounter * 5 + 1];
			int label = stageScript[stageIndex][frameCounter * 5 + 2];
			int arg3 = stageScript[stageIndex][frameCounter * 5 + 3];
			int arg4 = stageScript[stageIndex][frameCounter * 5 + 4];
			if (kind == 0) {
				// The language resource is opened only at a run of kind 0 records, so consecutive
				// text records share one open resource.
				if (frameCounter == 0
						|| stageScript[stageIndex][(frameCounter - 1) * 5] != 0) {
					GameScreen.closeResource();
					GameScreen.loadResource("/" + resourceNames[language]);
				}
				GameScreen.setTextData(arg3, GameScreen
						.readResource(arg3 << 1), GameScreen
						.readResource((arg3 << 1) + 1));
			} else {
				// Likewise a new resource is opened only when the record's resource column differs
				// from the previous record's, and -1 keeps whatever is open.
				if ((frameCounter == 0 || stageScript[stageIndex][(frameCounter - 1) * 5 + 2] != label)
						&& label != -1) {
					GameScreen.closeResource();
					GameScreen.loadResource("/" + resourceNames[label]);
				}
				switch (kind) {
				case 1:
					// An existing font is kept when arg4 is -1; other values rebuild it.
					if (spriteSets[arg1] != null && arg4 == -1) {
						break;
					}
					// The shared sprite index is read once from entry 0 of the open resource.
					if (Sprite.index == null) {
						Sprite.index = GameScreen.readResource(0);
					}
					spriteSets[arg1] = new Sprite(true);
					spriteSets[arg1].load(GameScreen.readResource(arg3), 0);
					spriteSets[arg1].addFrame(0, 0, 0, -1);
					spriteSets[arg1].build();
					break;
				case 2:
					if (spriteBanks[arg1] == null) {
						spriteBanks[arg1] = loadSprite(spriteBanks[arg1],
								label, arg3, arg4, false);
					}
					break;
				case 3:
					if (widgets[arg1] == null) {
						// With no resource index the widget reuses the already loaded
						// spriteBanks[arg3].
						Sprite sprite = label != -1 ? loadSprite(null, label,
								arg3, arg4, false) : spriteBanks[arg3];
						widgets[arg1] = new Actor(0, 0, 0, sprite);
					}
					break;
				case 4:
					loadSoundSlot(arg1, arg3, label);
					break;
				}
			}
		} else if (frameCounter == stageScript[stageIndex].length / 5) {
			GameScreen.closeResource();
			handleStageEvent();
		} else if (GameScreen.keysPressed != 0) {
			GameScreen.popScreen();
			repaintNeeded = true;
			if (GameScreen.screenState == 9) {
				playSoundLoop(3, 1);
			} else if (GameScreen.screenState == 10) {
				if (playerState[3] != 4) {
					playSoundLoop(1, 2);
				} else {
					stopSound();
				}
			}
		} else {
			// Waiting for a key: the text area below 212 is cleared each frame and text 77 is
			// redrawn on nine frames of ten, so it blinks.
			GameScreen.graphics.setClip(0, 106, 240, 320);
			GameScreen.graphics.setColor(0);
			GameScreen.graphics.fillRect(0, 212, 240, 108);
			if (frameCounter % 10 != 0) {
				GameScreen.drawTextBlock(GameScreen.graphics, spriteSets, null, 0, 77, 0, 0, 213, 240, 107, 0, 3);
			}
		}
		// Runs after every record so each frame's allocations are reclaimed before the next load.
		GameScreen.collectGarbage();
		frameCounter++;
	}

	/**
	 * Runs once after the last record of a stage script and hands over to the screen that stage
	 * leads to.
	 */
	private static void handleStageEvent() {
		switch (stageIndex) {
		case 0:
			// Without a save the first screen shown is GameScreen screen 13 over a filled
			// backBuffer; with one, dialog 56 opens first.
			if (!GameScreen.hasSave()) {
				backGraphics.setColor(3355443);
				backGraphics.fillRect(0, 0, 240, 320);
				GameScreen.enterScreen(13);
				GameScreen.screenState = 8;
			} else {
				if (!GameScreen.hasSave()) {
					GameScreen.initRecords();
					GameScreen.saveSettings();
				}
				GameScreen.openDialog(56, 1);
			}
			widgets[5].setPosition(120, 24);
			break;
		case 1:
			// Stage 1 leads to the main menu with an empty screen stack and the menu overlay in
			// backBuffer.
			GameScreen.screenState = 8;
			GameScreen.resetScreenStack();
			GameScreen.setScreen(0, 2);
			drawDialogAndRepaint(1);
			playSound(0);
			break;
		case 2:
			if (!GameScreen.hasSave()) {
				GameScreen.initRecords();
				GameScreen.saveSettings();
				GameScreen.openDialog(56, 1);
			} else {
				GameScreen.popScreen();
				GameScreen.screenState = 8;
				GameScreen.saveSettings();
			}
			drawDialogAndRepaint(1);
			break;
		case 3:
			// Map stage: font images are freed, then the map is loaded from /m91 if needed or
			// redrawn from memory.
			releaseImages(-1);
			if (!hasStageNodes() && GameScreen.careerSaved != 0) {
				loadStageTable();
				playSoundLoop(1, 2);
				repaintNeeded = true;
				break;
			}
			// With a career saved, the screen pushed earlier is restored: the map if it was screen
			// 10, else the result panel followed by computeMoves.
			if (GameScreen.careerSaved == 1) {
				GameScreen.popScreen();
				GameScreen.resetScreenStack();
				if (GameScreen.screenState == 10) {
					showStageScreen();
				} else {
					drawResultPanel();
					computeMoves();
				}
				GameScreen.saveSettings();
			} else {
				loadStageTable();
			}
			// The next screen is pushed and screenState stays 2, so runStageStep waits for a key
			// and then pops to it.
			GameScreen.pushScreen();
			GameScreen.screenState = 2;
			break;
		case 4:
			GameScreen.screenState = 13;
			GameScreen.needsRepaint = true;
			GameScreen.startLinks();
			break;
		case 5:
			// Stage 5 shows the first ending page on screen 15.
			setMusicTrack(0);
			pendingMusic = 0;
			repaintNeeded = true;
			GameScreen.screenState = 15;
			playSound(0);
			break;
		}
	}

	/**
	 * Moves the marker's right edge across 240 pixels as records complete; for row 2 (seven
	 * records, rows = 8) at frameCounter 4 its left edge sits at 120 minus its width.
	 */
	private static void drawProgress(Graphics graphics) {
		int rows = stageScript[stageIndex].length / 5 + 1;
		if (spriteBanks[9] != null) {
			int offsetX = frameWidth(spriteBanks[9], 0);
			GameScreen.graphics.setClip(0, 0, 240, 320);
			spriteBanks[9].variant = 0;
			spriteBanks[9].paintFrame(graphics, 0, frameCounter * 240 / rows
					- offsetX, 213, 0, 0, 0);
		}
	}

	/**
	 * Loads frames of a sprite from entry dataIndex of the open resource, or of
	 * resourceNames[nameIndex] when showName is true, creating the sprite if null. frameIndex -1
	 * means every frame, and nothing is read when the wanted frames are already present.
	 */
	private static Sprite loadSprite(Sprite sprite, int nameIndex, int dataIndex,
			int frameIndex, boolean showName) {
		if (sprite == null) {
			sprite = new Sprite();
		}
		if (frameIndex == -1 || !hasFrame(sprite, frameIndex)) {
			int missing = 0;
			if (frameIndex == -1) {
				if (sprite.frameSlots > 0) {
					for (int k = 0; k < sprite.frameSlots; k++) {
						// missing stays 0 only while every frame checked so far is present; the
						// first absent frame makes it 1 for good.
						missing = missing == 0 && hasFrame(sprite, k) ? 0 : 1;
					}
				} else {
					missing = 1;
				}
			} else {
				missing = !hasFrame(sprite, frameIndex) ? 1 : 0;
			}
			if (missing != 0) {
				if (showName) {
					GameScreen.loadResource("/" + resourceNames[nameIndex]);
				}
				sprite.load(GameScreen.readResource(dataIndex), 0);
				if (showName) {
					GameScreen.closeResource();
				}
				if (frameIndex == -1) {
					for (int k = 0; k < sprite.frameSlots; k++) {
						sprite.addFrame(k, 0, -1, -1);
					}
				} else {
					sprite.addFrame(frameIndex, 0, -1, -1);
				}
				// finish runs after the frames are added; the caller receives the same object it
				// passed in, or the new one.
				sprite.finish();
			}
		}
		return sprite;
	}

	private static void createBackBuffer() {
		backBuffer = Image.createImage(240, 320);
		backGraphics = backBuffer.getGraphics();
	}

	/**
	 * Widths 288 for 1 and 3 and 240 otherwise, height always 320; the image is replaced only when
	 * its size differs, and the old one is dropped and garbage collected first so both never have
	 * to fit in memory at once.
	 */
	public static void resizeBackBuffer(int which) {
		int width = 240;
		if (which == 1 || which == 3) {
			width = 288;
		}
		if (width != backBuffer.getWidth() || 320 != backBuffer.getHeight()) {
			backBuffer = null;
			backGraphics = null;
			GameScreen.collectGarbage();
			backBuffer = Image.createImage(width, 320);
			backGraphics = backBuffer.getGraphics();
		}
	}

	public static void fillScreen(int color) {
		backGraphics.setColor(color);
		backGraphics.fillRect(0, 0, 240, 320);
	}

	public static void drawBackBuffer(Graphics graphics) {
		graphics.drawImage(backBuffer, 0, 0, 0);
	}

	public static void drawBackBufferAt(Graphics graphics, int x, int y) {
		graphics.drawImage(backBuffer, x, y, 0);
	}

	/**
	 * Copies the frame to the screen according to renderMode; mode 1 with no full repaint only
	 * replays dirty rectangles.
	 */
	private static void renderFrame(Graphics graphics) {
		if (renderMode > 0) {
			if (renderMode == 1 && !repaintNeeded) {
				flushClips(graphics);
			} else {
				if (renderMode == 1) {
					// A full copy supersedes the dirty list, so it is emptied.
					resetClipCount();
				}
				setStageClip(graphics);
				if (renderMode == 3) {
					drawTiledBackdrop(graphics);
					flashSprites();
				} else {
					drawBackBuffer(graphics);
				}
			}
		}
		repaintNeeded = false;
	}

	/**
	 * Finds the run-th tile run of layerObjects starting at first: each object's params[3] is its
	 * sprite count and params[2] the objects to skip after it. With first 0, count 2, object 0
	 * {.., 1, 3}, object 2 {.., 0, 4}, object 3 params[3] 5, firstTile becomes 7 and tileCount 5.
	 */
	public static void moveTileRun(int frame, int x, int y, int first, int count) {
		mapIndex = frame;
		firstTile = 0;
		int index = first;
		int n = 0;
		tileCount = layerObjects[currentLayer][index].params[3];
		while (n != count) {
			firstTile += tileCount;
			index += layerObjects[currentLayer][index].params[2] + 1;
			n++;
			tileCount = layerObjects[currentLayer][index].params[3];
		}
		// View size and lastX -1 are set before scrolling, so scrollTo repaints the whole view
		// into the cache.
		setClipView(240, 242);
		scrollTo(x, y, true);
	}

	/**
	 * Draws the run starting at object index at scroll 0 straight into backBuffer.
	 */
	public static void setTileFrame(int frame, int index) {
		scrollX = 0;
		scrollY = 0;
		mapIndex = frame;
		firstTile = 0;
		tileCount = layerObjects[currentLayer][index].params[3];
		drawTiles(backGraphics);
	}

	/**
	 * header[0] is width and header[1] height, read as signed bytes; data is row-major, so cell
	 * (row, col) is data[row * width + col].
	 */
	public static void loadTileBlock(int index, byte[] data, byte[] header) {
		byte width = header[0];
		byte height = header[1];
		tileBlocks[index] = new byte[height][width];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				tileBlocks[index][row][col] = data[row * width + col];
			}
		}
	}

	/**
	 * Absolute moves place every actor of the tile range at its home position minus the scroll;
	 * relative moves shift them by the opposite of the delta. A negative result is wrapped once by
	 * the map's pixel size, so -40 on a ten-column map becomes 280.
	 */
	public static void scrollTo(int x, int y, boolean absolute) {
		if (absolute) {
			scrollX = x;
			scrollY = y;
			if (scrollX < 0) {
				scrollX += tileBlocks[mapIndex][0].length * 32;
			}
			if (scrollY < 0) {
				scrollY += tileBlocks[mapIndex].length * 32;
			}
			for (int i = firstTile; i < firstTile + tileCount; i++) {
				repositionSprite(layerSprites[currentLayer][i]);
			}
		} else {
			scrollX += x;
			scrollY += y;
			if (scrollX < 0) {
				scrollX += tileBlocks[mapIndex][0].length * 32;
			}
			if (scrollY < 0) {
				scrollY += tileBlocks[mapIndex].length * 32;
			}
			for (int i = firstTile; i < firstTile + tileCount; i++) {
				layerSprites[currentLayer][i].setPosition(
						layerSprites[currentLayer][i].posX - x,
						layerSprites[currentLayer][i].posY - y);
			}
		}
		// Both paths end by repainting the newly exposed tiles into backBuffer.
		redrawDirty();
	}

	public static void repositionSprite(Actor actor) {
		actor.setPosition(actor.homeX - scrollX, actor.homeY - scrollY);
	}

	private static void releaseTiles() {
		if (tileBlocks != null) {
			for (int i = 0; i < tileBlocks.length; i++) {
				tileBlocks[i] = (byte[][]) null;
			}
		}
		if (tileSprites != null) {
			for (int i = 0; i < tileSprites.length; i++) {
				tileSprites[i] = null;
			}
		}
		tileBlocks = (byte[][][]) null;
		tileSprites = null;
		tileIndex = null;
		mapIndex = 0;
	}

	/**
	 * Paints the visible tiles straight onto the given graphics inside the playfield, wrapping map
	 * lookups by the map size, then draws the tile range's actors on top.
	 */
	public static void drawTiles(Graphics graphics) {
		int sx = scrollX;
		int sy = scrollY;
		byte[][] map = tileBlocks[mapIndex];
		int startCol = sx / 32;
		int startRow = sy / 32;
		int endX = sx + 240;
		int endY = sy + 242;
		// An end edge on a tile boundary excludes the tile starting there: with sx 16, endX 256
		// gives lastCol 7, so eight columns cover 0 to 255.
		int lastCol = endX % 32 == 0 ? endX / 32 - 1 : endX / 32;
		int lastRow = endY % 32 == 0 ? endY / 32 - 1 : endY / 32;
		graphics.setClip(0, 48, 240, 242);
		for (int row = startRow; row <= lastRow; row++) {
			for (int col = startCol; col <= lastCol; col++) {
				int mapCol = col % map[0].length;
				int mapRow = row % map.length;
				tileSprites[mapIndex].paintFrame(graphics, map[mapRow][mapCol],
						0 + (col - startCol) * 32 - sx % 32, 48 + (row - startRow)
								* 32 - sy % 32, 0, 0, 0);
			}
		}
		drawSprites(graphics);
	}

	private static void drawSprites(Graphics graphics) {
		boolean visible = true;
		for (int i = firstTile; i < firstTile + tileCount; i++) {
			if (renderMode == 3) {
				// Only mode 3 asks each actor whether it is visible; other modes draw the whole
				// range.
				visible = layerSprites[currentLayer][i].isVisibleAt();
			}
			if (visible) {
				// needsRedraw is forced because the tiles under each actor were just repainted.
				layerSprites[currentLayer][i].needsRedraw = true;
				layerSprites[currentLayer][i].drawSprite(graphics);
			}
		}
	}

	private static void setClipView(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		lastX = -1;
		lastY = -1;
		backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	}

	/**
	 * backBuffer is used as a wrapping tile cache holding the map at (pixel % buffer size); after
	 * a small scroll only the strips that came into view are painted. A scroll of a whole view or
	 * more, or lastX -1, repaints the view.
	 */
	private static void redrawDirty() {
		int sx = scrollX;
		int sy = scrollY;
		byte[][] map = tileBlocks[mapIndex];
		if (lastX < 0 || GameScreen.abs(sx - lastX) >= viewWidth
				|| GameScreen.abs(sy - lastY) >= viewHeight) {
			redrawRegion(map, tileSprites[mapIndex], sx, sy, sx + viewWidth,
					sy + viewHeight);
		} else {
			// From 0,0 to 8,0 in a 240 by 242 view the first strip is x 240 to 248 at full height
			// and the second has equal y bounds, so redrawRegion skips it.
			int minX = sx > lastX ? lastX : sx;
			int minY = sy > lastY ? lastY : sy;
			int maxX = sx + lastX - minX;
			int maxY = sy + lastY - minY;
			int x1;
			int x2 = (x1 = sx > lastX ? minX + viewWidth : minX)
					+ (maxX - minX);
			int y1;
			int y2 = (y1 = sy > lastY ? maxY : minY) + viewHeight;
			redrawRegion(map, tileSprites[mapIndex], x1, y1, x2, y2);
			int x3 = maxX;
			int x4 = minX + viewWidth;
			int y3 = sy > lastY ? minY + viewHeight : minY;
			int y4 = sy > lastY ? maxY + viewHeight : maxY;
			redrawRegion(map, tileSprites[mapIndex], x3, y3, x4, y4);
		}
		lastX = sx;
		lastY = sy;
	}

	/**
	 * Paints the map tiles inside the given pixel rectangle into backBuffer at wrapped positions;
	 * tiles wholly inside the last drawn view are skipped by the dx and dy tests, since the cache
	 * already holds them.
	 */
	private static void redrawRegion(byte[][] map, Sprite sprite, int x1, int y1,
			int x2, int y2) {
		// An empty rectangle in either direction paints nothing.
		if (x1 == x2 || y1 == y2) {
			return;
		}
		int startCol = x1 / 32;
		int startRow = y1 / 32;
		int endCol = x2 % 32 == 0 ? x2 / 32 - 1 : x2 / 32;
		int endRow = y2 % 32 == 0 ? y2 / 32 - 1 : y2 / 32;
		// Wrap size rounded down to whole tiles: 288 by 320 keeps 9 by 10 tiles.
		int width = backBuffer.getWidth() / 32 * 32;
		int height = backBuffer.getHeight() / 32 * 32;
		for (int row = startRow; row <= endRow; row++) {
			for (int col = startCol; col <= endCol; col++) {
				int mapCol = col % map[0].length;
				int mapRow = row % map.length;
				int py = row * 32;
				int px;
				int dx = (px = col * 32) > lastX ? px
						- lastX : lastX + viewWidth - px - 32;
				int dy = py > lastY ? py - lastY : lastY + viewHeight - py - 32;
				if (lastX < 0 || dy >= viewHeight || dx >= viewWidth) {
					sprite.paintFrame(backGraphics, map[mapRow][mapCol], px
							% width, py % height, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Copies the cached view out of backBuffer at the wrapped scroll offset, in up to four pieces
	 * because the view can cross the buffer's right and bottom edges; anchor 20 is Graphics.TOP |
	 * LEFT.
	 */
	private static void drawTiledBackdrop(Graphics graphics) {
		int sx = scrollX;
		int sy = scrollY;
		int tileW = backBuffer.getWidth() / 32 * 32;
		int tileH = backBuffer.getHeight() / 32 * 32;
		int offX = sx % tileW;
		int offY = sy % tileH;
		int w1;
		// With a 288 wide buffer and sx 100, offX is 100, the first piece is 188 wide and a second
		// 52 pixels are taken from the buffer's left edge.
		int w2 = (w1 = tileW - offX) > viewWidth ? viewWidth : w1;
		int w3 = viewWidth - w2;
		int h1;
		int h2 = (h1 = tileH - offY) > viewHeight ? viewHeight : h1;
		int h3 = viewHeight - h2;
		graphics.setClip(0, 48, w2, h2);
		graphics.drawImage(backBuffer, 0 - offX, 48 - offY, 20);
		if (w3 > 0) {
			graphics.setClip(0 + w2, 48, w3, h2);
			graphics.drawImage(backBuffer, 0 + w2, 48 - offY, 20);
		}
		if (h3 > 0) {
			graphics.setClip(0, 48 + h2, w2, h3);
			graphics.drawImage(backBuffer, 0 - offX, 48 + h2, 20);
			if (w3 > 0) {
				graphics.setClip(0 + w2, 48 + h2, w3, h3);
				graphics.drawImage(backBuffer, 0 + w2, 48 + h2, 20);
			}
		}
		// Actors are drawn over the copied tiles inside the playfield clip.
		setStageClip(graphics);
		drawSprites(graphics);
	}

	public static void resetClipRects() {
		clipRects = new long[20];
		clipCount = 0;
	}

	// Called once by the GameScreen constructor, before the first update: the clip list is
	// used as soon as an actor is flushed.
	public static void load() {
		resetClipRects();
	}

	public static void resetClipCount() {
		clipCount = 0;
	}

	/**
	 * Adds a dirty rectangle that flushClips will restore from backBuffer. Rectangles not touching
	 * the screen, or arriving when 20 are stored, are dropped; the rest are clamped to x 0 to 240
	 * and to y 48 to 290 on screen 4 or 0 to 320 elsewhere. For example x -10 width 30 becomes x 0
	 * width 20.
	 */
	public static void addClipRect(int x, int y, int w, int h) {
		boolean inside = Actor.rectsOverlap(x, y, w, h, 0, 0, 240, 320);
		int top = 0;
		int bottom = 0;
		int minY;
		int maxY;
		if (GameScreen.screenState == 4) {
			minY = 48;
			maxY = 290;
		} else {
			minY = 0;
			maxY = 320;
		}
		if (clipCount < 20 && inside) {
			if (x < 0) {
				w -= 0 - x;
				x = 0;
			}
			if (x + w > 240) {
				w -= x + w - 240;
			}
			if (y < minY) {
				h -= minY - y;
				y = minY;
			}
			if (y + h > maxY) {
				h -= y + h - maxY;
			}
			// After clamping, rectangles with no area are not stored; stored values are
			// non-negative and below 65536, so each fits its field.
			if (w > 0 && h > 0) {
				// x, y, width and height packed as four 16-bit fields
				clipRects[clipCount] = x & 65535L
						| (long) (y & 65535) << 16
						| (long) (w & 65535) << 32
						| (long) (h & 65535) << 48;
				clipCount++;
			}
		}
	}

	/**
	 * computeBounds fills corners x1, y1, x2, y2, turned here into a width and height.
	 */
	public static void addFrameClip(Sprite sprite, int frame, int x, int y,
			int flags) {
		int[] bounds = new int[4];
		sprite.computeBounds(bounds, frame, x, y, flags, 32, 0, 0);
		addClipRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3]
				- bounds[1]);
	}

	/**
	 * Uses the frame's four moduleData bytes: signed x and y offsets added to the position,
	 * unsigned width and height.
	 */
	private static void addFrameClipAt(Sprite sprite, int frame, int x, int y) {
		int index = frame << 2;
		addClipRect(x + sprite.moduleData[index++], y + sprite.moduleData[index++],
				sprite.moduleData[index++] & 255, sprite.moduleData[index] & 255);
	}

	/**
	 * Restores each stored rectangle by clipping and copying backBuffer, then empties the list and
	 * resets the clip to the playfield on screen 4 or to the whole screen elsewhere.
	 */
	public static void flushClips(Graphics graphics) {
		for (int i = 0; i < clipCount; i++) {
			// The casts keep the low 16 bits of each packed field.
			graphics.setClip((short) (int) clipRects[i],
					(short) (int) (clipRects[i] >>> 16),
					(short) (int) (clipRects[i] >>> 32 & 65535L),
					(short) (int) (clipRects[i] >>> 48 & 65535L));
			drawBackBuffer(graphics);
		}
		clipCount = 0;
		if (GameScreen.screenState == 4) {
			setStageClip(graphics);
			return;
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Releases every actor of every layer and drops all per-level arrays, tiles and the level's
	 * backdrop and group sprites; layerCount returns to 0, so loadLevel can count again.
	 */
	public static void releaseLevel() {
		for (int i = 0; i < layerCount; i++) {
			if (layerHeaders[i] != null) {
				layerHeaders[i].release();
				layerHeaders[i] = null;
			}
			if (layerBodies[i] != null) {
				layerBodies[i].release();
				layerBodies[i] = null;
			}
			layerData[i] = null;
			if (frameSprites[i] != null) {
				for (int j = 0; j < 6; j++) {
					if (frameSprites[i][j] != null) {
						for (int k = 0; k < frameSprites[i][j].length; k++) {
							if (frameSprites[i][j][k] != null) {
								frameSprites[i][j][k].release();
								frameSprites[i][j][k] = null;
							}
						}
						frameSprites[i][j] = null;
					}
				}
				frameSprites[i] = (Actor[][]) null;
			}
			if (layerSprites[i] != null) {
				for (int j = 0; j < layerSprites[i].length; j++) {
					if (layerSprites[i][j] != null) {
						layerSprites[i][j].release();
						layerSprites[i][j] = null;
					}
				}
				layerSprites[i] = null;
			}
			if (layerObjects[i] != null) {
				for (int j = 0; j < layerObjects[i].length; j++) {
					if (layerObjects[i][j] != null) {
						layerObjects[i][j].release();
						layerObjects[i][j] = null;
					}
				}
				layerObjects[i] = null;
			}
		}
		if (stageSprites != null) {
			for (int i = 0; i < stageSprites.length; i++) {
				stageSprites[i] = null;
			}
		}
		cachedTiles = null;
		layerTotals = null;
		layerColors = (int[][]) null;
		layerHeaders = null;
		layerBodies = null;
		layerSprites = (Actor[][]) null;
		frameSprites = (Actor[][][]) null;
		layerObjects = (Actor[][]) null;
		layerData = (int[][]) null;
		layerDepth = null;
		stageSprites = null;
		stageFlags = (int[][]) null;
		layerCount = 0;
		releaseTiles();
		// Runs while levelIndex still names the level being left, since it frees that group's
		// sprite.
		clearSpritePointers();
		GameScreen.collectGarbage();
	}

	/**
	 * First pass over the level entry: counts layers, actors per array and tile maps to size every
	 * per-level array, and finds bodyStart and bodyEnd for parseLevel. Records between the k-th
	 * and (k+1)-th kind 0 record are counted under index k.
	 */
	private static void loadLevel(int index, int level) {
		stageData = null;
		stageSprites = null;
		stageFlags = (int[][]) null;
		GameScreen.loadResource("/m4");
		stageData = GameScreen.readResource(index);
		GameScreen.closeResource();
		// Fixed size 8 bounds the layer count a level may have.
		int[] counts = new int[8];
		int[][] maxima = new int[8][6];
		int[] sixCounts = new int[8];
		int[] weights = new int[8];
		int[] records = new int[8];
		int blocks = 0;
		for (int i = 0; i < 8; i++) {
			counts[i] = 0;
			for (int j = 0; j < 6; j++) {
				maxima[i][j] = 0;
			}
			sixCounts[i] = 0;
			weights[i] = 0;
			records[i] = 0;
		}
		int size;
		// Each record is a size byte, then kind, x and y as little-endian shorts, then size - 3
		// shorts, so it spans 2 * size + 1 bytes; the header takes the 7 bytes skipped above and
		// the step skips the values.
		for (int i = 0; i < stageData.length; i += size - 3 << 1) {
			size = stageData[i++] & 255;
			short kind = GameScreen.readShortLE(stageData, i++);
			i += 5;
			if (kind == 0) {
				layerCount++;
				// Kind 0 opens a layer and layerCount is its 1-based count. The body of the layer
				// counted as level starts at bodyStart, and bodyEnd ends it at the next
				// header. With level -1 neither matches, and only a kind 2 record sets the
				// offsets.
				if (level == layerCount) {
					bodyStart = i + (size - 3 << 1);
				} else if (level + 1 == layerCount) {
					bodyEnd = i + (size - 3 << 1);
				}
			} else if (kind == 2) {
				bodyStart = i + (size - 3 << 1);
				bodyEnd = stageData.length;
			} else if (kind == 1) {
				// Only the first kind 1 record of a layer sets its pair count: pairs of shorts are
				// counted until one starts with a negative value or the values run out. For values
				// 3,1,5,2,-1,0 the count is 2, so each kind 1 record yields four ints.
				if (weights[layerCount] == 0) {
					int k = i;
					short value = GameScreen.readShortLE(stageData, k);
					int remaining = size - 3;
					for (; value >= 0 && remaining > 0; value = GameScreen
							.readShortLE(stageData, k)) {
						weights[layerCount]++;
						remaining -= 2;
						k += 4;
					}
				}
				records[layerCount]++;
			} else if (kind >= 20 && kind < 35) {
				sixCounts[layerCount]++;
			} else if (kind >= 35 && kind < 50) {
				if (kind == 38) {
					counts[layerCount]++;
				} else {
					short slot;
					// Byte offset 12 is the seventh value, the same group selector parseLevel
					// reads as values[6].
					if ((slot = GameScreen.readShortLE(stageData, i + 12)) < 0) {
						slot = 5;
					}
					maxima[layerCount][slot]++;
				}
			} else if (kind == 100) {
				blocks++;
			} else if (kind == 101) {
				sixCounts[layerCount]++;
			}
		}
		layerTotals = new int[layerCount];
		layerColors = new int[layerCount][3];
		layerHeaders = new Actor[layerCount];
		layerBodies = new Actor[layerCount];
		layerSprites = new Actor[layerCount][];
		frameSprites = new Actor[layerCount][6][];
		layerObjects = new Actor[layerCount][];
		layerData = new int[layerCount][];
		layerDepth = new int[layerCount];
		tileBlocks = new byte[blocks][][];
		tileSprites = new Sprite[blocks];
		tileIndex = new int[blocks];
		for (int i = 0; i < blocks; i++) {
			tileIndex[i] = -1;
		}
		for (int i = 0; i < layerCount; i++) {
			layerSprites[i] = counts[i] > 0 ? new Actor[counts[i]]
					: null;
			for (int j = 0; j < 6; j++) {
				if (maxima[i][j] > 0) {
					frameSprites[i][j] = new Actor[maxima[i][j]];
				} else {
					frameSprites[i][j] = null;
				}
			}
			layerObjects[i] = new Actor[sixCounts[i]];
			// Room for every kind 1 record's pairs, each pair two ints.
			layerData[i] = new int[(weights[i] << 1) * records[i]];
			layerDepth[i] = weights[i];
		}
		stageSprites = new Sprite[25];
		for (int i = 0; i < 25; i++) {
			stageSprites[i] = null;
		}
		stageFlags = new int[5][35];
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 35; j++) {
				stageFlags[i][j] = -1;
			}
		}
		// Slot 0 holds the panel sprite, which mainPanel must already have, and stageFlags[3][3] =
		// 25 maps that cell to it so it is never loaded; nextSlot therefore starts at 1.
		stageSprites[0] = mainPanel.sprite;
		stageFlags[3][3] = 25;
		nextSlot = 1;
		// slotCount starts at 1 and claimCell results are added in parseLevel.
		slotCount = 1;
		lastLayer = -1;
		GameScreen.collectGarbage();
	}

	/**
	 * Second pass: builds the actors counted by loadLevel and fills the per-layer arrays,
	 * restarting the layer counter from 0. slotBase is passed to claimCell for each actor that
	 * needs a sprite.
	 */
	private static void parseLevel(int parentIndex, int slotBase) {
		int spriteIdx = 0;
		int objectIdx = 0;
		int dataIdx = 0;
		int tileIdx = 0;
		int[] flags = new int[6];
		for (int i = 0; i < 6; i++) {
			flags[i] = 0;
		}
		layerCount = 0;
		int pos = 0;
		// Reads records up to bodyEnd. A kind 2 record jumps to bodyStart, which skips the
		// layers in between. When parentIndex is set, the records after the jump are stored under
		// that layer index.
		while (pos < bodyEnd) {
			int size = stageData[pos++] & 255;
			short kind = GameScreen.readShortLE(stageData, pos++);
			pos++;
			// y is stored with the 48-pixel top bar added, so actors are in screen coordinates.
			int x = GameScreen.readShortLE(stageData, pos++) + 0;
			pos++;
			int y = GameScreen.readShortLE(stageData, pos++) + 48;
			pos++;
			int[] values = new int[size - 3];
			// Each value is a little-endian short; pos advances two bytes per value.
			for (int i = 0; i < size - 3; i++) {
				values[i] = GameScreen.readShortLE(stageData, pos++);
				pos++;
			}
			if (kind == 0) {
				// The kind 0 record closes a layer: it stores that layer's first value and three
				// colours from values 1 to 9, each triple put together as (a << 16) + (b << 8) +
				// c, then restarts the per-layer indexes.
				layerTotals[layerCount] = values[0];
				int i = 1;
				int j = 0;
				while (i < 10) {
					layerColors[layerCount][j] = (values[i] << 16)
							+ (values[i + 1] << 8) + values[i + 2];
					i += 3;
					j++;
				}
				for (int k = 0; k < 6; k++) {
					flags[k] = 0;
				}
				spriteIdx = 0;
				objectIdx = 0;
				dataIdx = 0;
				layerCount++;
			} else if (kind == 1) {
				// Copies layerDepth pairs of each kind 1 record, one after another, into the
				// layer's data.
				for (int i = 0; i < layerDepth[layerCount] << 1; i++) {
					layerData[layerCount][dataIdx++] = values[i];
				}
			} else if (kind == 2) {
				cachedTiles = values;
				pos = bodyStart;
				if (parentIndex >= 0) {
					layerCount = parentIndex;
				}
			} else if (kind < 20) {
				layerBodies[layerCount] = new Actor(kind, x, y, values);
				slotCount += layerBodies[layerCount].claimCell(stageFlags,
						layerCount, slotBase);
			} else if (kind < 35) {
				layerObjects[layerCount][objectIdx] = new Actor(kind, x, y,
						values);
				// Kind 23 objects are stored but claim no sprite cell.
				if (kind != 23) {
					slotCount += layerObjects[layerCount][objectIdx++].claimCell(
							stageFlags, layerCount, slotBase);
				} else {
					objectIdx++;
				}
			} else if (kind < 50) {
				if (kind == 38) {
					layerSprites[layerCount][spriteIdx] = new Actor(kind, x,
							y, values);
					slotCount += layerSprites[layerCount][spriteIdx++].claimCell(
							stageFlags, layerCount, slotBase);
				} else {
					int slot;
					// A negative seventh value puts the actor in group 5, matching loadLevel's
					// count.
					if ((slot = values[6]) < 0) {
						slot = 5;
					}
					frameSprites[layerCount][slot][flags[slot]] = new Actor(
							kind, x, y, values);
					slotCount += frameSprites[layerCount][slot][flags[slot]++]
							.claimCell(stageFlags, layerCount, slotBase);
				}
			} else if (kind < 100) {
				layerHeaders[layerCount] = new Actor(kind, x, y,
						values);
			} else if (kind == 100) {
				// Tile map actors load their map into tileBlocks[tileIdx] and are released at
				// once; values[2] names the stageFlags[4] column for the map's sprite.
				values[1] = 1;
				Actor actor = new Actor(kind, x, y, values);
				slotCount += actor.claimCell(stageFlags, layerCount,
						slotBase);
				actor.loadTile(tileIdx);
				tileIndex[tileIdx] = values[2];
				actor.release();
				tileIdx++;
			} else if (kind == 101) {
				// Kind 101 objects point at the last tile map loaded and keep map coordinates, so
				// the 48-pixel offset is taken back off.
				values[1] = tileIdx - 1;
				layerObjects[layerCount][objectIdx++] = new Actor(kind,
						x - 0, y - 48, values);
			}
		}
		// The raw records are not needed after this; assignNextSlot starts its scan from the first
		// cell.
		stageData = null;
		scanRow = 0;
		scanCol = 0;
	}

	/**
	 * Loads at most one sprite per call, resuming the scan at scanRow and scanCol, so the loading
	 * screens spread the work over frames; each waiting cell gets the next stageSprites index.
	 */
	private static void assignNextSlot() {
		int loaded = 0;
		GameScreen.collectGarbage();
		while (scanRow < 5 && loaded == 0) {
			while (scanCol < 35 && loaded == 0) {
				if (stageFlags[scanRow][scanCol] == 1
						|| stageFlags[scanRow][scanCol] == 0) {
					int row = scanRow;
					int col = scanCol;
					// On rows 0 to 2, columns past 8 read other resource rows: scanRow 1, scanCol
					// 20 gives row 9, column 2.
					if (scanRow < 3 && scanCol >= 9) {
						row = 5 + (scanCol / 9 - 1) * 3 + scanRow;
						col = scanCol % 9;
					}
					// The resource is opened lazily and closed at every nine-column group on rows
					// 0 to 2 and at each row's end, so one stays open across cells of the same
					// group.
					if (GameScreen.isResourceClosed()) {
						GameScreen.loadResource("/"
								+ Actor.spriteNames[row]);
					}
					// showName is false because the resource was opened above.
					stageSprites[nextSlot] = loadSprite(stageSprites[nextSlot], row, col, -1, false);
					int pendingMark = stageFlags[scanRow][scanCol] == 0 ? 0 : 25;
					stageFlags[scanRow][scanCol] = pendingMark + nextSlot;
					nextSlot++;
					loaded = 1;
				}
				scanCol++;
				if (scanRow < 3 && scanCol % 9 == 0) {
					GameScreen.closeResource();
				}
			}
			if (scanCol >= 35) {
				scanCol = 0;
				scanRow++;
				GameScreen.closeResource();
			}
		}
	}

	/**
	 * Attaches loaded sprites to every actor still without one, on one layer or on all when all is
	 * true, then gives each tile map without a sprite the stageSprites entry its stageFlags[4]
	 * cell names minus 25.
	 */
	private static void updateLayers(int level, boolean all) {
		int from = all ? 0 : level;
		int to = all ? layerCount : level + 1;
		for (int i = from; i < to; i++) {
			if (layerBodies[i] != null && layerBodies[i].sprite == null) {
				layerBodies[i].updateSprite(stageSprites, stageFlags, i, level);
			}
			if (frameSprites[i] != null) {
				for (int j = 0; j < 6; j++) {
					if (frameSprites[i][j] != null) {
						for (int k = 0; k < frameSprites[i][j].length; k++) {
							if (frameSprites[i][j][k] != null
									&& frameSprites[i][j][k].sprite == null) {
								frameSprites[i][j][k].updateSprite(stageSprites,
										stageFlags, i, level);
							}
						}
					}
				}
			}
			if (layerSprites[i] != null) {
				for (int j = 0; j < layerSprites[i].length; j++) {
					if (layerSprites[i][j] != null
							&& layerSprites[i][j].sprite == null) {
						layerSprites[i][j].updateSprite(stageSprites,
								stageFlags, i, level);
					}
				}
			}
			if (layerObjects[i] != null) {
				for (int j = 0; j < layerObjects[i].length; j++) {
					if (layerObjects[i][j] != null
							&& layerObjects[i][j].sprite == null) {
						layerObjects[i][j].updateSprite(stageSprites,
								stageFlags, i, level);
					}
				}
			}
		}
		for (int i = 0; i < tileSprites.length; i++) {
			int index;
			int slot;
			if (tileSprites[i] == null
					&& (index = tileIndex[i]) >= 0
					&& (slot = stageFlags[4][index] - 25) != -1) {
				tileSprites[i] = stageSprites[slot];
			}
		}
	}

	/**
	 * With reset true it drops the sprites of the layer's actors whose params[1] is 0 and clears
	 * all slots and flags; with false it restarts the load counters and lets those actors claim
	 * cells again for assignNextSlot. updateLoadingScreen calls the first for the old layer, then
	 * the second for the new one.
	 */
	private static void resetLayer(int level, boolean reset) {
		int i = level;
		if (!reset) {
			slotCount = 0;
			nextSlot = 0;
			scanRow = 0;
			scanCol = 0;
			GameScreen.closeResource();
		}
		if (layerBodies[i] != null
				&& (layerBodies[i].sprite == null || reset)
				&& layerBodies[i].params[1] == 0) {
			if (reset) {
				layerBodies[i].sprite = null;
			} else {
				slotCount += layerBodies[i].claimCell(stageFlags, level, level);
			}
		}
		if (frameSprites[i] != null) {
			for (int j = 0; j < 6; j++) {
				if (frameSprites[i][j] != null) {
					for (int k = 0; k < frameSprites[i][j].length; k++) {
						if (frameSprites[i][j][k].params[1] == 0) {
							if (reset) {
								frameSprites[i][j][k].sprite = null;
							} else {
								slotCount += frameSprites[i][j][k].claimCell(
										stageFlags, level, level);
							}
						}
					}
				}
			}
		}
		if (layerSprites[i] != null) {
			for (int j = 0; j < layerSprites[i].length; j++) {
				if (layerSprites[i][j].params[1] == 0) {
					if (reset) {
						layerSprites[i][j].sprite = null;
					} else {
						slotCount += layerSprites[i][j].claimCell(stageFlags,
								level, level);
					}
				}
			}
		}
		if (layerObjects[i] != null) {
			for (int j = 0; j < layerObjects[i].length; j++) {
				if (layerObjects[i][j].params[1] == 0) {
					if (reset) {
						layerObjects[i][j].sprite = null;
					} else {
						slotCount += layerObjects[i][j].claimCell(stageFlags,
								level, level);
					}
				}
			}
		}
		if (reset) {
			for (int j = 0; j < stageSprites.length; j++) {
				stageSprites[j] = null;
			}
			for (int j = 0; j < 5; j++) {
				for (int k = 0; k < 35; k++) {
					stageFlags[j][k] = -1;
				}
			}
		}
	}

	/**
	 * Prepares a layer for play: resets its actors, refreshes group 5, paints the backdrop into
	 * backBuffer when layerTotals is above 0, and passes arg to the header's update together with
	 * the layer's body, objects and data.
	 */
	private static void enterLayer(int layer, int arg) {
		currentLayer = layer;
		moveDir = 0;
		flashFrames = 0;
		layerBodies[currentLayer].reset();
		for (int i = 0; i < layerObjects[currentLayer].length; i++) {
			layerObjects[currentLayer][i].reset();
		}
		for (int i = 0; i < 6; i++) {
			if (frameSprites[currentLayer][i] != null) {
				for (int j = 0; j < frameSprites[currentLayer][i].length; j++) {
					frameSprites[currentLayer][i][j].reset();
				}
			}
		}
		if (frameSprites[currentLayer][5] != null) {
			for (int i = 0; i < frameSprites[currentLayer][5].length; i++) {
				frameSprites[currentLayer][5][i].refresh();
			}
		}
		if (layerTotals[currentLayer] > 0) {
			drawLayerBackdrop(backGraphics);
		}
		layerHeaders[currentLayer].update(layerBodies[currentLayer],
				layerObjects[currentLayer], layerData[currentLayer],
				layerDepth[currentLayer], arg);
		renderMode = layerTotals[currentLayer];
		// The timer bar icon restarts at cell 0.
		widgets[5].setCell(0);
		widgets[5].setState(1);
	}

	public static void resetStage() {
		releaseImages(-1);
		releaseLevel();
		spriteBanks[15] = null;
		resizeBackBuffer(0);
		startStage(3);
	}

	public static void setStageClip(Graphics graphics) {
		graphics.setClip(0, 48, 240, 242);
	}

	/**
	 * Advances the layer's play state one frame. States 5, 4 and 0 fall through on purpose: 5 runs
	 * once on entry, 4 updates the header before play and 0 is the common draw path. States 1 to 3
	 * restore the state the frame began with while drawing, so the groups drawn match the ones
	 * animated.
	 */
	private void updateState() {
		int prevState = state;
		switch (state) {
		case 5:
			resetTiming();
			enterLayer(currentLayer, stepCount);
			setState(4);
			if (layerBodies[currentLayer].isVisible()) {
				layerBodies[currentLayer].setState(3);
			}
			drawLayerSprites(0);
			paintHud(GameScreen.graphics);
			repaintNeeded = true;
		case 4:
			// Kind 67 headers skip the state 4 update and go straight to state 0, where they are
			// updated every frame.
			if (layerHeaders[currentLayer].kind == 67) {
				setState(0);
			} else {
				layerHeaders[currentLayer].update(layerBodies[currentLayer],
						layerObjects[currentLayer]);
			}
		case 0:
			if (layerHeaders[currentLayer].kind == 67) {
				layerHeaders[currentLayer].update(layerBodies[currentLayer],
						layerObjects[currentLayer]);
			}
			// State 7 starts play at once: state 1, the time budget set by finishTiming, one frame
			// drawn, then return.
			if (state == 7) {
				setState(1);
				layerHeaders[currentLayer].needsRedraw = true;
				finishTiming();
				GameScreen.flush();
				updateTiming();
				prepareSprites();
				renderFrame(GameScreen.graphics);
				if (layerTotals[currentLayer] == 0) {
					layerHeaders[currentLayer].needsRedraw = true;
				}
				layerHeaders[currentLayer].paintByKind(GameScreen.graphics,
						layerBodies[currentLayer], layerObjects[currentLayer], 0);
				drawCurrentLayerSprites(GameScreen.graphics);
				return;
			}
			updateTiming();
			prepareSprites();
			renderFrame(GameScreen.graphics);
			if (layerTotals[currentLayer] == 0) {
				layerHeaders[currentLayer].needsRedraw = true;
			}
			layerHeaders[currentLayer].paintByKind(GameScreen.graphics,
					layerBodies[currentLayer], layerObjects[currentLayer], 0);
			drawCurrentLayerSprites(GameScreen.graphics);
			// When play has begun, non-67 headers get the time budget and group 1 refreshed; kind
			// 67 headers stay in state 0.
			if (state == 1) {
				if (layerHeaders[currentLayer].kind != 67) {
					layerHeaders[currentLayer].needsRedraw = true;
					finishTiming();
					GameScreen.flush();
					drawLayerSprites(1);
					return;
				}
				state = 0;
				return;
			}
			break;
		case 1: {
			// The header may change state here; the new value is kept in savedState and applied
			// after drawing.
			layerHeaders[currentLayer].updateState(layerBodies[currentLayer],
					layerObjects[currentLayer]);
			int savedState = state;
			state = prevState;
			prepareSprites();
			tickDeadline();
			// A flashing bottom bar is repainted here in move mode, since no full repaint will
			// cover it.
			if (isMoveMode() && flashFrames > 0 && !repaintNeeded) {
				paintBottomBar(GameScreen.graphics);
			}
			renderFrame(GameScreen.graphics);
			layerHeaders[currentLayer].paintByKind(GameScreen.graphics,
					layerBodies[currentLayer], layerObjects[currentLayer], 0);
			drawCurrentLayerSprites(GameScreen.graphics);
			state = savedState;
			// The turn ended this frame: a sound is picked by moveDir, the gauge gains, and the
			// result is drawn into backBuffer with renderMode 1 so the next frames copy it out.
			if (state != 1) {
				switch (moveDir) {
				case 0:
					playSound(6);
					break;
				case 3:
					playSound(5);
					break;
				default:
					playSound(2);
					break;
				}
				applyGaugeBonus(moveDir);
				drawLayerSprites(state);
				backGraphics.setClip(0, 0, 240, 320);
				drawLayerBackdrop(backGraphics);
				layerHeaders[currentLayer].paintByKind(backGraphics,
						layerBodies[currentLayer], layerObjects[currentLayer], 1);
				// A visible panel sets the body's cell to baseAction + 1 after a success and + 2
				// otherwise.
				if (panelActive) {
					if (moveDir > 0) {
						layerBodies[currentLayer].setCell(layerBodies[currentLayer].baseAction + 1);
					} else {
						layerBodies[currentLayer].setCell(layerBodies[currentLayer].baseAction + 2);
					}
					layerBodies[currentLayer].setState(3);
				}
				widgets[5].setCell(0);
				widgets[5].setState(1);
				renderMode = 1;
				repaintNeeded = true;
				transitionFlag = true;
			}
			paintTimerBar(GameScreen.graphics);
			return;
		}
		case 2: {
			prepareSprites();
			updatePanelInput();
			// transitionFlag is raised at the end of a turn in state 1.
			if (transitionFlag) {
				layerHeaders[currentLayer].prepareFrame(layerBodies[currentLayer],
						layerObjects[currentLayer]);
			}
			int savedState = state;
			state = prevState;
			if (!repaintNeeded) {
				paintBottomBar(GameScreen.graphics);
			}
			renderFrame(GameScreen.graphics);
			paintBottomBar(GameScreen.graphics);
			layerHeaders[currentLayer].paintByKind(GameScreen.graphics,
					layerBodies[currentLayer], layerObjects[currentLayer], 2);
			drawCurrentLayerSprites(GameScreen.graphics);
			paintPanel(GameScreen.graphics);
			state = savedState;
			return;
		}
		case 3: {
			prepareSprites();
			updatePanelInput();
			if (transitionFlag) {
				layerHeaders[currentLayer].applyKind(layerBodies[currentLayer],
						layerObjects[currentLayer]);
			}
			int savedState = state;
			state = prevState;
			if (!repaintNeeded) {
				paintBottomBar(GameScreen.graphics);
			}
			renderFrame(GameScreen.graphics);
			paintBottomBar(GameScreen.graphics);
			layerHeaders[currentLayer].paintByKind(GameScreen.graphics,
					layerBodies[currentLayer], layerObjects[currentLayer], 2);
			drawCurrentLayerSprites(GameScreen.graphics);
			paintPanel(GameScreen.graphics);
			state = savedState;
			return;
		}
		case 6:
			// State 6 settles the turn; in free play, where nodeIndex is negative, stepPlayer does
			// not start the result sequence, so it is started here.
			stepPlayer();
			if (nodeIndex < 0) {
				startResultSequence(0);
			}
			repaintNeeded = true;
			break;
		}
	}

	private static void drawLayerSprites(int index) {
		if (frameSprites[currentLayer][index] != null) {
			for (int j = 0; j < frameSprites[currentLayer][index].length; j++) {
				frameSprites[currentLayer][index][j].refresh();
			}
		}
	}

	/**
	 * The body is not animated in state 1; the state's group and group 5 always are.
	 */
	private static void prepareSprites() {
		if (state != 1) {
			layerBodies[currentLayer].animate();
		}
		int s = state;
		if (frameSprites[currentLayer][s] != null) {
			for (int j = 0; j < frameSprites[currentLayer][s].length; j++) {
				frameSprites[currentLayer][s][j].animate();
			}
		}
		if (frameSprites[currentLayer][5] != null) {
			for (int j = 0; j < frameSprites[currentLayer][5].length; j++) {
				frameSprites[currentLayer][5][j].animate();
			}
		}
	}

	private static void drawCurrentLayerSprites(Graphics graphics) {
		setStageClip(graphics);
		if (frameSprites[currentLayer][state] != null) {
			for (int j = 0; j < frameSprites[currentLayer][state].length; j++) {
				frameSprites[currentLayer][state][j].drawSprite(graphics);
			}
		}
		if (frameSprites[currentLayer][5] != null) {
			for (int j = 0; j < frameSprites[currentLayer][5].length; j++) {
				frameSprites[currentLayer][5][j].drawSprite(graphics);
			}
		}
	}

	/**
	 * Fills with colour [0] and draws every kind 38 actor, forcing each to redraw on the fresh
	 * fill.
	 */
	private static void drawLayerBackdrop(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(layerColors[currentLayer][0]);
		graphics.fillRect(0, 0, 240, 320);
		if (layerSprites[currentLayer] != null) {
			for (int j = 0; j < layerSprites[currentLayer].length; j++) {
				layerSprites[currentLayer][j].needsRedraw = true;
				layerSprites[currentLayer][j].drawSprite(graphics);
			}
		}
	}

	/**
	 * Only active actors of the state's group and of group 5 are flushed.
	 */
	private static void flashSprites() {
		if (frameSprites[currentLayer][state] != null) {
			for (int j = 0; j < frameSprites[currentLayer][state].length; j++) {
				if (frameSprites[currentLayer][state][j].active != 0) {
					frameSprites[currentLayer][state][j].flush();
				}
			}
		}
		if (frameSprites[currentLayer][5] != null) {
			for (int j = 0; j < frameSprites[currentLayer][5].length; j++) {
				if (frameSprites[currentLayer][5][j].active != 0) {
					frameSprites[currentLayer][5][j].flush();
				}
			}
		}
	}

	public static void setState(int newState) {
		state = newState;
	}

	/**
	 * Settles a finished turn according to mode and returns 1 from evaluateNode or the mode 0
	 * rules to finish the level, 2 to end the turn, otherwise shows the result sequence.
	 */
	private static void stepPlayer() {
		int next = 0;
		lastLayer = currentLayer;
		if (isMoveMode()) {
			// In move mode moveDir is always 0 from here on: the stepCount increment in case 2 is
			// reached in free play and trainings, never in a score attack.
			moveDir = 0;
		}
		addPickup();
		switch (mode) {
		case 0:
			// Mode 0 climbs one slot per success; success on the last slot finishes the level, and
			// each other result costs a try, ending the turn at 0.
			if (moveDir > 0) {
				if (currentLayer < slotLimit - 1) {
					currentLayer++;
					break;
				}
				next = 1;
				break;
			}
			playerState[6]--;
			if (playerState[6] <= 0) {
				next = 2;
			}
			break;
		case 1:
			streak++;
			// Goal kind 5 raises only a slot that is under 5 and at the current minimum; when all
			// slots become equal the streak restarts.
			if (nodeData[levelIndex][nodeIndex][10] == 5) {
				if (moveDir > 0) {
					int min = 6;
					for (int i = 0; i < slotLimit; i++) {
						if (slotValues[i] < min) {
							min = slotValues[i];
						}
					}
					if (slotValues[currentLayer] < 5
							&& slotValues[currentLayer] <= min) {
						slotValues[currentLayer]++;
						int same = 1;
						for (int i = 1; i < slotLimit; i++) {
							same = same != 0 && slotValues[i] == slotValues[i - 1] ? 1
									: 0;
						}
						if (same != 0) {
							streak = 0;
						}
					}
				}
			} else if (streak == 4 && stepCount < 5) {
				for (int i = 0; i < slotLimit; i++) {
					slotValues[i]++;
				}
				streak = 0;
			}
			rollSlot();
			next = evaluateNode();
			break;
		case 2:
			if (moveDir > 0 && stepCount < 5) {
				stepCount++;
			}
			if (nodeIndex >= 0) {
				next = evaluateNode();
			}
			break;
		}
		// For nodes that keep scores, the capped score goes to column 16 of the target slot: the
		// node itself when fixed, otherwise the map node's first slot plus 1 in mode 2 or plus 6
		// in other modes.
		if (nodeIndex >= 0
				&& nodeData[levelIndex][nodeIndex][2] != 0) {
			int target = nodeIndex;
			if (nodeData[levelIndex][nodeIndex][3] == 0) {
				target = nodeTable[playerState[2]][10];
				if (nodeData[levelIndex][nodeIndex][2] == 2) {
					target++;
				} else {
					target += 6;
				}
			}
			if (score > 99999) {
				score = 99999;
			}
			if (score > nodeData[levelIndex][target][16]) {
				nodeData[levelIndex][target][16] = score;
				if (nodeData[levelIndex][nodeIndex][2] == 2
						&& nodeData[levelIndex][nodeIndex][3] == 0) {
					nodeData[levelIndex][nodeIndex][16] = score;
				}
			}
		}
		// finishLevel and endTurn both push the next screen, so no result sequence is started for
		// them.
		if (next == 1) {
			finishLevel();
			return;
		}
		if (next == 2) {
			endTurn();
			return;
		}
		if (nodeIndex >= 0) {
			startResultSequence(0);
		}
	}

	/**
	 * Ends the level successfully and shows the result screen. For non-fixed nodes below tier 3,
	 * every higher tier's reward is added, the tier is raised, and bonusCode combines the tiers
	 * gained: 1, 2 and 3 give 6, 2 and 3 give 5, 3 alone gives 3.
	 */
	private static void finishLevel() {
		GameScreen.screenState = 9;
		GameScreen.pushScreen();
		if (nodeIndex >= 0) {
			playerState[6] = playerState[11];
			playerState[8]++;
			if (nodeData[levelIndex][nodeIndex][1] < 3
					&& nodeData[levelIndex][nodeIndex][3] == 0) {
				int bonusCode = 0;
				for (int i = 6; i <= 8; i++) {
					int tier;
					if ((tier = i - 6 + 1) > nodeData[levelIndex][nodeIndex][1]) {
						playerState[7] += nodeData[levelIndex][nodeIndex][i];
						playerState[16] += nodeData[levelIndex][nodeIndex][i];
						nodeData[levelIndex][nodeIndex][1] = tier;
						if (bonusCode == 0) {
							bonusCode = tier;
						} else if (bonusCode == 1 && tier == 2) {
							bonusCode = 4;
						} else if (bonusCode == 2 && tier == 3) {
							bonusCode = 5;
						} else if (bonusCode == 4 && tier == 3) {
							bonusCode = 6;
						}
					}
				}
				// Mode 0 unlocks slots 0 to 6 of the group instead of storing a bonus code.
				if (mode != 0) {
					playerState[17] = bonusCode;
				} else {
					for (int i = 0; i < 7; i++) {
						unlocks[levelIndex][i] = 1;
					}
				}
			}
			// Returns to the map through stage 3 and selects the slot for the new turn counter.
			resetStage();
			resetTurn();
		}
	}

	/**
	 * Ends the level without finishing it. Non-fixed nodes gain tiers 1 and 2 when checkCondition
	 * meets their thresholds; fixed nodes earn reward times bestStreak. With nothing earned the
	 * map is shown with dialog 80, unless a dialog screen is already up.
	 */
	public static void endTurn() {
		if (mode != 0) {
			if (nodeData[levelIndex][nodeIndex][3] == 0) {
				for (int i = 1; i <= 2; i++) {
					int check;
					if (nodeData[levelIndex][nodeIndex][1] < i
							&& (check = checkCondition(nodeData[levelIndex][nodeIndex][11
									+ i - 1])) == 1) {
						playerState[7] += nodeData[levelIndex][nodeIndex][6
								+ i - 1];
						playerState[16] += nodeData[levelIndex][nodeIndex][6
								+ i - 1];
						nodeData[levelIndex][nodeIndex][1] = i;
						if (playerState[17] == 0) {
							playerState[17] = i;
						} else if (playerState[17] == 1 && i == 2) {
							playerState[17] = 4;
						}
					}
				}
			} else {
				playerState[16] = nodeData[levelIndex][nodeIndex][6]
						* bestStreak;
				playerState[7] += playerState[16];
			}
		}
		// Counter goes up and tries are refilled before the map is rebuilt.
		playerState[8]++;
		resetTurn();
		playerState[6] = playerState[11];
		int showResult = 0;
		if (playerState[16] <= 0 && playerState[17] <= 0) {
			showResult = GameScreen.screenState != 11 ? 1 : 0;
			GameScreen.screenState = 10;
		} else {
			GameScreen.screenState = 9;
		}
		GameScreen.pushScreen();
		if (showResult != 0) {
			GameScreen.openDialog(80, 0);
			return;
		}
		resetStage();
	}

	/**
	 * Mode 2 keeps the slots and only sets stepCount; other modes set every slot to value and
	 * clear the recent picks. Mode 0 starts at slot 0 and mode 1 rolls its first slot.
	 */
	public static void setMode(int newMode, int value) {
		nodeIndex = -1;
		mode = newMode;
		streak = 0;
		if (newMode == 2) {
			stepCount = value;
			return;
		}
		for (int i = 0; i < slotLimit; i++) {
			slotValues[i] = value;
		}
		for (int i = 0; i < 2; i++) {
			recentSlots[i] = -1;
		}
		if (newMode == 0) {
			currentLayer = 0;
			stepCount = value;
			return;
		}
		rollSlot();
	}

	// weighted random pick of the next slot, skipping the two most recent ones
	private static void rollSlot() {
		// Slot 7 weighs 6 + (6 * (stat - 4) >> 2) from playerState[13] and slots 0 to 6 share the
		// rest: with the stat at 4, base is 6, share 13 and spare 81, so slots 0 to 6 weigh 14
		// each.
		int base = 6 + (6 * (-4 + playerState[13]) >> 2);
		int share = (100 - base) / 7;
		int spare = 100 - base - share;
		int i;
		for (i = 0; i < 7; i++) {
			slotWeights[i] = share;
			if (spare > 0) {
				slotWeights[i]++;
				spare--;
			}
		}
		slotWeights[7] = base;
		int total = 0;
		for (i = 0; i < slotLimit; i++) {
			int taken = 0;
			for (int j = 0; j < 2; j++) {
				if (recentSlots[j] == i) {
					taken = 1;
					break;
				}
			}
			if (taken == 0) {
				total += slotWeights[i];
			}
		}
		// Only slots below slotLimit and not recently picked add to the total.
		int roll = GameScreen.nextRandom() % total;
		int slot = -1;
		int acc = -1;
		// acc starts at -1, so each slot covers its weight in roll values: with weights of 14,
		// rolls 0 to 13 pick slot 0.
		while (roll >= acc && slot < slotLimit - 1) {
			slot++;
			int skip = 0;
			for (int j = 0; j < 2; j++) {
				if (recentSlots[j] == slot) {
					skip = 1;
					break;
				}
			}
			if (skip == 0) {
				acc += slotWeights[slot];
			}
		}
		currentLayer = slot;
		stepCount = slotValues[currentLayer];
		// Shifts the recent list by one and appends the new pick.
		for (i = 0; i < 1; i++) {
			recentSlots[i] = recentSlots[i + 1];
		}
		recentSlots[1] = slot;
		if (currentLayer == 7 && unlocks[levelIndex][currentLayer] == 0) {
			unlocks[levelIndex][currentLayer] = 1;
		}
	}

	/**
	 * Reads the map from /m91: kind 2 records become nodeData rows grouped by their fifth value,
	 * other records become nodeTable rows. A first pass counts rows per group, the second fills
	 * them; then positions are offset to the screen and playerState gets its start values or the
	 * saved career.
	 */
	private static void loadStageTable() {
		short group = 0;
		int[] counts = new int[4];
		for (int i = 0; i < 4; i++) {
			counts[i] = 0;
		}
		GameScreen.loadResource("/m91");
		byte[] table = GameScreen.readResource(0);
		int rows = 0;
		int size;
		// Records are a size byte and size shorts, 2 * size + 1 bytes.
		for (int i = 0; i < table.length; i += size << 1) {
			size = table[i++] & 255;
			short kind;
			if ((kind = GameScreen.readShortLE(table, i)) == 2) {
				group = GameScreen.readShortLE(table, i + 6 + 8);
				counts[group]++;
			} else {
				rows++;
			}
		}
		nodeTable = new int[rows][11];
		playerState = new int[21];
		stackPairs = new int[rows][2];
		moveLog = new int[rows][3];
		pendingCount = 0;
		moveCount = 0;
		nodeData = new int[4][][];
		int i;
		for (i = 0; i < 4; i++) {
			nodeData[i] = new int[counts[i]][17];
			counts[i] = 0;
		}
		int row = 0;
		int pos = 0;
		int firstSlot = -1;
		while (pos < table.length) {
			int size2 = table[pos++] & 255;
			short kind2;
			if ((kind2 = GameScreen.readShortLE(table, pos)) == 2) {
				pos += 6;
				// The group is the fifth value after the 6-byte kind, x and y header.
				group = GameScreen.readShortLE(table, pos + 8);
				for (i = 0; i < size2 - 3; i++) {
					nodeData[group][counts[group]][i] = GameScreen.readShortLE(
							table, pos);
					pos += 2;
				}
				if (firstSlot < 0) {
					firstSlot = counts[group];
				}
				counts[group]++;
				continue;
			}
			// Map rows are copied raw from the kind short on, so column 0 holds the record kind.
			for (i = 0; i < size2; i++) {
				nodeTable[row][i] = GameScreen.readShortLE(table, pos);
				pos += 2;
			}
			// Each map node takes the group of the last data record and the first data slot read
			// since the previous node row.
			nodeTable[row][9] = group;
			nodeTable[row][10] = firstSlot;
			nodeTable[row][3] *= 100;
			firstSlot = -1;
			row++;
		}
		// Vertical offset centring the map between the header and the bottom text row; the sum is
		// halved as a whole.
		int offset = frameHeight(spriteBanks[11], 0) + (302 - ((spriteSets[0].moduleHeights[0] & 255) + spriteSets[0].lineHeight)) >> 1;
		for (i = 0; i < nodeTable.length; i++) {
			nodeTable[i][1] += 120;
			nodeTable[i][2] += offset;
		}
		loadThresholds();
		playerState[0] = nodeTable[0][1];
		playerState[1] = nodeTable[0][2];
		playerState[2] = 0;
		playerState[3] = 0;
		playerState[6] = 4;
		playerState[11] = 4;
		playerState[12] = 4;
		playerState[13] = 4;
		playerState[7] = 0;
		playerState[8] = 1;
		playerState[9] = -1;
		playerState[10] = -1;
		playerState[14] = 0;
		playerState[18] = 0;
		// A saved career overwrites the start values; otherwise one is marked saved and written
		// now.
		if (GameScreen.careerSaved != 0) {
			GameScreen.loadProgress();
		} else {
			GameScreen.careerSaved = 1;
			GameScreen.saveSettings();
			GameScreen.saveProgress();
		}
		resetTurn();
		showStageScreen();
		GameScreen.screenState = 10;
	}

	/**
	 * Frees the map's sprite banks and widgets 1 to 4 before entering a level or the ending.
	 */
	private static void releaseStage() {
		spriteBanks[1] = null;
		spriteBanks[2] = null;
		spriteBanks[3] = null;
		for (int i = 4; i <= 7; i++) {
			spriteBanks[i] = null;
		}
		if (widgets[1] != null) {
			widgets[1].release();
			widgets[1] = null;
		}
		if (widgets[2] != null) {
			widgets[2].release();
			widgets[2] = null;
		}
		if (widgets[3] != null) {
			widgets[3].release();
			widgets[3] = null;
		}
		if (widgets[4] != null) {
			widgets[4].release();
			widgets[4] = null;
		}
	}

	public static void releaseStageAll() {
		releaseStage();
		nodeTable = (int[][]) null;
		playerState = null;
		stackPairs = (int[][]) null;
		moveLog = (int[][]) null;
		thresholds = null;
		if (nodeData != null) {
			for (int i = 0; i < nodeData.length; i++) {
				nodeData[i] = (int[][]) null;
			}
		}
		nodeData = (int[][][]) null;
	}

	public static boolean hasStageNodes() {
		if (nodeTable != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads entry 1 of the still open /m91 resource and closes it; one record whose size - 3
	 * values after the 7-byte header are thresholds, at most 12.
	 */
	private static void loadThresholds() {
		thresholds = new int[12];
		byte[] data = GameScreen.readResource(1);
		GameScreen.closeResource();
		int pos = 0;
		pos++;
		int count = (data[0] & 255) - 3;
		pos += 6;
		for (int i = 0; i < count; i++) {
			thresholds[i] = GameScreen.readShortLE(data, pos) * 100;
			pos += 2;
		}
	}

	/**
	 * Redraws the map into backBuffer and sets renderMode 1 with an empty dirty list.
	 */
	private static void showStageScreen() {
		backGraphics.setClip(0, 0, 240, 320);
		drawHud(backGraphics);
		renderMode = 1;
		resetClipCount();
	}

	/**
	 * Draws the result panel into backBuffer and places widgets 1 and 2. With a bonus code, widget
	 * 2 shows it; otherwise the points row is shown, and after a band rise the new band and its
	 * next threshold. The content is centred between the header and the bottom block.
	 */
	private static void drawResultPanel() {
		int headerH = spriteSets[2].moduleHeights[0] & 255;
		int bodyH = spriteSets[0].moduleHeights[0] & 255;
		int padding = spriteSets[0].lineHeight;
		int topH;
		int total = (topH = frameHeight(spriteBanks[11], 0))
				+ frameHeight(spriteBanks[11], 1);
		renderMode = 1;
		resetClipCount();
		widgets[1].setCell(0);
		widgets[1].setState(3);
		int size = Actor.frameHeight(widgets[1].sprite,
				widgets[1].action, 0);
		int extra = 0;
		int extraH;
		int blockH;
		if (playerState[17] > 0) {
			widgets[2].setCell(1 + playerState[17] - 1);
			widgets[2].setState(3);
			extra = Actor.frameHeight(widgets[2].sprite,
					widgets[2].action, 0);
			extraH = size + extra + headerH + 16;
			blockH = 18;
		} else {
			extraH = size + (headerH << 1) + 16;
			blockH = 18 + (bodyH + padding << 2);
		}
		// Centres the blockH and extraH heights in the space below the header of height total.
		int top = total + (320 - blockH - total - extraH >> 1);
		widgets[1].setPosition(120, top);
		int nextY = top + (size + 8);
		spriteSets[2].variant = 0;
		spriteSets[0].variant = 0;
		spriteBanks[10].variant = 1;
		spriteBanks[10].paintFrame(backGraphics, 0, 0, 0, 0, 0, 0);
		spriteBanks[11].paintFrame(backGraphics, 0, 120, 0, 0, 0, 0);
		spriteBanks[11].paintFrame(backGraphics, 1, 120, topH, 0, 0, 0);
		spriteSets[2].variant = 0;
		GameScreen.drawTextSimple(backGraphics, spriteSets[2], 3, 8, 120, topH,
				33);
		int rowY;
		if (playerState[17] > 0) {
			widgets[2].setPosition(120, nextY);
			rowY = nextY + (extra + 8);
		} else {
			if (playerState[19] >= 0) {
				int idx = playerState[19];
				int barY = 302 - (bodyH + padding << 1);
				backGraphics.setColor(1997752);
				backGraphics.fillRect(0, barY, 240, bodyH + padding << 1);
				GameScreen.setNumericArg(0, idx);
				GameScreen.drawTextSimple(backGraphics, spriteSets[0], 3,
						11 + idx, 120, barY + (bodyH + padding >> 1), 3);
				// Band 12 has no next threshold, so text 38 replaces the number.
				if (idx < 12) {
					GameScreen.setNumericArg(0, thresholds[idx]);
					GameScreen.drawTextSimple(backGraphics, spriteSets[0], 3,
							37, 120, barY + (3 * (bodyH + padding) >> 1), 3);
				} else {
					GameScreen.drawTextSimple(backGraphics, spriteSets[0], 3,
							38, 120, barY + (3 * (bodyH + padding) >> 1), 3);
				}
			}
			rowY = nextY + (headerH + 8);
			GameScreen.setNumericArg(0, playerState[16]);
		}
		GameScreen.drawTextSimple(backGraphics, spriteSets[2], 3, 10, 120, rowY,
				1);
		if (playerState[19] >= 0) {
			int y = 320 - blockH;
			backGraphics.setColor(5486327);
			backGraphics.fillRect(0, y, 240, bodyH + padding << 1);
			backGraphics.setColor(16777215);
			backGraphics.drawLine(0, y - 1, 240, y - 1);
			GameScreen.drawTextSimple(backGraphics, spriteSets[0], 3, 39, 120,
					y + (bodyH + padding >> 1), 3);
			if (playerState[20] >= 0) {
				GameScreen.drawTextSimple(backGraphics, spriteSets[0], 3,
						40 + playerState[20], 120, y + (3 * (bodyH + padding) >> 1),
						3);
			}
			// A band rise may have raised the tries stat, so tries are refilled.
			playerState[6] = playerState[11];
		}
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 302, 240, 18);
		GameScreen.drawIcon(backGraphics, 12, 1, 1);
	}

	/**
	 * Draws every link of the map by a depth-first walk from node 0 using stackPairs, then every
	 * node that is not hidden. Children come from columns 5, 8 and 7, column 6 is not followed,
	 * and the node just come from is skipped.
	 */
	private static void drawNodeLinks(Graphics graphics) {
		int head = 0;
		int count = 1;
		stackPairs[0][0] = 0;
		stackPairs[0][1] = 0;
		while (count > 0) {
			int from = stackPairs[head][0];
			int to = stackPairs[head][1];
			head--;
			count--;
			if (from != to) {
				// step -1 draws every dot of the link in the status of the child node.
				animateMove(graphics, -1, nodeTable[to][4],
						nodeTable[from][1], nodeTable[from][2],
						nodeTable[to][1], nodeTable[to][2]);
			}
			if (nodeTable[to][5] >= 0 && nodeTable[to][5] != from) {
				head++;
				stackPairs[head][0] = to;
				stackPairs[head][1] = nodeTable[to][5];
				count++;
			}
			if (nodeTable[to][8] >= 0 && nodeTable[to][8] != from) {
				head++;
				stackPairs[head][0] = to;
				stackPairs[head][1] = nodeTable[to][8];
				count++;
			}
			if (nodeTable[to][7] >= 0 && nodeTable[to][7] != from) {
				head++;
				stackPairs[head][0] = to;
				stackPairs[head][1] = nodeTable[to][7];
				count++;
			}
		}
		for (int i = 0; i < nodeTable.length; i++) {
			if (nodeTable[i][4] != 4) {
				drawNode(graphics, i);
			}
		}
	}

	/**
	 * Draws one map node with a frame chosen by record kind, mode and status, and for non-mode-2
	 * nodes with a tier reached, five pips for the next five slots when any of them has a tier.
	 */
	private static void drawNode(Graphics graphics, int index) {
		int slotRow = nodeTable[index][9];
		int slotCol = nodeTable[index][10];
		int frame = 11;
		if (nodeTable[index][0] == 0) {
			frame = 1;
			if (nodeData[nodeTable[index][9]][nodeTable[index][10]][2] == 2) {
				frame = 5;
				if (nodeTable[index][4] == 3) {
					frame = 5 + (nodeData[slotRow][slotCol][1] - 1);
				}
			}
		}
		// The status in column 4 is added to the base frame.
		int drawFrame = frame + nodeTable[index][4];
		spriteBanks[1].paintFrame(graphics, drawFrame, nodeTable[index][1],
				nodeTable[index][2], 0, 0, 0);
		if (nodeData[slotRow][slotCol][2] != 2
				&& nodeData[slotRow][slotCol][1] != 0) {
			int any = 0;
			for (int k = slotCol + 1; k < slotCol + 6; k++) {
				if (nodeData[slotRow][k][1] != 0) {
					any = 1;
					break;
				}
			}
			if (any != 0) {
				int frameH = frameHeight(spriteBanks[1], drawFrame);
				int offset = frameOffsetX(spriteBanks[1], drawFrame);
				int fwid = frameWidth(spriteBanks[1], 14);
				// Pips are centred: five frames with four one-pixel gaps.
				int x = nodeTable[index][1] - (fwid * 5 + 4 >> 1);
				int y = nodeTable[index][2] + offset + (3 * frameH >> 2);
				for (int k = slotCol + 1; k < slotCol + 6; k++) {
					spriteBanks[1].paintFrame(graphics,
							14 + nodeData[slotRow][k][1], x, y, 0, 0, 0);
					x += fwid + 1;
				}
			}
		}
	}

	/**
	 * Draws a link as dots from (x1, y1) to (x2, y2), one per dot width plus one along the longer
	 * axis, each step covering the remaining distance divided by the steps left so the last lands
	 * on the target. For dx 100 and dot width 9 there are 9 steps, the first of 11 pixels.
	 */
	private static boolean animateMove(Graphics graphics, int step, int kind,
			int x1, int y1, int x2, int y2) {
		if (kind != 4) {
			// Status 3 links look like status 1; status 4 draws nothing and returns false.
			if (kind == 3) {
				kind = 1;
			}
			int dx = GameScreen.abs(x2 - x1);
			int dy = GameScreen.abs(y2 - y1);
			int steps;
			if (dx >= dy) {
				steps = (dx - 1) / (frameWidth(spriteBanks[1], 11) + 1);
			} else {
				steps = (dy - 1) / (frameHeight(spriteBanks[1], 11) + 1);
			}
			int curX = x1;
			int curY = y1;
			// step -1 draws every dot; otherwise the path is replayed up to step and only that dot
			// drawn.
			int from = step < 0 ? 0 : step;
			int to = step < 0 ? steps : step + 1;
			for (int i = 0; i < from; i++) {
				curX += (x2 - curX) / (steps - i);
				curY += (y2 - curY) / (steps - i);
			}
			for (int i = from; i < to; i++) {
				curX += (x2 - curX) / (steps - i);
				curY += (y2 - curY) / (steps - i);
				spriteBanks[1].paintFrame(graphics, 11 + kind, curX, curY, 0,
						0, 0);
				// Only screen draws count, so drawing the same dot into backBuffer first does not
				// double the count.
				if (step >= 0 && graphics != backGraphics) {
					hitCount++;
				}
			}
			// True once every dot of a stepwise reveal has been drawn, or always when drawing at
			// once.
			if (step >= 0 && hitCount != steps) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws the map screen into the given graphics: backdrop, links, nodes and the points line, or
	 * on the stats and summary screens only the points. Points shown are capped at 9999999.
	 */
	private static void drawHud(Graphics graphics) {
		int rowH = (spriteSets[0].moduleHeights[0] & 255) + spriteSets[0].lineHeight;
		int topHeight = frameHeight(spriteBanks[11], 0);
		int shown = playerState[7] > 9999999 ? 9999999 : playerState[7];
		if (playerState[3] != 5 && playerState[3] != 6) {
			// Centred between the top panel and the bottom rows.
			spriteBanks[2].paintFrame(backGraphics, 0, 120, 320
					- (18 + rowH) + topHeight >> 1, 0, 0, 0);
			drawNodeLinks(graphics);
			int barY = 302 - rowH - 9;
			graphics.setColor(5486327);
			graphics.fillRect(0, barY, 240, rowH + 9);
			spriteSets[0].variant = 0;
			GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 41, 2,
					barY + (rowH >> 1) + 4, 6);
			GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 42, 238,
					barY + (rowH >> 1) + 4, 10);
			int y2 = barY - ((spriteSets[1].moduleHeights[0] & 255) + spriteSets[1].lineHeight >> 1);
			spriteSets[1].variant = 0;
			GameScreen.setNumericArg(0, shown);
			GameScreen.drawTextSimple(graphics, spriteSets[1], 1, 23, 226, y2,
					10);
		} else {
			int barY = 302 - rowH - 9;
			graphics.setColor(1997752);
			graphics.fillRect(0, barY, 240, rowH + 9);
			spriteSets[0].variant = 0;
			GameScreen.setNumericArg(0, shown);
			GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 23, 120,
					barY + (rowH >> 1) + 4, 3);
		}
		spriteBanks[11].paintFrame(graphics, 0, 120, 0, 0, 0, 0);
		spriteBanks[11].paintFrame(graphics, 1, 120, topHeight, 0, 0, 0);
		graphics.setColor(0);
		graphics.fillRect(0, 302, 240, 18);
		GameScreen.drawIcon(graphics, 12, 0, 0);
		if (playerState[3] != 5 && playerState[3] != 6) {
			GameScreen.drawIcon(graphics, 12, 1, 1);
		}
	}

	/**
	 * Draws the node's detail panel above the soft keys: paged text when selectCount is at least
	 * 0, the goal list otherwise, and the soft key icons for the state. lineHeight is set to 3 for
	 * the layout and put back at the end.
	 */
	private static void drawBar(Graphics graphics, Sprite sprite) {
		int savedPadding = sprite.lineHeight;
		sprite.lineHeight = 3;
		int rowH = (sprite.moduleHeights[0] & 255) + sprite.lineHeight;
		int iconHeight;
		int barH = 3 * ((iconHeight = frameHeight(spriteBanks[14],
				0)) > (sprite.moduleHeights[0] & 255) ? iconHeight : sprite.moduleHeights[0] & 255)
				+ (sprite.lineHeight << 2);
		int y = 302 - rowH - barH;
		int nodeKind = nodeTable[playerState[2]][9];
		int nodeSlot = playerState[15];
		graphics.setColor(16777215);
		graphics.drawLine(0, y - 1, 240, y - 1);
		graphics.setColor(5486327);
		graphics.fillRect(0, y, 240, rowH);
		graphics.setColor(1997752);
		graphics.fillRect(0, y + rowH, 240, barH);
		sprite.variant = 0;
		if (selectCount >= 0) {
			int iconSpace = frameWidth(spriteBanks[4 + nodeKind], 0
					+ (nodeKind == 1 ? 1 : 0));
			iconSpace += 20;
			int fillH = 3 * (sprite.moduleHeights[0] & 255)
					+ (sprite.lineHeight << 2);
			int fillY = y + rowH + (barH - fillH >> 1);
			// Nodes with status 0 show the unlock text with the cost; others show their slot's
			// text with its first reward.
			if (nodeTable[playerState[2]][4] == 0) {
				GameScreen
						.setNumericArg(0, nodeTable[playerState[2]][3]);
				lastPageShown = GameScreen.drawTextBlock(graphics, spriteSets, null,
						6, 35 + nodeKind, 0, 4, fillY, 240 - iconSpace - 8, fillH,
						selectCount, 4);
			} else {
				GameScreen.setNumericArg(0,
						nodeData[nodeKind][nodeSlot][6]);
				lastPageShown = GameScreen.drawTextBlock(graphics, spriteSets, null,
						6, nodeData[nodeKind][nodeSlot][0], 0, 4,
						fillY, 240 - iconSpace - 8, fillH, selectCount, 4);
			}
		} else {
			drawChoices(graphics, sprite);
		}
		GameScreen.drawTextSimple(graphics, sprite, 6, 39 + nodeKind, 4, y
				+ (rowH >> 1), 6);
		graphics.setColor(0);
		graphics.fillRect(0, 302, 240, 18);
		if (nodeTable[playerState[2]][4] != 0 || !lastPageShown) {
			GameScreen.drawIcon(graphics, 12, 1, 1);
		}
		// The forward icon shows while pages remain or while a playable node's slot has a mode.
		if (selectCount >= 0
				&& (nodeData[nodeKind][nodeSlot][2] != 0
						&& isNodeMovable(playerState[2]) || !lastPageShown)) {
			GameScreen.drawIcon(graphics, 12, 4, 0);
		} else {
			GameScreen.drawIcon(graphics, 12, 0, 0);
		}
		// Mode 2 and fixed slots also show their best score.
		if (nodeData[nodeKind][nodeSlot][2] == 2
				|| nodeData[nodeKind][nodeSlot][3] == 1) {
			GameScreen.setNumericArg(0,
					nodeData[nodeKind][nodeSlot][16]);
			GameScreen.drawTextSimple(graphics, sprite, 1, 53, 120, 311, 3);
		}
		sprite.lineHeight = savedPadding;
	}

	/**
	 * Lists the three goals with threshold and reward, using the reached text for tiers already
	 * gained; fixed slots show only their reward.
	 */
	private static void drawChoices(Graphics graphics, Sprite sprite) {
		int nodeKind = nodeTable[playerState[2]][9];
		int nodeSlot = playerState[15];
		int rowH = (sprite.moduleHeights[0] & 255) + 3;
		int iconHeight;
		int lineH = (iconHeight = frameHeight(spriteBanks[14],
				0)) > (sprite.moduleHeights[0] & 255) ? iconHeight : sprite.moduleHeights[0] & 255;
		int y;
		int top = (y = 302 - rowH - (3 * lineH + 12)) + rowH + 3;
		if (nodeData[nodeKind][nodeSlot][3] == 1) {
			GameScreen.setNumericArg(0, nodeData[nodeKind][nodeSlot][6]);
			GameScreen.drawTextSimple(graphics, sprite, 1, 38, 4, top, 4);
			return;
		}
		for (int k = 1; k <= 3; k++) {
			// Goal kind 5 thresholds are shown one higher, as drawDialogLine does with its bonus.
			int bump = nodeData[nodeKind][nodeSlot][10] == 5 ? 1 : 0;
			GameScreen.setNumericArg(0, 0 + k);
			GameScreen.setNumericArg(1, nodeData[nodeKind][nodeSlot][11
					+ k - 1] + bump);
			GameScreen.setNumericArg(2, nodeData[nodeKind][nodeSlot][6
					+ k - 1]);
			if (nodeData[nodeKind][nodeSlot][1] >= k) {
				GameScreen.drawTextWithSecond(graphics, sprite, spriteBanks[14], 1,
						48 + nodeData[nodeKind][nodeSlot][10] - 1, 4,
						top, 4);
			} else {
				GameScreen.drawTextWithSecond(graphics, sprite, spriteBanks[14], 1,
						43 + nodeData[nodeKind][nodeSlot][10] - 1, 4,
						top, 4);
			}
			top += lineH + 3;
		}
	}

	/**
	 * Draws the summary page into the given graphics: four rows of tier counts in a centred box
	 * sized to the widest row, then the tiers of every non-fixed mode 2 slot, spaced by equal
	 * thirds of the free height.
	 */
	private static void drawSummary(Graphics graphics) {
		spriteSets[0].variant = 0;
		spriteSets[1].variant = 0;
		int headerH;
		int total = (headerH = frameHeight(spriteBanks[11], 0))
				+ frameHeight(spriteBanks[11], 1);
		int iconH = frameHeight(spriteBanks[14], 0);
		int textH = spriteSets[0].moduleHeights[0] & 255;
		int rowH = iconH > textH ? iconH : textH;
		int padding = spriteSets[0].lineHeight;
		int titleH = spriteSets[1].moduleHeights[0] & 255;
		int bottom;
		int gap = ((bottom = 302 - (spriteSets[0].moduleHeights[0] & 255)
				- padding) - total - ((titleH << 1) + rowH * 5 + padding * 5)) / 3;
		int yCur = total + gap;
		spriteBanks[10].variant = 1;
		spriteBanks[10].paintFrame(graphics, 0, 0, 0, 0, 0, 0);
		int maxWidth = 0;
		// The widest of the four rows is measured first so they share one right edge.
		for (int row = 0; row < 4; row++) {
			for (int col = 1; col < 6; col++) {
				GameScreen.setNumericArg(col - 1, 0
						+ nodeData[row][col][1]);
			}
			GameScreen.measureText(spriteSets[0], spriteBanks[14], 3, 46 + row);
			int measured;
			if ((measured = GameScreen.getLineHeightValue()) > maxWidth) {
				maxWidth = measured;
			}
		}
		int boxW = maxWidth + (padding << 1);
		int boxX = 240 - boxW >> 1;
		// A coloured line marks careers where playerState[18] was set.
		if (playerState[18] == 1) {
			graphics.setColor(7127030);
			graphics.fillRect(0, 302 - (textH + padding) - 1, 240, 1);
		}
		GameScreen.drawTextSimple(graphics, spriteSets[1], 3, 44, 120, yCur, 1);
		int rowY = yCur + titleH;
		if (rowH > textH) {
			rowY += rowH - textH;
		}
		for (int row = 0; row < 4; row++) {
			for (int col = 1; col < 6; col++) {
				GameScreen.setNumericArg(col - 1, 0
						+ nodeData[row][col][1]);
			}
			int itemY = rowY + padding;
			GameScreen.drawTextWithSecond(graphics, spriteSets[0], spriteBanks[14],
					3, 46 + row, boxX + boxW - padding, itemY, 8);
			rowY = itemY + rowH;
		}
		int afterRows = rowY + gap;
		GameScreen.drawTextSimple(graphics, spriteSets[1], 3, 45, 120, afterRows,
				1);
		int linksY = afterRows + (titleH + padding);
		int argIdx = 0;
		for (int group = 0; group < 4; group++) {
			for (int k = 0; k < nodeData[group].length; k++) {
				if (nodeData[group][k][2] == 2
						&& nodeData[group][k][3] == 0) {
					GameScreen.setNumericArg(argIdx++, 0
							+ nodeData[group][k][1]);
				}
			}
		}
		GameScreen.drawTextWithSecond(graphics, spriteSets[0], spriteBanks[14],
				3, 50, 120, linksY, 1);
		drawHud(graphics);
		spriteSets[2].variant = 0;
		GameScreen.drawTextSimple(graphics, spriteSets[2], 3, 43, 120, headerH, 33);
	}

	/**
	 * Draws the stats page: the turns of the two completion goals, three rows of eight cells
	 * filled up to stats 11 to 13, and the current band with its next threshold.
	 */
	private static void drawStats(Graphics graphics) {
		int total;
		int totalH = (total = frameHeight(spriteBanks[11], 0))
				+ frameHeight(spriteBanks[11], 1);
		int avail;
		int gapA = (avail = 302 - (spriteSets[0].moduleHeights[0] & 255)
				- spriteSets[0].lineHeight) - totalH - 120 >> 1;
		int yA = totalH + (gapA >> 1) - 15;
		spriteBanks[10].variant = 1;
		spriteBanks[10].paintFrame(graphics, 0, 0, 0, 0, 0, 0);
		spriteSets[0].variant = 0;
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 26, 10, yA + 7, 6);
		// A negative turn means not reached; values over 365 use a different text without the
		// number.
		if (playerState[9] < 0) {
			GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 28, 230, yA + 7,
					10);
		} else if (playerState[9] > 365) {
			GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 30, 230, yA + 7,
					10);
		} else {
			GameScreen.setNumericArg(0, playerState[9]);
			GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 29, 230, yA + 7,
					10);
		}
		yA += 15;
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 27, 10, yA + 7, 6);
		if (playerState[10] < 0) {
			GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 28, 230, yA + 7,
					10);
		} else if (playerState[10] > 365) {
			GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 30, 230, yA + 7,
					10);
		} else {
			GameScreen.setNumericArg(0, playerState[10]);
			GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 29, 230, yA + 7,
					10);
		}
		int yB = totalH + gapA;
		graphics.setColor(16704512);
		graphics.drawLine(0, yB, 240, yB);
		graphics.drawLine(0, yB + 18 - 1, 240, yB + 18 - 1);
		graphics.setColor(12713985);
		graphics.fillRect(0, yB + 1, 240, 16);
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 25, 120, yB + 9, 3);
		yB += 22;
		int cellW = frameWidth(spriteBanks[13], 5);
		int cellH = frameHeight(spriteBanks[13], 5);
		graphics.setColor(1997752);
		graphics.fillRect(0, yB, 240, 30);
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 31, 10, yB + 7, 6);
		int x1 = 230 - (cellW + 1) * 8;
		for (int k = 1; k <= 8; k++) {
			if (k <= playerState[11]) {
				spriteBanks[13].paintFrame(graphics, 1, x1, yB
						+ (15 - cellH >> 1), 0, 0, 0);
			} else {
				spriteBanks[13].paintFrame(graphics, 0, x1, yB
						+ (15 - cellH >> 1), 0, 0, 0);
			}
			x1 += cellW + 1;
		}
		yB += 15;
		spriteSets[0].variant = 1;
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 32, 230, yB + 7, 10);
		yB += 19;
		spriteSets[0].variant = 0;
		graphics.setColor(1997752);
		graphics.fillRect(0, yB, 240, 30);
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 33, 10, yB + 7, 6);
		int x2 = 230 - (cellW + 1) * 8;
		for (int k = 1; k <= 8; k++) {
			if (k <= playerState[12]) {
				spriteBanks[13].paintFrame(graphics, 4, x2, yB
						+ (15 - cellH >> 1), 0, 0, 0);
			} else {
				spriteBanks[13].paintFrame(graphics, 3, x2, yB
						+ (15 - cellH >> 1), 0, 0, 0);
			}
			x2 += cellW + 1;
		}
		yB += 15;
		spriteSets[0].variant = 1;
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 34, 230, yB + 7, 10);
		yB += 19;
		spriteSets[0].variant = 0;
		graphics.setColor(1997752);
		graphics.fillRect(0, yB, 240, 30);
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 35, 10, yB + 7, 6);
		int x3 = 230 - (cellW + 1) * 8;
		for (int k = 1; k <= 8; k++) {
			if (k <= playerState[13]) {
				spriteBanks[13].paintFrame(graphics, 6, x3, yB
						+ (15 - cellH >> 1), 0, 0, 0);
			} else {
				spriteBanks[13].paintFrame(graphics, 5, x3, yB
						+ (15 - cellH >> 1), 0, 0, 0);
			}
			x3 += cellW + 1;
		}
		yB += 15;
		spriteSets[0].variant = 1;
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 36, 230, yB + 7, 10);
		int yC = avail - (gapA >> 1) - 15;
		spriteSets[0].variant = 0;
		GameScreen.setNumericArg(0, playerState[14]);
		GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 11
				+ playerState[14], 120, yC + 7, 3);
		yC += 15;
		if (playerState[14] < 12) {
			GameScreen.setNumericArg(0, thresholds[playerState[14]]);
			GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 37, 120, yC + 7,
					3);
		} else {
			GameScreen.drawTextSimple(graphics, spriteSets[0], 3, 38, 120, yC + 7,
					3);
		}
		drawHud(graphics);
		spriteSets[2].variant = 0;
		GameScreen
				.drawTextSimple(graphics, spriteSets[2], 3, 24, 120, total, 33);
	}

	/**
	 * Handles one frame of map input by playerState[3]: 0 idle, 1 and 2 walking, 3 the detail
	 * panel, 4 the reveal animation, 5 and 6 the stats and summary pages.
	 */
	private static void handleInput() {
		int target = -1;
		if (pendingReturn && !isSoundPlaying() && !isSoundPlaying()) {
			stopSound();
			playSoundLoop(1, 2);
			pendingReturn = false;
		}
		switch (playerState[3]) {
		case 0:
			// Each key test accepts either of two bit masks for the same move; playerState[5]
			// keeps the neighbour column so a pass-through node can continue the same way.
			if ((GameScreen.keysPressed & 4096) != 0
					|| (GameScreen.keysPressed & 16) != 0) {
				target = nodeTable[playerState[2]][7];
				playerState[5] = 7;
			} else if ((GameScreen.keysPressed & 8192) != 0
					|| (GameScreen.keysPressed & 64) != 0) {
				target = nodeTable[playerState[2]][8];
				playerState[5] = 8;
			} else if ((GameScreen.keysPressed & 1024) != 0
					|| (GameScreen.keysPressed & 4) != 0) {
				target = nodeTable[playerState[2]][5];
				playerState[5] = 5;
			} else if ((GameScreen.keysPressed & 2048) != 0
					|| (GameScreen.keysPressed & 256) != 0) {
				target = nodeTable[playerState[2]][6];
				playerState[5] = 6;
			} else if ((GameScreen.keysPressed & 16384) != 0
					|| (GameScreen.keysPressed & 32) != 0
					|| (GameScreen.keysPressed & 65536) != 0) {
				// Opening the panel needs a playable node or one still locked at status 0; the
				// panel picture of other groups is freed to make room for this one's.
				if (isNodeMovable(playerState[2])
						|| nodeTable[playerState[2]][4] == 0) {
					playerState[3] = 3;
					selectCount = 0;
					lastPageShown = false;
					repaintNeeded = true;
					spriteBanks[1].paintFrame(backGraphics, 0,
							playerState[0], playerState[1], 0, 0, 0);
					int sel = nodeTable[playerState[2]][9];
					for (int k = 4; k <= 7; k++) {
						if (sel != k - 4) {
							spriteBanks[k] = null;
						}
					}
					if (spriteBanks[4 + sel] == null) {
						GameScreen.loadResource("/"
								+ resourceNames[19]);
						spriteBanks[4 + sel] = loadSprite(spriteBanks[4 + sel], 19, 4 + sel,
								-1, false);
						GameScreen.closeResource();
					}
					int py = 302 - (frameHeight(spriteBanks[4 + sel], 0) + frameOffsetX(spriteBanks[4 + sel], 0));
					drawBar(backGraphics, spriteSets[0]);
					widgets[4].sprite = spriteBanks[4 + sel];
					widgets[4].setCell(0);
					widgets[4].setPosition(240, py);
					widgets[4].setState(3);
				}
			} else if ((GameScreen.keysPressed & 262144) != 0) {
				playerState[3] = 6;
				drawSummary(backGraphics);
				repaintNeeded = true;
			} else if ((GameScreen.keysPressed & 524288) != 0) {
				playerState[3] = 5;
				drawStats(backGraphics);
				repaintNeeded = true;
			} else if ((GameScreen.keysPressed & 32768) != 0) {
				startStage(1);
				releaseStageAll();
			}
			// A move is allowed to a visible neighbour when either end is playable; the axis with
			// the larger distance drives it, 1 for x and 2 for y.
			if (target >= 0 && nodeTable[target][4] != 4
					&& (isNodeMovable(target) || isNodeMovable(playerState[2]))) {
				int dxA = GameScreen.abs(nodeTable[target][1] - playerState[0]);
				int dyA = GameScreen.abs(nodeTable[target][2] - playerState[1]);
				playerState[3] = dxA >= dyA ? 1 : 2;
				playerState[4] = target;
				repaintNeeded = true;
				return;
			}
			break;
		case 1:
		case 2: {
			// Arriving at the same node ends the move and counts a turn.
			if (playerState[2] == playerState[4]) {
				playerState[3] = 0;
				playerState[8]++;
				resetTurn();
				repaintNeeded = true;
				return;
			}
			// The marker's old area is queued for restoring before it moves.
			addFrameClipAt(spriteBanks[1], 0, playerState[0], playerState[1]);
			int next = -1;
			int tx = nodeTable[playerState[4]][1];
			int ty = nodeTable[playerState[4]][2];
			int nx;
			int ny;
			if (playerState[3] == 1) {
				// 5 pixels per frame on the driving axis, the other coordinate interpolated on the
				// line; overshoot snaps to the target.
				int step = playerState[0] < tx ? 5 : -5;
				nx = playerState[0] + step;
				ny = Actor.interpolate(playerState[0], playerState[1], tx, ty, nx);
				if (step > 0 && nx >= tx || step < 0 && nx <= tx) {
					nx = tx;
					ny = ty;
					playerState[2] = playerState[4];
					// A kind 1 node keeps the player moving to its neighbour in the same
					// direction.
					if (nodeTable[playerState[2]][0] == 1) {
						next = nodeTable[playerState[2]][playerState[5]];
					}
				}
			} else {
				int step = playerState[1] < ty ? 5 : -5;
				ny = playerState[1] + step;
				nx = Actor.solveInterpolation(playerState[0], playerState[1], tx, ty, ny);
				if (step > 0 && ny >= ty || step < 0 && ny <= ty) {
					nx = tx;
					ny = ty;
					playerState[2] = playerState[4];
					if (nodeTable[playerState[4]][0] == 1) {
						next = nodeTable[playerState[2]][playerState[5]];
					}
				}
			}
			playerState[0] = nx;
			playerState[1] = ny;
			if (next >= 0) {
				int dxB = GameScreen.abs(nodeTable[next][1] - playerState[0]);
				int dyB = GameScreen.abs(nodeTable[next][2] - playerState[1]);
				playerState[3] = dxB >= dyB ? 1 : 2;
				playerState[4] = next;
				return;
			}
			break;
		}
		case 3: {
			int sel = nodeTable[playerState[2]][9];
			int slot = playerState[15];
			if ((GameScreen.keysPressed & 16384) == 0
					&& (GameScreen.keysPressed & 32) == 0
					&& (GameScreen.keysPressed & 65536) == 0) {
				// This key either jumps straight to the goals (playable slot with a mode) or to
				// the last text page, found by laying out pages with null graphics until
				// drawTextBlock reports the end; otherwise it closes the panel.
				if ((GameScreen.keysPressed & 32768) != 0) {
					if (selectCount >= 0
							&& (nodeData[sel][slot][2] != 0
									&& isNodeMovable(playerState[2]) || !lastPageShown)) {
						if (nodeData[sel][slot][2] != 0
								&& nodeTable[playerState[2]][4] != 0) {
							selectCount = -1;
							lastPageShown = true;
						} else {
							int iconWidth = frameWidth(spriteBanks[4 + sel], 0
									+ (sel == 1 ? 1 : 0));
							int blockH = 3 * (spriteSets[0].moduleHeights[0] & 255)
									+ 12;
							selectCount = 0;
							boolean done = false;
							int savedPadding = spriteSets[0].lineHeight;
							spriteSets[0].lineHeight = 3;
							// find the last page of the description text
							while (!done) {
								if (nodeTable[playerState[2]][4] == 0) {
									done = GameScreen.drawTextBlock(null,
											spriteSets, null, 6, 35 + sel, 0,
											0, 0, 240 - iconWidth - 8, blockH, selectCount,
											4);
								} else {
									done = GameScreen.drawTextBlock(null,
											spriteSets, null, 6,
											nodeData[sel][slot][0], 0, 0, 0,
											240 - iconWidth - 8, blockH,
											selectCount, 4);
								}
								if (!done) {
									selectCount++;
								}
							}
							spriteSets[0].lineHeight = savedPadding;
						}
						drawBar(backGraphics, spriteSets[0]);
					} else {
						playerState[3] = 0;
						showStageScreen();
					}
					repaintNeeded = true;
					return;
				}
				break;
			}
			// Confirm turns pages until the last, then shows the goals for playable nodes; from
			// the goals, a playable node starts the level through stage 99.
			if (selectCount >= 0
					&& (nodeData[sel][slot][2] != 0 || !lastPageShown)) {
				if (lastPageShown) {
					if (isNodeMovable(playerState[2])) {
						selectCount = -1;
						repaintNeeded = true;
						drawBar(backGraphics, spriteSets[0]);
						return;
					}
					break;
				}
				selectCount++;
				repaintNeeded = true;
				drawBar(backGraphics, spriteSets[0]);
				return;
			}
			if (isNodeMovable(playerState[2])) {
				enterNode(nodeTable[playerState[2]][9], playerState[15]);
				releaseStage();
				clearSpriteSlot(-1);
				clearPickups();
				startStage(99);
				return;
			}
			break;
		}
		case 4:
			// Waits for the sparkle to finish, then for paintStage to reveal every change.
			if (widgets[3].active > 0) {
				widgets[3].animate();
				return;
			}
			if (pendingCount == moveCount) {
				// After the reveal, the player walks on its own to the first newly opened group 1
				// mode 0 node that is a neighbour of the current node.
				boolean found = false;
				int foundIdx = -1;
				for (int k = 0; k < moveCount; k++) {
					int slotK = nodeTable[moveLog[k][1]][10];
					int kindK = nodeTable[moveLog[k][1]][9];
					found = found || kindK == 1
							&& nodeData[kindK][slotK][2] == 0
							&& moveLog[k][2] == 1;
					if (found) {
						target = moveLog[k][1];
						break;
					}
				}
				moveCount = 0;
				repaintNeeded = true;
				if (found) {
					for (int k = 5; k <= 8; k++) {
						if (nodeTable[playerState[2]][k] == target) {
							foundIdx = k;
						}
					}
				}
				if (foundIdx >= 0) {
					playerState[5] = foundIdx;
					int dxC = GameScreen.abs(nodeTable[target][1] - playerState[0]);
					int dyC = GameScreen.abs(nodeTable[target][2] - playerState[1]);
					playerState[3] = dxC >= dyC ? 1 : 2;
					playerState[4] = target;
				} else {
					playerState[3] = 0;
				}
				pendingReturn = true;
				return;
			}
			break;
		case 5:
		case 6:
			if ((GameScreen.keysPressed & 32768) != 0) {
				playerState[3] = 0;
				backGraphics.setClip(0, 0, 240, 320);
				drawHud(backGraphics);
				repaintNeeded = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the nodeData slot shown for the current node: mode 2 entries move to the next slot
	 * after tier 3; others use the slot day + 1 ahead of the base once the base has a tier, or the
	 * one 6 ahead when day is 5 or more with tier 3, or when that slot already has tier 3.
	 */
	private static void resetTurn() {
		int kind = nodeTable[playerState[2]][9];
		int slot = nodeTable[playerState[2]][10];
		int day = currentSlotIndex();
		if (nodeData[kind][slot][2] == 2) {
			if (nodeData[kind][slot][1] == 3) {
				slot++;
			}
		} else if (day >= 5 && nodeData[kind][slot][1] == 3) {
			slot += 6;
		} else if (nodeData[kind][slot][1] > 0) {
			if (nodeData[kind][slot + day + 1][1] == 3) {
				slot += 6;
			} else {
				slot += day + 1;
			}
		}
		playerState[15] = slot;
		playerState[3] = 0;
	}

	/**
	 * Only statuses 1 and 3 let a node be played or passed through.
	 */
	private static boolean isNodeMovable(int index) {
		if (nodeTable[index][4] != 1 && nodeTable[index][4] != 3) {
			return false;
		}
		return true;
	}

	/**
	 * Recomputes node statuses after a level, walking the tree like drawNodeLinks. A node opens
	 * when every mode 0 node above it has a tier and its cost is paid; locked and hidden nodes
	 * next to playable ones become visible; fully done nodes get status 3. Changes made early in
	 * the walk count for the children visited later.
	 */
	private static void computeMoves() {
		int head = 0;
		int count = 1;
		stackPairs[0][0] = 0;
		stackPairs[0][1] = 0;
		pendingCount = 0;
		// reach stays true only while every mode 0 node passed on the way down has a tier,
		// starting with the root's own slot.
		boolean reach = nodeData[0][nodeTable[0][10]][1] != 0;
		while (count > 0) {
			int from = stackPairs[head][0];
			int to = stackPairs[head][1];
			head--;
			count--;
			int node = nodeTable[to][9];
			int slot = nodeTable[to][10];
			if (!isNodeMovable(to)) {
				if (nodeData[node][slot][2] == 0) {
					if (reach && nodeTable[to][3] <= playerState[7]) {
						moveLog[pendingCount][0] = from;
						moveLog[pendingCount][1] = to;
						moveLog[pendingCount][2] = nodeTable[to][4];
						nodeTable[to][4] = 1;
						pendingCount++;
					} else if (nodeTable[to][4] == 2 && isNodeMovable(from)) {
						moveLog[pendingCount][0] = from;
						moveLog[pendingCount][1] = to;
						moveLog[pendingCount][2] = nodeTable[to][4];
						nodeTable[to][4] = 0;
						pendingCount++;
					}
				} else if (reach) {
					if (nodeTable[to][3] <= playerState[7]) {
						moveLog[pendingCount][0] = from;
						moveLog[pendingCount][1] = to;
						moveLog[pendingCount][2] = nodeTable[to][4];
						nodeTable[to][4] = 1;
						pendingCount++;
					} else if (nodeTable[to][4] == 4) {
						moveLog[pendingCount][0] = from;
						moveLog[pendingCount][1] = to;
						moveLog[pendingCount][2] = nodeTable[to][4];
						if (isNodeMovable(from)) {
							nodeTable[to][4] = 0;
						} else {
							nodeTable[to][4] = 2;
						}
						pendingCount++;
					} else if (nodeTable[to][4] == 2 && isNodeMovable(from)) {
						moveLog[pendingCount][0] = from;
						moveLog[pendingCount][1] = to;
						moveLog[pendingCount][2] = nodeTable[to][4];
						nodeTable[to][4] = 0;
						pendingCount++;
					}
				}
			} else if (nodeTable[to][4] == 1
					&& nodeData[node][slot][1] == 3 || to == playerState[2]
					&& playerState[17] > 0) {
				moveLog[pendingCount][0] = to;
				moveLog[pendingCount][1] = to;
				moveLog[pendingCount][2] = nodeTable[to][4];
				nodeTable[to][4] = 3;
				pendingCount++;
			}
			if (nodeData[node][slot][2] == 0) {
				reach = reach && nodeData[node][slot][1] != 0;
			}
			if (nodeTable[to][5] >= 0 && nodeTable[to][5] != from) {
				head++;
				stackPairs[head][0] = to;
				stackPairs[head][1] = nodeTable[to][5];
				count++;
			}
			if (nodeTable[to][8] >= 0 && nodeTable[to][8] != from) {
				head++;
				stackPairs[head][0] = to;
				stackPairs[head][1] = nodeTable[to][8];
				count++;
			}
			if (nodeTable[to][7] >= 0 && nodeTable[to][7] != from) {
				head++;
				stackPairs[head][0] = to;
				stackPairs[head][1] = nodeTable[to][7];
				count++;
			}
		}
		// Every change is logged with the old status and then undone at the end, so the map still
		// shows the old statuses and paintStage applies each new one as it is revealed.
		moveCount = pendingCount;
		pendingCount = 0;
		hitCount = 0;
		boolean allowA = playerState[9] < 0;
		boolean allowB = playerState[10] < 0;
		// Each completion goal is recorded once, with the turn it was met on, and requests its
		// ending page; setMusicRequest makes screen 15 the one pushed under the result screen.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < nodeData[i].length; j++) {
				if (nodeData[i][j][2] == 0) {
					allowA = allowA && nodeData[i][j][1] != 0;
				}
				if (nodeData[i][j][3] == 0) {
					allowB = allowB && nodeData[i][j][1] == 3;
				}
			}
		}
		GameScreen.screenState = 10;
		if (allowA) {
			playerState[9] = playerState[8];
			setMusicRequest(0);
		}
		if (allowB) {
			playerState[10] = playerState[8];
			setMusicRequest(1);
		}
		GameScreen.pushScreen();
		GameScreen.screenState = 9;
		// bandIdx is the first band whose threshold is above the points, 12 when none is; each
		// band gained raises a random stat below 8, moving on to the next of the three when one is
		// full.
		int bandIdx = 12;
		for (int k = playerState[14]; k < 12; k++) {
			if (thresholds[k] > playerState[7]) {
				bandIdx = k;
				break;
			}
		}
		if (bandIdx > playerState[14]) {
			int lastSlot = 0;
			boolean changed = false;
			for (int k = 0; k < bandIdx - playerState[14]; k++) {
				int pick = GameScreen.nextRandom() % 3;
				for (int tries = 0; tries < 2; tries++) {
					if (playerState[11 + pick] == 8 && ++pick == 3) {
						pick = 0;
					}
				}
				if (playerState[11 + pick] < 8) {
					playerState[11 + pick]++;
					changed = true;
					lastSlot = pick;
				}
			}
			playerState[14] = bandIdx;
			playerState[19] = bandIdx;
			if (changed) {
				playerState[20] = lastSlot;
			}
		}
		GameScreen.saveProgress();
		// Swaps old and new status: the table shows the old ones and moveLog[k][2] keeps the new.
		for (int k = 0; k < moveCount; k++) {
			int swap = moveLog[k][2];
			moveLog[k][2] = nodeTable[moveLog[k][1]][4];
			nodeTable[moveLog[k][1]][4] = swap;
		}
		if (moveCount > 0) {
			playerState[3] = 4;
		}
	}

	/**
	 * Paints the map screen each frame: in the reveal state one dot of the current change every
	 * second frame, then the marker, the detail panel and, after a full repaint, the header and
	 * turn line.
	 */
	private static void paintStage(Graphics graphics) {
		if (playerState[3] == 4) {
			if (pendingCount < moveCount) {
				// frameCounter is set to 1 after each step and counted down here, so steps happen
				// on alternate frames.
				if (frameCounter != 0 && frameCounter <= 1) {
					frameCounter--;
				} else {
					boolean ready = true;
					// Each dot goes to backBuffer and to the screen, so a full repaint keeps the
					// progress; only screen draws count toward the end.
					if (moveLog[pendingCount][0] != moveLog[pendingCount][1]) {
						animateMove(backGraphics, hitCount, moveLog[pendingCount][2],
								nodeTable[moveLog[pendingCount][0]][1],
								nodeTable[moveLog[pendingCount][0]][2],
								nodeTable[moveLog[pendingCount][1]][1],
								nodeTable[moveLog[pendingCount][1]][2]);
						drawNode(backGraphics, moveLog[pendingCount][0]);
						ready = animateMove(graphics, hitCount, moveLog[pendingCount][2],
								nodeTable[moveLog[pendingCount][0]][1],
								nodeTable[moveLog[pendingCount][0]][2],
								nodeTable[moveLog[pendingCount][1]][1],
								nodeTable[moveLog[pendingCount][1]][2]);
						drawNode(graphics, moveLog[pendingCount][0]);
					} else if (hitCount < 2) {
						hitCount++;
						ready = false;
					}
					if (ready) {
						nodeTable[moveLog[pendingCount][1]][4] = moveLog[pendingCount][2];
						playSound(5);
						drawNode(backGraphics, moveLog[pendingCount][1]);
						drawNode(graphics, moveLog[pendingCount][1]);
						// Newly playable nodes get the sparkle at their position.
						if (moveLog[pendingCount][2] == 1
								|| moveLog[pendingCount][2] == 3) {
							widgets[3].setCell(7);
							widgets[3].setPosition(
									nodeTable[moveLog[pendingCount][1]][1],
									nodeTable[moveLog[pendingCount][1]][2]);
							widgets[3].setState(2);
						}
						pendingCount++;
						hitCount = 0;
					}
					frameCounter = 1;
				}
			}
			if (widgets[3].active > 0) {
				widgets[3].drawSprite(graphics);
			}
		}
		if (playerState[3] != 5 && playerState[3] != 6) {
			if (playerState[3] != 3
					&& (repaintNeeded || playerState[3] == 1
							|| playerState[3] == 2 || playerState[3] == 4)) {
				spriteBanks[1].paintFrame(graphics, 0, playerState[0],
						playerState[1], 0, 0, 0);
			}
			if (playerState[3] == 3) {
				widgets[4].drawSprite(graphics);
				if (selectCount < 0) {
					Actor.setClipForFrame(graphics, widgets[4].sprite,
							widgets[4].action, widgets[4].frame2,
							widgets[4].posX, widgets[4].posY);
				}
				widgets[4].animate();
				if (selectCount < 0) {
					drawChoices(graphics, spriteSets[0]);
					graphics.setClip(0, 0, 240, 320);
				}
			}
			if (repaintNeeded) {
				int node = nodeTable[playerState[2]][9];
				int slot = playerState[15];
				spriteSets[2].variant = 0;
				int barY = frameHeight(spriteBanks[11], 0);
				if (nodeData[node][slot][2] == 2) {
					GameScreen.drawTextSimple(GameScreen.graphics, spriteSets[2], 0,
							GameScreen.menuTable[2 + node][2
									+ nodeData[node][slot][5]], 120, barY,
							33);
				} else {
					GameScreen.drawTextSimple(GameScreen.graphics, spriteSets[2], 0,
							17 + node, 120, barY, 33);
				}
				int label = 1 + nodeData[node][slot][10] - 1;
				if (nodeData[node][slot][3] == 1) {
					label = 6;
				} else if (nodeData[node][slot][2] == 0) {
					label = 0;
				} else if (nodeData[node][slot][2] == 2) {
					label = 7;
				}
				spriteSets[0].variant = 0;
				GameScreen.drawTextSimple(GameScreen.graphics, spriteSets[0], 3,
						label, 120, barY + 2, 17);
				// The turn line is centred from the measured widths of its two texts.
				if (playerState[3] != 3) {
					GameScreen.setNumericArg(0, playerState[8]);
					GameScreen.setNumericArg(1, 365);
					GameScreen.measureText(spriteSets[0], null, 1, 24);
					int widthA = GameScreen.getLineHeightValue();
					GameScreen.measureText(spriteSets[0], null, 1,
							26 + currentSlotIndex());
					int widthB = GameScreen.getLineHeightValue();
					int startX = 240 - (widthA + widthB) >> 1;
					spriteSets[0].variant = 0;
					GameScreen.drawTextSimple(graphics, spriteSets[0], 1,
							26 + currentSlotIndex(), startX,
							311, 6);
					GameScreen
							.drawTextSimple(graphics, spriteSets[0], 1, 24, startX
									+ widthB, 311, 6);
				}
			}
		}
	}

	/**
	 * Sets up play for a node slot: mode 2 slots fix the layer from column 5 with one slot and one
	 * try, others use column 5 as the slot count with full tries; then counters, gauge and earned
	 * points are cleared.
	 */
	public static void enterNode(int node, int slot) {
		if (nodeData[node][slot][2] != 2) {
			slotLimit = nodeData[node][slot][5];
			playerState[6] = playerState[11];
		} else {
			currentLayer = nodeData[node][slot][5];
			slotLimit = 1;
			playerState[6] = 1;
		}
		setMode(nodeData[node][slot][2], nodeData[node][slot][9]);
		nodeIndex = slot;
		score = 0;
		bestStreak = 0;
		matchCount = 0;
		runLength = 0;
		lastTurn = -1;
		levelIndex = node;
		gauge = 0;
		gaugeShown = 0;
		flashFrames = 0;
		playerState[16] = 0;
		playerState[17] = 0;
		playerState[19] = -1;
		playerState[20] = -1;
	}

	/**
	 * Updates the goal counter for the turn and returns 1 when goal tier 3 is met, 2 when a fail
	 * rule or the last try ends the turn, else 0.
	 */
	private static int evaluateNode() {
		if (moveDir > 0) {
			score++;
		}
		switch (nodeData[levelIndex][nodeIndex][10]) {
		case 1:
			if (moveDir > 0) {
				bestStreak++;
			}
			break;
		case 2:
			// Goal 2 keeps the longest run of successful turns; a failed turn, or a stale run
			// after one, closes the run.
			if (lastTurn <= 0 && runLength != 0 || moveDir <= 0) {
				if (runLength > bestStreak) {
					bestStreak = runLength;
				}
				runLength = 0;
				break;
			}
			runLength++;
			if (runLength > bestStreak) {
				bestStreak = runLength;
			}
			break;
		case 3:
			// Goal 3 counts turns graded 3 and goal 4 keeps the longest run of them.
			if (moveDir == 3) {
				bestStreak++;
				if (runLength > bestStreak) {
					bestStreak = runLength;
				}
			}
			break;
		case 4:
			if (lastTurn != 3 && runLength != 0 || moveDir != 3) {
				if (runLength > bestStreak) {
					bestStreak = runLength;
				}
				runLength = 0;
				break;
			}
			runLength++;
			break;
		default:
			break;
		}
		int check;
		if ((check = checkCondition(nodeData[levelIndex][nodeIndex][13])) == 1) {
			return 1;
		}
		switch (nodeData[levelIndex][nodeIndex][14]) {
		// Fail rule 1 ends after column 15 consecutive failed turns; rule 2 ends when a turn
		// grades lower than the previous one.
		case 1:
			if (lastTurn != 0 && matchCount != 0 || moveDir != 0) {
				matchCount = 0;
			} else {
				matchCount++;
			}
			if (matchCount >= nodeData[levelIndex][nodeIndex][15]) {
				return 2;
			}
			break;
		case 2:
			if (lastTurn > -1 && lastTurn > moveDir) {
				return 2;
			}
			break;
		default:
			break;
		}
		if (moveDir == 0) {
			playerState[6]--;
			if (playerState[6] <= 0) {
				return 2;
			}
		}
		lastTurn = moveDir;
		return 0;
	}

	/**
	 * Cycles 0 to 6 with the turn counter: counter 1 gives 5, counter 3 gives 0.
	 */
	private static int currentSlotIndex() {
		return (playerState[8] - 1 + 5) % 7;
	}

	/**
	 * Returns 1 when a non-fixed slot meets the threshold: goal kind 5 compares stepCount in mode
	 * 2 or needs every slot at it otherwise; other goals compare bestStreak.
	 */
	public static int checkCondition(int which) {
		if (nodeData[levelIndex][nodeIndex][3] == 0) {
			if (nodeData[levelIndex][nodeIndex][10] == 5) {
				if (nodeData[levelIndex][nodeIndex][2] == 2) {
					if (stepCount >= which) {
						return 1;
					}
				} else {
					boolean all = true;
					for (int i = 0; i < slotLimit; i++) {
						all = all && slotValues[i] >= which;
					}
					if (all) {
						return 1;
					}
				}
			} else if (bestStreak >= which) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * In move mode each call adds to the goal and the score and starts a short bar flash.
	 */
	public static void bonusGain() {
		if (isMoveMode()) {
			bestStreak++;
			score++;
			flashFrames = 4;
		}
	}

	public static boolean isMoveMode() {
		// Only a score attack (column 3 set) counts moves; a training (mode 2 too) climbs levels,
		// which stepPlayer and checkCondition's level goal need.
		if (nodeIndex >= 0 && mode == 2 && nodeData[levelIndex][nodeIndex][3] != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only for header kinds 60 and 63.
	 */
	public static boolean isAnimationDone() {
		if (layerHeaders[currentLayer].kind != 60
				&& layerHeaders[currentLayer].kind != 63) {
			return false;
		}
		return true;
	}

	/**
	 * Starts a step of the between-turn sequence: sets the transition painter and speed, draws
	 * what it needs into backBuffer and switches to screen 12, where updateMenuTimer advances it.
	 */
	private static void startResultSequence(int action) {
		actionKind = action;
		switch (action) {
		case 0: {
			// stepDelay is progress per frame: 16 reaches 100 in seven frames.
			nextDelay = moveDir != 0 ? 2 : 3;
			stepDelay = moveDir != 0 ? 16 : 5;
			int savedLayer = currentLayer;
			// The finished turn is drawn on the layer it was played on: one below after a mode 0
			// success, or the previous roll in mode 1.
			if (nodeIndex >= 0) {
				if (nodeData[levelIndex][nodeIndex][2] == 0
						&& moveDir != 0) {
					currentLayer--;
				} else if (nodeData[levelIndex][nodeIndex][2] == 1) {
					currentLayer = recentSlots[0];
				}
			}
			layerHeaders[currentLayer].needsRedraw = true;
			layerHeaders[currentLayer].paintByKind(backGraphics,
					layerBodies[currentLayer], layerObjects[currentLayer], 2);
			state = moveDir == 0 ? 3 : 2;
			flashSprites();
			drawCurrentLayerSprites(backGraphics);
			paintHud(backGraphics);
			currentLayer = savedLayer;
			break;
		}
		case 1:
			nextDelay = moveDir != 0 ? 4 : 5;
			stepDelay = moveDir != 0 ? 16 : 20;
			drawMenuBackdrop();
			break;
		case 2:
			nextDelay = 1;
			stepDelay = 20;
			drawMenuBackdrop();
			break;
		case 3:
			nextDelay = 0;
			stepDelay = 20;
			// Step 3 prepares the next layer into backBuffer for the iris opening.
			enterLayer(currentLayer, stepCount);
			layerHeaders[currentLayer].paintByKind(backGraphics,
					layerBodies[currentLayer], layerObjects[currentLayer], 1);
			layerHeaders[currentLayer].paintByKind(backGraphics,
					layerBodies[currentLayer], layerObjects[currentLayer], 0);
			paintHud(backGraphics);
			break;
		default:
			break;
		}
		transitionProgress = 0;
		GameScreen.screenState = 12;
	}

	/**
	 * Once progress has reached 100 the next step runs: 0 leads to 1, 1 to the loading screen, 2
	 * to 3, and 3 back to play with state 5.
	 */
	private static void updateMenuTimer() {
		if (transitionProgress >= 100) {
			switch (actionKind) {
			case 0:
				startResultSequence(1);
				break;
			case 1:
				drawBackBuffer(GameScreen.graphics);
				drawTransitionEnd();
				repaintNeeded = true;
				break;
			case 2:
				startResultSequence(3);
				break;
			case 3:
				GameScreen.screenState = 4;
				setState(5);
				break;
			default:
				break;
			}
		}
		transitionProgress += stepDelay;
		if (transitionProgress >= 100) {
			transitionProgress = 100;
		}
	}

	/**
	 * nextDelay picks the painter: 0 iris, 1 horizontal wipe, 2 and 4 sliding rows, 3 checkers, 5
	 * vertical wipe.
	 */
	private static void paintMenu(Graphics graphics) {
		if (GameScreen.screenState == 12) {
			switch (nextDelay) {
			case 0:
				paintIris(graphics);
				break;
			case 1:
				paintWipeH(graphics);
				break;
			case 2:
				paintRows(graphics, true);
				break;
			case 3:
				paintCheckers(graphics, 3, 3, true);
				break;
			case 4:
				paintRows(graphics, false);
				break;
			case 5:
				paintWipeV(graphics, true);
				break;
			default:
				break;
			}
			repaintNeeded = false;
		}
	}

	/**
	 * A black band grows from the right edge over the copied backBuffer.
	 */
	private static void paintWipeH(Graphics graphics) {
		int w = 240 * transitionProgress / 100;
		drawBackBuffer(graphics);
		graphics.setColor(0);
		graphics.fillRect(240 - w, 0, w, 320);
	}

	private static void paintWipeV(Graphics graphics, boolean down) {
		int h = 320 * transitionProgress / 100;
		if (repaintNeeded) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}
		if (down) {
			graphics.setClip(0, 0, 240, h);
		} else {
			graphics.setClip(0, 320 - h, 240, h);
		}
		drawBackBuffer(graphics);
	}

	/**
	 * Opens a rectangle centred on the body, or on 120,169 when it is off-screen, growing to the
	 * farther edges: centre x 60 gives rx 180, so at 50% it spans x -30 to 150.
	 */
	private static void paintIris(Graphics graphics) {
		int cx = 120;
		int cy = 169;
		if (layerBodies[currentLayer].isOnScreen()) {
			cx = layerBodies[currentLayer].posX;
			cy = layerBodies[currentLayer].posY;
		}
		int rx = cx > 120 ? cx : 240 - cx;
		int ry = cy > 160 ? cy : 320 - cy;
		int x1 = cx - rx * transitionProgress / 100;
		int y1 = cy - ry * transitionProgress / 100;
		int w = cx - x1 << 1;
		int h = cy - y1 << 1;
		if (repaintNeeded) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}
		graphics.setClip(x1, y1, w, h);
		drawBackBuffer(graphics);
	}

	/**
	 * Moves a grid of cells out of view one after another: cell is 100 / 9 = 11 progress units and
	 * stepY 10 pixels per unit; in reverse, row 2 column 0 starts at 66 and at progress 70 lies 40
	 * pixels below its row top.
	 */
	private static void paintCheckers(Graphics graphics, int cols, int rows,
			boolean reverse) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		int cell = 100 / (cols * rows);
		int stepY = 320 / (rows * cell) + 1;
		int dir = reverse ? -1 : 1;
		int startRow = reverse ? rows - 1 : 0;
		int endRow = reverse ? 0 : rows;
		for (int row = startRow; reverse && row >= endRow || !reverse
				&& row < endRow; row += dir) {
			int rowTop = row * 320 / rows;
			int rowBase = cell * cols * (reverse ? row : rows - row - 1);
			for (int col = 0; col < cols; col++) {
				int colLeft = col * 240 / cols;
				int y = rowTop;
				int lim = rowBase
						+ cell
						* (reverse ? col : cols - col - 1);
				if (transitionProgress >= lim) {
					if (reverse) {
						y += (transitionProgress - lim) * stepY;
					} else {
						y -= (transitionProgress - lim) * stepY;
					}
				}
				int hh = (row + 1) * 320 / rows - rowTop;
				// Cells fully off-screen are skipped; partly visible ones are cut to the screen.
				if (y > 0 - hh && y < 320) {
					if (y < 0) {
						hh += y;
						y = 0;
					} else if (y + hh > 320) {
						hh = 320 - y;
					}
					graphics.setClip(colLeft, y, (col + 1) * 240 / cols - colLeft, hh);
					drawBackBufferAt(graphics, 0, y - rowTop);
				}
			}
		}
	}

	/**
	 * Covers or uncovers the screen with bank 9 strips: even rows slide from the left and odd rows
	 * from the right, enough rows to cover 320 pixels.
	 */
	private static void paintRows(Graphics graphics, boolean forward) {
		int cw = frameWidth(spriteBanks[9], 0);
		int ch = frameHeight(spriteBanks[9], 0);
		int count = 320 / ch;
		if (320 % ch != 0) {
			count++;
		}
		int shift = transitionProgress * cw / 100;
		int y = 0;
		graphics.setClip(0, 0, 240, 320);
		if (!forward || repaintNeeded) {
			drawBackBuffer(graphics);
		}
		for (int i = 0; i < count; i++) {
			int parity = i % 2;
			int x;
			if (forward) {
				x = parity == 0 ? shift - cw : 240 - shift;
			} else {
				x = parity == 0 ? shift : 0 - shift;
			}
			spriteBanks[9].variant = parity;
			spriteBanks[9].paintFrame(graphics, i % 2, x, y, 0, 0, 0);
			y += ch;
		}
	}

	private static void clearSpritePointers() {
		spriteBanks[8] = null;
		spriteBanks[4 + levelIndex] = null;
	}

	/**
	 * Draws the between-turn screen into backBuffer: bank 8 frames, the title from the node or
	 * menuTable, and either the node's goal details or, in free play, the counters and the level
	 * text.
	 */
	public static void drawMenuBackdrop() {
		int topHeight = frameHeight(spriteBanks[8], 0);
		int bottomHeight = frameHeight(spriteBanks[8], 2);
		spriteSets[1].variant = 0;
		spriteSets[0].variant = 0;
		backGraphics.setClip(0, 0, 240, 320);
		backGraphics.setColor(16777215);
		backGraphics.fillRect(0, 0, 240, 320);
		spriteBanks[8].paintFrame(backGraphics, 1, 0, topHeight, 0, 0, 0);
		spriteBanks[8].paintFrame(backGraphics, 0, 0, 0, 0, 0, 0);
		spriteBanks[8].paintFrame(backGraphics, 2, 0, 320 - bottomHeight, 0, 0, 0);
		spriteBanks[8].paintFrame(backGraphics, 3, 0, 245, 0, 0, 0);
		int frameIdx = 0;
		int kind;
		if (nodeIndex >= 0) {
			frameIdx = 3;
			kind = nodeData[levelIndex][nodeIndex][2];
			if (nodeData[levelIndex][nodeIndex][3] == 1) {
				kind = 6;
			} else if (kind == 2) {
				kind = 7;
			} else if (kind == 1) {
				kind = 1 + nodeData[levelIndex][nodeIndex][10] - 1;
			}
		} else {
			kind = GameScreen.menuTable[2 + levelIndex][2 + currentLayer];
		}
		GameScreen.drawTextSimple(backGraphics, spriteSets[1], frameIdx, kind, 120,
				topHeight >> 1, 3);
		if (nodeIndex >= 0) {
			drawDialogLine(backGraphics, topHeight + 30, 320 - bottomHeight + 1 + 4);
			return;
		}
		int hh = bottomHeight >> 3;
		int y = 320 - bottomHeight;
		if (hammers > 0 || pickups > 0) {
			GameScreen.setNumericArg(0, hammers);
			GameScreen.drawTextSimple(backGraphics, spriteSets[0], 1, 2, 3, y + hh, 2);
			GameScreen.setNumericArg(0, pickups);
			GameScreen.drawTextSimple(backGraphics, spriteSets[0], 1, 3, 3, y
					+ (bottomHeight >> 2) + hh, 2);
		}
		GameScreen
				.drawTextSimple(backGraphics, spriteSets[0], 1, 4 + stepCount, 3, y
						+ (bottomHeight >> 1) + hh, 2);
	}

	/**
	 * x is used as the y of the tries row and y as the top of the bottom area. Draws the tries as
	 * filled and empty icons, the goal counters for the node's goal kind, the three thresholds,
	 * and a closing line in some cases.
	 */
	private static void drawDialogLine(Graphics graphics, int x, int y) {
		int gap = spriteSets[0].lineHeight;
		int bottomHeight;
		int bottomEighth = (bottomHeight = frameHeight(spriteBanks[8], 2)) >> 3;
		int kind = nodeData[levelIndex][nodeIndex][10];
		int slotKind = nodeData[levelIndex][nodeIndex][2];
		int cw = frameWidth(spriteBanks[12], 6);
		int iconX = 5;
		int lowestCount = 0;
		int bonus = 0;
		boolean fixed = nodeData[levelIndex][nodeIndex][3] == 1;
		// After a failed turn with counters shown, widget 6 animates on the icon of the try just
		// lost.
		boolean hint = moveDir == 0
				&& (hammers > 0 || pickups > 0) && actionKind == 1;
		GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 21, 5, x, 0);
		int ty = x + ((spriteSets[0].moduleHeights[0] & 255) + gap);
		int shownLim = playerState[6] + (hint ? 1 : 0);
		for (int k = 1; k <= playerState[11]; k++) {
			if (k > shownLim) {
				spriteBanks[12].paintFrame(graphics, 6, iconX, ty, 0, 0, 0);
			} else {
				spriteBanks[12].paintFrame(graphics, 5, iconX, ty, 0, 0, 0);
			}
			iconX += cw;
		}
		if (hint) {
			widgets[6].setCell(0);
			widgets[6].setPosition(5 + playerState[6] * cw, ty);
			widgets[6].setState(1);
		} else {
			widgets[6].finishState();
		}
		if (slotKind != 0 && !fixed || slotKind == 2) {
			if (slotKind != 2) {
				if (kind == 5) {
					bonus = 1;
					int best = 6;
					// Goal kind 5 shows the lowest slot level and how many slots share it.
					for (int k = 0; k < nodeData[levelIndex][nodeIndex][5]; k++) {
						if (slotValues[k] < best) {
							best = slotValues[k];
						}
					}
					lowestCount = 0;
					for (int k = 0; k < nodeData[levelIndex][nodeIndex][5]; k++) {
						if (slotValues[k] == best) {
							lowestCount++;
						}
					}
					GameScreen.setNumericArg(0, best + 1);
					GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 18, 3, y + bottomEighth,
							2);
					GameScreen.setNumericArg(0, lowestCount);
					GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 19, 3, y
							+ (bottomHeight >> 2) + bottomEighth, 2);
				} else if (kind != 1 && kind != 3) {
					GameScreen.setNumericArg(0, runLength);
					GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 16, 3, y + bottomEighth,
							2);
					if (bestStreak > runLength) {
						GameScreen.setNumericArg(0, bestStreak);
					}
					GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 17, 3, y
							+ (bottomHeight >> 2) + bottomEighth, 2);
				} else {
					GameScreen.setNumericArg(0, bestStreak);
					GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 14, 3, y + bottomEighth,
							2);
				}
			}
			GameScreen.setNumericArg(0, 1);
			GameScreen.setNumericArg(1, nodeData[levelIndex][nodeIndex][11] + bonus);
			GameScreen.drawTextWithSecond(graphics, spriteSets[0], spriteBanks[14], 1,
					15, 3, 320 - bottomEighth, 2);
			GameScreen.setNumericArg(0, 2);
			GameScreen.setNumericArg(1, nodeData[levelIndex][nodeIndex][12] + bonus);
			GameScreen.drawTextWithSecond(graphics, spriteSets[0], spriteBanks[14], 1,
					15, 70, 320 - bottomEighth, 3);
			GameScreen.setNumericArg(0, 3);
			GameScreen.setNumericArg(1, nodeData[levelIndex][nodeIndex][13] + bonus);
			GameScreen.drawTextWithSecond(graphics, spriteSets[0], spriteBanks[14], 1,
					15, 137, 320 - bottomEighth, 10);
		} else if (fixed) {
			GameScreen.setNumericArg(0, bestStreak);
			GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 14, 3, y + bottomEighth, 2);
		} else {
			GameScreen.setNumericArg(0, currentLayer);
			GameScreen.setNumericArg(1, nodeData[levelIndex][nodeIndex][5]);
			GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 13, 3, y + bottomEighth, 2);
		}
		// The closing text appears once the level has climbed past its start with no streak
		// pending, and for goal kind 5 only when every slot is at the lowest level.
		if (stepCount > nodeData[levelIndex][nodeIndex][9]
				&& streak == 0
				&& (kind != 5 || lowestCount == nodeData[levelIndex][nodeIndex][5])) {
			int ay = ty + (gap + frameHeight(spriteBanks[12], 6));
			spriteSets[2].variant = 0;
			GameScreen.drawTextSimple(graphics, spriteSets[2], 1, 22, 5, ay, 0);
		}
	}

	private static void paintTimerStage(Graphics graphics) {
		if (repaintNeeded) {
			drawBackBuffer(graphics);
		}
	}

	/**
	 * Shows the ending pages: a confirm key turns page 0 to page 1, and on page 1 goes to the
	 * links screen when pending, or back to the map.
	 */
	private static void updateScreenPanels() {
		paintTimerStage(GameScreen.graphics);
		if (GameScreen.keysPressed != 0
				&& ((GameScreen.keysHeld & 65536) != 0
						|| (GameScreen.keysHeld & 32) != 0 || (GameScreen.keysHeld & 16384) != 0)) {
			if (pendingMusic == 0) {
				setMusicTrack(1);
				pendingMusic = 1;
				repaintNeeded = true;
				return;
			}
			if (pendingMusic != 1) {
				return;
			}
			GameScreen.resetScreenStack();
			if (GameScreen.linksPending) {
				GameScreen.screenState = 13;
				GameScreen.pushScreen();
				spriteBanks[23] = null;
				spriteBanks[10] = null;
				spriteSets[0] = null;
				releaseSound(0);
				GameScreen.collectGarbage();
				startStage(4);
				return;
			}
			spriteBanks[23] = null;
			GameScreen.screenState = 10;
			GameScreen.pushScreen();
			startStage(3);
		}
	}

	private static void drawDialogWithCode(int title, int text, int bank, int frame) {
		drawDialogWithCodeAt(title, text, bank, frame, -1);
	}

	/**
	 * Draws a picture page into backBuffer: the picture placed so its extent ends at 302, the
	 * header with the title, and the text either filling the space below the header or, when
	 * bottomY is given, measured and placed to end at bottomY. lineHeight is set to 2 for it and
	 * put back.
	 */
	private static void drawDialogWithCodeAt(int title, int text, int bank, int frame,
			int bottomY) {
		int topH;
		int headerH = (topH = frameHeight(spriteBanks[11], 0))
				+ frameHeight(spriteBanks[11], 1);
		int bottom;
		int imageY = (bottom = 302 - spriteBanks[bank].frameExtent(frame)) - 238;
		spriteBanks[10].variant = 1;
		spriteBanks[bank].paintFrame(backGraphics, frame, 0, imageY, 0, 0, 0);
		spriteBanks[11].paintFrame(backGraphics, 0, 120, 0, 0, 0, 0);
		spriteBanks[11].paintFrame(backGraphics, 1, 120, topH, 0, 0, 0);
		spriteSets[2].variant = 0;
		GameScreen.drawTextSimple(backGraphics, spriteSets[2], 0, title, 120, topH,
				33);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 302, 240, 18);
		GameScreen.drawIcon(backGraphics, 12, 1, 1);
		int savedPadding = spriteSets[1].lineHeight;
		spriteSets[1].lineHeight = 2;
		int textY = headerH;
		int textH = 302 - headerH;
		if (bottomY != -1) {
			GameScreen.measureText(spriteSets[1], null, 0, text);
			textH = GameScreen.getLineHeight();
			textY = bottomY - textH;
		}
		GameScreen.drawTextBlock(backGraphics, spriteSets, null, 0, text, 1, 7,
				textY, 226, textH, 0, 3);
		spriteSets[1].lineHeight = savedPadding;
	}

	private static void setMusicRequest(int value) {
		musicRequest = value;
		GameScreen.screenState = 15;
		pendingMusic = -1;
	}

	/**
	 * Draws ending page track once; page 0 shows message 82 or 85 with the goal's turn, or 83 or
	 * 86 when that turn is over 365.
	 */
	private static void setMusicTrack(int track) {
		if (track != pendingMusic) {
			fillScreen(0);
			if (track == 0) {
				int msg = 0;
				if (playerState[9] > 365) {
					if (musicRequest == 0) {
						msg = 83;
					} else if (musicRequest == 1) {
						msg = 86;
					}
				} else if (musicRequest == 0) {
					msg = 82;
					GameScreen.setNumericArg(0, playerState[9]);
				} else if (musicRequest == 1) {
					msg = 85;
					GameScreen.setNumericArg(0, playerState[10]);
				}
				drawDialogWithCode(81, msg, 10, 0);
				return;
			}
			if (track == 1) {
				fillScreen(0);
				drawDialogWithCodeAt(81, 84, 23, 0, 295);
			}
		}
	}

	/**
	 * Builds the two panel actors from literal parameter arrays, starting left of the screen and
	 * centred in the playfield, the second 40 pixels higher.
	 */
	public static void loadMenuSprites() {
		int top = 48 + (242 - (spriteSets[2].moduleHeights[0] & 255) >> 1);
		int[] shapeA = { 3, 0, 3, 2, 0, 0, -1, 0, 0, 0, 6, 60, 0, 25 };
		int[] shapeB = { 3, 0, 3, 2, 37, 0, -1, 0, 0, 0, -1, 60, 0, 22 };
		mainPanel = new Actor(37, -25, top, shapeA);
		mainPanel.sprite = spriteSets[2];
		subPanel = new Actor(37, -25, top - 40, shapeB);
		subPanel.sprite = spriteSets[2];
		subPanel.layoutText();
	}

	// After the start-up sound dialog (56) the menus begin with an empty screen stack, as
	// stage 1 does before the main menu.
	public static void clearAll() {
		GameScreen.resetScreenStack();
	}

	// The result panels need the fonts loaded by stage 0; loadLevel reads mainPanel.
	public static void resetLevel() {
		loadMenuSprites();
	}

	// Called by GameScreen.loadLinks when a link page is enabled: after the ending pages,
	// updateScreenPanels then goes on to the links screen.
	public static void prepareLinks() {
		GameScreen.linksPending = true;
	}

	/**
	 * Sets the main panel's text by turn grade, or text 36 in move mode with a kind 60 or 63
	 * header, and hides both panels until showPanel.
	 */
	public static void updatePanels() {
		mainPanel.reset();
		subPanel.reset();
		if (isMoveMode() && isAnimationDone()) {
			mainPanel.setData(4, 36);
		} else {
			mainPanel.setData(4, 0 + moveDir);
		}
		if (moveDir > 0) {
			mainPanel.setData(5, 0);
		} else {
			mainPanel.setData(5, 1);
		}
		mainPanel.layoutText();
		panelActive = false;
		gaugeFilled = false;
	}

	public static void showPanel() {
		panelActive = true;
	}

	public static void resetPanel(int value) {
		mainPanel.reset();
		mainPanel.setData(4, value);
		mainPanel.setData(5, 0);
		mainPanel.layoutText();
		panelActive = false;
	}

	/**
	 * While shown, the main panel slides each frame and the sub panel follows once the gauge has
	 * filled and the main panel's params[12] is above 2.
	 */
	private static void updatePanelInput() {
		if (panelActive) {
			mainPanel.moveToCenter(true);
			if (gaugeFilled && mainPanel.params[12] > 2) {
				subPanel.moveToCenter(false);
			}
		}
	}

	/**
	 * Returns true once the main panel reports done, and hides the panels then.
	 */
	public static boolean pollPanel() {
		boolean done = false;
		if (panelActive) {
			done = mainPanel.moveToCenter(false);
		}
		if (done) {
			panelActive = false;
		}
		return done;
	}

	public static void paintPanel(Graphics graphics) {
		if (panelActive) {
			mainPanel.drawSprite(graphics);
			if (gaugeFilled && mainPanel.params[12] > 2) {
				subPanel.drawSprite(graphics);
			}
		}
	}

	private static void resetTiming() {
		frames = 0;
		frameTime = 0L;
		startMillis = 0L;
	}

	/**
	 * In timed mode sums the time between calls to get an average frame length; after more than
	 * five frames, a layer with no group 0 or 4 and a header other than 67 starts play.
	 */
	private static void updateTiming() {
		if (timed) {
			long now = System.currentTimeMillis();
			if (startMillis != 0L) {
				frameTime += now - startMillis;
				frames++;
				if (frameSprites[currentLayer][0] == null
						&& frameSprites[currentLayer][4] == null
						&& frames > 5
						&& layerHeaders[currentLayer].kind != 67) {
					setState(1);
				}
			}
			startMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Move mode is untimed: 60000 ms with a kind 60 or 63 header, else no deadline. Otherwise
	 * deadline holds the given value, which finishTiming treats as a frame count in timed mode and
	 * as milliseconds in untimed mode.
	 */
	public static void setTimer(int seconds, boolean timedMode) {
		if (isMoveMode()) {
			timed = false;
			if (isAnimationDone()) {
				deadline = 60000L;
				return;
			}
			deadline = -1L;
			return;
		}
		deadline = seconds;
		timed = timedMode;
	}

	/**
	 * Timed mode turns the frame count into milliseconds: an average of 40 ms and 250 frames give
	 * a 10000 ms budget, and averages below 0 or over 1000 ms are replaced by 76. Untimed mode
	 * keeps the budget in startMillis and the start time in frameTime.
	 */
	private static void finishTiming() {
		if (timed) {
			frameTime /= (long) frames;
			if (frameTime < 0L || 1000L / frameTime < 1L) {
				frameTime = 76L;
			}
			startMillis = frameTime * deadline;
			deadline = startMillis;
			return;
		}
		startMillis = deadline;
		frameTime = System.currentTimeMillis();
	}

	/**
	 * Counts the budget down by one average frame or by wall time, clamped at 0; in the last 3
	 * seconds the timer icon switches to cell 1 and animates.
	 */
	private static void tickDeadline() {
		if (deadline >= 0L) {
			if (timed) {
				deadline -= frameTime;
			} else {
				long now = System.currentTimeMillis();
				deadline = startMillis - (now - frameTime);
			}
			if (deadline < 0L) {
				deadline = 0L;
			}
		}
		if (deadline >= 0L && deadline <= 3000L) {
			if (widgets[5].active == 0) {
				widgets[5].setCell(1);
				widgets[5].setState(3);
				return;
			}
			widgets[5].animate();
		}
	}

	/**
	 * Milliseconds used of the budget.
	 */
	public static int elapsedTime() {
		return (int) (startMillis - deadline);
	}

	public static boolean isDeadlinePassed() {
		if (deadline == 0L) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the top bar and, during play or the first result step, the remaining time as seconds
	 * and hundredths: 12345 ms gives 1, 2, separator, 3, 4. Digit frames are 1 + digit and frame
	 * 11 is the separator; under one second the digits blink by flipping the font variant.
	 */
	private static void paintTimerBar(Graphics graphics) {
		int showTime = 0;
		int secTens = 0;
		int secOnes = 0;
		int centiTens = 0;
		int centiOnes = 0;
		if (GameScreen.screenState == 4
				&& (state == 1 || state == 2 || state == 3 || state == 6)
				|| GameScreen.screenState == 12 && actionKind == 0) {
			int total;
			if ((total = (int) (deadline / 1000L)) >= 0) {
				int cs = (int) (deadline - total * 1000) / 10;
				secTens = total / 10;
				secOnes = total - secTens * 10;
				centiTens = cs / 10;
				centiOnes = cs - centiTens * 10;
			}
			showTime = 1;
		}
		graphics.setClip(0, 0, 240, 48);
		graphics.setColor(layerColors[currentLayer][1]);
		graphics.fillRect(0, 0, 240, 48);
		widgets[5].needsRedraw = true;
		widgets[5].drawSprite(graphics);
		graphics.setColor(16777215);
		graphics.fillRect(0, 47, 240, 1);
		// Move mode without a kind 60 or 63 header shows the banner instead of a time.
		if (isMoveMode() && !isAnimationDone()) {
			spriteBanks[15].paintFrame(graphics, 0, 120, 24, 0, 0, 0);
			return;
		}
		if (showTime != 0) {
			int digitW = frameWidth(spriteSets[2], 1);
			int digitH = frameHeight(spriteSets[2], 1);
			int colonW = frameWidth(spriteSets[2], 11);
			int startX = 240 - ((digitW << 2) + colonW + 8) >> 1;
			int startY = 48 - digitH >> 1;
			if (deadline >= 0L && deadline <= 1000L && !repaintNeeded
					&& GameScreen.screenState == 4 && state == 1) {
				int variant = spriteSets[2].variant;
				spriteSets[2].variant = variant == 0 ? 1 : 0;
			} else {
				spriteSets[2].variant = 0;
			}
			spriteSets[2].paintFrame(graphics, 1 + secTens, startX, startY, 0, 0,
					0);
			int x2 = startX + (digitW + 2);
			spriteSets[2].paintFrame(graphics, 1 + secOnes, x2, startY, 0, 0, 0);
			int x3 = x2 + (digitW + 2);
			spriteSets[2].paintFrame(graphics, 11, x3, startY, 0, 0, 0);
			int x4 = x3 + (colonW + 2);
			spriteSets[2].paintFrame(graphics, 1 + centiTens, x4, startY, 0, 0, 0);
			spriteSets[2].paintFrame(graphics, 1 + centiOnes, x4 + (digitW + 2),
					startY, 0, 0, 0);
		}
	}

	/**
	 * Grades the remaining share of the budget: with 50 and 25, over 50% gives 3, over 25% gives
	 * 2, else 1.
	 */
	public static int computeTimeBand(int pct, int pct2) {
		int band;
		if ((band = (int) (deadline * 100L / startMillis)) > 100 - pct) {
			return 3;
		}
		if (band > 100 - pct - pct2) {
			return 2;
		}
		return 1;
	}

	public static int timeBand() {
		return computeTimeBand(50, 25);
	}

	public static void clearPickups() {
		hammers = 0;
		pickups = 0;
	}

	public static void addPickup() {
		if (moveDir > 0) {
			hammers++;
			return;
		}
		pickups++;
	}

	private static void paintHud(Graphics graphics) {
		paintBottomBar(graphics);
		paintTimerBar(graphics);
	}

	/**
	 * Draws the bottom bar: a gauge with its label for nodes outside mode 2, the level name in
	 * free play, or the goal count in mode 2. The flash alternates colour on even frame counts.
	 */
	private static void paintBottomBar(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(layerColors[currentLayer][2]);
		if (flashFrames > 0) {
			if (flashFrames % 2 == 0) {
				graphics.setColor(15918613);
			}
			flashFrames--;
		}
		graphics.fillRect(0, 290, 240, 30);
		if (nodeIndex >= 0 && mode != 2) {
			int barColor = 5204479;
			// The shown value moves 5 per frame toward gauge, wrapping past 100 after a fill: from
			// 90 toward 10 it goes 95, 0, 5, 10.
			if (gaugeShown != gauge) {
				if (gaugeShown < gauge && gaugeShown + 5 < gauge
						|| gaugeShown > gauge && gaugeShown + 5 > gauge) {
					gaugeShown += 5;
					if (gaugeShown >= 100) {
						gaugeShown -= 100;
						if (gaugeShown > gauge) {
							gaugeShown = gauge;
						}
					}
				} else {
					gaugeShown = gauge;
				}
				barColor = gaugeShown % 2 == 0 ? 5204479 : 10086263;
			}
			GameScreen.setNumericArg(0, 0);
			GameScreen.measureText(spriteSets[0], spriteBanks[0], 1, 10);
			int gx = 240 - (180 + GameScreen.getLineHeightValue());
			graphics.setColor(441);
			graphics.drawRect(gx, 302, 171, 5);
			graphics.setColor(0);
			graphics.fillRect(gx + 1, 303, 170, 4);
			drawGauge(graphics, barColor, gx, 302, 172, 6, false, gaugeShown);
			spriteSets[0].variant = 0;
			GameScreen.drawTextWithSecond(graphics, spriteSets[0], spriteBanks[0], 1,
					10, gx + 172 + 5, 305, 2);
		} else if (nodeIndex < 0) {
			spriteSets[0].variant = 0;
			GameScreen.drawTextSimple(graphics, spriteSets[0], 0,
					GameScreen.menuTable[2 + levelIndex][2 + currentLayer], 120, 305,
					3);
		} else {
			GameScreen.setNumericArg(0, bestStreak);
			GameScreen.drawTextSimple(graphics, spriteSets[0], 1, 11, 120, 305, 3);
		}
		if (GameScreen.screenState != 7) {
			GameScreen.drawIcon(graphics, 12, 2, 1);
		}
	}

	/**
	 * Fills value percent of the inner width from the right edge unless reverse: width 172 at 50
	 * fills 85 pixels starting 86 pixels in.
	 */
	private static void drawGauge(Graphics graphics, int color, int x, int y,
			int w, int h, boolean reverse, int value) {
		if (value > 0) {
			int fillW = (w - 2) * value / 100;
			int fillX = reverse ? x + 1 : x + w - fillW - 1;
			graphics.setColor(color);
			graphics.fillRect(fillX, y + 1, fillW, h - 2);
		}
	}

	/**
	 * Adds 5, 10 or 20 for grades 1 to 3, scaled by playerState[12]: at 4 no change, at 8 grade 1
	 * gives 7 and grade 3 gives 28; grade 0 empties the gauge. A fill wraps the value, flashes the
	 * bar, lets the sub panel show and gives back one try up to the maximum.
	 */
	private static void applyGaugeBonus(int kind) {
		if (nodeIndex >= 0 && mode != 2) {
			gaugeShown = gauge;
			switch (kind) {
			case 0:
				gauge = 0;
				gaugeShown = 0;
				break;
			case 1:
				gauge += 5 + 5 * (10 * (-4 + playerState[12])) / 100;
				break;
			case 2:
				gauge += 10 + 10 * (10 * (-4 + playerState[12])) / 100;
				break;
			case 3:
				gauge += 20 + 20 * (10 * (-4 + playerState[12])) / 100;
				break;
			default:
				break;
			}
			if (gauge >= 100) {
				gauge %= 100;
				flashFrames = 4;
				gaugeFilled = true;
				if (playerState[6] < playerState[11]) {
					playerState[6]++;
				}
			}
		}
	}

	/**
	 * A negative index drops bank 10 whole; otherwise only that frame's images.
	 */
	public static void clearSpriteSlot(int index) {
		if (index < 0) {
			spriteBanks[10] = null;
			return;
		}
		clearFrame(spriteBanks[10], index);
	}

	public static void drawDialogAndRepaint(int code) {
		drawDialogOverlay(backGraphics, code);
		repaintNeeded = true;
	}

	/**
	 * Paints bank 10 frame 0 in variant code over black when the bank is loaded and a save exists;
	 * code 0 adds text 79 at the bottom, other codes add the header panel and the soft key strip.
	 */
	private static void drawDialogOverlay(Graphics graphics, int code) {
		if (spriteBanks[10] != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (GameScreen.hasSave()) {
				spriteBanks[10].variant = code;
				spriteBanks[10].paintFrame(graphics, 0, 0, 0, 0, 0, 0);
				if (code == 0) {
					GameScreen.drawTextSimple(graphics, spriteSets[0], 0, 79, 120, 315,
							33);
					return;
				}
				int topHeight = frameHeight(spriteBanks[11], 0);
				spriteBanks[11].paintFrame(graphics, 0, 120, 0, 0, 0, 0);
				spriteBanks[11].paintFrame(graphics, 1, 120, topHeight, 0, 0, 0);
				graphics.setColor(0);
				graphics.fillRect(0, 302, 240, 18);
			}
		}
	}

	/**
	 * Called when pausing: counts down any pause time, notes when play paused, and stops the sound
	 * after saving its slot for pauseClock.
	 */
	public static void updateClock() {
		if (pauseRemaining > 0) {
			long now = System.currentTimeMillis();
			pauseRemaining = (int) (pauseRemaining - (now - lastMillis));
			if (pauseRemaining < 0) {
				pauseRemaining = 0;
			}
		}
		if (GameScreen.screenState == 4) {
			pausedAt = System.currentTimeMillis();
		}
		pendingSound = currentPlayingSound();
		stopSound();
	}

	/**
	 * On resume shifts the timing by the pause: in states 4 and 0 startMillis moves on by the
	 * pause length; in untimed play frameTime is set to deadline - startMillis + now, so
	 * tickDeadline's startMillis - (later - frameTime) resumes from the same deadline.
	 */
	public static void pauseClock(boolean resume) {
		long now = System.currentTimeMillis();
		if (pauseRemaining > 0) {
			lastMillis = now;
		}
		if (resume) {
			if (state != 4 && state != 0) {
				if (!timed && state == 1) {
					frameTime = deadline - startMillis + now;
				}
			} else {
				startMillis += now - pausedAt;
			}
		}
		switch (GameScreen.screenState) {
		case 4:
			// Pausing during play opens the pause menu, screen 10 in free play or 6 for a node, on
			// screen 7.
			if (!resume) {
				if (nodeIndex < 0) {
					GameScreen.enterScreen(10);
				} else {
					GameScreen.enterScreen(6);
				}
				GameScreen.screenState = 7;
				updateClock();
				repaintNeeded = true;
			}
			break;
		case 11:
			switch (GameScreen.dialogCode) {
			case 56:
			case 80:
				GameScreen.setScreen(9, 2);
				break;
			default:
				GameScreen.setScreen(9, 3);
				break;
			}
			break;
		case 13:
			GameScreen.needsRepaint = true;
			break;
		default:
			break;
		}
		if (pendingSound != -1) {
			playSound(pendingSound);
			pendingSound = -1;
		}
		repaintNeeded = true;
	}

	private static void setTransition() {
		GameScreen.frameRate = 13;
	}

	/**
	 * Allocates the shared arrays, loads the splash animation from resource 20 into widget 0 and
	 * creates backBuffer; must run before any loading script.
	 */
	public static void beginStageEntry() {
		allocArrays();
		Sprite sprite = loadSprite(null, 20, 0, -1, true);
		widgets[0] = new Actor(120, 160, 0, sprite);
		widgets[0].setState(1);
		createBackBuffer();
	}

	/**
	 * Runs one frame: nothing while a pause timer runs or blink is set, otherwise the handler for
	 * the current screenState.
	 */
	public final void update() {
		if (pauseRemaining == 0) {
			if (!blink) {
				switch (GameScreen.screenState) {
				case 0: {
					// The first frame only clears the screen; the next does the loading.
					if (repaintNeeded) {
						GameScreen.graphics.setColor(0);
						GameScreen.graphics.fillRect(0, 0, 240, 320);
						repaintNeeded = false;
						return;
					}
					beginStageEntry();
					GameScreen.screenState = 1;
					return;
				}
				case 1:
					GameScreen.graphics.setClip(0, 0, 240, 320);
					GameScreen.graphics.setColor(0);
					GameScreen.graphics.fillRect(0, 0, 240, 320);
					widgets[0].drawSprite(GameScreen.graphics);
					// When the splash animation ends, settings are loaded if saved, links are
					// loaded and stage 0 starts; the splash widget is released.
					if (widgets[0].active == 0) {
						fillScreen(0);
						int restored = 0;
						if (GameScreen.hasSave()) {
							GameScreen.loadSettings();
							restored = 1;
						}
						if (restored == 0) {
							language = 0;
						}
						GameScreen.loadLinks();
						startStage(0);
						widgets[0].needsRedraw = true;
						GameScreen.screenState = 2;
						repaintNeeded = true;
						widgets[0].release();
						widgets[0] = null;
						return;
					}
					widgets[0].animate();
					widgets[0].flush();
					return;
				case 2:
					if (repaintNeeded) {
						// After the script has run, the tip is redrawn on black instead of copying
						// backBuffer.
						if (frameCounter > stageScript[stageIndex].length / 5) {
							GameScreen.graphics.setColor(0);
							GameScreen.graphics.fillRect(0, 0, 240, 320);
							drawCountdownDigits(GameScreen.graphics);
						} else {
							drawBackBuffer(GameScreen.graphics);
						}
						drawProgress(GameScreen.graphics);
						repaintNeeded = false;
					}
					runStageStep();
					drawProgress(GameScreen.graphics);
					return;
				case 3:
					updateLoadingScreen();
					return;
				case 4:
					updateBattleScreen();
					return;
				case 7:
					updateTransitionScreen();
					return;
				case 8:
					updateSelectScreen();
					return;
				case 9:
					updateResultScreen();
					return;
				case 10:
					updateGameScreen();
					return;
				case 11:
					GameScreen.updateDialog();
					return;
				case 12:
					updateMenuTimer();
					paintMenu(GameScreen.graphics);
					return;
				case 13:
					GameScreen.update();
					return;
				case 14:
					updateSlideScreen();
					break;
				case 15:
					updateScreenPanels();
					return;
				case 95:
					updateIntroScreen();
					return;
				default:
					break;
				}
				return;
			}
		} else {
			long now;
			if ((now = System.currentTimeMillis()) - lastMillis > pauseRemaining) {
				pauseRemaining = 0;
			}
		}
	}

	/**
	 * Switches to the loading screen with a fresh counter and sound 4.
	 */
	public static void drawTransitionEnd() {
		renderMode = 0;
		playSound(4);
		GameScreen.screenState = 3;
		frameCounter = 0;
		repaintNeeded = true;
	}

	/**
	 * Waits for a key on the slide screen, blinking text 77 by restoring its area every tenth
	 * frame and drawing it on the others.
	 */
	private static void updateSlideScreen() {
		if (GameScreen.keysPressed != 0) {
			GameScreen.setScreen(0, 2);
			drawDialogAndRepaint(1);
			clearSpriteSlot(0);
			GameScreen.screenState = 8;
			repaintNeeded = true;
			return;
		}
		int y = 315 - ((spriteSets[0].moduleHeights[0] & 255) << 1);
		if (repaintNeeded) {
			drawBackBuffer(GameScreen.graphics);
			repaintNeeded = false;
		} else if (frameCounter % 10 == 0) {
			GameScreen.measureText(spriteSets[0], null, 0, 77);
			int w = GameScreen.getLineHeightValue();
			int h = GameScreen.getLineHeight();
			GameScreen.graphics.setClip(120 - (w >> 1), y - h, w + 4, h);
			drawBackBuffer(GameScreen.graphics);
		}
		if (frameCounter % 10 != 0) {
			GameScreen.drawTextSimple(GameScreen.graphics, spriteSets[0], 0, 77,
					120, y, 33);
		}
		frameCounter++;
	}

	/**
	 * Loads the next turn's layer: while the hint animation of widget 6 runs nothing else happens;
	 * then when the layer changed, frame 0 drops the old sprites, frame 1 claims the new ones, one
	 * sprite per frame follows, and at 2 + slotCount they are attached. With slotCount 3 frames 2
	 * to 4 load and frame 5 attaches.
	 */
	private static void updateLoadingScreen() {
		if (repaintNeeded) {
			setTransition();
			GameScreen.graphics.setClip(0, 0, 240, 320);
			drawBackBuffer(GameScreen.graphics);
			repaintNeeded = false;
		}
		if (widgets[6].active != 0) {
			widgets[6].drawSprite(GameScreen.graphics);
			widgets[6].animate();
			if (widgets[6].active == 0) {
				widgets[6].needsRedraw = true;
				widgets[6].drawSprite(backGraphics);
			}
		}
		if (widgets[6].active == 0) {
			int pending = 0;
			if (lastLayer >= 0 && lastLayer != currentLayer) {
				pending = 1;
				if (frameCounter == 0) {
					resetLayer(lastLayer, true);
				} else if (frameCounter == 1) {
					resetLayer(currentLayer, false);
				} else if (frameCounter < 2 + slotCount) {
					assignNextSlot();
				} else {
					if (frameCounter == 2 + slotCount) {
						updateLayers(currentLayer, true);
					}
					pending = 0;
				}
			}
			// The screen stays at least 26 counted frames before the sequence goes on.
			if (frameCounter >= 26 && pending == 0) {
				startResultSequence(2);
				drawBackBuffer(GameScreen.graphics);
			}
			frameCounter++;
		}
	}

	/**
	 * Shows the result panel until a confirm key: the bonus page gives way to the points page, and
	 * the points page returns to the map, or to the ending when computeMoves pushed screen 15
	 * under it.
	 */
	private static void updateResultScreen() {
		if (repaintNeeded) {
			drawBackBuffer(GameScreen.graphics);
			resetClipCount();
			repaintNeeded = false;
		} else {
			flushClips(GameScreen.graphics);
		}
		widgets[1].drawSprite(GameScreen.graphics);
		widgets[1].animate();
		if (playerState[17] > 0) {
			widgets[2].drawSprite(GameScreen.graphics);
			widgets[2].animate();
		} else {
			int shift = Actor.frameHeight(widgets[1].sprite,
					widgets[1].action, 0);
			int yv = widgets[1].posY + shift + 8;
			// The points text blinks by alternating the font variant each frame.
			spriteSets[2].variant = frameCounter++ % 2;
			GameScreen.drawTextSimple(GameScreen.graphics, spriteSets[2], 3, 9,
					120, yv, 1);
		}
		if (GameScreen.keysPressed != 0
				&& (GameScreen.keysPressed & 65536) != 0
				|| (GameScreen.keysPressed & 32) != 0
				|| (GameScreen.keysPressed & 16384) != 0) {
			if (playerState[16] > 0 && playerState[17] > 0) {
				playerState[17] = 0;
				drawResultPanel();
				playSound(3);
			} else {
				playerState[16] = 0;
				GameScreen.popScreen();
				if (GameScreen.screenState == 10) {
					showStageScreen();
					if (playerState[3] != 4) {
						playSoundLoop(1, 2);
					} else {
						stopSound();
					}
				} else {
					releaseStage();
					GameScreen.collectGarbage();
					startStage(5);
				}
			}
			repaintNeeded = true;
		}
	}

	private static void updateSelectScreen() {
		GameScreen.handleMenuInput();
		if (GameScreen.screenState == 8) {
			// Variants 15 and 16 alternate the icon and the preview every half second.
			if (GameScreen.screenVariant == 15
					|| GameScreen.screenVariant == 16) {
				int ms;
				if ((ms = (int) (System.currentTimeMillis() % 1000L)) > 500) {
					GameScreen.showIcon = true;
					GameScreen.showPreview = false;
					if (!repaintNeeded) {
						GameScreen.drawTitle(GameScreen.graphics, spriteSets[1]);
					}
				} else {
					GameScreen.showPreview = true;
					GameScreen.showIcon = false;
					if (!repaintNeeded) {
						GameScreen.drawTitle(GameScreen.graphics, spriteSets[1]);
					}
				}
			}
			if (repaintNeeded) {
				drawBackBuffer(GameScreen.graphics);
				if (GameScreen.screenVariant == 7) {
					GameScreen.drawDialog(GameScreen.graphics, spriteSets, 1,
							false, 0, 64);
				}
				if (GameScreen.screenVariant == 8) {
					GameScreen.drawDialog(GameScreen.graphics, spriteSets, 0,
							false, 4, 0);
				}
				GameScreen.drawTitle(GameScreen.graphics, spriteSets[1]);
				repaintNeeded = false;
			}
		}
	}

	private static void updateTransitionScreen() {
		GameScreen.handleMenuInput();
		if (repaintNeeded && GameScreen.screenState == 7) {
			paintHud(GameScreen.graphics);
			renderFrame(GameScreen.graphics);
			layerHeaders[currentLayer].needsRedraw = true;
			int part = state != 2 && state != 3 ? 0 : 2;
			layerHeaders[currentLayer].paintByKind(GameScreen.graphics,
					layerBodies[currentLayer], layerObjects[currentLayer], part);
			GameScreen.graphics.setClip(0, 0, 240, 320);
			if (GameScreen.screenVariant == 7) {
				GameScreen.drawDialog(GameScreen.graphics, spriteSets, 1, true, 0,
						64);
			}
			repaintNeeded = true;
			GameScreen.drawMenu(GameScreen.graphics, spriteSets[1], 160);
			repaintNeeded = false;
		}
	}

	/**
	 * Handles map input first, so a repaint it requests is copied in the same frame.
	 */
	private static void updateGameScreen() {
		handleInput();
		if (repaintNeeded) {
			drawBackBuffer(GameScreen.graphics);
			resetClipCount();
		} else {
			flushClips(GameScreen.graphics);
		}
		if (GameScreen.screenState == 10) {
			paintStage(GameScreen.graphics);
			repaintNeeded = false;
		}
	}

	/**
	 * Loads a level over several frames: 0 reads records, 1 builds actors, 2 loads the backdrop, 4
	 * the move mode banner, then one sprite per frame, then attaching, saving and the level's
	 * sound; after that it waits for a key. The progress marker moves 12 pixels a frame for five
	 * frames, then from 48 to 276 over slotCount + 1 frames.
	 */
	private static void updateIntroScreen() {
		if (repaintNeeded) {
			drawBackBuffer(GameScreen.graphics);
			repaintNeeded = false;
		}
		if (frameCounter == 0) {
			// Font frames and bank 11 are freed before the level data is read.
			clearFrame(spriteSets[0], 1);
			clearFrame(spriteSets[1], 2);
			spriteBanks[11] = null;
			loadLevel(levelIndex, mode == 2 ? currentLayer : -1);
		} else if (frameCounter == 1) {
			parseLevel(mode == 2 ? currentLayer : -1, currentLayer);
		} else if (frameCounter == 2) {
			spriteBanks[8] = loadSprite(spriteBanks[8], 24, 0 + levelIndex,
					-1, true);
		} else if (frameCounter != 3) {
			if (frameCounter == 4) {
				if (isMoveMode() && !isAnimationDone()) {
					spriteBanks[15] = loadSprite(spriteBanks[15], 17, 3,
							-1, true);
				}
			} else if (frameCounter < 5 + slotCount) {
				assignNextSlot();
			} else if (frameCounter == 5 + slotCount) {
				updateLayers(currentLayer, mode != 2);
				if (nodeIndex >= 0) {
					// Progress is saved with the turn counter one higher, which is put back after
					// saving.
					playerState[8]++;
					GameScreen.saveProgress();
					GameScreen.saveSettings();
					playerState[8]--;
				}
				releaseSound(4);
				GameScreen.loadResource("/"
						+ resourceNames[21]);
				loadSoundSlot(4, 4 + levelIndex, 21);
				widgets[6].finishState();
			} else if (GameScreen.keysPressed != 0) {
				// cachedTiles is only set once parseLevel has run at frame 1.
				resizeBackBuffer(cachedTiles[0]);
				drawMenuBackdrop();
				drawTransitionEnd();
			} else {
				GameScreen.graphics.setClip(0, 106, 240, 320);
				GameScreen.graphics.setColor(0);
				GameScreen.graphics.fillRect(0, 212, 240, 108);
				if (frameCounter % 10 != 0) {
					GameScreen.drawTextBlock(GameScreen.graphics, spriteSets, null, 0, 77, 0, 0, 213, 240, 107, 0, 3);
				}
			}
		}
		int barW = frameWidth(spriteBanks[9], 0);
		int progressX = frameCounter * 240 * 5 / 100;
		if (frameCounter >= 5) {
			progressX = 48 + (frameCounter - 5) * 228 / (slotCount + 1);
		}
		GameScreen.graphics.setClip(0, 0, 240, 320);
		spriteBanks[9].variant = 0;
		spriteBanks[9].paintFrame(GameScreen.graphics, 0, progressX - barW,
				213, 0, 0, 0);
		frameCounter++;
	}

	/**
	 * Play screen frame: the pause key opens the pause menu, and with cheatActivated two keys
	 * finish the level, the second also setting the points to 9999999; otherwise updateState runs.
	 */
	private void updateBattleScreen() {
		int runState = 1;
		if (repaintNeeded) {
			if (layerHeaders != null && currentLayer >= 0
					&& currentLayer < layerHeaders.length) {
				layerHeaders[currentLayer].needsRedraw = true;
			}
			paintHud(GameScreen.graphics);
		}
		if (state < 5) {
			if ((GameScreen.keysPressed & 65536) != 0) {
				stopSound();
				if (nodeIndex < 0) {
					GameScreen.enterScreen(10);
				} else {
					GameScreen.enterScreen(6);
				}
				updateClock();
				GameScreen.screenState = 7;
				repaintNeeded = true;
				runState = 0;
			} else if (GameScreen.cheatActivated && nodeIndex >= 0) {
				if ((GameScreen.keysPressed & 262144) != 0) {
					playerState[18] = 1;
					finishLevel();
					runState = 0;
				} else if ((GameScreen.keysPressed & 524288) != 0) {
					playerState[18] = 1;
					playerState[7] = 9999999;
					finishLevel();
					runState = 0;
				}
			}
		}
		if (runState != 0) {
			updateState();
		}
	}

	/**
	 * Picks the tip shown on loading screens: fixed tips for the first two groups while tipStage
	 * is under 5, a random one from 5 to 14 otherwise; free play shows none.
	 */
	private static void drawCountdown(Graphics graphics) {
		if (nodeIndex >= 0) {
			boolean random = false;
			int tip = 0;
			if (GameScreen.tipStage < 5) {
				if (levelIndex == 0) {
					if (nodeData != null) {
						if (nodeData[levelIndex][nodeIndex][2] == 0) {
							if (playerState[16] == 0) {
								tip++;
							} else {
								tip += 2;
							}
						} else {
							random = true;
						}
					}
				} else if (levelIndex == 1) {
					if (nodeData != null
							&& nodeData[levelIndex][nodeIndex][2] == 0) {
						if (playerState[16] == 0) {
							tip += 3;
						} else {
							tip += 4;
							GameScreen.tipStage = 5;
						}
					}
				} else {
					random = true;
				}
			} else {
				random = true;
			}
			if (random) {
				tip = 5 + GameScreen.nextRandom() % 10;
			}
			lastCount = tip;
			drawCountdownDigits(graphics);
		}
	}

	private static void drawCountdownDigits(Graphics graphics) {
		if (lastCount >= 0) {
			GameScreen.drawTextBlock(graphics, spriteSets, null, 5, lastCount, 0, 5,
					0, 230, 213, 0, 3);
		}
	}

	/**
	 * Loads a slot once; kind 22 marks wave data, 21 MIDI, and other kinds leave the flag as it
	 * was.
	 */
	private static void loadSoundSlot(int slot, int resource, int kind) {
		if (soundData[slot] == null) {
			soundData[slot] = GameScreen.readResource(resource);
			if (kind == 22) {
				isWave[slot] = true;
			} else if (kind == 21) {
				isWave[slot] = false;
			}
		}
	}

	public static void playSound(int slot) {
		playSoundLoop(slot, 1);
	}

	/**
	 * Starts slot playing loops times, with 0 raised to 1 because MMAPI rejects a loop count of 0.
	 * A slot already playing is left alone, and the player is recreated only for a different slot
	 * or when none exists.
	 */
	private static void playSoundLoop(int slot, int loops) {
		if (loops == 0) {
			loops++;
		}
		if (soundEnabled && slot >= 0 && slot < 7
				&& soundData[slot] != null) {
			try {
				if (slot == currentPlayingSound()) {
					return;
				}
				// MicroEmulator closes a player at the end of its media, where MMAPI
				// keeps it prefetched; a closed player throws on start, so it is not kept.
				if (player != null && player.getState() == Player.CLOSED) {
					player = null;
				}
				if (slot != playingTrack || player == null) {
					stopSound();
					ByteArrayInputStream stream = new ByteArrayInputStream(
							soundData[slot]);
					if (isWave[slot]) {
						player = Manager.createPlayer(stream, "audio/x-wav");
					} else {
						player = Manager.createPlayer(stream, "audio/midi");
					}
					// The stream is closed after createPlayer has it.
					stream.close();
				}
				if (player != null) {
					player.realize();
					player.prefetch();
					player.setLoopCount(loops);
					player.start();
					playingTrack = slot;
				}
			} catch (MediaException e1) {
				// A media failure drops the player, so the next call builds a new one.
				if (player != null) {
					player.close();
				}
				player = null;
			} catch (IOException e1) {
			}
		}
	}

	private static boolean isSoundPlaying() {
		if (player != null && player.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	/**
	 * Slot playing now, or -1 when the player is missing or not started.
	 */
	private static int currentPlayingSound() {
		int current = -1;
		if (player != null && player.getState() == Player.STARTED) {
			current = playingTrack;
		}
		return current;
	}

	/**
	 * Closes the player only when started or prefetched; any exception while checking drops it.
	 */
	public static void stopSound() {
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.close();
					player = null;
				} else if (player.getState() == Player.PREFETCHED) {
					player.close();
					player = null;
				}
			} catch (Exception e1) {
				player = null;
			}
		}
	}

	/**
	 * Closes the player as stopSound does and then drops the bytes of the slot, which
	 * loadSoundSlot must load again.
	 */
	private static void releaseSound(int slot) {
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.close();
					player = null;
				}
				if (player.getState() == Player.PREFETCHED) {
					player.close();
					player = null;
				}
			}
		} catch (Exception e1) {
			player = null;
		}
		if (slot >= 0 && slot < 7 && soundData[slot] != null) {
			soundData[slot] = null;
		}
	}

	/**
	 * -1 releases every slot, 1 slot 0, 2 slots 1 and 3; a garbage collection follows in every
	 * case.
	 */
	private static void releaseSounds(int which) {
		if (which == -1) {
			for (int i = 0; i < 7; i++) {
				releaseSound(i);
			}
		}
		if (which == 1) {
			releaseSound(0);
		}
		if (which == 2) {
			releaseSound(1);
			releaseSound(3);
		}
		System.gc();
	}
}
