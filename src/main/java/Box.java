import javax.microedition.lcdui.Graphics;

/*
 * A simple box class which holds information about
 * location and size and can be drawn.
 */
class Box {

	//location and size of box
    public short width;
    public short height;
    public short x;
    public short y;

    /**
     * Both values are narrowed to short, so anything outside -32768 to 32767 wraps.
     */
    public Box(int width, int height) {
        this.width = (short)width;
        this.height = (short)height;
    }

    public Box() {
	}

	/*
	 * Draws nothing by default; subclasses draw themselves.
	 */
    public void draw(Graphics graphics) {
    }
}
