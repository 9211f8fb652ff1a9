/*
 * Lays out a chain of cells from a sprite sheet in one of three directions chosen by layer:
 * across, down or diagonally. The constructor sizes the chain from the frames of its cells, draw
 * paints a backing frame under every cell and then the cells themselves, and update shifts the
 * chain by a random amount within its grid span. All three branch on the same layer value and pick
 * a cell's frame as three times the cell plus 1 across, plus 0 down or plus 2 diagonally, so each
 * cell owns three consecutive frames.
 */
import javax.microedition.lcdui.Graphics;

final class SegmentChain extends SpriteGroup {

    public static final short[] maxSizes = {5, 4, 4};
    public static final short[] minSizes = {2, 2, 2};

    public SegmentChain(Animation sheet, Animation backing, int kind, int mainSet,
    int[] specialSets, int mainLimit, int[] specialLimits, int size, RandomUtil random,  int cellWidth, int cellHeight) {
        super(sheet, backing, kind, mainSet, specialSets, mainLimit,
                specialLimits, size, random, cellWidth, cellHeight);
        // The clamp runs after the super call, so the superclass still receives the unclamped
        // size.
        if(size >= 5) {
            // Sizes of 5 or more become 4, so the spans set below never exceed four cells.
            size = 4;
        }
        // Layer 0 runs across, layer 1 runs down and layer 2 runs diagonally. rowSpan and
        // columnSpan scale the vertical and horizontal spans that update moves within.
        if(0 == this.layer) {
            this.rowSpan = 1;
            this.columnSpan = (short)size;
        } else if(1 == this.layer) {
            this.columnSpan = 1;
            this.rowSpan = (short)size;
        } else if(2 == this.layer) {
            // A diagonal chain spans 3 columns when size is 3 or 4 and 2 columns otherwise, while
            // its rows follow size.
            if(size > 2) {
                this.columnSpan = 3;
            } else {
                this.columnSpan = 2;
            }
            this.rowSpan = (short)size;
        }
        // Neighbouring cells overlap by 4 pixels across or down and by 8 on both axes diagonally,
        // so every cell but the last adds its frame size less the overlap to what the superclass
        // set, and the last adds its full size; three cells 20 pixels wide add 16 + 16 + 20 = 52.
        // The loop leaves i at the last index, which assumes cells has at least one entry.
        if(0 == this.layer) {
            int i = 0;
            for(i = 0; i < this.cells.length - 1; ++i) {
                this.width += (this.source.getWidth(3*this.cells[i] + 1) - 4);
            }
            this.width += this.source.getWidth(3*this.cells[i] + 1);
        } else if(1 == this.layer) {
            int i = 0;
            for(i = 0; i < this.cells.length - 1; ++i) {
                this.height += (this.source.getHeight(3*this.cells[i]) - 4);
            }
            this.height += this.source.getHeight(3*this.cells[i]);
        } else if(2 == this.layer) {
            int i = 0;
            for(i = 0; i < this.cells.length - 1; ++i) {
                this.width += (this.source.getWidth(3*this.cells[i] + 2) - 8);
                this.height += (this.source.getHeight(3*this.cells[i] + 2) - 8);
            }
            this.width += this.source.getWidth(3*this.cells[i] + 2);
            this.height += this.source.getHeight(3*this.cells[i] + 2);
        }
    }

    public final void draw(Graphics g) {

        // Each branch paints in two passes with the same spacing: first the backing animation at
        // one fixed frame under every cell, then each cell's own frame, so the cells sit over the
        // backing.
        if(0 == this.layer) {
            int tempWidth = 0;
            this.sourceAnimation.setFrame(2);
            for(int i = 0; i < this.cells.length; ++i) {
                final int frame = 3*this.cells[i] + 1;
                // The running offset steps to the cell's centre, draws there, then moves the rest
                // of the way less the overlap; two cells 20 wide give centres at 10 and 26.
                tempWidth += (this.source.getWidth(frame)/2);
                this.sourceAnimation.draw(g, x + tempWidth, y + this.cellHeight/2);
                tempWidth += (this.source.getWidth(frame)/2 - 4);
            }
			
            tempWidth = 0;
            for(int i = 0; i < this.cells.length; ++i) {
                final int frame = 3*this.cells[i] + 1;
                this.source.setFrame(frame);
                tempWidth += (this.source.getWidth(frame)/2);
                this.source.draw(g, x + tempWidth, y + this.cellHeight/2);
                tempWidth += (this.source.getWidth(frame)/2 - 4);
            }
        } else if(1 == this.layer) {
            int tempLength = 0;
            this.sourceAnimation.setFrame(0);
            for(int i = 0; i < this.cells.length; ++i) {
                final int frame = 3*this.cells[i];
                tempLength += (this.source.getHeight(frame)/2);
                this.sourceAnimation.draw(g, x + this.cellWidth/2, y + tempLength);
                tempLength += (this.source.getHeight(frame)/2 - 4);
            }
				
            tempLength = 0;
            for(int i = 0; i < this.cells.length; ++i) {
                final int frame = 3*this.cells[i];
                this.source.setFrame(frame);
                tempLength += (this.source.getHeight(frame)/2);
                this.source.draw(g, x + this.cellWidth/2, y + tempLength);
                tempLength += (this.source.getHeight(frame)/2 - 4);
            }
        } else if(2 == this.layer) {
            int tempWidth = 0;
            int tempHeight = 0;
            this.sourceAnimation.setFrame(1);
            for(int i = 0; i < this.cells.length; ++i) {
                final int frame = 3*this.cells[i] + 2;
                tempWidth += (this.source.getWidth(frame)/2);
                tempHeight += (this.source.getHeight(frame)/2);
						
                // A nonzero mirror flips the chain about the span columnSpan*cellWidth and paints
                // it flipped, so it runs right to left.
                if(0 == this.mirror) {
                    this.sourceAnimation.draw(g, x + tempWidth, y + tempHeight);
                } else {
                    this.sourceAnimation.draw(g, x + (this.columnSpan*this.cellWidth) - tempWidth, y + tempHeight, 1);
                }
				
                // The diagonal step subtracts 8 on both axes, matching the overlap in the
                // constructor's size sum.
                tempWidth += (this.source.getWidth(frame)/2 - 8);
                tempHeight += (this.source.getHeight(frame)/2 - 8);
            }
			
            tempWidth = 0;
            tempHeight = 0;
            for(int i = 0; i < this.cells.length; ++i) {
                final int frame = 3*this.cells[i] + 2;
                this.source.setFrame(frame);
                tempWidth += (this.source.getWidth(frame)/2);
                tempHeight += (this.source.getHeight(frame)/2);
						
                if(0 == this.mirror) {
                    this.source.draw(g, x + tempWidth, y + tempHeight);
                } else {
                    this.source.draw(g, x + (this.columnSpan*this.cellWidth) - tempWidth, y + tempHeight, 1);
                }
				
                tempWidth += (this.source.getWidth(frame)/2 - 8);
                tempHeight += (this.source.getHeight(frame)/2 - 8);
            }
        }
    }

    /**
     * Each call adds a new offset to the current position rather than setting it, so repeated
     * calls keep moving the chain.
     */
    public final void update(RandomUtil random) {
        if(0 == this.layer) {
            // The offset ranges from 0 up to the slack between the span cellWidth*columnSpan and
            // the chain width.
            this.x += random.randomInRange(0, this.cellWidth*this.columnSpan - this.width);
                return;
				
        } else if(1 == this.layer) {
            this.y += random.randomInRange(0, this.cellHeight*this.rowSpan - this.height);
                return;
							
        } else if(2 == this.layer) {
            if(0 == this.mirror) {
                this.x += random.randomInRange(0, this.cellWidth*this.columnSpan - this.width);
            } else {
                // A mirrored chain is drawn from the right end of its span, so it moves left by
                // the offset instead of right.
                this.x -= random.randomInRange(0, this.cellWidth*this.columnSpan - this.width);
            }
            // The vertical offset uses the row slack; with cellHeight 16, rowSpan 4 and height 52
            // it lies between 0 and 12.
            this.y += random.randomInRange(0, this.cellHeight*this.rowSpan - this.height);
            return;	

        }
    }
}
