/*
 * Opens the more-games screen from the main menu and checks the address the game passes to
 * platformRequest for each page. It moves to the second page with right, then leaves with the
 * right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinksTest {
	/** Fires on the page shown and returns the address the game handed to platformRequest. */
	private static String open() {
		int before = Emulator.requests.size();
		for (int i = 0; i < 5 && Emulator.requests.size() == before; i++) {
			Emulator.press(-5);
		}
		return Emulator.requests.get(Emulator.requests.size() - 1);
	}

	@Test
	public void moreGamesPagesOpenTheDescriptorsAddresses() {
		Emulator.toMainMenu();
		Emulator.choose(6);
		Emulator.waitForState(13, 20);
		assertEquals("http://localhost/spbk", open());
		Emulator.press(-4);
		assertEquals(1, Emulator.getInt("GameScreen", "linkIndex"));
		assertEquals("http://localhost/rrra", open());
		Emulator.press(-7);
		Emulator.waitForState(8, 20);
		assertEquals(15, Emulator.getInt("GameScreen", "screenVariant"));
	}
}
