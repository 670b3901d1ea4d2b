import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinksTest {
	@Test
	public void moreGamesPagesOpenTheDescriptorsAddresses() {
		Emulator.toMainMenu();
		Emulator.choose(6);
		Emulator.waitForState(13, 20);
		Emulator.frames(5);
		Emulator.press(-5);
		assertEquals("http://localhost/spbk", Emulator.requests.get(Emulator.requests.size() - 1));
		Emulator.press(-4);
		assertEquals(1, Emulator.getInt("GameScreen", "linkIndex"));
		Emulator.press(-5);
		assertEquals("http://localhost/rrra", Emulator.requests.get(Emulator.requests.size() - 1));
		Emulator.press(-7);
		Emulator.waitForState(8, 20);
		assertEquals(15, Emulator.getInt("GameScreen", "screenVariant"));
	}
}
