import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 72 (group 2, game 6), Jump and Time: jump the runners, then hit the falling ball in the zone. */
public class Kind72Test {
	static int get(int object, String field) {
		return (Integer) Emulator.field(Emulator.actor("obj", object), field);
	}

	/** Jumps each runner as it comes near, until the runner looks up; then hits the ball as it falls into the zone. */
	static void play() {
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Object runner = Emulator.actor("body", 0);
		// runners 3 (from the left) and 4 (from the right) cross until the runner looks up (params[9] -1)
		while (p[9] == 0 && Emulator.getInt("Game", "state") == 1) {
			// Runner 3 counts as near between x 65 and 85, and runner 4 between 155 and 175.
			// Action -1 leaves a runner out.
			boolean near = get(3, "action") != -1 && get(3, "posX") >= 65 && get(3, "posX") <= 85
					|| get(4, "action") != -1 && get(4, "posX") >= 155 && get(4, "posX") <= 175;
			// Presses are sent only while the runner's action is 4, never in any other action.
			if (near && (Integer) Emulator.field(runner, "action") == 4) {
				Emulator.press(-5);
			}
			Thread.yield();
		}
		// the ball flies up, waits for the "ready" panel, then falls (params[9] 1); the best zone starts at y 178
		while (p[8] == 0 && Emulator.getInt("Game", "state") == 1) {
			// Pressing from y 174 gives 4 px ahead of the zone at 178 for the key to take effect.
			if (p[9] == 1 && get(5, "posY") >= 174) {
				Emulator.press(-5);
			}
			Thread.yield();
		}
	}

	@Test
	public void jumpingTheRunnersThenHittingTheBallInTheZonePassesDoingNothingFails() {
		Emulator.freePlay(2, 6);
		Emulator.waitForRound(1, 10);
		play();
		Emulator.waitForRound(2, 10);
		// This game needs a grade of 2 or more, not just 1.
		assertTrue(Emulator.getInt("Game", "moveDir") >= 2);
		// the next round: a runner knocks the runner over, or the ball lands
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 30);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
