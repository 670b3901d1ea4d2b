/*
 * Drives the game from a fresh start and checks that the chosen language takes hold in three
 * places: the language index on Game, the menu entry read back from the loaded text pack, and the
 * first byte of settings record 1. It then switches to another language through the options path
 * and starts the boot again. Resetting language to 0 first means the later checks can only pass if
 * the boot reads the value back from the saved record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
	/** The menu entry as the game loaded it from the language's text pack (slot 0). */
	private static String menuText(int id) throws Exception {
		Class<?>[] two = { int.class, int.class };
		int start = ((Integer) Emulator.call("GameScreen", "getTextEntry", two, 0, id)).intValue();
		int length = ((Integer) Emulator.call("GameScreen", "getTextSpan", new Class<?>[] { int.class, int.class, int.class }, 0, id, start)).intValue();
		return new String(((byte[][]) Emulator.get("GameScreen", "textData"))[0], start, length, "ISO-8859-1");
	}

	/**
	 * The language is the first byte of record 1.
	 */
	private static int savedLanguage() {
		return ((byte[]) Emulator.call("GameScreen", "readRecord", new Class<?>[] { int.class }, 1))[0];
	}

	@Test
	public void theChosenLanguageIsShownSavedAndRestoredAtTheNextStart() throws Exception {
		Emulator.start();
		Emulator.waitForState(8, 20);
		Emulator.choose(71);
		Emulator.waitForState(11, 20);
		assertEquals(1, Emulator.getInt("Game", "language"));
		assertEquals("Nouvelle carrière", menuText(2));
		assertEquals(1, savedLanguage());

		Emulator.choose(54);
		Emulator.waitForState(14, 20);
		Emulator.pressUntil(-5, 8, 20);
		Emulator.choose(4);
		Emulator.choose(69);
		Emulator.choose(72);
		Emulator.waitForState(8, 20);
		Emulator.frames(10);
		assertEquals(11, Emulator.getInt("GameScreen", "screenVariant"));
		assertEquals(3, Emulator.getInt("Game", "language"));
		assertEquals("Neue Karriere", menuText(2));
		assertEquals(3, savedLanguage());

		// a second start: the boot runs again and finds the settings record
		Emulator.set("Game", "language", 0);
		Emulator.set("GameScreen", "screenState", 0);
		Emulator.waitForState(2, 20);
		Emulator.waitForState(11, 20);
		assertEquals(56, Emulator.getInt("GameScreen", "dialogCode"));
		assertEquals(3, Emulator.getInt("Game", "language"));
		assertEquals("Neue Karriere", menuText(2));
	}
}
