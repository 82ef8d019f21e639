/*
 * Holds sprite frames parsed from a binary stream and draws them: pieces are rectangles of one
 * shared image, each frame lists pieces placed by offset with flip bits, and each sequence lists
 * frame and duration pairs. draw walks a frame's parts and works out each piece's position and
 * flip. drawPiece then draws the piece inside the clip area held in the clip fields, which draw
 * resets to the origin on every call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
  public short clipX;
  public short clipY;

  public SpriteData()
  {
    // The default clip area starts at the origin and spans 4000 by 4000.
    originX = 0;
    originY = 0; clipWidth = 4000;
    clipHeight = 4000;

    clipX = originX; 
    clipY = originY;
  }

  public final void read(DataInputStream dataInputStream)
    throws Exception
  {
    // The stream has no tags, so fields must be read in exactly this order; values that are not
    // kept are still read to advance past them.
    dataInputStream.readShort();

    frameCount = dataInputStream.readShort();
    dataInputStream.readInt();
    dataInputStream.readUTF();
    // Each piece takes four shorts, x, y, width and height in the image, as draw and getBounds
    // index them.
    pieceRegions = new short[dataInputStream.readShort() * 4];
    readShorts(dataInputStream, pieceRegions, 0, pieceRegions.length);
    short numFrames = dataInputStream.readShort();
    frameParts = new short[numFrames][];
    for (int i = 0; i < numFrames; i++)
    {
      int partCount = dataInputStream.readUnsignedShort();
      // Each part takes four shorts: piece index, flip bits, x offset and y offset.
      frameParts[i] = new short[partCount * 4];
      readShorts(dataInputStream, frameParts[i], 0, frameParts[i].length);
    }

    frameAnchors = readBytes(dataInputStream, numFrames * 4);
    frameRects = readBytes(dataInputStream, numFrames * 4);
    int sequenceCount = dataInputStream.readUnsignedShort();
    sequenceLengths = new short[sequenceCount];
    sequenceFrames = new short[sequenceCount][];
    offsets = new short[sequenceCount * 4];
    for (int i = 0; i < sequenceCount; i++)
    {
      int sequenceLength = dataInputStream.readUnsignedShort();
      sequenceLengths[i] = (short) sequenceLength;
      sequenceFrames[i] = new short[sequenceLength * 2];
      readShorts(dataInputStream, sequenceFrames[i], 0, sequenceFrames[i].length);
    }

    readBytes(dataInputStream, sequenceCount);
    readShorts(dataInputStream, offsets, 0, offsets.length);
  }

  public final int getSequenceFrame(int sequence, int index)
  {
    if ((sequence >= 0) && (sequence < sequenceLengths.length))
    {
      if ((index >= 0) && (index < sequenceLengths[sequence]))
      {
        // Entries are stored as pairs, so the frame sits at index times two; masking with 0xffff
        // keeps numbers above 32767 positive. An out-of-range sequence or index gives -1.
        return sequenceFrames[sequence][index << 1] & 0xffff;
      }

      return -1;
    }

    return -1;
  }

  /**
   * Returns the horizontal extent of a frame's pieces as min and max x.
   */
  public final int[] getBounds(int frame)
  {
    int bounds[] = new int[2];
    short parts[] = frameParts[frame];
    int minX = 0;
    int maxX = 0;
    // A frame without parts returns {0, 0}; e.g. parts at x -4 width 10 and x 8 width 6 give {-4,
    // 14}.
    for (int i = 0; i < parts.length; i += 4) {
      int region = parts[i] & 0xffff;
      region <<= 2;
      int width = pieceRegions[region + 2];
      int partX = parts[i + 2];
      if (i == 0) {
        minX = partX;
        maxX = minX  + width;
      } else {
        if (minX > partX)
            minX = partX;
        if (maxX < partX + width)
            maxX = partX + width;
      }
    }

    bounds[0] = minX;
    bounds[1] = maxX;
    return bounds;
  }

  /**
   * flipX mirrors horizontally and flipY vertically; each part's own flip bits are XORed in, and
   * flipped pieces shift back by their width or height so they stay in place.
   */
  public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame)
  {
    short parts[] = frameParts[frame];
    int region = 0;

    clipX = originX;
    clipY = originY;
    for (int i = 0; i < parts.length; i += 4) {
      region = parts[i] & 0xffff;
      region <<= 2;
      int partFlips = parts[i + 1] & 0xffff;
      short pieceX = pieceRegions[region];
      short pieceY = pieceRegions[region + 1];
      short pieceWidth = pieceRegions[region + 2];
      short pieceHeight = pieceRegions[region + 3];
      boolean pieceFlipX = flipX ^ (partFlips & 0x1) != 0;
      boolean pieceFlipY = flipY ^ (partFlips & 0x2) != 0;
      int partX = x;
      int partY = y;

      // A whole-sprite flip mirrors the part's offset about x, y, and a flipped piece then moves
      // left or up by its size: x 100, offset 10, width 20 flipped in x gives 70, covering 70..90
      // as the mirror of 110..130.
      if (flipX)
        partX -= parts[i + 2];
      else {
        partX += parts[i + 2];
      }

      if (flipY)
        partY -= parts[i + 3];
      else {
        partY += parts[i + 3];
      }
      partX -= (pieceFlipX ? pieceWidth : 0);
      partY -= (pieceFlipY ? pieceHeight : 0);

      drawPiece(g, pieceX, pieceY, pieceWidth, pieceHeight, getFlipMode(pieceFlipX, pieceFlipY), partX, partY);
    }
  }

  /**
   * Mode 2 is horizontal only and 1 vertical only; drawPiece maps them to codes 8192 and 16384,
   * and 3 to 180 for both.
   */
  private static int getFlipMode(boolean flipX, boolean flipY)
  {
    if ((!flipX) && (!flipY))
      return 0;
    if ((flipX) && (!flipY))
      return 2;
    if ((!flipX) && (flipY))
      return 1;
    return 3;
  }

  private  void drawPiece(Graphics g, int pieceX, int pieceY, int pieceWidth, int pieceHeight, int flipMode, int x, int y)  {
    if (g == null)
      return;
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipWidth = g.getClipWidth();
    int savedClipHeight = g.getClipHeight();
    int newClipX;
    int newClipY;
    int newClipWidth;
    int newClipHeight;    
    // An unflipped piece is drawn by placing the whole image so the piece lands at x, y and
    // clipping to the piece's rectangle within the clip area; flipped pieces clip only to the clip
    // area since drawRegion draws just the region.
    if (flipMode == 0) {
      newClipX = Math.max(x, clipX);
      newClipY = Math.max(y, clipY);
      newClipWidth = Math.min(x + pieceWidth, clipX + clipWidth) - newClipX;
      // The height limit adds clipHeight to clipX, not clipY.
      newClipHeight = Math.min(y + pieceHeight, clipX + clipHeight) - newClipY;
    } else {
      newClipX = clipX;
      newClipY = clipY;
      newClipWidth = clipWidth;
      newClipHeight = clipHeight;
    }

    RegionDrawer spriteGraphics = DrawerFactory.forGraphics(g);
    g.setClip(newClipX, newClipY, newClipWidth, newClipHeight);
    switch (flipMode)
    {
    case 0:
      g.drawImage(image, x - pieceX, y - pieceY, 0);
      break;
    case 1:
      spriteGraphics.setRegion(pieceX, pieceY, pieceWidth, pieceHeight);
      spriteGraphics.drawRegion(image, x, y, 16384);
      break;
    case 2:
      spriteGraphics.setRegion(pieceX, pieceY, pieceWidth, pieceHeight);
      spriteGraphics.drawRegion(image, x, y, 8192);
      break;
    case 3:
      spriteGraphics.setRegion(pieceX, pieceY, pieceWidth, pieceHeight);
      spriteGraphics.drawRegion(image, x, y, 180);
    }

    // The caller's clip is restored so each piece's clip does not leak into later drawing.
    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  private static byte[] readBytes(DataInputStream dataInputStream, int length)
    throws Exception
  {
    byte bytes[] = new byte[length];
    // readFully throws EOFException if the stream ends before length bytes.
    dataInputStream.readFully(bytes, 0, length);
    return bytes;
  }

  private static void readShorts(DataInputStream dataInputStream, short target[], int offset, int count)
    throws Exception
  {
    // Each short is read as two big-endian bytes, as DataInputStream defines.
    for (int k = 0; k < count; k++)
      target[k + offset] = dataInputStream.readShort();
  }
}
