/*
 * Follows a first start from the logo (state 2) to the language menu (state 8, variant 13), then
 * the sound question (dialog 56) and the title (state 14), ending at the main menu with sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsLogoLoaderLanguageMenuSoundQuestionTitleThenTheMainMenu() {
		Emulator.start();
		assertEquals("GameScreen", Emulator.current().getClass().getName());
		Emulator.waitForState(2, 20);
		Emulator.waitForState(8, 20);
		assertEquals(13, Emulator.getInt("GameScreen", "screenVariant"));
		Emulator.press(-5);
		Emulator.waitForState(11, 20);
		assertEquals(56, Emulator.getInt("GameScreen", "dialogCode"));
		// Up, then fire, answers the sound question.
		Emulator.press(-1);
		Emulator.press(-5);
		Emulator.waitForState(14, 20);
		// 48 + 5 is the character code of the digit 5, so a number key, not fire, is pressed until
		// the main menu appears.
		Emulator.pressUntil(48 + 5, 8, 20);
		assertEquals(15, Emulator.getInt("GameScreen", "screenVariant"));
		assertTrue(((Boolean) Emulator.get("Game", "soundEnabled")).booleanValue());
	}
}
