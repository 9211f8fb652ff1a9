/*
 * Holds a bet amount taken from the chip table 1, 2, 5, 10, 20, 50, 100 through the inherited
 * randomize, increment and decrement, and draws it as the chip animation frame whose number is
 * that amount's table position.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Picks a bet chip value from a fixed table and draws the matching frame.
 *
 */
class BetChipPicker extends RandomRangeValue
{
	private Animation chipTile;

	public BetChipPicker(Animation chipImg)
	{
		useRange = false;

		// Kept in ascending order, which the inherited table searches in randomize, increment and
		// decrement rely on.
		valueTable = new short[7];

		valueTable[0] = 1;
		valueTable[1] = 2;
		valueTable[2] = 5;
		valueTable[3] = 10;
		valueTable[4] = 20;
		valueTable[5] = 50;
		valueTable[6] = 100;

		this.chipTile = chipImg;

		height = (short) this.chipTile.getHeight(0);
		width = (short) this.chipTile.getWidth(0);
	}

	public final void drawChipAt(Graphics g, int x, int y)
	{
		int fno = 0;
		// Turns the value into its table position, e.g. 20 gives frame 4; a value outside the
		// table falls back to frame 0.
		if (1 == currentValue)
			fno = 0;
		else if (2 == currentValue)
			fno = 1;
		else if (5 == currentValue)
			fno = 2;
		else if (10 == currentValue)
			fno = 3;
		else if (20 == currentValue)
			fno = 4;
		else if (50 == currentValue)
			fno = 5;
		else if (100 == currentValue)
			fno = 6;

		chipTile.setFrame(fno);
		chipTile.draw(g, x, y);
	}

	public void draw(Graphics g)
	{
		int fno = 0;
		if (1 == currentValue)
			fno = 0;
		else if (2 == currentValue)
			fno = 1;
		else if (5 == currentValue)
			fno = 2;
		else if (10 == currentValue)
			fno = 3;
		else if (20 == currentValue)
			fno = 4;
		else if (50 == currentValue)
			fno = 5;
		else if (100 == currentValue)
			fno = 6;

		chipTile.setFrame(fno);
		chipTile.draw(g, posX, posY);
	}

	public final void onRandomized(Random r)
	{
		// Scale 2 makes getScaledValue return the chip amount times 100, so a 5 chip yields 500.
		scaleIndex = 2;
	}
}
