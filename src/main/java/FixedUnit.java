/*
 * Shows a unit whose value comes from a fixed table of 27 amounts. It draws the sheet frame at
 * that value's position in the table, and its size is taken from frame 0.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class FixedUnit extends ValueRange {
    private Animation sheet;
    public FixedUnit(Animation anim) {
        useRange = false;
        // 1..9, 10..90, 100..900
        allowedValues = new short[27];
        for (int i = 0; i < 9; i++) allowedValues[i] = (short) (i + 1);
        for (int i = 9; i < 18; i++) allowedValues[i] = (short) (10 * (i - 9 + 1));
        for (int i = 18; i < 27; i++) allowedValues[i] = (short) (100 * (i - 18 + 1));
        sheet = anim;
        width = (short) sheet.getWidth(0);
        height = (short) sheet.getHeight(0);
    }
    public final void draw(Graphics g) {
        int frame = 0;
        // A linear search turns the value into a table index, so 30 gives frame 11. A value that
        // is not in the table leaves frame at 0.
        for (int i = 0; i < allowedValues.length; i++) {
            if (allowedValues[i] == current) {
                frame = i;
                break;
            }
        }
        sheet.setFrame(frame);
        sheet.draw(g, x, y);
    }
    public final void onReset(Random rng) {
        exponent = 2;
    }
}
