import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Plays a round of a group-0 mini-game (layer l of /m4 record 0, header kind 50 + l) by keys,
 * the right way (pass) or the wrong way (fail), from the start of play (Game.state 1) to its end
 * (Game.state 2 or 3). Used by the Kind50Test..Kind57Test classes and the career challenge test.
 */
public final class Group0 {
	/** Keys for up, right, down, left. */
	static final int[] ARROWS = { -1, -4, -2, -3 };

	static int get(Object actor, String field) {
		return ((Integer) Emulator.field(actor, field)).intValue();
	}

	static int[] header() {
		return Emulator.params(Emulator.actor("header", 0));
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static boolean playing() {
		return Emulator.getInt("GameScreen", "screenState") == 4 && Emulator.getInt("Game", "state") == 1;
	}

	/** Plays the round of game l to a pass (true) or a fail (false); returns once it has ended. */
	public static void play(int l, boolean pass) {
		Emulator.waitForRound(1, 30);
		switch (l) {
		case 0:
			// the wave's head params[4] reaches the marked column params[6]; a press before fails
			if (pass) {
				int[] p = header();
				// Polls every 5 ms of wall time rather than stepping frames; a fail skips the wait
				// and presses at once.
				while (p[4] < p[6] && playing()) {
					pause(5);
				}
			}
			Emulator.press(-5);
			break;
		case 1:
			// swat the runner as it comes by the player; a swing long before misses it
			if (pass) {
				Object runner = Emulator.actor("obj", 1);
				int player = get(Emulator.actor("body", 0), "posX");
				// Waits until the runner's x is within 40 pixels of the player's.
				while (get(runner, "posX") > player + 40 && playing()) {
					Emulator.frames(1);
				}
			}
			Emulator.press(-5);
			break;
		case 2: {
			// press while the carrier, in full view, holds the wanted item (params[12] = [13])
			int[] p = header();
			Object carrier = Emulator.actor("obj", 0);
			while (playing()) {
				int x = get(carrier, "posX");
				// A pass waits for a match and a fail for a mismatch, either way only while x is
				// within 0..150.
				if ((p[13] == p[12]) == pass && x >= 0 && x <= 150) {
					break;
				}
				Emulator.frames(1);
			}
			Emulator.press(-5);
			break;
		}
		case 3:
			// the left edge is clear of chasers and has the items; one stands above the start
			if (pass) {
				hold(-3);
			}
			break;
		case 4: {
			// answer the cue params[6]: left when it is params[7], else right
			int[] p = header();
			// Example: a pass with cue 3 and params[7] 3 presses left (-3); a fail flips the
			// comparison, so it presses right.
			Emulator.press((p[6] == p[7]) == pass ? -3 : -4);
			break;
		}
		case 5:
			// slide the piece from the shut column 0 into column 1, the short one
			if (pass) {
				Emulator.press(-4);
			}
			break;
		case 6:
			// walk the chaser onto the runner; standing off its paths runs out the time
			if (pass) {
				chase();
			}
			break;
		case 7:
			// strike the good items; a bad one ends the round at once
			strikeItems(pass ? 1 : 2);
			break;
		}
		// Waits up to 600 frames for play to end, so callers find state 2 or 3.
		for (int i = 0; i < 600 && playing(); i++) {
			Emulator.frames(1);
		}
	}

	/** Holds a key until the round ends. */
	static void hold(int key) {
		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		keys.keyPressed(key);
		for (int i = 0; i < 400 && playing(); i++) {
			Emulator.frames(1);
		}
		keys.keyReleased(key);
	}

	/** Game 6: holds the digit key (1-9 around 5) that walks the chaser toward the runner. */
	static void chase() {
		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Object runner = Emulator.actor("obj", 0);
		Object self = Emulator.actor("body", 0);
		int held = 0;
		for (int i = 0; i < 300 && playing(); i++) {
			// centres: the runner is 16 wide and high, the chaser 20
			int dx = get(runner, "posX") + 8 - get(self, "posX") - 10;
			int dy = get(runner, "posY") + 8 - get(self, "posY") - 10;
			int col = dx > 4 ? 2 : dx < -4 ? 0 : 1;
			int row = dy > 4 ? 2 : dy < -4 ? 0 : 1;
			// Example: dx 10 and dy -10 give row 0, col 2, key '3'; within 4 pixels on both axes
			// it is cell 4, key 0, so nothing is held.
			int key = row * 3 + col == 4 ? 0 : '1' + row * 3 + col;
			// The new key goes down before the old one is released.
			if (key != held) {
				if (key != 0) {
					keys.keyPressed(key);
				}
				if (held != 0) {
					keys.keyReleased(held);
				}
				held = key;
			}
			Emulator.frames(1);
		}
		if (held != 0) {
			keys.keyReleased(held);
		}
	}

	/** Game 7: strikes each item of the type given (1 good, 2 bad) while it has a while left to stay. */
	static void strikeItems(int type) {
		int[] table = Emulator.params(Emulator.actor("obj", 4));
		int[] hammer = Emulator.params(Emulator.actor("body", 0));
		while (playing()) {
			// Game.elapsedTime(): ms since play began
			int now = (int) (((Long) Emulator.get("Game", "startMillis")).longValue()
					- ((Long) Emulator.get("Game", "deadline")).longValue());
			for (int hole = 0; hole < 4; hole++) {
				// a row: type, shown since, lasts (ms); the hammer is ready at params[9] 2
				int row = 4 + 3 * hole;
				// Strikes only while more than 500 ms of the item's stay is left; the break keeps
				// it to one press a frame.
				if (table[row] == type && now - table[row + 1] < table[row + 2] - 500 && hammer[9] == 2) {
					Emulator.press(ARROWS[hole]);
					break;
				}
			}
			Emulator.frames(1);
		}
	}
}
