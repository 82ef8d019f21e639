import javax.microedition.lcdui.Graphics;

/**
 * Controller of the special stage (level 11 and challenge mode).
 */
public final class Settings {

	public static Sprite[] extraSprites = new Sprite[4];
	public static int score = 0;
	public static boolean scoreLocked = false;
	public static int energy = 0;
	public static int energyCost = 0;
	public static int cursorIndex = 0;
	public static int cursorStep = 1;
	public static boolean enabled = false;

	public int mode = 0;
	public int tileX = 0;
	public int tileY = 0;
	public int limitY = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	public int cursorOffX = 0;
	public int cursorOffY = 0;
	public SpriteAnimation cursor = null;

	private final Sprites level;

	public Settings(Sprites level) {
		this.level = level;
	}

	public final void setState(int newMode) {
		mode = newMode;
	}

	public final void tick() {
	}

	public final void draw(Graphics g) {
	}

	public static void drawOverlay(Graphics g) {
	}

	public static void drawCounter(Graphics g) {
	}

	public final void reset() {
	}
}
