import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 54 (group 0, game 4): after the lamps, answer the cue with left or right. The keys of a pass and a fail are in Group0. */
public class Kind54Test {
	@Test
	public void theRightKeysPassTheNextRoundPlayedWrongFails() {
		Emulator.freePlay(0, 4);
		Group0.play(4, true);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// The right arrow passes, graded above 0.
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// free play goes on one step harder
		Group0.play(4, false);
		assertEquals(1, Emulator.getInt("Game", "stepCount"));
		// The wrong arrow gives state 3 and grade 0.
		assertEquals(3, Emulator.getInt("Game", "state"));
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
