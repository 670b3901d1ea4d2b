import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 77 (group 3, game 3): climb to the top; a rock blocks the way up and bars close on its row. */
public class Kind77Test {
	@Test
	public void steppingRoundTheRockReachesTheTopStayingBehindItIsCaughtByTheBars() {
		Emulator.freePlay(3, 3);
		Emulator.waitForRound(1, 10);
		// Holding right for the whole round steps round the rock and must reach the top within 20.
		Emulator.hold(-4, true);
		Emulator.waitForRound(2, 20);
		Emulator.hold(-4, false);
		// A posY of 48 or less counts as the top.
		assertTrue(((Integer) Emulator.field(Emulator.actor("body", 0), "posY")).intValue() <= 48);
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// the next round: no key, so the climber waits under the rock until its row's bars close
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		// params[12] at 1 shows that the bars caught the climber.
		assertEquals(1, Emulator.params(Emulator.actor("header", 0))[12]);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
