import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parsed sprite sheet: pieces are rectangles in the image, frames list placed pieces, and
 * sequences list timed frames.
 */
public final class SpriteData {

  public short frameParts[][];
  public byte frameAnchors[];
  public byte frameRects[];
  public short pieceRegions[];
  public short sequenceLengths[];
  public short sequenceFrames[][];
  public short offsets[];
  public int frameCount;
  public Image image;
  public short originX;
  public short originY;
  public short clipWidth;
  public short clipHeight;
  public short drawX;
  public short drawY;

  public SpriteData()
  {
    originX = 0;
    originY = 0; clipWidth = 4000;
    clipHeight = 4000;

    drawX = originX; 
    drawY = originY;
  }

  /**
   * Field order must match the file; skipped values are read and discarded to keep the stream
   * aligned.
   */
  public final void read(DataInputStream dataInputStream)
    throws Exception
  {
    dataInputStream.readShort();

    frameCount = dataInputStream.readShort();
    dataInputStream.readInt();
    dataInputStream.readUTF();
    pieceRegions = new short[dataInputStream.readShort() * 4];
    readShorts(dataInputStream, pieceRegions, 0, pieceRegions.length);
    short word1 = dataInputStream.readShort();
    frameParts = new short[word1][];
    for (int i = 0; i < word1; i++)
    {
      // Each part is four shorts: piece index, flip bits, x offset, y offset.
      int k = dataInputStream.readUnsignedShort();
      frameParts[i] = new short[k * 4];
      readShorts(dataInputStream, frameParts[i], 0, frameParts[i].length);
    }

    frameAnchors = readBytes(dataInputStream, word1 * 4);
    frameRects = readBytes(dataInputStream, word1 * 4);
    int j = dataInputStream.readUnsignedShort();
    sequenceLengths = new short[j];
    sequenceFrames = new short[j][];
    offsets = new short[j * 4];
    for (int l = 0; l < j; l++)
    {
      int i1 = dataInputStream.readUnsignedShort();
      sequenceLengths[l] = (short) i1;
      sequenceFrames[l] = new short[i1 * 2];
      readShorts(dataInputStream, sequenceFrames[l], 0, sequenceFrames[l].length);
    }

    readBytes(dataInputStream, j);
    readShorts(dataInputStream, offsets, 0, offsets.length);
  }

  /**
   * Returns -1 for any sequence or index out of range.
   */
  public final int getFrameTile(int i, int j)
  {
    if ((i >= 0) && (i < sequenceLengths.length))
    {
      if ((j >= 0) && (j < sequenceLengths[i]))
      {
        // Masked so tile numbers up to 65535 stay positive.
        return sequenceFrames[i][j << 1] & 0xffff;
      }

      return -1;
    }

    return -1;
  }

  /**
   * Returns the horizontal extent of a frame's pieces as min and max x.
   */
  public final int[] getBounds(int i)
  {
    int ai1[] = new int[2];
    short aword0[] = frameParts[i];
    int k = 0;
    int l = 0;
    for (int i2 = 0; i2 < aword0.length; i2 += 4) {
      int j = aword0[i2] & 0xffff;
      j <<= 2;
      int j1 = pieceRegions[j + 2];
      int k1 = aword0[i2 + 2];
      if (i2 == 0) {
        k = k1;
        l = k  + j1;
      } else {
        if (k > k1)
            k = k1;
        if (l < k1 + j1)
            l = k1 + j1;
      }
    }

    ai1[0] = k;
    ai1[1] = l;
    return ai1;
  }

  /**
   * flag mirrors horizontally and flag1 vertically; each part's own flip bits are XORed in, and
   * flipped pieces shift back by their width or height so they stay in place.
   */
  public final void draw(Graphics g, int i, int j, boolean flag, boolean flag1, int k)
  {
    short aword0[] = frameParts[k];
    int l = 0;

    drawX = originX;
    drawY = originY;
    for (int j1 = 0; j1 < aword0.length; j1 += 4) {
      l = aword0[j1] & 0xffff;
      l <<= 2;
      int j2 = aword0[j1 + 1] & 0xffff;
      short word0 = pieceRegions[l];
      short word1 = pieceRegions[l + 1];
      short word2 = pieceRegions[l + 2];
      short word3 = pieceRegions[l + 3];
      boolean flag2 = flag ^ (j2 & 0x1) != 0;
      boolean flag3 = flag1 ^ (j2 & 0x2) != 0;
      int l1 = i;
      int j3 = j;

      if (flag)
        l1 -= aword0[j1 + 2];
      else {
        l1 += aword0[j1 + 2];
      }

      if (flag1)
        j3 -= aword0[j1 + 3];
      else {
        j3 += aword0[j1 + 3];
      }
      l1 -= (flag2 ? word2 : 0);
      j3 -= (flag3 ? word3 : 0);

      drawPiece(g, word0, word1, word2, word3, getFlipMode(flag2, flag3), l1, j3);
    }
  }

  private static int getFlipMode(boolean flag, boolean flag1)
  {
    if ((!flag) && (!flag1))
      return 0;
    if ((flag) && (!flag1))
      return 2;
    if ((!flag) && (flag1))
      return 1;
    return 3;
  }

  /**
   * Untransformed pieces clip to the piece rectangle and draw the whole image shifted so only that
   * region shows; others use a transformed region draw. The previous clip is restored afterward.
   */
  private  void drawPiece(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1)  {
    if (g == null)
      return;
    int l1 = g.getClipX();
    int i2 = g.getClipY();
    int j2 = g.getClipWidth();
    int k2 = g.getClipHeight();
    int l2;
    int i3;
    int j3;
    int k3;    
    if (i1 == 0) {
      l2 = Math.max(j1, drawX);
      i3 = Math.max(k1, drawY);
      j3 = Math.min(j1 + k, drawX + clipWidth) - l2;
      // The height limit adds clipHeight to drawX, not drawY.
      k3 = Math.min(k1 + l, drawX + clipHeight) - i3;
    } else {
      l2 = drawX;
      i3 = drawY;
      j3 = clipWidth;
      k3 = clipHeight;
    }

    RegionDrawer spriteGraphics = DrawerFactory.forGraphics(g);
    g.setClip(l2, i3, j3, k3);
    switch (i1)
    {
    case 0:
      g.drawImage(image, j1 - i, k1 - j, 0);
      break;
    case 1:
      spriteGraphics.setRegion(i, j, k, l);
      spriteGraphics.drawRegion(image, j1, k1, 16384);
      break;
    case 2:
      spriteGraphics.setRegion(i, j, k, l);
      spriteGraphics.drawRegion(image, j1, k1, 8192);
      break;
    case 3:
      spriteGraphics.setRegion(i, j, k, l);
      spriteGraphics.drawRegion(image, j1, k1, 180);
    }

    g.setClip(l1, i2, j2, k2);
  }

  private static byte[] readBytes(DataInputStream dataInputStream, int i)
    throws Exception
  {
    byte abyte0[] = new byte[i];
    dataInputStream.readFully(abyte0, 0, i);
    return abyte0;
  }

  private static void readShorts(DataInputStream dataInputStream, short aword0[], int i, int j)
    throws Exception
  {
    for (int k = 0; k < j; k++)
      aword0[k + i] = dataInputStream.readShort();
  }
}
