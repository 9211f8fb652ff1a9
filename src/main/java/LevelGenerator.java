/*
 * Builds a random puzzle board from a data tree that consumeEvent loads, so consumeEvent must run
 * before adjust and onEvent, which both read levelData. adjust calls the inherited
 * buildRandomMapping, reads the mapping field that follows, and creates the animation sheets for
 * each mapped kind. onEvent then walks the grid cells from LevelLayout and splits each cell into
 * one to three parts. It fills those parts with units from makeUnitGroup and pickUnit, rolls each
 * unit's value and sums the values per cell. The units are handed to the PuzzleScreen, and
 * pickStartCell marks a cell with the highest total as the start.
 */
import java.io.IOException;
import java.util.Random;

final class LevelGenerator extends Mapper {
    private ResourceNode levelData;
    private Animation tileSheet;
    private Animation bgSheet;
    private Animation shadowSheet;
    private Animation cursorSheet;
    private Random random;
    private Animation heroSheet;
    private Animation heroFrames;
    private Animation enemySheet;
    private Animation enemyFrames;
    private Animation trapSheet;
    private Animation bossSheet;
    /**
     * Scans the whole grid for the largest total and collects every cell that holds it, in
     * row-major order. For example, totals {{5,9},{9,2}} give max 9 with tied cells (0,1) and
     * (1,0). With one tied cell, that cell becomes the start at once.
     */
    private void pickStartCell(final int[][] totals, ValueRange[][][] units, PuzzleScreen screen) {
        // Seeding the maximum from cell (0,0) assumes the first row is not empty.
        int maxTotal = totals[0][0];
        for (int r = 0; r < totals.length; r++)
            for (int c = 0; c < totals[r].length; c++)
                if (totals[r][c] > maxTotal) maxTotal = totals[r][c];
        int tiedCount = 0;
        int[][] tied = new int[4][];
        for (int r = 0; r < totals.length; r++)
            for (int c = 0; c < totals[r].length; c++)
                if (maxTotal == totals[r][c]) {
                    tied[tiedCount] = new int[2];
                    tied[tiedCount][0] = r; tied[tiedCount][1] = c;
                    tiedCount++;
                }
        if (tiedCount > 1) {
            // break the tie by raising one unit; otherwise lower all but the last tied cell
            boolean moved = false;
            // Tied cells are tried in scan order, and within a cell its units are tried in array
            // order.
            for (int i = 0; i < tiedCount; i++) {
                for (int k = 0; k < units[tied[i][0]][tied[i][1]].length; k++)
                    if (true == units[tied[i][0]][tied[i][1]][k].stepUp()) {
                        moved = true;
                        screen.setStartCell(tied[i]);
                        break;
                    }
                if (moved == true) break;
            }
            if (false == moved) {
                // Each tied cell except the last gets stepDown on its first unit only.
                for (int i = 0; i < tiedCount - 1; i++)
                    units[tied[i][0]][tied[i][1]][0].stepDown();
                screen.setStartCell(tied[tiedCount - 1]);
                return;
            }
        } else {
            screen.setStartCell(tied[0]);
        }
    }
    /**
     * r is {x, y, width, height}. Two parts with axis 0 halve the height and stack the halves, and
     * any other axis halves the width and places them side by side. Three parts always split the
     * width into thirds, whatever the axis. For example, {0,0,90,60} with n 3 gives x 0, 30 and
     * 60, each 30 wide. Integer division drops remainders, so a width of 91 leaves one pixel
     * unused. Any other n returns null.
     */
    private int[][] splitRect(int[] r, int n, int axis) {
        if (1 == n) return new int[][] {r};
        if (2 == n) {
            if (0 == axis) {
                return new int[][] {
                    {r[0], r[1], r[2], r[3] / 2},
                    {r[0], r[1] + r[3] / 2, r[2], r[3] / 2}
                };
            } else {
                return new int[][] {
                    {r[0], r[1], r[2] / 2, r[3]},
                    {r[0] + r[2] / 2, r[1], r[2] / 2, r[3]}
                };
            }
        }
        if (3 == n) {
            return new int[][] {
                {r[0], r[1], r[2] / 3, r[3]},
                {r[0] + r[2] / 3, r[1], r[2] / 3, r[3]},
                {r[0] + 2 * r[2] / 3, r[1], r[2] / 3, r[3]}
            };
        }
        return null;
    }
    /**
     * Makes units only for the kinds stored under -12 (MultiPiece) and -13 (StackedSprite), and
     * returns null when neither kind is allowed. For size 1 it makes one unit, picked by coin flip
     * when both kinds are allowed. For size 2 with axis 1 it makes one or two units of a single
     * kind, and -12 wins when both are allowed. For size 3 it makes one unit only for -12 with
     * axis 0 or -13 with axis 1. Every other combination returns null, and the caller fills any
     * slots left over.
     */
    private ValueRange[] makeUnitGroup(int size, int axis, int[] allowed) {
        boolean hasRegular = containsValue(allowed, levelData.getValue(-12));
        boolean hasAdvanced = containsValue(allowed, levelData.getValue(-13));
        if (false == hasRegular && false == hasAdvanced) return null;
        if (1 == size) {
            ValueRange[] units = new ValueRange[1];
            if (true == hasRegular && true == hasAdvanced) {
                // Math.abs of nextInt modulo 2 is always 0 or 1, even for Integer.MIN_VALUE, whose
                // remainder is 0.
                if (0 == Math.abs(random.nextInt()) % 2)
                    units[0] = new MultiPiece(heroSheet, heroFrames, random);
                else
                    units[0] = new StackedSprite(bossSheet, random);
                return units;
            } else if (true == hasRegular) {
                units[0] = new MultiPiece(heroSheet, heroFrames, random);
                return units;
            } else if (true == hasAdvanced) {
                units[0] = new StackedSprite(bossSheet, random);
                return units;
            }
        } else if (2 == size) {
            if (true == hasRegular && 1 == axis) {
                // spread is 0 or 1, so the group holds one or two units. With one unit, the
                // caller's pickUnit fills the second slot of the pair.
                int spread = Math.abs(random.nextInt()) % 2;
                ValueRange[] units = new ValueRange[spread + 1];
                for (int i = 0; i < units.length; i++)
                    units[i] = new MultiPiece(heroSheet, heroFrames, random);
                return units;
            } else if (true == hasAdvanced && 1 == axis) {
                int spread = Math.abs(random.nextInt()) % 2;
                ValueRange[] units = new ValueRange[spread + 1];
                for (int i = 0; i < units.length; i++)
                    units[i] = new StackedSprite(bossSheet, random);
                return units;
            }
        } else if (3 == size) {
            if (true == hasRegular && 0 == axis) {
                ValueRange[] units = new ValueRange[1];
                units[0] = new MultiPiece(heroSheet, heroFrames, random);
                return units;
            } else if (true == hasAdvanced && 1 == axis) {
                ValueRange[] units = new ValueRange[1];
                units[0] = new StackedSprite(bossSheet, random);
                return units;
            }
        }
        return null;
    }
    /**
     * Reads entry id under node -6. The map index comes from -8, which is 1-based and so reduced
     * by one. The unit count bounds come from values 1 and 2 of -10, and the roll range comes from
     * values 1 and 2 of -9.
     */
    public final void onEvent(int id, PuzzleScreen screen) {
        screen.setTip(cursorSheet, 0, 3);
        ResourceNode detail = levelData.getRef(-6);
        int[] range = new int[2];
        // allowed is the same array as mapping, so only the kinds chosen in adjust can appear.
        int[] allowed = mapping;
        int mapIndex = detail.getRef(id).getValue(-8) - 1;
        int minUnits = detail.getRef(id).getRef(-10).getValue(1);
        int maxUnits = detail.getRef(id).getRef(-10).getValue(2);
        range[0] = detail.getRef(id).getRef(-9).getValue(1);
        range[1] = detail.getRef(id).getRef(-9).getValue(2);
        int[][][] groups = LevelLayout.getCells(mapIndex);
        screen.clearLayerCounts();
        screen.setLevelIndex(mapIndex);
        // totals and units mirror the row and column shape of groups, so pickStartCell can index
        // all three the same way.
        int[][] totals = new int[groups.length][];
        ValueRange[][][] units = new ValueRange[groups.length][][];
        boolean mixed = false;
        // mixed becomes true once any allowed kind lies outside -5, 0, -4, -12 and -13.
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i] != levelData.getValue(-5) && allowed[i] != levelData.getValue(0) &&
                allowed[i] != levelData.getValue(-4) && allowed[i] != levelData.getValue(-12) &&
                allowed[i] != levelData.getValue(-13)) {
                mixed = true;
                break;
            }
        }
        for (int r = 0; r < groups.length; r++) {
            totals[r] = new int[groups[r].length];
            units[r] = new ValueRange[groups[r].length][];
            for (int c = 0; c < groups[r].length; c++) {
                // Picks a count uniformly from minUnits to maxUnits, so min 1 and max 3 give a
                // value modulo 3, plus 1, which is 1 to 3.
                int size = Math.abs(random.nextInt()) % (maxUnits - minUnits + 1) + minUnits;
                boolean hasRegular = containsValue(allowed, levelData.getValue(-12));
                boolean hasAdvanced = containsValue(allowed, levelData.getValue(-13));
                // Whenever either special kind is allowed, a cell holds at most two units.
                if (size >= 3 && (hasRegular || hasAdvanced)) size = 2;
                units[r][c] = new ValueRange[size];
                int axis = Math.abs(random.nextInt()) % 2;
                // When every allowed kind is one of the five listed above, parts are always side
                // by side.
                if (false == mixed) axis = 1;
                int[][] parts = splitRect(groups[r][c], size, axis);
                ValueRange[] group = null;
                // makeUnitGroup is consulted only for a single unit or a side-by-side pair. Its
                // units take the first slots and pickUnit fills the rest, so a null group means
                // every slot comes from pickUnit.
                if (1 == size || (1 == axis && 2 == size))
                    group = makeUnitGroup(size, axis, allowed);
                int used = 0;
                if (group != null) used = group.length;
                for (int k = 0; k < used; k++) units[r][c][k] = group[k];
                for (int k = used; k < size; k++) units[r][c][k] = pickUnit(allowed, axis);
                // Each unit is rolled within range before it is summed, so the cell total that
                // pickStartCell compares is the sum of the rolled values.
                for (int k = 0; k < size; k++) {
                    units[r][c][k].rollWithin(random, range);
                    totals[r][c] += units[r][c][k].value();
                }
                // splitRect returns exactly size parts for sizes 1 to 3, so parts[i] lines up with
                // units[r][c][i].
                placeUnits(parts, units[r][c]);
                screen.addBaseTiles(units[r][c]);
                // The layer index numbers cells in row-major order, so row 1, column 0 of a
                // 2-column grid is 2.
                screen.addLayerTiles(units[r][c], r * groups[r].length + c);
            }
        }
        pickStartCell(totals, units, screen);
    }
    /**
     * Places each unit at a random offset inside its part, keeping at least one pixel from the
     * part's left and top edges. For example, a part at x 10 that is 30 wide, holding a unit 20
     * wide, gives room 10, an offset of 1 to 9 and x from 11 to 19. The room and margin must each
     * be at least 2, otherwise the modulus is zero.
     */
    private void placeUnits(int[][] parts, ValueRange[] units) {
        for (int i = 0; i < parts.length; i++) {
            int room = parts[i][2] - units[i].width;
            int margin = parts[i][3] - units[i].height;
            units[i].x = (short) (parts[i][0] + Math.abs(random.nextInt()) % (room - 1) + 1);
            units[i].y = (short) (parts[i][1] + Math.abs(random.nextInt()) % (margin - 1) + 1);
        }
    }
    /**
     * Builds a compact pool from the allowed kinds, leaving out the -12 and -13 kinds. With axis 0
     * it also leaves out the -5, 0 and -4 kinds. One pool entry is then chosen uniformly and
     * turned into a unit. The pool needs at least one entry, otherwise the modulus is zero.
     */
    private ValueRange pickUnit(int[] allowed, int axis) {
        int poolSize = 0;
        int[] pool = new int[allowed.length];
        for (int j = 0; j < allowed.length; j++) {
            if (levelData.getValue(-12) != allowed[j] &&
                levelData.getValue(-13) != allowed[j] &&
                (0 != axis || (levelData.getValue(-5) != allowed[j] &&
                levelData.getValue(0) != allowed[j] &&
                levelData.getValue(-4) != allowed[j])))
                pool[poolSize++] = allowed[j];
        }
        int idx = Math.abs(random.nextInt()) % poolSize;
        // Kinds are matched against the level data values in a fixed order. A kind that matches
        // none of them gives null.
        if (levelData.getValue(-2) == pool[idx]) {
            return new PairUnit(trapSheet);
        } else if (levelData.getValue(-3) == pool[idx]) {
            return new Tile(tileSheet);
        } else if (levelData.getValue(-1) == pool[idx]) {
            return new ValueRangeView(bossSheet);
        } else if (levelData.getValue(-5) == pool[idx]) {
            return new SpriteWithOverlay(heroSheet, heroFrames);
        } else if (levelData.getValue(0) == pool[idx]) {
            // The 0 and -4 kinds both make a FixedUnit, differing only in the sheet that adjust
            // created for them.
            return new FixedUnit(enemyFrames);
        } else if (levelData.getValue(-4) == pool[idx]) {
            return new FixedUnit(enemySheet);
        } else if (levelData.getValue(-11) == pool[idx]) {
            // The -11 kind picks one of its two sheets by coin flip.
            if (0 == Math.abs(random.nextInt()) % 2)
                return new ValueRangeView(shadowSheet);
            else
                return new ValueRangeView(bgSheet);
        }
        return null;
    }
    /**
     * Starts a fresh Random on each call and loads the root block of the resource file. On
     * IOException the trace is printed and levelData keeps its previous value. The method returns
     * true in every case.
     */
    public final boolean consumeEvent(PuzzleScreen screen) {
        random = new Random();
        try {
            levelData = new ResourceFile("/BigNumber.eld").getRootBlock();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Linear search over a, returning true on the first match and false for an empty array.
     */
    private boolean containsValue(int[] a, int v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v) return true;
        return false;
    }
    /**
     * Works in two passes over the first count mapped kinds, matching each one against the level's
     * allowed list. The first pass selects animation groups, always including group 35 for the
     * cursor. After loadPending, the second pass creates animations from the same group numbers.
     * Both chains list the kinds in the same order, so each kind gets the same group in both
     * passes.
     */
    public final void adjust(int lvl, int count) {
        ResourceNode detail = levelData.getRef(-6);
        int[] allowed = detail.getRef(lvl).getRef(-7).values;
        super.buildRandomMapping(allowed, count);
        GameCanvas.animations.selectGroup(35);
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < allowed.length; j++) {
                if (allowed[j] == mapping[i]) {
                    if (levelData.getValue(-2) == allowed[j])
                        GameCanvas.animations.selectGroup(0);
                    else if (levelData.getValue(-3) == allowed[j])
                        GameCanvas.animations.selectGroup(1);
                    else if (levelData.getValue(-1) == allowed[j])
                        GameCanvas.animations.selectGroup(2);
                    else if (levelData.getValue(-13) == allowed[j])
                        GameCanvas.animations.selectGroup(2);
                    else if (levelData.getValue(-5) == allowed[j]) {
                        GameCanvas.animations.selectGroup(32);
                        GameCanvas.animations.selectGroup(8);
                    } else if (levelData.getValue(0) == allowed[j]) {
                        GameCanvas.animations.selectGroup(7);
                    } else if (levelData.getValue(-4) == allowed[j]) {
                        GameCanvas.animations.selectGroup(6);
                    } else if (levelData.getValue(-12) == allowed[j]) {
                        // The -12 kind uses the same groups 32 and 8 as the -5 kind, so both fill
                        // heroSheet and heroFrames.
                        GameCanvas.animations.selectGroup(32);
                        GameCanvas.animations.selectGroup(8);
                    } else if (levelData.getValue(-11) == allowed[j]) {
                        GameCanvas.animations.selectGroup(4);
                        GameCanvas.animations.selectGroup(3);
                    }
                }
            }
        }
        GameCanvas.animations.loadPending();
        cursorSheet = GameCanvas.animations.createCursor(35);
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < allowed.length; j++) {
                if (allowed[j] == mapping[i]) {
                    if (levelData.getValue(-2) == allowed[j])
                        trapSheet = GameCanvas.animations.createCursor(0);
                    else if (levelData.getValue(-3) == allowed[j])
                        tileSheet = GameCanvas.animations.createCursor(1);
                    else if (levelData.getValue(-1) == allowed[j])
                        bossSheet = GameCanvas.animations.createCursor(2);
                    else if (levelData.getValue(-13) == allowed[j])
                        bossSheet = GameCanvas.animations.createCursor(2);
                    else if (levelData.getValue(-5) == allowed[j]) {
                        heroSheet = GameCanvas.animations.createCursor(32);
                        heroFrames = GameCanvas.animations.createCursor(8);
                    } else if (levelData.getValue(0) == allowed[j]) {
                        enemyFrames = GameCanvas.animations.createCursor(7);
                    } else if (levelData.getValue(-4) == allowed[j]) {
                        enemySheet = GameCanvas.animations.createCursor(6);
                    } else if (levelData.getValue(-12) == allowed[j]) {
                        // When several mapped kinds target one field, the kind that comes later in
                        // mapping decides the final object.
                        heroSheet = GameCanvas.animations.createCursor(32);
                        heroFrames = GameCanvas.animations.createCursor(8);
                    } else if (levelData.getValue(-11) == allowed[j]) {
                        shadowSheet = GameCanvas.animations.createCursor(4);
                        bgSheet = GameCanvas.animations.createCursor(3);
                    }
                }
            }
        }
    }
}
