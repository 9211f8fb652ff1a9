/*
 * A sprite with overlay drawn as a row of count copies 11 pixels apart, where count comes from the
 * random source; the width and the value both scale with count.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class MultiPiece extends SpriteWithOverlay {

    private short count;

    public MultiPiece(Animation base, Animation overlay, Random urand) {
        super(base, overlay);

        count = (short) ((Math.abs(urand.nextInt()) % 3) + 1);
        // For example, count 3 widens the sprite by 22 pixels.
        width = (short) (width + (11 * (count - 1)));
    }

    public final void draw(Graphics g) {
        int refX = this.x;

        for (int i = 0; i < count; i++) {
            super.paintAt(g, refX, y);
            refX += 11;
        }
    }

    public final int value() {
        return count * super.value();
    }
}
