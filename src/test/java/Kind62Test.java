import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 62 (group 1, game 4): waves aimed at the player; the four arrows step out of their way. */
public class Kind62Test {
	/** The key that takes the player at x, y clear of the running wave, 0 once clear. */
	static int dodge(int[] p, int x, int y) {
		switch (p[6]) {
		case 0: // along the row params[11]
			// Example: a wave along row 100 with the player at y 120 is within 50, and 100 < 170,
			// so the player steps down (-2).
			return Math.abs(y - p[11]) >= 50 ? 0 : p[11] < 170 ? -2 : -1;
		case 1: // down the column params[11]
			return Math.abs(x - p[11]) >= 50 ? 0 : p[11] < 120 ? -4 : -3;
		case 2: { // along the line from (0, params[10]) to (240, params[11]): step across it
			double slope = (p[11] - p[10]) / 240.0;
			double lineY = p[10] + slope * x;
			// Perpendicular distance to the line: at slope 0.75, a vertical gap of 50 is 50 / 1.25
			// = 40, just clear.
			if (Math.abs(y - lineY) / Math.sqrt(1 + slope * slope) >= 40) {
				return 0;
			}
			// Shallow lines are left up or down, steep ones sideways; past the 250, 70, 200 or 40
			// limits the player crosses the line instead.
			if (Math.abs(slope) <= 1) {
				return y >= lineY ? (y < 250 ? -2 : -1) : (y > 70 ? -1 : -2);
			}
			// This is where the line meets the player's row, solved from y = params[10] + slope *
			// x.
			double lineX = (y - p[10]) / slope;
			return x >= lineX ? (x < 200 ? -4 : -3) : (x > 40 ? -3 : -4);
		}
		default: // between waves: back toward the middle, where the next one leaves most room
			return x < 110 ? -4 : x > 130 ? -3 : y < 160 ? -2 : y > 180 ? -1 : 0;
		}
	}

	@Test
	public void steppingOutOfEachWaveLastsTheTimeStandingStillIsHit() {
		Emulator.freePlay(1, 4);
		Emulator.waitForRound(1, 10);
		int[] p = Emulator.params(Emulator.actor("header", 0));
		Object body = Emulator.actor("body", 0);
		while (Emulator.getInt("Game", "state") == 1) {
			Emulator.holdOnly(dodge(p, Emulator.intField(body, "posX"), Emulator.intField(body, "posY")));
			Emulator.frames(1);
		}
		Emulator.holdOnly(0);
		assertEquals(2, Emulator.getInt("Game", "state"));
		// all params[0] waves run; the grade counts the pickups (none: 1)
		assertEquals(p[0] - 1, p[4]);
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the next round: the first wave runs into the player
		Emulator.waitForRound(1, 30);
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		assertEquals(0, p[4]);
	}
}
