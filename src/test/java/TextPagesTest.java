/*
 * Opens three main menu entries by setting selectedMenuItem and pressing fire, checks the text the
 * panel shows, and goes back with the right soft key. The help is compared with texts 30 to 32,
 * the about text with text 33 carrying the version from the built JAD file, and the exit prompt
 * with text 11, whose left soft key destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.After;
import org.junit.Test;

/**
 * Help and about and the exit confirmation, through the real MIDlet.
 */
public class TextPagesTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	/**
	 * Selects the entry, presses fire and checks the screen state it leads to; for example, entry
	 * 5 leads to state 7.
	 */
	private static void open(int entry, int screen) throws Exception {
		GameHarness.set("GameCanvas", "selectedMenuItem", new Integer(entry));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(screen, GameHarness.getInt("GameCanvas", "screenState"));
	}

	private static Object panel() throws Exception {
		return GameHarness.get("GameCanvas", "textPanel");
	}

	private static int pageIndex() throws Exception {
		return GameHarness.getInt(panel(), "pageIndex");
	}

	private static String suiteVersion() throws Exception {
		BufferedReader in = new BufferedReader(new FileReader("target/game.jad"));
		String line;
		// Reads until the line that starts with the 15-character prefix MIDlet-Version:, whose
		// trimmed rest is the version.
		while (!(line = in.readLine()).startsWith("MIDlet-Version:")) {
		}
		in.close();
		return line.substring(15).trim();
	}

	@Test
	public void helpAboutAndExit() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();

		open(5, 7);
		assertEquals(GameHarness.text(30) + "\n\n" + GameHarness.text(31) + "\n\n"
			+ GameHarness.text(32), GameHarness.get(panel(), "text"));
		assertEquals(2, GameHarness.getInt(panel(), "pageCount"));
		// The help fills two pages, so a second DOWN stays on page 1.
		int[] pages = { 1, 1 };
		for (int i = 0; i < pages.length; i++) {
			GameHarness.press(GameHarness.DOWN);
			assertEquals(pages[i], pageIndex());
		}
		GameHarness.press(GameHarness.UP);
		assertEquals(0, pageIndex());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));

		open(6, 8);
		String about = (String) GameHarness.get(panel(), "text");
		String text = GameHarness.text(33);
		int at = text.indexOf("VERSION:");
		// The 14 characters starting at VERSION: are replaced by "VERSION: " followed by the suite
		// version.
		assertEquals(text.substring(0, at) + "VERSION: " + suiteVersion()
			+ text.substring(at + 14), about);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));

		open(7, 9);
		assertEquals(GameHarness.text(11), GameHarness.get(panel(), "text"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(2, GameHarness.getInt("GameCanvas", "screenState"));
		open(7, 9);
		Object main = GameHarness.get("Main", "main");
		// The left soft key on the exit prompt must leave the MIDlet destroyed within two frames.
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.frames(2);
		assertEquals(Boolean.TRUE, GameHarness.get(main, "destroyed"));
	}
}
