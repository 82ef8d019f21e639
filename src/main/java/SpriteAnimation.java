/*
 * Plays one sequence at a time from a SpriteData that is parsed once per path and shared through a
 * static 50-slot cache, so all instances of a path draw the image set by the latest constructor.
 * The constructor loads the data, attaches the image and precomputes horizontal bounds per
 * sequence. draw renders the current frame and advances it by tick counts, unless the static
 * frozen flag halts advance for every instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

  public SpriteData data;
  public int sequence;
  public byte ticks;
  public int frameIndex;
  public int frame;
  public int frameX;
  public int frameY;
  public int frameWidth;
  public int frameHeight;
  public boolean[] flags;
  public int loopsLeft;
  public boolean finished;
  public short[] bounds;
  public String label;
  public static boolean frozen = false;
  public static SpriteData cache[] = new SpriteData[50];
  public static String cacheKeys[] = new String[50];

  public SpriteAnimation(String path, Image image, String label) {
    sequence = -1;
    loopsLeft = -1;
    frameX = 0;
    frameY = 0;
    frameWidth = 0;
    frameHeight = 0;
    this.label = null;
    flags = new boolean[4];
    try {
	    this.label = label;
	    data = loadData(path);
	    data.image = image;
	    data.image.getWidth();
	    data.image.getHeight();
	    computeBounds();
    } catch (Exception ex){    
    	System.out.println(path);
    	ex.printStackTrace();
        }
  }

  public static void clearCache() {
    cache = new SpriteData[50];
    cacheKeys = new String[50];
  }

  private static SpriteData loadData(String path) {
    try{
      // Slots fill in order, so the first empty slot means the path is not cached: it is claimed,
      // parsed and returned; when all 50 hold other paths, null is returned.
      for (int i = 0; i < cacheKeys.length; i++) {
        if (cacheKeys[i] != null && cacheKeys[i].equals(path)) {
          return cache[i];
        }
        if (cacheKeys[i] == null) {
          cacheKeys[i] = path;
          cache[i] = new SpriteData();
          DataInputStream dataStream = new DataInputStream("".getClass().getResourceAsStream(path));
          cache[i].read(dataStream);
          dataStream.close();
          return cache[i];
        }
      }

      return null;
    } catch(Exception ex){
    	ex.printStackTrace();    	
    }
    return null;
  }

  /**
   * Stores three shorts per sequence: the least x over its frames' pieces, the width and half the
   * width; e.g. frames spanning -10..20 and -5..30 give -10, 40, 20. A sequence with no entries
   * repeats the previous values.
   */
  private void computeBounds() {
    selectSequence(0);
    int boundsIndex = 0;
    bounds = new short[data.sequenceLengths.length * 3];
    int minX = 0;
    int maxX = 0;
    for (int sequenceIndex = 0; sequenceIndex < data.sequenceLengths.length; sequenceIndex++)
    {
      for (int entry = 0; entry < data.sequenceLengths[sequenceIndex]; entry++)
      {
        int entryFrame = data.getSequenceFrame(sequenceIndex, entry);
        int frameBounds[] = data.getBounds(entryFrame);
        if (entry == 0) {
          minX = frameBounds[0];
          maxX = frameBounds[1];
        } else {
          if (minX > frameBounds[0])
              minX = frameBounds[0];
          if (maxX < frameBounds[1])
              maxX = frameBounds[1];
        }
      }

      bounds[boundsIndex + 0] = (short) minX;
      bounds[boundsIndex + 1] = (short) (maxX - minX);
      bounds[boundsIndex + 2] = (short) (bounds[boundsIndex + 1] >> 1);
      boundsIndex += 3;
    }
  }

  public final void releaseImage()
  {
    data.image = null;
  }

  /**
   * Selecting the sequence already playing returns at once, so it does not restart; a loop count
   * of -1 never reaches 0 and repeats forever.
   */
  private void setSequence(int index, int loops) { if (index == sequence) {
      return;
    }
    loopsLeft = loops;
    finished = false;
    sequence = index;
    frameIndex = 0;
    ticks = 0;
    frame = data.getSequenceFrame(sequence, frameIndex);
  }

  public final void selectSequence(int index)
  {
    setSequence(index, -1);
  }

  public final void updateFrameRect()
  {
    frameX = data.frameRects[frame << 2];
    frameY = data.frameRects[(frame << 2) + 1];
    frameWidth = data.frameRects[(frame << 2) + 2];
    frameHeight = data.frameRects[(frame << 2) + 3];
  }

  public final boolean draw(Graphics g, int x, int y)
  {
    if (finished)
      return true;
    boolean wrapped = false;

    // Passes are counted at their start: with loopsLeft 2 it becomes 1 on the first draw and 0
    // when the second pass starts, and the end of that pass sets finished and holds the last
    // frame.
    if (!frozen && (frameIndex == 0) && (ticks == 0) && (loopsLeft > 0)) {
      loopsLeft -= 1;
    }

    data.draw(g, x, y, flags[0], false, frame);
    if (!frozen) {	
	    ticks = (byte) (ticks + 1);
	    // Each sequence entry is a frame and duration pair, so a duration of 3 shows the frame for
	    // 3 draws before moving on.
	    if (ticks >= data.sequenceFrames[sequence][(frameIndex << 1) + 1]) {
	      frameIndex += 1;
	      if (frameIndex > data.sequenceLengths[sequence] - 1) {
	        wrapped = true;
	        if (loopsLeft == 0) {
	          finished = true;
	          frameIndex -= 1;
	        } else {
	          frameIndex = 0;
	        }
	      }
	      frame = data.getSequenceFrame(sequence, frameIndex);
	      ticks = 0;
	    }
    }
    return wrapped;
  }
}
