/*
 * Loads a packed binary resource into tables of cell groups, sequences and per-animation frame
 * rectangles, then builds an image cache from the rectangles. Each cell group is a run of cells
 * with a tile id, frame, transform and source position, and a sequence lists group indices with
 * delays. buildAnimation turns one sequence into a grid of images fetched through the cache and
 * hands both to an Animation. The constructor must finish loading before buildAnimation or reset
 * can use the cache.
 */
import java.io.DataInputStream;

public final class TileMap {
    
    /**
     * These five tables are parallel and indexed [group][cell]; each row has the length read for
     * that group.
     */
    protected short[][] cellTileIds;
    protected short[][] cellFrames;
    protected short[][] cellSrcX;
    protected short[][] cellSrcY;
    protected short[][] cellTransforms;
    private int groupCount;
    /**
     * Indexed [sequence][step]; each step's cell value is a group index and its delay is the
     * matching entry in sequenceDelays.
     */
    protected short[][] sequenceCells;
    protected short[][] sequenceDelays;
    /**
     * Indexed [animation][rectangle][column]; the row stays null for an animation with one
     * rectangle or fewer.
     */
    protected short[][][] frameRects;
    private int animCount;
    private ImageCache frameFactory;
    private int sequenceCount;

    public TileMap(String resource) {
        loadResource(resource);
    }

    // An empty map whose tables Animation takes from a SpriteSheet.
    TileMap() {
    }

    public final Animation buildAnimation(int frameIdx) {
        // One row per sequence step, each as long as the group the step names, so textures[i][j]
        // matches cellTileIds[group][j].
        ExImage2[][] textures = new ExImage2[sequenceCells[frameIdx].length][];
        for (int i = 0; i < textures.length; i++) {
            textures[i] = new ExImage2[cellTileIds[sequenceCells[frameIdx][i]].length];
            for (int j = 0; j < textures[i].length; j++) {
                textures[i][j] = frameFactory.getPage(cellTileIds[sequenceCells[frameIdx][i]][j]);
            }
        }
        return new Animation(this, frameIdx, textures);
    }

    private final void loadResource(String resource) {
        try {
            // The leading slash makes the name resolve from the root of the classpath.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(resource).toString()));
            // The header is 16 bytes: 8 skipped, three counts, then 2 more skipped.
            in.skip(8L);
            this.groupCount = in.readShort();
            this.sequenceCount = in.readShort();
            this.animCount = in.readShort();
            in.skip(2L);

            this.cellTileIds = new short[this.groupCount][];
            this.cellFrames = new short[this.groupCount][];
            this.cellSrcX = new short[this.groupCount][];
            this.cellSrcY = new short[this.groupCount][];
            this.cellTransforms = new short[this.groupCount][];

            for (int i = 0; i < this.groupCount; i++) {
                int n = in.readShort();
                this.cellTileIds[i] = new short[n];
                this.cellFrames[i] = new short[n];
                this.cellSrcX[i] = new short[n];
                this.cellSrcY[i] = new short[n];
                this.cellTransforms[i] = new short[n];

                // Each cell takes 8 bytes. The frame and transform are single unsigned bytes
                // (read() yields 0–255) and come before the two short source fields.
                for (int j = 0; j < n; j++) {
                    this.cellTileIds[i][j] = (short) in.readShort();
                    this.cellFrames[i][j] = (short) in.read();
                    this.cellTransforms[i][j] = (short) in.read();
                    this.cellSrcX[i][j] = (short) in.readShort();
                    this.cellSrcY[i][j] = (short) in.readShort();
                }
            }

            this.sequenceCells = new short[this.sequenceCount][];
            this.sequenceDelays = new short[this.sequenceCount][];
            for (int i = 0; i < this.sequenceCount; i++) {
                int n = in.readShort();
                this.sequenceCells[i] = new short[n];
                this.sequenceDelays[i] = new short[n];
                for (int j = 0; j < n; j++) {
                    this.sequenceCells[i][j] = (short) in.readShort();
                    this.sequenceDelays[i][j] = (short) in.readShort();
                }
            }
            
            this.frameRects = new short[this.animCount][][];
            // Skips a 4-byte entry per animation before the per-animation blocks.
            in.skip(this.animCount * 4);

            for (int frameIdx = 0; frameIdx < this.animCount; frameIdx++) {
                // Each block starts with 10 skipped bytes, the rectangle count and 4 more skipped
                // bytes; rectangle data follows only when the count exceeds 1.
                in.skip(10L);
                int rectCount = in.readShort();
                in.skip(4L);

                if (rectCount > 1) {
                    this.frameRects[frameIdx] = new short[rectCount][4];
                    // The int tag picks how the rectangles are encoded; with an unmatched tag no
                    // rectangle data is read and the rows stay zero.
                    int mode = in.readInt();

                    in.skip(4L);

                    switch (mode) {
                        case 1146636614: {
                            int base = in.readShort();
                            int step = in.readShort();

                            // Evenly spaced rectangles: base 0 steps along the first column with
                            // the second column at 0, and base 1 steps along the second. Example:
                            // step 16 and 3 rectangles give first columns 0, 16, 32, each with
                            // size 16.
                            if (base == 0) {
                                for (int i = 0; i < rectCount; i++) {
                                    this.frameRects[frameIdx][i][0] = (short) (step * i);
                                    this.frameRects[frameIdx][i][1] = 0;
                                    this.frameRects[frameIdx][i][2] = (short) step;
                                    this.frameRects[frameIdx][i][3] = -2;
                                }
                            } else if (base == 1) {
                                for (int i = 0; i < rectCount; i++) {
                                    this.frameRects[frameIdx][i][0] = 0;
                                    this.frameRects[frameIdx][i][1] = (short) (step * i);
                                    this.frameRects[frameIdx][i][2] = -1;
                                    this.frameRects[frameIdx][i][3] = (short) step;
                                }
                            }
                            break;
                        }
                        case 1162758476: {
                            int base = in.readShort();

                            // Reads every start offset, then one final end offset; each size is
                            // the next start minus this start. Example: starts 0, 10, 25 and end
                            // 40 give sizes 10, 15, 15.
                            if (base == 0) {
                                for (int i = 0; i < rectCount; i++) {
                                    this.frameRects[frameIdx][i][0] = (short) in.readShort();
                                    this.frameRects[frameIdx][i][1] = 0;
                                    this.frameRects[frameIdx][i][3] = -2;
                                }

                                for (int i = 0; i < rectCount; i++) {
                                    if (i == rectCount - 1) {
                                        // Only the last rectangle reads its end from the stream,
                                        // so exactly one extra short follows the starts.
                                        this.frameRects[frameIdx][i][2] = (short) (in.readShort() - this.frameRects[frameIdx][i][0]);
                                    } else {
                                        this.frameRects[frameIdx][i][2] = (short) (this.frameRects[frameIdx][i + 1][0] - this.frameRects[frameIdx][i][0]);
                                    }
                                }
                                
                            } else if (base == 1) {
                                for (int i = 0; i < rectCount; i++) {
                                    this.frameRects[frameIdx][i][0] = 0;
                                    this.frameRects[frameIdx][i][1] = (short) in.readShort();
                                    this.frameRects[frameIdx][i][2] = -1;
                                }

                                for (int i = 0; i < rectCount; i++) {
                                    if (i == rectCount - 1) {
                                        this.frameRects[frameIdx][i][3] = (short) (in.readShort() - this.frameRects[frameIdx][i][1]);
                                    } else {
                                        this.frameRects[frameIdx][i][3] = (short) (this.frameRects[frameIdx][i + 1][1] - this.frameRects[frameIdx][i][1]);
                                    }
                                }
                            }
                            break;
                        }
                        case 1413694802:
                            // Four shorts per rectangle, stored in column order 0 to 3 exactly as
                            // read.
                            for (int i = 0; i < rectCount; i++) {
                                for (int j = 0; j < 4; j++) {
                                    this.frameRects[frameIdx][i][j] = (short) in.readShort();
                                }
                            }
                    }
                }
            }
            this.frameFactory = new ImageCache(this.frameRects);
            in.close();
        } catch (Exception ignored) {
            System.gc();
        }
    }

    /**
     * Delegates to the image cache that loading builds after it has read every table.
     */
    public final void reset() {
        this.frameFactory.clear();
    }
}
