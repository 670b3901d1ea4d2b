import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Kind 74 (group 3, game 0): push a falling object back up; the last strong push sends it off the top. */
public class Kind74Test {
	static int y(Object actor) {
		return ((Integer) Emulator.field(actor, "posY")).intValue();
	}

	@Test
	public void pressesInTheLowZonePushTheObjectOffTheTopNoPressLetsItFall() {
		Emulator.freePlay(3, 0);
		Emulator.waitForRound(1, 10);
		Object strongLine = Emulator.actor("obj", 0);
		Object object = Emulator.actor("obj", 2);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		// a press while the object falls (params[4] 0) with its bottom below the strong line
		long end = System.currentTimeMillis() + 30000L;
		while (Emulator.getInt("Game", "state") == 1 && System.currentTimeMillis() < end) {
			// Screen y grows downward, so >= means the bottom is at or below the line.
			if (p[4] == 0 && y(object) + Emulator.params(object)[8] >= y(strongLine)) {
				Emulator.press(-5);
			}
			// One frame per pass sends at most one press per frame.
			Emulator.frames(1);
		}
		assertEquals(2, Emulator.getInt("Game", "state"));
		// A pass needs params[3] to have reached params[2], along with the top grade of 3.
		assertEquals(p[2], p[3]);
		assertEquals(3, Emulator.getInt("Game", "moveDir"));
		// the next round: without a press the object reaches the bottom
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
