import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 68 (group 2, game 2), Power Throw: hold right to power the throw into the goal, left of the keeper. */
public class Kind68Test {
	/** Holds right until the power (params[7], 3 more a tick) reaches 20: about seven ticks. */
	static void powerThrow() {
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Emulator.hold(-4, true);
		// The power goes 0, 3, 6 … 21, so it passes 20 after seven ticks.
		while (p[7] < 20) {
			Thread.yield();
		}
		// Releasing here keeps the power near 20, and the next round starts with the key up.
		Emulator.hold(-4, false);
	}

	@Test
	public void aThrowPoweredForAboutSevenTicksScoresWithoutPowerItMisses() {
		Emulator.freePlay(2, 2);
		Emulator.waitForRound(1, 10);
		powerThrow();
		Emulator.waitForRound(2, 10);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: with no power the ball curls off to the left
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 10);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
