import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * setFont must be called before any drawing, wrapping or measuring, because font starts out null.
 */
final class TextRenderer {
	
	/** Font currently being used to render all of the text. */
	private Font font;
	
	/** Height of a single line for the set font. */
	private int lineHeight;
	
	/** Empty space measured from the right most point of a character to the left most point of the character to the right. */
	private int letterSpacing;
	
	/** Empty space taken up by a single space char. */
	private int spaceWidth;
	
	public TextRenderer() {
		
	}

	/**
	 * Uses the maximum pixel width specified as a parameter to divide
	 * the specified string into multiple substrings that do not exceed
	 * the maximum pixel width based on the currently set font.
	 * 
	 * @param text     String to be split into fragments that fit within a certain pixel width.
	 * @param maxWidth Maximum number of pixels that any one line of text is allowed to occupy.
	 * 
	 * @return String array of each line of text that should be drawn.
	 */
	public final String[] wrapText(String text, int maxWidth) {
		return TextRenderer.wrapToWidth(text, maxWidth, font);
	}
	
	/**
	 * Draws a single line of text char by char, starting at the x and y
	 * draw position specified as parameters.
	 * 
	 * @param g    Graphics context that we will be drawing on.
	 * @param text String that is used to contain printable text.
	 * @param x    Text will be drawn onto the canvas at this page offset.
	 * @param y    Text will be drawn onto the canvas at this page offset.
	 * @param w    Maximum number of pixels available for the width of this rect.
	 * @param h    Maximum number of pixels available for the height of this rect.
	 * @param op   Alignment flags: 2 centers the line within w, 4 places it at w minus its width minus x.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int w, int h, int op) {
		try {
			
			// Number of chars in the specified string.
			int len = text.length();
			int cx  = x;
			
			// Find out how wide the string will end up being once it's been drawn onto the Graphics context.
			int lineWidth = measureWidth(text);
			
			// Center the text horizontally.
			if ((op & 2) != 0) {
				// Example: with w 100, a line width of 60 and x 10, the line starts at 10 + 20 =
				// 30.
				cx += (w - lineWidth) >> 1;
			}  // Align the text to the right.
			  else if ((op & 4) != 0) {
				// The line ends x pixels short of w. With w 100, width 60 and x 10, it starts at
				// 30 and ends at 90.
				cx = (w - lineWidth) - cx;
			}
			
			// Draw each individual char onto the page offset (x, y).
			for (int off = 0; off < len; off++) {
				int  cw = 0;
				
				// Spaces only advance by the space width.
				if (' ' == text.charAt(off)) {
					// Spaces use the fixed spaceWidth rather than the font width and get no
					// letterSpacing, which matches measureWidth.
					cx += spaceWidth;
				} else {
					cw = font.charWidth(text.charAt(off));
				
					// An anchor of 0 is treated as TOP | LEFT, so y is the top of the glyph.
					g.drawChar(text.charAt(off), cx, y, 0);
					
					// Advance cx by the width of the currently drawn character.
					cx += (cw + letterSpacing);
				}
			}
		} catch (Exception e) {
			// Drawing errors are ignored.
		}
	}
	
	/** Wraps the text to width w and draws each line below the previous one. */
	public final void drawLines(Graphics g, String s, int x, int y, int w, int h, int op) {
		String[] lines = this.wrapText(s, w);
		
		for (int off = 0; off < lines.length; off++) {
			// Line n is drawn at y + n * lineHeight. With lineHeight 12, the third line is drawn
			// at y + 24.
			this.drawText(g, lines[off], x, (lineHeight * off) + y, w, y + h, op);
		}
	}

	public final int getLineHeight() {
		return lineHeight;
	}
	
	public final void setFont(Font font) {
		this.font = font;
		
		// Find the height of any one line based on the currently set font.
		this.lineHeight = this.font.getHeight();
		
		// Initialize the default width of a single space character.
		this.spaceWidth = 3;
		
		// Initialize the default letter spacing between characters.
		this.letterSpacing = 0;
	}
	
	/**
     * Splits a string into multiple substrings that do not exceed a
     * given maximum page width, grouped into pages that do not exceed
     * a given maximum page height. The two-character sequence "\n"
     * forces a new line. If maxpageh is -1, the page height
     * is ignored (only one page is returned).
     * 
     * @param str String to be split into multiple fragments.
     * @param maxpageh Maximum number of pixels that any combination of lines is allowed to occupy.
     * @param maxpagew Maximum number of pixels that any one line of text is allowed to occupy.
     * @param f Font being used to equate the widths for every character in the specified string.
     * 
     * @return Array of pages, each an array of lines.
     */
	public static final String[][] wrapLines(String str, int maxpageh, int maxpagew, Font f) {
		
		int offset = 0;
		int lineStart = 0;
		
		// An empty string yields one page that holds one empty line.
		int strlen = str.length();
		Vector strarray = new Vector();
		Vector pagebuf = new Vector();
		int pageheight = 0;
		
		// The break is found with indexOf("\\n"), which matches the two-character backslash-n
		// sequence, not a newline character.
		int nextBreak;
		
		/* Iterate until every letter has been assigned to a line. */
		do {
			
			/* LOOK FOR THE NEXT FORCED NEW LINE */
			nextBreak = str.indexOf("\\n", lineStart);
			
			/* If there are no more new lines, mark everything between here
       * and the end of the string, to be processed.
       */
			if (-1 == nextBreak) {
				nextBreak = strlen;
				
			}
			
			int done = 0;
			
			/* FOR EACH LINE */
			while (0 == done) {
				
				offset = lineStart;
				
				int w = 0;
				int lastWordEnd = -1;
				// w is the width up to and including the last character taken, so the loop can
				// stop one character past the limit.
				while (w < maxpagew && offset < nextBreak)  {
					char curchar = str.charAt(offset);
					w = f.substringWidth(str, lineStart, offset - lineStart + 1);
					
					++offset;
					if (curchar == 0x20) {
						// Records the index just past the space, which is where the next line
						// starts.
						lastWordEnd = offset;
					} else if (curchar == '.') {
						// A period followed by neither a space nor another period also ends a
						// word, so "a.b" may break after the period.
						if (offset < nextBreak) {
							if (str.charAt(offset) != 0x20 && str.charAt(offset) != '.')
								lastWordEnd = offset;
						}
					}
				}
				
				/* Check to see if the forced new line was reached within the max width, or by one letter wider than it. */
				if (offset == nextBreak && (w <= maxpagew || offset == lineStart + 1)) {
					
					done = 1;
				}
				
				/* If this line exceeded the maximum width, back up to the last word-end. */
				else if (lastWordEnd != -1) {
					
					// A period stays on the current line. A space is left out, because the
					// substring stops just before it.
					if(0x2E == str.charAt(lastWordEnd - 1)) {
						offset = lastWordEnd;
					}
					else {
						offset = lastWordEnd - 1;
					}
				}
				
				/* If no word-end was found, back up one letter. */
				else if (offset > lineStart + 1) {
					// With no word end, the character that overflowed moves to the next line,
					// unless it is the line's only one.
					offset--;
				}
				
				int lh = f.getHeight();
				// A maxpageh of -1 disables paging. Otherwise, a line that would overflow the page
				// starts a new page first.
				if (maxpageh != -1 && pageheight + lh > maxpageh) {
					pagebuf.addElement(strarray);
					pageheight = 0;
					strarray = new Vector(); // boot up new page
				}
				
				pageheight += lh;
				strarray.addElement( str.substring(lineStart, offset) );
				
				/* If this was not the last retrieved line, start
         the next line at the next word. */
				if (done == 0) {
					// The next line starts after the space or period. When no word end was found,
					// it starts at the overflowing character.
					if (lastWordEnd != -1) 
						offset = lastWordEnd;
				}
				
				/* If this was the last retrieved line, start the
         next block of text after the forced new line. */
				if (done != 0 && offset < strlen) {
					// Skips the two characters of the "\n" sequence.
					offset += 2; // Skip forward past the new line characters.
				}
				
				lineStart = offset;
			}
		} while (nextBreak < strlen);
		// The last page is always added, so the result is never empty and index 0 always exists.
		pagebuf.addElement(strarray);
		
		String[][] retval = new String[pagebuf.size()][];
		for (int a = 0; a < pagebuf.size(); a++) {
			Vector curpage = (Vector)pagebuf.elementAt(a);
			int strarraylen = curpage.size();
			retval[a] = new String[strarraylen];
			
			for (int b = 0; b < strarraylen; b++) {
				retval[a][b] = (String)curpage.elementAt(b);
			}
		}
		return retval;
	}
	
	/** 
     * Splits a string into multiple substrings that do not exceed a
     * given maximum page width.
     * 
     * @param str String to be split into multiple fragments.
     * @param maxpagew Maximum number of pixels that any one line of text is allowed to occupy.
     * @param f Font being used to equate the widths for every character in the specified string.
     * 
     * @return String array of each line of text that should be drawn.
     */
	public static final String[] wrapToWidth(String str, int maxpagew, Font f) {
		
		/* No height limit, so every line lands on the first page. */
		return TextRenderer.wrapLines(str, -1, maxpagew, f)[0];
	}

	/* Calculates the length in pixels of the specified string and the currently set font. */
	private final int measureWidth(String text) {
		
		// Example: "ab" with character widths 5 and 6 and letterSpacing 1 measures 5 + 1 + 6 + 1 -
		// 1 = 12.
		int pixelWidth = 0;
		
		// Measure the sum of all chars that are part of the specified string.
		for (int i = 0; i < text.length(); i++) {
			if (' ' == text.charAt(i)) {
				pixelWidth += spaceWidth;
			} else {
				pixelWidth += font.charWidth(text.charAt(i));
				
				// Add an additional margin of spacing between each character.
				pixelWidth += letterSpacing;
			}
		}
		
		// Remove the last letter spacing since we don't need extra padding on the last character.
		return pixelWidth - letterSpacing;
	}
}
