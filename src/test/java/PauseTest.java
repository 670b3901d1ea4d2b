import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The pause menu: the left soft key in play opens it (row 10 in free play, row 6 in a career
 * challenge); hiding the game (the phone pausing the MIDlet) freezes it and showing it again
 * brings the pause menu. Resume, sound, help, exit (dialog 57), main menu (dialog 58), give up
 * (dialog 66).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	static long deadline() {
		return ((Long) Emulator.get("Game", "deadline")).longValue();
	}

	static void assertMenu(int row) {
		assertEquals(7, Emulator.getInt("GameScreen", "screenState"));
		assertEquals(row, Emulator.getInt("GameScreen", "screenVariant"));
	}

	@Test
	public void test1FreePlayPausesResumesAndQuitsToTheMainMenu() throws Exception {
		Emulator.freePlay(0, 0);
		Emulator.waitForRound(1, 10);
		Emulator.press(-6);
		assertMenu(10);
		// Taken while the menu is open: the deadline must be unchanged after the menu's own
		// actions, because time stands still while paused.
		long frozen = deadline();
		Emulator.choose(67);
		assertEquals(false, Emulator.get("Game", "soundEnabled"));
		Emulator.choose(68);
		assertEquals(true, Emulator.get("Game", "soundEnabled"));
		Emulator.choose(5);
		assertMenu(7);
		Emulator.press(-7);
		assertMenu(10);
		Emulator.choose(8);
		assertEquals(57, Emulator.getInt("GameScreen", "dialogCode"));
		// Declining the exit dialog must leave the pause menu open.
		Emulator.choose(55);
		assertMenu(10);
		assertEquals(frozen, deadline());
		// 14 resumes play at screenState 4 and round state 1; after 3 frames the deadline has
		// moved on.
		Emulator.choose(14);
		assertEquals(4, Emulator.getInt("GameScreen", "screenState"));
		assertEquals(1, Emulator.getInt("Game", "state"));
		Emulator.frames(3);
		assertTrue(deadline() < frozen);
		// the phone hides the game: it stands still, and comes back paused
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(true, Emulator.get("GameScreen", "hidden"));
		frozen = deadline();
		Emulator.frames(5);
		// No time passes while the game is hidden.
		assertEquals(frozen, deadline());
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.frames(3);
		assertEquals(false, Emulator.get("GameScreen", "hidden"));
		// Showing the game again opens the pause menu, not play.
		assertMenu(10);
		// 65 asks for the main menu with dialog 58; 55 declines and 54 accepts.
		Emulator.choose(65);
		assertEquals(58, Emulator.getInt("GameScreen", "dialogCode"));
		Emulator.choose(55);
		assertMenu(10);
		Emulator.choose(65);
		Emulator.choose(54);
		Emulator.waitForState(8, 20);
		Emulator.waitForMenu(15);
		// Leaving for the main menu clears layerHeaders.
		assertEquals(null, Emulator.get("Game", "layerHeaders"));
	}

	@Test
	public void test2GivingUpAChallengeGoesBackToTheMap() {
		// Starts from the main menu that test1 leaves. Fire is pressed on screenState 2 once
		// frameCounter passes 14, for at most 100 frames, until screenState 10.
		Emulator.choose(2);
		for (int i = 0; i < 100 && Emulator.getInt("GameScreen", "screenState") != 10; i++) {
			if (Emulator.getInt("GameScreen", "screenState") == 2 && Emulator.getInt("Game", "frameCounter") > 14) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		Emulator.enterChallenge();
		Emulator.waitForRound(1, 10);
		Emulator.press(-6);
		assertMenu(6);
		Emulator.choose(15);
		assertEquals(66, Emulator.getInt("GameScreen", "dialogCode"));
		Emulator.choose(55);
		assertMenu(6);
		Emulator.choose(15);
		Emulator.choose(54);
		for (int i = 0; i < 100 && Emulator.getInt("GameScreen", "screenState") != 10; i++) {
			if (Emulator.getInt("GameScreen", "screenState") == 2 && Emulator.getInt("Game", "frameCounter") > 14) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		// Waits in case either 100-frame loop ended before screenState 10.
		Emulator.waitForState(10, 5);
		// no medal, and the day is spent
		assertEquals(0, ((int[][][]) Emulator.get("Game", "nodeData"))[0][0][1]);
		assertEquals(2, ((int[]) Emulator.get("Game", "playerState"))[8]);
	}
}
