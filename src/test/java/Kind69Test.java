import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 69 (group 2, game 3), Stone Hop: hop from stone to stone up to the goal. */
public class Kind69Test {
	/** Presses a direction until the hop starts (params[4] its direction), then waits until it has landed. */
	static void hop(int key) {
		int[] p = Emulator.params(Emulator.actor("header", 0));
		while (p[4] == 0 && Emulator.getInt("Game", "state") == 1) {
			// The press is repeated until params[4] turns nonzero, so a press the game ignores is
			// tried again.
			Emulator.press(key);
		}
		while (p[4] != 0 && Emulator.getInt("Game", "state") == 1) {
			Emulator.frames(1);
		}
	}

	@Test
	public void hoppingUpThreeStonesReachesTheGoalAHopWithNoStoneFails() {
		Emulator.freePlay(2, 3);
		Emulator.waitForRound(1, 10);
		// Key -1 hops up; three hops up reach the goal.
		hop(-1);
		hop(-1);
		hop(-1);
		Emulator.waitForRound(2, 10);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: there is no stone right of the first one, so the hopper flies off
		Emulator.waitForRound(1, 30);
		// Key -4 hops right, where there is no stone.
		hop(-4);
		Emulator.waitForRound(3, 5);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
