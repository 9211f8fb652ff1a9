import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class PieceStack extends PairedSprite {

	/** The number of pieces that need to be stacked when this sprite is drawn. */
 private short pieceCount;
	
	public PieceStack(Animation piece1, Animation piece2, Random rnd) {
		// pieceCount is set after super() has already set offsetX, so the extra width is added on
		// top of it.
		super(piece1, piece2);
		
		// Pick between 1 to 3 pieces that need to be drawn.
		this.pieceCount= (short)((Math.abs(rnd.nextInt()) % 3) + 1);

		// Widen by 11 pixels for each extra piece.
		offsetX += (((pieceCount - 1) * 11));
	}
	
	/**
	 * Renders this sprite to the Graphics context object that is
	 * passed into it as a parameter.
	 * 
	 * @param g Graphics object to draw this sprite on.
	 */
	public final void draw(Graphics g) {
		// Pieces are 11 pixels apart, the same amount offsetX grows per extra piece. Three pieces
		// start at anchorX, anchorX + 11 and anchorX + 22.
		int px = anchorX;
		
		// Iteratively draw each piece.
		for (int piece = 0; piece < pieceCount; piece++) {
			super.drawAt(g, px, anchorY);
			
			// Move to the next piece.
			px += 11;
		}
	}
	
	/**
	 * @return The base total multiplied by the number of pieces.
	 */
	public final int totalValue() {
		// Example: three pieces over a base value of 20 give 60.
		return (pieceCount * super.totalValue());
	}

}
