/*
 * Steps a value through the inherited table 1, 2, 5 while scaleIndex picks one of three scales,
 * and draws one animation frame for each pair. A false result from the superclass's increment or
 * decrement moves scaleIndex instead.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class RandomStepper extends RandomRangeValue {
	private short stepCounts[] = new short[3];
	private Animation frames;

	public RandomStepper(Animation anim) {
		useRange = false;
		valueTable = new short[3];
		valueTable[0] = 1;
		valueTable[1] = 2;
		valueTable[2] = 5;
		spareTable = new short[3];
		spareTable[0] = 0;
		spareTable[1] = 1;
		spareTable[2] = 2;
		stepCounts[0] = 3;
		stepCounts[1] = 3;
		stepCounts[2] = 1;
		frames = anim;
		height = (short) frames.getHeight(0);
		width = (short) frames.getWidth(0);
	}

	public final boolean increment() {
		if (1 == currentValue && 2 == scaleIndex)
			return false;
		if (currentValue != 1 && 1 == scaleIndex)
			return false;
		if (!super.increment())
			scaleIndex++;
		return true;
	}

	public final void paint(Graphics g) {
		int off = 0;
		// The frame index is the sum of stepCounts for the earlier scales plus the value's
		// position. For example, scale 1 with value 2 gives frame 3 + 1 = 4.
		for (int i = 0; i < scaleIndex; i++)
			off += stepCounts[i];
		if (2 == currentValue)
			off++;
		else if (5 == currentValue)
			off += 2;
		frames.setFrame(off);
		frames.draw(g, x, y);
	}

	public final boolean decrement() {
		if (0 == scaleIndex)
			return false;
		if (!super.decrement())
			scaleIndex--;
		return true;
	}

	public final void onRandomized(Random rand) {
		// Value 1 may take any of the three scales, while other values are limited to scales 0 and
		// 1.
		if (1 == currentValue)
			scaleIndex = spareTable[Math.abs(rand.nextInt()) % (spareTable.length)];
		else
			scaleIndex = spareTable[Math.abs(rand.nextInt()) % (spareTable.length - 1)];
	}

}
