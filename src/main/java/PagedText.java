/*
 * Holds a text wrapped once with a BitmapFont and shows it either a page at a time or as a
 * continuous scroll. draw uses drawPaged from line pageIndex * linesPerPage, or drawWrapped
 * shifted up by scrollOffset and clipped to the box. advance and retreat move the page or the
 * scroll.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedText
{
  public BitmapFont font;

  public short[][] lines;

  public String text;

  public int wrapWidth;

  public int pageHeight;

  public int pageCount;

  public int pageIndex;

  public int linesPerPage;
  public int scrollOffset;
  public int scrollStep = 1;
  public boolean scrolling = false;

  public PagedText(final String text, final int lineWidth, final int pageHeight, final BitmapFont font) {
    this.font = font;
    this.text = text;
    wrapWidth = lineWidth;
    this.pageHeight = pageHeight;

    lines = this.font.wrapText(this.text, this.wrapWidth);
    // Integer division: a pageHeight smaller than one line gives 0, and the divisions below then
    // throw ArithmeticException.
    linesPerPage = this.pageHeight / (this.font.glyphHeight + this.font.lineGap);

    // Ceiling division; 7 lines at 3 per page give 3 pages.
    pageCount = (lines.length / linesPerPage);
    if (lines.length % linesPerPage != 0)
      pageCount += 1;
  }

  public final void draw(final Graphics g, final int x, final int y, final int alignment){
	if(scrolling)
	{
		font.setClipRect(x, y, wrapWidth, pageHeight);
		// A height of 65535 lets every line draw, and the clip set just before keeps only the box
		// visible.
		font.drawWrapped(g, text, x, y-scrollOffset, wrapWidth, 65535, alignment);
	}
	else
		font.drawPaged(g, text, x, y, wrapWidth, pageHeight, alignment, pageIndex * linesPerPage, linesPerPage);
  }
  /**
   * In scroll mode it never reports an end and scrollOffset is unbounded; in page mode it returns
   * true only on the last page.
   */
  public final boolean advance() {
	  if(scrolling)
	  {
		  scrollOffset+=scrollStep;
		  return false;
	  }
	  
    if (pageIndex < pageCount - 1) {
    	pageIndex = pageIndex+1;
      return false;
    }

    return true;
  }

  /**
   * Returns true only on the first page in page mode; scrolling always returns false.
   */
  public final boolean retreat()
  {
	  if(scrolling)
	  {
		  scrollOffset-=scrollStep;
		  return false;
	  }
	  
    if (pageIndex > 0)
    {
      pageIndex=pageIndex-1;
      return false;
    }
    return true;
  }
}
