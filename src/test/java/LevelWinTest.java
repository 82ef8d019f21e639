/*
 * Plays level 0 from its intro to the exit through GameHarness and Walk, checking each script's
 * effect on the way: the pick-up, the dialogue, the gates, the plate, the hiding place and the
 * gear. It then checks the complete, result and achievement screens, the saved score and unlock
 * records, and the in-game menu on the next level. Every check reads or sets GameCanvas and
 * Sprites fields by name and compares the numeric state codes from Walk.state(). GameHarness.stop
 * runs after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A level played through, through the real MIDlet. Units are named by
 * their 1-based slot in the level file, as the level scripts name them.
 */
public class LevelWinTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	/**
	 * The engine is looked up from the GameCanvas field on every call rather than kept.
	 */
	private static Object engine() throws Exception {
		return GameHarness.get("GameCanvas", "gameEngine");
	}

	/**
	 * Only the exact value 1 counts as opened; any other value counts as closed.
	 */
	private static boolean opened(int slot) throws Exception {
		return Walk.get(Walk.unit(slot), "opened") == 1;
	}

	/**
	 * Sets the in-game menu cursor directly instead of stepping with arrows, then fires it and
	 * asserts the state it leads to; menu(2, 3), for instance, opens the paged text turned below.
	 */
	private static void menu(int item, int state) throws Exception {
		GameHarness.set("Sprites", "menuIndex", new Integer(item));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(state, Walk.state());
	}

	/**
	 * Level 0, "1. Rusty Gate", played through: the skippable
	 * intro pan, a pick-up, a dialogue line with the speaker's portrait, a toast, the lever and
	 * its gate, the block pushed onto the plate opening gate 2, the hiding place, the gear, the
	 * exit; the complete and result screens, the best score and the next level unlocked and
	 * saved, the achievement pop-up, the next level. There, the in-game menu: resume, help
	 * pages, confirmations, restart, main menu; the high scores screen shows the score.
	 */
	@Test
	public void mapScriptsWinAndMenu() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		Walk.playLevel(0);
		// The camera X is sampled before three frames to prove the intro moves it; SOFT_RIGHT then
		// skips the pan.
		assertEquals(Boolean.TRUE, GameHarness.get("GameCanvas", "skipAvailable"));
		int camX = Walk.cam("X");
		GameHarness.frames(3);
		assertTrue("the intro pans", Walk.cam("X") != camX);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.frames(2);
		assertEquals(Boolean.FALSE, GameHarness.get("GameCanvas", "skipAvailable"));
		assertTrue(Walk.seen(Walk.PLAYER, 76, 100, 24, 28));

		Walk.go(3, 2);
		Walk.until("item picked up", 40, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.unit(3) == null;
			}
		});
		assertEquals(GameHarness.textId(0), GameHarness.get("GameCanvas", "toastText"));
		Walk.go(2, 2);
		Walk.go(2, 3);
		Object toast = GameHarness.get("GameCanvas", "toastPanel");
		assertEquals(GameHarness.textId(149), GameHarness.get(toast, "text"));
		assertTrue("portrait", Walk.seen(0x20C0C0, 0, 170, 30, 30));
		GameHarness.press(GameHarness.SOFT_RIGHT); // this script allows no skip
		// The same toast object is still shown, so SOFT_RIGHT was ignored here.
		assertEquals(toast, GameHarness.get("GameCanvas", "toastPanel"));
		// Two presses of FIRE step the dialogue to text 154 and then clear the toast.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(GameHarness.textId(154), GameHarness.get("GameCanvas", "toastText"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(null, GameHarness.get("GameCanvas", "toastText"));

		Walk.go(2, 4);
		Walk.go(3, 4);
		// DOWN faces the player down and FIRE uses the thing ahead; gate 7 is waited for, and gate
		// 6 is checked after it.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		Walk.until("gate 1 open", 20, new Walk.Cond() {
			public boolean ok() throws Exception {
				return opened(7);
			}
		});
		assertTrue(opened(6));
		Walk.go(6, 1);
		Walk.go(7, 1);
		// Three pushes take block 8 down onto the plate at (7,5), which opens units 9 and 10.
		for (int i = 0; i < 3; i++) {
			Walk.push(8, GameHarness.DOWN);
		}
		assertEquals("7,5", Walk.tile(Walk.unit(8)));
		assertTrue(opened(9) && opened(10));
		Walk.at(11, 10, 5, 1);
		Walk.go(8, 5);
		// While the player stands on the hiding place at (8,5), bit 8 is set in passFlags at the
		// checked cell.
		assertEquals(8, ((byte[][]) GameHarness.get(engine(), "passFlags"))[20][32] & 8);
		Walk.at(11, 10, 2, 0);
		Walk.go(9, 7);
		GameHarness.press(GameHarness.FIRE); // the hint
		Walk.go(10, 7);
		Walk.until("gear picked up", 40, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.unit(13) == null;
			}
		});
		assertEquals(1, GameHarness.getInt("GameCanvas", "gearCount"));
		Walk.go(1, 7);
		// State 8 is the level-complete screen, showing text 34.
		Walk.untilState(8, 20);
		assertEquals(GameHarness.text(34), Walk.textPanel());

		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, Walk.state());
		int moves = GameHarness.getInt("Sprites", "moves");
		// The result uses the same formula as LevelRulesTest; with 600 moves, for example, the
		// moves term is 0.
		int score = 1000 + Math.max(0, 500 - moves)
			+ Math.max(0, 200 - 10 * GameHarness.getInt("Sprites", "toolUses"))
			+ 10 * GameHarness.getInt("Sprites", "bonus")
			+ Math.max(0, 300 - 10 * GameHarness.getInt("Sprites", "timesSpotted"));
		assertEquals(score, GameHarness.getInt("Sprites", "totalScore"));
		GameHarness.press(GameHarness.FIRE);
		// State 12 is the achievement pop-up, named by the first achievement's entry.
		assertEquals(12, Walk.state());
		assertEquals(((String[][]) GameHarness.get(GameHarness.canvas(), "achievementTable"))[0][1],
			GameHarness.get("Sprites", "selectedName"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, GameHarness.getInt("GameCanvas", "listIndex"));
		// Every record is read, since the test does not rely on record order.
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore
			.openRecordStore("sw3", false);
		java.util.List records = new java.util.ArrayList();
		for (int i = 1; i <= rs.getNumRecords(); i++) {
			records.add(new String(rs.getRecord(i)));
		}
		rs.closeRecordStore();
		assertTrue(records.contains("sw3:" + GameHarness.text(164) + ":" + score));
		byte[] levels = new byte[12];
		levels[0] = levels[1] = 1;
		assertTrue(records.contains("sw3:levelsInfo:" + new String(levels)));
		// FIRE has loaded level 1; Walk.loaded waits for it before the in-game menu is opened.
		Walk.loaded();
		GameHarness.press(GameHarness.SOFT_LEFT);
		Walk.untilState(1, 20);
		GameHarness.set("Sprites", "menuIndex", new Integer(0));
		// Item 0 resumes play (state 0); the menu is then opened again.
		GameHarness.press(GameHarness.FIRE);
		Walk.untilState(0, 20);
		GameHarness.press(GameHarness.SOFT_LEFT);
		Walk.untilState(1, 20);
		menu(2, 3);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.getInt(GameHarness.get("GameCanvas", "textPanel"),
			"pageIndex"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(1, Walk.state());
		// Items 3 and 4 open confirmations (states 5 and 6), and SOFT_RIGHT declines back to the
		// menu.
		for (int item = 3; item <= 4; item++) {
			menu(item, item + 2);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			assertEquals(1, Walk.state());
		}
		// Item 1 restarts after confirming text 9, so listIndex stays 1.
		menu(1, 4);
		assertEquals(GameHarness.text(9), Walk.textPanel());
		GameHarness.press(GameHarness.FIRE);
		Walk.loaded();
		assertEquals(1, GameHarness.getInt("GameCanvas", "listIndex"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		Walk.untilState(1, 20);
		// Confirming item 3 leaves for the main menu (screenState 2).
		menu(3, 5);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("GameCanvas", "screenState", 2, 20);
		assertEquals(3, GameHarness.getInt("GameCanvas", "mode"));

		// Main menu item 4 shows the high scores, headed by this level's score.
		GameHarness.set("GameCanvas", "selectedMenuItem", new Integer(4));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(score, ((int[]) GameHarness.get("GameCanvas", "highScores"))[0]);
	}
}
