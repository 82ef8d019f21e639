/*
 * Stores best scores through updateBestScore, opens the high scores screen from the main menu, and
 * pages it with keys; stop() ends the game each test started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The high scores screen, through the real MIDlet.
 */
public class ScoresTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	/**
	 * updateBestScore works on the level in listIndex, so that is set first. A lower later score
	 * (300 after 500) keeps 500, and a higher one (70 after 40) replaces it, as highScores shows.
	 */
	private static void best(int level, int score) throws Exception {
		GameHarness.set("GameCanvas", "listIndex", new Integer(level));
		GameHarness.call("GameCanvas", "updateBestScore", new Object[] { new Integer(score) });
	}

	private static int page() throws Exception {
		return GameHarness.getInt("GameCanvas", "scrollIndex");
	}

	/** Scores kept in the store as the best per level, read by the screen, paged, back. */
	@Test
	public void bestScoresPagingAndBack() throws Exception {
		GameHarness.start();
		best(0, 500);
		best(0, 300);
		best(2, 250);
		best(9, 40);
		best(9, 70);
		GameHarness.toMainMenu();
		GameHarness.set("GameCanvas", "selectedMenuItem", new Integer(4));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(5, GameHarness.getInt("GameCanvas", "screenState"));
		assertArrayEquals(new int[] { 500, 0, 250, 0, 0, 0, 0, 0, 0, 70, 0, 0 },
			(int[]) GameHarness.get("GameCanvas", "highScores"));

		// 4 of the 11 listed levels per page
		assertEquals(3, GameHarness.getInt("GameCanvas", "lastVisibleIndex"));
		// Each DOWN moves one page until page 2, the last of three pages, and then the page stays
		// at 2.
		int[] down = { 1, 2, 2 };
		for (int i = 0; i < down.length; i++) {
			GameHarness.press(GameHarness.DOWN);
			assertEquals(down[i], page());
		}
		GameHarness.press(GameHarness.UP);
		assertEquals(1, page());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));
	}
}
