import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu, through the real MIDlet.
 */
public class MenuTest {

	@After
	public void stop() throws Exception {
		GameHarness.stop();
	}

	private static int selected() throws Exception {
		return GameHarness.getInt("GameCanvas", "selectedMenuItem");
	}

	/**
	 * The selected row, one lineSpacing high, lies whole in the 72 px menu box; without GMG the
	 * rows after the hidden entry 2 move up one line.
	 */
	private static void assertSelectedShownWhole() throws Exception {
		// Example: item 3 sits on row 2, so its top is at 2 * 16 + scrollPixel.
		int row = selected() > 2 ? selected() - 1 : selected();
		int y = row * 16 + GameHarness.getInt("GameCanvas", "scrollPixel");
		assertTrue("row top " + y, y >= 0 && y + 16 <= 72);
	}

	/**
	 * The entries slide in, up/down step over the hidden "more games" entry and scroll the list,
	 * and the challenge entry starts loading.
	 */
	@Test
	public void menuSelectionAndChallenge() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		// The entries slide in over several frames until slideIndex reaches 8.
		assertTrue(GameHarness.getInt("GameCanvas", "slideIndex") < 8);
		GameHarness.waitFor("GameCanvas", "slideIndex", 8, 50);
		int[] pos = (int[]) GameHarness.get("GameCanvas", "menuPositions");
		Object font = GameHarness.get("GameCanvas", "fontWhite");
		Object width = GameHarness.call(font, "measureWidth",
			new Object[] { GameHarness.text(15).toCharArray() });
		// Once in place, the first label ends 6 px from the right edge of the 176 px screen.
		assertEquals(176 - 6, pos[0] + ((Integer) width).intValue());

		// Without GMG, DOWN passes over entry 2. At the last entry, 7, it stays put.
		int[] down = { 1, 3, 4, 5, 6, 7, 7 };
		for (int i = 0; i < down.length; i++) {
			GameHarness.press(GameHarness.DOWN);
			assertEquals(down[i], selected());
			assertSelectedShownWhole();
		}
		// Item 7 is on row 6: 6 * 16 - 48 = 48, and 48 + 16 = 64 fits in the 72 px box.
		assertEquals(-48, GameHarness.getInt("GameCanvas", "scrollPixel"));
		int[] up = { 6, 5, 4, 3, 1 };
		for (int i = 0; i < up.length; i++) {
			GameHarness.press(GameHarness.UP);
			assertEquals(up[i], selected());
			assertSelectedShownWhole();
		}
		assertEquals(0, GameHarness.getInt("GameCanvas", "scrollPixel"));

		// SOFT_LEFT on item 1 starts the challenge: screen state 10, with loading begun.
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(10, GameHarness.getInt("GameCanvas", "screenState"));
		assertEquals(Boolean.TRUE, GameHarness.get("GameCanvas", "loadingActive"));
		assertEquals(Boolean.TRUE, GameHarness.get("Sprites", "challengeMode"));
	}

	/**
	 * With GMG in the suite's properties the "more games" entry is selectable; it hands the URL
	 * to the platform and ends the MIDlet.
	 */
	@Test
	public void moreGamesWithGmg() throws Exception {
		// A copy of the built descriptor with GMG appended. The built file itself is left
		// unchanged.
		File jad = File.createTempFile("gmg", ".jad");
		jad.deleteOnExit();
		Files.copy(new File("target/game.jad").toPath(), jad.toPath(),
			java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		FileWriter w = new FileWriter(jad, true);
		w.write("GMG: http://localhost/\n");
		w.close();
		final StringBuffer messages = new StringBuffer();
		// The URL handed to the platform is seen as a message from the emulator.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				messages.append(text);
			}
		});
		GameHarness.start(null, jad.getPath());
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(2, selected());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(3);
		assertTrue(messages.toString(), messages.toString().endsWith("http://localhost/"));
		assertEquals(Boolean.TRUE, GameHarness.get("GameCanvas", "quit"));
	}
}
