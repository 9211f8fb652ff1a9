import javax.microedition.lcdui.Graphics;

final class RowDecor extends SpriteGroup {
    public static final short[] spans = {5, 3, 3};
    public static final short[] gaps = {2, 2, 2};
    /**
     * The count passed up is 2 * j, and drawing treats the cells as two halves.
     */
    public RowDecor(Animation sheetAnim, Animation gapAnim, int a, int b, int[] seq, int count, int[] counts, int j, RandomUtil r, int l, int fill) {
        super(sheetAnim, gapAnim, a, b, seq, count, counts, 2 * j, r, l, fill);
        // min is the extent in rows and max the extent in columns. Layer 0 spans j columns by 2
        // rows, layer 1 spans 2 columns by j rows, and layer 2 spans j rows by 2 or 3 columns.
        if (0 == layer) {
            min = 2;
            max = (short) j;
        } else if (1 == layer) {
            max = 2;
            min = (short) j;
        } else if (2 == layer) {
            if (j > 2) {
                max = 3;
            } else {
                max = 2;
            }
            min = (short) j;
        }
        if (0 == layer) {
            height = (short) (2 * sheet.getFrameWidth(1));
            width = (short) (cells.length * sheet.getFrameHeight(1) / 2);
        } else if (1 == layer) {
            width = (short) (2 * sheet.getFrameHeight(1));
            height = (short) (cells.length * sheet.getFrameWidth(1) / 2);
        } else if (2 == layer) {
            // Layer 2 is a diagonal staircase that steps 3/5 of a frame per pair. A frame height
            // of 20 with 6 cells gives 20 + 24 + 4 + 10 = 58.
            width = (short) (sheet.getFrameHeight(2) + (cells.length / 2 - 1) * sheet.getFrameHeight(2) * 3 / 5 + sheet.getFrameHeight(2) / 5 + sheet.getFrameHeight(2) / 2);
            height = (short) (sheet.getFrameWidth(0) + (cells.length / 2 - 1) * sheet.getFrameWidth(0) * 3 / 5 + sheet.getFrameWidth(0) / 5 + sheet.getFrameWidth(0) / 2);
        }
    }
    /**
     * Frame 3 * cell value + n picks from a triple per value: +1 for layers 0 and 1, +0 and +2 for
     * layer 2.
     */
    public final void draw(Graphics g) {
        if (0 == layer) {
            gap.setFrame(2);
            for (int i = 0; i < cells.length; i++) {
                int dx = 0; int dy = 0;
                int idx = 3 * cells[i] + 1;
                int k = i % (cells.length / 2);
                int flip;
                int p;
                // The first half fills the top row and the second half fills the row below. k is
                // the position inside the half, and filler picks the mirrored set of flip codes.
                if (i < cells.length / 2) {
                    p = 0;
                    if (0 == filler)
                        flip = 2;
                    else
                        flip = 3;
                } else {
                    p = 1;
                    if (0 == filler)
                        flip = 0;
                    else
                        flip = 1;
                }
                sheet.setFrame(idx);
                sheet.paintFlipped(g, x + sheet.getFrameHeight(idx) / 2 + k * sheet.getFrameHeight(idx), y + sheet.getFrameWidth(idx) / 2 + p * sheet.getFrameWidth(idx), flip);
                if (i < cells.length / 2) {
                    int alt = 0;
                    if (0 == filler)
                        alt = 1;
                    // In the first half i equals k, so the gap sits under the same column. Gaps
                    // are drawn once per pair.
                    gap.paintFlipped(g, x + sheet.getFrameHeight(idx) / 2 + i * sheet.getFrameHeight(idx), y + sheet.getFrameWidth(idx), alt);
                }
            }
        } else if (1 == layer) {
            gap.setFrame(0);
            for (int i = 0; i < cells.length; i++) {
                int dx = 0; int dy = 0;
                int idx = 3 * cells[i] + 1;
                int k = i % (cells.length / 2);
                int p; int flip;
                if (i < cells.length / 2) {
                    p = 0;
                    flip = 0;
                } else {
                    p = 1;
                    flip = 1;
                }
                sheet.setFrame(idx);
                sheet.paintFlipped(g, x + sheet.getFrameHeight(idx) / 2 + p * sheet.getFrameHeight(idx), y + sheet.getFrameWidth(idx) / 2 + k * sheet.getFrameWidth(idx), flip);
                if (i < cells.length / 2)
                    gap.paint(g, x + sheet.getFrameHeight(idx), y + sheet.getFrameWidth(idx) / 2 + k * sheet.getFrameWidth(idx));
            }
        } else if (2 == layer) {
            gap.setFrame(3);
            if (0 == filler) {
                for (int i = 0; i < cells.length / 2; i++) {
                    sheet.setFrame(3 * cells[i] + 2);
                    sheet.paintFlipped(g, x + sheet.getFrameHeight(2) + i * sheet.getFrameHeight(2) * 3 / 5 + sheet.getFrameHeight(2) / 5, y + sheet.getFrameWidth(0) / 2 + i * sheet.getFrameWidth(0) * 3 / 5, 1);
                    sheet.setFrame(3 * cells[i]);
                    sheet.paint(g, x + sheet.getFrameHeight(2) / 2 + i * sheet.getFrameHeight(2) * 3 / 5, y + sheet.getFrameWidth(0) + i * sheet.getFrameWidth(0) * 3 / 5 + sheet.getFrameWidth(0) / 5);
                    gap.paint(g, x + sheet.getFrameHeight(2) + i * sheet.getFrameHeight(2) * 3 / 5, y + sheet.getFrameWidth(0) + i * sheet.getFrameWidth(0) * 3 / 5);
                }
            } else {
                // mirrored: drawn leftwards from the right edge
                int rx = x + cellWidth * max;
                for (int i = 0; i < cells.length / 2; i++) {
                    sheet.setFrame(3 * cells[i] + 2);
                    sheet.paint(g, rx - sheet.getFrameHeight(2) - i * sheet.getFrameHeight(2) * 3 / 5 - sheet.getFrameHeight(2) / 5, y + sheet.getFrameWidth(0) / 2 + i * sheet.getFrameWidth(0) * 3 / 5);
                    sheet.setFrame(3 * cells[i]);
                    sheet.paint(g, rx - sheet.getFrameHeight(2) / 2 - i * sheet.getFrameHeight(2) * 3 / 5, y + sheet.getFrameWidth(0) + i * sheet.getFrameWidth(0) * 3 / 5 + sheet.getFrameWidth(0) / 5);
                    gap.paintFlipped(g, rx - sheet.getFrameHeight(2) - i * sheet.getFrameHeight(2) * 3 / 5, y + sheet.getFrameWidth(0) + i * sheet.getFrameWidth(0) * 3 / 5, 1);
                }
            }
        }
    }
    /**
     * This shifts the decor randomly inside the free space of its max by min cell area. The
     * mirrored layer-2 layout is measured from the right edge, so its offset is subtracted.
     */
    public final void update(RandomUtil r) {
        if (2 == layer && 1 == filler) {
            x -= r.randomInt(0, cellWidth * max - width);
            y += r.randomInt(0, cellHeight * min - height);
        } else {
            x += r.randomInt(0, cellWidth * max - width);
            y += r.randomInt(0, cellHeight * min - height);
        }
    }
}
