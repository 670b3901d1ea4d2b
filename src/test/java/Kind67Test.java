import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Kind 67 (group 2, game 1), Brake Line: the car rolls right; hold a key to stop it just before the line. */
public class Kind67Test {
	/** Holds a key from the moment the car reaches x until the round ends. */
	static void brakeFrom(int x) {
		Object car = Emulator.actor("body", 0);
		while ((Integer) Emulator.field(car, "posX") < x) {
			Thread.yield();
		}
		// The key stays down for the rest of the round and comes up only once the state leaves 1,
		// so the next round starts with it released.
		Emulator.hold(-5, true);
		while (Emulator.getInt("Game", "state") == 1) {
			Emulator.frames(1);
		}
		Emulator.hold(-5, false);
	}

	@Test
	public void brakingLateStopsInTheZoneAndPassesBrakingAtOnceStopsShortAndFails() {
		Emulator.freePlay(2, 1);
		Emulator.waitForRound(1, 10);
		// Braking from 110 lets the car roll far enough to stop inside the zone.
		brakeFrom(110);
		assertEquals(2, Emulator.getInt("Game", "state"));
		assertTrue(Emulator.getInt("Game", "moveDir") >= 1);
		// the car stopped between the zone's start (params[8] - params[0]) and the line (params[8])
		int[] p = Emulator.params(Emulator.actor("header", 0));
		int x = (Integer) Emulator.field(Emulator.actor("body", 0), "posX");
		// For example, with a line at 200 and params[0] 30, the car must stop between 171 and 199.
		assertTrue(x < p[8] && x > p[8] - p[0]);
		Emulator.waitForRound(1, 30);
		// With x 0 the wait ends at once, so the car brakes from its start and stops short.
		brakeFrom(0);
		assertEquals(3, Emulator.getInt("Game", "state"));
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
	}
}
