/*
 * Checks two lifecycle paths through the running MIDlet. After hideNotify, a pause prompt holds
 * the main menu until FIRE. Data written by saveData is read back when the MIDlet starts again
 * with the same RecordStoreManager.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/**
 * Pause on hide and the saved data across a restart, through the real MIDlet.
 */
public class LifecycleTest {

	/**
	 * GameCanvas counter fields, each set to its index plus 3 so that all are distinct and
	 * nonzero: gearCount gets 3 and cannonUseCount gets 12.
	 */
	private static final String[] COUNTERS = { "gearCount", "stepCount", "killedCount",
		"detectedCount", "challengeCompleted", "allyCount", "terminalUseCount", "burnCount", "freezeCount",
		"cannonUseCount" };

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	/** After hideNotify the prompt holds the menu until fire, which only resumes. */
	@Test
	public void pauseUntilFire() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		GameHarness.call(GameHarness.canvas(), "hideNotify", new Object[0]);
		// While hidden, DOWN and SOFT_LEFT change nothing: the selection stays 0.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(Boolean.TRUE, GameHarness.get("GameCanvas", "hidden"));
		assertEquals(0, GameHarness.getInt("GameCanvas", "selectedMenuItem"));
		// FIRE only clears the prompt; the screen stays the main menu and the next DOWN moves the
		// selection.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.FALSE, GameHarness.get("GameCanvas", "hidden"));
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.getInt("GameCanvas", "selectedMenuItem"));
	}

	/** saveData writes the counters and achievements; loadData reads them at the next start. */
	@Test
	public void savedDataReadAtNextStart() throws Exception {
		GameHarness.start();
		Object canvas = GameHarness.canvas();
		for (int i = 0; i < COUNTERS.length; i++) {
			GameHarness.set("GameCanvas", COUNTERS[i], new Integer(i + 3));
		}
		byte[] unlocked = new byte[20];
		unlocked[0] = 1;
		unlocked[19] = 1;
		// A clone is handed over, so the later comparison uses the untouched local array.
		GameHarness.set(canvas, "achievementUnlocked", unlocked.clone());
		GameHarness.call(canvas, "saveData", new Object[0]);
		// The store is kept across stop and given to the next start, so the second run reads the
		// saved records.
		RecordStoreManager store = GameHarness.store();
		GameHarness.stop();

		GameHarness.start(store, null);
		for (int i = 0; i < COUNTERS.length; i++) {
			assertEquals(COUNTERS[i], i + 3, GameHarness.getInt("GameCanvas", COUNTERS[i]));
		}
		assertArrayEquals(unlocked,
			(byte[]) GameHarness.get(GameHarness.canvas(), "achievementUnlocked"));
	}
}
