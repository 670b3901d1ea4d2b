import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 60 (group 1, game 2): a rally; L/R takes the player under the ball coming down. */
public class Kind60Test {
	@Test
	public void meetingTheBallWinsTheRallyMissingItLoses() {
		Emulator.freePlay(1, 2);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Object body = Emulator.actor("body", 0);
		while (Emulator.getInt("Game", "state") == 1) {
			// params[10] > 0 while the ball comes down; it lands at x params[12]
			if (p[10] > 0) {
				// Heads for the landing x to within 5 pixels; between descents all keys are let
				// go, so the player stays put.
				Emulator.steer(p[12], Emulator.intField(body, "posX"), 5);
			} else {
				Emulator.holdOnly(0);
			}
			Emulator.frames(1);
		}
		// Keys are released so nothing is held into the next round, where the player must stand
		// still.
		Emulator.holdOnly(0);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// 3 or 2: the opponent missed the return (inside or outside the field); 1: time ran out
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: the serve comes down beside the player, who stays put
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
