/*
 * A fixed-position piece that shows the animation frame chosen by its value and sizes its offsets
 * to that frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class AnimatedSprite extends Piece {
	private Animation animation;
	
	public AnimatedSprite(Animation animation) {
		super();
		this.fixedPosition = true;
		this.valueTable = new short[2];
		this.valueTable[0] = 1;
		this.valueTable[1] = 6;
		this.animation = animation;
	}
	
	public final void draw(Graphics g) {
		// valueTable is 1..6, so the 1-based frame maps to animation frames 0..5.
		animation.setFrame(value - 1);
		animation.draw(g, anchorX, anchorY);
	}
	
	public final void randomize(Random random, int[] attr) {
		super.randomize(random, attr);	
		// These are read after super.randomize, so the offsets match the frame for whatever value
		// it leaves.
		offsetX = (short)animation.getWidth(value - 1);
		offsetY = (short)animation.getHeight(value - 1);
	}
}
