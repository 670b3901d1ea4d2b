/*
 * Enters the free-play list of group 1, where the near miss #134 leaves the cheat off and #1379
 * turns it on; fire then opens the loader for game 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
	@Test
	public void hashOneThreeSevenNineUnlocksEveryFreePlayGame() {
		Emulator.toMainMenu();
		Emulator.choose(3);
		Emulator.choose(18);
		Emulator.choose(31);
		assertEquals(8, Emulator.getInt("GameScreen", "screenState"));
		assertEquals(3, Emulator.getInt("GameScreen", "screenVariant"));
		// The key codes are ASCII: 35 is #, and 49 to 57 are the digits.
		for (int key : new int[] { 35, 49, 51, 52 }) {
			Emulator.press(key);
		}
		assertFalse(((Boolean) Emulator.get("GameScreen", "cheatActivated")).booleanValue());
		for (int key : new int[] { 35, 49, 51, 55, 57 }) {
			Emulator.press(key);
		}
		assertTrue(((Boolean) Emulator.get("GameScreen", "cheatActivated")).booleanValue());
		Emulator.press(-5);
		Emulator.waitForState(95, 10);
		assertEquals(1, Emulator.getInt("Game", "currentLayer"));
	}
}
