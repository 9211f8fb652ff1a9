/*
 * Draws one fixed frame of an animation, at the anchor or at a given point; copy gives a new Shape
 * over the same animation and frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 *	Actor that draws a single fixed animation frame.
 */


final class Shape extends Actor {

	private Animation anim;

	private int frame;

	public Shape(Animation anim, int frame) {
		this.anim = anim;
		this.frame = frame;
	}

	public final void draw(Graphics g) {
		anim.setFrame(frame);
		anim.draw(g, anchorX, anchorY);
	}

	public final void drawAt(Graphics g, int x, int y) {
		anim.setFrame(frame);
		anim.draw(g, x, y);
	}

	public final Actor copy() {
		return new Shape(anim, frame);
	}
}
