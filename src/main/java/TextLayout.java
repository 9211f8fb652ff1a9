/*
 * Measures, wraps and draws text in one MIDP Font, one character at a time, with a fixed 3-pixel
 * space and 0 extra spacing per character. setFont must be called first, because drawing, wrapping
 * and the line step all read the font and height it stores. drawWrapped wraps through wrapFirst,
 * which asks paginate for a single page of unlimited height. It then draws each line with
 * drawText, one line height apart.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextLayout {

    private int spaceWidth;

    private Font font;
    private int lineHeight;
    private int spacing;

    public TextLayout() {
    }

    public final String[] wrap(String source, int width) {
        return wrapFirst(source, width, font);
    }

    public final void drawText(Graphics g, String source, int x, int y,
                               int width, int height, int alignment) {
        try {
            int length = source.length();
            int ox = x, cl;
            int textWidth = measureWidth(source);

            // Bit 2 centres the text in width: width 100, text width 40 and x 10 give 40. Bit 4
            // sets ox to width - textWidth - x, so x 4 gives 56.
            if ((alignment & 2) != 0) {
                ox += (width - textWidth) >> 1;
            } else if ((alignment & 4) != 0) {
                ox = width - textWidth - ox;
            }


            // drawing
            for (int a = 0; a < length; a++) {
                cl = 0;

                // spaces
                if (' ' == source.charAt(a)) {
                    ox += spaceWidth;

                } // letters
                else {
                    cl = font.charWidth(source.charAt(a));

                    // MIDP treats anchor 0 as TOP | LEFT.
                    g.drawChar(source.charAt(a), ox, y, 0);
                    ox += cl + spacing;
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void drawWrapped(Graphics g, String source, int x, int y,
                                  int width, int height, int alignment) {
        String[] s = wrap(source, width);

        for (int i = 0; i < s.length; i++) {
            drawText(g, s[i], x, y + lineHeight * i, width, y + height,
                     alignment);
        }
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    public final void setFont(Font font) {
        this.font = font;
        lineHeight = this.font.getHeight();

        spaceWidth = 3;
        spacing = 0;
    }

    /**
     * Breaks source into lines no wider than mWidth; the two characters "\n"
     * force a break. Unless mHeight is -1, the lines are grouped into pages
     * no taller than mHeight.
     */
    public static final String[][] paginate(String source, int mHeight,
                                            int mWidth, Font mFont) {

        int from = 0, sum = 0, mid = 0;
        int len = source.length();
        Vector lines = new Vector();
        Vector book = new Vector();
        int pageHeight = 0;

        do {
            // end of the current paragraph
            if (-1 == (mid = source.indexOf("\\n", from))) {
                mid = len;
            }

            // intra paragraph line extraction
            boolean caresAboutLeftoverSpace = false;
            while (!caresAboutLeftoverSpace) {
                int iii = from;
                int ll = 0, lastSpacePos = -1;

                // Grows the line one character at a time and measures from..iii with the font,
                // spaces included, until the width reaches mWidth or the paragraph ends.
                // lastSpacePos holds the index just after the latest space or dot break point.
                while (ll < mWidth && iii < mid) {
                    char loopChar = source.charAt(iii);
                    ll = mFont.substringWidth(source, from, iii - from + 1);

                    iii++;
                    if (loopChar == ' ') {
                        lastSpacePos = iii;
                    } else if (loopChar == '.') {
                        // a dot directly followed by text is also a break point
                        if (iii < mid && source.charAt(iii) != ' '
                            && source.charAt(iii) != '.') {
                            lastSpacePos = iii;
                        }
                    }
                }

                // Example with 5-pixel characters, mWidth 12 and "ab cd": the scan stops after "ab
                // " at 15 pixels with lastSpacePos 3, so the line is "ab" and the next one starts
                // at "cd".
                if (iii == mid && (ll <= mWidth || iii == from + 1)) {
                    // the rest of the paragraph fits, or is one letter wider than a line
                    caresAboutLeftoverSpace = true;
                } else if (lastSpacePos != -1) {
                    // we found a breaking point within
                    if (source.charAt(lastSpacePos - 1) == '.') {
                        // A line that breaks at a dot keeps the dot, while one that breaks at a
                        // space drops it.
                        iii = lastSpacePos;
                    } else {
                        iii = lastSpacePos - 1;
                    }
                } else if (iii > from + 1) {
                    // no break point: drop the character that overflowed, unless it is the
                    // line's only one
                    iii--;
                }

                // wrapping up
                int lineHeight = mFont.getHeight();

                // if we go overboard, we start a new page
                if ((mHeight != -1) && (pageHeight + lineHeight > mHeight)) {
                    book.addElement(lines);
                    lines = new Vector();
                    pageHeight = 0;
                }

                // just incrementing the line height
                pageHeight += lineHeight;
                // An empty paragraph, or an empty source, adds an empty string as a line.
                lines.addElement(source.substring(from, iii));

                /**
                 * Jumping forward.
                 */
                if (!caresAboutLeftoverSpace && lastSpacePos != -1) {
                    iii = lastSpacePos;
                }
                if (caresAboutLeftoverSpace
                    && iii < len) {
                    // Skips the two separator characters so the next paragraph starts after them.
                    iii += 2;
                }

                from = iii;
            }
        } while (mid < len);

        // The last page is always added, so the result has at least one page, which wrapFirst
        // relies on.
        book.addElement(lines);

        /**
         * Setting up a page.
         */
        String[][] pages = new String[book.size()][];

        for (int i = 0; i < book.size(); i++) {
            Vector page = (Vector) book.elementAt(i);

            pages[i] = new String[page.size()];
            for (int j = 0; j < pages[i].length; j++) {
                pages[i][j] = (String) page.elementAt(j);
            }
        }

        return pages;
    }

    public static final String[] wrapFirst(String source, int width, Font font) {
        return paginate(source, -1, width, font)[0];
    }

    private int measureWidth(String source) {
        int w = 0;

        for (int a = 0; a < source.length(); a++) {

            if (' ' == source.charAt(a)) {
                w += spaceWidth;

            } else {
                w += font.charWidth(source.charAt(a)) + spacing;
            }
        }

        // Example with spacing 0: "ab c" measures width(a) + width(b) + 3 + width(c). The
        // subtraction removes the spacing after the last character.
        return w - spacing;
    }
}
