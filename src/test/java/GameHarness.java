import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;

/**
 * Runs the built MIDlet suite (target/game.jar) in MicroEmulator's headless host, as a user
 * starts it, and reaches the game's classes through the MIDlet's own class loader.
 */
final class GameHarness {

	/**
	 * The device's negative key codes, as Input.maskOf reads them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
		SOFT_RIGHT = -7;

	private static ClassLoader loader;
	private static EmulatorContext context;

	/** Starts the game with a fresh record store. */
	static void start() throws Exception {
		start(null, null);
	}

	/**
	 * Starts the game; with a record store manager, the one of an earlier start, its data is
	 * kept. A jad file adds application properties.
	 */
	static void start(RecordStoreManager store, String jad) throws Exception {
		Headless headless = new Headless();
		// Headless keeps its emulator and context private; they are reached by reflection.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emulator = (Common) f.get(headless);
		f = Headless.class.getDeclaredField("context");
		f.setAccessible(true);
		context = (EmulatorContext) f.get(headless);
		java.util.List args = new java.util.ArrayList();
		// An in-memory record store, so each start without a store begins empty.
		args.add("--rms");
		args.add("memory");
		if (jad != null) {
			// the suite's properties come from the jad only when the MIDlet is named by its class
			args.add("--appclasspath");
			args.add("target/game.jar");
			args.add("--propertiesjad");
			args.add(jad);
			args.add("Main");
		} else {
			args.add("target/game.jar");
		}
		emulator.initParams(args, new DeviceEntry("Default device", null,
			"org/microemu/device/default/device.xml", true, false),
			org.microemu.device.j2se.J2SEDevice.class);
		if (store != null) {
			// Set after initParams and before initMIDlet, so the MIDlet opens this store.
			emulator.setRecordStoreManager(store);
		}
		emulator.initMIDlet(true);
		// The game's classes are only visible through this loader; cls() always uses it.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// Returns only once the game has set screenState to 1.
		waitFor("GameCanvas", "screenState", 1, 100);
	}

	static RecordStoreManager store() {
		return MIDletBridge.getRecordStoreManager();
	}

	/** Ends the game loop. */
	static void stop() throws Exception {
		// loader is null until start() has run, so stopping an unstarted harness does nothing.
		if (loader != null) {
			set("GameCanvas", "quit", Boolean.TRUE);
			// Gives the game loop time to see quit before the next test starts another emulator.
			Thread.sleep(200);
		}
	}

	static Class cls(String name) throws Exception {
		// Initializes the class, so its static fields are set before they are read.
		return Class.forName(name, true, loader);
	}

	static Object get(String cls, String field) throws Exception {
		Field f = cls(cls).getDeclaredField(field);
		f.setAccessible(true);
		// The null receiver limits this to static fields.
		return f.get(null);
	}

	static Object get(Object target, String field) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	/** An int field, or a boolean one as 0 or 1. */
	static int getInt(String cls, String field) throws Exception {
		Object v = get(cls, field);
		// Booleans become 0 or 1, so waitFor works on flags too.
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0)
			: ((Number) v).intValue();
	}

	static int getInt(Object target, String field) throws Exception {
		// Unlike the static overload, this one takes only numeric fields.
		return ((Number) get(target, field)).intValue();
	}

	static void set(String cls, String field, Object value) throws Exception {
		Field f = cls(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * Calls a method by name and argument count, static when target is a class name. It goes
	 * through a method handle: after 15 reflective calls of one method the JDK would generate an
	 * accessor class in the MIDlet's class loader, which cannot load it.
	 */
	static Object call(Object target, String method, Object[] args) throws Exception {
		Class c = target instanceof String ? cls((String) target) : target.getClass();
		Object self = target instanceof String ? null : target;
		// Searches superclasses too; the first match by name and argument count wins, whatever the
		// parameter types.
		for (Class k = c; k != null; k = k.getSuperclass()) {
			Method[] ms = k.getDeclaredMethods();
			for (int i = 0; i < ms.length; i++) {
				if (ms[i].getName().equals(method)
					&& ms[i].getParameterTypes().length == args.length) {
					ms[i].setAccessible(true);
					MethodHandle h = MethodHandles.lookup().unreflect(ms[i]);
					if (self != null) {
						h = h.bindTo(self);
					}
					try {
						return h.invokeWithArguments(args);
					} catch (Throwable t) {
						// Wrapped so that callers see the same exception type as with
						// Method.invoke.
						throw new InvocationTargetException(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** A pixel (0xRRGGBB) of the phone's screen as last painted. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		context.getDisplayComponent().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off.
		return rgb[0] & 0xFFFFFF;
	}

	/** GameCanvas.texts[i]. */
	static String text(int i) throws Exception {
		return ((String[]) get("GameCanvas", "texts"))[i];
	}

	/** GameCanvas.texts[Tables.textIds[k]]. */
	static String textId(int k) throws Exception {
		return text(((short[]) get("Tables", "textIds"))[k]);
	}

	static Object canvas() throws Exception {
		return get("Main", "canvas");
	}

	/** Presses and releases a key as the device does, a few frames apart. */
	static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// The key stays down across frames, so isHeld sees it at least once before release.
		frames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		frames(2);
	}

	/** Holds a key down for n frames. */
	static void hold(int keyCode, int n) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		frames(n);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		frames(2);
	}

	static void keys(String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++) {
			// Characters pass as key codes, so '0'..'9' map to digits as in Input.
			press(digits.charAt(i));
		}
	}

	/** Waits about n frames of the game loop (80 ms each). */
	static void frames(int n) throws Exception {
		// 90 ms a frame against the loop's 80 ms, so the wait is never shorter than n frames.
		Thread.sleep(90L * n);
	}

	/** Waits until a static int field has the value, or fails after about n frames. */
	static void waitFor(String cls, String field, int value, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			if (loader != null && getInt(cls, field) == value) {
				return;
			}
			frames(1);
		}
		// The message reads the field once more.
		throw new AssertionError(cls + "." + field + " = " + getInt(cls, field)
			+ ", expected " + value);
	}

	/** From the start: past the logo and the splash, into the main menu. */
	static void toMainMenu() throws Exception {
		// Mode 3 comes first; FIRE there leads to the main menu.
		waitFor("GameCanvas", "mode", 3, 100);
		press(FIRE);
		waitFor("GameCanvas", "screenState", 2, 50);
	}
}
