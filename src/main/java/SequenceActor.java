/*
 * Fixes one random frame per sequence entry at construction, then draws every entry at the shared
 * anchor with its position as the last draw argument. measure sums the entries so two actors can
 * be compared.
 */
import javax.microedition.lcdui.Graphics;

/**
 *	Actor made of four animation frames drawn at the same anchor.
 */

final class SequenceActor extends Actor {

	private int[] frameIndices;

	private Animation[] anims;

	private int[] sequence;

	public SequenceActor(Animation[] anims, int[] seq, RandomUtil random) {
		if (seq.length != 4) {
			System.out.println("Error! rseq.length != 4 in FoZhu!");
		}
		this.sequence = seq;
		this.anims = anims;
		frameIndices = new int[this.sequence.length];
		for (int i = 0; i < this.sequence.length; i++) {
			frameIndices[i] = random.randomInRange(0, this.anims[this.sequence[i]].getFrameCount() - 1);
		}
	}

	public final void draw(Graphics g) {
		for (int i = 0; i < sequence.length; i++) {
			// Entries 0 to 3 pass 0 to 3 as the last draw argument.
			int rotate = 0;
			if (0 == i)
				rotate = 0;
			else if (1 == i)
				rotate = 1;
			else if (2 == i)
				rotate = 2;
			else if (3 == i)
				rotate = 3;
			anims[sequence[i]].setFrame(frameIndices[i]);
			anims[sequence[i]].draw(g, anchorX, anchorY, rotate);
		}
	}

	public final int measure() {
		int counter = 0;
		for (int i = 0; i < sequence.length; i++) {
			// Each entry adds its value plus 4: the sequence 0, 1, 2, 2 gives 21.
			counter += (sequence[i] + 4);
		}
		return counter;
	}
}
