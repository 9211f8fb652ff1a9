import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class AnimatedSprite extends Piece {
	private Animation animation;
	
	public AnimatedSprite(Animation animation) {
		super();
		this.visible = true;
		this.frameRange = new short[2];
		this.frameRange[0] = 1;
		this.frameRange[1] = 6;
		this.animation = animation;
	}
	
	public final void draw(Graphics g) {
		// frameRange is 1..6, so the 1-based frame maps to animation frames 0..5.
		animation.setFrame(frame - 1);
		animation.draw(g, x, y);
	}
	
	public final void randomize(Random random, int[] attr) {
		super.randomize(random, attr);	
		// Size is read after super.randomize so it matches the chosen frame.
		width = (short)animation.getWidth(frame - 1);
		height = (short)animation.getHeight(frame - 1);
	}
}
