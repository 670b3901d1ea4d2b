import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 71 (group 2, game 5), Lane Throw: throw (any key) when neither lane block is in the ball's way. */
public class Kind71Test {
	/** A lane block (40 wide, moving left by speed a tick) stays out of the ball's column (116-124) for ticks ticks. */
	static boolean clear(int object, int speed, int ticks) {
		int x = (Integer) Emulator.field(Emulator.actor("obj", object), "posX");
		// Clear means the block's right edge is already left of 116, or its left edge is still
		// right of 124 after moving. For example, x 200, speed 8 and 9 ticks give 200 - 72 = 128.
		return x + 40 < 116 || x - speed * ticks > 124;
	}

	/** Throws once the ball reaches the lower lane in 4 ticks and the upper in 6, with 3 to spare for the key. */
	static void throwThroughTheGap() {
		int[] p = Emulator.params(Emulator.actor("header", 0));
		// params[17] turns 1 when the ball leaves
		while (p[17] == 0 && Emulator.getInt("Game", "state") == 1) {
			// The lower block (obj 4) is checked 4 + 3 = 7 ticks ahead, and the upper block (obj
			// 5) 6 + 3 = 9 ticks ahead.
			if (clear(4, p[5], 7) && clear(5, p[6], 9)) {
				Emulator.press(-5);
			}
			Thread.yield();
		}
	}

	@Test
	public void aThrowThroughTheGapHitsTheTargetNoThrowFails() {
		Emulator.freePlay(2, 5);
		Emulator.waitForRound(1, 10);
		throwThroughTheGap();
		Emulator.waitForRound(2, 10);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 15);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
