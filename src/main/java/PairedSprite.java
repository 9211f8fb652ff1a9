/*
 * Fixed-position piece drawn as frame 0 of one animation, with its value painted on top as a
 * number from the second animation. Its value table allows 1 and 999.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class PairedSprite extends Piece {

	private Animation foreground;
	private Animation background;

	public PairedSprite(Animation foreground, Animation background) {
		this.fixedPosition = true;
		this.valueTable = new short[2];
		this.valueTable[0] = 1;
		this.valueTable[1] = 999;

		this.foreground = foreground;
		this.background = background;
		offsetX = (short) this.foreground.getWidth(0);
		offsetY = (short) this.foreground.getHeight(0);
	}

	public final void drawAt(Graphics g, int x, int y) {
		foreground.setFrame(0);
		foreground.draw(g, x, y);
		// The number starts a third of the way across the sprite and halfway down it.
		Painter.paintNumber(g, background, value, 2, x + foreground.getWidth(0) / 3, y + this.offsetY / 2);
	}

	public void draw(Graphics g) {
		foreground.setFrame(0);
		this.foreground.draw(g, this.anchorX, this.anchorY);
		Painter.paintNumber(g, background, this.value, 2, anchorX + this.offsetX / 3, this.anchorY + this.offsetY / 2);
	}

	/**
	 * The value is left as it is; only mode is set to 2.
	 */
	public final void randomize(Random rng) {
		mode = 2;
	}
}
