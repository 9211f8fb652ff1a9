/**
 * Provides a mapping array and empty event, adjust and reset hooks; consumeEvent answers false by
 * default, and buildRandomMapping fills the mapping from a random sequence.
 */
class Mapper {

    protected int[] mapping;

    public void onEvent(int event, PuzzleScreen puzzle) {
    }

    /**
     * Returns whether this Mapper responds to the event; the default does not.
     */
    public boolean consumeEvent(PuzzleScreen puzzle) {
        return false;
    }

    /**
     * Each mapping[i] takes the effects entry that list[i] selects.
     */
    protected final void buildRandomMapping(int[] effects, int num) {
        RandomUtil rand = new RandomUtil();
        int[] list = rand.randomSequence(0, effects.length);
        mapping = new int[num];
        for (int i = 0; i < num; i++) {
            mapping[i] = effects[list[i]];
        }
    }

    public void adjust(int rotates, int mirror) {
    }

    public void onReset() {
    }
}
