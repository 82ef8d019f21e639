/*
 * Loads a bitmap font from a binary stream and draws strings with it. The stream holds glyph
 * rectangles inside an atlas image, a sorted character table mapping each char to one or more
 * rectangle indices, spacing metrics, and then the image bytes. wrapText breaks a string into
 * [first index, last index, pixel width] line triples. drawWrapped and drawPaged place those lines
 * by Graphics anchor flags and draw each one through drawSegment, drawChar and drawGlyph.
 * drawGlyph crops every glyph to the rectangle given to setClipRect, so that call must come before
 * drawing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Line height in pixels; the drawing methods add it to a top y to get the y handed to each
	 * glyph.
	 */
	public int glyphHeight;
	/**
	 * Read as a signed byte and added after each glyph advance, so it may be negative.
	 */
	public int charSpacing;
	public int lineGap;
	/**
	 * Advance used for ' ', which needs no entry in the character table.
	 */
	public int spaceWidth;
	public int metricCount;
	public int charCount;
	/**
	 * Six values per row, indexed by the unsigned bytes in glyphIndex; the first four are read
	 * unsigned and the last two signed.
	 */
	public short[][] glyphMetrics;
	/**
	 * Must be sorted ascending, since searchChar binary-searches it.
	 */
	public char[] glyphChars;
	/**
	 * For each entry of glyphChars, the metric rows to layer; drawChar draws all of them, while
	 * measuring uses only the first.
	 */
	public byte[][] glyphIndex;
	public Image atlas;

	/**
	 * While this rectangle keeps its initial zero size, glyphs at positive coordinates are not
	 * drawn, so setClipRect must be called first.
	 */
	private int clipX = 0;
	private int clipY = 0;
	private int clipWidth = 0;
	private int clipHeight = 0;

	public final void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public BitmapFont() {
	}

	/**
	 * Stream layout: one ignored byte, the metric count, six values per metric, five header
	 * values, then per character a 16-bit char, an index count and the indices, and finally the
	 * image bytes. Any exception is printed and swallowed, leaving the fields partly set.
	 */
	public BitmapFont(DataInputStream dis) {
		try {
			dis.readByte();
			int i;
			metricCount = dis.readUnsignedByte();
			// Counts are unsigned bytes, so there are at most 255 metrics and 255 characters.
			glyphMetrics = new short[metricCount][6];
			for (i = 0; i < metricCount; i++) {
				glyphMetrics[i][0] = (short) dis.readUnsignedByte();
				glyphMetrics[i][1] = (short) dis.readUnsignedByte();
				glyphMetrics[i][2] = (short) dis.readUnsignedByte();
				glyphMetrics[i][3] = (short) dis.readUnsignedByte();
				glyphMetrics[i][4] = (short) dis.readByte();
				glyphMetrics[i][5] = (short) dis.readByte();
			}
			glyphHeight = dis.readUnsignedByte();
			charSpacing = dis.readByte();
			lineGap = dis.readUnsignedByte();
			spaceWidth = dis.readUnsignedByte();
			charCount = dis.readUnsignedByte();
			glyphChars = new char[charCount];
			glyphIndex = new byte[charCount][];
			for (i = 0; i < charCount; i++) {
				glyphChars[i] = dis.readChar();
				int indexCount = dis.readUnsignedByte();
				glyphIndex[i] = new byte[indexCount];
				for (int j = 0; j < indexCount; j++) {
					glyphIndex[i][j] = (byte) dis.readUnsignedByte();
				}
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[30410];
			// The atlas image is the rest of the stream, read until its end.
			for (int bytesRead; (bytesRead = dis.read(buffer)) > 0;) {
				baos.write(buffer, 0, bytesRead);
			}
			byte[] imageData = baos.toByteArray();
			// The remaining bytes must be in an image format the platform can decode.
			this.atlas = Image.createImage(imageData, 0, imageData.length);
			baos.close();
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * pos accumulates advance plus spacing. breakIndex and lineWidth remember the last place a
	 * line may end: the glyph before a space, a newline, or the text end. rollback remembers where
	 * the word after that break starts.
	 */
	public final short[][] wrapText(String message, int width) {
		char[] chars = message.toCharArray();
		Vector wrapped = new Vector();
		int lineWidth = 0;
		int breakIndex = 0;
		int rollback = 0;
		boolean wordStart = true;
		int start = 0;
		int pos = 0;
		// 67 follows a glyph, 83 follows a space, and 78 forces the current line to be emitted.
		short state = 48;
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '\n':
				breakIndex = i - 1;
				lineWidth = pos - charSpacing;
				state = 78;

				break;
			case ' ':
				// Only a space right after a glyph moves the break, so a run of spaces keeps it at
				// the last glyph.
				if (state == 67) {
					breakIndex = i - 1;
					lineWidth = pos - charSpacing;
				}
				pos += spaceWidth + charSpacing;
				state = 83;
				break;
			default:
				if (wordStart) {
					start = i;
					wordStart = false;
				}
				if (state == 83) {
					rollback = i;
				} else if (state == 78) {
					rollback = i;
				}
				pos += glyphAdvance(chars[i]) + charSpacing;
				state = 67;
			}
			// The last character always forces a line, so trailing text is emitted.
			if (i == chars.length - 1) {
				breakIndex = i;
				lineWidth = pos - charSpacing;
				state = 78;
			}
			// Example with advance 5, charSpacing 1, spaceWidth 4, width 20 and "ab cd": at 'c'
			// pos is 23, so [0,1,11] is emitted, start becomes 3, and pos drops by 6 and then by
			// 12 to 5. At 'd' pos is 11, and [3,4,10] is emitted.
			if (pos >= width || state == 78) {
				short[] line = new short[3];
				// With no word begun since the last line, as with consecutive newlines, the triple
				// stays all zero, and the draw methods skip lines of width 0.
				if (!wordStart) {
					line[0] = (short) start;
					line[1] = (short) breakIndex;
					line[2] = (short) lineWidth;
				}
				wrapped.addElement(line);
				// When rollback lies past the break, a word has spilled over, so the next line
				// starts there and pos is reduced.
				if (rollback <= breakIndex) {
					wordStart = true;
				} else {
					start = rollback;
					pos -= spaceWidth * (rollback - breakIndex) - 2;
				}
				pos -= lineWidth + charSpacing;
			}
		}
		short[][] lines = new short[wrapped.size()][];
		Enumeration enumeration = wrapped.elements();
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (short[]) enumeration.nextElement();
		}
		return lines;
	}

	/**
	 * The width of the char's first metric row. An unmatched space falls back to spaceWidth; any
	 * other unknown char is logged and counts as 0.
	 */
	private int glyphAdvance(char glyph) {
		short[] metrics = findGlyph(glyph, 0);
		if (metrics == null) {
			if (glyph == ' ') {
				return this.spaceWidth;
			}
			System.out.println(new StringBuffer().append("Character ")
					.append(glyph).append(" not found").toString());
			return 0;
		}
		return (metrics[2]);
	}

	private short[] findGlyph(char glyph, int stackIndex) {
		int charIndex;
		if ((charIndex = searchChar(glyph, 0, this.glyphChars.length - 1)) == -1) {
			return null;
		}
		return this.glyphMetrics[(this.glyphIndex[charIndex][stackIndex] & 0xff)];
	}

	/**
	 * Recursive binary search over the inclusive range; it returns -1 when the range empties,
	 * including for an empty table.
	 */
	private int searchChar(char glyph, int start, int end) {
		if (end < start) {
			return -1;
		}
		int middle = (start + end) / 2;
		if (this.glyphChars[middle] == glyph) {
			return middle;

		}
		if (glyph < this.glyphChars[middle])
			return searchChar(glyph, start, middle - 1);
		else {
			return searchChar(glyph, middle + 1, end);
		}
	}

	/**
	 * Draws every metric row of the char at the same point and returns the widest advance. Space
	 * returns spaceWidth without drawing, and unknown chars return 0.
	 */
	private int drawChar(Graphics g, char glyph, int x, int y) {
		if (glyph == ' ') {
			return this.spaceWidth;
		}
		int charIndex;
		if ((charIndex = searchChar(glyph, 0, this.glyphChars.length - 1)) == -1) {
			return 0;
		}

		byte[] glyphIds = this.glyphIndex[charIndex];
		int width = drawGlyph(g, glyphMetrics[(glyphIds[0] & 0xff)], x, y);
		for (int i = 1; i < glyphIds.length; i++) {
			width = Math.max(width, drawGlyph(g, this.glyphMetrics[(glyphIds[i] & 0xff)], x, y));

			if (width == 6) {
				width = 4;
			}
		}
		return width;
	}

	/**
	 * Spacing comes between glyphs and not after the last; three glyphs of advance 5 with spacing
	 * 1 give 17.
	 */
	public final int measureWidth(char[] chars) {
		int w = 0;
		if (chars.length < 1) {
			return 0;
		}
		w += glyphAdvance(chars[0]);
		for (int i = 1; i < chars.length; i++) {
			w += glyphAdvance(chars[i]) + this.charSpacing;
		}
		return w;
	}

	/**
	 * Shifts the point by the glyph offsets and intersects the glyph box with the clip rectangle.
	 * It clips Graphics to that area and draws the whole atlas offset so the glyph's cell lands at
	 * x,y. It returns -1 when the glyph lies wholly above or below the clip, and with a null g
	 * only returns the width.
	 */
	private int drawGlyph(Graphics g, short[] glyph, int x, int y) {
		// glyph: 指定字符
		// x,y: 所要绘制字符的那个点的坐标 g:指定该画谁
		// glyph[0]: imageX
		// glyph[1]: imageY
		// glyph[2]: width
		// glyph[3]: height
		// glyph[4]: xOffset
		// glyph[5]: yOffset
		if (g != null) {
			x -= glyph[4];
			y -= glyph[5];
			int drawHeight = glyph[3];
			int drawY = y;
			int drawWidth = glyph[2];
			int drawX = x;
			if (x < clipX) {
				drawX = clipX;
				drawWidth = glyph[2] - (clipX - x);
			}
			if (x + glyph[2] > clipX + clipWidth) {
				drawWidth = clipX + clipWidth - x;
			}
			if (y < clipY) {
				if (y + glyph[3] < clipY) {
					return -1;
				}
				drawY = this.clipY;
				drawHeight = glyph[3] - (clipY - y);
			}
			if (y + glyph[3] > clipY + this.clipHeight) {
				if (y > clipY + this.clipHeight) {
					return -1;
				}
				drawHeight = clipY + this.clipHeight - y;
			}
			// An empty or off-screen area skips drawing but still returns the advance.
			if (drawX < 0 || drawY < 0 || drawWidth <= 0 || drawHeight <= 0) {
				return glyph[2];
			}
			g.setClip(drawX, drawY, drawWidth, drawHeight);
			g.drawImage(atlas, x - glyph[0], y - glyph[1], Graphics.LEFT | Graphics.TOP);

		}
		return glyph[2];
	}

	/**
	 * The return value is the measured width for RIGHT or HCENTER; otherwise it is accumulated
	 * while drawing.
	 */
	public final int drawText(Graphics g, String message, int x, int y, int flag) {
		char[] chars = message.toCharArray();

		if ((flag & Graphics.TOP) != 0) {
			y += this.glyphHeight;
		} else if ((flag & Graphics.BOTTOM) != 0) {
			y -= this.lineGap;
		} else if ((flag & Graphics.VCENTER) != 0) {
			y += this.glyphHeight / 2;
		}

		int width = 0;
		if ((flag & Graphics.RIGHT) != 0) {
			width = measureWidth(chars);
			x -= width;
		} else if ((flag & Graphics.HCENTER) != 0) {
			width = measureWidth(chars);
			x -= width / 2;
		}

		if (width != 0) {
			for (int i = 0; i < chars.length; i++) {
				x += drawChar(g, chars[i], x, y) + this.charSpacing;
			}
		} else {
			for (int i = 0; i < chars.length; i++) {
				width += drawChar(g, chars[i], x + width, y) + this.charSpacing;
			}
		}
		// drawGlyph leaves the Graphics clip set to the last glyph, so it is reset here to a fixed
		// area.
		g.setClip(0, 0, 352, 416);
		return width;

	}

	public final short[][] drawWrapped(Graphics g, String message, int x, int y, int width, int height, int flags) {
		short[][] lines = wrapText(message, width);

		drawLines(g, message, lines, x, y, width, height, flags);

		return lines;
	}

	/**
	 * Shows as many lines as fit in height, at least one and at most lines.length. With height 50,
	 * glyphHeight 10 and lineGap 2, four lines fit and totalHeight is 48, so VCENTER adds 10 + 1
	 * to y.
	 */
	private short[][] drawLines(Graphics g, String message, short[][] lines, int x, int y, int width, int height, int flags) {

		int totalLines;
		totalLines = height / (glyphHeight + lineGap);
		if (totalLines < 1) {
			totalLines = 1;
		}
		if(lines.length<totalLines)
			totalLines = lines.length;
		int totalHeight;
		if(totalLines==1)
			totalHeight =  totalLines * this.glyphHeight;
		else
			totalHeight = totalLines * (this.lineGap+glyphHeight);

		if ((flags & Graphics.BOTTOM) != 0) {
			y -= totalHeight;
		} else {
			if ((flags & Graphics.VCENTER) != 0) {
				int offset = height - totalHeight;
				y += this.glyphHeight + (offset >> 1);
			} else {
				y += this.glyphHeight;
			}
		}
		// x moves to the right edge or centre, and drawSegment then shifts each line back by its
		// stored width.
		if ((flags & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((flags & Graphics.HCENTER) != 0) {
			x += width / 2;
		}
		for (int i = 0; i < totalLines; i++) {
			if (lines[i][2] != 0) {
				drawSegment(g, message.toCharArray(), x, y, flags, lines[i]);
			}
			y += 2 + this.glyphHeight;
		}
		return lines;
	}

	/**
	 * Draws up to lineCount lines starting at index position, capped by how many lines fit in
	 * height.
	 */
	public final short[][] drawPaged(Graphics g, String message, int x, int y, int width,
			int height, int flags, int position, int lineCount) {
		short[][] lines = wrapText(message, width);
		int pageLines = height / (this.glyphHeight + this.lineGap);
		if (lineCount < pageLines) {
			pageLines = lineCount;
		}
		int totalHeight;
		if (pageLines == 1) {
			totalHeight = pageLines * this.glyphHeight;
		} else {
			totalHeight = pageLines * (this.lineGap + this.glyphHeight);
		}
		if ((flags & Graphics.BOTTOM) != 0) {
			y -= totalHeight;
		} else {
			if ((flags & Graphics.VCENTER) != 0) {
				int offset = height - totalHeight;
				y += offset >> 1;
			} else {
				y += this.glyphHeight;
			}
		}
		drawLinesRange(g, message, lines, x, y, width, flags, position, pageLines);

		return lines;

	}

	/**
	 * endLine is clamped to lines.length. glyphHeight is added to y unless TOP is set, on top of
	 * any shift drawPaged already applied.
	 */
	private void drawLinesRange(Graphics g, String message, short[][] lines, int x, int y, int width,
			int flags, int position, int lineCount) {
		int endLine = position + lineCount;
		if (endLine > lines.length) {
			endLine = lines.length;
		}
		if ((flags & Graphics.TOP) == 0) {
			y += this.glyphHeight;
		}

		if ((flags & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((flags & Graphics.HCENTER) != 0) {
			x += width / 2;
		}

		for (int i = position; i < endLine; i++) {
			if (lines[i][2] != 0) {
				drawSegment(g, message.toCharArray(), x, y, flags,lines[i]);
			}
			y += this.lineGap + this.glyphHeight;
		}
	}

	/**
	 * Draws chars from line[0] through line[1] inclusive.
	 */
	private void drawSegment(Graphics g, char[] chars, int x, int y, int flags,
			short[] line) {
		if ((flags & Graphics.RIGHT) != 0) {
			x -= line[2];
		} else if ((flags & Graphics.HCENTER) != 0) {
			x -= line[2] / 2;
		}
		for (int i = line[0];i < line[1] + 1; i++) {
			x += drawChar(g, chars[i], x, y) + this.charSpacing;
		}
	}
}
