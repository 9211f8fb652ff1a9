/**
 * Builds and plays a sequence of generated note patterns. onStart loads the pattern table and
 * seven candidate sound ids, and onSelect shuffles the ids and builds their animations. onEnter
 * reads the counts for one pattern, builds patternRows variants of a random melody that each
 * differ from the first in one beat, inserts rests (value 3), adds one RowRenderer per variant to
 * the scene, and picks patternIndex as the variant to play. After a 500 ms delay, repeated
 * isFinished calls play that variant one step at a time, holding each step for noteDuration
 * milliseconds.
 */
final class SoundPatternPlayer extends ScriptHandler {

	public Animation currentNotes;
	/**
	 * The variant that isFinished plays, chosen at random in onEnter.
	 */
	public int patternIndex;
	public int patternRows;
	int variantCount;
	boolean randomized;
	public int frameIndex;
	private RecordTable patternData;
	/**
	 * One row per variant and one column per step. Each entry holds a voice index, or 3 for a
	 * rest.
	 */
	int[][] schedule;
	public boolean paused;
	public boolean delayElapsed;
	public long delayStart;
	public Animation altSound;
	public boolean ready;
	/**
	 * Random offset from randomInRange(0, 2) that moves the played sound id in steps of three.
	 */
	int offset;
	public boolean finished;
	public long noteStart;
	public long noteDuration;
	public int endIndex;
	public boolean noteHeld;
	public boolean noteActive;
	private RandomUtil rng = new RandomUtil();
	public int beatCount;
	public int voiceCount;
	public int tailCount;
	public int kind;
	public Animation sound;
	int[] soundIds;

	/**
	 * True when every entry equals the first, and true for a single entry. An empty array throws
	 * when values[0] is read.
	 */
	public final boolean allEqual(int[] values) {
		if (1 == values.length) {
			return true;
		} else {
			int first = values[0];
			int index = 1;
			while (index < values.length) {
				if (first != values[index]) {
					return false;
				} else {
					++index;
				}
			}
			return true;
		}
	}

	/**
	 * Works on a shuffled copy, so the caller's array keeps its order. Returns the first entry
	 * that differs from value; if none differs, it logs and returns value itself.
	 */
	public final int findDifferent(int[] values, int value) {
		RandomUtil random = this.rng;
		int index = 0;

		int[] array = new int[values.length];
		index = 0;
		while (index < values.length) {
			array[index] = values[index];
			++index;
		}

		array = random.shuffle(array);
		index = 0;
		while (index < array.length) {
			if (value != array[index]) {
				return array[index];
			} else {
				++index;
			}
		}

		System.out.println("error:--------FoundDiffValue failed");
		return value;
	}

	/**
	 * Fills patternCount rows of beatCount entries from a shuffled 0..patternSize-1, each row
	 * shifted by one. For example, shuffled [2,0,1] with 2 rows and 2 columns gives [2,0] and
	 * [0,1]. A patternSize of 0 throws on the modulo once any cell is built.
	 */
	public final int[][] buildDiffArray(int patternSize, int patternCount, int beatCount) {
		RandomUtil random = this.rng;
		int index = 0;
		int rowIndex = 0;
		int columnIndex = 0;

		if (1 == patternSize) {
			System.out.println("GenDiffArray(int size==1)");
		}

		int[] array = new int[patternSize];
		index = 0;
		while (index < patternSize) {
			array[index] = index;
			++index;
		}

		array = random.shuffle(array);
		int[][] result = new int[patternCount][beatCount];

		rowIndex = 0;
		while (rowIndex < patternCount) {
			columnIndex = 0;
			while (columnIndex < beatCount) {
				index = (rowIndex + columnIndex) % patternSize;
				result[rowIndex][columnIndex] = array[index];
				++columnIndex;
			}

			++rowIndex;
		}

		return result;
	}

	public final void onEnter(int patternId, BattleScene scene) {
		RandomUtil random = this.rng;

		// Row patternId stores its counts at negative indexes: -2 gives the variant rows, -4 the
		// voices, -3 the beats and -1 the rests.
		RecordTable table = this.patternData.tableAt(0);
		this.patternRows = table.tableAt(patternId).intAt(-2);
		this.voiceCount = table.tableAt(patternId).intAt(-4);
		this.beatCount = table.tableAt(patternId).intAt(-3);
		this.tailCount = table.tableAt(patternId).intAt(-1);
		int totalBeats = 0;
		// kind changes only when patternRows is 2 or 3; any other count keeps the previous kind.
		if (2 == this.patternRows) {
			this.kind = 2;
		}

		if (3 == this.patternRows) {
			this.kind = 3;
		}

		this.sound = MainCanvas.animLoader.buildAnimation(181);
		scene.setFrame(this.sound, 0, 5);
		scene.clearLayerCounts();
		scene.setLevel(this.kind);
		// getPatternRow turns the chosen variant into the anchor pair passed to the scene.
		this.patternIndex = random.randomInRange(0, this.patternRows - 1);
		int[] patternRow = this.getPatternRow(this.patternIndex, this.patternRows);
		scene.setAnchorReversed(patternRow[0], patternRow[1]);
		int[] selectedSounds = new int[this.voiceCount];
		this.pickSound();
		// voiceCount distinct frames of currentNotes are drawn from a shuffled index list, so
		// voiceCount must not exceed the frame count.
		int frameCount = this.currentNotes.getFrameCount();
		int[] array = new int[frameCount];

		int index;
		for (index = 0; index < frameCount; ++index) {
			array[index] = index;
		}

		array = random.shuffle(array);

		for (index = 0; index < this.voiceCount; ++index) {
			selectedSounds[index] = array[index];
		}

		// Rest columns are diffArray entries plus one, drawn from a range of totalBeats-2. For
		// example, 4 beats and 2 rests give 6 columns, with rests only in columns 1 to 4 and never
		// in the first or last column.
		totalBeats = this.beatCount + this.tailCount;
		int diffLength = totalBeats - 2;
		int[][] tailTimes = null;
		if (this.tailCount > 0) {
			tailTimes = new int[this.patternRows][this.tailCount];
			int[][] diffArray = this.buildDiffArray(diffLength, this.patternRows, this.tailCount);

			int rowIndex = 0;
			while (rowIndex < this.patternRows) {
				int columnIndex = 0;
				while (columnIndex < this.tailCount) {
					tailTimes[rowIndex][columnIndex] = diffArray[rowIndex][columnIndex] + 1;
					++columnIndex;
				}

				++rowIndex;
			}
		}

		// Row 0 is the base melody: beatCount random voice indexes.
		int[][] patternNotes = new int[this.patternRows][this.beatCount];
		int[] baseNotes = new int[this.beatCount];

		index = 0;
		while (index < this.beatCount) {
			baseNotes[index] = random.randomInRange(0, this.voiceCount - 1);
			++index;
		}

		index = 0;
		while (index < this.beatCount) {
			patternNotes[0][index] = baseNotes[index];
			++index;
		}

		// A shuffled beat order gives each further row a different changed beat, as long as
		// patternRows-1 does not exceed beatCount.
		array = new int[this.beatCount];

		index = 0;
		while (index < this.beatCount) {
			array[index] = index;
			++index;
		}

		array = random.shuffle(array);

		// every further row changes exactly one note of the first row
		frameCount = 1;
		while (frameCount < this.patternRows) {
			int targetIndex = array[frameCount - 1];
			index = 0;
			while (index < this.beatCount) {
				if (index == targetIndex) {
					// When all base notes are equal, findDifferent would find nothing, so the note
					// moves to the next voice and wraps; with 3 voices, note 2 becomes 0.
					// Otherwise the new note is another value already in the base melody.
					if (this.allEqual(baseNotes)) {
						patternNotes[frameCount][index] = (baseNotes[index] + 1) % this.voiceCount;
					} else {
						patternNotes[frameCount][index] = this.findDifferent(baseNotes,
								baseNotes[index]);
					}
				} else {
					patternNotes[frameCount][index] = baseNotes[index];
				}

				++index;
			}

			++frameCount;
		}

		int noteIndex = 0;
		this.schedule = new int[this.patternRows][totalBeats];

		// Rest columns get 3. Every other column takes that variant's next note in order, so the
		// beatCount notes fill the columns that are not rests.
		int rowIndex = 0;
		while (rowIndex < this.patternRows) {
			noteIndex = 0;
			int columnIndex = 0;
			while (columnIndex < totalBeats) {
				boolean isRest = false;
				index = 0;
				while (index < this.tailCount) {
					if (columnIndex == tailTimes[rowIndex][index]) {
						isRest = true;
						break;
					}
					++index;
				}

				if (isRest) {
					this.schedule[rowIndex][columnIndex] = 3;
				} else {
					int noteValue = patternNotes[rowIndex][noteIndex];
					this.schedule[rowIndex][columnIndex] = noteValue;
					++noteIndex;
				}
				++columnIndex;
			}

			++rowIndex;
		}

		// frameRects has patternRows entries and receives every rectangle from
		// FrameLayout.buildFrames(kind), row after row, so that layout must hold no more
		// rectangles than that.
		int[][] frameRects = new int[this.patternRows][4];
		int[][][] frameLayout = FrameLayout.buildFrames(this.kind);
		index = 0;
		rowIndex = 0;

		while (rowIndex < frameLayout.length) {
			frameCount = 0;

			while (frameCount < frameLayout[rowIndex].length) {
				int[] rectangle = new int[4];
				rectangle[0] = frameLayout[rowIndex][frameCount][0];
				rectangle[1] = frameLayout[rowIndex][frameCount][1];
				rectangle[2] = frameLayout[rowIndex][frameCount][2];
				rectangle[3] = frameLayout[rowIndex][frameCount][3];
				frameRects[index][0] = rectangle[0];
				frameRects[index][1] = rectangle[1];
				frameRects[index][2] = rectangle[2];
				frameRects[index][3] = rectangle[3];
				++index;
				++frameCount;
			}

			++rowIndex;
		}

		// One RowRenderer per variant goes on its own scene layer, all of them sharing schedule
		// and selectedSounds.
		index = 0;
		while (index < this.patternRows) {
			scene.addLayerSprite(new RowRenderer(this, this.currentNotes,
					this.schedule, frameRects, this.altSound,
					selectedSounds, index), index);
			++index;
		}
		// reset clears the play state before ready is set, and isFinished waits until ready is
		// true.
		this.reset();
		this.offset = random.randomInRange(0, 2);
		this.ready = true;
	}

	/**
	 * In randomized mode it picks among the first variantCount ids; otherwise it picks among all
	 * seven ids set in onStart.
	 */
	public final void pickSound() {
		RandomUtil random = this.rng;
		int soundIndex = 0;

		if (this.randomized) {
			soundIndex = random.randomInRange(0, this.variantCount - 1);
		} else {
			soundIndex = random.randomInRange(0, 6);
		}

		this.currentNotes = MainCanvas.animLoader.buildAnimation(this.soundIds[soundIndex]);
	}

	/**
	 * rowIndex 0, 1 or 2 returns {rowIndex, 0}; any other index is outside the table and throws.
	 */
	public final int[] getPatternRow(int rowIndex, int columnCount) {

		int[][] rows = new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 } };

		int[] result = new int[2];

		result[0] = rows[rowIndex][0];
		result[1] = rows[rowIndex][1];

		return result;
	}

	/**
	 * Returns true even when the table fails to load; the error is only printed.
	 */
	public final boolean onStart(BattleScene scene) {

		try {
			this.patternData = (new ResourceLoader("/sound_pattern.eld")).getFirstTable();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.randomized = false;
		this.variantCount = 2;
		this.soundIds = new int[] { 188, 189, 190, 191, 193, 192, 194 };
		return true;
	}

	/**
	 * Shuffles the ids so pickSound draws from a new order each round, then builds their
	 * animations along with id 181. Randomized mode builds only the first variantCount, capped at
	 * 7.
	 */
	public final void onSelect(int index) {
		this.soundIds = this.rng.shuffle(this.soundIds);
		int j;
		if (this.randomized) {
			j = 0;

			if (this.variantCount > 7) {
				this.variantCount = 7;
			}

			for (j = 0; j < this.variantCount; ++j) {
				MainCanvas.animLoader.buildAnimation(this.soundIds[j]);
			}
		} else {
			j = 0;
			while (j < this.soundIds.length) {
				MainCanvas.animLoader.buildAnimation(this.soundIds[j]);
				++j;
			}
		}

		MainCanvas.animLoader.buildAnimation(181);
	}

	/**
	 * endIndex counts notes plus rests, and noteDuration sets how long each step lasts in
	 * milliseconds.
	 */
	public final void reset() {
		this.noteDuration = 500L;
		this.finished = false;
		this.ready = false;
		this.paused = false;
		this.frameIndex = 0;
		this.noteActive = false;
		this.noteHeld = false;
		this.endIndex = this.beatCount + this.tailCount;
		this.noteStart = 0L;
		this.delayElapsed = false;
		this.delayStart = 0L;
	}

	/**
	 * Meant to be polled. Each call moves one step of a small state machine and returns true only
	 * after the last step of the chosen variant.
	 */
	public final boolean isFinished() {
		if (this.finished) {
			return true;
		} else if (false == this.ready) {
			return false;
		} else {
			// The first call after ready records delayStart; no step starts until more than 500 ms
			// have passed.
			if (false == this.delayElapsed) {
				if (0L == this.delayStart) {
					this.delayStart = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - this.delayStart > 500L) {
						this.delayElapsed = true;
					}
				}

				return false;
			}

			if (this.paused) {
				return false;
			}

			long now;
			// value 3 marks a rest: wait without playing a sound
			if (3 == this.schedule[this.patternIndex][this.frameIndex]) {
				now = System.currentTimeMillis();
				// A step takes several calls: one call starts it by setting noteActive, a later
				// call sets noteHeld once noteDuration has passed, and the next call advances
				// frameIndex.
				if (this.noteHeld) {
					this.noteActive = false;
					this.noteHeld = false;
					this.frameIndex++;
					if (this.frameIndex >= this.endIndex) {
						this.finished = true;
					}
					return false;
				}

				if (false == this.noteActive) {
					this.noteActive = true;
					this.noteHeld = false;
					this.noteStart = now;
					return false;
				}

				if (this.noteActive && now - this.noteStart > this.noteDuration) {
					this.noteHeld = true;
					return false;
				}

				return false;
			}

			if (this.noteHeld) {
				this.noteActive = false;
				this.noteHeld = false;
				this.frameIndex++;
				if (this.frameIndex >= this.endIndex) {
					this.finished = true;
				}
				return false;
			}

			if (false == this.noteActive) {
				this.noteActive = true;
				this.noteHeld = false;
				// The sound id is 5 + offset*3 + note; for example, offset 2 and note 1 play sound
				// 12.
				SoundManager.playSound(5 + this.offset * 3 + this.schedule[this.patternIndex][this.frameIndex]);
				this.noteStart = System.currentTimeMillis();
				return false;
			}

			// The same timing as for rests holds the note for noteDuration before the next call
			// advances.
			if (this.noteActive && System.currentTimeMillis() - this.noteStart > this.noteDuration) {
				this.noteHeld = true;
				return false;
			}

			return false;
		}
	}
}
