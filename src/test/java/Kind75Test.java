import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Kind 75 (group 3, game 1): hold fire on the treat in three rounds, but not while the watcher looks. */
public class Kind75Test {
	@Test
	public void holdingExceptWhileWatchedTakesAllThreeHoldingOnIsCaught() {
		Emulator.freePlay(3, 1);
		Emulator.waitForRound(1, 10);
		Object watcher = Emulator.actor("obj", 0);
		// the watcher looks while its action is baseAction + 1
		boolean held = false;
		long end = System.currentTimeMillis() + 40000L;
		while (Emulator.getInt("Game", "state") == 1 && System.currentTimeMillis() < end) {
			boolean looks = ((Integer) Emulator.field(watcher, "action")).intValue()
					== ((Integer) Emulator.field(watcher, "baseAction")).intValue() + 1;
			// The key is flipped only when it disagrees with the watcher: held while the watcher
			// looks, or up while it does not.
			if (held == looks) {
				held = !looks;
				Emulator.hold(-5, held);
			}
			Emulator.frames(1);
		}
		// Released even if the time cap ended the loop, so the next round starts with the key up.
		Emulator.hold(-5, false);
		assertEquals(2, Emulator.getInt("Game", "state"));
		assertEquals(3, Emulator.getInt("Game", "moveDir"));
		// the next round: holding on while the watcher looks is caught
		Emulator.waitForRound(1, 30);
		// A key held from the start is still down whenever the watcher looks.
		Emulator.hold(-5, true);
		Emulator.waitForRound(3, 30);
		Emulator.hold(-5, false);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
