import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 79 (group 3, game 5): walk to the flag while keeping the balance marker on the bar with L/R. */
public class Kind79Test {
	@Test
	public void pushingTheMarkerBackToTheMiddleReachesTheFlagLeavingItFalls() {
		Emulator.freePlay(3, 5);
		Emulator.waitForRound(1, 10);
		Object marker = Emulator.actor("obj", 1);
		int middle = ((Integer) Emulator.field(marker, "homeX")).intValue();
		int key = 0;
		long end = System.currentTimeMillis() + 30000L;
		while (Emulator.getInt("Game", "state") == 1 && System.currentTimeMillis() < end) {
			// Right of homeX holds -3 to push left; at or left of it holds -4 to push right. A key
			// is held on every pass.
			int want = ((Integer) Emulator.field(marker, "posX")).intValue() > middle ? -3 : -4;
			// On a change the old key is released before the new one is held.
			if (want != key) {
				if (key != 0) {
					Emulator.hold(key, false);
				}
				Emulator.hold(want, true);
				key = want;
			}
			Emulator.frames(1);
		}
		// Releases whichever key was held last.
		Emulator.hold(key, false);
		assertEquals(2, Emulator.getInt("Game", "state"));
		assertTrue(Emulator.getInt("Game", "moveDir") > 0);
		// the next round: untouched, the marker leans off the bar
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		// More than 60 px from homeX, on either side, counts as off the bar.
		assertTrue(Math.abs(((Integer) Emulator.field(marker, "posX")).intValue() - middle) > 60);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
