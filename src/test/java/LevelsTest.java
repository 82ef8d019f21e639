import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Every level loads and can be won, through the real MIDlet: levels 1 to 10
 * played one after the other, each winning level loading the next; level 11, the special
 * stage, loads; after it the credits and the main menu. Units are named by their 1-based slot
 * in the level file; guards are waited for where they look away.
 */
public class LevelsTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	/** Presses fire until the script of the unit in the slot (a dialogue or a toast) ends. */
	private static void dismiss(int slot) throws Exception {
		// done is 1 while the unit's script runs. The presses are capped at 5 so that a script
		// that never ends fails the assert.
		for (int i = 0; i < 5 && Walk.get(Walk.unit(slot), "done") == 1; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals(0, Walk.get(Walk.unit(slot), "done"));
	}

	private static void gone(final int slot) throws Exception {
		Walk.until("slot " + slot + " gone", 60, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.unit(slot) == null;
			}
		});
	}

	private static void play(int level) throws Exception {
		switch (level) {
			case 1:
				dismiss(2);
				Walk.at(3, 6, 3, 3);
				Walk.at(3, 7, 3, 3);
				Walk.go(8, 1);
				Walk.at(3, 4, 3, 2);
				Walk.go(8, 5);
				break;
			case 2:
				// Levels 2 and 8 begin with a skippable intro.
				GameHarness.press(GameHarness.SOFT_RIGHT);
				Walk.at(7, 7, 2, 2);
				Walk.go(9, 7);
				Walk.go(9, 1);
				break;
			case 3:
				dismiss(3);
				Walk.go(3, 3);
				Walk.go(3, 6);
				Walk.go(1, 6);
				gone(5);
				Walk.go(6, 6);
				gone(6);
				Walk.at(7, 7, 3, 0);
				Walk.go(8, 6);
				break;
			case 4:
				dismiss(3);
				Walk.go(1, 3);
				Walk.go(3, 3);
				Walk.at(7, 6, 4, 1);
				Walk.go(9, 3);
				Walk.go(9, 6);
				Walk.go(8, 6);
				break;
			case 5:
				dismiss(2);
				Walk.go(1, 6);
				Walk.go(5, 6);
				Walk.at(5, 8, 3, 0);
				Walk.go(8, 6);
				break;
			case 6:
				dismiss(2);
				Walk.go(1, 3);
				GameHarness.press(GameHarness.RIGHT);
				// the cannon's shot lands four tiles ahead: fired as the guard leaves the top
				for (int i = 0; i < 3 && Walk.unit(4) != null; i++) {
					// The shot is tried at most three times, once each time the guard is back at
					// the waiting spot.
					Walk.at(4, 6, 1, 1);
					GameHarness.press(GameHarness.FIRE);
					GameHarness.frames(20);
				}
				gone(4);
				Walk.go(1, 5);
				Walk.go(9, 5);
				break;
			case 7:
				dismiss(2);
				Walk.at(3, 4, 3, 2);
				Walk.go(5, 1);
				Walk.go(5, 2);
				Walk.at(3, 4, 3, 2);
				Walk.go(5, 3);
				Walk.go(6, 4);
				Walk.at(4, 7, 5, 3);
				Walk.go(6, 5);
				Walk.go(5, 6);
				Walk.at(4, 4, 5, 2);
				Walk.go(5, 7);
				Walk.go(10, 7);
				break;
			case 8:
				GameHarness.press(GameHarness.SOFT_RIGHT);
				Walk.go(1, 3);
				Walk.go(7, 3);
				Walk.at(3, 9, 4, 1);
				Walk.go(10, 3);
				Walk.go(10, 5);
				break;
			case 9:
				dismiss(2);
				Walk.go(3, 2);
				GameHarness.press(GameHarness.DOWN);
				GameHarness.press(GameHarness.FIRE);
				Walk.until("gate open", 20, new Walk.Cond() {
					public boolean ok() throws Exception {
						return Walk.get(Walk.unit(4), "opened") == 1;
					}
				});
				Walk.go(4, 2);
				Walk.at(6, 3, 5, 2);
				Walk.go(4, 7);
				Walk.go(8, 7);
				break;
			case 10:
				dismiss(2);
				Walk.go(2, 1);
				for (int i = 0; i < 3; i++) {
					Walk.push(3, GameHarness.DOWN);
				}
				assertEquals(1, Walk.get(Walk.unit(5), "opened"));
				Walk.go(1, 3);
				Walk.go(5, 3);
				Walk.at(7, 9, 3, 0);
				Walk.go(8, 4);
				dismiss(6);
				Walk.go(8, 7);
				Walk.go(10, 7);
				break;
		}
	}

	@Test
	public void everyLevelLoadsAndIsWon() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		Walk.playLevel(1);
		// Each win unlocks the next level, so levelsInfo[level + 1] becomes 1 and that level
		// loads.
		for (int level = 1; level <= 10; level++) {
			play(level);
			Walk.untilState(8, 20);
			GameHarness.press(GameHarness.FIRE);
			if (level == 2 || level == 6 || level == 10) {
				// no result screen after these
				GameHarness.waitFor("GameCanvas", "loadingActive", 1, 10);
			} else {
				assertEquals(9, Walk.state());
				// Up to three presses lead through the screens after the result, until play
				// resumes (state 0).
				for (int i = 0; i < 3 && Walk.state() != 0; i++) {
					GameHarness.press(GameHarness.FIRE);
				}
			}
			Walk.loaded();
			assertEquals(level + 1, GameHarness.getInt("GameCanvas", "listIndex"));
			assertEquals(1, ((byte[]) GameHarness.get("GameCanvas", "levelsInfo"))[level + 1]);
		}
		// Level 11, the special stage, is not played. It is only checked to have loaded.
		assertEquals(Boolean.TRUE, GameHarness.get("Sprites", "specialStageActive"));
		assertEquals(0, Walk.state());

		// after the special stage: the credits, then the main menu
		GameHarness.call(GameHarness.get("GameCanvas", "gameEngine"), "setState",
			new Object[] { new Integer(8) });
		// The presses are capped so that a missing credits screen (state 10) fails the assert.
		for (int i = 0; i < 4 && Walk.state() != 10; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals(10, Walk.state());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("GameCanvas", "screenState", 2, 20);
		GameHarness.frames(10);
		// The labels slide in from the right, and an x below the 176 px screen width means they
		// have arrived.
		assertTrue("the menu labels are on screen",
			((int[]) GameHarness.get("GameCanvas", "menuPositions"))[0] < 176);
	}
}
