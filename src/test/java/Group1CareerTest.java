import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Group 1 in a career: the main event of place 1 (node 3 of /m91) plays the games of /m4 record 1
 * in turn; a pass moves on to the next game, a fail costs a life and plays the game again.
 */
public class Group1CareerTest {
	static int kind() {
		return Emulator.intField(Emulator.actor("header", 0), "kind");
	}

	@Test
	public void theMainEventOfPlace1PlaysKind58ThenKind59ByKeys() {
		Emulator.challenge(3, -1);
		Emulator.waitForRound(1, 30);
		assertEquals(1, Emulator.getInt("Game", "levelIndex"));
		assertEquals(0, Emulator.getInt("Game", "mode"));
		assertEquals(58, kind());
		Kind58Test.returnEachFlight();
		assertEquals(2, Emulator.getInt("Game", "state"));
		// lives is read after the pass, so the check below counts only the life lost to the
		// dropped ball.
		int[] player = (int[]) Emulator.get("Game", "playerState");
		int lives = player[6];
		// the next game: kind 59 without keys drops the ball, and is played again
		Emulator.waitForRound(1, 30);
		assertEquals(59, kind());
		// With no keys the ball falls: state 3 and grade 0.
		Emulator.waitForRound(3, 20);
		assertEquals(0, Emulator.getInt("Game", "moveDir"));
		Emulator.waitForRound(1, 30);
		// A fail replays kind 59 rather than moving on.
		assertEquals(59, kind());
		assertEquals(lives - 1, player[6]);
	}
}
