/*
 * Wins the career's last main event by passing its seven games through Group0, presses fire until
 * screenState 15, then checks the ending's sprite bank and music and keys on to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning the last main event meets the career goals: the ending pages, then the links, then the map. */
public class EndingTest {
	@Test
	public void theLastMainEventWonShowsTheEndingThenTheMap() {
		Emulator.challenge(0, -1);
		int[][][] goals = (int[][][]) Emulator.get("Game", "nodeData");
		for (int place = 1; place < 4; place++) {
			// Sets goal flag [0][1] for places 1 to 3, so that winning this event meets the career
			// goals.
			goals[place][0][1] = 1;
		}
		for (int game = 0; game < 7; game++) {
			Emulator.waitForRound(1, 30);
			Group0.play(game, true);
		}
		for (int i = 0; i < 200 && Emulator.getInt("GameScreen", "screenState") != 15; i++) {
			int screen = Emulator.getInt("GameScreen", "screenState");
			// Fire is pressed on screen 2 only once frameCounter passes 14, and on screen 9 every
			// tenth frame.
			if (screen == 2 && Emulator.getInt("Game", "frameCounter") > 14 || screen == 9 && i % 10 == 9) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		Emulator.waitForState(15, 5);
		assertTrue(((Object[]) Emulator.get("Game", "spriteBanks"))[23] != null);
		Emulator.frames(5);
		Emulator.press(-5);
		assertEquals(1, Emulator.getInt("Game", "pendingMusic"));
		Emulator.pressUntil(-5, 13, 10);
		Emulator.pressUntil(-7, 10, 20);
	}
}
