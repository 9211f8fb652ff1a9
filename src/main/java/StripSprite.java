/*
 * Maps a piece's value to a frame through the list 1, 2, 5, 10, 20, 50, 100, whose position is the
 * frame index, and draws that frame. Its size is taken from frame 0.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 *	Piece drawn with the animation frame that matches its value.
 */

class StripSprite extends Piece {
	private Animation anim;

	public StripSprite(Animation anim) {
		fixedPosition = false;
		valueTable = new short[7];
		valueTable[0] = 1;
		valueTable[1] = 2;
		valueTable[2] = 5;
		valueTable[3] = 10;
		valueTable[4] = 20;
		valueTable[5] = 50;
		valueTable[6] = 100;
		this.anim = anim;
		// Offsets use frame 0's size for every value.
		offsetX = (short) this.anim.getWidth(0);
		offsetY = (short) this.anim.getHeight(0);
	}

	public final void drawAt(Graphics g, int x, int y) {
		// A value outside the valueTable draws frame 0.
		int index = 0;
		// Position in the value list is the frame: value 20 selects frame 4.
		if (1 == value)
			index = 0;
		else if (2 == value)
			index = 1;
		else if (5 == value)
			index = 2;
		else if (10 == value)
			index = 3;
		else if (20 == value)
			index = 4;
		else if (50 == value)
			index = 5;
		else if (100 == value)
			index = 6;
		anim.setFrame(index);
		anim.draw(g, x, y);
	}

	public void draw(Graphics g) {
		// Same mapping as drawAt, drawn at the anchor.
		int index = 0;
		if (1 == value)
			index = 0;
		else if (2 == value)
			index = 1;
		else if (5 == value)
			index = 2;
		else if (10 == value)
			index = 3;
		else if (20 == value)
			index = 4;
		else if (50 == value)
			index = 5;
		else if (100 == value)
			index = 6;
		anim.setFrame(index);
		anim.draw(g, anchorX, anchorY);
	}

	/**
	 * The random source is not used; only mode is set.
	 */
	public final void randomize(Random random) {
		mode = 2;
	}
}
