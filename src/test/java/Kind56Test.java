import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 56 (group 0, game 6): chase the runner in eight directions before time runs out. The keys of a pass and a fail are in Group0. */
public class Kind56Test {
	@Test
	public void theRightKeysPassTheNextRoundPlayedWrongFails() {
		Emulator.freePlay(0, 6);
		Group0.play(6, true);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// Catching the runner passes, graded above 0.
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// free play goes on one step harder
		Group0.play(6, false);
		assertEquals(1, Emulator.getInt("Game", "stepCount"));
		// Standing still runs out the time: state 3, grade 0.
		assertEquals(3, Emulator.getInt("Game", "state"));
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
