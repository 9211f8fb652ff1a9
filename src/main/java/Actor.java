/*
 * Base drawable that holds short offset and anchor coordinates; its draw methods do nothing and
 * copy returns null.
 */
import javax.microedition.lcdui.Graphics;

class Actor {
	
	public short offsetY;
	public short offsetX;
    public short anchorX;
    public short anchorY;

    public Actor(int x, int y) {
        offsetX = (short)x;
        offsetY = (short)y;
    }

    public Actor() {}

	public Actor copy() {
		return null;
	}

    public void drawAt(Graphics g, int x, int y) {
    }

    public void draw(Graphics g) {
    }
}
