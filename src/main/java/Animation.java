/*
 * Plays one sequence of a TileMap. Each step of the sequence names a cell, and a cell is drawn as
 * several parts, each an image frame placed at its own offset with its own transform. frames
 * caches the image for each part of each step, so draw and the part size getters index it by the
 * same step and part as the tables. nextFrame counts down the current step's delay before it
 * advances, then wraps to step 0 or, with looping off, marks the animation finished. setFrame is
 * the only place that validates the step and resets the delay and the finished flag.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {
	private TileMap data;
	private ExImage2[][]  frames;
	private int animId;
	private int frameIndex;
	private int frameDelay;
	private boolean finished;
	private boolean loop = true;

	Animation(TileMap source, int index, ExImage2[][] array) {
		finished = false;
		data = source;
		animId = index;
		frames = array;
		setFrame(0);
	}

	/**
	 * A SpriteSheet's tables map one to one onto TileMap's; each part's page is the sheet's image
	 * of that part's id, as ImageCache gives TileMap's.
	 */
	Animation(SpriteSheet sheet, int index) {
		data = new TileMap();
		data.sequenceCells = sheet.groupKeys;
		data.sequenceDelays = sheet.groups;
		data.cellTileIds = sheet.cellIds;
		data.cellFrames = sheet.cellFlags;
		data.cellTransforms = sheet.cellKinds;
		data.cellSrcX = sheet.cellX;
		data.cellSrcY = sheet.cellY;
		animId = index;
		// frames[i][j] resolves the image for part j of step i once, through that part's tile id,
		// so draw never goes back to the sheet.
		frames = new ExImage2[data.sequenceCells[index].length][];
		for(int i = 0; i < frames.length; i++) {
			frames[i] = new ExImage2[data.cellTileIds[data.sequenceCells[index][i]].length];
			for(int j = 0; j < frames[i].length; j++) {
				frames[i][j] = sheet.frames[data.cellTileIds[data.sequenceCells[index][i]][j]];
			}
		}
		setFrame(0);
	}

	public final int getHeight(int index) {
		return getPartHeight(index, 0);
	}

	public final int getWidth(int index) {
		return getPartWidth(index, 0);
	}

	public final void draw(Graphics g, int x, int y) {
		draw(g, x, y, 0);
	}

	public final void draw(Graphics g, int x, int y, int trans) {
		short idx = data.sequenceCells[animId][frameIndex];
		for(int i = 0; i < data.cellTileIds[idx].length; i++) {
			ExImage2 f = frames[frameIndex][i];
			short tileIndex = data.cellFrames[idx][i];
			int frameX = data.cellSrcX[idx][i];
			int frameY = data.cellSrcY[idx][i];
			// XOR combines the caller's flip bits with the part's own, so flipping a part that is
			// already flipped cancels the flip.
			int tileTrans = trans ^ data.cellTransforms[idx][i];

			// Bit 1 mirrors the part around the anchor on X, so its far edge lands where its near
			// edge was; offset 4 with width 10 becomes -14.
			if((trans & 1) != 0) {
				frameX = -frameX - f.getFrameWidth(tileIndex);
			}
			if((trans & 2) != 0) {
				frameY = -frameY - f.getFrameHeight(tileIndex);
			}
			
			f.drawFrame(g, tileIndex, x + frameX, y + frameY, tileTrans);
		}
	}

	public final int getPartHeight(int frameIndex, int part) {
		int idx = data.sequenceCells[animId][frameIndex];
		int partIndex = data.cellFrames[idx][part];
		return frames[frameIndex][part].getFrameHeight(partIndex);
	}

	public final int getPartWidth(int frameIndex, int part) {
		int idx = data.sequenceCells[animId][frameIndex];
		int partIndex = data.cellFrames[idx][part];
		return frames[frameIndex][part].getFrameWidth(partIndex);
	}

	public final int getFrame() {
		return frameIndex;
	}

	public final int getFrameCount() {
	return data.sequenceCells[animId].length;	
	}

	public final boolean isFinished() {
		return finished;
	}

	public final boolean isLastFrame() {
		if(frameIndex == data.sequenceCells[animId].length - 1)
			return true;
		return false;
	}

	public final void nextFrame() {
		// A step stays current for its delay plus one calls: with delay 2 the first two calls
		// count down to 1 and 0, and the third advances.
		if(frameDelay == 0) {
			if(isLastFrame()) {
				if(loop) {
					setFrame(0);
				} else {
					// With looping off the last step stays current, and every later call returns
					// here until setFrame clears finished.
					finished = true;
				}
			} else {
				setFrame(frameIndex + 1);
			}
		} else {
			--frameDelay;
		}
	}

	public final void setFrame(int frame) {
		if(frame < 0 || frame >= getFrameCount()) {
			throw new IndexOutOfBoundsException("the index [" + frame + "]"
					+ " is not valid for this animation with the total frame ["
					+ getFrameCount() + "].");
		}
		finished = false;
		frameIndex = (short) frame;
		
		frameDelay = data.sequenceDelays[animId][frameIndex];
	}

	public final void setLoop(boolean enabled) {
		loop = enabled;
	}
}
