import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionDrawer {

  private int regionX;
  private int regionY;
  private int regionWidth;
  private int regionHeight;
  public javax.microedition.lcdui.Graphics graphics;

  /**
   * Maps the angle and flag codes to transform numbers 3, 2, 1; anything else draws untransformed.
   */
  public final void drawRegion(Image image, int i, int j, int k)
  {
    int l = 0;
    switch (k)
    {
    case 180:
      l = 3;
      break;
    case 8192:
      l = 2;
      break;
    case 16384:
      l = 1;
    }

    graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, l, i, j, 0);
  }

  public final void setRegion(int i, int j, int k, int l)
  {
    regionX = i; regionY = j; regionWidth = k; regionHeight = l;
  }
}
