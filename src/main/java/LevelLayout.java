/**
 * Keeps static layout tables, indexed by level number, and turns them into pixel rectangles inside
 * an area given through setArea. Each level has a fixed cell size and a rows-by-columns grid.
 * buildCells divides the area into equal slots and centres a cell in each one. It can first
 * reserve a top strip for a bonus rectangle, and buildBounds returns that strip's rectangle or a
 * centred cell-sized one. Level 6 has no layout, so it reports 0 rows and columns and gives null
 * rectangles.
 */
final class LevelLayout {
    private static final int[][][] levels;
    private static final int[][] sizes;
    private static final int[][] bonuses;
    /**
     * Each pair is {width, height}, and the level and bonus tables reference these arrays
     * directly.
     */
    private static final int[][] baseStats = new int[][] {
        {166, 73}, {80, 71}, {50, 152},
        {167, 71}, {152, 67}, {88, 59},
        {91, 93}, {80, 71}, {80, 101},
        {160, 90}, {80, 50}
    };
    public static short areaHeight;
    public static short areaWidth;
    public static short originX;
    public static short originY;
    static {
        // Each entry is {rows, columns}.
        sizes = new int[][] {{2, 1}, {2, 2}, {1, 2}, {1, 3}};
        // Only levels 4, 5 and 10 have a bonus strip, sized by the referenced {width, height}
        // pair.
        bonuses = new int[][] {
            null, null, null, null,
            baseStats[3], baseStats[4], null,
            null, null, null, baseStats[9]
        };
        levels = new int[][][] {
            {baseStats[0], sizes[0]},
            {baseStats[6], sizes[1]},
            {baseStats[2], sizes[2]},
            {baseStats[2], sizes[3]},
            {baseStats[1], sizes[2]},
            {baseStats[5], sizes[1]},
            null,
            {baseStats[1], sizes[2]},
            {baseStats[7], sizes[1]},
            {baseStats[8], sizes[2]},
            {baseStats[10], sizes[2]}
        };
        originX = 0; originY = 0;
        areaWidth = 0; areaHeight = 0;
    }
    public static final int getRows(int i) {
        if (null == levels[i]) return 0;
        return levels[i][1][0];
    }
    public static final int getCols(int i) {
        if (null == levels[i]) return 0;
        return levels[i][1][1];
    }
    public static final int[][][] getCells(int i) {
        return buildCells(i, true);
    }
    public static final int[][][] buildCells(int i, boolean incl) {
        if (null == levels[i]) return null;
        int[][][] cs = new int[levels[i][1][0]][levels[i][1][1]][4];
        int needed = 0;
        // When incl is false or the level has no bonus, needed stays 0 and the whole area goes to
        // the grid.
        if (null != bonuses[i] && incl) needed = bonuses[i][1];
        int cellW = levels[i][0][0];
        int cellH = levels[i][0][1];
        int slotW = areaWidth / levels[i][1][1];
        // The strip height is needed * areaHeight / (needed + cellH * rows). For example, level 4
        // in a 240 by 320 area has strip height 67*320/138 = 155 and slotH 165. Its slotW is 120,
        // which puts cells at x 20 and 140 and y 155 + 47 = 202.
        int slotH = (areaHeight - (needed * areaHeight / (needed + cellH * levels[i][1][0]))) / levels[i][1][0];
        // the bonus strip takes the top share of the area
        int startY = originY + needed * areaHeight / (needed + cellH * levels[i][1][0]);
        int offsetX = (slotW - cellW) / 2;
        int offsetY = (slotH - cellH) / 2;
        for (short row = 0; row < levels[i][1][0]; row++) {
            startY += row * slotH;
            for (short col = 0; col < levels[i][1][1]; col++) {
                cs[row][col][0] = originX + col * slotW + offsetX;
                cs[row][col][1] = startY + offsetY;
                cs[row][col][2] = cellW;
                cs[row][col][3] = cellH;
            }
        }
        return cs;
    }
    public static final int[] getBounds(int i) {
        return buildBounds(i, true);
    }
    public static final int[] buildBounds(int i, boolean b) {
        // Returns null if bonus bounds are asked for and the level has none, or if the level has
        // no layout at all.
        if (b && null == bonuses[i] || null == levels[i]) return null;
        int[] rect = new int[4];
        int w; int h;
        if (!b) {
            w = levels[i][0][0];
            h = levels[i][0][1];
        } else {
            w = bonuses[i][0];
            h = bonuses[i][1];
        }
        int cellH = 0; int rows = 0;
        if (null != levels[i] && b) {
            cellH = levels[i][0][1];
            rows = levels[i][1][0];
        }
        rect[0] = originX + (areaWidth - w) / 2;
        // With b set, the rectangle is centred vertically inside the strip that buildCells
        // reserves. In the level 4 example that gives x and y both 44. Without b, cellH and rows
        // stay 0, so the share is the whole areaHeight.
        rect[1] = originY + (h * areaHeight / (h + cellH * rows) - h) / 2;
        rect[2] = w;
        rect[3] = h;
        return rect;
    }
    /**
     * The area starts at zero, so rectangles only take real positions after this is called.
     */
    public static final void setArea(int x, int y, int w, int h) {
        originX = (short) x;
        originY = (short) y;
        areaWidth = (short) w;
        areaHeight = (short) h;
    }
}
