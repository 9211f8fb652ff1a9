/*
 * Piece that shows its value as a frame of an animation. The value table lists the 27 allowed
 * values, and draw uses the index of the matching entry as the frame to show.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class ExImage extends Piece {

	private Animation sheet;

	public ExImage(Animation animation) {
		this.fixedPosition = false;
		// Entries 0 to 8 hold 1 to 9, entries 9 to 17 hold 10 to 90, and entries 18 to 26 hold 100
		// to 900; for example, index 20 holds 300.
		valueTable = new short[27];

		int index;
		for (index = 0; index < 9; ++index) {
			valueTable[index] = (short) (index + 1);
		}

		for (index = 9; index < 18; ++index) {
			valueTable[index] = (short) (10 * (index - 9 + 1));
		}

		for (index = 18; index < 27; ++index) {
			valueTable[index] = (short) (100 * (index - 18 + 1));
		}

		this.sheet = animation;
		offsetX = (short) sheet.getWidth(0);
		offsetY = (short) sheet.getHeight(0);
	}

	public final void draw(Graphics g) {
		// A value missing from the table leaves index at 0, so frame 0 is drawn.
		int index = 0;

		for (int i = 0; i < valueTable.length; ++i) {
			if (valueTable[i] == value) {
				index = i;
				break;
			}
		}

		sheet.setFrame(index);
		sheet.draw(g, anchorX, anchorY);
	}

	public final void randomize(Random r) {
		mode = 2;
	}
}
