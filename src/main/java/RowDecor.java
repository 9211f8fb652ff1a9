/*
 * Draws a decoration from pairs of cells in one of three layouts chosen by the inherited layer.
 * Layer 0 is two rows, layer 1 is two columns, and layer 2 is a diagonal staircase that can be
 * mirrored. The constructor sets the cell spans and pixel size from frame sizes. update moves the
 * decor randomly within that area, and draw lays out frames chosen from cells plus a
 * sourceAnimation overlay frame for each layer.
 */
import javax.microedition.lcdui.Graphics;

final class RowDecor extends SpriteGroup {
    public static final short[] maxSizes = {5, 3, 3};
    public static final short[] minSizes = {2, 2, 2};
    /**
     * The cell count passed up is 2 * size, and drawing treats the cells as two halves.
     */
    public RowDecor(Animation sheetAnim, Animation gapAnim, int kind, int mainSet, int[] specialSets, int mainLimit, int[] specialLimits, int size, RandomUtil r, int cellWidth, int cellHeight) {
        super(sheetAnim, gapAnim, kind, mainSet, specialSets, mainLimit, specialLimits, 2 * size, r, cellWidth, cellHeight);
        // Layer 0 spans size columns by 2 rows, layer 1 spans 2 columns by size rows, and layer 2
        // spans size rows by 2 or 3 columns.
        if (0 == layer) {
            rowSpan = 2;
            columnSpan = (short) size;
        } else if (1 == layer) {
            columnSpan = 2;
            rowSpan = (short) size;
        } else if (2 == layer) {
            if (size > 2) {
                columnSpan = 3;
            } else {
                columnSpan = 2;
            }
            rowSpan = (short) size;
        }
        if (0 == layer) {
            // Layer 0 is two frame-1 rows tall and half the cell count wide in frame-1 widths, so
            // size 4 with 16-pixel frames is 64 wide.
            height = (short) (2 * source.getHeight(1));
            width = (short) (cells.length * source.getWidth(1) / 2);
        } else if (1 == layer) {
            width = (short) (2 * source.getWidth(1));
            height = (short) (cells.length * source.getHeight(1) / 2);
        } else if (2 == layer) {
            // Each extra pair steps 3/5 of a frame along the diagonal. For example, 20-pixel
            // frames and size 3 give a width of 20 + 24 + 4 + 10 = 58.
            width = (short) (source.getWidth(2) + (cells.length / 2 - 1) * source.getWidth(2) * 3 / 5 + source.getWidth(2) / 5 + source.getWidth(2) / 2);
            height = (short) (source.getHeight(0) + (cells.length / 2 - 1) * source.getHeight(0) * 3 / 5 + source.getHeight(0) / 5 + source.getHeight(0) / 2);
        }
    }
    public final void draw(Graphics g) {
        if (0 == layer) {
            sourceAnimation.setFrame(2);
            for (int i = 0; i < cells.length; i++) {
                // Layers 0 and 1 draw frame 3 * cell + 1, while layer 2 draws frames 3 * cell + 2
                // and 3 * cell.
                int idx = 3 * cells[i] + 1;
                // With 6 cells, i = 4 gives k = 1, which is the second slot of the bottom row.
                int k = i % (cells.length / 2);
                int flip;
                int p;
                // The first half fills the top row and the second half fills the row below. k is
                // the position inside the half, and mirror picks the mirrored set of flip codes.
                if (i < cells.length / 2) {
                    p = 0;
                    if (0 == mirror)
                        flip = 2;
                    else
                        flip = 3;
                } else {
                    p = 1;
                    if (0 == mirror)
                        flip = 0;
                    else
                        flip = 1;
                }
                source.setFrame(idx);
                source.draw(g, x + source.getWidth(idx) / 2 + k * source.getWidth(idx), y + source.getHeight(idx) / 2 + p * source.getHeight(idx), flip);
                // The overlay is drawn once per column, at the seam one frame height down. For the
                // first half i equals k, so using i there matches the cell's column. Its flip is 1
                // unless the decor is mirrored.
                if (i < cells.length / 2) {
                    int alt = 0;
                    if (0 == mirror)
                        alt = 1;
                    sourceAnimation.draw(g, x + source.getWidth(idx) / 2 + i * source.getWidth(idx), y + source.getHeight(idx), alt);
                }
            }
        } else if (1 == layer) {
            sourceAnimation.setFrame(0);
            for (int i = 0; i < cells.length; i++) {
                int idx = 3 * cells[i] + 1;
                int k = i % (cells.length / 2);
                int p; int flip;
                // Here p picks the column and k the row, and the right column is drawn with flip
                // 1.
                if (i < cells.length / 2) {
                    p = 0;
                    flip = 0;
                } else {
                    p = 1;
                    flip = 1;
                }
                source.setFrame(idx);
                source.draw(g, x + source.getWidth(idx) / 2 + p * source.getWidth(idx), y + source.getHeight(idx) / 2 + k * source.getHeight(idx), flip);
                if (i < cells.length / 2)
                    sourceAnimation.draw(g, x + source.getWidth(idx), y + source.getHeight(idx) / 2 + k * source.getHeight(idx));
            }
        } else if (2 == layer) {
            sourceAnimation.setFrame(3);
            if (0 == mirror) {
                // Only the first half of cells is drawn here, each step moving 3/5 of a frame
                // right and down.
                for (int i = 0; i < cells.length / 2; i++) {
                    source.setFrame(3 * cells[i] + 2);
                    source.draw(g, x + source.getWidth(2) + i * source.getWidth(2) * 3 / 5 + source.getWidth(2) / 5, y + source.getHeight(0) / 2 + i * source.getHeight(0) * 3 / 5, 1);
                    source.setFrame(3 * cells[i]);
                    source.draw(g, x + source.getWidth(2) / 2 + i * source.getWidth(2) * 3 / 5, y + source.getHeight(0) + i * source.getHeight(0) * 3 / 5 + source.getHeight(0) / 5);
                    sourceAnimation.draw(g, x + source.getWidth(2) + i * source.getWidth(2) * 3 / 5, y + source.getHeight(0) + i * source.getHeight(0) * 3 / 5);
                }
            } else {
                // mirrored: drawn leftwards from the right edge
                int rx = x + cellWidth * columnSpan;
                for (int i = 0; i < cells.length / 2; i++) {
                    source.setFrame(3 * cells[i] + 2);
                    // Compared with the unmirrored branch, the flip codes swap: frame 3 * cell + 2
                    // gets no flip and the overlay gets flip 1.
                    source.draw(g, rx - source.getWidth(2) - i * source.getWidth(2) * 3 / 5 - source.getWidth(2) / 5, y + source.getHeight(0) / 2 + i * source.getHeight(0) * 3 / 5);
                    source.setFrame(3 * cells[i]);
                    source.draw(g, rx - source.getWidth(2) / 2 - i * source.getWidth(2) * 3 / 5, y + source.getHeight(0) + i * source.getHeight(0) * 3 / 5 + source.getHeight(0) / 5);
                    sourceAnimation.draw(g, rx - source.getWidth(2) - i * source.getWidth(2) * 3 / 5, y + source.getHeight(0) + i * source.getHeight(0) * 3 / 5, 1);
                }
            }
        }
    }
    /**
     * This shifts the decor randomly inside the free space of its columnSpan by rowSpan cell
     * area. The mirrored layer-2 layout is measured from the right edge, so its offset is
     * subtracted.
     */
    public final void update(RandomUtil r) {
        if (2 == layer && 1 == mirror) {
            // For example, cellWidth 24 with columnSpan 3 and width 58 leave 14 pixels of free
            // horizontal space to shift within.
            x -= r.randomInRange(0, cellWidth * columnSpan - width);
            y += r.randomInRange(0, cellHeight * rowSpan - height);
        } else {
            x += r.randomInRange(0, cellWidth * columnSpan - width);
            y += r.randomInRange(0, cellHeight * rowSpan - height);
        }
    }
}
