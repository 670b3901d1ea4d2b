import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 70 (group 2, game 4), Keep It Up: as each ball drops near, alternate left and right to bat it. */
public class Kind70Test {
	/** Waits until the falling ball is near, then alternates left and right until that drop is over. */
	static void bat() {
		int[] p = Emulator.params(Emulator.actor("header", 0));
		int drops = p[13];
		Object player = Emulator.actor("body", 0);
		// params[14] picks which obj is the falling ball.
		Object ball = Emulator.actor("obj", p[14]);
		// the gap between the ball's bottom (20 high) and the player's top
		while ((Integer) Emulator.field(player, "posY") - (Integer) Emulator.field(ball, "posY") - 20 > 60) {
			Thread.yield();
		}
		// -7 - key swaps the keys: -7 - (-3) = -4 and -7 - (-4) = -3.
		for (int key = -3; p[13] == drops && Emulator.getInt("Game", "state") == 1; key = -7 - key) {
			Emulator.press(key);
		}
	}

	@Test
	public void battingBothBallsAsTheyComeNearPassesLettingOneDropFails() {
		Emulator.freePlay(2, 4);
		Emulator.waitForRound(1, 10);
		bat();
		bat();
		Emulator.waitForRound(2, 10);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 15);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
