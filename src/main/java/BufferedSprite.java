/*
 * Draws one jigsaw piece for a JigsawScene, either straight from its Animation or through an
 * off-screen Image. The constructor measures the piece and, when buffering is on, creates the
 * buffer. Full frames are measured at frame index+8 in mode 0; other pieces use frame 0 in mode 1.
 * No buffer is created for a full frame whose cacheIndex equals the owner's centerPiece. draw
 * first fills the piece's rectangle, or the owner's bounds when unbuffered, with the owner's icon
 * colour, then either calls paintVariant or draws the frames directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BufferedSprite extends Actor {

	public BufferedSprite(JigsawScene owner, Animation sheet, int frame,
			boolean fullFrame, int posX, int posY, int[] cachedMir,
			int[] cachedRot, boolean useBuffer, int cacheIndex, int[] cache) {
		this.owner = owner;
		this.renderer = sheet;
		index = frame;
		this.cached = fullFrame;
		this.posX = posX;
		this.posY = posY;

		// Full frames are measured at index+8.
		if (false == fullFrame) {
			width = getWidth(0);
			height = getHeight(0);
		} else {
			width = getWidth(index+8, 0);
			height = getHeight(index+8, 0);
		}
		// The centre piece's full frame gets no buffer, and paintVariant draws that piece straight
		// to g whether or not the owner is finished, so it never reads buffer.
		if (useBuffer
				&& ((false == fullFrame) || ((cacheIndex != this.owner.centerPiece) && fullFrame))) {
			buffer = Image.createImage(width, height);
		}
		flips = cachedMir;
		rotations = cachedRot;
		buffered = useBuffer;
		variant = cacheIndex;
		frames = cache;
	}

	public BufferedSprite() {
	}

	public final void draw(Graphics g) {
		if (buffered) {
			g.setColor(owner.pieceIconInfo[0],owner.pieceIconInfo[1],owner.pieceIconInfo[2]);
			g.fillRect(owner.pieceRects[variant][0],owner.pieceRects[variant][1],owner.pieceRects[variant][2],owner.pieceRects[variant][3]);
			// Buffered full frames use frame index+8, and other buffered pieces use the odd frame
			// index*2+1 (index 3 gives frame 7). The unbuffered path below uses the even frame
			// index*2.
			if (cached) {
				paintVariant(g, index+8, posX, posY, variant);
			} else
				paintVariant(g, (index * 2) + 1, posX, posY, variant);
		} else {
			g.setColor(owner.pieceIconInfo[0],owner.pieceIconInfo[1],owner.pieceIconInfo[2]);
			g.fillRect(owner.bounds[0],owner.bounds[1],owner.bounds[2],owner.bounds[3]);
			if (cached) {
				// An unbuffered full piece is layered from every frame id in frames, in array
				// order, all at the same point.
				for (int i = 0; i < frames.length; i++) {
					renderer.setFrame(frames[i]);
					renderer.draw(g,posX,posY);
				}
			} else {
				renderer.setFrame(index * 2);
				renderer.draw(g,posX,posY);
			}
		}
	}

	int posX;

	int posY;

	boolean cached;

	int[] rotations;

	int variant;

	int[] frames;

	int[] flips;

	boolean buffered;

	int index;

	Image buffer;

	Animation renderer;

	JigsawScene owner;

	int width;

	int height;

	public final int getHeight(int frame, int mode) {
		return renderer.getPartHeight(frame, mode);
	}

	public final int getHeight(int frame) {
		return renderer.getPartHeight(frame, 1);
	}

	public final int getWidth(int frame, int mode) {
		return renderer.getPartWidth(frame, mode);
	}

	public final int getWidth(int frame) {
		return renderer.getPartWidth(frame, 1);
	}

	public final void paintVariant(Graphics g, int frame, int x, int y, int index) {
		// For a non-full piece, the piece frame and then frame 16 are drawn into the buffer at
		// 0,0. The buffer is copied with its top-left at the centre minus half the size, clipped
		// to that box.
		if (false == cached) {
			Graphics ig = buffer.getGraphics();
			renderer.setFrame(frame);
			renderer.draw(ig, 0, 0);
			renderer.setFrame(16);
			renderer.draw(ig, 0, 0);
			g.setClip(x - (width / 2), y - (height / 2), width, height);
			g.drawImage(buffer, x - (width / 2), y - (height / 2), 0);
		} else {
			if (owner.finished) {
				if (index == owner.centerPiece) {
					renderer.setFrame(frame);
					renderer.draw(g, x, y);
				} else {
					// The width and height fields are replaced by this frame's mode-0 size, and
					// the fill, centring and transformed copy below all use the new values.
					width = getWidth(frame, 0);
					height = getHeight(frame, 0);
					Graphics ig = buffer.getGraphics();
					ig.setColor(owner.pieceIconInfo[0],owner.pieceIconInfo[1],owner.pieceIconInfo[2]);
					ig.fillRect(0, 0, width, height);
					renderer.setFrame(frame);
					renderer.draw(ig, width / 2, height / 2);
					// choose the transform that brings this piece in line with the centre piece
					int turnsDiff = (rotations[index] - rotations[owner.centerPiece] + 4) % 4;
					int flipsDiff = (flips[index] - flips[owner.centerPiece] + 2) % 2;
					int trans = 0;
					if (1 == flipsDiff) {
						if (0 == turnsDiff)
							trans=2;
						if (1 == turnsDiff)
							trans=4;
						if (2 == turnsDiff)
							trans=1;
						if (3 == turnsDiff)
							trans=7;
					} else {
						if (1 == turnsDiff)
							trans=6;
						if (2 == turnsDiff)
							trans=3;
						if (3 == turnsDiff)
							trans=5;
					}
					// The clip is widened to a fixed 240 by 320 area before the transformed copy,
					// so any clip left by earlier draws does not cut it.
					g.setClip(0,0,240,320);
					ExImage2.drawTransformed(g, buffer, 0, 0, width, height,
							trans, x - (width / 2), y - (height / 2));
				}
			} else {
				renderer.setFrame(frame);
				renderer.draw(g, x, y);
			}

		}
	}
}
