import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Group 1 in a career: the main event of place 1 (node 3 of /m91) plays its games in turn from
 * /m4 record 1; a pass moves on to the next game, a fail costs a life and plays it again.
 */
public class Group1CareerTest {
	static int header() {
		return Emulator.intField(Emulator.actor("header", 0), "kind");
	}

	@Test
	public void theMainEventOfPlace1PlaysKind58ThenKind59ByKeys() {
		Emulator.toMainMenu();
		Emulator.choose(2);
		for (int i = 0; i < 100 && Emulator.getInt("GameScreen", "screenState") != 10; i++) {
			if (Emulator.getInt("GameScreen", "screenState") == 2 && Emulator.getInt("Game", "frameCounter") > 14) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		Emulator.waitForState(10, 10);
		// node 3 opens once a career has its points; up from node 0 is its main event
		((int[][]) Emulator.get("Game", "nodeTable"))[3][4] = 1;
		Emulator.press(48 + 2);
		int[] player = (int[]) Emulator.get("Game", "playerState");
		for (int i = 0; i < 60 && player[2] != 3; i++) {
			Emulator.frames(1);
		}
		// the info bar, its second page, then the start
		for (int i = 0; i < 5 && Emulator.getInt("GameScreen", "screenState") != 95; i++) {
			Emulator.press(-5);
		}
		Emulator.waitForState(95, 10);
		while (Emulator.getInt("Game", "frameCounter") <= 5 + Emulator.getInt("Game", "slotCount")) {
			Emulator.frames(1);
		}
		Emulator.press(-5);
		Emulator.waitForRound(1, 30);
		assertEquals(1, Emulator.getInt("Game", "levelIndex"));
		assertEquals(0, Emulator.getInt("Game", "mode"));
		assertEquals(58, header());
		Kind58Test.returnEachFlight();
		assertEquals(2, Emulator.getInt("Game", "state"));
		int lives = player[6];
		// the next game: kind 59 without keys drops the ball, and is played again
		Emulator.waitForRound(1, 30);
		assertEquals(59, header());
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		Emulator.waitForRound(1, 30);
		assertEquals(59, header());
		assertEquals(lives - 1, player[6]);
	}
}
