/**
 * Fills size cells by random choice between the main set and the given special sets, within the
 * mainLimit and specialLimits caps.
 */
class SpriteGroup extends Box {

    protected Animation source;
    protected Animation sourceAnimation;
    protected short layer;
    protected short count;
    protected short mirror;
    protected short cellWidth;
    protected short cellHeight;
    protected short rowSpan;
    protected short columnSpan;
    protected int[] usage;
    protected short[] cells;

    public SpriteGroup(Animation src, Animation sourceAnimation, int layer, int mainSet, int[] specialSets, int mainLimit, int[] specialLimits, int size, RandomUtil rand, int cellWidth, int cellHeight) {
        this.source = src;
        this.sourceAnimation = sourceAnimation;
        this.layer = (short) layer;
        this.cells = new short[size];
        if (specialSets != null) {
            usage = new int[specialSets.length];
            int[] candidates = new int[specialSets.length + 1];
            // candidates[0] = 0 means the main set, and candidates[k] = j + 1 means specialSets[j].
            // The array holds at most one main entry plus one per special set.
            for (int i = 0; i < this.cells.length; i++) {
                int counter = 0;

                // this.count is the number of main-set cells placed so far. The main set stays a
                // candidate only while it is below mainLimit.
                if (this.count < mainLimit) {
                    counter++;
                    candidates[0] = 0;
                }

                for (int j = 0; j < specialLimits.length; j++) {
                    if (usage[j] < specialLimits[j]) {
                        candidates[counter++] = j + 1;
                    }
                }

                if (counter < 1) {
                    System.out.println("Error! counter < 1!");
                    // Returns with the remaining cells at 0 and with cellWidth, cellHeight and
                    // mirror never set.
                    return;
                }

                int randIndex = rand.randomInRange(0, counter - 1);
                if (0 == candidates[randIndex]) {
                    this.cells[i] = (short) mainSet;

                    this.count++;
                } else {
                    this.cells[i] = (short) (specialSets[candidates[randIndex] - 1]);
                    usage[candidates[randIndex] - 1]++;
                }
            }
        } else {
            for (int i = 0; i < this.cells.length; i++) {

                this.cells[i] = (short) (mainSet);

                // Without special sets every cell holds the main set, so count equals the number
                // of cells.
                this.count = (short) (this.cells.length);
            }
        }

        this.cellWidth = (short) cellWidth;
        this.cellHeight = (short) cellHeight;

        this.mirror = (short) rand.randomInRange(0, 1);
    }

    public SpriteGroup() {
    }

    public final int getRowSpan() {
        return rowSpan;
    }

    public final int getColumnSpan() {
        return columnSpan;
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
