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
		if (MIDletBridge.getCurrentMIDlet() == null) {
			final InputMethod input = new J2SEInputMethod();
			EmulatorContext ctx = new EmulatorContext() {
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { requests.add(url); return false; }
			};
			Common common = new Common(ctx) {
				public boolean platformRequest(String url) { requests.add(url); return false; }
			};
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
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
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
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		frames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		frames(2);
	}

	/** Waits about n frames of the game loop (it repaints about 13 times a second). */
	public static void frames(int n) {
		try {
			Thread.sleep(80L * n);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the screen state is the one given, or fails after the seconds given. */
	public static void waitForState(int state, int seconds) {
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
		waitForState(state, 1);
	}

	/** Moves the menu cursor down to the item that runs the command given, and fires it. */
	public static void choose(int command) {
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
}
