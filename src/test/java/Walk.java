import java.lang.reflect.Array;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Plays a loaded level for the level tests: units by their 1-based slot (as the level scripts
 * name them), walking by held arrow keys, waiting on what the game does.
 */
final class Walk {

	/** The player's colour on screen. */
	static final int PLAYER = 0x2050E0;

	interface Cond {
		boolean ok() throws Exception;
	}

	static Object unit(int slot) throws Exception {
		// Slots are 1-based and the array 0-based. A slot reads null once its unit has left the
		// list.
		return Array.get(GameHarness.get("Sprites", "sprites"), slot - 1);
	}

	static Object player() throws Exception {
		return GameHarness.get("GameCanvas", "player");
	}

	static int state() throws Exception {
		return GameHarness.getInt("Sprites", "state");
	}

	static int cam(String axis) throws Exception {
		return GameHarness.getInt("Sprites", "cam" + axis);
	}

	/** The text of the in-game screens (failed, complete, confirmations). */
	static String textPanel() throws Exception {
		return (String) GameHarness.get(GameHarness.get("GameCanvas", "textPanel"), "text");
	}

	static void untilState(final int state, int frames) throws Exception {
		until("level state " + state, frames, new Cond() {
			public boolean ok() throws Exception {
				return state() == state;
			}
		});
	}

	static int get(Object unit, String field) throws Exception {
		Object v = GameHarness.get(unit, field);
		// Flags read as 0 or 1 so that flags and numbers compare alike.
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0)
			: ((Number) v).intValue();
	}

	/** "x,y" of a unit's tile, "gone" once it left the unit list. */
	static String tile(Object unit) throws Exception {
		return unit == null ? "gone" : get(unit, "tileX") + "," + get(unit, "tileY");
	}

	static void until(String what, int frames, Cond c) throws Exception {
		// The condition is checked before each frame, so one that already holds costs no frame.
		for (int i = 0; i < frames; i++) {
			if (c.ok()) {
				return;
			}
			GameHarness.frames(1);
		}
		throw new AssertionError("waited for " + what);
	}

	/** Waits until the unit in the slot stands on the tile, facing the way given. */
	static void at(final int slot, final int x, final int y, final int facing) throws Exception {
		until(slot + " at " + x + "," + y, 400, new Cond() {
			public boolean ok() throws Exception {
				Object u = unit(slot);
				return tile(u).equals(x + "," + y) && get(u, "facingDir") == facing;
			}
		});
	}

	/**
	 * Waits until a level starts loading and has loaded, and two more frames: keys pressed in
	 * the frame that ends the loading are dropped with Input.reset(). To save time, the idle
	 * frames between the loading's parts (steps 0, 30, 60 and 90) are skipped.
	 */
	static void loaded() throws Exception {
		GameHarness.waitFor("GameCanvas", "loadingActive", 1, 50);
		for (int i = 0; i < 150 && GameHarness.getInt("GameCanvas", "loadingActive") == 1; i++) {
			int step = GameHarness.getInt("GameCanvas", "loadingStep");
			// Steps outside each part jump ahead: for example, step 10 goes to 28, 40 to 58 and 70
			// to 88. Steps 0..1, 26..31, 56..61 and from 86 run as the game takes them.
			int next = step < 2 ? 0 : step < 26 ? 28 : step < 32 ? 0 : step < 56 ? 58
				: step < 62 ? 0 : step < 86 ? 88 : 0;
			if (next > 0) {
				GameHarness.set("GameCanvas", "loadingStep", new Integer(next));
			}
			GameHarness.frames(1);
		}
		// Mode 1 is play.
		GameHarness.waitFor("GameCanvas", "mode", 1, 10);
		GameHarness.frames(2);
	}

	/** From the main menu: plays the level, chosen in the level list. */
	static void playLevel(int level) throws Exception {
		GameHarness.set("GameCanvas", "selectedMenuItem", new Integer(0));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("GameCanvas", "screenState", 3, 50);
		GameHarness.set("GameCanvas", "listIndex", new Integer(level));
		GameHarness.press(GameHarness.FIRE);
		loaded();
	}

	private static DisplayAccess keys() {
		// Keys go straight to the emulator's display, so a key stays down until released here.
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Holds the key until the condition holds (checked every 10 ms, so the key goes up in the
	 * frame that met it), or for at most ms milliseconds.
	 */
	static void hold(int key, int ms, Cond c) throws Exception {
		keys().keyPressed(key);
		// Only the sleeps are counted, so ms bounds the wait roughly.
		for (int t = 0; t < ms && !c.ok(); t += 10) {
			Thread.sleep(10);
		}
		keys().keyReleased(key);
		GameHarness.frames(2);
	}

	/**
	 * Walks the player to the tile, x first, holding each key until the player stands on the
	 * tile's edge; stops at what blocks it for a second or when the level ends.
	 */
	static void go(int x, int y) throws Exception {
		for (int axis = 0; axis < 2; axis++) {
			final String f = axis == 0 ? "pixelX" : "pixelY";
			// Positions are in quarter tiles, so tile 3 is pixel 12.
			final int want = 4 * (axis == 0 ? x : y);
			final int have = get(player(), f);
			// An axis already reached is skipped, and so is every axis once the level has left
			// state 0.
			if (have == want || state() != 0) {
				continue;
			}
			hold(axis == 0 ? (have < want ? GameHarness.RIGHT : GameHarness.LEFT)
				: (have < want ? GameHarness.DOWN : GameHarness.UP), 20000, new Cond() {
				// idle counts checks without movement: 100 checks of 10 ms is about a second.
				int last = have, idle = 0;

				public boolean ok() throws Exception {
					int p = get(player(), f);
					idle = p == last ? idle + 1 : 0;
					last = p;
					return p == want || idle > 100 || state() != 0;
				}
			});
		}
	}

	/** Holds the key until the unit in the slot starts moving, then waits until it stops. */
	static void push(int slot, int key) throws Exception {
		final Object u = unit(slot);
		keys().keyPressed(key);
		until("push", 30, new Cond() {
			public boolean ok() throws Exception {
				// A queueTop of -1 means the unit's move queue is empty.
				return get(u, "queueTop") != -1;
			}
		});
		keys().keyReleased(key);
		until("pushed", 30, new Cond() {
			public boolean ok() throws Exception {
				return get(u, "queueTop") == -1;
			}
		});
		GameHarness.frames(2);
	}

	/** True if a pixel of the colour shows in the screen box. */
	static boolean seen(int colour, int x0, int y0, int w, int h) {
		for (int x = x0; x < x0 + w; x++) {
			for (int y = y0; y < y0 + h; y++) {
				if (GameHarness.pixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}
}
