import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Guards, through the real MIDlet. Units are named by their 1-based slot in
 * the level file, as the level scripts name them.
 */
public class GuardTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	/**
	 * Level 1, "2. Guard Post" (1 player (1,1), 3 guard walking (2,3)-(7,3), 4 bush (4,2)): its
	 * start script locks the ice tool; the guard sees the player, chases it out of sight and
	 * catches it; OK on the failed screen reloads the level; hidden in the bush the player is
	 * not seen; caught again, back returns to the level list.
	 */
	@Test
	public void guardsSeeChaseAndCatch() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		Walk.playLevel(1);
		GameHarness.press(GameHarness.FIRE);
		// the start script locks the ice tool (opcode 48 [3, 0])
		assertEquals(1, Walk.get(Walk.player(), "lockedAt2"));
		assertEquals(0, Walk.get(Walk.player(), "lockedAt1"));
		Walk.at(3, 3, 3, 2);
		Walk.go(1, 2);
		// Up to 20 frames for unit 3 to reach subState 28, the test's "seen" condition.
		Walk.until("seen", 20, new Walk.Cond() {
			public boolean ok() throws Exception {
				return Walk.get(Walk.unit(3), "subState") == 28;
			}
		});
		Walk.go(1, 1);
		// State 7 is the failed screen.
		Walk.untilState(7, 200);
		// it left its walk on row 3 to follow the player
		assertEquals("1,2", Walk.tile(Walk.unit(3)));
		// Text 35 is read directly, 36 through Tables.textIds.
		assertEquals(GameHarness.text(35) + "\n" + GameHarness.textId(36), Walk.textPanel());

		GameHarness.press(GameHarness.FIRE);
		Walk.loaded();
		assertEquals("1,1", Walk.tile(Walk.player()));
		assertEquals(0, Walk.state());
		GameHarness.press(GameHarness.FIRE);

		Walk.at(3, 2, 3, 2);
		Walk.go(4, 1);
		Walk.go(4, 2);
		// passFlags is indexed in quarter tiles, so bush tile (4,2) is [8][16]; bit 8 is set there
		// while the player stands in it.
		assertEquals(8, ((byte[][]) GameHarness.get(GameHarness.get("GameCanvas", "gameEngine"),
			"passFlags"))[8][16] & 8);
		// the guard walks right along row 3, below and past the bush
		Walk.at(3, 7, 3, 3);
		assertEquals(0, Walk.state());
		// The guard walks past the hidden player without reaching subState 28.
		assertTrue(Walk.get(Walk.unit(3), "subState") != 28);

		Walk.go(4, 1);
		Walk.untilState(7, 300);
		// Back from the failed screen returns to the level list, screenState 3.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor("GameCanvas", "screenState", 3, 20);
		assertEquals(3, GameHarness.getInt("GameCanvas", "mode"));
	}
}
