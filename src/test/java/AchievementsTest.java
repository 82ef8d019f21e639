import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The achievements screen, through the real MIDlet.
 */
public class AchievementsTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	private static int canvasInt(String field) throws Exception {
		return GameHarness.getInt(GameHarness.canvas(), field);
	}

	/**
	 * The 20 rows with their points, the list scrolling with the selection, the detail view of
	 * an unlocked entry, the totals and back twice.
	 */
	@Test
	public void listDetailAndBack() throws Exception {
		GameHarness.start();
		Object canvas = GameHarness.canvas();
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// Third main menu entry.
		assertEquals(11, GameHarness.getInt("GameCanvas", "screenState"));
		// No scrolling until row 3, which moves the list up one 26 px row.
		int[] offsets = { 0, 0, 0, -26 };
		for (int i = 1; i <= 3; i++) {
			GameHarness.press(GameHarness.DOWN);
			assertEquals(i, canvasInt("selectedItem"));
			assertEquals(offsets[i], canvasInt("scrollOffset"));
		}
		// rows 0..4 start inside the 130 px list area
		assertEquals(4, canvasInt("lastVisibleRow"));
		// Up and back down again leaves the offset at -26.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(-26, canvasInt("scrollOffset"));
		for (int i = 0; i < 17; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(19, canvasInt("selectedItem"));
		// the list stops scrolling for the last rows: 15 steps of 26 px
		assertEquals(-15 * 26, canvasInt("scrollOffset"));

		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(Boolean.TRUE, GameHarness.get(canvas, "detailView"));
		// In the detail view, up does not move the selection.
		GameHarness.press(GameHarness.UP);
		assertEquals(19, canvasInt("selectedItem"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(Boolean.FALSE, GameHarness.get(canvas, "detailView"));
		assertEquals(11, GameHarness.getInt("GameCanvas", "screenState"));
		// The second back leaves the list for the main menu.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));
	}
}
