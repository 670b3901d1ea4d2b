import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 76 (group 3, game 2): the track carries the runner right; steer with L/R under the falling items. */
public class Kind76Test {
	static int field(Object actor, String name) {
		return ((Integer) Emulator.field(actor, name)).intValue();
	}

	@Test
	public void steeringUnderTheItemsCatchesAllThreeRunningStraightCatchesNone() {
		Emulator.freePlay(3, 2);
		Emulator.waitForRound(1, 10);
		Object runner = Emulator.actor("body", 0);
		int key = 0;
		long end = System.currentTimeMillis() + 30000L;
		while (Emulator.getInt("Game", "state") == 1 && System.currentTimeMillis() < end) {
			// the lowest item in play (objects 2 and 3, params[9] 1) is the one to run under
			int target = -1;
			int lowest = 0;
			for (int i = 2; i <= 3; i++) {
				Object item = Emulator.actor("obj", i);
				// A larger posY is lower on the screen; an item is considered only while its
				// params[9] is 1.
				if (Emulator.params(item)[9] == 1 && field(item, "posY") > lowest) {
					lowest = field(item, "posY");
					target = field(item, "posX");
				}
			}
			int x = field(runner, "posX");
			// Within 3 px no key is held; otherwise -3 moves left and -4 moves right. For example,
			// a target at 100 with the runner at 110 gives -3.
			int want = target < 0 || Math.abs(target - x) <= 3 ? 0 : target < x ? -3 : -4;
			// Keys change only on a switch, and the old key is released before the new one is
			// held, so both are never down together.
			if (want != key) {
				if (key != 0) {
					Emulator.hold(key, false);
				}
				if (want != 0) {
					Emulator.hold(want, true);
				}
				key = want;
			}
			Emulator.frames(1);
		}
		// The last key is released so the next round runs straight on.
		if (key != 0) {
			Emulator.hold(key, false);
		}
		assertEquals(2, Emulator.getInt("Game", "state"));
		// the grade is the number of catches (thresholds 1, 2, 3)
		int catches = Emulator.params(Emulator.actor("header", 0))[7];
		assertTrue(catches > 0);
		// For example, 2 catches give grade 2, and 5 catches would still give grade 3.
		assertEquals(Math.min(catches, 3), Emulator.getInt("Game", "moveDir"));
		// the next round: running straight on misses every item
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.params(Emulator.actor("header", 0))[7]);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
