/*
 * Runs a MIDP game's canvas: run() requests a repaint about every 80 ms, and paint() refreshes
 * Input and then shows the pause screen, a logo countdown, the menu screens, or hands the frame to
 * the shared Sprites engine for play. Menu state lives in static fields, mainly mode and
 * screenState, and handleInput and drawScreen both switch on screenState each frame, so keys are
 * handled before the matching screen is drawn. A level is loaded by stepLoading in stages spread
 * over frames while a bar is drawn, and the last stage switches mode to 1. Counters, achievements,
 * unlocked levels and best scores share one RecordStoreCache store: read at construction, written
 * by saveData, saveLevelInfo and updateBestScore. A key sequence seen by keyPressed toggles
 * cheatActive, which turns on extra key actions in paint and handleMapInput.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set to "0" through "10" by stepLoading as each loading stage completes, so the last value
	 * shows how far the most recent level load got.
	 */
	public static String loadTrace = "111";
	// key codes of the cheat sequence: '1', '7', '*', '*'
	public static int cheatCode[] = { Canvas.KEY_NUM1,Canvas.KEY_NUM7,Canvas.KEY_STAR,Canvas.KEY_STAR};
	public static boolean cheatActive = false;
	/**
	 * Index into cheatCode of the next key expected; it counts matched keys and returns to 0 after
	 * a full match or a wrong key.
	 */
	public static int cheatIndex = 0;
	/**
	 * Advances through cheatCode one matching key at a time and flips cheatActive when all four
	 * have matched in a row, so typing the sequence again turns it off. A non-matching key
	 * restarts the sequence, but key code 0 is ignored and keeps the progress. A wrong key is not
	 * tested again as a fresh start, e.g. 1, 1, 7, *, * fails because the second 1 only resets the
	 * index to 0, and the 7 then fails against cheatCode[0].
	 */
	private static void checkCheatCode(int keyCode){
		if(keyCode == cheatCode[cheatIndex]) {
			cheatIndex ++;
			if(cheatIndex == cheatCode.length) {
				cheatActive = !cheatActive;

				cheatIndex = 0;
			}
		} else if (keyCode != 0) {
			cheatIndex = 0;
		}
	}
	/**
	 * Wall-clock time at the end of the previous pass of run(); the gap to the next pass decides
	 * the automatic pause after 6000 ms.
	 */
	public static long lastFrameTime = 0L;

	/**
	 * Engine for the running level; rebuilt by stepLoading at loading step 30 and also used by
	 * drawLevelIcon as the cache for level icons.
	 */
	public static Sprites gameEngine;
	/**
	 * While true, the in-game frame shows texts[14] in the corner and a key with mask 131072 can
	 * start skipping; stepLoading clears it when a level starts.
	 */
	public static boolean skipAvailable = false;
	/**
	 * While set, paint draws only the sprite layer and run() yields instead of sleeping, so frames
	 * run without the 80 ms pacing; paint clears it once skipAvailable is false.
	 */
	public static boolean skipping = false;
	public static int skipOwnerSlot = -1;
	/**
	 * Ends the run() loop, which then calls destroyApp; set from the screen 9 confirmation and
	 * from main-menu entry 2.
	 */
	public static boolean quit = false;

	public static RecordStoreCache recordStore = null;

	private final static String RecordStoreName = "sw3";

	/**
	 * Pause flag: set by hideNotify and cleared by clearPause on a key with mask 262144; while
	 * set, and quit is not, paint draws only the pause screen.
	 */
	public static boolean hidden = false;

	/**
	 * All UI strings from /res/Text.lang, indexed directly or through Tables.textIds and
	 * Tables.levelNameIds; most drawing code assumes it is loaded.
	 */
	public static String[] texts = null;
	public static BitmapFont fontRed = null;

	public static BitmapFont fontWhite = null;
	public static BitmapFont fontSmall = null;

	/**
	 * Menu screen that handleInput and drawScreen act on: 0 sound prompt, 1 splash, 2 main menu, 3
	 * level list, 5 best scores, 6 sound and score-reset dialog, 7 and 8 paged text, 9 quit
	 * confirmation, 10 challenge loading, 11 achievements; stepLoading sets 12 when a level has
	 * started.
	 */
	public static int screenState = 0;

	/**
	 * Selected row of the screen 6 dialog: 0 toggles soundOn, 1 asks to clear the best scores;
	 * dialogOpen is true while that confirmation text is shown.
	 */
	public int dialogOption = 0;
	public boolean dialogOpen = false;
	/**
	 * Last achievement row index that fits the list area, written by drawScrollList each frame and
	 * read by handleListInput to decide when to scroll.
	 */
	public int lastVisibleRow = 0;
	public int selectedItem = 0;
	/**
	 * Packed RGB of the selection bar, swung between 2433832 and 9535405 by animateHighlight;
	 * highlightDown holds the current direction.
	 */
	public int highlightColor = 9535405;
	public boolean highlightDown = false;
	/**
	 * Number of achievement rows; drawScrollList indexes achievementTable, achievementPoints and
	 * achievementUnlocked by row, so it must not exceed their 20 entries.
	 */
	public int rowCount = 20;
	/**
	 * Vertical pixel shift applied to every achievement row; zero or negative, changed by whole
	 * rowHeight steps in handleListInput.
	 */
	public int scrollOffset = 0;
	public int rowHeight = 26;

	public boolean detailView = false;
	/**
	 * Per achievement: [0] title and [1] description, filled from texts by initAchievements.
	 */
	public String[][] achievementTable = new String[20][2];
	/**
	 * Points per achievement; every display multiplies them by 10.
	 */
	public byte[] achievementPoints = new byte[20];
	/**
	 * Nonzero once the achievement is earned; saved as the "Achievement" bytes record.
	 */
	public byte[] achievementUnlocked = new byte[20];
	/**
	 * Receives the description text of an achievement at the moment it unlocks.
	 */
	public String[] unlockNotices = new String[20];
	/**
	 * Progress counters compared with fixed thresholds in checkAchievements and saved as decimal
	 * strings by saveData; nothing in this class increments them.
	 */
	public static int gearCount = 0;
	public static int stepCount = 0;
	public static int killedCount = 0;
	public static int detectedCount = 0;
	public static int challengeCompleted = 0;
	public static int allyCount = 0;
	public static int terminalUseCount = 0;
	public static int burnCount = 0;
	public static int freezeCount = 0;
	public static int cannonUseCount = 0;
	public int gearFrame = 0;
	public static int lastVisibleIndex = 0;

	/**
	 * Page number of the best-score table on screen 5; each page moves the rows up by listHeight
	 * pixels.
	 */
	public static int scrollIndex = 0;
	public static int listTop = 70;
	public static int listHeight = 70;
	/**
	 * Best score per level, indexed like Tables.levelNameIds; filled by loadHighScores before
	 * screen 5 is shown.
	 */
	public static int[] highScores = null;
	public static int slideOffset = 0;
	public static int slideY = 0;
	public static int selectedMenuItem = 0;
	public static boolean soundOn = false;
	public static int frameCounter = 0;
	public static Image splashImage = null;
	public static Image bgImage = null;
	public static Image buttonImage = null;
	public static Image okImage = null;
	public static Image backImage = null;

	public static Image slashImage = null;
	public static Image slash2Image = null;
	public static Image gearImage = null;
	public static Image lineImage = null;
	public static Image steelLineImage = null;

	public static Image loadingImage = null;
	public static Image nextPageImage = null;

	public static Image lockImage = null;
	public static Image logoImage = null;
	public static PagedText toastPanel = null;
	public static PagedText textPanel = null;

	/**
	 * Main-menu labels, rebuilt from texts by resetMenu.
	 */
	public static String[] menuLabels = null;
	/**
	 * One (x, y) pair per label at indices 2i and 2i+1; x is animated by drawSlideMenu, y is fixed
	 * at i * lineSpacing.
	 */
	public static int[] menuPositions = null;
	/**
	 * Label currently sliding; drawSlideMenu moves only this one per frame.
	 */
	public static int slideIndex = 0;
	public static int menuHeight = 74;
	public static int lineSpacing = 16;
	/**
	 * Vertical shift of all menu labels, changed in lineSpacing steps by handleInput case 2 when
	 * the selection passes menuLastIndex.
	 */
	public static int scrollPixel = 0;
	public static int menuGap = 3;
	/**
	 * Visible band of the level list set by setListRange: a row is drawn only when its top lies
	 * within rangeTop..rangeTop + rangeHeight.
	 */
	public static int rangeTop = 0;
	public static int rangeHeight = 0;
	public static int rangeOffset = 0;
	/**
	 * Selected level, 0-based; also picks the level file in stepLoading and the score key in
	 * updateBestScore.
	 */
	public static int listIndex = 0;
	/**
	 * One byte per level, nonzero when the level is unlocked; stored under "levelsInfo" and first
	 * created with only level 0 unlocked.
	 */
	public static byte[] levelsInfo = null;
	public static int levelCount = 12;
	/**
	 * Marquee offset shared by every drawScrollText call; setScreen resets it and menu moves set
	 * it.
	 */
	public static int textScroll = 0;
	public static boolean loadingActive = false;
	/**
	 * Frame counter of the staged level load; stepLoading acts at 0, 30, 60 and 90, and
	 * drawLoadingBar scales it as a percentage.
	 */
	public static int loadingStep = 0;
	/**
	 * Pixels per loading step in fixed point with 10 fractional bits, computed by stepLoading.
	 */
	public static int loadingScale = 0;
	public static int designWidth = 208;
	public static int designHeight = 252;
	/**
	 * Layout size used by all drawing; only the first background fill in paint uses getWidth and
	 * getHeight instead.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	public static Sprite player = null;

	/**
	 * Top-level paint state: 4 logo countdown, 3 menu screens, 1 in-game, 0 switches to 1 on the
	 * next frame.
	 */
	public static int mode = 0;
	/**
	 * Frames left on the logo: the constructor sets 30 and mode 3 starts once it drops below 0, so
	 * the logo shows for 31 frames.
	 */
	public static int logoTimer = 0;
	/**
	 * Text of the in-game message panel, with toastTimer counting its remaining frames; the timer
	 * only runs while toastAutoHide is set.
	 */
	public static String toastText = null;
	public static int toastTimer = 0;

	/**
	 * Picks the label shown top right while cheatActive: "cribber" while true, "GOD" once a key
	 * with mask 16384 has cleared it; nothing in this class sets it back to true.
	 */
	public static boolean cribberMode = true;

	/**
	 * Together with Sprites.debugMode, shows debugLabels with debugValues over the top half of the
	 * screen, the debugSelected row in yellow.
	 */
	public static boolean debugVisible = false;
	public String[] debugLabels = new String[] {
		"Move speed",
		"Attack time",
		"Sit time",
		"HP",
		"Role attack",
		"Ready fire",
		"Cannon time"
	};
	/**
	 * Paired by index with debugLabels; this class only displays them.
	 */
	public int[] debugValues = new int[] { 0, 100, 60, 100, 10, 20, 200 };
	public static int debugSelected = 0;
	public static boolean toastAutoHide = false;
	private long frameStart = 0L;
	/**
	 * Target frame period in ms for run().
	 */
	public long frameDelay = 80L;
	/**
	 * Counts passes of run(); taken modulo 3 to bob the paging arrows by up to 2 px.
	 */
	public static int tickCounter = 0;
	/**
	 * When true each moveMap step also moves the other axis, giving a diagonal pan; stepLoading
	 * sets it true when it resets an existing engine.
	 */
	public static boolean panDiagonally = true;
	/**
	 * Background scroll per moveMap call; mapStepX must divide 16 and mapStepY must divide 8,
	 * because moveMap wraps a tile only when its counter equals exactly ±16 or ±8.
	 */
	public static int mapStepX = 4;
	public static int mapStepY = 2;
	/**
	 * True when the last key event was a release.
	 */
	public static boolean keyUp = true;
	public static Image bgImage2 = null;

	/**
	 * Draws screen 11 either as the scrolling list or, in detailView, as the selected entry's
	 * description with its gear, points and locked or unlocked text. In both views two footer rows
	 * show the unlocked count out of 20 and the points out of 5000; the values set by
	 * initAchievements add up to 500, so 5000 is their sum times 10.
	 */
	private void drawAchievements(Graphics g) {
		g.setColor(0x252328);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int dashCount;
		if (!detailView) {
			fontWhite.drawText(g, texts[13], screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);

			// Advances the bar colour once per drawn frame, so the pulse speed follows the frame
			// rate.
			animateHighlight();
			g.setClip(0, 0, screenWidth, screenHeight);
			drawScrollList(g, 10, 40, screenWidth - 40,
				screenHeight + 40 >> 1);
		} else {
			fontWhite.drawText(g, texts[Tables.textIds[83]], screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
			fontWhite.drawText(g, texts[13], screenWidth >> 1, 36, Graphics.HCENTER | Graphics.TOP);

			// One 3 px dash every 6 px across the screen width, clipped to a 15 px margin on each
			// side.
			dashCount = screenWidth / 6;
			g.setColor(0xFFFFFF);
			g.setClip(15, 0, screenWidth - 30, screenHeight);

			for (int dashIndex = 0; dashIndex < dashCount; dashIndex++) {
				g.drawLine(10 + dashIndex * 6, 50, 10 + dashIndex * 6 - 3, 50);
			}

			fontSmall.drawWrapped(g, achievementTable[selectedItem][1], 15, 58,
				screenWidth - 30, 50, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xFFFFFF);
			g.setClip(15, 0, screenWidth - 30, screenHeight);

			for (int dashIndex = 0; dashIndex < dashCount; dashIndex++) {
				g.drawLine(10 + dashIndex * 6, 80, 10 + dashIndex * 6 - 3, 80);
			}

			// Centres one frame of the three-frame gear strip at (screenWidth - gearWidth / 3) >>
			// 1; the gear animates only when the entry is unlocked.
			drawGear(g, screenWidth - gearImage.getWidth() / 3 >> 1,
				screenHeight / 2 - 16,
				achievementUnlocked[selectedItem] > 0);

			fontWhite.drawText(g,
				"" + achievementPoints[selectedItem] * 10 + " "
				+ texts[Tables.textIds[85]], screenWidth >> 1,
				screenHeight / 2 + 4, Graphics.HCENTER | Graphics.TOP);

			int statusKey;
			// Text id 87 for an unlocked entry, 86 for a locked one.
			statusKey = achievementUnlocked[selectedItem] > 0 ? 87 : 86;
			fontWhite.drawText(g, texts[Tables.textIds[statusKey]], screenWidth >> 1,
				screenHeight / 2 + 16, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0x666666);
			g.setClip(15, 0, screenWidth - 30, screenHeight);
			g.drawLine(0, screenHeight >> 1, screenWidth, screenHeight >> 1);
		}

		g.setColor(0xFFFFFF);
		g.drawLine(15, 225, screenWidth - 30, 225);

		// Totals are recomputed from achievementUnlocked on every frame rather than stored.
		int totalPoints = 0;
		int unlockedCount = 0;

		for (int i = 0; i < achievementUnlocked.length; i++) {
			if (achievementUnlocked[i] > 0) {
				totalPoints += achievementPoints[i];
				unlockedCount++;
			}
		}

		drawListItem(g, texts[Tables.textIds[81]], unlockedCount + "/" + 20, 10,
			screenHeight - 55, screenWidth - 30, false, 0, 0);

		drawListItem(g, texts[Tables.textIds[82]], "" + totalPoints * 10 + "/" + 5000,
			10, screenHeight - 40, screenWidth - 30, false, 0, 0);
		drawBottomBar(g, 0, !detailView, true);
	}

	/**
	 * Copies titles from textIds 99..118 and descriptions from 119..138, so texts must be loaded
	 * first. It also replaces achievementPoints with fixed values whose sum is 500.
	 */
	private void initAchievements() {
		for (int i = 0; i < achievementTable.length; i++) {
			achievementTable[i][0] = texts[Tables.textIds[99 + i]];
			achievementTable[i][1] = texts[Tables.textIds[99 + i + 20]];
		}

		achievementPoints = new byte[] { 10, 10, 10, 10, 10, 10, 10, 30, 30,
			10, 20, 50, 40, 30, 40, 40, 40, 30, 30, 40 };
	}

	/**
	 * Draws rowCount rows shifted by scrollOffset and records in lastVisibleRow the last row
	 * index whose top lies inside the area, then draws a scrollbar to the right.
	 */
	private void drawScrollList(Graphics g, int x, int y, int width, int height) {
		// Clips the font to the list area so rows scrolled past either edge are cut off; the
		// graphics clip for the dashes is set separately below.
		fontSmall.setClipRect(x, y, width, height);

		for (int row = 0; row < rowCount; row++) {
			if (selectedItem == row) {
				g.setColor(highlightColor);
				g.fillRect(x, y + row * rowHeight + scrollOffset, width,
					rowHeight - 4);
			}

			// Uses the unscrolled position, so lastVisibleRow depends only on the area height,
			// e.g. height 130 and rowHeight 26 gives rows 0..4, so 4.
			if (y + row * rowHeight < y + height) {
				lastVisibleRow = row;
			}

			// drawListItem adds the gear only for an unlocked row whose top is inside y..y +
			// height.
			drawListItem(g, achievementTable[row][0], "" + achievementPoints[row]
				* 10, x, y + row * rowHeight + scrollOffset, width,
				achievementUnlocked[row] > 0, y, height);

			int dashCount = screenWidth / 6;
			g.setColor(0xFFFFFF);
			g.setClip(x, y, width, height);

			for (int col = 0; col < dashCount; col++) {
				g.drawLine(x + col * 6, y + (row + 1) * rowHeight - 3
					+ scrollOffset, x + col * 6 - 3,
					y + (row + 1) * rowHeight - 3 + scrollOffset);
			}
		}

		fontSmall.setClipRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xAC6318);

		// Bar height rounded down to a multiple of rowCount so each row gets a whole-pixel
		// slice; e.g. (130 - 10) / 20 = 6, so 120.
		int barHeight = (height - 10) / rowCount * rowCount;
		int offsetY = height - barHeight >> 1;

		g.drawRect(x + width + 4, y + offsetY - 1, 5, barHeight + 1);

		// The thumb starts at the selected row's slice, capped at rowCount - lastVisibleRow so the
		// thumb, lastVisibleRow slices tall, stays inside the bar; e.g. rowCount 20 and
		// lastVisibleRow 4 cap it at 16, and 16 + 4 = 20 slices.
		int scrollPosition = selectedItem < rowCount - lastVisibleRow
			? selectedItem : rowCount - lastVisibleRow;

		g.fillRect(x + width + 5, y + offsetY + scrollPosition
			* ((height - 10) / rowCount), 4,
			(height - 10) / rowCount * lastVisibleRow);
	}

	/**
	 * Draws the label 5 px from the left and the value 5 px from the right of width. The gear is
	 * added only for unlocked rows whose y lies in clipTop..clipTop + clipHeight; the footer calls
	 * pass unlocked false and a zero range.
	 */
	private void drawListItem(Graphics g, String label, String value, int x,
		int y, int width, boolean unlocked, int clipTop, int clipHeight) {
		if (unlocked && y >= clipTop && y < clipTop + clipHeight) {
			drawGear(g, x + width - 40, y + 4, false);
		}

		fontSmall.drawText(g, label, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
		fontSmall.drawText(g, value, x + width - 5, y + 5, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * levelIndex is 1-based; 0 and below map to icon 0. The icon is loaded lazily and cached in
	 * gameEngine.images.
	 */
	public final void drawLevelIcon(Graphics g, int x, int y, int levelIndex,
		boolean scaled) {
		y += 5;
		levelIndex--;
		int iconIndex = levelIndex < 0 ? 0 : levelIndex;
		// A failed load leaves the slot null, so nothing is drawn and the next call tries the load
		// again.
		if (gameEngine.images[iconIndex] == null) {
			gameEngine.images[iconIndex] = Sprites.loadImage("/res/" + iconIndex + ".png");
		}

		if (gameEngine.images[iconIndex] != null) {
			if (!scaled) {
				// The BOTTOM anchor puts the icon's bottom at y, so an unscaled icon drops by how
				// much taller it is than Sprites.iconImage; e.g. a 30 px icon against a 20 px
				// iconImage is drawn 10 px lower.
				y += gameEngine.images[iconIndex].getHeight() - Sprites.iconImage.getHeight();
			}
			g.drawImage(gameEngine.images[iconIndex], x, y, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * Reads the three bitmap fonts from .ssf resources and clips each to the screen. fontSmall
	 * points at fontWhite before its own file is read, so if that last read throws, small text
	 * falls back to the white font; a failure earlier leaves the later fonts null. Only the last
	 * stream is closed.
	 */
	private static void loadFonts() {
		try {
			Object in = null;
			in = new DataInputStream(
				"".getClass().getResourceAsStream("/res/white.ssf"));
			fontWhite = new BitmapFont((DataInputStream)in);
			fontWhite.setClipRect(0, 0, screenWidth, screenHeight);
			in = null;
			in = new DataInputStream(
				"".getClass().getResourceAsStream("/res/red.ssf"));
			fontRed = new BitmapFont((DataInputStream)in);
			fontRed.setClipRect(0, 0, screenWidth, screenHeight);
			in = null;
			fontSmall = fontWhite;
			in = new DataInputStream(
				"".getClass().getResourceAsStream("/res/small.ssf"));
			fontSmall = new BitmapFont((DataInputStream)in);
			fontSmall.setClipRect(0, 0, screenWidth, screenHeight);
			((DataInputStream)in)
				.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads /res/Text.lang as a boolean, a signed 16-bit count, then that many
	 * DataInputStream.readUTF strings, each trimmed. A read error after the array is created
	 * leaves the entries from that point on null.
	 */
	private static void loadTexts() {
		try {
			DataInputStream in = null;
			in = new DataInputStream(
				"".getClass().getResourceAsStream("/res/Text.lang"));

			// leading flag of the language file is not used
			in.readBoolean();

			texts = new String[in.readShort()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = in.readUTF()
					.trim();
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A throw from any load skips the images listed after it, which stay null.
	 */
	private static void loadImages() {
		try {
			nextPageImage = Sprites.loadImage("/res/next_page.png");
			splashImage =
				Sprites.loadImage("/res/splash.png");
			bgImage = Sprites.loadImage("/res/bg.png");
			buttonImage = Sprites.loadImage("/res/button.png");
			lineImage = Sprites.loadImage("/res/line.png");
			steelLineImage = Sprites.loadImage("/res/steel_line.png");
			lockImage = Sprites.loadImage("/res/lock.png");
			slashImage = Sprites.loadImage("/res/slash.png");
			slash2Image = Sprites.loadImage("/res/slash2.png");
			loadingImage = Sprites.loadImage("/res/loading.png");
			gearImage = Sprites.loadImage("/res/gear.png");
			okImage = Sprites.loadImage("/res/ok.png");
			backImage = Sprites.loadImage("/res/back.png");
			logoImage = Sprites.loadImage("/res/logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every screen change restarts the marquee offset, so the new screen's scrolling text starts
	 * from its base position.
	 */
	private static void setScreen(int screenIndex) {
		screenState = screenIndex;
		textScroll = 0;
	}

	/**
	 * Returns the achievement screen to row 0, no scroll and the list view; called when screen 11
	 * is entered.
	 */
	private void resetSelection() {
		lastVisibleRow = 0;
		selectedItem = 0;
		scrollOffset = 0;
		detailView = false;
	}

	/**
	 * Writes the ten counters as decimal strings and the achievement flags as raw bytes within one
	 * open and close of the store. An exception is printed and skips the remaining writes,
	 * closeStore included.
	 */
	public final void saveData() {
		try {
			recordStore.openStore(RecordStoreName);
			recordStore.putValue("gearNum", "" + gearCount);
			recordStore.putValue("stepNum", "" + stepCount);
			recordStore.putValue("killedNum", "" + killedCount);
			recordStore.putValue("detectedNum", "" + detectedCount);
			recordStore.putValue("completeMode", "" + challengeCompleted);
			recordStore.putValue("character", "" + allyCount);
			recordStore.putValue("usePc", "" + terminalUseCount);
			recordStore.putValue("burn", "" + burnCount);
			recordStore.putValue("freeze", "" + freezeCount);
			recordStore.putValue("cannonUse", "" + cannonUseCount);
			recordStore.putBytes("Achievement", achievementUnlocked);
			recordStore.closeStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads each counter back, a missing key counting as 0; values come through the static
	 * RecordStoreCache.getValue while the achievement bytes use the instance getBytes. The stored
	 * array replaces achievementUnlocked only when present, so a new store keeps every achievement
	 * locked. The first failed parse stops the assignments after it.
	 */
	public final void loadData() {
		try {
			recordStore.openStore(RecordStoreName);
			gearCount =

			Integer.parseInt(RecordStoreCache.getValue("gearNum") == null ? "0"
				: RecordStoreCache.getValue("gearNum").toString());
			stepCount =

			Integer.parseInt(RecordStoreCache.getValue("stepNum") == null ? "0"
				: RecordStoreCache.getValue("stepNum").toString());
			detectedCount =

			Integer.parseInt(RecordStoreCache.getValue("detectedNum") == null ? "0"
				: RecordStoreCache.getValue("detectedNum").toString());
			challengeCompleted =

			Integer.parseInt(RecordStoreCache.getValue("completeMode") == null ? "0"
				: RecordStoreCache.getValue("completeMode").toString());
			allyCount =

			Integer.parseInt(RecordStoreCache.getValue("character") == null ? "0"
				: RecordStoreCache.getValue("character").toString());
			terminalUseCount =

			Integer.parseInt(RecordStoreCache.getValue("usePc") == null ? "0"
				: RecordStoreCache.getValue("usePc").toString());
			burnCount =

			Integer.parseInt(RecordStoreCache.getValue("burn") == null ? "0"
				: RecordStoreCache.getValue("burn").toString());
			freezeCount =

			Integer.parseInt(RecordStoreCache.getValue("freeze") == null ? "0"
				: RecordStoreCache.getValue("freeze").toString());
			cannonUseCount =

			Integer.parseInt(RecordStoreCache.getValue("cannonUse") == null ? "0"
				: RecordStoreCache.getValue("cannonUse").toString());
			killedCount =

			Integer.parseInt(RecordStoreCache.getValue("killedNum") == null ? "0"
				: RecordStoreCache.getValue("killedNum").toString());

			// getBytes is called twice: once to test for the record and once to take it.
			if (recordStore.getBytes("Achievement") != null) {
				achievementUnlocked = recordStore.getBytes("Achievement");
			}
			recordStore.closeStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps the packed RGB value by 1774625 per call between 2433832 and 9535405, clamping at each
	 * end and reversing. From the top it runs 9535405, 7760780, 5986155, 4211530, 2436905, then
	 * 662280 clamps to 2433832, so each swing takes five calls.
	 */
	private void animateHighlight() {
		if (highlightDown) {
			highlightColor -= 1774625;
			if (highlightColor <= 2433832) {
				highlightColor = 2433832;
				highlightDown = !highlightDown;
			}
		} else {
			highlightColor += 1774625;
			if (highlightColor >= 9535405) {
				highlightColor = 9535405;
				highlightDown = !highlightDown;
			}
		}
	}

	/**
	 * First re-evaluates the counter-based achievements, then unlocks the slot mapped from
	 * eventId: 0 and 1 to slots 0 and 1, 3..5 to slots 2..4, 7..9 to slots 5..7 and 11 to slot 8;
	 * 2, 6, 10 and other ids change nothing. Returns true when this call unlocked anything through
	 * either part; a slot already unlocked is left alone and does not count.
	 */
	public final boolean unlockAchievement(int eventId) {
		boolean unlocked = false;

		unlocked = checkAchievements();

		switch (eventId) {
			case 0:
				if (achievementUnlocked[0] == 0) {
					achievementUnlocked[0] = 1;
					unlockNotices[0] = achievementTable[0][1];
					unlocked = true;
				}

				break;
			case 1:
				if (achievementUnlocked[1] == 0) {
					achievementUnlocked[1] = 1;
					unlockNotices[1] = achievementTable[1][1];
					unlocked = true;
				}

				break;
			case 3:
				if (achievementUnlocked[2] == 0) {
					achievementUnlocked[2] = 1;
					unlockNotices[2] = achievementTable[2][1];
					unlocked = true;
				}

				break;
			case 4:
				if (achievementUnlocked[3] == 0) {
					achievementUnlocked[3] = 1;
					unlockNotices[3] = achievementTable[3][1];
					unlocked = true;
				}

				break;
			case 5:
				if (achievementUnlocked[4] == 0) {
					achievementUnlocked[4] = 1;
					unlockNotices[4] = achievementTable[4][1];
					unlocked = true;
				}

				break;
			case 6:
			default:
				break;
			case 7:
				if (achievementUnlocked[5] == 0) {
					achievementUnlocked[5] = 1;
					unlockNotices[5] = achievementTable[5][1];
					unlocked = true;
				}

				break;
			case 8:
				if (achievementUnlocked[6] == 0) {
					achievementUnlocked[6] = 1;
					unlockNotices[6] = achievementTable[6][1];
					unlocked = true;
				}

				break;
			case 9:
				if (achievementUnlocked[7] == 0) {
					achievementUnlocked[7] = 1;
					unlockNotices[7] = achievementTable[7][1];
					unlocked = true;
				}

				break;
			case 11:
				if (achievementUnlocked[8] == 0) {
					achievementUnlocked[8] = 1;
					unlockNotices[8] = achievementTable[8][1];
					unlocked = true;
				}

				break;
		}

		return unlocked;
	}

	/**
	 * Unlocks slots 9..19 from the counters against fixed thresholds, each only once, and returns
	 * whether any became unlocked. Slot 9 needs gearCount within 10..19 at the moment of a check
	 * and slot 10 needs 20 or more, so a count that goes from 9 straight to 20 between checks
	 * unlocks slot 10 only.
	 */
	private boolean checkAchievements() {
		boolean unlocked = false;
		int index = 0;
		index = 9;

		if (gearCount >= 10 && gearCount < 20) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 10;

		if (gearCount >= 20) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 11;

		if (stepCount >= 2000) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 12;

		if (killedCount >= 20) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 13;

		if (detectedCount >= 50) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 14;

		if (challengeCompleted > 0) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 15;

		if (allyCount >= 10) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 16;

		if (terminalUseCount >= 20) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 17;

		if (burnCount >= 10) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 18;

		if (freezeCount >= 10) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		index = 19;

		if (cannonUseCount >= 20) {
			if (achievementUnlocked[index] == 0) {
				unlockNotices[index] = achievementTable[index][1];
				achievementUnlocked[index] = 1;
				unlocked = true;
			}
		}

		return unlocked;
	}

	/**
	 * Treats gearImage as three equal frames side by side: the clip shows one frame and the image
	 * is shifted left by frame * frameWidth. Each animated call advances the shared gearFrame
	 * through 1, 2, 0; unanimated calls always show frame 0.
	 */
	private void drawGear(Graphics g, int x, int y, boolean animate) {
		g.setClip(x, y, gearImage.getWidth() / 3, gearImage.getHeight());
		if (!animate) {
			g.drawImage(gearImage, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			if (gearFrame < 2) {
				gearFrame++;
			} else {
				gearFrame = 0;
			}
			g.drawImage(gearImage, x
				- gearFrame * (gearImage.getWidth() / 3), y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * In the list view, masks 2 and 1 move the selection by one row, 65536 or 262144 opens the
	 * detail view and 131072 returns to the main menu; in the detail view only 131072 is handled,
	 * closing it.
	 */
	private void handleListInput() {
		if (!detailView) {
			if (Input.wasPressed(2)) {
				// Scrolls when the new row lies strictly between half the visible rows and
				// rowCount minus that half, keeping the selection near the middle; e.g. with
				// lastVisibleRow 4, moving onto rows 3..17 scrolls, so row 19 ends with
				// scrollOffset -15 * 26 = -390.
				if (selectedItem < rowCount - 1) {
					selectedItem++;
					if (selectedItem > lastVisibleRow >> 1
						&& selectedItem < rowCount
						- (lastVisibleRow >> 1)) {
						scrollOffset -= rowHeight;
					}
				}
			}

			if (Input.wasPressed(1)) {
				// Tests the range before decrementing, with the same bounds as the downward move,
				// so moving up from row r undoes exactly the scroll made when moving down onto r.
				if (selectedItem > 0) {
					if (selectedItem > lastVisibleRow >> 1
						&& selectedItem < rowCount
						- (lastVisibleRow >> 1)) {
						scrollOffset += rowHeight;
					}
					selectedItem--;
				}
			}

			if (Input.wasPressed(262144)
				|| Input.wasPressed(65536)) {
				detailView = true;
			}

			if (Input.wasPressed(131072)) {
				setScreen(2);
				resetMenu(true);
				return;
			}
		} else if (Input.wasPressed(131072)) {
			detailView = false;
		}
	}

	/**
	 * Performs one slice of the level load per call and adds one to loadingStep; handleInput calls
	 * it each frame for screen 3 and drawScreen for screen 10. Work happens only when loadingStep
	 * is 0, 30, 60 or 90, and each stage first sets the next value so it cannot run twice. For
	 * other screens it only reloads the image, sets loadingActive and the scale.
	 */
	private void stepLoading() {
		loadingImage = Sprites.loadImage("/res/loading.png");

		loadingActive = true;
		// The bar travels screenWidth plus the image width over 100 steps; e.g. a 144 px image
		// gives (320 << 10) / 100 = 3276, and step 50 moves 3276 * 50 >> 10 = 159 px.
		loadingScale = (screenWidth + loadingImage.getWidth() << 10) / 100;

		// the level is loaded in parts spread over several frames
		switch (screenState) {
			case 3:
			case 10:
				if (loadingStep == 0) {
					loadingStep = 1;
					// On the first load gameEngine is still null, so there is nothing to reset.
					if (gameEngine != null) {
						loadTrace = "0";
						gameEngine.reset();
						toastText = null;
						toastAutoHide = false;
						toastTimer = 0;
						panDiagonally = true;
					}
				}

				if (loadingStep == 30) {
					loadingStep = 31;

					// Frees the menu images before the new engine and scene are built;
					// drawBackground and the menu screens load them again later.
					bgImage = Sprites.unloadImage("/res/bg.png");
					bgImage2 = Sprites.unloadImage("/res/bg2.png");
					slashImage = Sprites.unloadImage("/res/slash.png");
					slash2Image = Sprites.unloadImage("/res/slash2.png");
					gearImage = Sprites.unloadImage("/res/gear.png");
					lockImage = Sprites.unloadImage("/res/lock.png");
					gameEngine = new Sprites(this);
					loadTrace = "1";
					gameEngine.loadScene("/res/1.mpd");
					loadTrace = "2";
					// Challenge mode always uses level file 12; otherwise listIndex picks the
					// file.
					gameEngine.loadMapGrid(
						"/res/" + (Sprites.challengeMode ? 12 : listIndex) + ".bin");
					loadTrace = "3";
				}

				if (loadingStep == 60) {
					loadingStep = 61;
					gameEngine.loadMap("/res/" + (Sprites.challengeMode ? 12 : listIndex)
						+ ".r");
					loadTrace = "5";
				}

				if (loadingStep == 90) {
					loadingStep = 91;
					Sprites.loadHudImages();
					loadTrace = "6";
					// player has to be set by loadMap; the centerOn call dereferences it
					// with no check.
					gameEngine.centerOn(player.tileX, player.tileY, true);
					setPaintMode(1);
					loadTrace = "7";
					Sprites.lastTime = 0L;
					// Jumps to 100 so the bar shows full; the loadingStep++ below then leaves it
					// at 101.
					loadingStep = 100;
					loadingActive = false;
					// Neither handleInput nor drawScreen has a case for screen 12; with mode set
					// to 1 above, paint now runs the in-game branch instead.
					setScreen(12);
					loadingImage = Sprites.unloadImage("/res/loading.png");
					skipAvailable = false;
					loadTrace = "8";
					Sprites.debugMode = false;
					if (player != null) {
						player.slideDir = -1;
					}

					// Level 11 and challenge mode also run initSpecialStage.
					if (listIndex == 11 || Sprites.challengeMode) {
						gameEngine.initSpecialStage();
						loadTrace = "9";
					}

					// Drops key state left over from the menu before the player acts.
					Input.reset();

					if (player != null) {
						player.useActionOn(player, Sprite.actionPrimary);
						loadTrace = "10";
					}
				}

				loadingStep++;
				break;
			default:
				break;
		}
	}

	private static void setPaintMode(int paintMode) {
		mode = paintMode;
	}

	/**
	 * Draws 20 steel tiles near the bottom and the optional caption in the centre, then covers a 7
	 * px strip with black and draws the loading image at barX - 120, so it slides right as
	 * loadingStep grows.
	 */
	private static void drawLoadingBar(Graphics g, boolean drawText) {
		for (int x = 0; x < 20; x++) {
			g.drawImage(steelLineImage, x
				* steelLineImage.getWidth(), screenHeight
				- steelLineImage.getHeight() - 6, Graphics.LEFT | Graphics.TOP);
		}
		if (drawText) {
			fontWhite.drawText(g, texts[1] + " ...", screenWidth >> 1,
				screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		int barX = (loadingScale
			* loadingStep >> 10) - steelLineImage.getWidth();

		if (loadingImage != null) {
			g.setColor(0);
			g.fillRect(0, screenHeight
				- steelLineImage.getHeight() - 4, screenWidth, 7);
			g.drawImage(loadingImage, barX - 120, screenHeight
				- steelLineImage.getHeight() - 4, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws the steel tile strip, the back button at bottom right and the ok button at bottom
	 * left, all moved by yOffset; with both flags false nothing is drawn. The left button is
	 * buttonImage drawn with transform 2, Sprite.TRANS_MIRROR, so one image serves both corners.
	 */
	public static void drawBottomBar(Graphics g, int yOffset, boolean drawOk,
		boolean drawBack) {
		if (drawOk || drawBack) {
			for (int index = 0; index < 20; index++) {
				g.drawImage(steelLineImage, index
					* steelLineImage.getWidth(), screenHeight
					- steelLineImage.getHeight() - 6 + yOffset, Graphics.LEFT | Graphics.TOP);
			}

			if (drawBack) {
				g.drawImage(buttonImage, screenWidth, screenHeight
					+ yOffset, Graphics.RIGHT | Graphics.BOTTOM);

				g.drawImage(backImage, screenWidth - 10, screenHeight - 5
					+ yOffset, Graphics.RIGHT | Graphics.BOTTOM);
			}

			if (drawOk) {
				g.drawRegion(buttonImage, 0, 0, buttonImage.getWidth(),
					buttonImage.getHeight(), 2, 0, screenHeight
					- buttonImage.getHeight() + yOffset, Graphics.LEFT | Graphics.TOP);

				g.drawImage(okImage, 10, screenHeight
					- buttonImage.getHeight() + 3 + yOffset, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * The selected row of the two-row dialog is drawn in fontRed and the other in fontWhite: row 0
	 * is the sound line texts[7] with the on or off text, row 1 the scrolling texts[textIds[20]]
	 * line. While dialogOpen only the confirmation text is drawn.
	 */
	private void drawDialog(Graphics g) {
		if (dialogOpen) {
			fontRed.drawWrapped(g, texts[Tables.textIds[33]], 20, 0,
				screenWidth - 40, screenHeight, Graphics.HCENTER | Graphics.VCENTER);
		} else if (dialogOption == 0) {
			// Centres the line by its fontWhite width in both branches, even where fontRed draws
			// it.
			drawScrollText(g, texts[Tables.textIds[20]], fontWhite, screenWidth
				- fontWhite
					.measureWidth(texts[Tables.textIds[20]].toCharArray()) >> 1,
				screenHeight + 10 >> 1, 10, screenHeight + 10 >> 1,
				screenWidth - 20, screenHeight >> 2, true);

			fontRed.drawText(g, texts[7] + ": "
				+ (soundOn ? texts[5] : texts[6]), screenWidth >> 1,
				screenHeight - 10 >> 1, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			fontWhite.drawText(g, texts[7] + ": "
				+ (soundOn ? texts[5] : texts[6]), screenWidth >> 1,
				screenHeight - 10 >> 1, Graphics.HCENTER | Graphics.BOTTOM);

			drawScrollText(g, texts[Tables.textIds[20]], fontRed, screenWidth
				- fontWhite
					.measureWidth(texts[Tables.textIds[20]].toCharArray()) >> 1,
				screenHeight + 10 >> 1, 10, screenHeight + 10 >> 1,
				screenWidth - 20, screenHeight >> 2, true);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Either vertical key flips dialogOption between 0 and 1, except while the confirmation is
	 * shown. Confirm toggles soundOn on row 0 or opens the confirmation on row 1; confirming again
	 * closes it and clears every best score.
	 */
	private void handleDialogInput() {
		if ((Input.wasPressed(2)
			|| Input.wasPressed(1))
			&& !dialogOpen) {
			dialogOption++;

			if (dialogOption > 1) {
				dialogOption = 0;
			}
		}

		if (Input.wasPressed(65536)
			|| Input.wasPressed(262144)) {
			if (!dialogOpen) {
				if (dialogOption == 0) {
					soundOn = !soundOn;
				} else {
					dialogOpen = true;
				}
			} else {
				dialogOpen = false;
				clearHighScores();
			}
		}
	}

	/**
	 * Builds a new PagedText for the in-game message panel when toast is true, else for the menu
	 * text panel, replacing the previous one of that kind.
	 */
	public static void showToast(String text, int width, int pageHeight,
		BitmapFont font, boolean toast) {
		if (toast) {
			toastPanel = new PagedText(text, width, pageHeight, font);
		} else {
			textPanel = new PagedText(text, width, pageHeight, font);
		}
	}

	/**
	 * textPanel has to be created by showToast(..., false) before this is called.
	 */
	public static void drawTextPanel(Graphics g, int x, int y, int flags) {
		textPanel.draw(g, x, y, flags);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Rebuilds the eight labels from texts on every call and restarts the slide at label 0. With
	 * reset, each label is parked at x = screenWidth so drawSlideMenu slides them in; without it
	 * the current positions are kept so the labels can slide out from where they are.
	 */
	public static void resetMenu(boolean reset) {
		slideIndex = 0;
		menuLabels = new String[] { texts[15], texts[Tables.textIds[48]],
			texts[19], texts[13], texts[17], texts[20], texts[21],
			texts[22] };
		if (reset) {
			menuPositions = new int[menuLabels.length << 1];
			for (int index = 0; index < menuLabels.length; index++) {
				menuPositions[index << 1] = screenWidth;
				menuPositions[(index << 1) + 1] = index * lineSpacing;
			}
		}
	}

	/**
	 * Moves one label per call toward its target, then draws all labels, their lines and the
	 * paging arrows, returning true only on a call made after every label has finished. Sliding
	 * in, a label steps left by its own width w until it is at or left of screenWidth - w + w / 4,
	 * then snaps to screenWidth - w - 6; e.g. w 60 goes 176, 116, then 110. Sliding out, a label
	 * at or left of screenWidth snaps there at once, one label per frame.
	 */
	private static boolean drawSlideMenu(Graphics g, int xOffset,
		int yOffset, boolean fromRight, int width, int height) {
		fontWhite.setClipRect(xOffset, yOffset, width, height);
		fontRed.setClipRect(xOffset, yOffset, width, height);

		boolean done = false;
		int targetX = 0;

		if (slideIndex < menuLabels.length) {
			targetX = fromRight ? screenWidth
				- fontWhite
					.measureWidth(menuLabels[slideIndex].toCharArray())
				+ (fontWhite.measureWidth(menuLabels[slideIndex]
					.toCharArray()) >> 2) : screenWidth;
		}

		if (slideIndex < menuLabels.length) {
			if (menuPositions[slideIndex << 1] > targetX) {
				if (fromRight) {
					menuPositions[slideIndex << 1] -= fontWhite
						.measureWidth(
							menuLabels[slideIndex].toCharArray());
				} else {
					menuPositions[slideIndex << 1] += fontWhite
						.measureWidth(
							menuLabels[slideIndex].toCharArray());
				}
			} else {
				if (fromRight) {
					menuPositions[slideIndex << 1] = screenWidth
						- fontWhite.measureWidth(
							menuLabels[slideIndex].toCharArray()) - 6;
				} else {
					menuPositions[slideIndex << 1] = screenWidth;
				}
				slideIndex++;
			}
		} else {
			done = true;
		}

		// set once the hidden entry 2 has been skipped, so later entries move up one line
		boolean hiddenEntrySkipped = false;

		for (int idx = 0; idx < menuLabels.length; idx++) {
			if (menuLabels[selectedMenuItem] != null) {
				// Without Main.isGMG entry 2 is skipped and each later entry takes the y of the
				// entry before it, so no gap is left.
				if (Main.isGMG || idx != 2) {
					if (idx == selectedMenuItem) {
						if (hiddenEntrySkipped) {
							fontRed.drawText(g, menuLabels[idx],
								menuPositions[idx << 1]
									+ xOffset,
								menuPositions[1 + (idx - 1 << 1)]
									+ yOffset + menuGap
								+ scrollPixel, Graphics.LEFT | Graphics.TOP);
						} else {
							fontRed.drawText(g, menuLabels[idx],
								menuPositions[idx << 1]
									+ xOffset,
								menuPositions[1 + (idx << 1)]
									+ yOffset + menuGap
								+ scrollPixel, Graphics.LEFT | Graphics.TOP);
						}
					} else if (hiddenEntrySkipped) {
						fontWhite.drawText(g, menuLabels[idx],
							menuPositions[idx << 1]
								+ xOffset,
							menuPositions[1 + (idx - 1 << 1)]
								+ yOffset + scrollPixel, Graphics.LEFT | Graphics.TOP);
					} else {
						fontWhite.drawText(g, menuLabels[idx],
							menuPositions[idx << 1]
								+ xOffset,
							menuPositions[1 + (idx << 1)]
								+ yOffset + scrollPixel, Graphics.LEFT | Graphics.TOP);
					}

					// Records the last label whose whole row fits in the height; the paging arrows
					// and the scrolling in handleInput use it.
					if (menuPositions[1 + (idx << 1)] + lineSpacing <= height) {
						menuLastIndex = idx;
					}

					if (slideIndex > idx && fromRight) {
						g.setClip(xOffset, yOffset, width, height);
						if (hiddenEntrySkipped) {
							g.drawImage(lineImage,
								xOffset
									+ screenWidth
										- lineImage
											.getWidth()
									+ 60 + idx * 8,
								menuPositions[1 + (idx - 1 << 1)]
									+ yOffset + 10, Graphics.LEFT | Graphics.TOP);
						} else {
							g.drawImage(lineImage,
								xOffset
									+ screenWidth
										- lineImage
											.getWidth()
									+ 60 + idx * 8,
								menuPositions[1 + (idx << 1)]
									+ yOffset + 10, Graphics.LEFT | Graphics.TOP);
						}
					}
				} else {
					hiddenEntrySkipped = true;
				}
			}
		}

		fontWhite.setClipRect(0, 0, screenWidth, screenHeight);
		fontRed.setClipRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);

		// With the menu area 72 px high (220 minus twice menuHeight) and lineSpacing 16, rows at y
		// 0..48 fit, so menuLastIndex is 3; without Main.isGMG entry 4 fills the fourth row, which
		// is why those tests use menuLastIndex + 1. The arrow rotated by transform 3 appears once
		// the selection is past the fitting rows, the other while entries remain below them.
		if (fromRight && done) {
			if ((Main.isGMG
				&& selectedMenuItem < menuLabels.length - 1
				&& menuLastIndex < menuLabels.length - 1)
				|| (!Main.isGMG
					&& selectedMenuItem < menuLabels.length - 1
					&& menuLastIndex + 1 < menuLabels.length - 1)) {
				g.drawImage(nextPageImage, screenWidth
					- (screenWidth >> 2), yOffset + height + 10
					+ tickCounter % 3, Graphics.HCENTER | Graphics.VCENTER);
			}

			if ((Main.isGMG
				&& selectedMenuItem > menuLastIndex)
				|| (!Main.isGMG
					&& selectedMenuItem > menuLastIndex + 1)) {
				g.drawRegion(nextPageImage, 0, 0, nextPageImage.getWidth(),
					nextPageImage.getHeight(), 3, screenWidth
					- (screenWidth >> 2), yOffset - 10
					- tickCounter % 3, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		return done;
	}

	/**
	 * On first run, when the store does not exist yet, creates levelsInfo with only level 0
	 * unlocked and saves it; otherwise reads the record back. Because every save in this class
	 * uses the same store name, its existence serves as the first-run test.
	 */
	private static void loadLevelInfo() {
		try {
			if (!recordStore.storeExists(RecordStoreName)) {
				recordStore.openStore(RecordStoreName);
				levelsInfo = new byte[levelCount];
				levelsInfo[0] = 1;
				recordStore.putBytes("levelsInfo", levelsInfo);
				recordStore.closeStore();
			} else {
				recordStore.openStore(RecordStoreName);
				levelsInfo = recordStore.getBytes("levelsInfo");
				recordStore.closeStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last menu entry index whose unscrolled row fits the menu area; written by drawSlideMenu and
	 * read by handleInput to decide when to scroll.
	 */
	public static int menuLastIndex = 0;

	/**
	 * Draws text as is when it fits clipWidth. A wider text either scrolls as a marquee, 2 px left
	 * per call inside a clip one glyph row tall, or is cut to its first four characters plus "..."
	 * right-aligned where the full text would end. When the offset reaches the text width it
	 * restarts at minus that width, so the text re-enters from x + width; the font clip is then
	 * restored to the full screen.
	 */
	public static void drawScrollText(Graphics g, String text,
		BitmapFont font, int x, int y, int clipX, int clipY, int clipWidth,
		int clipHeight, boolean scroll) {
		int glyphHeight = font.glyphHeight;

		if (font.measureWidth(text.toCharArray()) > clipWidth) {
			if (scroll) {
				font.setClipRect(clipX, clipY - 3, clipWidth,
					glyphHeight + 3);
				font.drawText(g, text, x - textScroll, y, Graphics.LEFT | Graphics.TOP);
				textScroll += 2;
				if (textScroll >= font.measureWidth(text
					.toCharArray())) {
					textScroll = -font.measureWidth(text
						.toCharArray());
				}
			} else {
				font.drawText(g, text.substring(0, 4) + "...", x
					+ font.measureWidth(text.toCharArray()), y, Graphics.RIGHT | Graphics.TOP);
			}
		} else {
			font.drawText(g, text, x, y, Graphics.LEFT | Graphics.TOP);
		}

		font.setClipRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Writes levelsInfo back under its key; the parameter is not read.
	 */
	public static void saveLevelInfo(boolean unused) {
		try {
			recordStore.openStore(RecordStoreName);
			recordStore.putBytes("levelsInfo", levelsInfo);
			recordStore.closeStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys the score by the level's display name, texts[Tables.levelNameIds[listIndex]], so stored
	 * scores follow the loaded language file. Writes only when no score exists or the new one is
	 * strictly higher; an equal score leaves the record alone.
	 */
	public static void updateBestScore(int score) {
		try {
			recordStore.openStore(RecordStoreName);
			String existing = RecordStoreCache.getValue(texts[Tables.levelNameIds[listIndex]]);
			int parsed = 0;

			if (existing != null) {
				parsed = Integer.parseInt(existing);
				if (parsed < score) {
					recordStore.putValue(texts[Tables.levelNameIds[listIndex]], ""
						+ score);
				}
			} else {
				recordStore.putValue(texts[Tables.levelNameIds[listIndex]], "" + score);
			}
			recordStore.closeStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets paging and reads each level's best score, leaving 0 where no record exists; a stored
	 * value that is not a number stops the loop at that level.
	 */
	private static void loadHighScores() {
		scrollIndex = 0;
		try {
			recordStore.openStore(RecordStoreName);
			highScores = new int[Tables.levelNameIds.length];

			for (int i = 0; i < highScores.length; i++) {
				if (RecordStoreCache.getValue(texts[Tables.levelNameIds[i]]) != null) {
					highScores[i] = Integer.parseInt(RecordStoreCache
						.getValue(texts[Tables.levelNameIds[i]]));
				}
			}
			recordStore.closeStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes "0" over every existing score record and replaces the in-memory table with zeros; a
	 * level with no record still has none afterwards.
	 */
	private static void clearHighScores() {
		try {
			recordStore.openStore(RecordStoreName);
			highScores = new int[Tables.levelNameIds.length];

			for (int i = 0; i < highScores.length; i++) {
				if (RecordStoreCache.getValue(texts[Tables.levelNameIds[i]]) != null) {
					recordStore.putValue(texts[Tables.levelNameIds[i]], "0");
				}
			}
			recordStore.closeStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the shared cache once, then loads levelsInfo; it must run before any other store
	 * access.
	 */
	private void initRecordStore() {
		if (recordStore == null) {
			recordStore = new RecordStoreCache();
		}

		loadLevelInfo();
	}

	/**
	 * Keeps only the top, height and offset of the level list band, and always selects level 0.
	 */
	private static void setListRange(int unused1, int top, int unused2,
		int height, int offset) {
		rangeTop = top;
		rangeHeight = height;
		rangeOffset = offset;
		listIndex = 0;
	}

	/**
	 * Draws level rows 20 px apart, each only when its top is within rangeTop..rangeTop +
	 * rangeHeight. When the selected row would fall below the band the whole list moves up by
	 * rangeHeight + 20; with setListRange's top 50, height 100 and offset 50, rows at 50..150 show
	 * six levels, and selecting level 6 starts the list at -70 so levels 6..11 fill the band.
	 */
	private void drawLevelList(Graphics g, int xOffset, int yOffset,
		int itemCount) {
		int yPos = 0;
		int slashIndex = 0;

		if (yOffset + 20 * listIndex > rangeTop + rangeHeight) {
			yPos = yOffset - (rangeHeight + 20);
		} else {
			yPos = yOffset;
		}

		for (int levelIndex = 0; levelIndex < itemCount; levelIndex++) {
			yOffset = yPos + 20 * levelIndex;

			if (yOffset <= rangeTop + rangeHeight
				&& yOffset >= rangeTop) {
				// Locked levels get a dark box behind the name, a run of slash images after it and
				// the lock icon to its left; unlocked ones get the mirrored line image under the
				// row.
				if (levelsInfo[levelIndex] == 0) {
					g.setColor(4210752);
					g.fillRect(xOffset - 5, yOffset + 2, fontWhite
						.measureWidth(texts[Tables.levelNameIds[levelIndex]]
							.toCharArray()) + 10, 16);

					// Reloaded here because stepLoading frees these images.
					slashImage = Sprites
						.loadImage("/res/slash.png");
					slash2Image = Sprites
						.loadImage("/res/slash2.png");

					g.drawImage(slash2Image, xOffset + fontWhite
						.measureWidth(texts[Tables.levelNameIds[levelIndex]]
							.toCharArray()) + 5, yOffset - 2, Graphics.LEFT | Graphics.TOP);

					for (slashIndex = 1; slashIndex < 20; slashIndex++) {
						g.drawImage(slashImage, xOffset + fontWhite
							.measureWidth(texts[Tables.levelNameIds[levelIndex]]
								.toCharArray())
							+ 5 + (slashIndex << 3), yOffset - 2, Graphics.LEFT | Graphics.TOP);
					}

					if (lockImage == null) {
						lockImage = Sprites
							.loadImage("/res/lock.png");
					}

					if (lockImage != null) {
						g.drawImage(lockImage, xOffset
							- lockImage.getWidth() - 10, yOffset, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					g.drawRegion(lineImage, 0, 0, lineImage.getWidth(),
						lineImage.getHeight(), 2, -30, yOffset + 14, Graphics.LEFT | Graphics.TOP);
				}

				// The selected name is red and scrolls when wider than the screen less 10 px;
				// other names that wide are cut to three characters plus "...".
				if (listIndex == levelIndex) {
					if (fontWhite.measureWidth(texts[Tables.levelNameIds[levelIndex]]
						.toCharArray()) > screenWidth - 10) {
						drawScrollText(g, texts[Tables.levelNameIds[levelIndex]],
							fontRed, xOffset, yOffset + 2,
							xOffset, yOffset + 2, screenWidth
								- xOffset * 2, 20, true);
					} else {
						fontRed.drawText(g, texts[Tables.levelNameIds[levelIndex]],
							xOffset, yOffset + 2, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					if (fontWhite.measureWidth(texts[Tables.levelNameIds[levelIndex]]
						.toCharArray()) > screenWidth - 10) {
						fontWhite.drawText(g, texts[Tables.levelNameIds[levelIndex]]
							.substring(0, 3) + "...", xOffset,
							yOffset + 2, Graphics.LEFT | Graphics.TOP);
					} else {
						fontWhite.drawText(g, texts[Tables.levelNameIds[levelIndex]],
							xOffset, yOffset + 2, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
		// The arrow rotated by transform 3 shows once the selection is on the second page (index
		// rangeHeight / 20 + 1 or more), the other while the selection is on the first page and
		// more rows exist than fit.
		if (listIndex >= rangeHeight / 20 + 1) {
			g.drawRegion(nextPageImage, 0, 0, nextPageImage.getWidth(),
				nextPageImage.getHeight(), 3, screenWidth >> 1,
				rangeTop - 7, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (itemCount > rangeHeight / 20 + 1) {
			if (itemCount - listIndex > rangeHeight / 20 + 1
				|| listIndex < rangeHeight / 20 + 1) {
				g.drawImage(nextPageImage, screenWidth >> 1,
					rangeTop + rangeHeight + 22, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Handles keys for the current menu screen; each case tests its masks in order and acts on the
	 * first match, so at most one action per frame.
	 */
	private void handleInput() {
		switch (screenState) {
			// Both keys lead to the splash screen; the key pressed only decides soundOn.
			case 0:
				if (Input.wasPressed(65536)
					|| Input.wasPressed(262144)) {
					soundOn = true;
					setScreen(1);
				} else if (Input.wasPressed(131072)) {
					soundOn = false;
					setScreen(1);
				}
				break;
			case 1:
				if (Input.wasPressed(262144)
					|| Input.wasPressed(512)) {
					setScreen(2);
					resetMenu(true);
					Sprites.unloadImage(
						"/res/splash.png");
					splashImage = null;
					logoImage = null;
					Sprites.unloadImage(
						"/res/logo.png");
					System.gc();
				}
				break;
			case 2:
				// Moves the selection, skipping entry 2 without Main.isGMG, and shifts the labels
				// by one line when it leaves the rows that fit; e.g. with menuLastIndex 3 and no
				// Main.isGMG, moving down from 4 to 5 gives 5 - 1 > 3 and scrolls up a line, and
				// moving back up to 4 gives 3 >= 3 and undoes it.
				if (Input.wasPressed(1)) {
					if (selectedMenuItem > 0) {
						selectedMenuItem--;
						textScroll = -80;
						if (!Main.isGMG && selectedMenuItem == 2) {
							selectedMenuItem--;
						}

						if (!Main.isGMG) {
							if (selectedMenuItem - 1 >= menuLastIndex) {
								scrollPixel += lineSpacing;
							}
						} else if (selectedMenuItem >= menuLastIndex) {
							scrollPixel += lineSpacing;
						}
					}
				} else if (Input.wasPressed(2)) {
					if (selectedMenuItem < menuLabels.length - 1) {
						selectedMenuItem++;
						textScroll = -80;
						if (!Main.isGMG && selectedMenuItem == 2) {
							selectedMenuItem++;
						}

						if (!Main.isGMG) {
							if (selectedMenuItem - 1 > menuLastIndex) {
								scrollPixel -= lineSpacing;
							}
						} else if (selectedMenuItem > menuLastIndex) {
							scrollPixel -= lineSpacing;
						}
					}
				} else if (Input.wasPressed(65536)
					|| Input.wasPressed(262144)) {
					switch (selectedMenuItem) {
						case 0:
							setScreen(3);
							// Keeps the label positions so screen 3 slides them out before drawing
							// the level list.
							resetMenu(false);
							setListRange(0, 50, 0, 100, 50);
							break;
						case 1:
							stepLoading();
							// Reset after stepLoading so the first real step runs on the next
							// frame.
							loadingStep = 0;
							Sprites.challengeMode = true;
							screenState = 10;
							System.out.println("to mode");
							break;
						case 2:
							// Opens Main.GMG when it is set, then ends the loop in run().
							if (Main.GMG != null) {
								Main.main.gotoURL(Main.GMG);
							}
							quit = true;
							break;
						case 3:
							setScreen(11);
							resetSelection();
							System.out.println("ACHIEVEMENT");
							break;
						case 4:
							loadHighScores();
							setScreen(5);
							System.out.println("HIGHSCORES");
							break;
						case 5:
							showToast(texts[30] + "\n\n" + texts[31] + "\n\n"
								+ texts[32], screenWidth - 20,
								screenHeight - 120, fontSmall, false);
							setScreen(7);
							break;
						case 6:
							// Inserts the MIDlet-Version property into the manual text: texts[33]
							// must contain "VERSION:" followed by at least six more characters,
							// since the fourteen characters from that marker are replaced by
							// "VERSION: " and the version.
							String manual = texts[33].substring(0, texts[33]
								.indexOf("VERSION:"))
								+ "VERSION: "
								+ Main.main.getAppProperty("MIDlet-Version")
								+ texts[33].substring(texts[33]
									.indexOf("VERSION:") + 14, texts[33]
									.length());
							showToast(manual, screenWidth - 20, screenHeight
								- 120, fontSmall, false);
							setScreen(8);
							break;
						case 7:
							setScreen(9);
							showToast(texts[11], 180, 170, fontWhite, false);
							break;
						case 8:
							setScreen(12);
							System.out.println("BRIGHTFIELDLIVE");
							break;
					}
				}
				break;
			case 3:
				// While a level load runs, each frame advances it here instead of reading keys.
				if (loadingActive) {
					stepLoading();
				} else if (Input.wasPressed(2)) {
					// Moves only onto an unlocked neighbour, and never past index 11 of the 12
					// levels.
					if (listIndex < 11
						&& levelsInfo[listIndex + 1] > 0) {
						listIndex++;
						textScroll = 0;
					}
				} else if (Input.wasPressed(1)) {
					if (listIndex > 0 && levelsInfo[listIndex - 1] > 0) {
						listIndex--;
						textScroll = 0;
					}
				} else if (Input.wasPressed(65536)
					|| Input.wasPressed(262144)) {
					// Starts the staged load; resetting loadingStep afterwards makes the step-0
					// reset run again on the next frame.
					stepLoading();
					loadingStep = 0;
				} else if (Input.wasPressed(131072)) {
					setScreen(2);
					resetMenu(true);
				}
				break;
			case 5:
				if (Input.wasPressed(131072)) {
					setScreen(2);
				} else if (Input.wasPressed(2)) {
					// With N = levelNameIds.length - 1 rows and p = lastVisibleIndex + 1 rows per
					// page, the extra 1 when N % p == 0 turns N / p into a ceiling page count;
					// e.g. N 12 and p 4 allow pages 0..2, N 13 allows 0..3.
					if (scrollIndex + ((Tables.levelNameIds.length - 1)
						% (lastVisibleIndex + 1) == 0 ? 1 : 0) < (Tables.levelNameIds.length - 1)
						/ (lastVisibleIndex + 1)) {
						scrollIndex++;
					}
				} else if (Input.wasPressed(1)) {
					if (scrollIndex > 0) {
						scrollIndex--;
					}
				}
				break;
			case 6:
				// Dialog keys are handled first; back then closes the confirmation or returns to
				// the main menu.
				handleDialogInput();

				if (Input.wasPressed(131072)) {
					if (!dialogOpen) {
						setScreen(2);
					} else {
						dialogOpen = false;
					}
				}
				break;
			case 7:
			case 8:
				// Pages the text panel built by showToast when the screen was entered.
				if (Input.wasPressed(2)) {
					textPanel.advance();
				} else if (Input.wasPressed(1)) {
					textPanel.retreat();
				} else if (Input.wasPressed(131072)) {
					setScreen(2);
				}
				break;
			case 9:
				if (Input.wasPressed(65536)
					|| Input.wasPressed(262144)) {
					quit = true;
				} else if (Input.wasPressed(131072)) {
					setScreen(2);
					resetMenu(true);
				}
				break;
			case 11:
				handleListInput();
		}
	}

	/**
	 * The last level name is left out of the table; totalScore adds up the shown scores for the
	 * total line.
	 */
	private void drawStats(Graphics g, int xOffset, int yOffset, int width,
		int height) {
		drawBackground(g);
		fontSmall.setClipRect(xOffset, yOffset + 1, width, height);

		int totalScore = 0;
		int i;
		for (i = 0; i < Tables.levelNameIds.length - 1; i++) {
			// With listHeight 70 and 18 px rows, rows 0..3 start inside the area, so
			// lastVisibleIndex is 3 and a page holds four rows.
			if (i * 18 < height) {
				lastVisibleIndex = i;
			}

			totalScore += highScores[i];
			// Pages move by listHeight, 70 px, rather than by a whole number of rows.
			int rowY = yOffset - scrollIndex
				* listHeight + i * 18;

			Sprites.drawStatRow(g, xOffset, rowY, screenWidth - 40, 20,
				texts[Tables.levelNameIds[i]], null, "" + highScores[i],
				fontSmall);
		}

		fontSmall.setClipRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);

		if (scrollIndex + ((Tables.levelNameIds.length - 1)
			% (lastVisibleIndex + 1) == 0 ? 1 : 0) < (Tables.levelNameIds.length - 1)
			/ (lastVisibleIndex + 1)) {
			g.drawImage(nextPageImage, screenWidth >> 1, height + yOffset + 10
				+ tickCounter % 3, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (scrollIndex > 0) {
			g.drawRegion(nextPageImage, 0, 0, nextPageImage.getWidth(),
				nextPageImage.getHeight(), 3, screenWidth >> 1, yOffset - 5
				- tickCounter % 3, Graphics.HCENTER | Graphics.VCENTER);
		}

		drawScrollText(g, texts[Tables.textIds[60]] + " : " + totalScore, fontWhite, 10,
			height + yOffset + 23, 10, height + yOffset + 23, screenWidth - 20,
			height, true);
		fontWhite.drawText(g, texts[17], screenWidth >> 1, yOffset - 25,
			Graphics.HCENTER | Graphics.VCENTER);
		fontSmall.setClipRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the menu screen chosen by screenState after handleInput has run for the same frame;
	 * screens 3 and 10 return early while loading to show only the background and bar.
	 */
	private void drawScreen(Graphics g) {
		int x = 0;

		switch (screenState) {
			case 0:	
				drawBackground(g);
				drawBottomBar(g, 0, true, true);
				fontWhite.drawWrapped(g, texts[2], 5, 5,
					screenWidth - 10, screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 1:	
				g.drawImage(splashImage, x, 0, Graphics.LEFT | Graphics.TOP);
				frameCounter++;

				// Hides the prompt on every sixth frame, making it blink.
				if (frameCounter % 6 != 0) {
					g.setColor(0);
					x = fontWhite.measureWidth(texts[Tables.textIds[16]]
						.toCharArray());
					fontWhite.drawWrapped(g, texts[Tables.textIds[16]], 10,
						screenHeight - 82, screenWidth - 20, 112, Graphics.HCENTER | Graphics.VCENTER);
				}

				fontSmall.drawText(g, "(c)2008 Brightfield",
					screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
				break;
			case 2:	
				// Unloads the logo and reloads the images that stepLoading frees, on each frame of
				// the main menu.
				logoImage = Sprites
					.unloadImage("/res/logo.png");
				logoImage = null;

				slashImage = Sprites.loadImage("/res/slash.png");
				slash2Image = Sprites.loadImage("/res/slash2.png");
				gearImage = Sprites.loadImage("/res/gear.png");
				bgImage = Sprites.loadImage("/res/bg.png");
				lockImage = Sprites.loadImage("/res/lock.png");
				drawBackground(g);

				if (slideY + slideOffset < 0) {
					slideY += slideOffset;
				} else {
					slideY = 0;
				}

				slideOffset += 4;
				drawSlideMenu(g, 0, menuHeight, true, screenWidth, screenHeight
					- (menuHeight << 1));

				drawBottomBar(g, 0, true, false);
				break;
			case 3:	
				if (loadingActive) {
					drawBackground(g);
					drawLoadingBar(g, true);
					return;
				}
				Sprites.challengeMode = false;
				drawBackground(g);

				// The level list appears only once every menu label has slid off.
				if (drawSlideMenu(g, 0, menuHeight, false, screenWidth, screenHeight
					- (menuHeight << 1))) {
					drawLevelList(g, 25, rangeOffset, 12);
				}
				drawBottomBar(g, 0, true, true);
				break;
			case 5:	
				drawStats(g, 10, listTop, screenWidth,
					listHeight);
				drawBottomBar(g, 0, false, true);
				break;
			case 6:	
				drawBackground(g);
				fontWhite.drawText(g, texts[16], screenWidth >> 1, 50,
					Graphics.HCENTER | Graphics.VCENTER);
				drawDialog(g);
				drawBottomBar(g, 0, true, true);
				break;
			case 7:
			case 8:	
				drawBackground(g);

				if (screenState == 8) {
					fontWhite.drawText(g, texts[21], screenWidth >> 1, 50,
						Graphics.HCENTER | Graphics.VCENTER);
				} else {
					fontWhite.drawText(g, texts[20], screenWidth >> 1, 50,
						Graphics.HCENTER | Graphics.VCENTER);
				}

				drawBottomBar(g, 0, false, true);
				// Screen 7 text is left-aligned, screen 8 centred.
				drawTextPanel(g, 10, 80, screenState != 8 ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP);

				// Arrows mark pages before and after the current one.
				if (textPanel.pageIndex > 0) {
					g.drawRegion(nextPageImage, 0, 0, nextPageImage.getWidth(),
						nextPageImage.getHeight(), 3, screenWidth >> 1, 70, Graphics.HCENTER | Graphics.VCENTER);
				}

				if (textPanel.pageIndex < textPanel.pageCount - 1) {
					g.drawImage(nextPageImage, screenWidth >> 1, screenHeight - 30,
						Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 9:
				drawBackground(g);
				drawBottomBar(g, 0, true, true);
				textPanel.draw(g, screenWidth - textPanel.wrapWidth >> 1,
					screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 10:	
				// The challenge load started from menu entry 1 is driven here, from drawing,
				// rather than from handleInput.
				loadingImage = Sprites.loadImage("/res/loading.png");
				g.setClip(0, 0, screenWidth, screenHeight);
				drawBackground(g);
				if (loadingActive) {
					stepLoading();
					drawLoadingBar(g, true);
					return;
				}
				break;
			case 11:
				drawAchievements(g);
		}
	}

	/**
	 * Starts in mode 4, the logo, with screen 1 waiting behind it. The store is created before
	 * loadData and loadLevelInfo use it, and texts are read before initAchievements copies them.
	 * One catch covers every step, so a failure skips all steps after it.
	 */
	public GameCanvas() {
		try {
			mode = 4;
			logoTimer = 30;
			initRecordStore();
			loadImages();
			loadFonts();
			loadTexts();
			initAchievements();
			loadData();
			this.setFullScreenMode(true);
			setScreen(1);

			lastFrameTime =
				System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one frame: refreshes Input, applies the cheat keys, then draws either the pause screen
	 * or the branch for mode, followed by the optional debug overlay and cheat label. run() only
	 * calls repaint(), which MIDP serves asynchronously, so all per-frame logic happens in this
	 * call.
	 */
	public final void paint(Graphics g) {
		g.setColor(333080);
		g.fillRect(0, 0, getWidth(), getHeight());

		Input.update();

		// With cheatActive, mask 32 unlocks every level in memory only; saveLevelInfo is not
		// called here.
		if (Input.wasPressed(32)) {
			if(cheatActive){
				levelsInfo = new byte[levelCount];

				for (int index = 0; index < levelsInfo.length; index++) {
					levelsInfo[index] = 1;
				}
			}

		}
		if (Input.wasPressed(16384)) {
			if(cheatActive){
				cribberMode = false;
			}

		}

		// After hideNotify the game shows the pause screen until select is pressed.
		if (hidden && !quit) {
			clearPause();
			drawPauseScreen(g);
		} else {
			switch (mode) {
				case 1:		
					// In-game order: engine keys, the draw list rebuilt with false, map input, the
					// draw list rebuilt with true, then the world, message panel, sprites, skip
					// hint and state overlay.
					gameEngine.handleKeys();
					if (!loadingActive) {
						// While skipping only the sprite layer is drawn and the rest of the
						// in-game branch is skipped.
						if (skipping) {
							if (Sprites.state == 0) {
								Sprites.drawSprites(g);
							}

							if (!skipAvailable) {
								skipping = false;
							}
							break;
						}

						if (mode == 1) {
							gameEngine.rebuildDrawList(false);
						}

						if (Sprites.state == 0) {
							if (Sprites.sprites != null) {
								handleMapInput();
							}
						}

						if (mode == 1) {
							gameEngine.rebuildDrawList(true);
						}

						if (Input.wasPressed(8192)) {
							if(cheatActive){
								gameEngine.setState(8);
							}
						}

						if (screenState == 2
							|| screenState == 10) {
							break;
						}

						if (mode == 1) {
							if (Sprites.sprites != null) {
								gameEngine.draw(g);
							}
						}
					}

					if (ScriptRunner.message != null) {
						drawToast(g);
					}

					// A skip can only start from engine state 0.
					if (skipAvailable) {
						if (Input.wasPressed(131072)) {
							if (Sprites.state == 0) {
								skipping = true;
							}
						}
					}

					if (!skipping) {
						if (Sprites.state == 0) {
							Sprites.drawSprites(g);
						}
					}

					if (skipAvailable) {
						fontSmall.drawText(g, texts[14], screenWidth
							- 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
					} else {
						// Sprites.skipCounter is held at 0 whenever no skip is offered.
						Sprites.skipCounter = 0;
					}

					if (Sprites.sprites != null) {
						gameEngine.drawState(g, 0, screenHeight);
					}
					break;
				case 0:	
					mode = 1;
					break;
				case 3:	
					handleInput();
					drawScreen(g);
					break;
				case 4:	
					logoTimer--;

					if (logoTimer < 0) {
						mode = 3;
					}
					g.setColor(0x731C2C);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
					break;
				default:
					break;
			}

			if (debugVisible && gameEngine != null) {
				if (Sprites.debugMode) {
					g.setColor(0);
					g
						.fillRect(0, 0, screenWidth,
						screenHeight / 2);

					for (int i = 0; i < debugLabels.length; i++) {
						g.setColor(0xFFFFFF);
						if (debugSelected == i) {
							g.setColor(0xFFFF00);
						}
						g.drawString(debugLabels[i] + " ===> " + debugValues[i],
							0, i * 20, Graphics.LEFT | Graphics.TOP);
					}
				}
			}

			if(cheatActive){
				if(!cribberMode){
					fontWhite.drawText(g, "GOD", screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
				}else{
					fontWhite.drawText(g, "cribber", screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
				}
			}
		}

		g.setColor(0xFFFFFF);

		if(loadTrace==null) return;
	}

	/**
	 * key is a decimal index into Tables.textIds; a non-number throws NumberFormatException to the
	 * caller. The text becomes the message panel, screenWidth - 40 = 136 px wide with pages (220 -
	 * 80) >> 2 = 35 px high. With force it hides itself after the timer, otherwise it stays with a
	 * bobbing arrow.
	 */
	public static void showMessage(String key, boolean force) {
		ScriptRunner.message = texts[Tables.textIds[Integer.parseInt(key)]];

		showToast(ScriptRunner.message,
			screenWidth - 40, screenHeight - 80 >> 2, fontSmall, true);

		toastText = ScriptRunner.message;
		toastTimer = 10;
		toastAutoHide = force;
	}  

	/**
	 * With toastAutoHide the timer drops once per call and the panel goes away once it is below 0;
	 * starting from 10, the panel is drawn on 11 calls. The panel box sits at y (220 - 50) >> 1 =
	 * 85 and is 60 px tall.
	 */
	private static void drawToast(Graphics g) {
		if (toastAutoHide) {
			if (toastTimer < 0) {
				toastText = null;
			} else {
				toastTimer--;
			}
		}

		if (toastText != null) {
			if (Sprites.tipsImage != null) {
				Sprites.tipsImage.getWidth();
				Sprites.tipsImage.getHeight();
			}

			int panelY = screenHeight - 50 >> 1;
			Sprites.drawFrameBox(g, 10, panelY, screenWidth - 20, 60);
			toastPanel.draw(g, 20, panelY + 5, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);

			if (!toastAutoHide) {
				// A message waiting without auto-hide shows an arrow that bobs with the low two
				// bits of Sprites.lastTime.
				g.drawImage(nextPageImage, screenWidth >> 1, panelY
					+ 60 - 10
					+ ((int)Sprites.lastTime & 3), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Always reports the full version.
	 */
	public static final boolean isFullVersion() {
		return true;
	}

	/**
	 * Game loop: advances Sprites.lastTime unless the engine state is 9, requests a repaint,
	 * counts the tick and sleeps the rest of frameDelay. A gap of more than 6000 ms since the
	 * previous pass, outside a level load, pauses the game through hideNotify.
	 */
	public final void run() {
		while (!quit) {
			this.frameStart = System.currentTimeMillis();

			if (Sprites.state != 9) {

				Sprites.lastTime +=1;
			}

			repaint();
			tickCounter++;

			// The inner test requires this pass itself to have taken under 6000 ms, so only a
			// delay between passes triggers the pause.
			if (System.currentTimeMillis() - lastFrameTime > 6000L && !loadingActive) {
				if(System.currentTimeMillis() - this.frameStart < 6000L){
					hideNotify();
				}
			}
			lastFrameTime = System.currentTimeMillis();
			try{
				// Sleeps frameDelay minus the time spent this pass, or a full frameDelay once the
				// pass ran over; e.g. 30 ms of work sleeps 50, 90 ms sleeps 80. While skipping it
				// only yields, so frames run unthrottled.
				if(!skipping){
					Thread.sleep(
						this.frameDelay - (System.currentTimeMillis() - this.frameStart) > 0L?
						this.frameDelay - (System.currentTimeMillis() - this.frameStart):this.frameDelay);
				}else Thread.yield();
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		Main.main.destroyApp(true);
	}

	/**
	 * Moves the map from held keys, steering by the slide direction of the player's partner when
	 * there is one, else the player, so player must be set. Only the first held mask of 1, 2, 4
	 * and 8 counts: mask 1 with slideDir 0 or 1 gives RIGHT or LEFT, mask 2 with 2 or 3 gives
	 * RIGHT or LEFT, mask 4 with 0 or 2 gives DOWN or UP, mask 8 with 1 or 3 gives DOWN or UP;
	 * other slideDir values do nothing.
	 */
	private void handleMapInput() {
		Sprite target = player;

		if (player.partner != null) {
			target = player.partner;
		}

		// Cheat: recentres the camera on the player's tile scaled by zoom + 1.
		if (Input.wasPressed(32)) {
			if(cheatActive){
				Sprites.cameraX = player.tileX * (Sprites.zoom + 1) - (Sprites.viewWidth >> 1);
				Sprites.cameraY = player.tileY * (Sprites.zoom + 1) - (Sprites.viewHeight >> 1);
			}

		}

		// Sprites advance only once the floor has been drawn.
		if (gameEngine != null
			&& Sprites.floorDrawn) {
			Sprites.updateSprites();
		}

		// No map movement while a skip is offered or a message is shown.
		if (!skipAvailable && toastText == null) {
			if (Input.isHeld(1)) {
				switch (target.slideDir) {
					case 0:	
						moveMap(Canvas.RIGHT);
						return;
					case 1:	
						moveMap(Canvas.LEFT);
					case 2:
				}
			} else {
				if (Input.isHeld(2)) {
					switch (target.slideDir) {
						case 2:	
							moveMap(Canvas.RIGHT);
							return;
						case 3:	
							moveMap(Canvas.LEFT);
						case 0:
						case 1:
					}
				} else {
					if (Input.isHeld(4)) {
						switch (target.slideDir) {
							case 0:	
								moveMap(Canvas.DOWN);
								return;
							case 2:	
								moveMap(Canvas.UP);
							case 1:
						}
					} else {
						if (Input.isHeld(8)) {
							switch (target.slideDir) {
								case 1:	
									moveMap(Canvas.DOWN);
									return;
								case 3:	
									moveMap(Canvas.UP);
								case 0:
								case 2:
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Works only with no player or when its mode is 48 or 28. Moves the camera one step and
	 * scrolls the two background layers, wrapping tiles every 8 px vertically and 16 px
	 * horizontally.
	 */
	public final void moveMap(int direction) {
		if (!(player == null
			|| player.mode != 48 && player.mode != 28)) {
			return;
		}
		// Set before the switch, so the moveAllowed test inside each case always passes.
		Sprites.moveAllowed = true;

		switch (direction) {
			case Canvas.UP:	
				if (Sprites.moveAllowed) {
					// cameraX and cameraY move by (zoom + 1) / 4, which is 0 while zoom is below
					// 3, while camX, camY and the background counters move by the fixed mapStepX
					// and mapStepY.
					Sprites.cameraX -= (Sprites.zoom + 1) / 4;
					Sprites.camY += mapStepY;
					Sprites.bgStepY += mapStepY;

					// Every 8 px of vertical scroll the background offset moves one 8 px tile,
					// wrapping 0 to bgHeight first so it stays within 0..bgHeight; e.g. with
					// bgHeight 64, 0 becomes 64 and then 56.
					if (Sprites.bgStepY == 8) {
						if (Sprites.bgTileY == 0) {
							Sprites.bgTileY = Sprites.bgHeight;
						}
						Sprites.bgTileY -= 8;
						Sprites.bgStepY = 0;
					}

					if (panDiagonally) {
						Sprites.camX += mapStepX;
						Sprites.bgStepX += mapStepX;

						// The same wrap horizontally, in 16 px tiles through bgWidth.
						if (Sprites.bgStepX == 16) {
							if (Sprites.bgTileX == 0) {
								Sprites.bgTileX = Sprites.bgWidth;
							}
							Sprites.bgTileX -= 16;
							Sprites.bgStepX = 0;
						}
					}
				}
				break;
			case Canvas.LEFT:	
				if (Sprites.moveAllowed) {
					Sprites.cameraY -= (Sprites.zoom + 1) / 4;
					Sprites.camX += mapStepX;
					Sprites.bgStepX += mapStepX;

					if (Sprites.bgStepX == 16) {
						if (Sprites.bgTileX == 0) {
							Sprites.bgTileX = Sprites.bgWidth;
						}
						Sprites.bgTileX -= 16;
						Sprites.bgStepX = 0;
					}

					if (panDiagonally) {
						Sprites.camY -= mapStepY;
						Sprites.bgStepY -= mapStepY;

						// Scrolling the other way wraps bgHeight back to 0 before adding 8.
						if (Sprites.bgStepY == -8) {
							if (Sprites.bgTileY == Sprites.bgHeight) {
								Sprites.bgTileY = 0;
							}
							Sprites.bgTileY += 8;
							Sprites.bgStepY = 0;
						}
					}
				}
				break;
			case Canvas.RIGHT:	
				if (Sprites.moveAllowed) {
					Sprites.cameraY += (Sprites.zoom + 1) / 4;
					Sprites.camX -= mapStepX;
					Sprites.bgStepX -= mapStepX;

					if (Sprites.bgStepX == -16) {
						if (Sprites.bgTileX == Sprites.bgWidth) {
							Sprites.bgTileX = 0;
						}
						Sprites.bgTileX += 16;
						Sprites.bgStepX = 0;
					}

					if (panDiagonally) {
						Sprites.camY += mapStepY;
						Sprites.bgStepY += mapStepY;

						if (Sprites.bgStepY == 8) {
							if (Sprites.bgTileY == 0) {
								Sprites.bgTileY = Sprites.bgHeight;
							}
							Sprites.bgTileY -= 8;
							Sprites.bgStepY = 0;
						}
					}
				}
				break;
			case Canvas.DOWN:	
				if (Sprites.moveAllowed) {
					Sprites.cameraX += (Sprites.zoom + 1) / 4;
					Sprites.camY -= mapStepY;
					Sprites.bgStepY -= mapStepY;

					if (Sprites.bgStepY == -8) {
						if (Sprites.bgTileY == Sprites.bgHeight) {
							Sprites.bgTileY = 0;
						}
						Sprites.bgTileY += 8;
						Sprites.bgStepY = 0;
					}

					if (panDiagonally) {
						Sprites.camX -= mapStepX;
						Sprites.bgStepX -= mapStepX;

						if (Sprites.bgStepX == -16) {
							if (Sprites.bgTileX == Sprites.bgWidth) {
								Sprites.bgTileX = 0;
							}
							Sprites.bgTileX += 16;
							Sprites.bgStepX = 0;
						}
					}
				}
		}

		// A step sets moveAllowed; clearing it here lets each step move the camera only once,
		// through nudgeMap or through the queued move that follows.
		Sprites.moveAllowed = false;
	}

	/**
	 * Forwards one step to moveMap only while Sprites.moveAllowed is already true; moveMap clears
	 * the flag as it returns, so each nudge needs the flag set again.
	 */
	public final void nudgeMap(int direction) {
		switch (direction) {
			case Canvas.UP:	
				if (Sprites.moveAllowed) {
					moveMap(Canvas.UP);
					return;
				}
				break;
			case Canvas.LEFT:	
				if (Sprites.moveAllowed) {
					moveMap(Canvas.LEFT);
					return;
				}
				break;
			case Canvas.RIGHT:	
				if (Sprites.moveAllowed) {
					moveMap(Canvas.RIGHT);
				}
				break;
			case Canvas.DOWN:	
				if (Sprites.moveAllowed) {
					moveMap(Canvas.DOWN);
					return;
				}
		}
	}

	/**
	 * Passes the raw key code to the cheat check before Input records it.
	 */
	public final void keyPressed(int keyCode) {
		checkCheatCode(keyCode);
		Input.keyDown(keyCode);
		keyUp = false;
	}

	public final void keyReleased(int keyCode) {
		Input.keyUp(keyCode);
		keyUp = true;
	}

	/**
	 * Sets the pause state once and drops held keys so nothing is stuck down after
	 * resuming.
	 */
	public final void hideNotify() {
		if (hidden) {
			return;
		}
		hidden = true;
		Input.reset();
	}

	/**
	 * Resuming does not unpause: the pause screen stays until clearPause sees a key with mask
	 * 262144.
	 */
	public final void showNotify() {
	}

	/**
	 * Runs before drawPauseScreen in the same frame, so the unpausing frame still shows the pause
	 * screen.
	 */
	private static void clearPause() {
		if (Input.wasPressed(262144)) {
			hidden = false;
		}
	}

	/**
	 * Shows the same text as the splash prompt, texts[textIds[16]], on black.
	 */
	private static void drawPauseScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		fontWhite.drawWrapped(g, texts[Tables.textIds[16]], 5, 5, screenWidth - 10,
			screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Loads both background images on every call, fills the screen with one colour, right-aligns
	 * bg at the top and draws eight copies of bg2 at y 29, going left from bg's left edge.
	 */
	public static void drawBackground(Graphics g) {
		bgImage = Sprites.loadImage("/res/bg.png");
		bgImage2 = Sprites.loadImage("/res/bg2.png");
		g.setColor(0x1B192C);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(bgImage, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);

		for (int tile = 0; tile < 8; tile++) {
			g.drawImage(bgImage2, screenWidth
				- bgImage.getWidth() - tile * bgImage2.getWidth(), 29, Graphics.RIGHT | Graphics.TOP);
		}
	}
}
