/*
 * Unit that draws a strip of overlapping segments in one of three layouts: horizontal, vertical or
 * diagonal. Each segment's frame is 3*slot plus the layout's frame offset. The constructor sets
 * the cell span in startX and startY and adds the strip's pixel size to offsetX and offsetY. init
 * shifts the anchor randomly within the free space. draw places each segment by its center, first
 * drawing an altSheet frame behind every segment and then the segments on top.
 */
import javax.microedition.lcdui.Graphics;

final class SegmentedSprite extends Unit {

	public static final short[] sizesTwo;
	public static final short[] sizesFive;

	static {
		sizesTwo = new short[] { 2, 2, 2 };
		sizesFive = new short[] { 5, 5, 5 };
	}

	public SegmentedSprite(Animation sheet, Animation altSheet, int layout, int defaultSlot, int[] candidates, int defaultLimit,
			int[] candidateLimits, int segmentCount, RandomUtil rng, int cellWidth, int cellHeight) {
		super(sheet, altSheet, layout, defaultSlot, candidates, defaultLimit, candidateLimits, segmentCount, rng, cellWidth, cellHeight);

		// segmentCount is capped at 4.
		if (segmentCount >= 5) {
			segmentCount = 4;
		}

		// Layout 0 lays segments horizontally with frames 3*slot+1, 1 vertically with 3*slot,
		// and 2 diagonally with 3*slot+2.
		if (0 == layout) {
			// startY counts cells across and startX counts cells down, as cellWidth * startY and
			// cellHeight * startX in init show. The horizontal strip is one cell tall.
			startX = 1;
			startY = (short) segmentCount;
		}

		else if (1 == layout) {
			startY = 1;
			startX = (short) segmentCount;
		}

		else if (2 == layout) {
			// A diagonal strip of more than two segments spans 3 cells across, otherwise 2, and
			// spans segmentCount cells down.
			if (segmentCount > 2) {
				startY = 3;
				startX = (short) segmentCount;
			} else {
				startY = 2;
				startX = (short) segmentCount;
			}
		}

		// segments overlap by 4 pixels (8 on the diagonal)
		if (0 == layout) {
			int i = 0;

			// Every segment but the last adds its width minus the 4-pixel overlap. For example,
			// widths 20, 20 and 20 add 16+16+20=52.
			for (i = 0; i < slots.length - 1; ++i) {
				offsetX = (short) (offsetX + (sheet.getWidth(3 * slots[i] + 1) - 4));
			}

			// After the loop, i is the last index, so the last segment counts at its full width.
			offsetX = (short) (offsetX + sheet.getWidth(3 * slots[i] + 1));
		}

		else if (1 == layout) {
			int i = 0;

			for (i = 0; i < slots.length - 1; ++i) {
				offsetY = (short) (offsetY + (sheet.getHeight(3 * slots[i]) - 4));
			}

			offsetY = (short) (offsetY + sheet.getHeight(3 * slots[i]));
		}

		else if (2 == layout) {
			int i = 0;

			// Diagonal segments overlap by 8 pixels on both axes.
			for (i = 0; i < slots.length - 1; ++i) {
				offsetX = (short) (offsetX + (sheet.getWidth(3 * slots[i] + 2) - 8));
				offsetY = (short) (offsetY + (sheet.getHeight(3 * slots[i] + 2) - 8));
			}

			offsetX = (short) (offsetX + sheet.getWidth(3 * slots[i] + 2));
			offsetY = (short) (offsetY + sheet.getHeight(3 * slots[i] + 2));
		}
	}

	/**
	 * Each layout makes two passes over the same positions: altSheet first for every segment, then
	 * the segment frames on top.
	 */
	public final void draw(Graphics g) {
		if (0 == layout) {
			int x = 0;
			altSheet.setFrame(2);

			for (int i = 0; i < slots.length; ++i) {
				int frame = 3 * slots[i] + 1;
				// The next center is the previous center plus half the segment width minus 4. For
				// example, widths 20 and 30 put centers at 10 and 10+6+15=31. The strip is
				// centered vertically in the cell.
				int centerX = x + sheet.getWidth(frame) / 2;
				altSheet.draw(g, anchorX + centerX, anchorY + cellHeight / 2);
				x = centerX + (sheet.getWidth(frame) / 2 - 4);
			}

			x = 0;
			for (int i = 0; i < slots.length; ++i) {
				int frame = 3 * slots[i] + 1;
				sheet.setFrame(frame);
				int centerX = x + sheet.getWidth(frame) / 2;
				sheet.draw(g, anchorX + centerX, anchorY + cellHeight / 2);
				x = centerX + (sheet.getWidth(frame) / 2 - 4);
			}

			return;
		}

		if (1 == layout) {
			int y = 0;
			// The vertical strip is centered across the cell, with altSheet frame 0 behind it.
			altSheet.setFrame(0);

			for (int i = 0; i < slots.length; ++i) {
				int frame = 3 * slots[i];
				int centerY = y + sheet.getHeight(frame) / 2;
				altSheet.draw(g, anchorX + cellWidth / 2, anchorY + centerY);
				y = centerY + (sheet.getHeight(frame) / 2 - 4);
			}

			y = 0;
			for (int i = 0; i < slots.length; ++i) {
				int frame = 3 * slots[i];
				sheet.setFrame(frame);
				int centerY = y + sheet.getHeight(frame) / 2;
				sheet.draw(g, anchorX + cellWidth / 2, anchorY + centerY);
				y = centerY + (sheet.getHeight(frame) / 2 - 4);
			}

			return;
		}

		if (2 == layout) {
			int x = 0;
			int y = 0;
			// The diagonal uses altSheet frame 1 and an 8-pixel overlap on both axes.
			altSheet.setFrame(1);

			for (int i = 0; i < slots.length; ++i) {
				int frame = 3 * slots[i] + 2;
				int centerX = x + sheet.getWidth(frame) / 2;
				int centerY = y + sheet.getHeight(frame) / 2;
				// With a nonzero target the strip is mirrored: positions count leftward from
				// anchorX + startY * cellWidth and are drawn with transform 1.
				if (0 == target) {
					altSheet.draw(g, anchorX + centerX, anchorY + centerY);
				} else {
					altSheet.draw(g, anchorX + startY * cellWidth - centerX, anchorY + centerY, 1);
				}
				x = centerX + (sheet.getWidth(frame) / 2 - 8);
				y = centerY + (sheet.getHeight(frame) / 2 - 8);
			}

			x = 0;
			y = 0;
			for (int i = 0; i < slots.length; ++i) {
				int frame = 3 * slots[i] + 2;
				sheet.setFrame(frame);
				int centerX = x + sheet.getWidth(frame) / 2;
				int centerY = y + sheet.getHeight(frame) / 2;
				if (0 == target) {
					sheet.draw(g, anchorX + centerX, anchorY + centerY);
				} else {
					sheet.draw(g, anchorX + startY * cellWidth - centerX, anchorY + centerY, 1);
				}
				x = centerX + (sheet.getWidth(frame) / 2 - 8);
				y = centerY + (sheet.getHeight(frame) / 2 - 8);
			}

			return;
		}
	}

	/**
	 * The random shift stays between 0 and the free space, cellWidth * startY minus the strip length,
	 * so the strip stays within that span. A mirrored strip shifts left instead.
	 */
	public final void init(RandomUtil rng) {
		if (0 == layout) {
			anchorX = (short) (anchorX + rng.randomInRange(0, cellWidth * startY - offsetX));
		} else if (1 == layout) {
			// A vertical strip shifts down by up to cellHeight * startX minus the strip height.
			anchorY = (short) (anchorY + rng.randomInRange(0, cellHeight * startX - offsetY));
		} else if (2 == layout) {
			if (0 == target) {
				anchorX = (short) (anchorX + rng.randomInRange(0, cellWidth * startY - offsetX));
			} else {
				anchorX = (short) (anchorX - rng.randomInRange(0, cellWidth * startY - offsetX));
			}

			// A diagonal strip also shifts down this way, whatever the target.
			anchorY = (short) (anchorY + rng.randomInRange(0, cellHeight * startX - offsetY));
		}
	}
}
