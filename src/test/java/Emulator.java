import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: runs the real MIDlet in-process in MicroEmulator with no display. */
public final class Emulator {
	public static final NoUiDisplayComponent display = new NoUiDisplayComponent();
	/** Addresses the game handed to platformRequest. */
	public static final List<String> requests = new ArrayList<String>();
	/** The MIDlet's class loader; it stays after the MIDlet ends. */
	private static ClassLoader loader;

	/**
	 * Starts the MIDlet once per JVM; RMS lives in memory. The game's classes run in the MIDlet's
	 * class loader (it maps their resource reads to the class path), so tests reach them by name.
	 */
	public static MIDlet start() {
		// Only the first call starts the MIDlet. Later calls reuse it, along with its memory store
		// and state.
		if (MIDletBridge.getCurrentMIDlet() == null) {
			final InputMethod input = new J2SEInputMethod();
			EmulatorContext ctx = new EmulatorContext() {
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }
				// Resource reads come from the test class path, where the packs written by
				// PackWriter are found.
				public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
				// A platform request is only recorded, and returning false tells the game nothing
				// was opened. Both the context and Common answer this way.
				public boolean platformRequest(String url) { requests.add(url); return false; }
			};
			Common common = new Common(ctx) {
				public boolean platformRequest(String url) { requests.add(url); return false; }
			};
			// "memory" RMS starts empty in each JVM, and the device screen is 240 x 320.
			common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "GloftFBPT.jad",
					"--resizableDevice", "240", "320", "GloftFBPT")),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			common.initMIDlet(true);
			// startApp runs on the emulator's own thread
			for (int i = 0; i < 100 && !(current() instanceof Canvas); i++) {
				frames(1);
			}
		}
		if (loader == null) {
			// The loader is kept so that type() still works once the MIDlet has ended and
			// getCurrentMIDlet gives null.
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// This gives null before the MIDlet starts and after it ends.
		return midlet == null || MIDletBridge.getMIDletContext(midlet) == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** The game's class of that name, as the MIDlet runs it. */
	public static Class<?> type(String name) {
		try {
			return loader.loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** A static field of the game's class. */
	public static Object get(String type, String field) {
		try {
			// getField reaches only public fields; call() is needed for private methods.
			return type(type).getField(field).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int getInt(String type, String field) {
		return ((Number) get(type, field)).intValue();
	}

	/** Presses and releases a key, giving the game loop frames to see each edge. */
	public static void press(int code) {
		settle();
		// Two frames pass between the edges so the game loop sees the key down before it goes up.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		frames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		frames(2);
		settle();
	}

	/**
	 * Waits until the game has seen every key go up: keysHeld is renewed only by a frame, so on a
	 * busy machine a quick second press could otherwise pass for the first one still held.
	 */
	private static void settle() {
		for (int i = 0; i < 100 && getInt("GameScreen", "keysHeld") != 0; i++) {
			frames(1);
		}
	}

	/** Waits about n frames of the game loop (it repaints about 13 times a second). */
	public static void frames(int n) {
		try {
			// At 80 ms a frame this is about 12.5 frames a second. The time is a wall-clock sleep,
			// not a count of real game frames.
			Thread.sleep(80L * n);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the screen state is the one given, or fails after the seconds given. */
	public static void waitForState(int state, int seconds) {
		// The limit is in wall-clock time, so a slow machine gets the same seconds but fewer
		// frames.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (getInt("GameScreen", "screenState") != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen state " + getInt("GameScreen", "screenState") + ", not " + state);
			}
			frames(1);
		}
	}

	/** From a fresh start: English, sound on, past the title to the main menu. */
	public static void toMainMenu() {
		start();
		waitForState(8, 20);
		press(-5);
		waitForState(11, 20);
		// At dialog 11, 54 is the answer that gives English with sound on.
		choose(54);
		waitForState(14, 20);
		pressUntil(-5, 8, 20);
	}

	/** Presses the key until the screen state is the one given (screens ignore keys while they slide in). */
	public static void pressUntil(int code, int state, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (getInt("GameScreen", "screenState") != state && System.currentTimeMillis() < end) {
			press(code);
		}
		// The one-second wait fails if the deadline passed before the state was reached.
		waitForState(state, 1);
	}

	/** Moves the menu cursor down to the item that runs the command given, and fires it. */
	public static void choose(int command) {
		// This makes at most 20 presses down. If the command is not on the menu, fire then runs
		// whatever item is under the cursor.
		for (int i = 0; i < 20 && ((int[]) get("GameScreen", "currentMenu"))[getInt("GameScreen", "cursorPos")] != command; i++) {
			press(-2);
		}
		press(-5);
	}

	/** Calls a static method of the game's, private ones too. */
	public static Object call(String type, String method, Class<?>[] types, Object... args) {
		try {
			java.lang.reflect.Method m = type(type).getDeclaredMethod(method, types);
			m.setAccessible(true);
			return m.invoke(null, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a static field of the game's. */
	public static void set(String type, String field, Object value) {
		try {
			type(type).getField(field).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * From a fresh start: the cheat (every free-play game unlocked), Free play, group g, game l
	 * (header kind 50 + 8g + l); once the level has loaded a key starts it. Returns on the play
	 * screen (screen state 4); Game.state then runs 5 (enter), 4 (intro), 1 (play), 2/3 (result).
	 */
	public static void freePlay(int group, int game) {
		toMainMenu();
		// Up to 3 tries, since a dropped key leaves the cheat off.
		for (int i = 0; i < 3 && !((Boolean) get("GameScreen", "cheatActivated")).booleanValue(); i++) {
			for (int key : new int[] { 35, 49, 51, 55, 57 }) {
				press(key);
			}
		}
		choose(3);
		waitForMenu(1);
		choose(17 + group);
		waitForMenu(2 + group);
		// a busy machine may drop a key: choose again while the game list still shows
		for (int i = 0; i < 3 && getInt("GameScreen", "screenState") == 8; i++) {
			// Games of group g are commands 22 + 8g + l.
			choose(22 + 8 * group + game);
			frames(10);
		}
		startLevel();
	}

	/** Waits until the menu screen shows menu row r (a slow machine may lag behind the keys). */
	public static void waitForMenu(int r) {
		for (int i = 0; i < 100 && (getInt("GameScreen", "screenState") != 8 || getInt("GameScreen", "screenVariant") != r); i++) {
			frames(1);
		}
	}

	/** Waits until the play screen (4) shows Game.state s (1 play, 2 passed, 3 failed). */
	public static void waitForRound(int s, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (getInt("GameScreen", "screenState") != 4 || getInt("Game", "state") != s) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + getInt("GameScreen", "screenState") + ", Game.state "
						+ getInt("Game", "state") + ", not " + s);
			}
			frames(1);
		}
	}

	/** The current mini-game's actor: "header" (its params drive the round), "body", or object i. */
	public static Object actor(String which, int i) {
		int layer = getInt("Game", "currentLayer");
		if (which.equals("header")) {
			return ((Object[]) get("Game", "layerHeaders"))[layer];
		}
		if (which.equals("body")) {
			return ((Object[]) get("Game", "layerBodies"))[layer];
		}
		return ((Object[][]) get("Game", "layerObjects"))[layer][i];
	}

	/** A field of a game object (an Actor's params, posX, action ...). */
	public static Object field(Object of, String name) {
		try {
			return of.getClass().getField(name).get(of);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int[] params(Object actor) {
		return (int[]) field(actor, "params");
	}

	/** Holds a key down (true) or lets it go (false) at once; the game sees it on its next frame. */
	public static void hold(int code, boolean down) {
		if (down) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		} else {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		}
	}

	private static int heldKey;

	/** Keeps just the key given held down (0: none), letting go of the one held before. */
	public static void holdOnly(int code) {
		// A key that is already held sends no new press, and switching keys releases the old one
		// first.
		if (code != heldKey) {
			if (heldKey != 0) {
				hold(heldKey, false);
			}
			if (code != 0) {
				hold(code, true);
			}
			heldKey = code;
		}
	}

	/** Holds left or right toward x target from x, none within tolerance of it. */
	public static void steer(int target, int x, int tolerance) {
		// Key -4 is held while the target is more than tolerance above x, and -3 while it is more
		// than tolerance below.
		holdOnly(target - x > tolerance ? -4 : target - x < -tolerance ? -3 : 0);
	}

	/** An int field of a game object (posX, posY, action ...). */
	public static int intField(Object of, String name) {
		return ((Integer) field(of, name)).intValue();
	}

	/**
	 * From a fresh start: a new career, the map, then challenge node n of /m91 (opened and the
	 * marker put on it when n is not the root; slot >= 0 picks its data slot, e.g. a daily, else
	 * the day's slot); fire through the info bar, the level loads, a key starts it. Returns on
	 * the play screen (4). Game.levelIndex is the node's place, Game.currentLayer the game.
	 */
	public static void challenge(int n, int slot) {
		newCareer();
		int[][] nodes = (int[][]) get("Game", "nodeTable");
		int[] player = (int[]) get("Game", "playerState");
		if (n != 0) {
			// The node is opened and the marker moved onto its coordinates, and resetTurn then
			// runs for the new position.
			nodes[n][4] = 1;
			player[2] = n;
			player[0] = nodes[n][1];
			player[1] = nodes[n][2];
			call("Game", "resetTurn", new Class<?>[0]);
		}
		if (slot >= 0) {
			player[15] = slot;
		}
		enterChallenge();
	}

	/** From a fresh start: a new career, past its loader to the map. */
	public static void newCareer() {
		toMainMenu();
		choose(2);
		for (int i = 0; i < 100 && getInt("GameScreen", "screenState") != 10; i++) {
			if (getInt("GameScreen", "screenState") == 2 && getInt("Game", "frameCounter") > 14) {
				press(-5);
			}
			frames(1);
		}
		waitForState(10, 10);
		frames(2);
	}

	/** On the map: fire through the info bar of the node under the marker; the level loads, a key starts it. */
	public static void enterChallenge() {
		// Up to 8 fires pass the info bar pages until the loader (95) shows.
		for (int i = 0; i < 8 && getInt("GameScreen", "screenState") != 95; i++) {
			press(-5);
		}
		startLevel();
	}

	/** The level loader (95): waits until every sprite is loaded, then a key starts play (4). */
	private static void startLevel() {
		waitForState(95, 10);
		long end = System.currentTimeMillis() + 30000L;
		// The wait ends when frameCounter passes 5 + slotCount or after 30 s, and the key is
		// pressed either way.
		while (getInt("Game", "frameCounter") <= 5 + getInt("Game", "slotCount") && System.currentTimeMillis() < end) {
			frames(1);
		}
		press(-5);
		waitForState(4, 30);
	}
}
