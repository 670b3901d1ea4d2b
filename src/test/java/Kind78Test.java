import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 78 (group 3, game 4): drop the sliding block onto the stack three times. */
public class Kind78Test {
	/** How far the sliding block (object 0) is from the stack top (object 1). */
	static int offset() {
		return ((Integer) Emulator.field(Emulator.actor("obj", 0), "posX")).intValue()
				- ((Integer) Emulator.field(Emulator.actor("obj", 1), "posX")).intValue();
	}

	@Test
	public void dropsOverTheStackBuildItADropBesideItFails() {
		Emulator.freePlay(3, 4);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		long end = System.currentTimeMillis() + 30000L;
		while (Emulator.getInt("Game", "state") == 1 && System.currentTimeMillis() < end) {
			// params[7] is 0 while the block slides
			if (p[7] == 0 && Math.abs(offset()) <= 6) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		assertEquals(2, Emulator.getInt("Game", "state"));
		// Three drops over the stack bring params[6] to 3.
		assertEquals(3, p[6]);
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// the next round: a drop far from the stack misses it
		Emulator.waitForRound(1, 30);
		// Waits until the block is at least 70 px from the stack top, on either side, then drops
		// once.
		while (Math.abs(offset()) < 70) {
			Emulator.frames(1);
		}
		Emulator.press(-5);
		Emulator.waitForRound(3, 10);
		// A drop that misses leaves params[6] at 0.
		assertEquals(0, p[6]);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
