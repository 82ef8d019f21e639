import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp creates the one GameCanvas, shows it and starts its game loop;
 * later calls only show it again. GMG is the "more games" URL from the application property GMG.
 */
public final class Main extends MIDlet {

	public static Main main = null;
	public static GameCanvas canvas = null;
	public static String GMG = null;
	public static boolean isGMG = false;
	public static String about = null;

	private boolean destroyed = false;

	protected final void startApp() {
		if (canvas == null) {
			main = this;
			GMG = getAppProperty("GMG");
			// A blank or whitespace-only property counts as absent.
			isGMG = GMG != null && GMG.trim().length() > 0;
			about = getAppProperty("MIDlet-Version");
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			// The canvas is its own Runnable; this thread is the game loop.
			new Thread(canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected final void pauseApp() {
	}

	/**
	 * Ends the game loop and the MIDlet; run() calls it again once the loop has ended.
	 */
	protected final void destroyApp(boolean unconditional) {
		// Set on every call, so the loop stops even when the MIDlet was already destroyed.
		GameCanvas.quit = true;
		// notifyDestroyed runs only once, although run() calls this again after the loop ends.
		if (!destroyed) {
			destroyed = true;
			notifyDestroyed();
		}
	}

	/**
	 * Hands the URL to the platform; the caller ends the game loop.
	 */
	public final void gotoURL(String url) {
		try {
			platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			// A failure is only logged; the caller still ends the loop.
			e.printStackTrace();
		}
	}
}
