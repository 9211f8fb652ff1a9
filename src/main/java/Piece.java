import java.util.Random;

/**
 * A piece of the big number stage, shown as value times a power of ten. With fixedPosition the
 * value lies between valueTable[0] and [1]; otherwise it is one of the values in valueTable.
 * The anchor is the piece's position and the offset its size.
 */
class Piece extends Actor {
	protected short minValue;
	protected short maxValue;
	protected short value;
	protected boolean fixedPosition;
	protected short mode;
	protected short[] valueTable;
	protected short[] choices;

	protected static final short[] powersOfTen = new short[] { 1, 10, 100, 1000, 10000 };

	/**
	 * mode must stay within 0 to 4. Mode 2 with value 5 gives 500.
	 */
	public int totalValue() {
		return powersOfTen[this.mode] * this.value;
	}

	/**
	 * Steps the value up, to the next listed value in list mode; returns false, with no change,
	 * once the bound is reached.
	 */
	public boolean stepUp() {
		if (this.value == this.maxValue) {
			return false;
		}
		int i = 0;
		while (!this.fixedPosition && this.valueTable[i] <= this.value) i++;
		this.value = (short) (this.fixedPosition ? this.value + 1 : this.valueTable[i]);
		return true;
	}

	/**
	 * Steps the value down, to the previous listed value in list mode; returns false, with no
	 * change, once the bound is reached.
	 */
	public boolean stepDown() {
		if (this.value == this.minValue) {
			return false;
		}
		int i = this.valueTable.length - 1;
		while (!this.fixedPosition && this.valueTable[i] >= this.value) i--;
		this.value = (short) (this.fixedPosition ? this.value - 1 : this.valueTable[i]);
		return true;
	}

	protected void randomize(Random random) {
	}

	/**
	 * Clamps the requested {low, high} into the table's range and picks a value uniformly, both
	 * ends included; in list mode it picks among the listed values inside the range.
	 */
	public void randomize(Random random, int[] range) {
		if (this.fixedPosition) {
			int low = Math.max(range[0], this.valueTable[0]);
			int high = Math.min(range[1], this.valueTable[1]);
			this.minValue = (short) low;
			this.maxValue = (short) high;
			this.value = (short) (Math.abs(random.nextInt()) % (high - low + 1) + low);
		} else {
			int low = 0;
			int high = this.valueTable.length - 1;
			if (range[0] > this.valueTable[0]) {
				for (int i = 0; i < this.valueTable.length; i++) {
					if (this.valueTable[i] >= range[0]) {
						low = i;
						break;
					}
				}
			}
			if (range[1] < this.valueTable[this.valueTable.length - 1]) {
				for (int i = this.valueTable.length - 1; i >= 0; i--) {
					if (this.valueTable[i] <= range[1]) {
						high = i;
						break;
					}
				}
			}
			this.minValue = this.valueTable[low];
			this.maxValue = this.valueTable[high];
			this.value = this.valueTable[Math.abs(random.nextInt()) % (high - low + 1) + low];
		}
		// Runs last so a subclass can set its own mode after the roll.
		randomize(random);
	}
}
