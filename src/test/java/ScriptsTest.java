import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Script commands as the level files give them, run by a unit of level 0 (1 player (1,1),
 * 3 item (3,2), 4 engineer (1,4), 14 trigger (9,7)) through its primary action. One start of
 * the game is shared, with the intro skipped.
 */
public class ScriptsTest {

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		Walk.playLevel(0);
		// SOFT_RIGHT skips the level's intro. The two frames let the game act on that.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.frames(2);
	}

	@AfterClass
	public static void stop() throws Exception {
		GameHarness.stop();
	}

	/** Runs the script as the trigger's primary action. */
	private static void run(Object[] script) throws Exception {
		Object trigger = Walk.unit(14);
		((Object[][][]) GameHarness.get(trigger, "skillTable"))[0][0] = script;
		GameHarness.call(trigger, "performSkill",
			new Object[] { new Byte((byte) 0), new Byte((byte) 0) });
	}

	private static boolean running() throws Exception {
		// A script counts as running while the trigger's done field reads 1.
		return Walk.get(Walk.unit(14), "done") == 1;
	}

	/** A dialogue of two lines shows the second after fire on the first, then ends. */
	@Test
	public void dialogueShowsEachLine() throws Exception {
		// Command "0" takes rows of {"4", text id}, one per dialogue line.
		run(new Object[] { "0", new String[][] { { "4", "149" }, { "4", "154" } } });
		Object toast = GameHarness.get("GameCanvas", "toastPanel");
		assertEquals(GameHarness.textId(149), GameHarness.get(toast, "text"));
		GameHarness.press(GameHarness.FIRE);
		toast = GameHarness.get("GameCanvas", "toastPanel");
		assertEquals(GameHarness.textId(154), GameHarness.get(toast, "text"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(false, running());
	}

	/**
	 * A skipped walk puts each mover on its goal and the script goes on, also when a unit it
	 * names is gone (the picked-up item).
	 */
	@Test
	public void skippedWalkWithAUnitGone() throws Exception {
		Walk.go(3, 2);
		// The item is picked up first, so slot 3 is null when the walk below names it.
		Walk.until("item picked up", 40, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.unit(3) == null;
			}
		});
		// The pickup's toast has to go first, or the check for the script's toast would pass on
		// it.
		Walk.until("its toast gone", 40, new Walk.Cond() {
			public boolean ok() throws Exception {
				return GameHarness.get("GameCanvas", "toastText") == null;
			}
		});
		// A script is a command code followed by its argument rows. The walk "1" sends unit 3
		// toward (5,1) and unit 4 toward (3,4); "28" shows text 154.
		run(new Object[] { "41", new byte[][] { { 0 } },
			"1", new byte[][] { { 3, 5, 1, 1 }, { 4, 3, 4, 1 } },
			"41", new byte[][] { { 1 } }, "28", new String[][] { { "154" } } });
		// SOFT_RIGHT skips the walk.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		Walk.until("the script goes on", 10, new Walk.Cond() {
			public boolean ok() throws Exception {
				return GameHarness.get("GameCanvas", "toastText") != null;
			}
		});
		assertEquals(GameHarness.textId(154), GameHarness.get("GameCanvas", "toastText"));
		// The engineer must stand on its walk goal.
		assertEquals("3,4", Walk.tile(Walk.unit(4)));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(false, running());
	}

	/** Clearing the piece of floor cell (5,2) marks that cell's mask block, no other. */
	@Test
	public void clearedPieceMarksItsCell() throws Exception {
		byte[][] mask = (byte[][]) GameHarness.get(GameHarness.get("GameCanvas", "gameEngine"),
			"passFlags");
		// The mask is indexed [y][x] at 4 entries per cell, so cell (5,2) covers x 20..23 and y
		// 8..11; both corners are checked.
		assertEquals(0, mask[8][20] & 1);
		run(new Object[] { "7", new byte[][] { { 5, 2, -128 } } });
		assertEquals(1, mask[8][20] & 1);
		assertEquals(1, mask[11][23] & 1);
		// cell (1,2), where the raw coordinates would land
		assertEquals(0, mask[8][4] & 1);
	}
}
