import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules levels rest on: routes, a guard's line of sight, the result score. One start of the
 * game is shared, with level 1 loaded (map rows "#........#", "#.##..##.#", "#........#", a
 * bush at (4,2), the guard in slot 3) and held still in the in-game menu (state 1).
 */
public class LevelRulesTest {

	private static Object engine;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		Walk.playLevel(1);
		// State 1 holds the units still, and all tests share this one start. Any engine or unit
		// state a test changes must be put back.
		GameHarness.set("Sprites", "state", new Integer(1));
		engine = GameHarness.get("GameCanvas", "gameEngine");
	}

	@AfterClass
	public static void stop() throws Exception {
		GameHarness.stop();
	}

	private static Vector route(int x1, int y1, int x2, int y2) throws Exception {
		return (Vector) GameHarness.call(engine, "findRoute", new Object[] { new Integer(x1),
			new Integer(y1), new Integer(x2), new Integer(y2) });
	}

	/** The route's tiles from the start's neighbour to the goal, "x,y" each. */
	private static String tiles(Vector v) {
		StringBuffer b = new StringBuffer();
		// findRoute keeps the goal at index 0 and the start's neighbour last, so the route is read
		// backwards.
		for (int i = v.size() - 1; i >= 0; i--) {
			byte[] p = (byte[]) v.elementAt(i);
			b.append(p[0]).append(',').append(p[1]).append(i > 0 ? " " : "");
		}
		return b.toString();
	}

	/** Around a wall, up to a blocked goal, and none out of a walled-in tile. */
	@Test
	public void findRoute() throws Exception {
		// (2,2) is a wall between (2,1) and (2,3)
		assertEquals("1,1 1,2 1,3 2,3", tiles(route(2, 1, 2, 3)));
		// a goal on a wall: the route leads next to it, the goal kept first
		assertEquals("2,1 3,1 3,2", tiles(route(1, 1, 3, 2)));
		boolean[][] walls = (boolean[][]) GameHarness.get(engine, "blocked");
		// Setting both [1][2] and [2][1] closes (1,1) on its two open sides, whichever index is x.
		walls[1][2] = walls[2][1] = true;
		try {
			assertEquals(null, route(1, 1, 5, 5));
		} finally {
			walls[1][2] = walls[2][1] = false;
		}
	}

	private static boolean sees(int facing, int x, int y) throws Exception {
		Object guard = Walk.unit(3);
		GameHarness.set(guard, "facingDir", new Integer(facing));
		GameHarness.set(Walk.player(), "tileX", new Integer(x));
		GameHarness.set(Walk.player(), "tileY", new Integer(y));
		return ((Boolean) GameHarness.call(guard, "scanForTarget", new Object[0])).booleanValue();
	}

	/**
	 * A guard at (5,3) sees three rows ahead, widening from 3 to 5 tiles; not behind a wall,
	 * not behind itself, not on a hiding place.
	 */
	@Test
	public void guardsLineOfSight() throws Exception {
		GameHarness.call(Walk.unit(3), "moveToTile",
			new Object[] { new Byte((byte) 5), new Byte((byte) 3) });
		// Facing 2 looks toward smaller x and facing 3 toward larger x. Here (4,3) is one tile
		// ahead, (2,3) is three ahead, and (1,3), four ahead, is out of range.
		assertTrue(sees(2, 4, 3) && sees(2, 2, 3) && sees(2, 3, 5) && sees(3, 8, 3));
		assertEquals(false, sees(2, 1, 3));
		assertEquals(false, sees(2, 3, 1)); // behind the wall at (3,2)
		assertEquals(false, sees(3, 3, 3));
		assertEquals(false, sees(2, 4, 2)); // the bush
		// Tile state -1 takes the bush away so the same tile becomes visible. Setting 8 puts the
		// bush back for the other tests.
		GameHarness.call(Walk.unit(4), "setTileState", new Object[] { new Integer(-1) });
		assertTrue(sees(2, 4, 2));
		GameHarness.call(Walk.unit(4), "setTileState", new Object[] { new Integer(8) });
	}

	private static int score(int moves, int toolUses, int bonus, int timesSpotted) throws Exception {
		GameHarness.set("Sprites", "moves", new Integer(moves));
		GameHarness.set("Sprites", "toolUses", new Integer(toolUses));
		GameHarness.set("Sprites", "bonus", new Integer(bonus));
		GameHarness.set("Sprites", "timesSpotted", new Integer(timesSpotted));
		GameHarness.set("Sprites", "totalScore", new Integer(0));
		// State 9 computes the result score. Returning to state 1 holds the level still again.
		GameHarness.call(engine, "setState", new Object[] { new Integer(9) });
		GameHarness.set("Sprites", "state", new Integer(1));
		return GameHarness.getInt("Sprites", "totalScore");
	}

	/** 1000 + 500 - moves + 200 - 10 tool uses + 10 guards out + 300 - 10 times seen, none below 0. */
	@Test
	public void resultScore() throws Exception {
		// 1000 + max(0, 500-600) + max(0, 200-250) + 10*2 + max(0, 300-310) = 1000 + 0 + 0 + 20 +
		// 0.
		assertEquals(1000 + 20, score(600, 25, 2, 31));
	}
}
