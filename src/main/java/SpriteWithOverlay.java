/*
 * Shows a sprite with a number painted over it, sized from the body's first frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class SpriteWithOverlay extends ValueRange {

    private Animation body;
    private Animation overlay;

    public SpriteWithOverlay(Animation body, Animation overlay) {
        // The range is switched on, with allowedValues holding 1 and 999.
        this.useRange = true;
        this.allowedValues = new short[2];
        this.allowedValues[0] = 1;
        this.allowedValues[1] = 999;
        this.body = body;
        this.overlay = overlay;
        this.width = (short) this.body.getWidth(0);
        this.height = (short) this.body.getHeight(0);
    }

    public final void paintAt(Graphics g, int x, int y) {
        this.body.setFrame(0);
        this.body.draw(g, x, y);
        // The number comes from the overlay animation and sits a third across and halfway down the
        // body.
        Painter.paintNumber(g, overlay, this.current, 2, x + this.body.getWidth(0)/3, y + this.height/2);
    }

    public void draw(Graphics g) {		
        this.body.setFrame( 0 );
	this.body.draw( g, x, y );				
	Painter.paintNumber(g, overlay, this.current, 2, x + this.width/3, y + this.height/2);
    }

    public final void onReset(Random rand) {
        // Resetting ignores the Random and always sets exponent to 2.
        this.exponent = 2;
    }
}
