import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 59 (group 1, game 1): juggle a ball with L/R until the time is up. */
public class Kind59Test {
	@Test
	public void walkingUnderEachLandingKeepsTheBallUpNoKeysLetItDrop() {
		Emulator.freePlay(1, 1);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Object body = Emulator.actor("body", 0);
		// the ball's arc: cells 0 (step), 3 and 4 (ends) of row 0 of the kind 25 grid, from index 4
		int[] arc = Emulator.params(Emulator.actor("obj", 2));
		while (Emulator.getInt("Game", "state") == 1) {
			// The sign of the step arc[4] picks the end: positive lands at arc[8], otherwise at
			// arc[7]. Landing 150 is met at 156, landing 90 at 84.
			int landing = arc[4] > 0 ? arc[8] : arc[7];
			// meet it a little off centre, so the next arc heads back toward the middle
			Emulator.steer(landing + (landing > 120 ? 6 : -6), Emulator.intField(body, "posX"), 4);
			Emulator.frames(1);
		}
		Emulator.holdOnly(0);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// the grade is the mean score of the hits (3 centred .. 1 at the edge)
		assertEquals(p[3] / p[4], Emulator.getInt("Game", "moveDir"));
		// More than one hit shows the ball was kept up, and the integer mean must reach 1.
		assertTrue(p[4] > 1 && p[3] / p[4] >= 1);
		// the next round: standing still, the first hit sends the ball aside and it lands
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		// Only the first hit happened.
		assertEquals(1, p[4]);
	}
}
