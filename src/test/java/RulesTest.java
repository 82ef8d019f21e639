/*
 * Tests the game's rules by reaching its classes, fields and methods through GameHarness
 * reflection, with no key presses: unlocking achievements by event and by counter,
 * RecordStoreCache storage, PagedText page stepping, BitmapFont wrapping, and loaders fed streams
 * that deliver a few bytes per read. start() launches the game once, and canvas holds the instance
 * that the instance calls go to. A test that changes shared state puts it back for the next one,
 * as freshAchievements, the counter resets and the frozen flag reset do.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on: achievements, RecordStoreCache, PagedText paging,
 * BitmapFont.wrapText and the resource loaders. One start of the game is shared: these tests
 * press no keys and only need its classes, texts, fonts and record store.
 */
public class RulesTest {

	/**
	 * Set once in start(); call() and freshAchievements() read and write the canvas's fields
	 * through it.
	 */
	private static Object canvas;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start();
		canvas = GameHarness.canvas();
	}

	@AfterClass
	public static void stop() throws Exception {
		GameHarness.stop();
	}

	/**
	 * A negative arg means the method takes no argument, so call("checkAchievements", -1) passes
	 * an empty array, while 0 and up go in as one Integer; the result must be a Boolean.
	 */
	private static boolean call(String method, int arg) throws Exception {
		Object[] args = arg < 0 ? new Object[0] : new Object[] { new Integer(arg) };
		return ((Boolean) GameHarness.call(canvas, method, args)).booleanValue();
	}

	/**
	 * Replaces the canvas's unlock flags with a new all-zero array of 20 slots and returns it, so
	 * each test starts with nothing unlocked and reads the game's unlocks from that array.
	 */
	private static byte[] freshAchievements() throws Exception {
		byte[] unlocked = new byte[20];
		GameHarness.set(canvas, "achievementUnlocked", unlocked);
		return unlocked;
	}

	/** Events map to slots 0..8 once each; events 2, 6 and 10 unlock nothing. */
	@Test
	public void unlockAchievementByEvent() throws Exception {
		byte[] unlocked = freshAchievements();
		String[][] table = (String[][]) GameHarness.get(canvas, "achievementTable");
		String[] names = (String[]) GameHarness.get(canvas, "unlockNotices");
		// Slot i is unlocked by events[i], so event 3 fills slot 2 and event 11 fills slot 8.
		int[] events = { 0, 1, 3, 4, 5, 7, 8, 9, 11 };
		for (int slot = 0; slot < events.length; slot++) {
			assertTrue(call("unlockAchievement", events[slot]));
			assertEquals(1, unlocked[slot]);
			assertEquals(table[slot][1], names[slot]);
			// Repeating the same event reports false because its slot is already set.
			assertEquals(false, call("unlockAchievement", events[slot]));
		}
		// The copy lets the check below show that events 2, 6 and 10 changed no slot.
		byte[] before = (byte[]) unlocked.clone();
		// The || chain stops at the first true, so in the passing case all three calls run and
		// each returns false.
		assertEquals(false, call("unlockAchievement", 2) || call("unlockAchievement", 6)
			|| call("unlockAchievement", 10));
		assertArrayEquals(before, unlocked);
	}

	/** Each counter unlocks its slot at its threshold, not below; unlockAchievement checks too. */
	@Test
	public void checkAchievementsByCounter() throws Exception {
		// Parallel arrays: counter i must reach thresholds[i] to unlock slots[i]. For example,
		// stepCount at 1999 unlocks nothing, and at 2000 it sets slot 11.
		String[] counters = { "gearCount", "stepCount", "killedCount", "detectedCount",
			"challengeCompleted", "allyCount", "terminalUseCount", "burnCount", "freezeCount", "cannonUseCount" };
		int[] thresholds = { 10, 2000, 20, 50, 1, 10, 20, 10, 10, 20 };
		int[] slots = { 9, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
		for (int i = 0; i < counters.length; i++) {
			byte[] unlocked = freshAchievements();
			// One below the threshold, checkAchievements must report no unlock.
			GameHarness.set("GameCanvas", counters[i], new Integer(thresholds[i] - 1));
			assertEquals(counters[i], false, call("checkAchievements", -1));
			GameHarness.set("GameCanvas", counters[i], new Integer(thresholds[i]));
			assertTrue(counters[i], call("checkAchievements", -1));
			byte[] expected = new byte[20];
			expected[slots[i]] = 1;
			// Only the counter's own slot may be set, which shows no other counter rule fired at
			// this value.
			assertArrayEquals(counters[i], expected, unlocked);
			// Reset so this counter's slot is not unlocked again during the next counter's checks.
			GameHarness.set("GameCanvas", counters[i], new Integer(0));
		}
		// 20 gears or more unlock slot 10 but not slot 9
		byte[] unlocked = freshAchievements();
		GameHarness.set("GameCanvas", "gearCount", new Integer(20));
		// Event 2 unlocks nothing by itself, so this true result comes from the counter checks
		// that unlockAchievement also runs.
		assertTrue(call("unlockAchievement", 2));
		assertEquals(0, unlocked[9]);
		assertEquals(1, unlocked[10]);
		GameHarness.set("GameCanvas", "gearCount", new Integer(0));
	}

	private static String record(RecordStore rs, int id) throws Exception {
		return new String(rs.getRecord(id));
	}

	/** A new key appends a record, an update rewrites it, a record without a store name fails. */
	@Test
	public void recordStoreCache() throws Exception {
		Object cache = GameHarness.cls("RecordStoreCache").newInstance();
		GameHarness.call(cache, "openStore", new Object[] { "rules" });
		GameHarness.call(cache, "putValue", new Object[] { "a", "1" });
		GameHarness.call(cache, "putValue", new Object[] { "b", "x:y" });
		// A second put for key a rewrites record 1 in place, so the count below stays 2.
		GameHarness.call(cache, "putValue", new Object[] { "a", "2" });
		RecordStore rs = RecordStore.openRecordStore("rules", false);
		assertEquals(2, rs.getNumRecords());
		// A record holds store name, key and value joined by ':'. A value that contains ':' is
		// kept whole, as the b record shows.
		assertEquals("rules:a:2", record(rs, 1));
		assertEquals("rules:b:x:y", record(rs, 2));
		GameHarness.call(cache, "closeStore", new Object[0]);

		// A new instance must rebuild its values from the stored records. getValue is called
		// through the class name, not the instance.
		cache = GameHarness.cls("RecordStoreCache").newInstance();
		GameHarness.call(cache, "openStore", new Object[] { "rules" });
		assertEquals("2", GameHarness.call("RecordStoreCache", "getValue", new Object[] { "a" }));
		assertEquals("x:y", GameHarness.call("RecordStoreCache", "getValue",
			new Object[] { "b" }));
		GameHarness.call(cache, "closeStore", new Object[0]);

		rs = RecordStore.openRecordStore("rules", false);
		// Adds a 4-byte record whose store-name part is empty, so the next open reads it.
		rs.addRecord(":c:3".getBytes(), 0, 4);
		rs.closeRecordStore();
		try {
			GameHarness.call(GameHarness.cls("RecordStoreCache").newInstance(), "openStore",
				new Object[] { "rules" });
			// Reached only if openStore returned normally. An AssertionError is not an
			// InvocationTargetException, so it passes the catch and fails the test.
			throw new AssertionError("record without a store name read");
		} catch (InvocationTargetException e) {
			// Reflection wraps what openStore threw, so the check is on the cause.
			assertTrue(e.getCause() instanceof RecordStoreNotFoundException);
		}
	}

	/**
	 * Uses the first public constructor, passing the text, the width and height in pixels, and the
	 * game's small font.
	 */
	private static Object paged(String text, int width, int height) throws Exception {
		return GameHarness.cls("PagedText").getConstructors()[0].newInstance(new Object[] {
			text, new Integer(width), new Integer(height), GameHarness.get("GameCanvas",
				"fontSmall") });
	}

	/** Pages of whole lines; advance and retreat report true only at the last/first page. */
	@Test
	public void pagedTextPaging() throws Exception {
		// the small font: lines of 8 + 2 px, so 20 px hold 2 lines and 5 lines make 3 pages
		Object text = paged("one\ntwo\nthree\nfour\nfive", 150, 25);
		assertEquals(2, GameHarness.getInt(text, "linesPerPage"));
		assertEquals(3, GameHarness.getInt(text, "pageCount"));
		// advance returns true only when it is called on the last page. The first two calls move
		// to pages 1 and 2 and return false; the third finds page 2 already last and returns true.
		boolean[] ends = { false, false, true };
		for (int i = 0; i < ends.length; i++) {
			assertEquals(ends[i], GameHarness.call(text, "advance", new Object[0]));
		}
		assertEquals(2, GameHarness.getInt(text, "pageIndex"));
		// retreat mirrors this from page 2: it moves to 1, then to 0, then returns true at page 0.
		for (int i = 0; i < ends.length; i++) {
			assertEquals(ends[i], GameHarness.call(text, "retreat", new Object[0]));
		}
		assertEquals(0, GameHarness.getInt(text, "pageIndex"));
	}

	/**
	 * wrapText gives rows of {start, inclusive end, width}. Each row is cut from s, checked
	 * against measureWidth and the limit, and followed by '|', so the result shows where the rows
	 * break.
	 */
	private static String wrap(String s, int width) throws Exception {
		Object font = GameHarness.get("GameCanvas", "fontSmall");
		short[][] lines = (short[][]) GameHarness.call(font, "wrapText",
			new Object[] { s, new Integer(width) });
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// A row of width 0 is taken as the empty line between two newlines, and its indices
			// are not used.
			String line = lines[i][2] == 0 ? "" : s.substring(lines[i][0], lines[i][1] + 1);
			Object w = GameHarness.call(font, "measureWidth", new Object[] { line.toCharArray() });
			assertEquals(line, ((Integer) w).intValue(), lines[i][2]);
			assertTrue(line, lines[i][2] <= width);
			b.append(line).append('|');
		}
		return b.toString();
	}

	/** Breaks at spaces within the width, at each newline, with the measured width per row. */
	@Test
	public void bitmapFontWrapText() throws Exception {
		// At 40 px two three-letter words fit per row, and at 100 px five. The empty row in the
		// third case comes from the double newline, and a single word gives one row.
		assertEquals("aaa bbb|ccc ddd|eee fff|ggg hhh|", wrap("aaa bbb ccc ddd eee fff ggg hhh", 40));
		assertEquals("aaa bbb ccc ddd eee|fff ggg hhh|", wrap("aaa bbb ccc ddd eee fff ggg hhh", 100));
		assertEquals("one|two||three|", wrap("one\ntwo\n\nthree", 100));
		assertEquals("word|", wrap("word", 100));
	}

	private static byte[] bytes(String resource) throws Exception {
		// Read from the source tree relative to the working directory; resource names start with
		// '/'.
		return Files.readAllBytes(Paths.get("src/main/resources" + resource));
	}

	/** A resource that arrives at most three bytes a read, as a compressed jar entry may. */
	private static DataInputStream chunked(String resource) throws Exception {
		// Each read(byte[], int, int) returns at most 3 bytes, so a loader passes only if it keeps
		// reading until all the bytes it needs have arrived.
		return new DataInputStream(new ByteArrayInputStream(bytes(resource)) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		});
	}

	/** A font, sprite data and map bytes read whole from streams that arrive in pieces. */
	@Test
	public void loadersReadStreamsInPieces() throws Exception {
		// A font built from the chunked stream must have an atlas as wide as the atlas of the
		// game's fontWhite.
		Object font = GameHarness.cls("BitmapFont").getConstructor(DataInputStream.class)
			.newInstance(chunked("/res/white.ssf"));
		Object atlas = GameHarness.get(font, "atlas");
		assertTrue("atlas decoded", atlas != null);
		Object[] none = new Object[0];
		Object loaded = GameHarness.get(GameHarness.get("GameCanvas", "fontWhite"), "atlas");
		assertEquals(GameHarness.call(loaded, "getWidth", none),
			GameHarness.call(atlas, "getWidth", none));

		// The same file read whole and in pieces must give equal frameRects and offsets.
		Object whole = GameHarness.cls("SpriteData").newInstance();
		GameHarness.call(whole, "read", new Object[] { new DataInputStream(
			new ByteArrayInputStream(bytes("/res/player.dat"))) });
		Object pieces = GameHarness.cls("SpriteData").newInstance();
		GameHarness.call(pieces, "read", new Object[] { chunked("/res/player.dat") });
		assertArrayEquals((byte[]) GameHarness.get(whole, "frameRects"),
			(byte[]) GameHarness.get(pieces, "frameRects"));
		assertArrayEquals((short[]) GameHarness.get(whole, "offsets"),
			(short[]) GameHarness.get(pieces, "offsets"));

		// readBytes is asked for 20 bytes and must return exactly the file's first 20.
		byte[] read = (byte[]) GameHarness.call("Sprites", "readBytes",
			new Object[] { chunked("/res/0.bin"), new Integer(20) });
		assertArrayEquals(Arrays.copyOf(bytes("/res/0.bin"), 20), read);
	}

	/**
	 * ice.dat: sequence 0 shows pieces 22 px wide from x -11, sequence 1 pieces 24 px wide from
	 * x -12. While animations are frozen, a counted loop is not used up.
	 */
	@Test
	public void spriteAnimationBoundsAndLoops() throws Exception {
		Object png = GameHarness.call("Sprites", "loadImage", new Object[] { "/res/ice.png" });
		Object anim = GameHarness.cls("SpriteAnimation").getConstructors()[0].newInstance(
			new Object[] { "/res/ice.dat", png, "/res/ice.png" });
		// Each sequence has three values: x, width and x plus width. So -11 + 22 gives 11, and -12
		// + 24 gives 12.
		short[] bounds = (short[]) GameHarness.get(anim, "bounds");
		assertArrayEquals(new short[] { -11, 22, 11, -12, 24, 12 },
			Arrays.copyOf(bounds, 6));

		// Sequence 1 with a loop count of 2; frozen is set through the class name.
		GameHarness.call(anim, "setSequence", new Object[] { new Integer(1), new Integer(2) });
		GameHarness.set("SpriteAnimation", "frozen", Boolean.TRUE);
		try {
			for (int i = 0; i < 3; i++) {
				GameHarness.call(anim, "draw",
					new Object[] { null, new Integer(0), new Integer(0) });
			}
		} finally {
			// Cleared in finally so that a failing draw does not leave animations frozen for the
			// other tests.
			GameHarness.set("SpriteAnimation", "frozen", Boolean.FALSE);
		}
		// The loop count set above is unchanged after three frozen draws.
		assertEquals(2, GameHarness.getInt(anim, "loopsLeft"));
	}
}
