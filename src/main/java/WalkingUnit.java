import javax.microedition.lcdui.Graphics;

final class WalkingUnit extends Box {
    private Animation sheet;
    private short frame;
    private short index;
    private short areaHeight;
    private short areaWidth;
    private RandomUtil rng;
    /**
     * frame holds the flip code passed to draw, while index is the sheet frame. Without r
     * the flip code stays 0.
     */
    public WalkingUnit(Animation anim, int i, boolean r, RandomUtil u, int w, int h) {
        super(anim.getWidth(i), anim.getHeight(i));
        if (r) {
            int chosen = u.randomInRange(0, 3);
            if (0 == chosen) frame = 2;
            else if (1 == chosen) frame = 1;
            else if (2 == chosen) frame = 3;
            else frame = 0;
        }
        sheet = anim;
        index = (short) i;
        rng = u;
        areaWidth = (short) w;
        areaHeight = (short) h;
        width = (short) sheet.getWidth(index);
        height = (short) sheet.getHeight(index);
    }
    public final void draw(Graphics g) {
        sheet.setFrame(index);
        sheet.draw(g, x, y, frame);
    }
    public final int getFrame() { return frame; }
    public final void setFrame(int i) { frame = (short) i; }
    public final void nudge(int d, int e) {
        int h = rng.randomInRange(0, 1);
        int v = rng.randomInRange(0, 1);
        if (0 == h) x += d; else x -= d;
        if (0 == v) y += e; else y -= e;
    }
    /**
     * This moves the unit by up to half the spare space on each axis. A width of 240 with a frame
     * of 40 allows up to 100 pixels either way.
     */
    public final void scatter() {
        nudge(rng.randomInRange(0, (areaWidth - sheet.getWidth(index)) / 2), rng.randomInRange(0, (areaHeight - sheet.getHeight(index)) / 2));
    }
}
