import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 80 (group 3, game 6): move under the sliding peg with L/R and throw three rings with fire. */
public class Kind80Test {
	static int x(Object actor) {
		return ((Integer) Emulator.field(actor, "posX")).intValue();
	}

	@Test
	public void ringsThrownUnderThePegAllScoreRingsThrownFromAfarMiss() {
		Emulator.freePlay(3, 6);
		Emulator.waitForRound(1, 10);
		Object thrower = Emulator.actor("body", 0);
		Object peg = Emulator.actor("obj", 1);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		int key = 0;
		long end = System.currentTimeMillis() + 30000L;
		while (Emulator.getInt("Game", "state") == 1 && System.currentTimeMillis() < end) {
			int d = x(peg) - x(thrower);
			// A negative d means the peg is to the left, so -3; otherwise -4. Within 3 px the
			// thrower stops.
			int want = Math.abs(d) <= 3 ? 0 : d < 0 ? -3 : -4;
			if (want != key) {
				if (key != 0) {
					Emulator.hold(key, false);
				}
				if (want != 0) {
					Emulator.hold(want, true);
				}
				key = want;
			}
			// params[7] is 0 while the ring is in hand
			if (key == 0 && p[7] == 0) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		if (key != 0) {
			Emulator.hold(key, false);
		}
		assertEquals(2, Emulator.getInt("Game", "state"));
		// the grade is the number of ringers
		assertTrue(p[6] > 0);
		// The grade equals the ringer count, with no cap.
		assertEquals(p[6], Emulator.getInt("Game", "moveDir"));
		// the next round: three rings thrown from the start, far from the peg
		Emulator.waitForRound(1, 30);
		// The thrower never moves; each of the three throws waits for a ring back in hand, so no
		// press is lost while a ring is in flight.
		for (int i = 0; i < 3; i++) {
			while (p[7] != 0) {
				Emulator.frames(1);
			}
			Emulator.press(-5);
		}
		Emulator.waitForRound(3, 10);
		assertEquals(0, p[6]);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
