import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Playing a level, through the real MIDlet. Units are named by their
 * 1-based slot in the level file, as the level scripts name them.
 */
public class LevelPlayTest {

	/**
	 * The icon colours as read from the screen; the icon in front is found at (21,17).
	 */
	static final int ICE = 0x80E0FF, FIRE = 0xFF8020, NORMAL = 0xF0F0F0;

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	private static int toolSlot() throws Exception {
		return Walk.get(Walk.player(), "toolSlot");
	}

	/** Holds a digit key until the player's pixel field has the value. */
	private static void step(int digit, final String field, final int pixel) throws Exception {
		Walk.hold(digit, 2000, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.get(Walk.player(), field) == pixel;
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
		// The list index is set directly rather than scrolled to.
		GameHarness.set("GameCanvas", "listIndex", new Integer(10));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, GameHarness.getInt("GameCanvas", "loadingActive"));
		int step = GameHarness.getInt("GameCanvas", "loadingStep");
		GameHarness.frames(5);
		assertTrue(GameHarness.getInt("GameCanvas", "loadingStep") > step);
		GameHarness.waitFor("GameCanvas", "mode", 1, 150);
		GameHarness.waitFor("GameCanvas", "loadingActive", 0, 50);
		// The level holds 9 sprites.
		assertEquals(9, ((Object[]) GameHarness.get("Sprites", "sprites")).length);
		assertEquals("1,1", Walk.tile(Walk.player()));
		// keys pressed in the frame that ends the loading are dropped with Input.reset()
		GameHarness.frames(2);
		GameHarness.press(GameHarness.FIRE); // the start toast
		GameHarness.frames(2);
		assertTrue("floor tiles", Walk.seen(0x9A9A9A, 0, 0, 176, 220));
		assertTrue("player in the middle", Walk.seen(Walk.PLAYER, 76, 100, 24, 28));
		assertTrue(Walk.seen(ICE, 5, 5, 8, 8) && Walk.seen(FIRE, 13, 11, 8, 8)
			&& Walk.seen(NORMAL, 21, 17, 8, 8));

		int camX = Walk.cam("X"), camY = Walk.cam("Y");
		Walk.go(6, 1);
		assertEquals("4,1", Walk.tile(Walk.player()));
		assertEquals(3, Walk.get(Walk.player(), "facingDir"));
		// Three tiles to the right move the camera 16 px left and 8 px down per tile: 3 * 16 = 48
		// on X and 3 * 8 = 24 on Y.
		assertEquals(camX - 3 * 16, Walk.cam("X"));
		assertEquals(camY + 3 * 8, Walk.cam("Y"));
		assertTrue(Walk.seen(Walk.PLAYER, 76, 100, 24, 28));
		step('4', "pixelX", 12);
		// The tile already reads 3,1 while pixelX is still 12, part way into the step.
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

		// Key 0 cycles the tool slot: 0 to 1 (fire), then 1 to 2 (ice).
		GameHarness.keys("0");
		assertEquals(1, toolSlot());
		// the icon of the selected tool moves to the front at the next paint
		Walk.until("fire icon in front", 5, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.seen(FIRE, 21, 17, 8, 8);
			}
		});
		GameHarness.press(GameHarness.FIRE);
		Walk.until("burnt block", 40, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.unit(3) == null;
			}
		});
		GameHarness.keys("0");
		assertEquals(2, toolSlot());
		Walk.until("ice icon in front", 5, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.seen(ICE, 21, 17, 8, 8);
			}
		});

		// a locked tool (as script opcode 48 locks it) is skipped and the cancel mark blinks
		GameHarness.set(Walk.player(), "lockedAt1", Boolean.TRUE);
		// From slot 2 the cycle wraps to 0.
		GameHarness.keys("0");
		assertEquals(0, toolSlot());
		// The key is pressed through the display without a release, so the cancel mark can be seen
		// while it is held. On the way from 0 the locked slot 1 is skipped, and slot 2 is reached.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('0');
		Walk.until("cancel mark", 5, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.seen(0xE02020, 10, 10, 12, 6);
			}
		});
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('0');
		assertEquals(2, toolSlot());

		// the guard waits at the end of its walk facing down: the player is put behind it, on
		// screen, and freezes it; frozen, it does not turn to see the player
		Walk.at(7, 9, 3, 1);
		Walk.at(7, 9, 4, 1);
		GameHarness.call(Walk.player(), "moveToTile",
			new Object[] { new Byte((byte) 9), new Byte((byte) 3) });
		// The player at (9,3) is turned toward the guard at (9,4).
		GameHarness.set(Walk.player(), "facingDir", new Integer(1));
		GameHarness.call(GameHarness.get("GameCanvas", "gameEngine"), "centerOn",
			new Object[] { new Integer(9), new Integer(3), Boolean.TRUE });
		// units are not updated until the moved camera has drawn the floor
		GameHarness.frames(2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(30);
		// Mode 11 is the frozen guard. State 0 shows the player was not seen and play goes on.
		assertEquals(11, Walk.get(Walk.unit(7), "mode"));
		assertEquals(1, GameHarness.getInt("GameCanvas", "freezeCount"));
		assertEquals(0, Walk.state());

		// Four DOWN presses reach the exit item. The first FIRE opens its confirmation (state 6),
		// and the second quits.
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
	 * Level 4 (1 player (1,1), 2 engineer (2,2), 4 block (3,2), door tiles at (4..5,1..2)): the
	 * block pushed onto a door tile falls in and frees its own cell; the walls stay.
	 */
	@Test
	public void blockIntoDoor() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		Walk.playLevel(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		Walk.go(1, 2);
		Walk.go(2, 2);
		Walk.push(4, GameHarness.RIGHT);
		// Pushing right from (2,2) moves the block from (3,2) onto the door tile at (4,2). It
		// stops being alive at once, before it has fallen in.
		assertEquals("4,2", Walk.tile(Walk.unit(4)));
		assertEquals(0, Walk.get(Walk.unit(4), "alive"));
		byte[][] mask = (byte[][]) GameHarness.get(GameHarness.get("GameCanvas", "gameEngine"),
			"passFlags");
		// the wall at (1,0), above the start
		assertEquals(1, mask[3][4] & 1);
		Walk.until("block fallen in", 40, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.get(Walk.unit(4), "counter") == -1;
			}
		});
		// Tile (4,2) starts at passFlags[2 * 4][4 * 4] = [8][16]. It is cleared only once the fall
		// has ended (counter -1).
		assertEquals(0, mask[8][16]);
	}
}
