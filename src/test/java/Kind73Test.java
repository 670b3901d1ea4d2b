import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 73 (group 2, game 7), Quick Draw: draw (any key) just as the signal is about to close. */
public class Kind73Test {
	/** Presses once the signal (object 2) has counted to tick, until the gunslinger draws (action 3). */
	static void drawAt(int tick) {
		Object gunslinger = Emulator.actor("body", 0);
		Object signal = Emulator.actor("obj", 2);
		while ((Integer) Emulator.field(gunslinger, "action") != 3 && Emulator.getInt("Game", "state") == 1) {
			// The press repeats until the action turns 3, so a press the game ignores is tried
			// again.
			if ((Integer) Emulator.field(signal, "frame2") >= tick) {
				Emulator.press(-5);
			}
			Thread.yield();
		}
	}

	@Test
	public void drawingAsTheSignalClosesPassesDrawingAtTheStartFails() {
		Emulator.freePlay(2, 7);
		Emulator.waitForRound(1, 10);
		// the signal counts down 30 ticks; the window is its last params[3]
		drawAt(30 - Emulator.params(Emulator.actor("header", 0))[3] - 2);
		Emulator.waitForRound(2, 10);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: drawing at once, the draw is over long before the window opens
		Emulator.waitForRound(1, 30);
		// At tick 0 the press goes out at once.
		drawAt(0);
		Emulator.waitForRound(3, 10);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
