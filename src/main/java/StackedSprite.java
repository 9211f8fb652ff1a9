/*
 * Draws one to three overlapping copies of a sprite, 11 pixels apart, and scales its value by the
 * copy count.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class StackedSprite extends ValueRangeView {

    private short count;

    public StackedSprite(Animation sheet, Random rand) {
        super(sheet);
        this.count = (short)(Math.abs(rand.nextInt())%3 + 1);
        this.width += 11*(this.count - 1);
    }

	/*
	 * Draw N stacked overlapping sprites 
	 */
	public final void draw(Graphics g) {
        // Copies are drawn from last to first, so the leftmost copy ends up on top.
        for (int i = this.count - 1; i >= 0; --i) {
            super.drawAt(g, x + i*11, y);
        }
	}

	public final int value() {
        return this.count*super.value();
	}
}
