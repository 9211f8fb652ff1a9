/*
 * Builds a puzzle round on a PuzzleScreen from the resource tree loaded from /missing_piece.eld.
 * Each level node supplies a list of ids, a cell count and a group value. The first id then picks
 * the sprite animation, the piece positions, the piece info and, for ids up to 17, a slot mask.
 * consumeEvent must run first, because onEvent, adjust, getPieceInfo and loadPieceTables read the
 * tree it loads. adjust preloads the animations of a level's ids in two passes through
 * GameCanvas.animations. onEvent then places one base tile over the layout bounds and one layer
 * tile per cell.
 */
import javax.microedition.lcdui.Image;

final class Board extends Mapper {

    private RandomUtil shuffler = new RandomUtil();
    public static int MODE_NORMAL = 0;
    public static int MODE_HIGHLIGHT = 1;

    /**
     * Layout kind passed to LevelLayout and setLevelIndex: onEvent sets 4 for a count of 2 and 5
     * for a count of 4, and any other count leaves the previous value.
     */
    public int kind;
    public Animation sprites;
    public Animation overlay;
    /**
     * How many of the shuffled ids adjust preloads while limited; adjust clamps it to the number
     * of ids.
     */
    int limit;
    /**
     * Set by adjust when it gets a positive second argument, and cleared only by consumeEvent;
     * while set, onEvent keeps the id order adjust produced.
     */
    boolean limited;

    int[] stats;
    Image[] images;
    boolean solved;
    int group;

    /**
     * Root block of the resource file read in consumeEvent.
     */
    private ResourceNode data;

    /**
     * Index of the randomly chosen cell; it also picks the piece the base tile shows and the slot
     * the mask leaves out.
     */
    public int selected;
    public int count;

    public int[] ids;

    public int[] bounds;
    /**
     * Each layout cell as {x, y, width, height}, flattened row by row and indexed like the layer
     * tiles.
     */
    public int[][] rects;

    public final void onEvent(int level, PuzzleScreen scr) {
        // Each level node under the -48 entry gives the id list (-50), the cell count (-49) and
        // the group (entry 1 of -51).
        ResourceNode data = this.data.getRef(-48);

        // Skipped while limited, so the ids whose sprites adjust preloaded keep the same order.
        if (!limited) {
            ids = data.getRef(level).getRef(-50).values;
            ids = shuffler.shuffle(ids);
        }
        count = data.getRef(level).getValue(-49);
        group = data.getRef(level).getRef(-51).getValue(1);
        // Only the first id drives the round; normal mode leaves its animation in sprites, which
        // every tile below draws from.
        loadSprite(ids[0], MODE_NORMAL);

        // correct / missing
        boolean corMis;

        // Only ids up to 17 have entries in getSlotMask's table, so larger ids get no mask.
        if (ids[0] > 17) {
            corMis = false;
        } else {
            corMis = true;
        }

        if (0 == group) {
            solved = true;
        } else {
            solved = false;
        }

        // Only counts 2 and 4 are mapped to a kind; LevelLayout must return no more cells than
        // count for the copy loop below.
        if (2 == count) {
            kind = 4;
        }

        if (4 == count) {
            kind = 5;
        }

        // selected image;
        if (4 == kind) {
            // Kind 4 picks one of two cells and kind 5 one of four; with any other kind, selected
            // keeps its old value.
            selected = shuffler.randomInRange(0, 1);
        }

        if (5 == kind) {
            selected = shuffler.randomInRange(0, 3);
        }

        // Only selected feeds the offset: for example, selected 2 gives {0, 1}, which becomes the
        // screen's start cell.
        int[] cord = getCellOffset(selected, count);
        scr.setStartCellRC(cord[0], cord[1]);

        overlay = GameCanvas.animations.createCursor(113);

        scr.setTip(overlay, 0, 4);
        scr.clearLayerCounts();
        scr.setLevelIndex(kind);

        // The first count entries of a shuffled permutation of 0 to 7 are count distinct piece
        // numbers, so count must not exceed 8; for example, {5, 2, 7, ...} with count 2 gives
        // cases {5, 2}.
        int[] base8 = shuffler.shuffle(new int[] { 0, 1, 2, 3, 4, 5, 6, 7 });
        int[] cases = new int[count];

        // poseX,poseY;
        int[] poseX = new int[count];
        int[] poseY = new int[count];

        // generating array for case
        for (int ii = 0; ii < count; ii++) {
            cases[ii] = base8[ii];
        }

        loadPieceTables(ids[0], cases, poseX, poseY);
        stats = getPieceInfo(ids[0]);

        int[] mask = null;

        if (corMis) {
            mask = getSlotMask(ids[0], cases[selected]);
        }

        /**
         * Cell centres.
         */
        int ptr = 0;
        int[] baseRef = new int[count];
        int[] tempRef = new int[count];
        int[][][] recObj = LevelLayout.getCells(kind);

        /**
         * Copying the cell rectangles of this layout.
         */
        rects = new int[count][4];

        // ptr is the flat cell index across rows, so a layout with more cells than count would
        // overrun baseRef, tempRef and rects.
        for (int row = 0; row < recObj.length; row++) {
            for (int col = 0; col < recObj[row].length; col++) {
                int rect[] = new int[4];

                rect[0] = recObj[row][col][0];
                rect[1] = recObj[row][col][1];
                rect[2] = recObj[row][col][2];
                rect[3] = recObj[row][col][3];

                // Centres use integer halving: a cell {10, 20, 31, 40} centres at (25, 40).
                baseRef[ptr] = rect[0] + rect[2] / 2;
                tempRef[ptr] = rect[1] + rect[3] / 2;
                rects[ptr][0] = rect[0];
                rects[ptr][1] = rect[1];
                rects[ptr][2] = rect[2];
                rects[ptr][3] = rect[3];

                ptr++;
            }
        }

        int[] sc = LevelLayout.getBounds(kind);
        bounds = sc;
        // The base tile shows the selected cell's piece, centred on the layout bounds, with flag
        // false and index 0.
        scr.addBaseTile(new SpriteFrame(this, sprites, cases[selected],
                                        corMis,sc[0] + sc[2] / 2, sc[1] + sc[3] / 2, poseX, poseY, false,
                                        0, mask));


        // Cell i shows cases[i] at its own centre, so the cell at selected shows the same piece as
        // the base tile.
        for (int i = 0; i < count; i++) {
            SpriteFrame t = new SpriteFrame(this, sprites, cases[i], corMis,
                                       baseRef[i], tempRef[i],
                                       poseX, poseY, true, i, mask);

            scr.addLayerTile(t, i);
        }
    }

    /**
     * Maps an id through a fixed table to one of 18 root entries and returns that node's values 1
     * to 3. Each entry is used once by an id from 0 to 17 and once by an id from 18 to 35; for
     * example, 7 and 18 both read -42. Any other id keeps index 0.
     */
    public final int[] getPieceInfo(int level) {
        int generated[] = new int[3];
        int index = 0;

        switch (level) {
            case 0:
                index = -13;
                break;
            case 1:
                index = -16;
                break;
            case 2:
                index = -52;
                break;
            case 3:
                index = -41;
                break;
            case 4:
                index = -30;
                break;
            case 5:
                index = -55;
                break;
            case 6:
                index = -6;
                break;
            case 7:
                index = -42;
                break;
            case 8:
                index = -76;
                break;
            case 9:
                index = -9;
                break;
            case 10:
                index = -47;
                break;
            case 11:
                index = -28;
                break;
            case 12:
                index = -61;
                break;
            case 13:
                index = -22;
                break;
            case 14:
                index = -68;
                break;
            case 15:
                index = -19;
                break;
            case 16:
                index = -56;
                break;
            case 17:
                index = -43;
                break;
            case 18:
                index = -42;
                break;
            case 19:
                index = -6;
                break;
            case 20:
                index = -43;
                break;
            case 21:
                index = -28;
                break;
            case 22:
                index = -30;
                break;
            case 23:
                index = -76;
                break;
            case 24:
                index = -22;
                break;
            case 25:
                index = -47;
                break;
            case 26:
                index = -55;
                break;
            case 27:
                index = -16;
                break;
            case 28:
                index = -41;
                break;
            case 29:
                index = -52;
                break;
            case 30:
                index = -68;
                break;
            case 31:
                index = -9;
                break;
            case 32:
                index = -19;
                break;
            case 33:
                index = -61;
                break;
            case 34:
                index = -13;
                break;
            case 35:
                index = -56;
                break;
        }


        ResourceNode data = this.data.getRef(index);

        generated[0] = data.getValue(1);
        generated[1] = data.getValue(2);
        generated[2] = data.getValue(3);

        return generated;
    }

    /**
     * Returns the column and row of cell cosX in a 2x2 grid.
     */
    public final int[] getCellOffset(int cosX, int cosY) {
        int[][] tmp = {
                          { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }
                      };
        int[] off = {
                        0, 0
                    };

        off[0] = tmp[cosX][0];
        off[1] = tmp[cosX][1];

        return off;
    }

    /**
     * Lists the slots in the given slot's group, excluding the slot itself, and ends the list with
     * 0x10. A slotList value of 4 splits the slots into groups 0–3 and 4–7, while a value of 8
     * uses 0–7 as one group. Examples: with 4, slot 2 gives {0, 1, 3, 0x10} and slot 5 gives {4,
     * 6, 7, 0x10}.
     */
    public final int[] getSlotMask(int level, int slot) {
        // One entry per id from 0 to 17, which matches onEvent calling this only for those ids.
        int[] slotList = { 4, 4, 8, 4, 8, 4, 4, 8, 4, 4, 8, 8, 8, 4, 4, 4, 4, 4 };
        int slots = slotList[level];
        int slotKey[] = new int[8];
        int start = 0, end = 0, i = 0;

        for (i = 0; i < 8; i++) {
            slotKey[i] = 0;
        }

        if (4 == slots) {
            if (slot < 4) {
                start = 0;
                end = 3;
            } else {
                start = 4;
                end = 7;
            }
        }

        if (8 == slots) {
            start = 0;
            end = 7;
        }


        for (i = start; i <= end; i++) {
            slotKey[i] = 1;
        }

        // Because slot always lies in start..end, exactly slots - 1 indices survive, which leaves
        // the last place of ro for 0x10.
        slotKey[slot] = 0;

        int[] ro = new int[slots];
        int tt = 0;

        for (i = start; i <= end; i++) {
            if (slotKey[i] > 0) {
                ro[tt] = i;
                tt++;
            }
        }
        ro[slots - 1] = 0x10;

        return ro;
    }


    public final void loadPieceTables(int level, int[] poses,
                                      int[] poseX, int[] poseY) {
        // The default equals id 0's entry, so ids above 17 read id 0's table.
        int data = -63;

        switch (level) {
            case 0:
                data = -63;
                break;
            case 1:
                data = -2;
                break;
            case 2:
                data = -25;
                break;
            case 3:
                data = -7;
                break;
            case 4:
                data = -4;
                break;
            case 5:
                data = -12;
                break;
            case 6:
                data = -62;
                break;
            case 7:
                data = -11;
                break;
            case 8:
                data = -32;
                break;
            case 9:
                data = -73;
                break;
            case 10:
                data = -40;
                break;
            case 11:
                data = -64;
                break;
            case 12:
                data = -53;
                break;
            case 13:
                data = -1;
                break;
            case 14:
                data = -77;
                break;
            case 15:
                data = -3;
                break;
            case 16:
                data = -45;
                break;
            case 17:
                data = -35;
                break;
        }

        ResourceNode nd = this.data.getRef(data);

        // Piece p is read from positive entry p + 1, since positive indices are 1-based; its
        // values 2 and 3 become poseX and poseY.
        for (int i = 0; i < count; i++) {
            poseX[i] = nd.getRef(poses[i] + 1).getValue(2);
            poseY[i] = nd.getRef(poses[i] + 1).getValue(3);
        }
    }

    public final boolean consumeEvent(PuzzleScreen screen) {

        // acquire;
        try {
            // A failed load is only printed, and data keeps its previous value.
            this.data = new ResourceFile("/missing_piece.eld").getRootBlock();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        images = new Image[4];

        // After this, limited is false and limit is 2 until adjust is called again with a positive
        // count.
        limited = false;
        limit = 2;

        return true;
    }

    public final void loadSprite(int index, int mode) {
        // Ids 0 to 35 map to animation id + 42, so 0 gives 42 and 35 gives 77; other ids leave n
        // at 0.
        int n = 0;

        switch (index) {
            case 0:
                n = 42;
                break;
            case 1:
                n = 43;
                break;
            case 2:
                n = 44;
                break;
            case 3:
                n = 45;
                break;
            case 4:
                n = 46;
                break;
            case 5:
                n = 47;
                break;
            case 6:
                n = 48;
                break;
            case 7:
                n = 49;
                break;
            case 8:
                n = 50;
                break;
            case 9:
                n = 51;
                break;
            case 10:
                n = 52;
                break;
            case 11:
                n = 53;
                break;
            case 12:
                n = 54;
                break;
            case 13:
                n = 55;
                break;
            case 14:
                n = 56;
                break;
            case 15:
                n = 57;
                break;
            case 16:
                n = 58;
                break;
            case 17:
                n = 59;
                break;
            case 18:
                n = 60;
                break;
            case 19:
                n = 61;
                break;
            case 20:
                n = 62;
                break;
            case 21:
                n = 63;
                break;
            case 22:
                n = 64;
                break;
            case 23:
                n = 65;
                break;
            case 24:
                n = 66;
                break;
            case 25:
                n = 67;
                break;
            case 26:
                n = 68;
                break;
            case 27:
                n = 69;
                break;
            case 28:
                n = 70;
                break;
            case 29:
                n = 71;
                break;
            case 30:
                n = 72;
                break;
            case 31:
                n = 73;
                break;
            case 32:
                n = 74;
                break;
            case 33:
                n = 75;
                break;
            case 34:
                n = 76;
                break;
            case 35:
                n = 77;
                break;
        }
        // Highlight mode only selects the group for the next loadPending and leaves sprites alone.
        if (MODE_HIGHLIGHT == mode) {
            GameCanvas.animations.selectGroup(n);
            return;
        }
        sprites = GameCanvas.animations.createCursor(n);
    }

    public final void adjust(int level, int level2) {
        int i;

        // A zero or negative level2 keeps whatever limit and limited already hold.
        if (level2 > 0) {
            limited = true;
            limit = level2;
        }

        ResourceNode data = this.data.getRef(-48);

        ids = data.getRef(level).getRef(-50).values;
        count = data.getRef(level).getValue(-49);
        group = data.getRef(level).getRef(-51).getValue(1);
        ids = shuffler.shuffle(ids);

        if (limited) {
            if (limit > ids.length) {
                limit = ids.length;
            }

            for (i = 0; i < limit; i++) {
                loadSprite(ids[i], MODE_HIGHLIGHT);
            }
        } else {
            for (i = 0; i < ids.length; i++) {
                loadSprite(ids[i], MODE_HIGHLIGHT);
            }
        }

        // Animation 113 goes through the same selectGroup, loadPending and createCursor cycle so it
        // is reloaded after loadPending.
        GameCanvas.animations.selectGroup(113);
        GameCanvas.animations.loadPending();

        // Second pass after loadPending: each animation is created, and sprites ends up holding
        // the last one.
        if (limited) {
            if (limit > ids.length) {
                limit = ids.length;
            }

            for (i = 0; i < limit; i++) {
                loadSprite(ids[i], MODE_NORMAL);
            }
        } else {
            for (i = 0; i < ids.length; i++) {
                loadSprite(ids[i], MODE_NORMAL);
            }
        }

        GameCanvas.animations.createCursor(113);
    }

    public final void onReset() {
        // images is allocated in consumeEvent, which must have run before this.
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[3] = null;
    }
}
