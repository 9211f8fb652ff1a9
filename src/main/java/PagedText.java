/*
 * Wraps text into lines with the renderer, groups them into pages of as many lines as fit the page
 * height, and paints a page either all at once or typewriter-style, one more character per call.
 * The typed reveal keeps its progress in pageEnd and visibleChars between calls, so paintTyped is
 * meant to be called once per frame with the same page until isFinished turns true. setText
 * rewraps and restarts the reveal, and paintPage jumps the reveal to the end of the page it drew.
 */
import javax.microedition.lcdui.Graphics;

final class PagedText
{
      private String[] lines;
      private TextRenderer  font;
      private int pageHeight;
      private int linesPerPage;
      private int pageCount;
      /**
       * Characters of line pageEnd shown so far in the typed reveal; reset to 0 whenever that line
       * completes.
       */
      private int visibleChars = 1;
      private boolean finished;
      /**
       * Absolute index into lines of the line being typed; every line of the page before it is
       * drawn whole, and it carries over when the next page is typed.
       */
      private int pageEnd;
      private int width;

      public PagedText(TextRenderer font, String text, int width, int pageHeight)
      {
            this.font = font;
            this.width = width;
            this.pageHeight = pageHeight;
            // Example: a page height of 50 with 12-pixel lines gives 4 lines. A page shorter than
            // one line yields 0, and the page count division then throws.
            this.linesPerPage = pageHeight / font.getLineHeight();
            if (text != null)
            {
                  this.lines = font.wrapText(text, width);
                  // Example: 10 wrapped lines at 4 per page give 9 / 4 + 1 = 3 pages; an empty
                  // array gives -1 / 4 + 1 = 1 page, because integer division truncates toward
                  // zero.
                  this.pageCount = (this.lines.length - 1) / this.linesPerPage + 1;
                  return;
            }
            this.lines = null;
            this.pageCount = 0;
      }

      public final int getWidth()
      {
            return this.width;
      }

      public final void paintPage(Graphics graphics, int page, int x, int y, int style)
      {
            if (!(page < this.pageCount && this.lines != null)) {
                  return;
            }
            int beg = page * this.linesPerPage;
            // Clamps the last page. Example: 10 lines, 4 per page, page 2 gives beg 8 and end
            // min(12, 10) = 10.
            int end = beg + this.linesPerPage >= this.lines.length ? this.lines.length : beg + this.linesPerPage;
            for (int i = beg; i < end; i++) {
                  // Each line sits one line height below the previous one, and the page's bottom
                  // edge y + pageHeight is passed along with the width.
                  this.font.drawText(graphics, this.lines[i], x, this.font.getLineHeight() * (i - beg) + y, this.width, y + this.pageHeight, style);
            }
            this.visibleChars = 0;
            // Marks the whole page as revealed, so a later paintTyped on this page redraws it and
            // reports finished.
            this.pageEnd = end;
      }

      public final int getPageCount()
      {
            return this.pageCount;
      }

      public final void setText(String text)
      {
            if (text != null)
            {
                  this.lines = this.font.wrapText(text, this.width);
                  this.pageCount = (this.lines.length - 1) / this.linesPerPage + 1;
            }
            else
            {
                  this.lines = null;
                  this.pageCount = 0;
            }
            // Restarts the typed reveal from the first line with no characters shown.
            this.finished = false;
            this.pageEnd = 0;
            this.visibleChars = 0;
      }

      public final void paintTyped(Graphics graphics, int page, int x, int y, int style)
      {
            // An out-of-range page or absent text counts as already finished, so a caller waiting
            // on isFinished does not stall.
            if (!(page < this.pageCount && this.lines != null))
            {
                  this.finished = true;
                  return;
            }
            this.finished = false;
            int beg = page * this.linesPerPage;
            int i = beg;
            for (;; i++)
            {
                  // Lines before pageEnd are redrawn whole on each call; the first line at or past
                  // pageEnd is the one to type.
                  if (i >= this.pageEnd)
                  {
                        // Typing stops at the last wrapped line or at the page's last line.
                        // Example: 4 per page, page 0, pageEnd 4 means the page is done.
                        if ((this.pageEnd < this.lines.length) && (this.pageEnd < beg + this.linesPerPage))
                        {
                              this.visibleChars += 1;
                              if (this.visibleChars > this.lines[this.pageEnd].length()) {
                                    this.visibleChars = this.lines[this.pageEnd].length();
                              }
                              this.font.drawText(graphics, this.lines[this.pageEnd].substring(0, this.visibleChars), x, this.font.getLineHeight() * (this.pageEnd - beg) + y, this.width, y + this.pageHeight, style);
                              // When the line is complete, the next call starts the following line
                              // at zero characters.
                              if (this.visibleChars == this.lines[this.pageEnd].length())
                              {
                                    this.pageEnd += 1;
                                    this.visibleChars = 0;
                              }
                              return;
                        }
                        this.finished = true;
                        return;
                  }
                  this.font.drawText(graphics, this.lines[i], x, this.font.getLineHeight() * (i - beg) + y, this.width, y + this.pageHeight, style);
            }
      }

      public final boolean isFinished()
      {
            return this.finished;
      }
}
