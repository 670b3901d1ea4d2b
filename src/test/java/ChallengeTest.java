import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A career challenge of place 0 from the map: the main event (node 0 of /m91) plays the games of
 * group 0 in turn, with lives (playerState[6]), the timer bar and the gauge; out of lives the
 * retry dialog (80) comes: no goes back to the map, yes plays it again. Passing all seven games
 * pays the gold medal's points, opens node 3 (it costs 300) and saves the progress.
 */
public class ChallengeTest {
	static int[] player() {
		return (int[]) Emulator.get("Game", "playerState");
	}

	/** Waits for the map after a challenge, past the loader's "press a key" and the medal screen. */
	static void toMap() {
		for (int i = 0; i < 150 && Emulator.getInt("GameScreen", "screenState") != 10; i++) {
			int screen = Emulator.getInt("GameScreen", "screenState");
			// The loader takes a key only after 14 frames. On the medal screen (9), fire is
			// pressed every tenth frame.
			if (screen == 2 && Emulator.getInt("Game", "frameCounter") > 14 || screen == 9 && i % 10 == 9) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		Emulator.waitForState(10, 10);
	}

	static void outOfLives() {
		Group0.play(0, false);
		Emulator.waitForState(11, 20);
		assertEquals(80, Emulator.getInt("GameScreen", "dialogCode"));
	}

	@Test
	public void livesRunOutIntoTheRetryDialogAndSevenWinsPayTheMedal() {
		Emulator.challenge(0, -1);
		assertEquals(0, Emulator.getInt("Game", "nodeIndex"));
		assertEquals(4, player()[6]);
		// on the last life, a fail ends it
		player()[6] = 1;
		outOfLives();
		Emulator.choose(55);
		toMap();
		// Giving up with "no" (55) leaves the medal at 0.
		assertEquals(0, ((int[][][]) Emulator.get("Game", "nodeData"))[0][0][1]);
		// again; yes replays it with all lives
		Emulator.enterChallenge();
		player()[6] = 1;
		outOfLives();
		Emulator.choose(54);
		// "Yes" (54) replays the challenge, and the lives are back to 4.
		Emulator.waitForRound(1, 30);
		assertEquals(4, player()[6]);
		for (int game = 0; game < 7; game++) {
			Emulator.waitForRound(1, 30);
			assertEquals(game, Emulator.getInt("Game", "currentLayer"));
			Group0.play(game, true);
			// Game.state 2 means the game was passed.
			assertEquals(2, Emulator.getInt("Game", "state"));
			Emulator.frames(1);
			if (game == 0) {
				assertEquals(20, ((Short) Emulator.get("Game", "gauge")).intValue());
			}
		}
		// the medal (the loader, then the medal screen, then the map)
		Emulator.waitForState(2, 20);
		assertEquals(4, player()[6]);
		assertEquals(3, ((int[][][]) Emulator.get("Game", "nodeData"))[0][0][1]);
		assertEquals(300, player()[7]);
		toMap();
		// the map plays the opening of the nodes the points reach, then gives the marker back
		for (int i = 0; i < 100 && player()[3] != 0; i++) {
			Emulator.frames(1);
		}
		assertEquals(3, ((int[][]) Emulator.get("Game", "nodeTable"))[0][4]);
		assertEquals(1, ((int[][]) Emulator.get("Game", "nodeTable"))[3][4]);
		byte[] saved = (byte[]) Emulator.call("GameScreen", "readRecord", new Class<?>[] { int.class }, 2);
		// playerState[7], the points, is the eighth little-endian int of the record
		assertEquals(300, saved[28] & 255 | (saved[29] & 255) << 8);
		assertTrue(((byte[][]) Emulator.get("Game", "unlocks"))[0][6] == 1);
	}
}
