/*
 * Draws one PatternGenerator item from the owner's icon Animation. When owner.layoutType is 0,
 * paintFrames composes the item from frameTable entries starting at offset, in a pattern chosen by
 * owner.mode. Otherwise it draws the single frame that mapIndex gave at construction. draw uses
 * the sprite's anchor, and drawAt takes any point.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteNode extends Actor {

	public SpriteNode(PatternGenerator myOwner, int frame, int x,
			int y, int xOffset, int yOffset , int[] fTable,int big,int small){
		// Anchors and offsets are stored only when the owner is not fixed, so for a fixed owner
		// they keep their default values.
		if (false == myOwner.fixed){
			this.anchorX=(short)x;
			this.anchorY=(short)y;
			this.offsetX=(short)xOffset;
			this.offsetY=(short)yOffset;
		}
		this.sheet = myOwner.icon;
		this.frameTable = fTable;
		this.offset = big;
		this.frameCount = small;
		owner = myOwner;
		if (0!=owner.layoutType){
			// currentFrame is set only for non-zero layout types, the only case where paintFrames
			// reads it.
			currentFrame=myOwner.mapIndex(frame);
		}
	}
	public SpriteNode(){}
	
	public final void draw(Graphics g) {
		paintFrames(g, anchorX, anchorY);
	}
	
	/**
	 * The copy gets the index field as its frame, so its currentFrame comes from mapIndex(index)
	 * rather than from this node's currentFrame.
	 */
	public final Actor copy(){
		return new SpriteNode(owner,index,anchorX,anchorY,offsetX,offsetY
				,frameTable,offset,frameCount);
	}

	public final void drawAt(Graphics g, int anchorX, int anchorY) {
		paintFrames(g, anchorX, anchorY);
	}

	public final int measureHeight(int frame, int mode) {
		return sheet.getPartHeight(frame, mode);
	}

	public final int measureWidth(int frame, int mode) {
		return sheet.getPartWidth(frame, mode);
	}

	public Animation sheet;

	public int currentFrame;
	int index;
	PatternGenerator owner;
	private final void paintFrames(Graphics g, int x, int y) {
		if (0==owner.layoutType){
			if (45==owner.mode){
				sheet.setFrame(0);
				sheet.draw(g, x, y);
				sheet.setFrame(1 + frameTable[offset]);
				sheet.draw(g, x, y);
				sheet.draw(g, x, y, 1);
				sheet.draw(g, x, y, 2);
				sheet.draw(g, x, y, 3);
			} else if (46==owner.mode){
				sheet.setFrame(0);
				sheet.draw(g, x, y);
				for (int i = 0; i < frameCount; i++) {
					sheet.setFrame(frameTable[offset+i]);
					sheet.draw(g, x, y,i);
				}

			} else if (52==owner.mode){
				sheet.setFrame(0);
				sheet.draw(g, x , y);
				// Each frameTable value selects a group of three consecutive frames after base
				// frame 0, so value 2 gives frames 7, 8 and 9.
				int currentFrame=1+(frameTable[offset]*3);
				sheet.setFrame(currentFrame);
				sheet.draw(g, x , y);
				sheet.draw(g, x , y,2);
				sheet.setFrame(currentFrame+1);
				sheet.draw(g, x , y);
				sheet.draw(g, x , y,1);
				sheet.draw(g, x , y,2);
				sheet.draw(g, x , y,3);
				sheet.setFrame(currentFrame+2);
				sheet.draw(g, x , y);
				sheet.draw(g, x , y,1);
			}  else {
				for (int i = 0; i < frameCount; i++) {
					sheet.setFrame(frameTable[i + offset]);
					int nx=x;
					int ny=y;
					if (50==owner.mode){
						int yDelta = measureHeight(1, 0);
						int xDelta = measureWidth(1, 0);
						// frames after the first are laid out in a grid of three columns
						if (i > 0) {
							nx=x+((i - 1) % 3) * xDelta;
							ny=y+((i - 1) / 3) * yDelta;
						}
					}
					sheet.draw(g, nx, ny);
				}
			}
		} else {
			sheet.setFrame(currentFrame);
			sheet.draw(g,x,y);
		}
	}
	int[] frameTable;
	int offset;
	int frameCount;

}
