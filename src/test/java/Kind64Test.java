import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 64 (group 1, game 6): mash fire, but not while the watcher looks. */
public class Kind64Test {
	@Test
	public void pressingOnlyUnwatchedFillsTheCountAPressWhileWatchedIsCaught() {
		Emulator.freePlay(1, 6);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Object watcher = Emulator.actor("obj", 0);
		while (Emulator.getInt("Game", "state") == 1) {
			// the watcher's action 0 is turned away; 3 turning round, 4 looking
			if (Emulator.intField(watcher, "action") == 0) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		assertEquals(2, Emulator.getInt("Game", "state"));
		// The count params[7] reaches the target params[0].
		assertEquals(p[0], p[7]);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: a press while the watcher looks ends it at once
		Emulator.waitForRound(1, 30);
		// Waits for the looking action 4, so the press below is the one that is caught.
		while (Emulator.intField(watcher, "action") != 4) {
			Emulator.frames(1);
		}
		Emulator.press(-5);
		Emulator.waitForRound(3, 5);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		// A caught press leaves the watcher in action 1.
		assertEquals(1, Emulator.intField(watcher, "action"));
	}
}
