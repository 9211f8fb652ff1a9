import java.util.Random;

/**
 * Valor aleatorio dentro de un rango, libre o tomado de una tabla.
 */
class RandomRangeValue extends SizedSprite
{
	protected short minValue;

	protected short maxValue;

	/**
	 * Computes an integer across a certain scale.
	 * 0 -> units
	 * 1 -> 10s
	 * 2 -> 100s
	 * and so on
	 */
	protected short scaleIndex;

	protected static final short[] POWERS_OF_TEN =
	{ 1, 10, 100, 1000, 10000 };

	/**
	 * Current value.
	 */
	protected short currentValue;

	/**
	 * Table of allowed values. When useRange is set, only the first
	 * two entries are used, as lower and upper bounds.
	 */
	protected short[] valueTable;

	/**
	 * When set, any value between the bounds may be chosen; otherwise the
	 * value is taken from valueTable.
	 */
	protected boolean useRange;

	protected short[] spareTable;

	/**
	 * Steps by 1, or to the next table value, and returns false once the bound is reached,
	 * leaving the value unchanged.
	 */
	public boolean increment()
	{
		if (currentValue == maxValue)
			return false;
		int i = 0;
		while (!useRange && valueTable[i] <= currentValue) i++;
		currentValue = (short) (useRange ? currentValue + 1 : valueTable[i]);
		return true;
	}

	public int getScaledValue()
	{
		// scaleIndex must be 0..4 to stay inside POWERS_OF_TEN.
		return currentValue * POWERS_OF_TEN[scaleIndex];
	}

	public boolean decrement()
	{
		if (currentValue == minValue)
			return false;
		int i = valueTable.length - 1;
		while (!useRange && valueTable[i] >= currentValue) i--;
		currentValue = (short) (useRange ? currentValue - 1 : valueTable[i]);
		return true;
	}

	protected void onRandomized(Random r)
	{
	}

	/**
	 * Sets the bounds from the requested range and picks a random current
	 * value within them.
	 *
	 * @param r random number generator
	 * @param range requested {min, max}
	 */
	public void randomize(Random r, int[] range)
	{
		if (useRange)
		{
			int min0 = range[0];
			int max0 = range[1];

			// The requested range is clamped to the bounds held in valueTable[0] and
			// valueTable[1].
			if (min0 < valueTable[0])
				min0 = valueTable[0];
			if (max0 > valueTable[1])
				max0 = valueTable[1];

			minValue = (short) min0;
			maxValue = (short) max0;

			currentValue = (short) (Math.abs(r.nextInt())
					% (max0 - min0 + 1) + min0);
		}
		else
		{
			int from = 0;
			int to = valueTable.length - 1;

			// valueTable must be ascending. from is the first entry at or above range[0], and to
			// is the last entry at or below range[1].
			if (range[0] > valueTable[0])
			{
				for (int i = 0; i < valueTable.length; i++)
				{
					if (valueTable[i] >= range[0])
					{
						from = i;
						break;
					}
				}
			}

			if (range[1] < valueTable[valueTable.length - 1])
			{
				for (int i = valueTable.length - 1; i >= 0; i--)
				{
					if (valueTable[i] <= range[1])
					{
						to = i;
						break;
					}
				}
			}

			minValue = valueTable[from];
			maxValue = valueTable[to];

			// With the bet table and range {3, 60}, from is 2 and to is 5, so the value is one of
			// 5, 10, 20 or 50.
			currentValue = valueTable[Math.abs(r.nextInt())
					% (to - from + 1) + from];
		}
		onRandomized(r);
	}
}
