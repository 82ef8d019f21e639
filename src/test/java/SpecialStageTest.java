import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Level 11, the special stage, through the real MIDlet: the entity rises and
 * walks, the charge gauge gates the cannons, a charged shot along the entity's row knocks it
 * down, a tool hit from its left hurts it, its energy stops at 0, and beating it completes the
 * level and leads to the credits.
 */
public class SpecialStageTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	static int mode() throws Exception {
		return GameHarness.getInt(GameHarness.get("Sprites", "specialStage"), "mode");
	}

	static int stat(String field) throws Exception {
		return GameHarness.getInt("Settings", field);
	}

	static void waitMode(int m) throws Exception {
		for (int i = 0; i < 300 && mode() != m; i++) {
			GameHarness.frames(1);
		}
		assertEquals(m, mode());
	}

	/** True when the HUD pixel is lit (red above 0x80), dark otherwise. */
	static boolean lit(int x, int y) {
		return (GameHarness.pixel(x, y) >> 16) > 0x80;
	}

	@Test
	public void beatTheEntity() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		// the cheat, whose last '*' also turns god mode on, so that no bomb ends the run
		GameHarness.keys("17**");
		GameHarness.press(GameHarness.SOFT_RIGHT);
		Walk.playLevel(11);
		assertEquals(1, GameHarness.getInt("Sprites", "specialStageActive"));
		// The stage opens in mode 14 with a toast, which FIRE dismisses.
		assertEquals(14, mode());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(null, GameHarness.get("GameCanvas", "toastText"));
		int w = GameHarness.getInt("GameCanvas", "screenWidth");
		int h = GameHarness.getInt("GameCanvas", "screenHeight");
		// The energy bar is 64 px wide and centred; this is its first pixel inside. For w = 176:
		// (176 - 64) / 2 + 1 = 57.
		int energyX = (w - 64) / 2 + 1;
		// The last of the six gauge segments sits 8 px in from the right and bottom.
		int lastSegmentX = w - 8;
		assertTrue(lit(energyX, 8));

		Walk.go(1, 6);
		Walk.go(1, 3);
		// Facing right puts the player at the cannon, whose tile x is 2.
		GameHarness.press(GameHarness.RIGHT);
		Object cannon = ((Object[]) GameHarness.get("Sprites", "sprites"))[2];
		assertEquals(2, GameHarness.getInt(cannon, "tileX"));
		// the gate: one segment of six charged, the cannon stays idle and the charge goes on
		GameHarness.set("Settings", "cannonCharge", new Integer(stat("chargeStep")));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameHarness.getInt(cannon, "mode"));
		// Firing below a full gauge neither fires nor stops the charge from rising.
		assertTrue(stat("cannonCharge") > stat("chargeStep"));
		assertEquals(false, lit(lastSegmentX, h - 8));
		GameHarness.waitFor("Settings", "cannonCharge", 6 * stat("chargeStep"), 60);
		// Two frames let the HUD be drawn before its pixels are read.
		GameHarness.frames(2);
		assertTrue(lit(lastSegmentX, h - 8));
		// a full gauge fires along the row: the entity is hit (9, +50), then down (11)
		int m = mode();
		// The entity may be in any of these modes when the shot is fired.
		assertTrue("mode " + m, m == 0 || m == 8 || m == 14);
		int score = stat("score");
		GameHarness.press(GameHarness.FIRE);
		waitMode(9);
		// The test uses >= because more score may come in the same frames.
		assertTrue(stat("score") >= score + 50);
		// The shot spends the charge.
		assertTrue(stat("cannonCharge") < stat("chargeStep"));

		// a tool used from the tile to its left while it is down: hurt (13, +100); energy 5 less
		// the cost of 10 stops at 0, which beats it (15) and completes the level
		int x = GameHarness.getInt(GameHarness.get("Sprites", "specialStage"), "tileX");
		Walk.go(1, 4);
		Walk.go(x - 1, 4);
		Walk.go(x - 1, 3);
		waitMode(11);
		// Energy 5 against a cost of 10 must stop at 0, not go below.
		GameHarness.set("Settings", "energy", new Integer(5));
		score = stat("score");
		GameHarness.press(GameHarness.FIRE);
		assertEquals(13, mode());
		assertEquals(0, stat("energy"));
		assertTrue(stat("score") >= score + 100);
		waitMode(15);
		assertEquals(false, lit(energyX, 8));
		GameHarness.waitFor("Sprites", "state", 8, 80);
		// level complete, its scores, the achievement, then the credits of the last level
		for (int i = 0; i < 6 && GameHarness.getInt("Sprites", "state") != 10; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.frames(5);
		}
		assertEquals(10, GameHarness.getInt("Sprites", "state"));
	}
}
