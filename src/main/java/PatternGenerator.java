/**
 * Builds randomized boards of sprite codes for a BattleScene. onEvent stores the config table and
 * resets state, onSelect reads a stage's settings and preloads animations, and onEnter rereads the
 * settings and fills a flat value array with one of three generators chosen by layoutType. onEnter
 * then places one random row as base sprites and each row as layer sprites. generatePairs and
 * generateMixed draw codes from the shared codes array, bucketed by categoryOf. generateSequence
 * picks a mode code from that array and builds index values for it. Grids are stored row-major as
 * row * columnCount + column, and onAssign reuses generateSequence with a fixed mode to fill a
 * caller's sprite array directly.
 */
final class PatternGenerator extends ScriptHandler
{
	public int resourceId;
	/**
	 * How many leading entries of codes can be chosen while bounded is set; onEvent resets it to 2
	 * and onSelect caps it at the codes length.
	 */
	int limit;
	public int[] codes;
	public Animation header;
	public Animation icon;
	/**
	 * When true, generateSequence keeps the current mode instead of drawing one from codes;
	 * onAssign sets it and onEnter clears it.
	 */
	public boolean fixed;
	/**
	 * Code that selects the generateSequence branch; mapCode turns it into the icon animation id.
	 */
	public int mode;
	/**
	 * Layout variant passed to the scene and FrameLayout; it starts as the stage value minus one
	 * and is then tied to rowCount in onEnter.
	 */
	public int variant;
	public int rowCount;
	public int columnCount;
	/**
	 * 0, 1 or 2: selects generateSequence, generatePairs or generateMixed, and how computePosition
	 * places sprites.
	 */
	public int layoutType;
	boolean bounded;
	/**
	 * Persistent round-robin positions into seqA and seqB for the two-column case of
	 * generatePairs; onEvent resets both to 0.
	 */
	int cursorA;
	int[] seqA;
	int cursorB;
	int[] seqB;
	/**
	 * Number of columns in generateMixed whose code is the same on every row; the other
	 * columnCount - fixedCount columns get a new code on each row.
	 */
	public int fixedCount;
	/**
	 * When 0, generatePairs may swap paired codes between rows; any other value keeps them in
	 * place.
	 */
	public int delay;
	private RecordTable config;
	private RandomUtil random;
	
	public PatternGenerator()
	{
		random = new RandomUtil();
	}

	/**
	 * Returns two row-major arrays: result[0] holds a code per cell and result[1] a placement
	 * index per cell. onEnter uses each placement index both as the position for computePosition
	 * and as the column to take the code from. Only a columnCount of 2, 3 or 4 fills them; any
	 * other count returns zeros.
	 */
	public final int[][] generatePairs()
	{
		RandomUtil rng = random;
		int[] slots = new int[rowCount * columnCount];
		int[] variants = new int[rowCount * columnCount];
		int[][] result = new int[2][];
		result[0] = slots;
		result[1] = variants;

		// The two-column case writes exactly four cells, so it assumes two rows: row 1 repeats row
		// 0's codes with the placement indices reversed.
		if(2 == columnCount)
		{
			seqA = filterByCategory(1);
			seqB = filterByCategory(2);
			// Cursors advance before use, so after onEvent the first call reads index 1; with
			// three entries, successive calls read 1, 2, 0, 1. An empty category makes the modulo
			// divide by zero.
			cursorA++;
			cursorB++;
			cursorA = cursorA % seqA.length;
			cursorB = cursorB % seqB.length;
			slots[0] = seqA[cursorA];
			slots[1] = seqB[cursorB];
			slots[2] = slots[0];
			slots[3] = slots[1];
			if(0 == rng.randomInRange(0, 1))
			{
				variants[0] = 0;
				variants[1] = 1;
				variants[2] = 1;
				variants[3] = 0;
			}
			else
			{
				variants[0] = 1;
				variants[1] = 0;
				variants[2] = 0;
				variants[3] = 1;
			}
		}

		if(3 == columnCount)
		{
			int[][] patterns = {
				{0, 1, 2}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}
			};
			// One category 2 code fills column 0 of every row, and columns 1 and 2 hold two
			// distinct category 1 codes. The retry loop ends only if category 1 holds at least two
			// distinct codes.
			int first = randomFrom(2);
			int second = randomFrom(1);
			int third = randomFrom(1);
			while(second == third)
			{
				third = randomFrom(1);
			}

			for(int row = 0;row < rowCount;row++)
			{
				slots[row * columnCount + 0] = first;
				// The swap changes the shared locals, so it carries into all later rows until they
				// are swapped again.
				if(0 == delay && 1 == rng.randomInRange(0, 1))
				{
					int tmp = second;
					second = third;
					third = tmp;
				}
				slots[row * columnCount + 1] = second;
				slots[row * columnCount + 2] = third;
			}

			// Each row takes a different one of the four patterns, so rowCount may be at most 4.
			int[] order = rng.shuffle(new int[] {
				0, 1, 2, 3
			});
			for(int row = 0;row < rowCount;row++)
			{
				variants[row * columnCount + 0] = patterns[order[row]][0];
				variants[row * columnCount + 1] = patterns[order[row]][1];
				variants[row * columnCount + 2] = patterns[order[row]][2];
			}
		}

		if(4 == columnCount)
		{
			int[][] patterns = {
				{0, 1, 2, 3}, {3, 0, 2, 1}, {1, 3, 2, 0}, {2, 0, 3, 1}
			};
			// Columns 0 and 1 take two distinct category 1 codes, and columns 2 and 3 take two
			// distinct category 2 codes; each retry loop needs two distinct codes in its category.
			int first = randomFrom(1);
			int second = randomFrom(1);
			int third = randomFrom(2);
			int fourth = randomFrom(2);
			while(first == second)
			{
				second = randomFrom(1);
			}
			while(third == fourth)
			{
				fourth = randomFrom(2);
			}

			for(int row = 0;row < rowCount;row++)
			{
				// Each pair may swap on its own per row, and again the swap carries over to later
				// rows.
				if(0 == delay && 1 == rng.randomInRange(0, 1))
				{
					int tmp = first;
					first = second;
					second = tmp;
				}
				if(0 == delay && 1 == rng.randomInRange(0, 1))
				{
					int tmp = third;
					third = fourth;
					fourth = tmp;
				}
				slots[row * columnCount + 0] = first;
				slots[row * columnCount + 1] = second;
				slots[row * columnCount + 2] = third;
				slots[row * columnCount + 3] = fourth;
			}

			int[] order = rng.shuffle(new int[] {
				0, 1, 2, 3
			});
			for(int row = 0;row < rowCount;row++)
			{
				variants[row * columnCount + 0] = patterns[order[row]][0];
				variants[row * columnCount + 1] = patterns[order[row]][1];
				variants[row * columnCount + 2] = patterns[order[row]][2];
				variants[row * columnCount + 3] = patterns[order[row]][3];
			}
		}
		return result;
	}

	/**
	 * Returns a flat array whose last element is the mode code. The other entries split evenly
	 * into rowCount slices, so callers compute the slice length as (length - 1) / rowCount.
	 */
	public final int[] generateSequence()
	{
		RandomUtil rng = random;
		// With bounded set, only the first limit codes can be chosen; fixed skips the draw so a
		// mode set by onAssign survives.
		if(false == fixed)
			if(bounded)
				mode = codes[rng.randomInRange(0, limit - 1)];
			else
				mode = codes[rng.randomInRange(0, codes.length - 1)];
		int current = mode;
		int[] sequence;

		// Mode 46 draws four values, each 1 or 2. Row 0 copies them, and each row r from 1 up
		// flips column r - 1 between 1 and 2. With picks {1,2,2,1} and three rows, the rows are
		// 1,2,2,1, then 2,2,2,1, then 1,1,2,1. Flipping reaches only column 3, so rowCount may be
		// at most 5.
		if(46 == current)
		{
			int[] picks = new int[4];
			for(int i = 0;i < 4;i++)
				picks[i] = rng.randomInRange(1, 2);
			sequence = new int[1 + rowCount * 4];
			sequence[sequence.length - 1] = current;
			for(int i = 0;i < 4;i++)
				sequence[i] = picks[i];
			for(int row = 1;row < rowCount;row++)
			{
				for(int col = 0;col < 4;col++)
					sequence[row * 4 + col] = picks[col];
				int next;
				if(1 == picks[row - 1])
					next = 2;
				else
					next = 1;
				sequence[row * 4 + row - 1] = next;
			}
			return sequence;
		}
		else if(45 == current)
		{
			// Modes 45 and 52 give each row one distinct value from 0 to 7 with a slice length of
			// 1, so rowCount may be at most 8.
			int[] order = rng.shuffle(new int[] {
				0, 1, 2, 3, 4, 5, 6, 7
			});
			sequence = new int[rowCount + 1];
			sequence[sequence.length - 1] = current;
			for(int row = 0;row < rowCount;row++)
				sequence[row] = order[row];
			return sequence;
		}
		else if(52 == current)
		{
			int[] order = rng.shuffle(new int[] {
				0, 1, 2, 3, 4, 5, 6, 7
			});
			sequence = new int[rowCount + 1];
			sequence[sequence.length - 1] = current;
			for(int row = 0;row < rowCount;row++)
				sequence[row] = order[row];
			return sequence;
		}
		else if(50 == current)
		{
			// Mode 50 builds 10-entry slices: a 0, then nine values from 1 to 6 computed as perm %
			// 6 + 1 over a permutation of 0..8. Rows begin with different permutation heads, so up
			// to nine rows fit.
			int[][] perms = randomPermutations(9, rowCount);
			sequence = new int[rowCount * 10 + 1];
			sequence[sequence.length - 1] = current;
			for(int row = 0;row < rowCount;row++)
			{
				sequence[row * 10] = 0;
				for(int col = 0;col < 9;col++)
					sequence[row * 10 + 0 + col + 1] = perms[row][col] % 6 + 1;
			}
			return sequence;
		}
		else if(53 == current)
		{
			// In mode 53, size lies between 2 and 6, and both kinds appear at least once because
			// countB2 ranges from 1 to size - 1. Kind 1 maps a permutation entry p to 4 + p,
			// giving 4..10, and kind 2 maps it to 11 + p, giving 11..17. For size 3, shuffled
			// kinds {2,1,1} and a permutation row starting 5, 0, 3, the values are 16, 4, 7.
			int size = rng.randomInRange(2, 6);
			int countB2 = rng.randomInRange(1, size - 1);
			int countA2 = size - countB2;
			int[][] perms = randomPermutations(7, rowCount);
			int[] kinds = new int[size];
			int kindIndex = 0;
			for(int i = 0;i < countA2;i++)
			{
				kinds[kindIndex] = 1;
				kindIndex++;
			}
			for(int i = 0;i < countB2;i++)
			{
				kinds[kindIndex] = 2;
				kindIndex++;
			}
			int[] shuffledKinds = rng.shuffle(kinds);
			sequence = new int[rowCount * (size + 1) + 1];
			sequence[sequence.length - 1] = current;
			// One lead value, from 0 to 3, heads every row's slice.
			int lead = rng.randomInRange(0, 3);
			for(int row = 0;row < rowCount;row++)
			{
				sequence[row * (size + 1) + 0] = lead;
				for(int col = 0;col < size;col++)
				{
					int value = 0;
					if(1 == shuffledKinds[col])
						value = 4 + perms[row][col];
					else
						value = 11 + perms[row][col];
					sequence[row * (size + 1) + 0 + col + 1] = value;
				}
			}
			return sequence;
		}
		else
		{
			// For other modes, copyTable gives segment bounds and each segment contributes one
			// value per row. The pool stores each segment's values shuffled and in segment order,
			// so segment seg starts at pool index table[seg].
			int[] table = copyTable(current);
			sequence = new int[(table.length - 1) * rowCount + 1];
			sequence[sequence.length - 1] = current;
			int[] pool = new int[table[table.length - 1]];
			int poolIndex = 0;
			for(int seg = 0;seg < table.length - 1;seg++)
			{
				int start = table[seg];
				int end = table[seg + 1];
				int[] range = new int[end - start];
				// Mode 41 instead fills the segment from one randomly chosen group of its listed
				// candidates, repeated cyclically; the five-value segment with group {1,3}
				// becomes, for example, 3,1,3,1,3 before the shuffle.
				if(41 != current)
				{
					for(int i = start;i < end;i++)
						range[i - start] = i;
				}
				else
					fillFrom((new int[][][] {
						{
							{
								0
							}
						}, {
							{
								1, 3
							}, {
								2, 4, 5
							}
						}, {
							{
								7, 9
							}, {
								6, 8, 10
							}
						}, {
							{
								11, 16
							}, {
								12, 13, 14, 15
							}, {
								17, 18
							}
						}
					})[seg], range);
				int[] shuffled = rng.shuffle(range);
				for(int i = 0;i < shuffled.length;i++)
				{
					pool[poolIndex] = shuffled[i];
					poolIndex++;
				}
			}
			// Row r takes the entry at offset r % size in each segment, so a segment with at least
			// rowCount values gives each row a different value. For table {0,1,8,15,22}, row 2
			// reads pool[0], pool[3], pool[10] and pool[17].
			for(int row = 0;row < rowCount;row++)
				for(int seg = 0;seg < table.length - 1;seg++)
					if(1 == table[seg + 1] - table[seg])
						sequence[row * (table.length - 1) + seg] = pool[table[seg]];
					else
						sequence[row * (table.length - 1) + seg] = pool[table[seg] + row % (table[seg + 1] - table[seg])];

			return sequence;
		}
	}

	/**
	 * Builds count permutations of 0..size-1 whose first entries are distinct, taken in turn from
	 * one shuffled order; the rest of each row is a fresh shuffle of the remaining values. For
	 * size 4 with order {2,0,3,1}, row 0 is 2 followed by a shuffle of {0,1,3}. count must not
	 * exceed size.
	 */
	public final int[][] randomPermutations(int size, int count)
	{
		RandomUtil rng = random;
		int[][] perms = new int[count][size];
		int[] base = new int[size];
		for(int i = 0;i < size;i++)
			base[i] = i;
		int[] order = rng.shuffle(base);
		for(int row = 0;row < count;row++)
		{
			int[] rest = new int[size - 1];
			int restIndex = 0;
			for(int col = 0;col < size;col++)
			{
				if(col == order[row])
					continue;
				rest[restIndex] = col;
				restIndex++;
			}
			int[] shuffled = rng.shuffle(rest);
			perms[row][0] = order[row];
			for(int col = 0;col < shuffled.length;col++)
				perms[row][col + 1] = shuffled[col];
		}
		return perms;
	}

	/**
	 * Rereads the stage settings and generates the board values. It then adds the randomly picked
	 * row as base sprites anchored to a corner, and one set of layer sprites per layout cell.
	 */
	public final void onEnter(int stage, BattleScene scene)
	{
		fixed = false;
		RecordTable table = config.tableAt(-81);
		// Codes are reread only when bounded is false.
		if(false == bounded)
			codes = table.tableAt(stage).tableAt(-82).refIndices;
		variant = table.tableAt(stage).intAt(-83) - 1;
		layoutType = table.tableAt(stage).tableAt(-86).intAt(1);
		columnCount = table.tableAt(stage).intAt(-85);
		fixedCount = table.tableAt(stage).intAt(-84);
		delay = table.tableAt(stage).tableAt(-88).intAt(1);
		// rowCount is reassigned only for variants 1 and 7; otherwise it keeps its earlier value,
		// and variant is then forced from it. A stage value of 2 gives variant 1, then rowCount 4,
		// and finally variant 8.
		if(1 == variant)
			rowCount = 4;
		if(7 == variant)
			rowCount = 2;
		if(2 == rowCount)
			variant = 9;
		if(4 == rowCount)
			variant = 8;

		header = MainCanvas.animLoader.buildAnimation(182);
		scene.setFrame(header, 0, 6);
		scene.clearLayerCounts();
		scene.setLevel(variant);
		int[][][] cells = FrameLayout.buildCells(variant, false);
		int[] values = null;
		int[] extra = null;
		if(2 == layoutType)
			values = generateMixed();
		else if(1 == layoutType)
		{
			int[][] pairs = generatePairs();
			values = pairs[0];
			extra = pairs[1];
		}
		else if(0 == layoutType)
			values = generateSequence();

		if(2 == layoutType || 1 == layoutType)
		{
			resourceId = 28;
			icon = MainCanvas.animLoader.buildAnimation(resourceId);
		}
		else
		{
			resourceId = mapCode(mode);
			icon = MainCanvas.animLoader.buildAnimation(resourceId);
		}

		int total = columnCount * rowCount;
		RandomUtil rng = random;
		int[] bounds = FrameLayout.computeBounds(variant, false);
		// cornerOffset has four entries, so pick, and with it rowCount, must stay within that
		// range here.
		int pick = rng.randomInRange(0, rowCount - 1);
		int[] anchor = cornerOffset(pick, rowCount);
		scene.setAnchorReversed(anchor[0], anchor[1]);
		// Layout 2 values hold codes in the first total entries and their position slots after
		// them.
		if(2 == layoutType)
			for(int col = 0;col < columnCount;col++)
			{
				int[] pos = new int[2];
				computePosition(values[pick * columnCount + col + total], pos, bounds);
				scene.addBaseSprite(new SpriteNode(this, values[pick * columnCount + col], pos[0], pos[1], 0, 0, null, 0, 0));
			}

		// Layout 0 centres its sprites in the bounds and gives each one the whole sequence, with
		// the slice offset and length for row pick; the sprite's code is the trailing mode entry.
		if(0 == layoutType)
			for(int col = 0;col < columnCount;col++)
			{
				int[] pos = new int[2];
				pos[0] = bounds[0] + bounds[2] / 2;
				pos[1] = bounds[1] + bounds[3] / 2;
				int stride = (values.length - 1) / rowCount;
				scene.addBaseSprite(new SpriteNode(this, values[values.length - 1], pos[0], pos[1], 0, 0, values, pick * stride, stride));
			}

		// Layout 1 uses the placement index both to position the sprite and to choose which
		// column's code it shows.
		if(1 == layoutType)
			for(int col = 0;col < columnCount;col++)
			{
				int[] pos = new int[2];
				int index = extra[pick * columnCount + col];
				computePosition(index, pos, bounds);
				scene.addBaseSprite(new SpriteNode(this, values[pick * columnCount + index], pos[0], pos[1], 0, 0, null, 0, 0));
			}

		// row counts cells across all layers in order, one per cell, so the total cell count must
		// not exceed rowCount for the value lookups to stay in range.
		int row = 0;
		for(int layer = 0;layer < cells.length;layer++)
			for(int cell = 0;cell < cells[layer].length;cell++)
			{
				int[] rect = new int[4];
				rect[0] = cells[layer][cell][0];
				rect[1] = cells[layer][cell][1];
				rect[2] = cells[layer][cell][2];
				rect[3] = cells[layer][cell][3];
				for(int k = 0;k < columnCount;k++)
				{
					int[] pos = new int[2];
					if(1 == layoutType)
					{
						int index = extra[row * columnCount + k];
						computePosition(index, pos, rect);
						scene.addLayerSprite(new SpriteNode(this, values[row * columnCount + index], pos[0], pos[1], 0, 0, null, 0, 0), row);
					}
					else if(2 == layoutType)
					{
						computePosition(values[row * columnCount + k + total], pos, rect);
						scene.addLayerSprite(new SpriteNode(this, values[row * columnCount + k], pos[0], pos[1], 0, 0, null, 0, 0), row);
					}
					else if(0 == layoutType)
					{
						pos[0] = rect[0] + rect[2] / 2;
						pos[1] = rect[1] + rect[3] / 2;
						int stride = (values.length - 1) / rowCount;
						scene.addLayerSprite(new SpriteNode(this, values[values.length - 1], pos[0], pos[1], 0, 0, values, row * stride, stride), row);
					}
				}
				row++;
			}
	}

	/**
	 * Returns 2 * rowCount * columnCount entries: codes first, then position slot numbers for
	 * computePosition's layout 2 grid. Leading columns take category 1 or 2 codes placed on ring
	 * slots 1..7; the remaining columns take category 0 codes placed on corner slots 8..13.
	 */
	public final int[] generateMixed()
	{
		RandomUtil rng = random;
		int hasFirst = 0, hasSecond = 0, hasThird = 0;
		int[] firstCodes = filterByCategory(0);
		int[] secondCodes = filterByCategory(2);
		int[] thirdCodes = filterByCategory(1);
		if(null != firstCodes && 0 != firstCodes.length)
			hasFirst = 1;
		if(null != secondCodes && 0 != secondCodes.length)
			hasSecond = 1;
		if(null != thirdCodes && 0 != thirdCodes.length)
			hasThird = 1;

		int picked;
		// With no category 0 codes, every column is a leading column. With category 0 codes but
		// none in categories 1 or 2, there are no leading columns. Otherwise, 0 to 2 leading
		// columns are chosen at random.
		if(0 == hasFirst)
			picked = columnCount;
		else if(0 == hasSecond && 0 == hasThird)
			picked = 0;
		else
		{
			picked = rng.randomInRange(0, 2);
		}
		int[] chosenSlots = new int[picked];
		for(int idx = 0;idx < picked;idx++)
			chosenSlots[idx] = rng.randomInRange(1, 2);
		
		// restIdx marks the columnCount - fixedCount columns that get a new code on each row; the
		// others get one code reused on all rows.
		int extra = columnCount - picked;
		int rest = columnCount - fixedCount;
		int[] restIdx = null;
		if(rest > 0)
			restIdx = randomSubset(0, columnCount - 1, rest);
		
		int[] valA = new int[columnCount];
		int[] fixedFlag = new int[columnCount];
		for(int idx = 0;idx < picked;idx++)
			valA[idx] = chosenSlots[idx];
		for(int idx = 0;idx < extra;idx++)
			valA[picked + idx] = 0;
		for(int idx = 0;idx < columnCount;idx++)
			fixedFlag[idx] = 0;
		for(int idx = 0;idx < rest;idx++)
			fixedFlag[restIdx[idx]] = 1;
		
		int[] valB = new int[rowCount * columnCount];
		int filled = 0;
		int[] fillA = new int[columnCount];
		// Row-constant codes are drawn first; valB records each drawn code, so pickUnique keeps
		// the board's codes distinct.
		for(int idx = 0;idx < columnCount;idx++)
			if(0 == fixedFlag[idx])
			{
				fillA[idx] = pickUnique(valA[idx], valB, filled);
				filled++;
			}
		
		int[] seqRows = new int[rowCount * columnCount];
		for(int row = 0;row < rowCount;row++)
		{
			for(int col = 0;col < columnCount;col++)
				if(0 == fixedFlag[col])
					seqRows[row * columnCount + col] = fillA[col];
				else
				{
					seqRows[row * columnCount + col] = pickUnique(valA[col], valB, filled);
					filled++;
				}
		}

		int[] secondRows = new int[rowCount * columnCount];
		// With no leading column, each row gets distinct corner slots 8..13 from a permutation of
		// six, so columnCount may be at most 6 and rowCount at most 4.
		if(0 == picked)
		{
			int[][] perms = randomPermutations(6, 4);
			for(int row = 0;row < rowCount;row++)
				for(int col = 0;col < columnCount;col++)
					secondRows[row * columnCount + col] = 8 + perms[row][col];
		}

		int[] options;
		if(1 == picked)
		{
			// With one leading column, category 1 goes to slot 1, 4 or 7 and category 2 to slot 2,
			// 3, 5 or 6, cycling by row through the shuffled options. The remaining columns take
			// corner slots not beside that slot.
			if(1 == chosenSlots[0])
			{
				options = rng.shuffle(new int[] {
					1, 4, 7
				});
				for(int row = 0;row < rowCount;row++)
				{
					int[] group = new int[picked];
					group[0] = options[row % options.length];
					int[] others = rng.shuffle(complementSlots(group));
					secondRows[row * columnCount + 0] = group[0];
					for(int col = 0;col < extra;col++)
						secondRows[row * columnCount + picked + col] = others[col];
				}
			}
			if(2 == chosenSlots[0])
			{
				options = rng.shuffle(new int[] {
					2, 3, 5, 6
				});
				for(int row = 0;row < rowCount;row++)
				{
					int[] group = new int[picked];
					group[0] = options[row % options.length];
					int[] others = rng.shuffle(complementSlots(group));
					secondRows[row * columnCount + 0] = group[0];
					for(int col = 0;col < extra;col++)
						secondRows[row * columnCount + picked + col] = others[col];
				}
			}
		}

		if(2 == picked)
		{
			int[] pairA = {
				1, 3, 1, 5, 4, 2, 4, 6
			};
			int[] pairB = {
				3, 1, 5, 1, 2, 4, 6, 4
			};
			int[] pairC = {
				1, 4, 1, 7, 4, 7, 4, 1, 7, 1, 7, 4
			};
			int[] pairD = {
				2, 5, 2, 6, 3, 5, 3, 6, 5, 2, 6, 2, 5, 3, 6, 3
			};
			int[] chosenPairs = null;
			if(1 == chosenSlots[0] && 2 == chosenSlots[1])
				chosenPairs = pairA;
			if(2 == chosenSlots[0] && 1 == chosenSlots[1])
				chosenPairs = pairB;
			if(1 == chosenSlots[0] && 1 == chosenSlots[1])
				chosenPairs = pairC;
			if(2 == chosenSlots[0] && 2 == chosenSlots[1])
				chosenPairs = pairD;
			// pairIndex is a random order of every pair in the chosen table, so each row gets a
			// different pair; pairA has four pairs, which allows at most four rows.
			int[] pairIndex = randomSubset(0, chosenPairs.length / 2 - 1, chosenPairs.length / 2);
			for(int row = 0;row < rowCount;row++)
			{
				int[] group = new int[picked];
				group[0] = chosenPairs[pairIndex[row] * 2];
				group[1] = chosenPairs[pairIndex[row] * 2 + 1];
				int[] others = rng.shuffle(complementSlots(group));
				secondRows[row * columnCount + 0] = group[0];
				secondRows[row * columnCount + 1] = group[1];
				for(int col = 0;col < extra;col++)
					secondRows[row * columnCount + picked + col] = others[col];
			}
		}

		// first half: sprite codes, second half: their position slots
		int[] merged = new int[rowCount * columnCount * 2];
		for(int idx = 0;idx < rowCount * columnCount;idx++)
			merged[idx] = seqRows[idx];
		for(int idx = 0;idx < rowCount * columnCount;idx++)
			merged[idx + rowCount * columnCount] = secondRows[idx];
		return merged;
	}

	/**
	 * Maps a mode code to the animation id used for the icon and for preloading; any unlisted code
	 * maps to 28, the id that layouts 1 and 2 use directly.
	 */
	public final int mapCode(int code)
	{
		switch(code)
		{
		case 38:
			return 33;
		case 39:
			return 34;
		case 40:
			return 35;
		case 41:
			return 36;
		case 42:
			return 38;
		case 43:
			return 37;
		case 44:
			return 31;
		case 45:
			return 29;
		case 46:
			return 30;
		case 47:
			return 39;
		case 48:
			return 40;
		case 49:
			return 41;
		case 51:
			return 32;
		case 50:
			return 89;
		case 52:
			return 87;
		case 53:
			return 88;
		default:
			return 28;
		}
	}
	
	// segment boundaries of the code pool for each sequence mode
	public final int[] copyTable(int code)
	{
		// Each table lists ascending bounds: segment i covers [t[i], t[i+1]), and the last entry
		// is the pool size. For example, {0,1,8,15,22} gives segments of 1, 7, 7 and 7 values.
		int[] sourceTable = new int[] {
			0, 1, 8, 15, 22
		};
		int[] tableB = new int[] {
			0, 7, 13, 21
		};
		int[] tableC = new int[] {
			0, 4, 8, 12
		};
		int[] tableD = new int[] {
			0, 1, 6, 11, 19
		};
		int[] tableE = new int[] {
			0, 1, 5, 9, 13, 17, 21, 25
		};
		int[] tableF = new int[] {
			0, 4, 8, 12
		};
		int[] tableG = new int[] {
			0, 4, 8, 12, 16
		};
		int[] tableH = new int[] {
			0, 4, 8, 12, 16
		};
		int[] tableI = new int[] {
			0, 1, 7, 11, 15
		};
		int[] tableJ = new int[] {
			0, 4, 8, 12, 16
		};
		int[] tableK = new int[] {
			0, 4, 8, 12, 16, 20
		};
		// A code outside these cases leaves source null, and reading its length then throws
		// NullPointerException.
		int[] source = null;
		switch(code)
		{
		case 38:
			source = sourceTable;
			break;
		case 39:
			source = tableB;
			break;
		case 40:
			source = tableC;
			break;
		case 41:
			source = tableD;
			break;
		case 42:
			source = tableF;
			break;
		case 43:
			source = tableE;
			break;
		case 44:
			source = tableK;
			break;
		case 45:
			source = sourceTable;
			break;
		case 46:
			source = sourceTable;
			break;
		case 47:
			source = tableG;
			break;
		case 48:
			source = tableH;
			break;
		case 49:
			source = tableI;
			break;
		case 51:
			source = tableJ;
			break;
		}
		int[] copy = new int[source.length];
		for(int i = 0;i < copy.length;i++)
			copy[i] = source[i];
		return copy;
	}

	/**
	 * Draws codes from the category until one is absent from taken[0..count), stores it at
	 * taken[count] and returns it. The caller must then increment count, and if the category has
	 * no unused code left, the loop never ends.
	 */
	public final int pickUnique(int category, int[] taken, int count)
	{
		int value = randomFrom(category);
		int clash = 0;
		for(int i = 0;i < count;i++)
			if(value == taken[i])
				clash = 1;
		while(clash != 0)
		{
			clash = 0;
			value = randomFrom(category);
			for(int i = 0;i < count;i++)
				if(value == taken[i])
					clash = 1;
		}
		taken[count] = value;
		return value;
	}

	/**
	 * Each of slots 1..7 marks the two corner flags whose positions in computePosition's layout 2
	 * grid lie one unit step beside it; slot 1 at (2,1) marks slots 8 at (1,1) and 9 at (3,1). The
	 * result lists the unmarked corners as slot numbers 8 + flag in ascending order, and other
	 * values mark nothing.
	 */
	public final int[] complementSlots(int[] picks)
	{
		int[] flags = new int[6];
		for(int idx = 0;idx < picks.length;idx++)
			if(1 == picks[idx])
			{
				flags[0] = 1;
				flags[1] = 1;
			}
			else if(2 == picks[idx])
			{
				flags[1] = 1;
				flags[3] = 1;
			}
			else if(3 == picks[idx])
			{
				flags[3] = 1;
				flags[5] = 1;
			}
			else if(4 == picks[idx])
			{
				flags[4] = 1;
				flags[5] = 1;
			}
			else if(5 == picks[idx])
			{
				flags[2] = 1;
				flags[4] = 1;
			}
			else if(6 == picks[idx])
			{
				flags[0] = 1;
				flags[2] = 1;
			}
			else if(7 == picks[idx])
			{
				flags[2] = 1;
				flags[3] = 1;
			}

		int free = 0;
		for(int idx = 0;idx < flags.length;idx++)
			if(0 == flags[idx])
				free++;
		int[] result = new int[free];
		int resultIndex = 0;
		for(int idx = 0;idx < flags.length;idx++)
			if(0 == flags[idx])
			{
				result[resultIndex] = 8 + idx;
				resultIndex++;
			}
		return result;
	}

	/**
	 * Sends 0..2 to 35..37 and 3..37 to index - 3; any other value gives 0.
	 */
	public final int mapIndex(int index)
	{
		switch(index)
		{
		default:
			return 0;
		case 0:
			return 35;
		case 1:
			return 36;
		case 2:
			return 37;
		case 3:
			return 0;
		case 4:
			return 1;
		case 5:
			return 2;
		case 6:
			return 3;
		case 7:
			return 4;
		case 8:
			return 5;
		case 9:
			return 6;
		case 10:
			return 7;
		case 11:
			return 8;
		case 12:
			return 9;
		case 13:
			return 10;
		case 14:
			return 11;
		case 15:
			return 12;
		case 16:
			return 13;
		case 17:
			return 14;
		case 18:
			return 15;
		case 19:
			return 16;
		case 20:
			return 17;
		case 21:
			return 18;
		case 22:
			return 19;
		case 23:
			return 20;
		case 24:
			return 21;
		case 25:
			return 22;
		case 26:
			return 23;
		case 27:
			return 24;
		case 28:
			return 25;
		case 29:
			return 26;
		case 30:
			return 27;
		case 31:
			return 28;
		case 32:
			return 29;
		case 33:
			return 30;
		case 34:
			return 31;
		case 35:
			return 32;
		case 36:
			return 33;
		case 37:
			return 34;
		}
	}

	/**
	 * Picks one source array at random, shuffles it and writes it into target cyclically, so a
	 * two-entry source fills five slots as a, b, a, b, a.
	 */
	public final void fillFrom(int[][] sources, int[] target)
	{
		RandomUtil rng = random;
		int[] picked = rng.shuffle(sources[rng.randomInRange(0, sources.length - 1)]);
		for(int i = 0;i < target.length;i++)
			target[i] = picked[i % picked.length];
	}

	/**
	 * 0..22 and unlisted codes are category 0; 23, 28, 29, 34 and 37 are category 1; the other
	 * codes from 24 to 36 are category 2.
	 */
	public final int categoryOf(int code)
	{
		switch(code)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			return 0;
		case 23:
		case 28:
		case 29:
		case 34:
		case 37:
			return 1;
		case 24:
		case 25:
		case 26:
		case 27:
		case 30:
		case 31:
		case 32:
		case 33:
		case 35:
		case 36:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Returns count distinct values from from..to in random order by shuffling the whole range and
	 * keeping its head; count must not exceed the range size.
	 */
	public final int[] randomSubset(int from, int to, int count)
	{
		RandomUtil rng = random;
		int[] range = new int[to - from + 1];
		for(int i = 0;i < range.length;i++)
			range[i] = from + i;
		int[] shuffled = rng.shuffle(range);
		int[] subset = new int[count];
		for(int i = 0;i < subset.length;i++)
			subset[i] = shuffled[i];
		return subset;
	}

	/**
	 * Maps corner 0..3 to (0,0), (1,0), (0,1) and (1,1); corner must stay within 0..3.
	 */
	public final int[] cornerOffset(int corner, int size)
	{
		int[][] offsets = {
			{
				0, 0
			}, {
				1, 0
			}, {
				0, 1
			}, {
				1, 1
			}
		};
		int[] result = new int[2];
		result[0] = offsets[corner][0];
		result[1] = offsets[corner][1];
		return result;
	}

	/**
	 * Writes a point inside rect {x, y, w, h} into pos; layout 0 leaves pos unchanged.
	 */
	public final void computePosition(int index, int[] pos, int[] rect)
	{
		int x = rect[0];
		int y = rect[1];
		int w = rect[2];
		int h = rect[3];
		if(2 == layoutType)
		{
			// Slot n, from 1 to 13, reads offset pair n - 1 in units of w/4 and h/6. Slots 1..6
			// ring (2,3), slot 7 is that centre, and slots 8..13 are the corners (1,1), (3,1),
			// (1,3), (3,3), (1,5) and (3,5).
			int unitW = w / 4;
			int unitH = h / 6;
			int[] offsets = {
				unitW * 2, unitH, unitW * 3, unitH * 2, unitW * 3, unitH * 4, unitW * 2, unitH * 5, unitW, unitH * 4, unitW * 1, unitH * 2, unitW * 2,
				unitH * 3, unitW * 1, unitH * 1, unitW * 3, unitH * 1, unitW * 1, unitH * 3, unitW * 3, unitH * 3, unitW * 1, unitH * 5, unitW * 3, unitH * 5
			};
			pos[0] = x + offsets[2 * (index - 1)];
			pos[1] = y + offsets[2 * (index - 1) + 1];
		}
		else if(1 == layoutType)
		{
			// In layout 1, two columns share the centre. With three, index 0 sits at the centre
			// and 1 and 2 at a third and two thirds of the height. With four, 0 and 1 sit above
			// and below the centre and 2 and 3 to its left and right.
			if(2 == columnCount)
			{
				pos[0] = x + w / 2;
				pos[1] = y + h / 2;
			}
			if(3 == columnCount)
			{
				if(0 == index)
				{
					pos[0] = x + w / 2;
					pos[1] = y + h / 2;
				}
				if(1 == index)
				{
					pos[0] = x + w / 2;
					pos[1] = y + h / 3;
				}
				if(2 == index)
				{
					pos[0] = x + w / 2;
					pos[1] = y + h * 2 / 3;
				}
			}
			if(4 == columnCount)
			{
				if(0 == index)
				{
					pos[0] = x + w / 2;
					pos[1] = y + h / 3;
				}
				if(1 == index)
				{
					pos[0] = x + w / 2;
					pos[1] = y + h * 2 / 3;
				}
				if(2 == index)
				{
					pos[0] = x + w / 3;
					pos[1] = y + h / 2;
				}
				if(3 == index)
				{
					pos[0] = x + w * 2 / 3;
					pos[1] = y + h / 2;
				}
			}
		}
	}

	/**
	 * Returns a random code of the category from codes; the category must be non-empty.
	 */
	public final int randomFrom(int category)
	{
		RandomUtil rng = random;
		int[] options = filterByCategory(category);
		return options[rng.randomInRange(0, options.length - 1)];
	}
	
	/**
	 * Counts matches first to size the array, then copies them in codes order; an absent category
	 * yields an empty array.
	 */
	public final int[] filterByCategory(int category)
	{
		int count = 0;
		for(int i = 0;i < codes.length;i++)
		{
			if(categoryOf(codes[i]) == category)
				count++;
		}
		int[] result = new int[count];
		int resultIndex = 0;
		for(int i = 0;i < codes.length;i++)
		{
			if(categoryOf(codes[i]) == category)
				{
					result[resultIndex] = codes[i];
					resultIndex++;
				}
		}
		return result;
	}
	
	/**
	 * Stores the config read by onSelect and onEnter, and resets the pair cursors and the bounded
	 * limit; always returns true.
	 */
	public final boolean onEvent(BattleScene scene, RecordTable config)
	{
		this.config = config;
		cursorA = 0;
		cursorB = 0;
		bounded = false;
		limit = 2;
		return true;
	}

	/**
	 * Reads the stage settings and shuffles codes, then builds the animations the stage can need:
	 * id 28 for layouts 1 and 2, otherwise the mapped id of each code (only the first limit when
	 * bounded), plus the header 182.
	 */
	public final void onSelect(int stage)
	{
		RecordTable table = config.tableAt(-81);
		codes = table.tableAt(stage).tableAt(-82).refIndices;
		variant = table.tableAt(stage).intAt(-83) - 1;
		layoutType = table.tableAt(stage).tableAt(-86).intAt(1);
		columnCount = table.tableAt(stage).intAt(-85);
		fixedCount = table.tableAt(stage).intAt(-84);
		delay = table.tableAt(stage).tableAt(-88).intAt(1);
		codes = random.shuffle(codes);

		if(2 == layoutType || 1 == layoutType)
			MainCanvas.animLoader.buildAnimation(28);
		else if(bounded)
		{
			// Capping limit here also keeps the later bounded draw in generateSequence within the
			// existing codes.
			if(limit > codes.length)
				limit = codes.length;
			for(int i = 0;i < limit;i++)
			{
				int code = mapCode(codes[i]);
				MainCanvas.animLoader.buildAnimation(code);
			}
		}
		else
			for(int i = 0;i < codes.length;i++)
			{
				int code = mapCode(codes[i]);
				MainCanvas.animLoader.buildAnimation(code);
			}
		MainCanvas.animLoader.buildAnimation(182);
	}

	/**
	 * Builds the animation for each given code through mapCode.
	 */
	public final void onReceive(int[] codeList)
	{
		for(int i = 0;i < codeList.length;i++)
		{
			int code = mapCode(codeList[i]);
			MainCanvas.animLoader.buildAnimation(code);
		}
	}

	/**
	 * Sets fixed so generateSequence uses the chosen mode, with layout 0 and one row per sprite;
	 * each sprite gets the shared sequence with its own slice offset row * stride.
	 */
	public final void onAssign(Actor[] sprites, int[] seeds)
	{
		RandomUtil rng = random;
		fixed = true;
		layoutType = 0;
		rowCount = sprites.length;
		// The mode is the first element of the shuffled seeds, so seeds must be non-empty.
		mode = rng.shuffle(seeds)[0];
		resourceId = mapCode(mode);
		icon = MainCanvas.animLoader.buildAnimation(resourceId);
		int[] seq = generateSequence();
		int stride = (seq.length - 1) / rowCount;
		for(int row = 0;row < rowCount;row++)
			sprites[row] = new SpriteNode(this, seq[seq.length - 1], 0, 0, 0, 0, seq, row * stride, stride);
	}
}
