import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 61 (group 1, game 3): mash fire to fill the meter before the time is up. */
public class Kind61Test {
	@Test
	public void mashingFireFillsTheMeterNoPressesRunOutOfTime() {
		Emulator.freePlay(1, 3);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		while (Emulator.getInt("Game", "state") == 1) {
			Emulator.press(-5);
		}
		assertEquals(2, Emulator.getInt("Game", "state"));
		// params[6] the meter, params[1] full; the grade is the time left (bands params[3], [4])
		assertEquals(p[1], p[6]);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: no presses, the time runs out
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		assertEquals(0, p[6]);
	}
}
