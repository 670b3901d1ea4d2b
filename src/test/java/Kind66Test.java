import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 66 (group 2, game 0), Crane Drop: fire sends the ball up from the swinging crane; hit each target once. */
public class Kind66Test {
	/** Fires as the crane passes under x (again if the key was missed), then waits until the ball is back on it. */
	static void shootAt(int x) {
		Object crane = Emulator.actor("body", 0);
		// Both loops also stop once the round state leaves 1, so a round that ends early cannot
		// keep this method waiting.
		int[] p = Emulator.params(Emulator.actor("header", 0));
		// params[9] is the ball: 0 on the crane, -1 going up, 1 coming down
		while (p[9] == 0 && Emulator.getInt("Game", "state") == 1) {
			// Anywhere within 8 px either side of x counts as under it, and the press is repeated
			// on every pass until the ball leaves the crane.
			if (Math.abs((Integer) Emulator.field(crane, "posX") - x) <= 8) {
				Emulator.press(-5);
			}
			Thread.yield();
		}
		while (p[9] != 0 && Emulator.getInt("Game", "state") == 1) {
			Emulator.frames(1);
		}
	}

	@Test
	public void hittingEachTargetOncePassesHittingOneTwiceFails() {
		Emulator.freePlay(2, 0);
		Emulator.waitForRound(1, 10);
		// One shot per x; the round passes only if the three shots hit different targets.
		shootAt(190);
		shootAt(120);
		shootAt(50);
		Emulator.waitForRound(2, 10);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: the same target twice ends it at once
		Emulator.waitForRound(1, 30);
		shootAt(120);
		// A second shot at 120 hits the same target again.
		shootAt(120);
		Emulator.waitForRound(3, 5);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
