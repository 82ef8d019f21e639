import javax.microedition.lcdui.Graphics;

/**
 * Hands out the RegionDrawer that draws transformed image regions on a Graphics.
 */
public final class DrawerFactory {

	private static final RegionDrawer drawer = new RegionDrawer();

	/**
	 * Every call returns the same drawer, now bound to g; earlier holders draw on g as well.
	 */
	public static RegionDrawer forGraphics(Graphics g) {
		drawer.graphics = g;
		return drawer;
	}
}
