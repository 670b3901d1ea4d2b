import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 58 (group 1, game 0): a press as the projectile reaches the player returns it. */
public class Kind58Test {
	/** Plays the round: one press a flight, once the projectile is within 50 pixels of the player. */
	static void returnEachFlight() {
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Object body = Emulator.actor("body", 0);
		Object ball = Emulator.actor("obj", 2);
		while (Emulator.getInt("Game", "state") == 1) {
			// params[6] < 0 while it flies at the player; body.params[9] 0 until the swing
			if (p[6] < 0 && Emulator.intField(ball, "posX") - Emulator.intField(body, "posX") < 50
					&& Emulator.params(body)[9] == 0) {
				// Pressing only while params[9] is still 0 keeps it to one press a flight; each
				// loop then steps one frame.
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
	}

	@Test
	public void aPressAsTheProjectileArrivesReturnsItNoPressLetsItThrough() {
		Emulator.freePlay(1, 0);
		Emulator.waitForRound(1, 10);
		returnEachFlight();
		int[] p = Emulator.params(Emulator.actor("header", 0));
		assertEquals(2, Emulator.getInt("Game", "state"));
		// every round returned; the grade is the mean of the returns' scores (1 high .. 3 low)
		assertEquals(0, p[4]);
		// Integer mean: returns scoring 1, 2 and 3 give params[8] 6 over params[3] 3, grade 2.
		assertEquals(p[8] / p[3], Emulator.getInt("Game", "moveDir"));
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: without a press the projectile gets past the player
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		assertEquals(3, p[4]);
	}
}
