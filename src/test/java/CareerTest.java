import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career jobs, run in order on one MIDlet: new career, walking the map, the info bar, the
 * summary and statistics, leaving and continuing (also after a restart), and a new career over
 * an existing one. The map is /m91: node 0 the first main event, 1 and 2 its trainings (left,
 * right), 3 the next place's main event above it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	/**
	 * These tests share one MIDlet and run in name order, each starting where the one before
	 * ended. Renaming a test can change that order.
	 */
	static int[] player() {
		return (int[]) Emulator.get("Game", "playerState");
	}

	static int[][] nodes() {
		return (int[][]) Emulator.get("Game", "nodeTable");
	}

	static int nodeState(int node) {
		return nodes()[node][4];
	}

	/** Presses a key on the map and waits until the marker has stopped. */
	static void mapKey(int code) {
		Emulator.press(code);
		// The wait lasts while playerState[3] is 1 or 2, for at most 60 frames, about 5 seconds.
		for (int i = 0; i < 60 && (player()[3] == 1 || player()[3] == 2); i++) {
			Emulator.frames(1);
		}
	}

	/** The saved progress, record 2 of the store. */
	static byte[] savedProgress() {
		return (byte[]) Emulator.call("GameScreen", "readRecord", new Class<?>[] { int.class }, 2);
	}

	/** Waits for the map after a menu command, past the loader's "press a key". */
	static void toMap() {
		for (int i = 0; i < 100 && Emulator.getInt("GameScreen", "screenState") != 10; i++) {
			// The loader takes the key only after frameCounter passes 14.
			if (Emulator.getInt("GameScreen", "screenState") == 2 && Emulator.getInt("Game", "frameCounter") > 14) {
				Emulator.press(-5);
			}
			Emulator.frames(1);
		}
		Emulator.waitForState(10, 10);
		Emulator.frames(2);
	}

	static boolean menuHas(int command) {
		for (int item : (int[]) Emulator.get("GameScreen", "currentMenu")) {
			if (item == command) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void test1NewCareerOpensTheMapOnDayOne() {
		Emulator.toMainMenu();
		// On a fresh memory store there is no career, so Continue (command 1) is not offered.
		assertTrue(!menuHas(1));
		Emulator.choose(2);
		toMap();
		assertEquals(1, Emulator.getInt("GameScreen", "careerSaved"));
		assertEquals(0, player()[2]);
		assertEquals(1, player()[8]);
		assertEquals(0, player()[7]);
		assertEquals(1, nodeState(0));
		assertEquals(1, nodeState(1));
		assertEquals(0, nodeState(3));
		assertEquals(4, nodeState(6));
		assertEquals(300, nodes()[3][3]);
		assertEquals(100, ((int[]) Emulator.get("Game", "thresholds"))[0]);
		// 21 player ints, 12 nodes of 11 ints, 2 ints for each of the 4 x 11 goal entries
		assertEquals((21 + 12 * 11 + 4 * 11 * 2) * 4, savedProgress().length);
	}

	@Test
	public void test2WalkingMovesOnlyToOrFromOpenNodesOneDayAStep() {
		// Each step that moves adds a day: the moves go to 2, back to 0, to 3, back to 0 and to 1,
		// which makes day 6. The blocked step up does not count.
		mapKey(-4);
		assertEquals(2, player()[2]);
		assertEquals(2, player()[8]);
		assertEquals(nodes()[2][1], player()[0]);
		mapKey(48 + 4);
		assertEquals(0, player()[2]);
		mapKey(48 + 2);
		assertEquals(3, player()[2]);
		// node 3 is only seen, and the node above it is hidden
		mapKey(-1);
		assertEquals(3, player()[2]);
		mapKey(48 + 8);
		assertEquals(0, player()[2]);
		mapKey(-3);
		assertEquals(1, player()[2]);
		assertEquals(6, player()[8]);
		mapKey(48 + 6);
		assertEquals(0, player()[2]);
	}

	@Test
	public void test3FireOpensTheInfoBarWithItsPagesAndGoals() {
		// the main event: two pages of text; the right soft key skips to the last, then closes
		Emulator.press(-5);
		assertEquals(3, player()[3]);
		assertEquals(0, Emulator.getInt("Game", "selectCount"));
		assertEquals(false, Emulator.get("Game", "lastPageShown"));
		Emulator.press(-5);
		assertEquals(1, Emulator.getInt("Game", "selectCount"));
		assertEquals(true, Emulator.get("Game", "lastPageShown"));
		Emulator.press(-7);
		assertEquals(0, player()[3]);
		// the training: its page, then its three goals
		mapKey(-3);
		Emulator.press(-5);
		assertEquals(3, player()[3]);
		assertEquals(7, ((int[][][]) Emulator.get("Game", "nodeData"))[0][player()[15]][0]);
		Emulator.press(-5);
		assertEquals(-1, Emulator.getInt("Game", "selectCount"));
		Emulator.press(-7);
		assertEquals(0, player()[3]);
		assertEquals(10, Emulator.getInt("GameScreen", "screenState"));
	}

	@Test
	public void test4StarShowsTheSummaryAndHashTheStatistics() {
		// medals as a career would hold them: a training of each of the last two places
		int[][][] goals = (int[][][]) Emulator.get("Game", "nodeData");
		// The medals are cleared again at the end of this test, so later tests see none.
		goals[2][9][1] = 3;
		goals[3][7][1] = 2;
		Emulator.press(42);
		assertEquals(6, player()[3]);
		// the last line of the summary: the medals of the 8 trainings, place by place (the points
		// bar drawn after it reuses the first number)
		int[] args = (int[]) Emulator.get("GameScreen", "numericArgs");
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 3, 2, 0 }, Arrays.copyOf(args, 8));
		Emulator.press(-7);
		assertEquals(0, player()[3]);
		Emulator.press(35);
		assertEquals(5, player()[3]);
		assertEquals(0, player()[14]);
		Emulator.press(-7);
		assertEquals(0, player()[3]);
		assertEquals(10, Emulator.getInt("GameScreen", "screenState"));
		goals[2][9][1] = 0;
		goals[3][7][1] = 0;
	}

	@Test
	public void test5ContinueRestoresTheSavedDayPointsAndNodes() {
		// what a finished challenge saves: points, day, a medal and an opened node
		player()[7] = 1234;
		player()[8] = 9;
		nodes()[3][4] = 1;
		((int[][][]) Emulator.get("Game", "nodeData"))[0][0][1] = 3;
		Emulator.call("GameScreen", "saveProgress", new Class<?>[0]);
		byte[] saved = savedProgress();
		// steps on the map are not saved: the marker comes back on node 1, where it was saved
		mapKey(-4);
		Emulator.press(-7);
		Emulator.waitForState(8, 20);
		// Leaving to the menu clears the node table, so the values checked after Continue come
		// from the store.
		assertEquals(null, Emulator.get("Game", "nodeTable"));
		assertTrue(menuHas(1));
		Emulator.choose(1);
		toMap();
		assertEquals(1234, player()[7]);
		assertEquals(9, player()[8]);
		assertEquals(1, player()[2]);
		assertEquals(1, nodeState(3));
		assertEquals(3, ((int[][][]) Emulator.get("Game", "nodeData"))[0][0][1]);
		// Continuing writes back exactly the bytes that were saved.
		assertArrayEquals(saved, savedProgress());
	}

	@Test
	public void test6ContinueAfterARestart() {
		Emulator.press(-7);
		Emulator.waitForState(8, 20);
		// Clearing careerSaved and returning to state 0 replays the start-up as a restart would.
		// careerSaved can only be 1 again if it was read from the store.
		Emulator.set("GameScreen", "careerSaved", Byte.valueOf((byte) 0));
		Emulator.set("GameScreen", "screenState", Integer.valueOf(0));
		Emulator.waitForState(11, 30);
		Emulator.press(-5);
		Emulator.waitForState(14, 20);
		Emulator.press(-5);
		Emulator.waitForState(8, 20);
		assertEquals(1, Emulator.getInt("GameScreen", "careerSaved"));
		assertTrue(menuHas(1));
		Emulator.choose(1);
		toMap();
		assertEquals(1234, player()[7]);
		assertEquals(9, player()[8]);
		assertEquals(1, nodeState(3));
	}

	@Test
	public void test7NewCareerOverAnExistingOneAsksThenStartsAfresh() {
		Emulator.press(-7);
		Emulator.waitForState(8, 20);
		Emulator.choose(2);
		assertEquals(11, Emulator.getInt("GameScreen", "screenState"));
		// Dialog 59 asks before the existing career is replaced, and 54 confirms it.
		assertEquals(59, Emulator.getInt("GameScreen", "dialogCode"));
		Emulator.choose(54);
		toMap();
		assertEquals(0, player()[7]);
		assertEquals(1, player()[8]);
		assertEquals(0, nodeState(3));
	}
}
