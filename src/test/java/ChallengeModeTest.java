import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Challenge mode, through the real MIDlet: main menu entry 1 loads level 12
 * with the stage; the score rises at the top right until the player dies, standing still under
 * the entity's bombs; OK retries; at 200 the challenge is complete, and after the last death back
 * shows the final score, from which OK unlocks the achievement and returns to the main menu.
 */
public class ChallengeModeTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	static int score() throws Exception {
		return GameHarness.getInt("Settings", "score");
	}

	/** From the menu or the failed screen: waits for the stage and closes the cannon hint. */
	static void loaded() throws Exception {
		// State, loading and stage flags in turn, then a few frames before the hint appears.
		GameHarness.waitFor("Sprites", "state", 0, 50);
		GameHarness.waitFor("GameCanvas", "loadingActive", 0, 200);
		GameHarness.waitFor("Sprites", "specialStageActive", 1, 200);
		GameHarness.frames(5);
		assertEquals(1, GameHarness.getInt("Sprites", "challengeMode"));
		// Still 0: the hint is a message, and the stage does not run while one is shown.
		assertEquals(0, score());
		GameHarness.press(GameHarness.FIRE);
	}

	/** True when a pixel of the top right corner, where the score is drawn, is red. */
	static boolean scoreShown() throws Exception {
		int w = GameHarness.getInt("GameCanvas", "screenWidth");
		for (int x = w - 12; x < w - 4; x++) {
			for (int y = 20; y < 32; y++) {
				int p = GameHarness.pixel(x, y);
				// Red means a high red channel and a low blue one.
				if ((p >> 16) > 0xC0 && (p & 0xFF) < 0x80) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void scoreUntilCaught() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		loaded();
		// 20 frames are well over the 5 ticks per point.
		GameHarness.frames(20);
		int first = score();
		assertTrue(first > 0);
		assertTrue(scoreShown());
		GameHarness.frames(10);
		assertTrue(score() > first);

		// Left standing still, the player is caught by the bombs; state 7 is the failed screen.
		GameHarness.waitFor("Sprites", "state", 7, 1000);
		// Failing clears scoreCounting, so the score stays frozen from here on.
		assertEquals(0, GameHarness.getInt("Settings", "scoreCounting"));
		int last = score();
		GameHarness.frames(10);
		assertEquals(last, score());
		assertEquals(0, GameHarness.getInt("GameCanvas", "challengeCompleted"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		loaded();

		// 5 points short of the goal: about 25 ticks, well inside the 60-frame wait.
		GameHarness.set("Settings", "score", new Integer(195));
		GameHarness.waitFor("GameCanvas", "challengeCompleted", 1, 60);
		assertTrue(score() >= 200);
		GameHarness.waitFor("Sprites", "state", 7, 1000);
		last = score();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		// Back asks for confirmation first; the score does not change.
		assertEquals(1, GameHarness.getInt("Sprites", "confirmPending"));
		assertEquals(last, score());
		GameHarness.press(GameHarness.FIRE);
		byte[] unlocked = (byte[]) GameHarness.get(GameHarness.canvas(), "achievementUnlocked");
		assertEquals(1, unlocked[14]);
		// At most four presses through the remaining screens.
		for (int i = 0; i < 4 && GameHarness.getInt("GameCanvas", "mode") != 3; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.frames(5);
		}
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));
	}
}
