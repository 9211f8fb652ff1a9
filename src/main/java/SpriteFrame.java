/*
 * Draws one sprite of a Board from an Animation at an anchor, optionally through an off-screen
 * Image buffer. The constructor sizes the buffer and creates it when caching applies; draw fills a
 * background in host.stats colour, then calls paintFrame or draws frames directly. For stacked
 * cached sprites, paintFrame compares this region's rotations and mirrors entries with those of
 * host.selected to pick a transform for ExImage2.drawTransformed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFrame extends Box {

    Board host;
    Animation animation;
    int index;
    boolean stacked;
    int anchorX;
    int anchorY;
    Image buffer;
    int bufferWidth;
    int bufferHeight;
    int[] mirrors;
    int[] rotations;
    boolean cached;

    int regionIndex;

    int[] frameList;

    public SpriteFrame(Board host,
            Animation animation,
            int index,
            boolean stacked,
            int anchorX,
            int anchorY,
            int[] mirrors,
            int[] rotations,
            boolean cache,
            int region,
            int[] frameOrder) {

        this.host = host;
        this.animation = animation;
        this.index = index;
        this.stacked = stacked;
        this.anchorX = anchorX;
        this.anchorY = anchorY;

        // bufferWidth takes the part height and bufferHeight the part width, from part 0 of frame
        // index + 8 when stacked, else part 1 of frame 0.
        if (!stacked) {
            this.bufferWidth = getHeight(0);
            this.bufferHeight = getWidth(0);
        } else {
            this.bufferWidth = getHeight(index + 8, 0);
            this.bufferHeight = getWidth(index + 8, 0);
        }


        if (cache) {
            // This reduces to !stacked || region != host.selected, judged at construction
            // time.
            if ((!stacked) || (region != host.selected && stacked)) {
                buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            }
        }
        this.mirrors = mirrors;
        this.rotations = rotations;
        cached = cache;
        regionIndex = region;
        frameList = frameOrder;
    }

    public SpriteFrame() {
    }

    public final void draw(Graphics g) {

        // The cached path fills only this region's rectangle from host.rects.
        if (cached) {
            g.setColor(host.stats[0], host.stats[1], host.stats[2]);
            g.fillRect(host.rects[regionIndex][0], host.rects[regionIndex][1], host.rects[regionIndex][2], host.rects[regionIndex][3]);


            if (stacked) {
                paintFrame(g, index + 8, anchorX, anchorY, regionIndex);
            } else {
                // Cached non-stacked sprites use odd frame index * 2 + 1, uncached ones even frame
                // index * 2; index 3 gives 7 against 6, while stacked gives 11.
                paintFrame(g, index * 2 + 1, anchorX, anchorY, regionIndex);
            }
        } else {
            g.setColor(host.stats[0], host.stats[1], host.stats[2]);
            g.fillRect(host.bounds[0], host.bounds[1], host.bounds[2], host.bounds[3]);
            if (stacked) {
                // All frameList frames are drawn at the same anchor, later ones over earlier ones.
                for (int i = 0; i < frameList.length; i++) {
                    animation.setFrame(frameList[i]);
                    animation.draw(g, anchorX, anchorY);
                }
            } else {
                animation.setFrame(index * 2);
                animation.draw(g, anchorX, anchorY);
            }

        }
    }

    /**
     * The one-argument forms read part 1; the stacked branch uses part 0.
     */
    public final int getWidth(int frame) {
        return animation.getPartWidth(frame, 1);
    }

    public final int getWidth(int frame, int part) {
        return animation.getPartWidth(frame, part);
    }

    public final int getHeight(int frame) {
        return animation.getPartHeight(frame, 1);
    }

    public final int getHeight(int frame, int part) {
        return animation.getPartHeight(frame, part);
    }

    public final void paintFrame(Graphics g, int frame, int x, int y, int region) {

        if (!stacked) {
            // Paints the frame and then frame 16 onto the buffer at its origin. The buffer is then
            // drawn centred on the anchor, for example from 80 when bufferWidth = 40 and x = 100.
            Graphics g1 = buffer.getGraphics();
            animation.setFrame(frame);
            animation.draw(g1, 0, 0);

            animation.setFrame(16);
            animation.draw(g1, 0, 0);

            g.setClip(x - bufferWidth / 2, y - bufferHeight / 2, bufferWidth, bufferHeight);
            g.drawImage(buffer, x - bufferWidth / 2, y - bufferHeight / 2, 0);
        } else {
            // Only once host.solved is set does a non-selected stacked region go through the
            // buffer; otherwise the frame is drawn straight at the anchor.
            if (host.solved) {
                if (region != host.selected) {
                    // Sizes are re-read from part 0 of the painted frame, which from draw is the
                    // index + 8 the constructor used.
                    bufferWidth = getHeight(frame, 0);
                    bufferHeight = getWidth(frame, 0);
                    Graphics g1 = buffer.getGraphics();
                    g1.setColor(host.stats[0], host.stats[1], host.stats[2]);
                    g1.fillRect(0, 0, bufferWidth, bufferHeight);
                    animation.setFrame(frame);
                    animation.draw(g1, bufferWidth / 2, bufferHeight / 2);
                    // Relative quarter-turns against the selected region, kept non-negative by the
                    // + 4 for entries 0 to 3; rotations 1 and 3 give (1 - 3 + 4) % 4 = 2.
                    int rotation = (((rotations[region] - rotations[host.selected] + 4) % 4));
                    // Likewise mirror is 1 only when the two mirror entries, 0 or 1, differ.
                    int mirror = (((mirrors[region] - mirrors[host.selected] + 2) % 2));

                    // transform code passed to ExImage2.drawTransformed
                    int transform = 0;

                    // Each rotation and mirror pair picks one code; mirror 0 with rotation 0 keeps
                    // 0.
                    if (mirror == 1) {
                        if (0 == rotation) {
                            transform = 2;
                        }
                        if (1 == rotation) {
                            transform = 4;
                        }
                        if (2 == rotation) {
                            transform = 1;
                        }
                        if (3 == rotation) {
                            transform = 7;
                        }

                    } else {
                        if (1 == rotation) {
                            transform = 6;
                        }
                        if (2 == rotation) {
                            transform = 3;
                        }
                        if (3 == rotation) {
                            transform = 5;
                        }

                    }
                    // The clip is reset to a fixed 240 by 320 area at the origin before the
                    // transformed draw.
                    g.setClip(0, 0, 240, 320);
                    ExImage2.drawTransformed(g, buffer, 0, 0, bufferWidth, bufferHeight, transform, x - bufferWidth / 2, y - bufferHeight / 2);
                } else {
                    animation.setFrame(frame);
                    animation.draw(g, x, y);
                }

            } else {
                animation.setFrame(frame);
                animation.draw(g, x, y);
            }
        }

    }
}
