/*
 * Draws frame current - 1, so value 1 shows frame 0. After each inherited roll it resizes itself
 * to the frame of the rolled value.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class PairUnit extends ValueRange {
    private Animation sheet;
    public PairUnit(Animation anim) {
        useRange = true;
        allowedValues = new short[2];
        allowedValues[0] = 1;
        allowedValues[1] = 6;
        sheet = anim;
    }
    public final void draw(Graphics g) {
        sheet.setFrame(current - 1);
        sheet.draw(g, x, y);
    }
    public final void rollWithin(Random rng, int[] range) {
        super.rollWithin(rng, range);
        width = (short) sheet.getWidth(current - 1);
        height = (short) sheet.getHeight(current - 1);
    }
}
