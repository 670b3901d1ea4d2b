import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first start creates the GameScreen, which runs the game on its own thread.
 */
public class GloftFBPT extends MIDlet {
	/**
	 * The constructor sets this field.
	 */
	public static GloftFBPT midlet;
	private GameScreen screen;
	private boolean destroyed;

	public GloftFBPT() {
		midlet = this;
	}

	public void startApp() {
		// After a pause, startApp keeps the existing screen and refreshes it instead of building a
		// second one.
		if (screen == null) {
			screen = new GameScreen();
		} else {
			screen.refresh();
		}
	}

	public void pauseApp() {
		if (screen != null) {
			screen.suspend();
		}
	}

	/**
	 * GameScreen.run calls this on every pass once the exit is chosen; the MIDlet ends once.
	 */
	public void destroyApp(boolean unconditional) {
		// Repeated calls return here, so restoreState and notifyDestroyed run only once.
		if (destroyed) {
			return;
		}
		destroyed = true;
		GameScreen.restoreState();
		notifyDestroyed();
	}
}
