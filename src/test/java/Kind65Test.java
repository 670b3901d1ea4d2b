import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 65 (group 1, game 7): runners come along two lanes; any key switches the car's lane. */
public class Kind65Test {
	static int x(Object actor) {
		return Emulator.intField(actor, "posX");
	}

	static int y(Object actor) {
		return Emulator.intField(actor, "posY");
	}

	@Test
	public void switchingAheadOfEachRunnerGetsThroughStayingPutCrashes() {
		Emulator.freePlay(1, 7);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Object car = Emulator.actor("body", 0);
		Object[] runner = { Emulator.actor("obj", 1), Emulator.actor("obj", 2) };
		int upper = y(Emulator.actor("obj", 3));
		int lower = y(Emulator.actor("obj", 4));
		while (Emulator.getInt("Game", "state") == 1) {
			// Decides only while the car sits exactly on a lane's y, so no second press comes
			// mid-switch.
			if (y(car) == upper || y(car) == lower) {
				// runner 0 uses the upper lane at speed params[9], runner 1 the lower at params[10]
				int mine = y(car) == upper ? 0 : 1;
				int ahead = x(runner[mine]) - x(car);
				int other = x(runner[1 - mine]) - x(car);
				// Example: at speed 3 the runner in the car's lane triggers a switch from 30
				// pixels behind to 58 ahead; the other lane must be more than 10 behind, or beyond
				// 40 + 6 × its speed ahead.
				if (ahead > -30 && ahead < 40 + 6 * p[9 + mine]
						&& (other < -10 || other > 40 + 6 * p[10 - mine])) {
					Emulator.press(-5);
				}
			}
			Emulator.frames(1);
		}
		assertEquals(2, Emulator.getInt("Game", "state"));
		// every run passed; the grade is 1 plus the pickups
		assertEquals(0, p[11]);
		assertEquals(1 + p[12], Emulator.getInt("Game", "moveDir"));
		// the won round's outro drives the car off to the right
		int won = x(car);
		Emulator.frames(5);
		assertTrue(x(car) > won);
		// the next round: the car stays in its lane and a runner hits it
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		assertTrue(p[11] > 0);
		// free play's screen between rounds counts one won and one missed
		Emulator.waitForRound(1, 30);
		// One round was won and one missed.
		assertEquals(1, Emulator.getInt("Game", "hammers"));
		assertEquals(1, Emulator.getInt("Game", "pickups"));
	}
}
