import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 51 (group 0, game 1): a runner crosses the lane; swat it as it passes the player. The keys of a pass and a fail are in Group0. */
public class Kind51Test {
	@Test
	public void theRightKeysPassTheNextRoundPlayedWrongFails() {
		Emulator.freePlay(0, 1);
		Group0.play(1, true);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// The pass gives state 2 and a grade above 0.
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// free play goes on one step harder
		Group0.play(1, false);
		assertEquals(1, Emulator.getInt("Game", "stepCount"));
		// Swinging too early fails the round, leaving state 3 and grade 0.
		assertEquals(3, Emulator.getInt("Game", "state"));
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
