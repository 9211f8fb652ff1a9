/*
 * Holds one image with optional frame rectangles, each stored as x, y, width and height. It draws
 * a frame, flipped or rotated, through Nokia DirectGraphics. ImageCache fills the fields.
 * drawFrame picks either the whole image or one rectangle as the source region, and
 * drawTransformed clips to the destination box and shifts the whole image so that only that region
 * shows. release drops the image and rectangles when the cache clears.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExImage2 {

	protected int frameCount;
	protected Image image;
	protected short[][] frameRects;

	/**
	 * The whole image is drawn, offset so that the source region (x, y, width, height) lands in
	 * the clip at the anchor. Flipped axes measure the offset from the opposite edge. In case 2,
	 * for example, a 100-wide image with x 20 and width 30 mirrors the region to start at
	 * 100-20-30=50, so the image is drawn at anchorX-50.
	 */
	public static final void drawTransformed(Graphics g, Image img, int x, int y, int width, int height, int transform, int anchorX, int anchorY) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		switch (transform) {
		case 0:
			g.setClip(anchorX, anchorY, width, height);
			dg.drawImage(img, anchorX - x, anchorY - y, 0, 0);
			break;
		case 1:
			g.setClip(anchorX, anchorY, width, height);
			dg.drawImage(img, anchorX - x, anchorY - (img.getHeight() - y - height), 0, DirectGraphics.FLIP_VERTICAL);
			break;
		case 2:
			g.setClip(anchorX, anchorY, width, height);
			dg.drawImage(img, anchorX - (img.getWidth() - x - width), anchorY - y, 0, DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 3:
			g.setClip(anchorX, anchorY, width, height);
			dg.drawImage(img, anchorX - (img.getWidth() - x - width), anchorY - (img.getHeight() - y - height), 0, DirectGraphics.ROTATE_180);
			break;
		// Transforms 4 to 7 turn the region a quarter turn, so the clip swaps width and height.
		case 4:
			g.setClip(anchorX, anchorY, height, width);
			dg.drawImage(img, anchorX - y, anchorY - x, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
			break;
		case 5:
			g.setClip(anchorX, anchorY, height, width);
			dg.drawImage(img, anchorX - (img.getHeight() - y - height), anchorY - x, 0, DirectGraphics.ROTATE_270);
			break;
		case 6:
			g.setClip(anchorX, anchorY, height, width);
			dg.drawImage(img, anchorX - y, anchorY - (img.getWidth() - x - width), 0, DirectGraphics.ROTATE_90);
			break;
		case 7:
			g.setClip(anchorX, anchorY, height, width);
			dg.drawImage(img, anchorX - (img.getHeight() - y - height), anchorY - (img.getWidth() - x - width), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
			break;
		// Any other code draws unflipped, the same as case 0.
		default:
			g.setClip(anchorX, anchorY, width, height);
			dg.drawImage(img, anchorX - x, anchorY - y, 0, 0);
			break;
		}
	}

	/**
	 * Returns -1 for an index outside 0..frameCount-1. A single-frame image reports the full image
	 * height and does not read frameRects.
	 */
	protected final int getFrameHeight(int index) {
		if (index >= 0 && index < frameCount) {
			if (frameCount == 1)
				return image.getHeight();
			// The rectangle layout is x, y, width, height, so entry 3 is the height.
			return frameRects[index][3];
		}
		return -1;
	}

	/**
	 * Works like getFrameHeight but reads entry 2, the width.
	 */
	protected final int getFrameWidth(int index) {
		if (index >= 0 && index < frameCount) {
			if (frameCount == 1)
				return image.getWidth();
			return frameRects[index][2];
		}
		return -1;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0..frameCount-1. A transform outside
	 * 0..3 draws nothing.
	 */
	protected final void drawFrame(Graphics g, int index, int anchorX, int anchorY, int transform) {
		if (index >= 0 && index < frameCount) {
			switch (transform) {
			case 0:
			case 3:
				// With a single frame, the whole image is the source region.
				if (frameCount == 1) {
					drawTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, anchorX, anchorY);
				} else {
					drawTransformed(g, image, frameRects[index][0], frameRects[index][1],
							frameRects[index][2], frameRects[index][3], transform, anchorX, anchorY);
				}
				break;
			// Values 1 and 2 are swapped when passed on, so 1 here becomes the horizontal flip and
			// 2 the vertical flip.
			case 1:
				if (frameCount == 1) {
					drawTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, anchorX, anchorY);
				} else {
					drawTransformed(g, image, frameRects[index][0], frameRects[index][1],
							frameRects[index][2], frameRects[index][3], 2, anchorX, anchorY);
				}
				break;
			case 2:
				if (frameCount == 1) {
					drawTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, anchorX, anchorY);
				} else {
					drawTransformed(g, image, frameRects[index][0], frameRects[index][1],
							frameRects[index][2], frameRects[index][3], 1, anchorX, anchorY);
				}
				break;
			default:
				break;
			}
		} else {
			throw new IndexOutOfBoundsException(new StringBuffer()
					.append("the index [").append(index)
					.append("] is not valid for this eximage")
					.append(" with the total frame [")
					.append(frameCount).append("].").toString());
		}
	}

	/**
	 * Both fields become null, so this image must not be drawn or measured after this call.
	 */
	protected final void release() {
		image = null;
		frameRects = null;
	}
}
