/*
 * A ValueRange whose current value is one of 1, 2 or 5, paired with an exponent counter and drawn
 * as one frame of a sprite animation. The steps move current through the superclass and carry into
 * the exponent when the superclass reports no further step. onReset picks a random exponent.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Tile extends ValueRange {

    private Animation sprites;
    /**
     * Number of frames in each exponent's group; draw adds them up to find where a group starts.
     */
    private short[] weights;

    public Tile(Animation sprites) {
        super();

        useRange = false;
        allowedValues = new short[3];
        allowedValues[0] = 1;
        allowedValues[1] = 2;
        allowedValues[2] = 5;

        exponentChoices = new short[3];
        exponentChoices[0] = 0;
        exponentChoices[1] = 1;
        exponentChoices[2] = 2;

        weights = new short[3];
        weights[0] = 3;
        weights[1] = 3;
        weights[2] = 1;

        this.sprites = sprites;

        width = (short) this.sprites.getWidth(0);
        height = (short) this.sprites.getHeight(0);
    }

    public final boolean stepUp() {
        // Caps: current 1 stops at exponent 2, and any other value stops at exponent 1.
        if (1 == current && 2 == exponent) {
            return false;
        } else if (current != 1 && 1 == exponent) {
            return false;
        }
        if (!super.stepUp()) {
            exponent++;
        }
        return true;
    }

    public final void draw(Graphics g) {
        int frame = 0;

        for (int i = 0; i < exponent; i++) {
            // Example: exponent 1 with current 5 gives frame 3 + 2 = 5, and exponent 2 with
            // current 1 gives frame 6.
            frame += weights[i];
        }

        if (2 == current) {
            frame++;
        } else if (5 == current) {
            frame = frame + 2;
        }

        sprites.setFrame(frame);
        sprites.draw(g, x, y);
    }

    public final boolean stepDown() {
        if (0 == exponent && current == minValue) {
            return false;
        }
        if (!super.stepDown()) {
            exponent--;
        }
        return true;
    }

    // unless current is 1, the last entry of exponentChoices is never picked
    public final void onReset(Random random) {
        // This stays within stepUp's caps, since only current 1 can receive exponent 2.
        if (1 == current) {
            exponent = exponentChoices[Math.abs(random.nextInt()) % exponentChoices.length];
            return;
        }
        exponent = exponentChoices[Math.abs(random.nextInt()) % (exponentChoices.length - 1)];
    }
}
