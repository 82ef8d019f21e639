import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The level list on the first run and the cheat code, through the real MIDlet.
 */
public class LevelListTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	private static byte[] levels() throws Exception {
		return (byte[]) GameHarness.get("GameCanvas", "levelsInfo");
	}

	private static int listIndex() throws Exception {
		return GameHarness.getInt("GameCanvas", "listIndex");
	}

	/** True once the lock image shows left of the locked row at y on screen. */
	private static boolean lockShown(int y) throws Exception {
		// The & 0xFFFFFF drops the alpha byte of the image pixel, so it can be compared with the
		// screen colour from GameHarness.pixel.
		int lock = ImageIO.read(new File("src/main/resources/res/lock.png")).getRGB(5, 5)
			& 0xFFFFFF;
		// The list is drawn over several frames, so the lock is looked for over at most 20 frames
		// before it counts as not shown.
		for (int i = 0; i < 20; i++) {
			if (GameHarness.pixel(10, y) == lock) {
				return true;
			}
			GameHarness.frames(1);
		}
		return false;
	}

	@Test
	public void firstRunListAndCheatCode() throws Exception {
		GameHarness.start();
		// On a first run only level 0 of the 12 is unlocked.
		byte[] first = new byte[12];
		first[0] = 1;
		assertArrayEquals(first, levels());
		RecordStore rs = RecordStore.openRecordStore("sw3", false);
		// The record holds the 12 level bytes as characters after the "sw3:levelsInfo:" prefix.
		assertEquals("sw3:levelsInfo:" + new String(first), new String(rs.getRecord(1)));
		rs.closeRecordStore();

		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, GameHarness.getInt("GameCanvas", "screenState"));
		// row 1, "2. Guard Post", is locked: its lock is drawn at x 5, y 70
		assertEquals(true, lockShown(75));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(0, listIndex());
		assertEquals("1. Rusty Gate", GameHarness.text(((short[]) GameHarness.get("Tables",
			"levelNameIds"))[listIndex()]));

		GameHarness.keys("17**");
		assertEquals(Boolean.TRUE, GameHarness.get("GameCanvas", "cheatActive"));
		// the '*' that completes the code also turns god mode on: "GOD" is shown
		assertEquals(Boolean.FALSE, GameHarness.get("GameCanvas", "cribberMode"));
		// With the cheat on, '1' unlocks every level in memory only; the saved record below still
		// holds the first-run list.
		GameHarness.press('1');
		byte[] all = new byte[12];
		java.util.Arrays.fill(all, (byte) 1);
		assertArrayEquals(all, levels());
		rs = RecordStore.openRecordStore("sw3", false);
		assertEquals("sw3:levelsInfo:" + new String(first), new String(rs.getRecord(1)));
		rs.closeRecordStore();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(2, listIndex());
		assertEquals(false, lockShown(75));
		// Entering the same code again turns the cheat off.
		GameHarness.keys("17**");
		assertEquals(Boolean.FALSE, GameHarness.get("GameCanvas", "cheatActive"));

		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));
	}
}
