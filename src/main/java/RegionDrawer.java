/*
 * Draws the rectangle set by setRegion from an image, optionally flipped; the rectangle stays in
 * the fields until the next setRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionDrawer {

  private int regionX;
  private int regionY;
  private int regionWidth;
  private int regionHeight;
  public Graphics graphics;

  public final void drawRegion(Image image, int x, int y, int code)
  {
    int transform = 0;
    // Codes other than 180, 8192 and 16384 draw unflipped; anchor 0 puts the region's top-left at
    // x, y.
    switch (code)
    {
    case 180:
      transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
      break;
    case 8192:
      transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
      break;
    case 16384:
      transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
    }

    graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, x, y, 0);
  }

  public final void setRegion(int x, int y, int width, int height)
  {
    regionX = x; regionY = y; regionWidth = width; regionHeight = height;
  }
}
