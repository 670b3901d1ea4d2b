/*
 * Walks the main menu's options, help, about and exit entries. Each test starts from the main menu
 * (variant 15) that the previous test left behind, and the last test ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The order is needed because b_, c_ and d_ do not navigate to the main menu; they rely on a_ and
 * the tests before them having returned there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@Test
	public void a_optionsTurnSoundOffAndOn() {
		Emulator.toMainMenu();
		Emulator.choose(4);
		assertEquals(11, Emulator.getInt("GameScreen", "screenVariant"));
		Emulator.choose(67);
		Emulator.frames(10);
		assertFalse(((Boolean) Emulator.get("Game", "soundEnabled")).booleanValue());
		// Turning sound off also leaves no player object, and turning it back on restarts track 4.
		assertEquals(null, Emulator.get("Game", "player"));
		Emulator.choose(68);
		assertTrue(((Boolean) Emulator.get("Game", "soundEnabled")).booleanValue());
		assertEquals(4, Emulator.getInt("Game", "playingTrack"));
		Emulator.press(-7);
		assertEquals(15, Emulator.getInt("GameScreen", "screenVariant"));
	}

	@Test
	public void b_helpPagesOnTheLeftSoftKeyAndBackOnTheRight() {
		Emulator.choose(5);
		assertEquals(7, Emulator.getInt("GameScreen", "screenVariant"));
		Emulator.frames(10);
		Emulator.press(-6);
		// The left soft key turns the help page, which moves menuCounter from 0 to 1.
		assertEquals(1, Emulator.getInt("GameScreen", "menuCounter"));
		Emulator.press(-7);
		assertEquals(15, Emulator.getInt("GameScreen", "screenVariant"));
	}

	@Test
	public void c_aboutShowsTheVersionFromTheDescriptor() {
		Emulator.choose(7);
		assertEquals(8, Emulator.getInt("GameScreen", "screenVariant"));
		// The three digits come from the descriptor's version, one per array slot, and are
		// expected to read 1, 0, 3.
		int[] digits = (int[]) Emulator.get("GameScreen", "versionDigits");
		assertEquals(1, digits[0]);
		assertEquals(0, digits[1]);
		assertEquals(3, digits[2]);
		Emulator.press(-7);
		assertEquals(15, Emulator.getInt("GameScreen", "screenVariant"));
	}

	@Test
	public void d_exitAsksFirstThenEndsTheMidlet() throws Exception {
		Emulator.choose(8);
		Emulator.waitForState(11, 5);
		// Dialog 57 is the exit question. Choice 55 declines it and returns to the menu (state 8);
		// asking again and choosing 54 confirms and reaches state 5.
		assertEquals(57, Emulator.getInt("GameScreen", "dialogCode"));
		Emulator.choose(55);
		Emulator.waitForState(8, 5);
		Emulator.choose(8);
		Emulator.waitForState(11, 5);
		Emulator.choose(54);
		Emulator.waitForState(5, 5);
		// destroyed is read by reflection on the midlet instance, after making the declared field
		// accessible.
		java.lang.reflect.Field destroyed = Emulator.type("GloftFBPT").getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(Emulator.get("GloftFBPT", "midlet")));
	}
}
