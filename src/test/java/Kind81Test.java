import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 81 (group 3, game 7): every press of fire climbs a share of the rope before the time runs out. */
public class Kind81Test {
	@Test
	public void enoughPressesReachTheTopNoneLetTheClimberFall() {
		Emulator.freePlay(3, 7);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		// params[1] presses are sent; afterwards params[4] must equal params[1].
		for (int i = 0; i < p[1]; i++) {
			Emulator.press(-5);
		}
		Emulator.waitForRound(2, 10);
		assertEquals(p[1], p[4]);
		// The climber's posY must end equal to obj 2's posY.
		assertEquals(Emulator.field(Emulator.actor("obj", 2), "posY"), Emulator.field(Emulator.actor("obj", 0), "posY"));
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// the next round: no press until the time runs out, and the climber falls
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, p[4]);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
