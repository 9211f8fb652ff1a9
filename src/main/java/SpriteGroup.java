/**
 * Fills c cells by random choice between an empty value and the given effects, within the count
 * and effect_limits caps.
 */
class SpriteGroup extends Box {

    protected Animation source;
    protected Animation sourceAnimation;
    protected short layer;
    protected short count;
    protected short fillIndex;
    protected short startFrame;
    protected short delay;
    protected short firstFrame;
    protected short lastFrame;
    protected int[] usage;
    protected short[] cells;

    public SpriteGroup(Animation src, Animation sourceAnimation, int layer, int emepty, int[] effects, int count, int[] effect_limits, int c, RandomUtil rand, int start_frame, int delay) {
        this.source = src;
        this.sourceAnimation = sourceAnimation;
        this.layer = (short) layer;
        this.cells = new short[c];
        if (effects != null) {
            usage = new int[effects.length];
            int[] candidates = new int[effects.length + 1];
            // candidates[0] = 0 means empty, and candidates[k] = j + 1 means effects[j]. The array
            // holds at most one empty entry plus one per effect.
            for (int i = 0; i < this.cells.length; i++) {
                int counter = 0;

                // this.count is the number of empty cells placed so far. Empty stays a candidate
                // only while it is below count.
                if (this.count < count) {
                    counter++;
                    candidates[0] = 0;
                }

                for (int j = 0; j < effect_limits.length; j++) {
                    if (usage[j] < effect_limits[j]) {
                        candidates[counter++] = j + 1;
                    }
                }

                if (counter < 1) {
                    System.out.println("Error! counter < 1!");
                    // Returns with the remaining cells at 0 and with startFrame, delay and
                    // fillIndex never set.
                    return;
                }

                int randIndex = rand.randomInRange(0, counter - 1);
                if (0 == candidates[randIndex]) {
                    this.cells[i] = (short) emepty;

                    this.count++;
                } else {
                    this.cells[i] = (short) (effects[candidates[randIndex] - 1]);
                    usage[candidates[randIndex] - 1]++;
                }
            }
        } else {
            for (int i = 0; i < this.cells.length; i++) {

                this.cells[i] = (short) (emepty);

                // Without effects every cell is empty, so count equals the number of cells.
                this.count = (short) (this.cells.length);
            }
        }

        this.startFrame = (short) start_frame;
        this.delay = (short) delay;

        this.fillIndex = (short) rand.randomInRange(0, 1);
    }

    public SpriteGroup() {
    }

    public final int getFirstFrame() {
        return firstFrame;
    }

    public final int getLastFrame() {
        return lastFrame;
    }

    public final int getCount() {
        return count;
    }

    public final int[] getUsage() {
        return usage;
    }

    public void update(RandomUtil rand) {
    }
}
