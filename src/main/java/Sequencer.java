/**
 * Base class with empty event, tick and handle hooks. shuffleOrder fills order with count entries
 * of source, picked through RandomSource.shuffledRange over source's length.
 */
class Sequencer {
	protected int order[];

	public void onEvent(int event, PuzzleScreen target) {
	}

	public boolean handle(PuzzleScreen target) {
		return false;
	}

	protected final void shuffleOrder(int source[], int count) {
		RandomSource rand = new RandomSource();
		int order[] = rand.shuffledRange(0, source.length);
		this.order = new int[count];
		for (int i = 0; i < count; i++) {
			this.order[i] = source[order[i]];
		}
	}

	public void onTick(int tickCounter, int step) {
	}
}
