import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletShowsTheGameScreenAndItsLoopRuns() {
		Emulator.start();
		assertEquals("GameScreen", Emulator.current().getClass().getName());
		long before = ((Long) Emulator.get("GameScreen", "frameStart")).longValue();
		Emulator.frames(10);
		assertTrue(((Long) Emulator.get("GameScreen", "frameStart")).longValue() > before);
	}
}
