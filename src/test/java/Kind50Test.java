import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 50 (group 0, game 0): a wave runs along the columns; press as it reaches the marked one. The keys of a pass and a fail are in Group0. */
public class Kind50Test {
	@Test
	public void theRightKeysPassTheNextRoundPlayedWrongFails() {
		Emulator.freePlay(0, 0);
		Group0.play(0, true);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// A pass ends in state 2 with a grade above 0.
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// free play goes on one step harder
		Group0.play(0, false);
		assertEquals(1, Emulator.getInt("Game", "stepCount"));
		// After the wrong press the round fails: state 3, grade 0.
		assertEquals(3, Emulator.getInt("Game", "state"));
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
