import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 63 (group 1, game 5): a volley over the middle; L/R takes the player under the ball. */
public class Kind63Test {
	@Test
	public void meetingTheBallSendsItBackMissingItLetsItLand() {
		Emulator.freePlay(1, 5);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Object body = Emulator.actor("body", 0);
		Object opponent = Emulator.actor("obj", 0);
		boolean shot = false;
		boolean shotPlayedOut = false;
		while (Emulator.getInt("Game", "state") == 1) {
			// params[10] 1 while the ball flies at the player; its arc ends at params[5] + params[7]
			if (p[10] > 0) {
				Emulator.steer(p[5] + p[7], Emulator.intField(body, "posX"), 3);
			} else {
				Emulator.holdOnly(0);
			}
			// the opponent's shots (actions 5 and 6, two frames) play to their last frame
			for (long end = System.currentTimeMillis() + 80; System.currentTimeMillis() < end;) {
				boolean shooting = Emulator.intField(opponent, "action") >= 5;
				shot |= shooting;
				shotPlayedOut |= shooting && Emulator.intField(opponent, "frame2") == 1;
				Thread.yield();
			}
		}
		Emulator.holdOnly(0);
		// Either no shot was seen, or a seen shot reached frame2 1.
		assertEquals(shot, shotPlayedOut);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// the ball landed on the opponent's half (grade by the time left) or the time ran out (1)
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: the serve lands in front of the player, who stays put
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		// The serve landed at x 120 or more.
		assertTrue(Emulator.intField(Emulator.actor("obj", 1), "posX") >= 120);
	}
}
