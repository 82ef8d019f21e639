/**
 * Key state, latched once per paint by update(). Raw key codes become masks: 1 up, 2 down,
 * 4 left, 8 right, 16 << n digit n, 16384 '*', 32768 '#', 65536 left soft key, 131072 right
 * soft key, 262144 fire. Digits 2, 4, 6 and 8 also steer, 5 also fires.
 */
public final class Input {

	private static int held = 0;
	private static int pending = 0;
	private static int pressed = 0;
	private static int down = 0;

	/**
	 * Unknown codes give 0, so keyDown, keyUp and press leave no bit set for them.
	 */
	private static int maskOf(int keyCode) {
		switch (keyCode) {
			case -1:
				return 1;
			case -2:
				return 2;
			case -3:
				return 4;
			case -4:
				return 8;
			case -5:
				return 262144;
			case -6:
				return 65536;
			case -7:
				return 131072;
			case '*':
				return 16384;
			case '#':
				return 32768;
			case '2':
				// The steering digits share the arrow bits, so releasing 2 also clears up while
				// the up key is still down.
				return (16 << 2) | 1;
			case '8':
				return (16 << 8) | 2;
			case '4':
				return (16 << 4) | 4;
			case '6':
				return (16 << 6) | 8;
			case '5':
				return (16 << 5) | 262144;
		}
		if (keyCode >= '0' && keyCode <= '9') {
			return 16 << (keyCode - '0');
		}
		return 0;
	}

	public static void keyDown(int keyCode) {
		held |= maskOf(keyCode);
		pending |= maskOf(keyCode);
	}

	public static void keyUp(int keyCode) {
		// Only the held bit goes; a press not yet latched by update() still reads as pressed.
		held &= ~maskOf(keyCode);
	}

	/**
	 * A scripted press of one key: it replaces the previous one as the only key down.
	 */
	public static void press(int keyCode) {
		held = maskOf(keyCode);
		pending = held;
	}

	/**
	 * Latches the keys pressed since the last call; every check until the next call sees the
	 * same state. A key tapped and released in between still counts as pressed and held.
	 */
	public static void update() {
		pressed = pending;
		pending = 0;
		// pressed is folded in so a tap shorter than a frame still reads as held for that one
		// frame.
		down = held | pressed;
	}

	public static void reset() {
		held = 0;
		pending = 0;
		pressed = 0;
		down = 0;
	}

	/** True in the frame after the key went down. */
	public static boolean wasPressed(int mask) {
		return (pressed & mask) != 0;
	}

	/** True while the key is down. */
	public static boolean isHeld(int mask) {
		return (down & mask) != 0;
	}

	public static boolean isMoveHeld() {
		return isHeld(1 | 2 | 4 | 8);
	}

	public static boolean isActionHeld() {
		// 16 is digit 0 (16 << 0); digit 5 is covered through its fire bit.
		return isHeld(262144 | 16);
	}
}
