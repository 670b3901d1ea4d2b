import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 57 (group 0, game 7): hit the good items popping up in the four holes, not the bad ones. The keys of a pass and a fail are in Group0. */
public class Kind57Test {
	@Test
	public void theRightKeysPassTheNextRoundPlayedWrongFails() {
		Emulator.freePlay(0, 7);
		Group0.play(7, true);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// Striking only good items passes, with a grade above 0.
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// free play goes on one step harder
		Group0.play(7, false);
		assertEquals(1, Emulator.getInt("Game", "stepCount"));
		// Striking a bad item fails at once: state 3, grade 0.
		assertEquals(3, Emulator.getInt("Game", "state"));
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
