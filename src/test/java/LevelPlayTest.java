import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Playing a level (issue 4, jobs 1 to 4), through the real MIDlet. Units are named by their
 * 1-based slot in the level file, as the level scripts name them.
 */
public class LevelPlayTest {

	static final int PLAYER = 0x2050E0, ICE = 0x80E0FF, FIRE = 0xFF8020, NORMAL = 0xF0F0F0;

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	private static int cam(String axis) throws Exception {
		return GameHarness.getInt("Sprites", "cam" + axis);
	}

	private static int turnIndex() throws Exception {
		return Walk.get(Walk.player(), "turnIndex");
	}

	/** Holds a digit key until the player's pixel field has the value. */
	private static void step(int digit, final String field, final int pixel) throws Exception {
		Walk.hold(digit, 2000, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.get(Walk.player(), field) == pixel;
			}
		});
	}

	private static String levelPanel() throws Exception {
		return (String) GameHarness.get(GameHarness.get("GameCanvas", "levelPanel"), "text");
	}

	private static void untilState(final int state, int frames) throws Exception {
		Walk.until("level state " + state, frames, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.state() == state;
			}
		});
	}

	/**
	 * Level 10, "11. Vault Door" (1 player (1,1), 3 block (2,2), 7 guard walking (9,1)-(9,4)):
	 * the loading bar, then the level with the camera on the player and the tool icons; walking
	 * by arrows and digits, stopped by walls and a unit; the tools cycled, locked, used to freeze
	 * a guard and burn a block; the in-game menu's exit.
	 */
	@Test
	public void loadMoveAndTools() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("GameCanvas", "screenState", 3, 50);
		GameHarness.set("GameCanvas", "listIndex", new Integer(10));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, GameHarness.getInt("GameCanvas", "loadingActive"));
		int step = GameHarness.getInt("GameCanvas", "loadingStep");
		GameHarness.frames(5);
		assertTrue(GameHarness.getInt("GameCanvas", "loadingStep") > step);
		GameHarness.waitFor("GameCanvas", "mode", 1, 150);
		GameHarness.waitFor("GameCanvas", "loadingActive", 0, 50);
		assertEquals(9, ((Object[]) GameHarness.get("Sprites", "sprites")).length);
		assertEquals("1,1", Walk.tile(Walk.player()));
		// keys pressed in the frame that ends the loading are dropped with Input.reset()
		GameHarness.frames(2);
		GameHarness.press(GameHarness.FIRE); // the start toast
		GameHarness.frames(2);
		assertTrue("floor tiles", Walk.seen(0x9A9A9A, 0, 0, 176, 220));
		assertTrue("player in the middle", Walk.seen(PLAYER, 76, 100, 24, 28));
		assertTrue(Walk.seen(ICE, 5, 5, 8, 8) && Walk.seen(FIRE, 13, 11, 8, 8)
			&& Walk.seen(NORMAL, 21, 17, 8, 8));

		int camX = cam("X"), camY = cam("Y");
		Walk.go(6, 1);
		assertEquals("4,1", Walk.tile(Walk.player()));
		assertEquals(3, Walk.get(Walk.player(), "facingDir"));
		assertEquals(camX - 3 * 16, cam("X"));
		assertEquals(camY + 3 * 8, cam("Y"));
		assertTrue(Walk.seen(PLAYER, 76, 100, 24, 28));
		step('4', "pixelX", 12);
		assertEquals("3,1", Walk.tile(Walk.player()));
		assertEquals(2, Walk.get(Walk.player(), "facingDir"));
		step('4', "pixelX", 8);
		GameHarness.hold('2', 4);
		assertEquals("2,1", Walk.tile(Walk.player()));
		assertEquals(0, Walk.get(Walk.player(), "facingDir"));
		// a tap on the block ahead does not move it or the player
		GameHarness.press(GameHarness.DOWN);
		assertEquals("2,1", Walk.tile(Walk.player()));
		assertEquals("2,2", Walk.tile(Walk.unit(3)));

		GameHarness.keys("0");
		assertEquals(1, turnIndex());
		assertTrue(Walk.seen(FIRE, 21, 17, 8, 8));
		GameHarness.press(GameHarness.FIRE);
		Walk.until("burnt block", 40, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.unit(3) == null;
			}
		});
		GameHarness.keys("0");
		assertEquals(2, turnIndex());
		assertTrue(Walk.seen(ICE, 21, 17, 8, 8));

		// a locked tool (as script opcode 48 locks it) is skipped and the cancel mark blinks
		GameHarness.set(Walk.player(), "lockedAt1", Boolean.TRUE);
		GameHarness.keys("0");
		assertEquals(0, turnIndex());
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('0');
		Walk.until("cancel mark", 5, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.seen(0xE02020, 10, 10, 12, 6);
			}
		});
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('0');
		assertEquals(2, turnIndex());

		// the guard waits at the end of its walk facing down: the player is put behind it, on
		// screen, and freezes it; frozen, it does not turn to see the player
		Walk.at(7, 9, 3, 1);
		Walk.at(7, 9, 4, 1);
		GameHarness.call(Walk.player(), "alertNeighbors",
			new Object[] { new Byte((byte) 9), new Byte((byte) 3) });
		GameHarness.set(Walk.player(), "facingDir", new Integer(1));
		GameHarness.call(GameHarness.get("GameCanvas", "gameEngine"), "centerOn",
			new Object[] { new Integer(9), new Integer(3), Boolean.TRUE });
		// units are not updated until the moved camera has drawn the floor
		GameHarness.frames(2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(30);
		assertEquals(11, Walk.get(Walk.unit(7), "mode"));
		assertEquals(1, GameHarness.getInt("GameCanvas", "freezeCount"));
		assertEquals(0, Walk.state());

		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor("Sprites", "state", 1, 20);
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(6, Walk.state());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, GameHarness.get("GameCanvas", "quit"));
	}

	/**
	 * Level 1, "2. Guard Post" (1 player (1,1), 3 guard walking (2,3)-(7,3), 4 bush (4,2)): the
	 * guard sees the player, chases it out of sight and catches it; OK on the failed screen
	 * reloads the level; hidden in the bush the player is not seen; caught again, back returns
	 * to the level list.
	 */
	@Test
	public void guardsSeeChaseAndCatch() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		GameHarness.playLevel(1);
		GameHarness.frames(2);
		GameHarness.press(GameHarness.FIRE);
		Walk.at(3, 3, 3, 2);
		Walk.go(1, 2);
		Walk.until("seen", 20, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.get(Walk.unit(3), "subState") == 28;
			}
		});
		Walk.go(1, 1);
		untilState(7, 200);
		// it left its walk on row 3 to follow the player
		assertEquals("1,2", Walk.tile(Walk.unit(3)));
		assertEquals(GameHarness.text(35) + "\n" + GameHarness.textId(36), levelPanel());

		GameHarness.press(GameHarness.FIRE);
		assertEquals(10, GameHarness.getInt("GameCanvas", "screenState"));
		GameHarness.waitFor("GameCanvas", "mode", 1, 150);
		GameHarness.waitFor("GameCanvas", "loadingActive", 0, 50);
		GameHarness.frames(2);
		assertEquals("1,1", Walk.tile(Walk.player()));
		assertEquals(0, Walk.state());
		GameHarness.press(GameHarness.FIRE);

		Walk.at(3, 2, 3, 2);
		Walk.go(4, 1);
		Walk.go(4, 2);
		assertEquals(8, ((byte[][]) GameHarness.get(GameHarness.get("GameCanvas", "gameEngine"),
			"passFlags"))[8][16] & 8);
		// the guard walks right along row 3, below and past the bush
		Walk.at(3, 7, 3, 3);
		assertEquals(0, Walk.state());
		assertTrue(Walk.get(Walk.unit(3), "subState") != 28);

		Walk.go(4, 1);
		untilState(7, 300);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(3, GameHarness.getInt("GameCanvas", "screenState"));
		assertEquals(3, GameHarness.getInt("GameCanvas", "mode"));
	}

	private static Object engine() throws Exception {
		return GameHarness.get("GameCanvas", "gameEngine");
	}

	private static boolean opened(int slot) throws Exception {
		return Walk.get(Walk.unit(slot), "opened") == 1;
	}

	private static void menu(int item, int state) throws Exception {
		GameHarness.set("Sprites", "menuIndex", new Integer(item));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(state, Walk.state());
	}

	/**
	 * Level 0, "1. Rusty Gate", played through (slots as its author listed them): the skippable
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
		GameHarness.playLevel(0);
		GameHarness.frames(2);
		assertEquals(Boolean.TRUE, GameHarness.get("GameCanvas", "skipAvailable"));
		int camX = cam("X");
		GameHarness.frames(3);
		assertTrue("the intro pans", cam("X") != camX);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.frames(2);
		assertEquals(Boolean.FALSE, GameHarness.get("GameCanvas", "skipAvailable"));
		assertTrue(Walk.seen(PLAYER, 76, 100, 24, 28));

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
		assertEquals(toast, GameHarness.get("GameCanvas", "toastPanel"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(GameHarness.textId(154), GameHarness.get("GameCanvas", "toastText"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(null, GameHarness.get("GameCanvas", "toastText"));

		Walk.go(2, 4);
		Walk.go(3, 4);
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
		for (int i = 0; i < 3; i++) {
			Walk.push(8, GameHarness.DOWN);
		}
		assertEquals("7,5", Walk.tile(Walk.unit(8)));
		assertTrue(opened(9) && opened(10));
		Walk.at(11, 10, 5, 1);
		Walk.go(8, 5);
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
		untilState(8, 20);
		assertEquals(GameHarness.text(34), levelPanel());

		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, Walk.state());
		int moves = GameHarness.getInt("Sprites", "moves");
		int score = 1000 + Math.max(0, 500 - moves)
			+ Math.max(0, 200 - 10 * GameHarness.getInt("Sprites", "hits"))
			+ 10 * GameHarness.getInt("Sprites", "bonus")
			+ Math.max(0, 300 - 10 * GameHarness.getInt("Sprites", "ghosts"));
		assertEquals(score, GameHarness.getInt("Sprites", "totalScore"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(12, Walk.state());
		assertEquals(((String[][]) GameHarness.get(GameHarness.canvas(), "achievementTable"))[0][1],
			GameHarness.get("Sprites", "selectedName"));
		GameHarness.press(GameHarness.FIRE);
		for (int i = 0; i < 130; i++) { System.out.println("DBG1 " + i + " st=" + Walk.state() + " t=" + GameHarness.get("Sprites", "lastTime") + " mode=" + GameHarness.get("GameCanvas", "mode") + " la=" + GameHarness.get("GameCanvas", "loadingActive") + " ss=" + GameHarness.get("GameCanvas", "screenState") + " step=" + GameHarness.get("GameCanvas", "loadingStep") + " li=" + GameHarness.get("GameCanvas", "listIndex")); GameHarness.frames(1); }
		assertEquals(1, GameHarness.getInt("GameCanvas", "listIndex"));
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
		GameHarness.waitFor("GameCanvas", "mode", 1, 150);
		GameHarness.waitFor("GameCanvas", "loadingActive", 0, 50);
		GameHarness.frames(2);
		GameHarness.press(GameHarness.SOFT_LEFT);
		for (int i = 0; i < 8; i++) { System.out.println("DBG0 st=" + Walk.state() + " slide=" + GameHarness.get("Sprites", "slideActive") + " sy=" + GameHarness.get("Sprites", "slideY") + " t=" + GameHarness.get("Sprites", "lastTime") + " hid=" + GameHarness.get("GameCanvas", "hidden") + " mode=" + GameHarness.get("GameCanvas", "mode") + " la=" + GameHarness.get("GameCanvas", "loadingActive") + " ss=" + GameHarness.get("GameCanvas", "screenState") + " mb=" + GameHarness.get("Sprites", "menuButton")); GameHarness.frames(1); }
		untilState(1, 20);
		GameHarness.set("Sprites", "menuIndex", new Integer(0));
		GameHarness.press(GameHarness.FIRE);
		untilState(0, 20);
		GameHarness.press(GameHarness.SOFT_LEFT);
		untilState(1, 20);
		menu(2, 3);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.getInt(GameHarness.get("GameCanvas", "levelPanel"),
			"pageIndex"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(1, Walk.state());
		for (int item = 3; item <= 4; item++) {
			menu(item, item + 2);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			assertEquals(1, Walk.state());
		}
		menu(1, 4);
		assertEquals(GameHarness.text(9), levelPanel());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(10, GameHarness.getInt("GameCanvas", "screenState"));
		GameHarness.waitFor("GameCanvas", "mode", 1, 150);
		GameHarness.waitFor("GameCanvas", "loadingActive", 0, 50);
		GameHarness.frames(2);
		assertEquals(1, GameHarness.getInt("GameCanvas", "listIndex"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		untilState(1, 20);
		menu(3, 5);
		long t0 = ((Long) GameHarness.get("Sprites", "lastTime")).longValue();
		GameHarness.press(GameHarness.FIRE);
		System.out.println("DBG frames during press " + (((Long) GameHarness.get("Sprites", "lastTime")).longValue() - t0) + " st=" + Walk.state() + " ss=" + GameHarness.getInt("GameCanvas", "screenState") + " hidden=" + GameHarness.get("GameCanvas", "hidden"));
		GameHarness.frames(5);
		System.out.println("DBG later st=" + Walk.state() + " ss=" + GameHarness.getInt("GameCanvas", "screenState"));
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));
		assertEquals(3, GameHarness.getInt("GameCanvas", "mode"));

		GameHarness.set("GameCanvas", "selectedLevel", new Integer(4));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(score, ((int[]) GameHarness.get("GameCanvas", "highScores"))[0]);
	}
}
