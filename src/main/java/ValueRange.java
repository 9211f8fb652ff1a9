/*
 * Holds a bounded integer that can be stepped up or down and rolled at random, either over every
 * integer between two limits or over a list of allowed values. rollWithin sets the bounds and the
 * current value, then calls the onReset hook for subclasses. value scales current by the power of
 * ten that exponent selects.
 */
import java.util.Random;

class ValueRange extends Box {
    protected short minValue;
    protected short maxValue;
    protected short current;
    protected boolean useRange;
    protected short exponent;
    /**
     * Must be ascending in list mode, as the scans in stepUp, stepDown and rollWithin rely on it.
     * In range mode, entries 0 and 1 are the absolute low and high limits.
     */
    protected short[] allowedValues;
    protected short[] exponentChoices;

    public int value() {
        // exponent indexes powersOfTen, so it must be 0 to 4; current 5 with exponent 2 gives 500.
        return (powersOfTen[this.exponent]) * this.current;
    }

    /**
     * Steps to the next value, or the next listed one in list mode. Returns false, with no
     * change, once the bound is reached.
     */
    public boolean stepUp() {
        if (this.current == this.maxValue) {
            return false;
        }
        int i = 0;
        while (!this.useRange && this.allowedValues[i] <= this.current) i++;
        this.current = (short) (this.useRange ? this.current + 1 : this.allowedValues[i]);
        return true;
    }

    public boolean stepDown() {
        if (this.current == this.minValue) {
            return false;
        }
        // allowedValues is read even in range mode, so it must never be null here.
        int i = this.allowedValues.length - 1;
        while (!this.useRange && this.allowedValues[i] >= this.current) i--;
        this.current = (short) (this.useRange ? this.current - 1 : this.allowedValues[i]);
        return true;
    }

    protected void onReset(Random random) {
    }

    protected static final short[] powersOfTen = new short[] { 1, 10, 100, 1000, 10000 };

    public void rollWithin(Random random, int[] range) {
        if (this.useRange) {
            int low = range[0];
            // Range mode clamps the request to the limits in allowedValues[0] and [1] and draws
            // uniformly between them.
            if (low < this.allowedValues[0]) {
                low = this.allowedValues[0];
            }
            int high = range[1];
            if (high > this.allowedValues[1]) {
                high = this.allowedValues[1];
            }
            this.minValue = (short) low;
            this.maxValue = (short) high;
            this.current = (short) (Math.abs(random.nextInt()) % (high - low + 1) + low);
        } else {
            int from = 0;
            int to = this.allowedValues.length - 1;
            // List mode narrows to the first entry at or above range[0] and the last at or below
            // range[1]. With {1,2,5,10,20,50,100} and range {3,40}, min is 5, max is 20 and
            // current is one of 5, 10 or 20.
            if (range[0] > this.allowedValues[0]) {
                for (int i = 0; i < this.allowedValues.length; i++) {
                    if (this.allowedValues[i] >= range[0]) {
                        from = i;
                        break;
                    }
                }
            }
            if (range[1] < this.allowedValues[this.allowedValues.length - 1]) {
                for (int i = this.allowedValues.length - 1; i >= 0; i--) {
                    if (this.allowedValues[i] <= range[1]) {
                        to = i;
                        break;
                    }
                }
            }
            this.minValue = this.allowedValues[from];
            this.maxValue = this.allowedValues[to];
            this.current = this.allowedValues[Math.abs(random.nextInt()) % (to - from + 1) + from];
        }
        // The hook runs after the bounds and value are set.
        onReset(random);
    }
}
