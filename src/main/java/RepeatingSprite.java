/*
 * StripSprite drawn as a vertical stack of randomly chosen copies. The copy count scales both its
 * height and totalValue.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class RepeatingSprite extends StripSprite {

	private short repeatCount;

	public RepeatingSprite(Animation sheet, Random r) {
		super(sheet);
		repeatCount = (short) (Math.abs(r.nextInt()) % 3 + 1);
		// Each copy after the first adds 11 to offsetY; for example, 3 copies add 22.
		offsetY = (short) (offsetY + (repeatCount - 1) * 11);
	}

	public final void draw(Graphics g) {
		int y = this.anchorY;

		// The copies are drawn 8 pixels apart, starting at the anchor.
		for (int index = 0; index < this.repeatCount; ++index) {
			super.drawAt(g, anchorX, y);
			y += 8;
		}
	}

	public final int totalValue() {
		return repeatCount * super.totalValue();
	}
}
