/*
 * Draws a row of four face tiles at one shared position, each slot with a random frame and a flip
 * code equal to its slot number, and gives a span used to compare two rows.
 */
import javax.microedition.lcdui.Graphics;

final class CardRow extends SizedSprite
{
	private Animation[] tiles;

	private int[] offsets;

	private int[] indices;

	public CardRow(Animation[] tiles, int[] rseq, RandomSource randomizer)
	{
		if (rseq.length != 4)
			System.out.println("Error! rseq.length != 4 in FoZhu!");

		indices = rseq;
		this.tiles = tiles;
		// One random frame per slot, chosen once here so every redraw looks the same.
		offsets = new int[indices.length];
		for (int i = 0; i < indices.length; i++)
			offsets[i] = randomizer.nextInt(0, this.tiles[indices[i]]
					.getFrameCount() - 1);
	}

	public final void draw(Graphics g)
	{
		for (int n = 0; n < indices.length; n++)
		{
			int type = 0;
			if (0 == n)
				type = 0;
			else if (1 == n)
				type = 1;
			else if (2 == n)
				type = 2;
			else if (3 == n)
				type = 3;

			tiles[indices[n]].setFrame(offsets[n]);
			tiles[indices[n]].drawFlipped(g, posX, posY, type);
		}
	}

	public final int computeSpan()
	{
		int span = 0;
		for (int i = 0; i < indices.length; i++)
		{
			// Each slot adds its tile index plus 4, so indices {0, 2, 1, 0} give 19.
			span += indices[i] + 4;
		}
		return span;
	}

}
