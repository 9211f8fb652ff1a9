/*
 * A unit drawn as two rows of slot sprites in a horizontal (0), vertical (1) or diagonal (2)
 * layout. The constructor passes span * 2 on to Unit, sets the startX/startY cell extent and
 * computes offsetX/offsetY as the drawn size. init shifts the anchor randomly within the room that
 * extent leaves beyond that size. draw gives each slot a frame of 3 * value plus a layout-specific
 * step, puts the first half of the slots in one row and the second half in the other, and draws
 * altSheet at the joins.
 */
import javax.microedition.lcdui.Graphics;

final class BlockRow
	extends Unit
{
    public final static short[] spans = { 
      6, 4, 4 
    };
    public final static short[] counts = { 
      2, 2, 2 
    };
	
	public BlockRow(Animation sheet, Animation altSheet, int layout, int defaultSlot, int[] candidates, int defaultLimit, int[] candidateLimits, int span, RandomUtil rand, int cellWidth, int cellHeight) {
		super(sheet, altSheet, layout, defaultSlot, candidates, defaultLimit, candidateLimits, span * 2, rand, cellWidth, cellHeight);	
		if(0 == layout) {
			startX = (short)2;
			startY = (short)span;
		}
		else if(1 == layout) {
			startX = (short)span;
			startY = (short)2;
		}
		else if(2 == layout) {
			startX = (short)span;
			startY = (short)2;
			// In the diagonal layout, span above 2 raises startY from 2 to 3.
			if(span > 2) startY = (short)3; 
		}
		
		if(0 == layout) {
			// 3 * 2 / 3 gives exactly two frame-1 heights, one per row; the width is half the
			// slots times one frame width, so 4 slots of width 20 give 40.
			offsetY = (short)(3 * 2 * sheet.getHeight(1) /3);
			offsetX = (short)(this.slots.length * sheet.getWidth(1) / 2);
		}
		else if(1 == layout) {
			offsetX = (short)(3 * 2 * sheet.getWidth(1) / 3);
			offsetY = (short)(this.slots.length * sheet.getHeight(1) / 2);	
		}
		else if(2 == layout) {
			// In the diagonal extent the first step is a full width and each further step in the
			// half adds 3/5 of a width, plus 1/5 and 1/2 of a width for the staggered second row;
			// width 10 with 4 slots gives 10 + 6 + 2 + 5 = 23.
			offsetX = (short)(sheet.getWidth(2) + (this.slots.length / 2 - 1) * sheet.getWidth(2) * 3 / 5 + (1 * sheet.getWidth(2) / 5) + (sheet.getWidth(2) / 2)); 
			offsetY = (short)(sheet.getHeight(0) + (this.slots.length / 2 - 1) * sheet.getHeight(0) * 3 / 5 + (1 * sheet.getHeight(0) / 5) + (sheet.getHeight(0) / 2)); 
		}
	}

	public final void draw(Graphics g) {	

		if(0 == layout) {		
			altSheet.setFrame(2);           		
			
			for(int i = 0; i < slots.length; i++) {
				final int value = slots[i];
				// Each value owns frames 3v to 3v+2; the straight layouts use 3v+1, and the
				// diagonal one uses 3v+2 for the first row and 3v for the second.
				final int frame = 3 * value + 1;
				// The column repeats across the two halves; with 6 slots, slot 4 sits in column 1
				// of row 1.
				final int column = i % (slots.length / 2); 	
				final int row;
				final int transform; 
				// The first half is drawn with transform bit 2 set and the second half without it,
				// and target 1 adds bit 1 to both rows.
				if(i < slots.length / 2) {
					row = 0;
					if(0 == target)
						transform = 2;
					else 
						transform = 3;
				}
				else {
					row = 1;
					if(0 == target)
						transform = 0;
					else
						transform = 1;
				}
				
				sheet.setFrame(frame);
				sheet.draw(g, anchorX + sheet.getWidth(frame) / 2 + column * sheet.getWidth(frame), anchorY + sheet.getHeight(frame) / 2 + row * sheet.getHeight(frame), transform);
				if(i < slots.length / 2) {
					final int flip;
					if(0 == target)
						flip = 1;
					else
						flip = 0;
					// For the first half, i equals column, so one altSheet piece sits at the row
					// join under each top-row slot.
					altSheet.draw(g, anchorX + sheet.getWidth(frame) / 2 + i * sheet.getWidth(frame), anchorY + sheet.getHeight(frame), flip);
				}	
    		}
    	}
		else if(1 == layout) {
			altSheet.setFrame(0);
			for(int i = 0; i < slots.length; i++) {
				final int value = slots[i];
				final int frame = 3 * value + 1;
				final int column = i % (slots.length / 2);
				int row;
				int transform;
				// Same split as the horizontal case but rows become columns, so row and column swap
				// axes.
				if(i < slots.length / 2) {
					row = 0;
					transform = 0;
				}
				else {
					row = 1;
					transform = 1;
				}
				sheet.setFrame(frame);
				sheet.draw(g, anchorX + sheet.getWidth(frame) / 2 + row * sheet.getWidth(frame), anchorY + sheet.getHeight(frame) / 2 + column * sheet.getHeight(frame), transform);	
				if(i < slots.length / 2)
					altSheet.draw(g, anchorX + sheet.getWidth(frame), anchorY + sheet.getHeight(frame) / 2 + column * sheet.getHeight(frame));							
			}
		}
		else if(2 == layout) {
			// The diagonal layout steps each slot 3/5 of a frame along both axes, with the second
			// row shifted by 1/5 of a frame.
			altSheet.setFrame(3);           		
			if(0 == target) {
				for(int i = 0; i < slots.length / 2; i++) {
					sheet.setFrame(3 * slots[i] + 2);
					sheet.draw(g, anchorX + sheet.getWidth(2)  + i * sheet.getWidth(2) * 3 / 5 + (1 * sheet.getWidth(2) / 5), anchorY + sheet.getHeight(0) / 2 + i * sheet.getHeight(0) * 3 / 5, 1);					
					sheet.setFrame(3 * slots[i + slots.length / 2]);
					sheet.draw(g, anchorX + sheet.getWidth(2) / 2 + i * sheet.getWidth(2) * 3 / 5, anchorY + sheet.getHeight(0) + i * sheet.getHeight(0) * 3 / 5 + 1 * sheet.getHeight(0) / 5);			
					altSheet.draw(g, anchorX + sheet.getWidth(2) + i * sheet.getWidth(2) * 3 / 5, anchorY + sheet.getHeight(0) + i * sheet.getHeight(0) * 3 / 5);										
				}		
				
			}
			else {
				// With target 1 the diagonal is drawn leftwards from x + cellWidth * startY, mirroring
				// the target 0 layout.
				int rightBound = anchorX + cellWidth * startY;
				for(int i = 0; i < slots.length / 2; i++) {
					sheet.setFrame(3 * slots[i] + 2);
					sheet.draw(g, rightBound - sheet.getWidth(2) - i * sheet.getWidth(2) * 3 / 5 - (1 * sheet.getWidth(2) / 5), anchorY + sheet.getHeight(0) / 2 + i * sheet.getHeight(0) * 3 / 5);			 	
					sheet.setFrame(3 * slots[i + slots.length / 2]);
					sheet.draw(g, rightBound - sheet.getWidth(2) / 2 - i * sheet.getWidth(2) * 3 / 5, anchorY + sheet.getHeight(0) + i * sheet.getHeight(0) * 3 / 5 + 1 * sheet.getHeight(0) / 5);	
					altSheet.draw(g, rightBound - sheet.getWidth(2) - i * sheet.getWidth(2) * 3 / 5, anchorY + sheet.getHeight(0) + i * sheet.getHeight(0) * 3 / 5, 1);										
				}		
				

			}
		
		}	
	}

	public final void init(RandomUtil rand) {

		// With layout 2 and target 1 the diagonal is drawn leftwards from its right bound, so the
		// random X shift is negated to keep it inside the same room.
		if(2 == layout && 1 == target) {
			anchorX += -rand.randomInRange(0, cellWidth * startY - offsetX);
			anchorY += rand.randomInRange(0, cellHeight * startX - offsetY);		
		}
		else {
			// cellWidth scales startY and cellHeight scales startX, so in layout 0 the horizontal
			// room is span cells and the vertical room is two cells, less the drawn size.
			anchorX += rand.randomInRange(0, cellWidth * startY - offsetX);
			anchorY += rand.randomInRange(0, cellHeight * startX - offsetY);
		}	
	}
}
