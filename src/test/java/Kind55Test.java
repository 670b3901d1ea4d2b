import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 55 (group 0, game 5): slide the piece into the column with the fewest tiles above it. The keys of a pass and a fail are in Group0. */
public class Kind55Test {
	@Test
	public void theRightKeysPassTheNextRoundPlayedWrongFails() {
		Emulator.freePlay(0, 5);
		Group0.play(5, true);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// Sliding into column 1 passes, with a grade above 0.
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// the next round starts with nothing falling in any column (params[8] -1)
		Emulator.waitForRound(1, 30);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		for (int column = 0; column < p[0]; column++) {
			// Each column is actor obj 5 + 3 * params[12] + column; with params[12] 1, column 2 is
			// obj 10.
			assertEquals(-1, Emulator.params(Emulator.actor("obj", 5 + 3 * p[12] + column))[8]);
		}
		// free play goes on one step harder
		Group0.play(5, false);
		assertEquals(1, Emulator.getInt("Game", "stepCount"));
		// No slide fails, state 3, grade 0.
		assertEquals(3, Emulator.getInt("Game", "state"));
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
