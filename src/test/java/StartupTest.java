/*
 * Starts the real game, checks that it goes from mode 4 to mode 3 in no less than two seconds and
 * shows screen state 1, then checks that key '5' leads to screen state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Start-up and the main menu, through the real MIDlet.
 */
public class StartupTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	@Test
	public void logoThenSplashThenMainMenu() throws Exception {
		GameHarness.start();
		long t = System.currentTimeMillis();
		assertEquals(4, GameHarness.getInt("GameCanvas", "mode"));
		GameHarness.waitFor("GameCanvas", "mode", 3, 100);
		// about 30 frames of 80 ms
		assertTrue(System.currentTimeMillis() - t >= 2000);
		assertEquals(1, GameHarness.getInt("GameCanvas", "screenState"));
		GameHarness.press('5');
		GameHarness.waitFor("GameCanvas", "screenState", 2, 20);
	}
}
