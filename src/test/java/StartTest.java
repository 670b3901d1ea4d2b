import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletShowsTheGameScreenAndItsLoopRuns() {
		GloftFBPT midlet = Emulator.start();
		assertSame(midlet, GloftFBPT.midlet);
		assertTrue(Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
		long before = GameScreen.frameStart;
		Emulator.frames(10);
		assertTrue(GameScreen.frameStart > before);
	}
}
