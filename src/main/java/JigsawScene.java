import javax.microedition.lcdui.Image;

/**
 * Builds a jigsaw round from the missing_piece.eld table. table is set only in onStart, so the
 * other methods need onStart to have run first.
 */
final class JigsawScene extends ScriptHandler {

	/** Whether this jigsaw scene has finished or not. */
	boolean finished;
	
	/**
	 * Whether only the first visibleCount layouts are loaded and the
	 * layout is kept between scenes.
	 */
	boolean partial;
	
	/** Sprite sheet containing all of the images needed for all of the jigsaw pieces. */
	public Animation spriteSheet;
	
	/** Image cache, cleared when the scene ends. */
	Image[] images;
	
	/** Rectangles (x, y, w, h) of every piece slot. */
	public int[][] pieceRects;
	
	/** Board layout id passed to FrameLayout and the scene (4 or 5). */
	public int shape;
	
	/** The number of layouts loaded while in partial mode. */
	int visibleCount;
	
	/** Shuffled layout ids of the selected scene. */
	public int[] layout;
	
	/** Read from the scene table; 0 marks the scene as finished. */
	int variant;
	
	/** Index of the randomly chosen center piece slot. */
	public int centerPiece;
	
	/** Indentifies how many pieces the whole puzzle contains. */
	public int pieceTotal;
	
	/**
	 * Mode flags for loadImage: the default mode loads the sprite sheet,
	 * the alternative mode skips loading.
	 */
	public static int defaultMode = 0;
	public static int altMode     = 1;
	
	/** Root table of the loaded jigsaw resource file. */
	private RecordTable table;
	
	/** Bounds (x, y, w, h) of the center piece area. */
	public int[] bounds;
	
	/** Random helper used for shuffling and picking. */
	private RandomUtil rng = new RandomUtil();
	
	/** Three values read from the table for the current layout. */
	int[] pieceIconInfo;
	
	/** Animation used to refer to the jigsaw puzzle piece backdrop. */
	public Animation frame;
	
	/**
	 * Reads the selected scene from the jigsaw resource table and adds the
	 * center sprite and one layer sprite per piece to the scene.
	 * 
	 * @param slot Number that uniquely identifies the scene index being built.
	 * @param cfg  Scene that receives the sprites.
	 */
	public final void onEnter(int slot, BattleScene cfg) {
		RandomUtil rng = this.rng;
		
		// Slot -48 is the same scene table that onSelect reads as -0x30. Slots -49 to -51 match
		// -0x31 to -0x33. In partial mode, the layout chosen by onSelect is kept as it is.
		RecordTable jigsawTable = this.table.tableAt(-48);
		
		/* Only reload and reshuffle the layout when not in partial mode. */
		if (false == this.partial) {
			/* Load the layout ids from the scene table. */
			this.layout = jigsawTable.tableAt(slot).tableAt(-50).refIndices;
			
			/* Randomize the layout ids before we actually work with the data. */
			this.layout = rng.shuffle(layout);
		}
		
		pieceTotal = jigsawTable.tableAt(slot).intAt(-49);
		
		variant = jigsawTable.tableAt(slot).tableAt(-51).intAt(1);
		
		/* Load the sprite sheet for the first layout. */
		loadImage(layout[0], JigsawScene.defaultMode);
		
		/* Layouts up to 17 get neighbor indices. */
		boolean hasNeighbors;
		
		// neighborIndices has group sizes only for ids 0 to 17 (0x11), so higher ids get no
		// neighbor list.
		if (layout[0] > 0x11) {
			hasNeighbors = false;
		} else {
			hasNeighbors = true;
		}
		
		/* Update the jigsaw completion status flag. */
		if (0 == variant) {
			this.finished = true;
		} else {
			this.finished = false;
		}
		
		/* Pick the board layout from the number of pieces. */
		if (2 == pieceTotal) {
			// A count of 2 uses board 4 with center slot 0 or 1, and a count of 4 uses board 5
			// with slot 0 to 3. Any other count keeps shape and centerPiece from the previous
			// call.
			this.shape = 0x04;
		}
		
		if (4 == pieceTotal) {
			this.shape = 0x05;
		}
		
		/* Pick a random slot for the center piece. */
		if(0x04 == shape) {
			centerPiece = rng.randomInRange(0, 1);
		}
		
		if(0x05 == shape) {
			centerPiece = rng.randomInRange(0, 3);
		}
		
		// centerPiece must be 0 to 3. For example, slot 2 gives anchor (0, 1).
		int[] anchor = pieceCoords(centerPiece, pieceTotal);
		cfg.setAnchorReversed(anchor[0], anchor[1]);
		
		/* Load the backdrop for this jigsaw puzzle. */
		frame = MainCanvas.animLoader.buildAnimation(0x00b4);
		cfg.setFrame(frame, 0, 0x04);
		
		/* Purge all of the current layer sprites. */
		cfg.clearLayerCounts();
		
		cfg.setLevel(shape);
		
		/* Keep a random selection of piece indices. */
		int[] pieceArray    = rng.shuffle( new int[] {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07} );
		int[] indicesToKeep = new int[pieceTotal];
		int[] zArray        = new int[pieceTotal];
		int[] rowArray      = new int[pieceTotal];
		
		/* Keep only the number of indices that will be set as Jigsaw pieces. */
		for(int p = 0; p < pieceTotal; p++) {
			indicesToKeep[p] = pieceArray[p];
		}
		
		/* Read the per-piece values from the resource table. */
		readPieceData(layout[0], indicesToKeep, zArray, rowArray);
		
		// readPieceData has just filled zArray and rowArray in the same order as indicesToKeep.
		pieceIconInfo = readPieceInfo(layout[0]);
		
		int[] neighborArray = null;
		if(hasNeighbors) {
			// Passes the piece index held in the center slot, not the slot number.
			neighborArray = neighborIndices(layout[0], indicesToKeep[centerPiece]);
		}
		int[] centerX = new int[pieceTotal];
		int[] centerY = new int[pieceTotal];
		
		int index = 0;
		
		int frames[][][] = FrameLayout.buildFrames(shape);
		
		pieceRects = new int[pieceTotal][4];
		
		// Rectangles are numbered in the order buildFrames returns them. Their total must not
		// exceed pieceTotal, which is the length of pieceRects, centerX and centerY.
		for (int i = 0; i < frames.length; i++) {
			
			for (int j = 0; j < frames[i].length; j++) {
				int[] rect = new int[4];
				
				rect[0] =  frames[i][j][0];
				rect[1] =  frames[i][j][1];
				rect[2] =  frames[i][j][2];
				rect[3] =  frames[i][j][3];
				
				// Stores the rectangle's center. For example, x 10 with width 40 gives 30.
				centerX[index] = rect[0] + rect[2] / 2;
				centerY[index] = rect[1] + rect[3] / 2;
				
				pieceRects[index][0] = rect[0];
				pieceRects[index][1] = rect[1];
				pieceRects[index][2] = rect[2];
				pieceRects[index][3] = rect[3];
				
				index ++;
			}
		}
		
		int[] area = FrameLayout.getBounds(shape);
		bounds = area;
		
		int x = area[0] + area[2] / 2;
		int y = area[1] + area[3] / 2;
		
		// The base sprite sits at the center of bounds with flag false and index 0. Each layer
		// sprite gets flag true and index i, and i also serves as its layer slot.
		cfg.addBaseSprite(new BufferedSprite(this, spriteSheet, indicesToKeep[centerPiece], hasNeighbors, x, y, zArray, rowArray, false, 0, neighborArray));
		
		for (int i = 0; i < pieceTotal; i ++) {
			cfg.addLayerSprite(new BufferedSprite(this, spriteSheet, indicesToKeep[i], hasNeighbors, centerX[i], centerY[i], zArray, rowArray, true, i, neighborArray), i);
		}
	}
	
	/** Reads three values from the table that belongs to the given layout id. */
	public final int[] readPieceInfo(int slot) {
		
		RecordTable mpTable;
		
		// Ids 0x12 to 0x23 reuse the tables of ids 0 to 0x11 in a different order. For example,
		// 0x00 and 0x22 both read -0x0d.
		switch (slot) {
		case 0x00:
			mpTable = this.table.tableAt(-0x0d);
			break;
			
		case 0x01:
			mpTable = this.table.tableAt(-0x10);
			break;
			
		case 0x02:
			mpTable = this.table.tableAt(-0x34);
			break;
			
		case 0x03:
			mpTable = this.table.tableAt(-0x29);
			break;
				
		case 0x04:
			mpTable = this.table.tableAt(-0x1e);
			break;
				
		case 0x05:
			mpTable = this.table.tableAt(-0x37);
			break;
				
		case 0x06:
			mpTable = this.table.tableAt(-0x06);
			break;
				
		case 0x07:
			mpTable = this.table.tableAt(-0x2a);
			break;
				
		case 0x08:
			mpTable = this.table.tableAt(-0x4c);
			break;
			
		case 0x09:
			mpTable = this.table.tableAt(-0x09);
			break;

		case 0x0a:
			mpTable = this.table.tableAt(-0x2f);
			break;
				
		case 0x0b:
			mpTable = this.table.tableAt(-0x1c);
			break;
				
		case 0x0c:
			mpTable = this.table.tableAt(-0x3d);
			break;
				
		case 0x0d:
			mpTable = this.table.tableAt(-0x16);
			break;
			
		case 0x0e:
			mpTable = this.table.tableAt(-0x44);
			break;
				
		case 0x0f:
			mpTable = this.table.tableAt(-0x13);
			break;
				
		case 0x10:
			mpTable = this.table.tableAt(-0x38);
			break;
				
		case 0x11:
			mpTable = this.table.tableAt(-0x2b);
			break;
				
		case 0x12:
			mpTable = this.table.tableAt(-0x2a);
			break;
			
		case 0x13:
			mpTable = this.table.tableAt(-0x06);
			break;

		case 0x14:
			mpTable = this.table.tableAt(-0x2b);
			break;
				
		case 0x15:
			mpTable = this.table.tableAt(-0x1c);
			break;
				
		case 0x16:
			mpTable = this.table.tableAt(-0x1e);
			break;
				
		case 0x17:
			mpTable = this.table.tableAt(-0x4c);
			break;
				
		case 0x18:
			mpTable = this.table.tableAt(-0x16);
			break;
			
		case 0x19:
			mpTable = this.table.tableAt(-0x2f);
			break;
			
		case 0x1a:
			mpTable = this.table.tableAt(-0x37);
			break;
			
		case 0x1b:
			mpTable = this.table.tableAt(-0x10);
			break;
				
		case 0x1c:
			mpTable = this.table.tableAt(-0x29);
			break;
				
		case 0x1d:
			mpTable = this.table.tableAt(-0x34);
			break;
				
		case 0x1e:
			mpTable = this.table.tableAt(-0x44);
			break;
			
		case 0x1f:
			mpTable = this.table.tableAt(-0x09);
			break;

		case 0x20:
			mpTable = this.table.tableAt(-0x13);
			break;
				
		case 0x21:
			mpTable = this.table.tableAt(-0x3d);
			break;
				
		case 0x22:
			mpTable = this.table.tableAt(-0x0d);
			break;
				
		case 0x23:
			mpTable = this.table.tableAt(-0x38);
			break;
			
		default:
			mpTable = table.tableAt(0x00);
			break;
		}
		
		/* Read columns 1 to 3 of the selected table. */
		int[] retval = new int[3];
		// Columns that do not hold integers read as 0.
		retval[0] = mpTable.intAt(0x01);
		retval[1] = mpTable.intAt(0x02);
		retval[2] = mpTable.intAt(0x03);
		
		return retval;
	}
	
	/**
	 * Maps the center piece index to its quadrant on a 2x2 grid.
	 * 
	 * @param centerpiece
	 * @param total
	 * @return array {x,y}
	 */
	public final int[] pieceCoords(final int centerpiece, final int total) {
		
		// centerpiece must be 0 to 3, otherwise the lookup throws.
		int[][] coords = {
			{0, 0},
			{1, 0},
			{0, 1},
			{1, 1}
		};
		
		int[] retval = new int[2];
		retval[0] = coords[centerpiece][0];
		retval[1] = coords[centerpiece][1];
		
		return retval;
	}
	
	/**
	 * Collects the other indices in the center piece's group of 4 or 8,
	 * depending on the layout id. The last entry is always 16.
	 */
	public final int[] neighborIndices(final int slot, final int centerPiece) {
		
		/* Group size for each layout id. */
		int[] proportionArray = new int[] {4, 4, 8, 4, 8, 4, 4, 8, 4, 4, 8, 8, 8, 4, 4, 4, 4, 4};
		// slot must be 0 to 17, the 18 entries of this table, which onEnter ensures through its
		// layout[0] <= 0x11 check.
		int groupSize = proportionArray[slot];
		
		/* Marks which indices belong to the group. */
		int[] majorLine = new int[0x08];
		
		/* Initialize the check graph to begin by saying every index is invalid. */
		for(int i = 0; i < 0x08; i++) {
			majorLine[i] = 0x00;
		}
		
		int first = 0x00;
		int last = 0x00;
		
		// A group of 4 is whichever half (0 to 3 or 4 to 7) holds the center piece. A group of 8
		// covers all indices.
		if(0x04 == groupSize) {
			if (centerPiece < 4) {
				first = 0x00;
				last = 0x03;
			} else {
				first = 0x04;
				last = 0x07;
			}
		}
		
		if(0x08 == groupSize) {
			first = 0x00;
			last = 0x07;
		}
		
		/* Inclusively iterate from first to last, set true. */
		for(int i = first; i <= last; i++) {
			majorLine[i] = 0x01;
		}
		
		/* The center piece itself is not a neighbor. */
		majorLine[centerPiece] = 0x00;
		
		int[] neighborArray = new int[groupSize];
		
		// The group holds groupSize - 1 other indices, so filling stops just before this
		// entry. Example: group 4 with center 5 gives {4, 6, 7, 16}.
		neighborArray[groupSize - 1] = 16;
		
		/* Offset for the below neighbors array. */
		int offset = 0;
		
		/* Gather all marked indices. */
		for(int i = first; i <= last; i++) {
			
			if(majorLine[i] > 0x00) {
				neighborArray[offset] = i;
				offset++;
			}
		}
		
		return neighborArray;
	}
	
	/**
	 * Reads columns 2 and 3 of each kept piece from the table that belongs
	 * to the given layout id.
	 * 
	 * @param slot       Number that uniquely identifies the jigsaw scene to be ordered.
	 * @param indice     Reference to the predetermined jigsaw piece ordering for this scene.
	 * @param zArray     Receives column 2 of each piece.
	 * @param angleArray Receives column 3 of each piece.
	 */
	public final void readPieceData(final int slot, final int[] indice, int[] zArray, int[] angleArray) {
		
		RecordTable pieceTable;
		/* The number of jigsaw pieces that are necessary to construct the scene. */
		int count = pieceTotal;
		
		// Ids above 0x11 fall back to the same table as id 0.
		switch (slot) {
		case 0x00:
			pieceTable = this.table.tableAt(-0x3f);
			break;
			
		case 0x01:
			pieceTable = this.table.tableAt(-0x02);
			break;
			
		case 0x02:
			pieceTable = this.table.tableAt(-0x19);
			break;
			
		case 0x03:
			pieceTable = this.table.tableAt(-0x07);
			break;
				
		case 0x04:
			pieceTable = this.table.tableAt(-0x04);
			break;
				
		case 0x05:
			pieceTable = this.table.tableAt(-0x0c);
			break;
				
		case 0x06:
			pieceTable = this.table.tableAt(-0x3e);
			break;
				
		case 0x07:
			pieceTable = this.table.tableAt(-0x0b);
			break;
				
		case 0x08:
			pieceTable = this.table.tableAt(-0x20);
			break;
			
		case 0x09:
			pieceTable = this.table.tableAt(-0x49);
			break;

		case 0x0a:
			pieceTable = this.table.tableAt(-0x28);
			break;
				
		case 0x0b:
			pieceTable = this.table.tableAt(-0x40);
			break;
				
		case 0x0c:
			pieceTable = this.table.tableAt(-0x35);
			break;
				
		case 0x0d:
			pieceTable = this.table.tableAt(-0x01);
			break;
			
		case 0x0e:
			pieceTable = this.table.tableAt(-0x4d);
			break;
				
		case 0x0f:
			pieceTable = this.table.tableAt(-0x03);
			break;
				
		case 0x10:
			pieceTable = this.table.tableAt(-0x2d);
			break;
				
		case 0x11:
			pieceTable = this.table.tableAt(-0x23);
			break;
				
		default:
			pieceTable = this.table.tableAt(-0x3f);
			break;
		}
		
		for(int p = 0; p < count; p++) {
			// Rows are 1-based, so piece index 0 reads row 1.
			zArray[p]    = pieceTable.tableAt(1 + indice[p]).intAt(0x02);
			angleArray[p] = pieceTable.tableAt(1 + indice[p]).intAt(0x03);
		}
	}
	
	/**
	 * Loads the jigsaw resource table and resets the scene state.
	 * 
	 * @param cfg Scene this handler belongs to.
	 * 
	 * @return Always true.
	 */
	public final boolean onStart(BattleScene cfg) {
		
		/* Load the binary resource file containing all needed data. */
		try {
			// On failure the trace is printed and table keeps its previous value.
			table = new ResourceLoader("/missing_piece.eld").getFirstTable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Four image slots, which onEnd clears.
		images = new Image[0x04];
		
		partial = false;
		
		// Two layouts are loaded by default in partial mode. onSelect lowers this to the layout
		// count.
		visibleCount = 0x02;
		
		return true;
	}
	
	/**
	 * Loads the sprite sheet animation that belongs to the given layout id.
	 * 
	 * @param slot Layout id.
	 * @param mode altMode skips loading.
	 */
	public final void loadImage(final int slot, int mode) {
		
		int animID = 0x00;
		
		// Ids 0 to 0x23 map to animation 0x6b + id, so 0x10 maps to 0x7b. Any other id keeps 0.
		switch (slot) {
		
		case 0x00:
			animID = 0x6b;
			break;
			
		case 0x01:
			animID = 0x6c;
			break;
			
		case 0x02:
			animID = 0x6d;
			break;
			
		case 0x03:
			animID = 0x6e;
			break;
				
		case 0x04:
			animID = 0x6f;
			break;
				
		case 0x05:
			animID = 0x70;
			break;
				
		case 0x06:
			animID = 0x71;
			break;
				
		case 0x07:
			animID = 0x72;
			break;
				
		case 0x08:
			animID = 0x73;
			break;
			
		case 0x09:
			animID = 0x74;
			break;

		case 0x0a:
			animID = 0x75;
			break;
				
		case 0x0b:
			animID = 0x76;
			break;
				
		case 0x0c:
			animID = 0x77;
			break;
				
		case 0x0d:
			animID = 0x78;
			break;
			
		case 0x0e:
			animID = 0x79;
			break;
				
		case 0x0f:
			animID = 0x7a;
			break;
				
		case 0x10:
			animID = 0x7b;
			break;
				
		case 0x11:
			animID = 0x7c;
			break;
				
		case 0x12:
			animID = 0x7d;
			break;
			
		case 0x13:
			animID = 0x7e;
			break;

		case 0x14:
			animID = 0x7f;
			break;
				
		case 0x15:
			animID = 0x80;
			break;
				
		case 0x16:
			animID = 0x81;
			break;
				
		case 0x17:
			animID = 0x82;
			break;
			
		case 0x18:
			animID = 0x83;
			break;
			
		case 0x19:
			animID = 0x84;
			break;
				
		case 0x1a:
			animID = 0x85;
			break;
				
		case 0x1b:
			animID = 0x86;
			break;
				
		case 0x1c:
			animID = 0x87;
			break;
			
		case 0x1d:
			animID = 0x88;
			break;

		case 0x1e:
			animID = 0x89;
			break;
			
		case 0x1f:
			animID = 0x8a;
			break;
			
		case 0x20:
			animID = 0x8b;
			break;
			
		case 0x21:
			animID = 0x8c;
			break;
			
		case 0x22:
			animID = 0x8d;
			break;
			
		case 0x23:
			animID = 0x8e;
			break;
				
		default:
			break;
		}
		
		// In altMode the id is still computed but then discarded.
		if (altMode == mode) {
			return;
		}
		spriteSheet = MainCanvas.animLoader.buildAnimation(animID);
	}
	
	/**
	 * Reads and shuffles the layout of the given scene and loads
	 * the sprite sheets of its layouts.
	 * 
	 * @param slot Number that uniquely identifies the jigsaw scene that is being loaded.
	 */
	public final void onSelect(final int slot) {
		
		RandomUtil rng = this.rng;
		
		RecordTable jigsawTable = this.table.tableAt(-0x30);
		
		/* Load the layout ids from the scene table. */
		layout  = jigsawTable.tableAt(slot).tableAt(-0x32).refIndices;
		pieceTotal = jigsawTable.tableAt(slot).intAt(-0x31);
		variant  = jigsawTable.tableAt(slot).tableAt(-0x33).intAt(0x01);
		
		/* Randomize the layout ids before we actually work with the data. */
		layout = rng.shuffle(layout);
		
		if (partial) {
			
			/* Never load more layouts than there are. */
			if (visibleCount > layout.length) {
				// The field itself is lowered, so the smaller count stays in effect for later
				// selections.
				visibleCount = layout.length;
			}
				
			for (int index = 0; index < visibleCount; index++) {
				loadImage(layout[index], JigsawScene.defaultMode);
			}
		} else {
			// Each layout's sheet is loaded in turn, so spriteSheet ends up holding the last one.
			// onEnter later loads the sheet for layout[0] again.
			for (int frame = 0; frame < layout.length; frame++) {
				loadImage(layout[frame], JigsawScene.defaultMode);
			}
		}
		
		// The same backdrop id that onEnter uses. The returned Animation is not kept here.
		MainCanvas.animLoader.buildAnimation(0x00b4);
	}
	
	/* Releases the cached images. */
	public final void onEnd() {
		// Only the references are dropped. The array itself stays for the next round.
		images[0] = null;
		images[1] = null;
		images[2] = null;
		images[3] = null;
	}
}
