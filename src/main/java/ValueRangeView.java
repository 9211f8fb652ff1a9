/*
 * Shows a coin whose face follows the current denomination. It uses list mode over seven
 * denominations and maps the current value to the matching frame of the coin animation when
 * drawing. It also sets exponent 2 on every roll, so value() is the denomination times 100.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 拟硬币面额部件 数字选择部件
 *
 */

class ValueRangeView extends ValueRange {
    private Animation coinSprite;

    /**
     * Coin denominations 1 to 100. Width and height are those of frame 0.
     */
    public ValueRangeView(Animation coinSprite) {
        this.useRange = false;

        this.allowedValues = new short[7];
        this.allowedValues[0] = 1;
        this.allowedValues[1] = 2;
        this.allowedValues[2] = 5;
        this.allowedValues[3] = 10;
        this.allowedValues[4] = 20;
        this.allowedValues[5] = 50;
        this.allowedValues[6] = 100;

        this.coinSprite = coinSprite;

        this.width = (short) this.coinSprite.getWidth(0);
        this.height = (short) this.coinSprite.getHeight(0);
    }

    public final void drawAt(Graphics graphics, int x, int y) {
        // Denominations map to frames 0 to 6 in list order; a value outside the list draws frame
        // 0.
        int index = 0;
        if (1 == this.current) {
            index = 0;
        } else if (2 == this.current) {
            index = 1;
        } else if (5 == this.current) {
            index = 2;
        } else if (10 == this.current) {
            index = 3;
        } else if (20 == this.current) {
            index = 4;
        } else if (50 == this.current) {
            index = 5;
        } else if (100 == this.current) {
            index = 6;
        }
        this.coinSprite.setFrame(index);
        this.coinSprite.draw(graphics, x, y);
    }

    /**
     * Same frame choice as drawAt, but drawn at the view's own position.
     */
    public void draw(Graphics graphics) {
        int index = 0;
        if (1 == this.current) {
            index = 0;
        } else if (2 == this.current) {
            index = 1;
        } else if (5 == this.current) {
            index = 2;
        } else if (10 == this.current) {
            index = 3;
        } else if (20 == this.current) {
            index = 4;
        } else if (50 == this.current) {
            index = 5;
        } else if (100 == this.current) {
            index = 6;
        }
        this.coinSprite.setFrame(index);
        this.coinSprite.draw(graphics, this.x, this.y);
    }

    /**
     * Runs at the end of every rollWithin; with exponent 2, a coin of 5 gives value() 500.
     */
    public final void onReset(Random random) {
        this.exponent = 2;
    }
}
