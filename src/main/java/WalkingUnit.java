/*
 * Shows one fixed frame of a sheet as a box-sized sprite, with an optional random flip code. nudge
 * shifts the sprite by given amounts, with the sign of each axis chosen at random. scatter draws
 * those amounts from up to half the space the frame leaves free in the area.
 */
import javax.microedition.lcdui.Graphics;

final class WalkingUnit extends Box {
    private Animation sheet;
    private short transform;
    private short frameIndex;
    private short areaHeight;
    private short areaWidth;
    private RandomUtil rng;
    /**
     * transform holds the flip code passed to draw, while frameIndex is the sheet frame. Without
     * randomTransform the flip code stays 0.
     */
    public WalkingUnit(Animation anim, int frame, boolean randomTransform, RandomUtil u, int areaW, int areaH) {
        super(anim.getWidth(frame), anim.getHeight(frame));
        if (randomTransform) {
            // Draws 0, 1 and 2 map to flip codes 2, 1 and 3, and any other value gives 0.
            int chosen = u.randomInRange(0, 3);
            if (0 == chosen) transform = 2;
            else if (1 == chosen) transform = 1;
            else if (2 == chosen) transform = 3;
            else transform = 0;
        }
        sheet = anim;
        frameIndex = (short) frame;
        rng = u;
        areaWidth = (short) areaW;
        areaHeight = (short) areaH;
        // Size is set again from the same frame passed to the super constructor.
        width = (short) sheet.getWidth(frameIndex);
        height = (short) sheet.getHeight(frameIndex);
    }
    public final void draw(Graphics g) {
        sheet.setFrame(frameIndex);
        sheet.draw(g, x, y, transform);
    }
    public final int getTransform() { return transform; }
    public final void setTransform(int t) { transform = (short) t; }
    public final void nudge(int dx, int dy) {
        int h = rng.randomInRange(0, 1);
        int v = rng.randomInRange(0, 1);
        // The two axes take their signs independently, so a sprite can move in any of four
        // diagonal directions.
        if (0 == h) x += dx; else x -= dx;
        if (0 == v) y += dy; else y -= dy;
    }
    public final void scatter() {
        // For example, an area 100 wide and a frame 40 wide give a horizontal bound of (100 - 40)
        // / 2 = 30 before nudge picks the sign.
        nudge(rng.randomInRange(0, (areaWidth - sheet.getWidth(frameIndex)) / 2), rng.randomInRange(0, (areaHeight - sheet.getHeight(frameIndex)) / 2));
    }
}
