/*
 * Draws an integer as a row of digit frames from one animation, left-padded with zeros up to
 * fillDigits; drawNumber is the unpadded case.
 */
import javax.microedition.lcdui.Graphics;

final class NumberDrawer {

	public static final void drawNumber(Graphics g, Animation num, int n, int xOffset, int xc, int yc) {
		drawNumberPadded(g, num, n, xOffset, xc, yc, 0);
	}

	public static final void drawNumberPadded(Graphics g, Animation num, int n, int xOffset, int xc, int yc, int fillDigits) {
		int xoff = 0;
		String s = Integer.toString(n);
		if (s.length() < fillDigits) {
			for (int i = s.length(); i < fillDigits; i++) {
				s = "0" + s;
			}
		}
		int x = xc - (s.length() - 1);
		for (int i = 0; i < s.length(); i++) {
			int d = Integer.parseInt(s.substring(i, i + 1));
			num.setFrame(d);
			num.draw(g, x + xoff + xOffset + i, yc);
			// Each digit advances by its frame's height, and the i term adds one extra pixel per
			// digit.
			xoff += num.getHeight(d);
		}
	}
}
