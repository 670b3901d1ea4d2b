import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 61 (group 1, game 3): mash fire to fill the meter before the time is up. */
public class Kind61Test {
	/** The colour shown at the centre of an actor's box (params[5..8]: x, y, width, height from its position). */
	static int centre(Object actor) {
		int[] box = Emulator.params(actor);
		int[] rgb = new int[1];
		// Example: posX 20, box[5] 4 and width box[7] 30 give x 39; y comes the same way from
		// posY, box[6] and box[8].
		Emulator.display.getDisplayImage().getRGB(rgb, 0, 1, Emulator.intField(actor, "posX") + box[5] + box[7] / 2,
				Emulator.intField(actor, "posY") + box[6] + box[8] / 2, 1, 1);
		// The mask drops the alpha byte, so the value compares with plain 0xFFFFFF.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void mashingFireFillsTheMeterNoPressesRunOutOfTime() {
		Emulator.freePlay(1, 3);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		// the meter reveals the picture (actor 0) over a white field: none of it shows while empty
		Object picture = Emulator.actor("obj", 0);
		assertEquals(0xFFFFFF, centre(picture));
		while (Emulator.getInt("Game", "state") == 1) {
			Emulator.press(-5);
		}
		assertEquals(2, Emulator.getInt("Game", "state"));
		// params[6] the meter, params[1] full; the grade is the time left (bands params[3], [4])
		assertEquals(p[1], p[6]);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: no presses, the time runs out
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		// With no presses the meter never left 0.
		assertEquals(0, p[6]);
	}
}
