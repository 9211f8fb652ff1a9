/**
 * Computes a screen layout from static state. setArea fixes a drawing area, and for a layout index
 * buildCells divides it into a grid of fixed-size cells, each {x, y, width, height}, centered in
 * equal column slots and rows. frameTable gives each index a cell size and a grid shape.
 * overrideTable gives indices 4 and 5 an extra box that takes a top band of the area, and
 * computeBounds centers that box. setArea must run first, since every computation reads the shared
 * area fields.
 */
final class FrameLayout {
	public static short areaY = 0;
	public static short areaX = 0;
	public static short areaHeight = 0;
	public static short areaWidth = 0;

	private static final int[][] baseSizes 
			= { { 220, 110 }, { 108, 120 }, { 70, 235 }, { 180, 105 }, { 180, 80 }, { 105, 70 }, { 108, 110 }, { 105, 85 }, { 108, 120 } };
	/**
	 * Grid shapes are {rows, cols}, as getRows and getCols read them.
	 */
	private static final int[][] sizeTable 
			= { { 2, 1 }, { 2, 2 }, { 1, 2 }, { 1, 3 } };
	private static final int[][] overrideTable 
			= { null, null, null, null, baseSizes[3], baseSizes[4], null, null, null, null };
	// each entry: { cell size, grid size }
	private static final int[][][] frameTable 
			= { { baseSizes[0], sizeTable[0] }, { baseSizes[6], sizeTable[1] }, { baseSizes[2], sizeTable[2] }, { baseSizes[2], sizeTable[3] }, { baseSizes[1], sizeTable[2] }, { baseSizes[5], sizeTable[1] }, null, { baseSizes[1], sizeTable[2] }, { baseSizes[7],
					sizeTable[1] }, { baseSizes[8], sizeTable[2] } };

	/**
	 * frameTable[6] is null, so index 6 has no columns or rows.
	 */
	public static final int getCols(int index) {
		if (null == frameTable[index])
			return 0;
		return frameTable[index][1][1];
	}

	public static final int getRows(int index) {
		if (null == frameTable[index])
			return 0;
		return frameTable[index][1][0];
	}

	public static final int[][][] buildFrames(int index) {
		return buildCells(index, true);
	}

	public static final int[][][] buildCells(int index, boolean useFixedSize) {
		if (null == frameTable[index])
			return null;
		int[][][] cells = new int[frameTable[index][1][0]][frameTable[index][1][1]][4];
		int fixedOffset = 0;
		if (overrideTable[index] != null && useFixedSize)
			fixedOffset = overrideTable[index][1];
		int cellWidth = frameTable[index][0][0];
		int cellHeight = frameTable[index][0][1];
		// slotWidth splits the area evenly by columns; padX and padY center the cell and go
		// negative when the cell is larger than its slot.
		int slotWidth = areaWidth / frameTable[index][1][1];
		// With an override, the area height is shared in proportion to the box height and the
		// grid's total cell height; for index 4 with area height 300 the band is 300 * 105 / 225 =
		// 140, leaving one row of 160.
		int rowStart = areaY + areaHeight * fixedOffset / (fixedOffset + cellHeight * frameTable[index][1][0]);
		int rowHeight = (areaHeight - areaHeight * fixedOffset / (fixedOffset + cellHeight * frameTable[index][1][0])) / frameTable[index][1][0];
		int padX = (slotWidth - cellWidth) / 2;
		int padY = (rowHeight - cellHeight) / 2;

		for (short row = 0; row < frameTable[index][1][0]; row++) {
			// The running start adds row * rowHeight, so row 0 sits at the band's end and row 1
			// one rowHeight below it.
			rowStart += row * rowHeight;
			for (short col = 0; col < frameTable[index][1][1]; col++) {
				cells[row][col][0] = areaX + col * slotWidth + padX;
				cells[row][col][1] = rowStart + padY;
				cells[row][col][2] = cellWidth;
				cells[row][col][3] = cellHeight;
			}
		}

		return cells;
	}

	public static final int[] getBounds(int index) {
		return computeBounds(index, true);
	}

	/**
	 * With useFixedSize it returns the override box, for indices 4 and 5 only, centered on X and
	 * centered in the top band buildCells leaves, using the same proportion. Without it, gridRows
	 * stays 0, so the plain cell is centered in the whole area.
	 */
	public static final int[] computeBounds(int index, boolean useFixedSize) {
		if (useFixedSize) {
			if (null == overrideTable[index])
				return null;
		} else if (null == frameTable[index])
			return null;
		int[] bounds = new int[4];
		int cellWidth = 0;
		int cellHeight = 0;
		int gridRows = 0;
		int gridCellHeight = 0;

		if (!useFixedSize) {
			cellWidth = frameTable[index][0][0];
			cellHeight = frameTable[index][0][1];
		} else {
			cellWidth = overrideTable[index][0];
			cellHeight = overrideTable[index][1];
		}

		if (frameTable[index] != null && useFixedSize) {
			gridCellHeight = frameTable[index][0][1];
			gridRows = frameTable[index][1][0];
		}

		bounds[0] = areaX + (areaWidth - cellWidth) / 2;
		bounds[1] = areaY + (areaHeight * cellHeight / (cellHeight + gridCellHeight * gridRows) - cellHeight) / 2;
		bounds[2] = cellWidth;
		bounds[3] = cellHeight;
		return bounds;
	}

	/**
	 * Values are stored as short, so anything outside -32768..32767 wraps.
	 */
	public static final void setArea(int x, int y, int width, int height) {
		areaX = (short) x;
		areaY = (short) y;
		areaWidth = (short) width;
		areaHeight = (short) height;
	}
}
