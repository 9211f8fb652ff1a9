/*
 * Builds one round of a puzzle in which two layout cells are filled with different numbers of
 * sprites, and the side with more is set as the start cell on the PuzzleScreen. consumeEvent must
 * run first to load the level data and create the random source. adjust then selects, loads and
 * fetches the animations for the mapped kinds, and onEvent picks one mapped kind and builds both
 * cells. Counts live in a two-entry counts array plus per-cell usage rows for special frame sets.
 * Optional groups use up part of them, and the rest become single units placed on a 5 by 3 grid.
 * One kind takes a separate path that lays out two bead rows instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class MoreOrLessScene extends Mapper {
    /**
     * Root block of the scene file. Negative keys hold the kind ids that each branch compares
     * against, and key -11 holds the per-challenge scene data. It stays unset if loading in
     * consumeEvent throws an IOException.
     */
    private ResourceNode level;

    /**
     * Cursors fetched in adjust, one for each kind the mapping contains. Fields for kinds not in
     * the mapping keep their earlier value or null, and onEvent tells the kinds apart by comparing
     * these references.
     */
    private Animation typeBSprite;
    private Animation typeCSprite;
    private Animation typeDSprite;
    private Animation typeESprite;
    private Animation typeFSprite;
    private Animation typeGSprite;
    /**
     * Group 34 animation, fetched for both the typeG and typeC kinds and passed to every group
     * built in onEvent.
     */
    private Animation auxSprite;
    private Animation typeKSprite;
    private Animation typeLSprite;
    private Animation typeOSprite;
    /**
     * The three bead animations (groups 21 to 23) for the bead-row kind. Values in each PieceRow
     * sequence index this array, so they range from 0 to 2.
     */
    private Animation[] frameSprites;

    private RandomUtil random;

    private Animation backgroundSprite;
    /**
     * Two off-screen images shared by every instance. They are sized to the first layout cell in
     * onEvent and released in onReset.
     */
    public static Image[] imageBuffers;

    static {
        imageBuffers = new Image[2];
    }

    /**
     * Allocates the three bead slots, creates the random source and reads the level file. It
     * returns true in every case; after an IOException the trace is printed and level is left
     * unset.
     */
    public final boolean consumeEvent(PuzzleScreen puzzle) {
        frameSprites = new Animation[3];
        this.random = new RandomUtil();

        try {
            this.level = new ResourceFile("/more_or_less.eld").getRootBlock();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Runs in two passes: every animation id is selected first, loaded once by loadPending, then
     * fetched. A createCursor before loadPending would not find its animation.
     */
    public final void adjust(int challengeId, int kindCount) // 准备下资源
    {
        // Scene data for this challenge; key -12 lists the kind ids the challenge may use.
        ResourceNode sceneData = this.level.getRef(-11).getRef(challengeId);
        int[] kinds = sceneData.getRef(-12).values;
        // The inherited mapping is read below at indices 0 to kindCount-1, so buildRandomMapping
        // must fill at least that many entries.
        super.buildRandomMapping(kinds, kindCount);

        // Group 33 is the background animation. It is selected for every challenge and later
        // passed to setTip.
        GameCanvas.animations.selectGroup(33);

        // Each mapped id is found in the list and then tested against the level's kind keys in a
        // fixed order. The first key that matches decides which animation groups are selected.
        for (int i = 0; i < kindCount; i++)
        {
            for (int j = 0; j < kinds.length; j++) {
                if (kinds[j] == mapping[i]) {
                    if (this.level.getValue(-3) == kinds[j]) {
                        GameCanvas.animations.selectGroup(17);
                        GameCanvas.animations.selectGroup(34);
                    } else if (this.level.getValue(-8) == kinds[j]) {
                        GameCanvas.animations.selectGroup(20);
                    } else if (this.level.getValue(-18) == kinds[j]) {
                        GameCanvas.animations.selectGroup(18);
                        GameCanvas.animations.selectGroup(34);
                    } else if (this.level.getValue(0) == kinds[j]) {
                        GameCanvas.animations.selectGroup(21);
                        GameCanvas.animations.selectGroup(22);
                        GameCanvas.animations.selectGroup(23);
                    } else if (this.level.getValue(-2) == kinds[j]) {
                        GameCanvas.animations.selectGroup(25);
                    } else if (this.level.getValue(-10) == kinds[j]) {
                        GameCanvas.animations.selectGroup(26);
                    } else if (this.level.getValue(-20) == kinds[j]) {
                        GameCanvas.animations.selectGroup(19);
                    } else if (this.level.getValue(-6) == kinds[j]) {
                        GameCanvas.animations.selectGroup(27);
                    } else if (this.level.getValue(-7) == kinds[j]) {
                        GameCanvas.animations.selectGroup(109);
                    } else if (this.level.getValue(-5) == kinds[j]) {
                        GameCanvas.animations.selectGroup(110);
                    }
                }
            }
        }
        GameCanvas.animations.loadPending();

        this.backgroundSprite = GameCanvas.animations.createCursor(33);

        // This pass repeats the first one branch for branch, so a kind added to one pass needs the
        // same group ids in the other.
        for (int i = 0; i < kindCount; i++) {
            for (int j = 0; j < kinds.length; j++) {
                if (kinds[j] == mapping[i]) {
                    if (this.level.getValue(-3) == kinds[j]) {
                        this.typeGSprite = GameCanvas.animations.createCursor(17);
                        this.auxSprite = GameCanvas.animations.createCursor(34);
                    } else if (this.level.getValue(-8) == kinds[j]) {
                        this.typeBSprite = GameCanvas.animations.createCursor(20);
                    } else if (this.level.getValue(-18) == kinds[j]) {
                        this.typeCSprite = GameCanvas.animations.createCursor(18);
                        this.auxSprite = GameCanvas.animations.createCursor(34);
                    } else if (this.level.getValue(0) == kinds[j]) {
                        this.frameSprites[0] = GameCanvas.animations.createCursor(21);
                        this.frameSprites[1] = GameCanvas.animations.createCursor(22);
                        this.frameSprites[2] = GameCanvas.animations.createCursor(23);
                    } else if (this.level.getValue(-2) == kinds[j]) {
                        this.typeOSprite = GameCanvas.animations.createCursor(25);
                    } else if (this.level.getValue(-10) == kinds[j]) {
                        this.typeLSprite = GameCanvas.animations.createCursor(26);
                    } else if (this.level.getValue(-20) == kinds[j]) {
                        this.typeESprite = GameCanvas.animations.createCursor(19);
                    } else if (this.level.getValue(-6) == kinds[j]) {
                        this.typeDSprite = GameCanvas.animations.createCursor(27);
                    } else if (this.level.getValue(-7) == kinds[j]) {
                        this.typeFSprite = GameCanvas.animations.createCursor(109);
                    } else if (this.level.getValue(-5) == kinds[j]) {
                        this.typeKSprite = GameCanvas.animations.createCursor(110);
                    }
                }
            }
        }
    }

    /**
     * The caller passes the scene's minCount and maxCount as the low and high bounds. Each of the two
     * cells gets a base count, plus one count per special set when specialSetIndices is non-null.
     */
    private void initCounts(int[] counts, int[][] usage, int min, int max, int[] specialSetIndices) {
        // Each cell draws its base count uniformly in [min, max]; with min 3 and max 6, counts
        // could come out as {4, 6}.
        counts[0] = this.random.randomInRange(min, max);
        counts[1] = this.random.randomInRange(min, max);
        // Without special sets both usage entries stay null, and sumCounts and applyHit skip them.
        // Entry usage[i][j] pairs with specialSetIndices[j].
        if (specialSetIndices != null) {
            for (int i = 0; i < usage.length; i++) {
                usage[i] = new int[specialSetIndices.length];
                for (int j = 0; j < usage[i].length; j++) {
                    usage[i][j] = this.random.randomInRange(min, max);
                }
            }
            return;
        }
    }

    /**
     * Counts the zero cells first, so the result array has exactly one slot per empty cell, then
     * fills it in row-major order.
     */
    private int[] pickEmptyCell(int[][] grid) {
        int count = 0;
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (0 == grid[row][col])
                    count++;
            }
        }
        int idx = 0;
        int[][] empties = new int[count][2];
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (0 == grid[row][col]) {
                    // Pairs are stored column first: index 0 is x in grid units and index 1 is y,
                    // as the caller's ridx[0] and ridx[1] expect.
                    empties[idx][0] = col;
                    empties[idx][1] = row;
                    idx++;
                }
            }
        }
        // A full grid prints an error and returns null, so callers must not ask for more cells
        // than are empty.
        if (idx < 1) {
            System.out.println("Error! counter < 1!");
            return null;
        }
        // Uniform pick among the idx empty cells; with 4 empties the index is drawn from 0 to 3.
        return empties[this.random.randomInRange(0, idx - 1)];
    }

    /**
     * Total units for one cell: the base count plus every special-set count. With counts[0]=4 and
     * usage[0]={2,3}, the result is 9.
     */
    private int sumCounts(int[] counts, int[][] usage, int cellIdx) {
        int sum = counts[cellIdx];
        if (usage[cellIdx] != null) {
            for (int i = 0; i < usage[cellIdx].length; i++) {
                sum += usage[cellIdx][i];
            }
            return sum;
        }
        return sum;
    }

    private void buildSequences(PuzzleScreen puzzle) // two bead rows that differ in at least one bead
    {
        // One bead row is built for each of the two layout rows and placed in that row's first
        // cell. The row with the larger total is marked as the start cell, and each row is added
        // to its own layer.
        PieceRow[] pieces = new PieceRow[2];
        int[][][] cells = LevelLayout.getCells(puzzle.getLevelIndex());
        int[][] seqs = new int[2][4];

        for (int i = 0; i < seqs[0].length; i++) {
            // Row 0 gets four random bead kinds in 0 to 2, and row 1 starts as an exact copy.
            seqs[0][i] = this.random.randomInRange(0, this.frameSprites.length - 1);
            seqs[1][i] = seqs[0][i];
        }

        // Between 1 and 4 positions, taken in shuffled order so that none repeats, are redrawn in
        // row 1 by pickFromSequence, which is given the current bead as its third argument.
        int[] order = this.random.randomSequence(0, seqs[1].length);
        int differences = this.random.randomInRange(1, seqs[1].length);
        for (int i = 0; i < differences; i++) {
            seqs[1][order[i]] = this.random.pickFromSequence(0, this.frameSprites.length - 1, seqs[1][order[i]]);
        }

        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new PieceRow(this.frameSprites, seqs[i], this.random);
            // Each row is centred on its cell: x plus half the width, y plus half the height. A
            // cell at x 20 with width 80 gives x 60.
            pieces[i].x = (short) (cells[i][0][0] + cells[i][0][2] / 2);
            pieces[i].y = (short) (cells[i][0][1] + cells[i][0][3] / 2);
        }

        // Ties go to row 1, since only a strictly larger row 0 makes cell 0 the start.
        if (pieces[0].total() > pieces[1].total()) {
            puzzle.setStartCellRC(0, 0);
        } else {
            puzzle.setStartCellRC(0, 1);
        }

        // Clearing comes after setStartCellRC and before any tile is added; onEvent keeps the same
        // order.
        puzzle.clearLayerCounts();

        puzzle.addLayerTile(pieces[0], 0);
        puzzle.addLayerTile(pieces[1], 1);
    }

    public final void onReset() {
        // Drops both shared buffers; onEvent creates them again at the current cell size.
        imageBuffers[0] = null;
        imageBuffers[1] = null;
    }

    public final void onEvent(int challengeId, PuzzleScreen puzzle) // generate grid inside the target cell
    {
        // Layout 0 is always used. Its cells give the buffer size, the grid geometry and every
        // position below.
        puzzle.setLevelIndex(0);

        int[][][] cells = LevelLayout.getCells(puzzle.getLevelIndex());

        // Both buffers take the size of the first cell. Entries 2 and 3 of a cell are its width
        // and height, and entries 0 and 1 are its x and y.
        imageBuffers[0] = Image.createImage(cells[0][0][2], cells[0][0][3]);
        imageBuffers[1] = Image.createImage(cells[0][0][2], cells[0][0][3]);

        puzzle.setTip(this.backgroundSprite, 0, 2);

        ResourceNode sceneData = this.level.getRef(-11).getRef(challengeId);

        // minCount and maxCount bound every random count, and specialSetCount is how many extra
        // frame sets appear. The two options are matched against level keys -19, -1 and -4 to
        // switch features on, and groupMode 1 enables groups.
        int minCount = sceneData.getValue(-15), maxCount = sceneData.getValue(-17), specialSetCount = sceneData.getValue(-14);
        int firstOption = sceneData.getRef(-16).getValue(1), secondOption = sceneData.getRef(-16).getValue(2);
        int groupMode = sceneData.getValue(-13);
        Animation sprite = null;

        // One mapped kind is chosen for the whole round, so both cells use the same sprite.
        int targetType = mapping[this.random.randomInRange(0, mapping.length - 1)];

        if (this.level.getValue(-3) == targetType)
        {
            sprite = this.typeGSprite;
        } else if (this.level.getValue(-8) == targetType)
        {
            sprite = this.typeBSprite;
        } else if (this.level.getValue(-18) == targetType)
        {
            sprite = this.typeCSprite;
        } else if (this.level.getValue(0) == targetType) // FoZhu
        {
            // The bead-row kind uses its own layout and skips all the count and grid logic below.
            this.buildSequences(puzzle);
            return;
        } else if (this.level.getValue(-2) == targetType)
        {
            sprite = this.typeOSprite;
        } else if (this.level.getValue(-10) == targetType)
        {
            sprite = this.typeLSprite;
        } else if (this.level.getValue(-20) == targetType)
        {
            sprite = this.typeESprite;
        } else if (this.level.getValue(-6) == targetType)
        {
            sprite = this.typeDSprite;
        } else if (this.level.getValue(-7) == targetType)
        {
            sprite = this.typeFSprite;
        } else if (this.level.getValue(-5) == targetType)
        {
            sprite = this.typeKSprite;
        }
        // Groups are built only for typeC and typeG, the two kinds that fetch the auxiliary
        // sprite. Every other kind gets single units only.
        if (sprite != this.typeCSprite && sprite != this.typeGSprite) {
            groupMode = 0;
        }

        int setSize = 0, setCount = 0;
        int[] specialSetIndices = null;

        // A frame set is setSize consecutive frames. For typeO, sets are one frame each, the
        // last frame is reserved for the centre unit, and only half the rest are used: 9 frames
        // give (9-1)/2 = 4 sets. Otherwise 12 frames give 12/3 = 4 sets of 3.
        if (this.typeOSprite == sprite)
        {
            setSize = 1;
            setCount = sprite.getFrameCount() - 1;
            setCount = setCount / setSize / 2;
        } else {
            setSize = 3;
            setCount = sprite.getFrameCount() / 3;
        }

        int baseSet = 0;
        if (specialSetCount != 0)
        {
            // A permutation keeps the main set and every special set distinct; it needs
            // specialSetCount + 1 <= setCount.
            int[] setOrder = this.random.randomSequence(0, setCount);
            baseSet = setOrder[0];

            specialSetIndices = new int[specialSetCount];
            for (int i = 0; i < specialSetIndices.length; i++) {
                specialSetIndices[i] = setOrder[i + 1];
            }
        } else {
            // Without special sets only the base set is drawn, from 0 to setCount - 1.
            baseSet = this.random.randomInRange(0, setCount - 1);
        }

        int[] counts = new int[] {
                0, 0
        };
        // Rows of usage stay null unless initCounts receives special sets.
        int[][] usage = new int[2][];

        initCounts(counts, usage, minCount, maxCount, specialSetIndices);

        // Equal totals are broken by moving one base count by one. A sum of
        // (specialSetCount+1)*minCount means every count sits at the low bound, so only an increase
        // stays in range. With specialSetCount=1 and minCount=3, a sum of 6 means both counters are
        // 3. The maxCount case likewise allows only a decrease.
        if (sumCounts(counts, usage, 0) == sumCounts(counts, usage, 1))
        {
            int index = this.random.randomInRange(0, 1);
            int total = sumCounts(counts, usage, 0);
            if ((specialSetCount + 1) * minCount == total) {
                counts[index]++;
            } else if ((specialSetCount + 1) * maxCount == total) {
                counts[index]--;
            } else if (0 == this.random.randomInRange(0, 1)) {
                counts[index]++;
            } else {
                counts[index]--;
            }
        }

        puzzle.clearLayerCounts();

        if (sumCounts(counts, usage, 0) < sumCounts(counts, usage, 1)) // choose big side for start
        {
            puzzle.setStartCellRC(0, 1);
        } else {
            puzzle.setStartCellRC(0, 0);
        }
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++)
            {
                // Grows the cell by a tenth around its centre, in place on the arrays from
                // getCells. Width 100, height 60 gives x-5, y-3, width 110, height 66.
                if (this.level.getValue(-19) == firstOption || this.level.getValue(-19) == secondOption)
                {
                    cells[i][j][0] -= cells[i][j][2] / 20;
                    cells[i][j][1] -= cells[i][j][3] / 20;
                    cells[i][j][2] += cells[i][j][2] / 10;
                    cells[i][j][3] += cells[i][j][3] / 10;
                }

                // Index into counts and usage for this cell. counts has two entries, so the layout
                // must hold two cells in total.
                int cidx = i * cells[i].length + j;

                int cols2 = 5, rows2 = 3;

                int padding1 = cells[i][j][2] % cols2 / cols2;
                int padding2 = cells[i][j][3] % rows2 / rows2;

                // The grid pitch is a fifth of the width and a third of the height: a 110 by 66
                // cell gives 22 by 22.
                int pitchWidth = cells[i][j][2] / cols2 + padding1;
                int pitchHeight = cells[i][j][3] / rows2 + padding2;

                // Grid occupancy: 0 is free, 1 is covered by a group and 2 is taken by a single
                // unit. pickEmptyCell only returns cells still at 0.
                int[][] occupied = new int[rows2][cols2];

                // Groups take part of the cell's count first. applyHit subtracts what each group
                // shows, and the remainder becomes single units below.
                if (1 == groupMode)
                {
                    int groupCol = 0, groupRow = 0;

                    // layout kind; decorType is the kind of group actually built
                    int typeSetRandom = this.random.randomInRange(0, 2);
                    SpriteGroup[] mixedArray = null;
                    int decorType;

                    // Layout 2 builds one group of a random kind, layout 0 one group of kind 0,
                    // and layout 1 two groups of kind 1, placed in the left and right halves.
                    if (2 == typeSetRandom) {
                        mixedArray = new SpriteGroup[1];
                        decorType = this.random.randomInRange(0, 2);
                    } else if (0 == typeSetRandom) {
                        decorType = typeSetRandom;
                        mixedArray = new SpriteGroup[1];
                    } else {
                        decorType = typeSetRandom;
                        mixedArray = new SpriteGroup[2];
                    }

                    // Size bounds come from RowDecor for typeG and from SegmentChain for typeC,
                    // the only two kinds that reach this point.
                    short minGroupSize = RowDecor.minSizes[decorType], maxGroupSize = RowDecor.maxSizes[decorType];
                    if (this.typeGSprite != sprite) {
                        minGroupSize = SegmentChain.minSizes[decorType];
                        maxGroupSize = SegmentChain.maxSizes[decorType];
                    }

                    int sizeCap = 0, groupSize = 0;

                    for (int k = 0; k < mixedArray.length; k++)
                    {
                        if (this.typeGSprite == sprite) {
                            // Units available to the group: the remaining cell total, halved for
                            // typeG. With 9 left, a typeG group aims at 4.
                            groupSize = sumCounts(counts, usage, cidx) / 2;
                        } else {
                            groupSize = sumCounts(counts, usage, cidx);
                        }

                        // A second group is skipped once too few units remain, which leaves its
                        // slot null. The first group is always attempted.
                        if (groupSize <= minGroupSize && 0 != k) {
                            break;
                        }

                        sizeCap = this.random.randomInRange(minGroupSize, groupSize - 1);
                        if (sizeCap > maxGroupSize) {
                            sizeCap = maxGroupSize;
                        }

                        groupSize = this.random.randomInRange(minGroupSize, sizeCap);

                        if (2 == decorType) {
                            int fixMS = 1;
                            if (this.typeGSprite == sprite) {
                                fixMS = 2;
                            }
                            // Kind 2 falls back to kind 0 or 1 when the cell's total exceeds 15,
                            // the 5 by 3 grid's cell count, less 3*groupSize - fixMS*groupSize.
                            // For typeG with groupSize 3 the limit is 12; for other sprites it is
                            // 9.
                            if (sumCounts(counts, usage, cidx) > 15 - (3 * groupSize - fixMS * groupSize)) {
                                decorType = this.random.randomInRange(0, 1);
                            }
                        }

                        if (this.typeGSprite == sprite) {
                            mixedArray[k] = new RowDecor(sprite, this.auxSprite, decorType, baseSet, specialSetIndices,
                                    counts[cidx], usage[cidx], groupSize, this.random, pitchWidth, pitchHeight);
                        } else {
                            mixedArray[k] = new SegmentChain(sprite, this.auxSprite, decorType, baseSet, specialSetIndices,
                                    counts[cidx], usage[cidx], groupSize, this.random, pitchWidth, pitchHeight);
                        }

                        // Subtracts the group's count and per-set usage from the cell, so later
                        // groups and single units see only what is left.
                        applyHit(counts, usage, cidx, mixedArray[k]);
                    }

                    for (int l = 0; l < mixedArray.length; l++)
                    {
                        // A null slot is the second group that was skipped above.
                        if (null == mixedArray[l]) continue;

                        groupCol = 0;
                        groupRow = 0;

                        if (2 == typeSetRandom)
                        {
                            // getColumnSpan serves as the group's column span and getRowSpan as
                            // its row span; a negative spare room is clamped to 0.
                            int spareCols = cols2 - mixedArray[l].getColumnSpan();
                            if (spareCols < 0) spareCols = 0;
                            int spareRows = rows2 - mixedArray[l].getRowSpan();
                            if (spareRows < 0) spareRows = 0;

                            groupCol = this.random.randomInRange(0, spareCols);
                            groupRow = this.random.randomInRange(0, spareRows);
                        } else if (0 == typeSetRandom) {
                            // Layout 0 starts the group on row 0 or 1, at a column where its whole
                            // span fits.
                            groupCol = this.random.randomInRange(0, cols2 - mixedArray[l].getColumnSpan());
                            groupRow = this.random.randomInRange(0, 1);
                        } else if (1 == typeSetRandom) {
                            // Layout 1 splits the 5 columns at 2: group 0 starts in 0 to 2 - span
                            // and group 1 in 2 to 5 - span. With a span of 2, group 0 goes to
                            // column 0 and group 1 to column 2 or 3.
                            int firstCol = l * cols2 / 2;
                            int lastCol = (l + 1) * cols2 / 2 - mixedArray[l].getColumnSpan();

                            groupCol = this.random.randomInRange(firstCol, lastCol);

                            int spareRows = rows2 - mixedArray[l].getRowSpan();
                            if (spareRows < 0) spareRows = 0;

                            groupRow = this.random.randomInRange(0, spareRows);
                        }

                        // A group's origin is the top-left corner of its grid cell, unlike single
                        // units, which are centred in theirs.
                        mixedArray[l].x = (short) (cells[i][j][0] + groupCol * pitchWidth);
                        mixedArray[l].y = (short) (cells[i][j][1] + groupRow * pitchHeight);

                        mixedArray[l].update(this.random);

                        // Marks the cells the group covers, clipped to the grid, so single units
                        // avoid them.
                        int endRow = groupRow + mixedArray[l].getRowSpan();
                        if (endRow > rows2) endRow = rows2;
                        int endCol = groupCol + mixedArray[l].getColumnSpan();
                        if (endCol > cols2) endCol = cols2;
                        for (int m = groupRow; m < endRow; m++) {
                            for (int k = groupCol; k < endCol; k++) {
                                occupied[m][k] = 1;
                            }
                        }

                        // Groups and single units of a cell share layer cidx.
                        puzzle.addLayerTile(mixedArray[l], i * cells[i].length + j);
                    }
                }

                boolean loop = true;
                if (this.typeOSprite == sprite) {
                    loop = false;
                }
                // One slot per unit still unassigned after groups: base-set units come first, then
                // each special set's units in turn.
                WalkingUnit[] singleSet = new WalkingUnit[sumCounts(counts, usage, cidx)];

                if ((this.level.getValue(-1) == firstOption || this.level.getValue(-1) == secondOption) &&
                    sprite != this.typeOSprite)
                {

                    // Uniform mode: every unit in the cell uses the same offset inside its set and
                    // the same transform, with looping off.
                    int randomExtra = this.random.randomInRange(0, setSize - 1);

                    // The draw of 0 to 3 is remapped to transforms 2, 1, 3 and 0, so each
                    // transform stays equally likely.
                    int dirOrder = this.random.randomInRange(0, 3);
                    if (0 == dirOrder) {
                        dirOrder = 2;
                    } else if (1 == dirOrder) {
                        dirOrder = 1;
                    } else if (2 == dirOrder) {
                        dirOrder = 3;
                    } else {
                        dirOrder = 0;
                    }

                    // Base units take frame setSize*baseSet + randomExtra. With set size 3, base
                    // set 2 and extra 1, that is frame 7.
                    for (int k = 0; k < counts[cidx]; k++) {
                        singleSet[k] = new WalkingUnit(sprite, setSize * baseSet + randomExtra, false,
                                this.random, pitchWidth, pitchHeight);
                        singleSet[k].setTransform(dirOrder);
                    }

                    if (specialSetIndices != null)
                    {
                        // Special units fill the slots after the base units, in the order of
                        // specialSetIndices.
                        int unitIndex = counts[cidx];
                        for (int k = 0; k < usage[cidx].length; k++) {
                            for (int m = 0; m < usage[cidx][k]; m++) {
                                singleSet[unitIndex] = new WalkingUnit(sprite, setSize * specialSetIndices[k] + randomExtra,
                                        false, this.random, pitchWidth, pitchHeight);
                                singleSet[unitIndex].setTransform(dirOrder);
                                unitIndex++;
                            }
                        }
                    }
                } else {
                    // Varied mode: each unit draws its own frame inside its set, so set 2 of size
                    // 3 spans frames 6 to 8.
                    for (int k = 0; k < counts[cidx]; k++) {
                        singleSet[k] = new WalkingUnit(sprite, this.random.randomInRange(setSize * baseSet,
                                setSize * baseSet + setSize - 1), loop, this.random, pitchWidth, pitchHeight);
                    }
                    if (specialSetIndices != null) {
                        int unitIndex = counts[cidx];
                        for (int k = 0; k < usage[cidx].length; k++) {
                            for (int m = 0; m < usage[cidx][k]; m++) {
                                singleSet[unitIndex] = new WalkingUnit(sprite,
                                        this.random.randomInRange(setSize * specialSetIndices[k],
                                                setSize * specialSetIndices[k] + setSize - 1),
                                        loop, this.random, pitchWidth, pitchHeight);
                                unitIndex++;
                            }
                        }
                    }
                }

                // Only transforms 0 to 2 get fixed sizes; units with other transforms keep theirs.
                if (this.typeKSprite == sprite)
                {
                    for (int k = 0; k < counts[cidx]; k++) {
                        setSpriteSize(singleSet[k]);
                    }
                    if (specialSetIndices != null)
                    {
                        int unitIndex = counts[cidx];
                        for (int k = 0; k < usage[cidx].length; k++) {
                            for (int m = 0; m < usage[cidx][k]; m++) {
                                setSpriteSize(singleSet[unitIndex]);
                                unitIndex++;
                            }
                        }
                    }
                }

                if (this.typeOSprite == sprite)
                {
                    // The centre unit uses the last frame, the one kept out of the sets, and sits
                    // at the cell's centre.
                    WalkingUnit centrePiece = new WalkingUnit(sprite, sprite.getFrameCount() - 1, loop, this.random, pitchWidth,
                            pitchHeight);
                    centrePiece.x = (short) (cells[i][j][0] + cells[i][j][2] / 2);
                    centrePiece.y = (short) (cells[i][j][1] + cells[i][j][3] / 2);
                    puzzle.addLayerTile(centrePiece, i * cells[i].length + j);

                    // Five stacks, each holding a unit count and the height used so far. Stack n
                    // sits n*16 pixels to the right of the centre.
                    int[][] heap = new int[5][2];
                    for (int k = 0; k < singleSet.length; k++)
                    {
                        // Each unit tries the stacks in a fresh random order and joins the first
                        // one with fewer than 7 units. When all five stacks are full (35 units),
                        // the unit is not repositioned.
                        int[] order = this.random.randomSequence(0, heap.length);

                        for (int m = 0; m < order.length; m++) {
                            if (heap[order[m]][0] >= 7) {
                                continue;
                            }

                            // The offset grows by half the unit's height before and after
                            // placement, so each unit sits centred above the previous one: heights
                            // of 10 give y offsets of 5, then 15.
                            heap[order[m]][1] += singleSet[k].height / 2;

                            singleSet[k].x = (short) (cells[i][j][0] + cells[i][j][2] / 2 + order[m] * 16);
                            singleSet[k].y = (short) (cells[i][j][1] + cells[i][j][3] / 2 - heap[order[m]][1]);

                            heap[order[m]][0]++;

                            // After a stack's fifth unit the offset is set to 54, so the sixth and
                            // seventh units are placed from 54 plus half their height.
                            if (heap[order[m]][0] == 5) {
                                heap[order[m]][1] = 54;
                            } else {
                                heap[order[m]][1] += singleSet[k].height / 2;
                            }
                            break;
                        }
                    }
                }
                else
                {
                    // Scatter is skipped in uniform mode and for typeD.
                    boolean needScatter = true;
                    if ((this.level.getValue(-1) == firstOption || this.level.getValue(-1) == secondOption) ||
                            this.typeDSprite == sprite) {
                        needScatter = false;
                    }
                    for (int k = 0; k < singleSet.length; k++)
                    {
                        // Each unit takes a random free grid cell. The remaining units must not
                        // outnumber the free cells, or pickEmptyCell returns null.
                        int[] ridx = pickEmptyCell(occupied);

                        // Single units sit at the centre of their grid cell: origin 10, pitch 22
                        // and column 2 give x = 10 + 44 + 11 = 65.
                        singleSet[k].x = (short) (cells[i][j][0] + ridx[0] * pitchWidth + pitchWidth / 2);
                        singleSet[k].y = (short) (cells[i][j][1] + ridx[1] * pitchHeight + pitchHeight / 2);

                        if (needScatter) {
                            singleSet[k].scatter();
                        }

                        if (this.level.getValue(-4) == secondOption || this.level.getValue(-4) == firstOption) {
                            int verticalShift = this.random.randomInRange(0, 2);
                            int horizontalShift = this.random.randomInRange(0, 2);

                            // The value 2 leaves an axis alone. The row and column checks keep a shift off
                            // the outer edges of the 5x3 grid.
                            if (0 == verticalShift && ridx[1] > 0) {
                                singleSet[k].y -= pitchHeight / 4;
                            }
                            if (1 == verticalShift && ridx[1] < 2) {
                                singleSet[k].y += pitchHeight / 4;
                            }
                            if (0 == horizontalShift && ridx[0] > 0) {
                                singleSet[k].x -= pitchWidth / 4;
                            }
                            if (1 == horizontalShift && ridx[0] < 4) {
                                singleSet[k].x += pitchWidth / 4;
                            }
                        }
                        // Marks the cell as taken so later units pick another one.
                        occupied[ridx[1]][ridx[0]] = 2;
                    }
                }
                puzzle.addLayerTiles(singleSet, i * cells[i].length + j);
            }
        }
    }

    private void applyHit(int[] counts, int[][] usage, int cellIdx, SpriteGroup set) {
        // The group's usage array must have an entry for each of the cell's special sets. A cell
        // without special sets only loses the base count.
        counts[cellIdx] -= set.getCount();
        if (usage[cellIdx] != null) {
            for (int k = 0; k < usage[cellIdx].length; k++) {
                usage[cellIdx][k] -= set.getUsage()[k];
            }
            return;
        }
    }

    /**
     * Fixed size per transform for typeK units.
     */
    private void setSpriteSize(WalkingUnit unit) {
        if (0 == unit.getTransform()) {
            unit.width = 7;
            unit.height = 17;
            return;
        } else if (1 == unit.getTransform()) {
            unit.width = 11;
            unit.height = 26;
            return;
        } else if (2 == unit.getTransform()) {
            unit.width = 17;
            unit.height = 42;
        }
    }

}
