/*
 * Draws one row of four beads at a single point and gives the row a score. The constructor keeps
 * the sequence of indices into the shared animation array and fixes a random start frame for each
 * bead. draw sets that frame before drawing each bead, and total lets the scene compare two rows.
 */
import javax.microedition.lcdui.Graphics;

/**
 * UI元素 佛珠
 *
 */

final class PieceRow extends Box {
    private int[] spriteIndices;
    private Animation[] sprites;
    private int[] startFrames;

    public PieceRow(Animation[] set, int[] seq, RandomUtil random) {
        // A wrong length only prints a warning; the arrays still follow the length of seq.
        if (seq.length != 4)
            System.out.println("Error! rseq.length != 4 in FoZhu!");
        this.spriteIndices = seq;
        this.sprites = set;
        this.startFrames = new int[this.spriteIndices.length];
        for (int i = 0; i < this.spriteIndices.length; i++) {
            this.startFrames[i] = random.randomInRange(0, this.sprites[this.spriteIndices[i]].getFrameCount() - 1);
        }
    }

    /**
     * The bead's position, 0 to 3, is passed as the draw transform argument.
     */
    public final void draw(Graphics graphics) // 4 frames
    {
        for (int i = 0; i < this.spriteIndices.length; i++) {
            int transform = 0;
            if (0 == i) {
                transform = 0;
            } else if (1 == i) {
                transform = 1;
            } else if (2 == i) {
                transform = 2;
            } else if (3 == i) {
                transform = 3;
            }
            this.sprites[this.spriteIndices[i]].setFrame(this.startFrames[i]);
            this.sprites[this.spriteIndices[i]].draw(graphics, this.x, this.y, transform);
        }
    }

    public final int total() {
        int sum = 0;
        for (int i = 0; i < this.spriteIndices.length; i++) {
            // Each bead scores its index plus 4, so beads 0,1,2,0 total 4+5+6+4 = 19.
            sum += this.spriteIndices[i] + 4;
        }
        return sum;
    }
}
