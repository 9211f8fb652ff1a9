/*
 * Builds a board scene for one entry of a record table. onStart creates the Random and loads the
 * table, and onSelect builds the animations that the entry's script ids call for. onEnter must
 * come after onSelect for the same id, since pieces are built from the animation fields it sets.
 * onEnter lays out the level's grid of cells, fills each cell with a random number of pieces
 * placed in sub-blocks, and registers them with the scene. It sums each cell's piece values, and
 * resolveOverlaps uses those sums to choose the scene anchor.
 */
import java.io.IOException;
import java.util.Random;

final class BoardGenerator extends ScriptHandler {

	/**
	 * Anchors the scene on the cell whose pieces have the largest total value. A 2x2 grid is the
	 * largest layout, so at most four cells can tie and coord has four slots.
	 */
	private final void resolveOverlaps(final int[][] dim, final Piece[][][] cands, final BattleScene scene) {
		// There are two passes: the first finds the maximum sum, and the second records every cell
		// that equals it.
		int largestValue = dim[0][0];
		for(int i = 0; i < dim.length; i++) {
			for(int j = 0; j < dim[i].length; j++) {
				if((dim[i][j] > largestValue))
					largestValue = dim[i][j];
			}
		}
		
		int largestCount = 0; 
		final int[][] coord = new int[4][];
		for(int i = 0; i < dim.length; i++) {
			for(int j = 0; j < dim[i].length; j++) {
				if(largestValue == dim[i][j]) {	
					coord[largestCount] = new int[2];
					coord[largestCount][0] = i;
					coord[largestCount][1] = j;
					largestCount++;				
				}
			}
		}
		// On a tie, the first tied cell with a piece that can step up wins; otherwise every tied
		// cell except the last steps its first piece down and the last becomes the anchor.
		if(largestCount > 1) {
			boolean breaks = false; 
			for(int row = 0; row < largestCount; row++) {
				for(int col = 0; col < cands[coord[row][0]][coord[row][1]].length; col++) {
					if(true == cands[coord[row][0]][coord[row][1]][col].stepUp()) {
						breaks = true;
						scene.setAnchor(coord[row]);
						break;					
					}
				}
				if(true == breaks)
					break;
			}
			if(false == breaks) {
				for(int k = 0; k < largestCount - 1; k++) 
						cands[coord[k][0]][coord[k][1]][0].stepDown();						
				scene.setAnchor(coord[largestCount - 1]);
			}
		}
		else
			scene.setAnchor(coord[0]);
	}

	/**
	 * block is {x, y, width, height}. split 0 halves the height and split 1 halves the width. For
	 * three parts one half stays whole and the other is cut in two, so block {0,0,100,60} with
	 * split 0 and align 0 gives {0,0,100,30}, {0,30,50,30} and {50,30,50,30}. Odd sizes lose a
	 * pixel to integer halving.
	 */
	private final int[][] splitBlock(int[] block, int parts, int split) {
		if(1 == parts)
			return new int[][] {
				block
		};
		else if(2 == parts) {
			if(0 == split) {
				return new int[][] {
				        { 
				          block[0], block[1], block[2], block[3] / 2 
				        }
				        , { 
				          block[0], block[1] + block[3] / 2, block[2], block[3] / 2 
				        }
				};
			}
			else {
				return new int[][] {
				        { 
				          block[0], block[1], block[2] /2, block[3] 
				        }
				        , { 
				          block[0] + block[2] / 2, block[1], block[2] / 2, block[3] 
				        }
				};
			}	
		}
		else if(3 == parts) {
			// align chooses which half stays whole: 0 keeps the top (or left) half whole, and 1
			// keeps the bottom (or right) half whole.
			int align = Math.abs(random.nextInt()) % 2;
			if(0 == split) {
				if(0 == align) {					
					return new int[][] {
					       {
					         block[0], block[1], block[2], block[3] / 2 
					       }
					       , {
					         block[0], block[1] + block[3] / 2, block[2] / 2, block[3] / 2
					       }
					       , {
					         block[0] + block[2] / 2, block[1] + block[3] / 2, block[2] / 2, block[3] / 2
					       }
					}; 
				}
				else {
					return new int[][] {
					       {
				         block[0], block[1] + block[3] / 2, block[2], block[3] / 2 
				       }
					      , {
				         block[0], block[1], block[2] / 2, block[3] / 2 
				       }
					      , {
				         block[0] + block[2] / 2, block[1], block[2] / 2, block[3] / 2 
				       }
					};
				}
			}
			else {
				if(0 == align) {
					return new int[][] {
					       {
				         block[0], block[1], block[2] / 2, block[3] 
				       }
					      , {
				         block[0] + block[2] / 2, block[1], block[2] / 2, block[3] / 2 
				       }
					      , {
				         block[0] + block[2] / 2, block[1] + block[3] / 2, block[2] / 2, block[3] / 2 
				       } };
				}
				else {
					return new int[][] {
					       {
				         block[0] + block[2] / 2, block[1], block[2] / 2, block[3] 
				       }
					      , {
				         block[0], block[1], block[2] / 2, block[3] / 2 
				       }
					      , {
				         block[0], block[1] + block[3] / 2, block[2] / 2, block[3] / 2 
				       } };				
				}
			}			
		}	
		// Any other part count, including 0, yields null.
		return null;	
	}
	
	private final boolean contains(final int[] attrs, final int attr) {
		for(int i = 0; i < attrs.length; i++) {
			if(attrs[i] == attr)
		        return true;
		}	
		return false;
	}
	
	/**
	 * Builds the pieces that come from the two stacking ids, read at -12 and -13: PieceStack for
	 * -12 and RepeatingSprite for -13. It returns null when neither id is in attrs or when the
	 * count and split do not suit them. The result never holds more pieces than subUnits, so
	 * onEnter can copy it into the leading slots.
	 */
	private final Piece[] createParts(int subUnits, int split, int[] attrs) {
		Piece[] pieces = null;
		
		final boolean hasPieceStack = contains(attrs, resource.intAt(-12));
		final boolean hasRepeatingSprite = contains(attrs, resource.intAt(-13));
		
		if(false == hasPieceStack && false == hasRepeatingSprite)
			return null;
		
		if(1 == subUnits) {
			pieces = new Piece[1];
			if(true == hasPieceStack && true == hasRepeatingSprite) {
				int which = Math.abs(random.nextInt()) % 2;
				if(0 == which)
		    	    pieces[0] = new PieceStack(pairedSprite, pairedPartSprite, random);
				else 
					pieces[0] = new RepeatingSprite(stripSprite, random);
				return pieces;	
			}
			else if(true == hasPieceStack) {
				pieces[0] = new PieceStack(pairedSprite, pairedPartSprite, random);
				return pieces;	
			}
			else if(true == hasRepeatingSprite) {
				pieces[0] = new RepeatingSprite(stripSprite, random);
				return pieces;					
			}
		}
		else if(2 == subUnits) {			
			// With two sub-units PieceStacks need split 0 and RepeatingSprites need split 1; every
			// other combination falls through to null.
			if(true == hasPieceStack && 0 == split) {
				// count is 1 or 2, so it never exceeds the two blocks.
				final int count = Math.abs(random.nextInt()) % 2 + 1;
				pieces = new Piece[count];
				for(int j = 0; j < pieces.length; j++) 
					pieces[j] = new PieceStack(pairedSprite, pairedPartSprite, random);
				return pieces;
			}
			else if(true == hasRepeatingSprite && 1 == split) {
				final int count = Math.abs(random.nextInt()) % 2 + 1;
				pieces = new Piece[count];
				for(int j = 0; j < pieces.length; j++) 
					pieces[j] = new RepeatingSprite(stripSprite, random);
				return pieces;
			}
		}
		else if(3 == subUnits) {		
			if(true == hasPieceStack && 0 == split) {
    	        pieces = new Piece[1];
    	        pieces[0] = new PieceStack(pairedSprite, pairedPartSprite, random);
    	        return pieces;			
			}
			else if(true == hasRepeatingSprite && 1 == split) {
    	        pieces = new Piece[1];
    	        pieces[0] = new RepeatingSprite(stripSprite, random);
    	        return pieces;
			}
		}
		
	    return null;
	}
	
	/**
	 * Expects one block per piece. Each anchor lands 1 to regionWidth - 1 past the block origin,
	 * so the piece's offset size still fits; block width 100 with offsetX 30 gives X from x + 1 to
	 * x + 69. Regions narrower than 2 leave a modulus of zero or less.
	 */
	private final void placeParts(final int[][] blocks, final Piece[] pieces) {
		for(int i = 0; i < blocks.length; i++) {

			final int regionWidth = blocks[i][2] - pieces[i].offsetX;
			final int regionHeight = blocks[i][3] - pieces[i].offsetY;
			pieces[i].anchorX = (short)(blocks[i][0] + Math.abs(random.nextInt()) % (regionWidth-1) + 1);
			pieces[i].anchorY = (short)(blocks[i][1] + Math.abs(random.nextInt()) % (regionHeight-1) + 1);
		}
	}

	/**
	 * Drops the two stacking ids, picks one of the remaining attributes at random and maps it to a
	 * piece type, returning null if none matches. At least one non-stacking attribute must remain,
	 * or the modulus below is zero.
	 */
	private final Piece pickPart(final int[] attributes) {
		int count = 0;
		int[] resolvedAttr = new int[attributes.length];
		for(int i = 0; i < attributes.length; i++) {
			if(resource.intAt(-12) != attributes[i] && resource.intAt(-13) != attributes[i]) {
				resolvedAttr[count++] = attributes[i];
			}
		}

		int which = Math.abs(random.nextInt()) % count;
		       
		if(resource.intAt(-2) == resolvedAttr[which])
			return new AnimatedSprite(animSprite);
		
        else if(resource.intAt(-3) == resolvedAttr[which])
        	return new Wanderer(wandererSprite);

        else if(resource.intAt(-1) == resolvedAttr[which]) 
        	return new StripSprite(stripSprite);        
       
        else if(resource.intAt(-5) == resolvedAttr[which]) 
        	return new PairedSprite(pairedSprite, pairedPartSprite);

        else if(resource.intAt(0) == resolvedAttr[which]) 
        	return new ExImage(imageSprite);

        else if(resource.intAt(-4) == resolvedAttr[which]) 
        	return new ExImage(altImageSprite);     
        
        else if(resource.intAt(-11) == resolvedAttr[which]) {
        	// The moving-strip id picks one of its two animations with equal odds.
        	int moving = Math.abs(random.nextInt()) % 2;
        	if(0 == moving)
        		return new StripSprite(movingStripSprite);	        	
        	else
        		return new StripSprite(movingStripAltSprite);
        }
		
		return null;
	}
	
	/**
	 * Reads the entry's script ids (-7), its layout number (-8), its unit count range (items 1 and
	 * 2 of -10) and the two attributes passed to each piece's randomize (-9).
	 */
	public final void onEnter(int id, BattleScene idle) {
		idle.setFrame(frameSprite, 0, 3);
		
		final RecordTable big = resource.tableAt(-6);
		final int[] scripts = big.tableAt(id).tableAt(-7).refIndices;
		// The stored layout number is one above the FrameLayout index that buildFrames expects.
		int frame = big.tableAt(id).intAt(-8) - 1;
	    final int minUnits = big.tableAt(id).tableAt(-10).intAt(1);
	    final int maxUnits = big.tableAt(id).tableAt(-10).intAt(2);	   
	    	 
	    final int[] attributes = new int[2];  	    
	    attributes[0] = big.tableAt(id).tableAt(-9).intAt(1);
	    attributes[1] = big.tableAt(id).tableAt(-9).intAt(2);	    
		
	    final int[][][] coord = FrameLayout.buildFrames(frame);
	    idle.clearLayerCounts();
    	idle.setLevel(frame);
	    
	    final int[][] sumWidths = new int[coord.length][];
	    final Piece[][][] initedPieces = new Piece[coord.length][][];
	    
		for(int i = 0; i < coord.length; i++) {
		       sumWidths[i] = new int[coord[i].length];
		       initedPieces[i] = new Piece[coord[i].length][];
		    for(int j = 0; j < coord[i].length; j++) {
		    	// count falls in minUnits..maxUnits inclusive, so a range of 1..3 gives 1, 2 or 3;
		    	// splitBlock only returns blocks for 1 to 3 parts.
		    	int count = Math.abs(random.nextInt()) % (maxUnits - minUnits + 1) + minUnits;
		    	initedPieces[i][j] = new Piece[count];
		    	   int align = Math.abs(random.nextInt()) % 2;
			       int[][] blocks = splitBlock(coord[i][j], count, align);
			       
			       Piece[] pickedPieces = createParts(count, align, scripts);
			       int picked = 0;
			       if(null != pickedPieces)
			           picked = pickedPieces.length;
			       // Pieces from createParts take the first slots, and pickPart fills the rest.
			       for(int k = 0; k < picked; k++) 
			    	   initedPieces[i][j][k] = pickedPieces[k];
			       for(int k = picked; k < count; k++)
			           initedPieces[i][j][k] = pickPart(scripts);		   
			       // randomize runs before placeParts because placement subtracts each piece's
			       // offsetX/offsetY, which randomize can set, as AnimatedSprite does.
			       for(int k = 0; k < count; k++) {
			    	   initedPieces[i][j][k].randomize(random, attributes);
				       sumWidths[i][j] += initedPieces[i][j][k].totalValue();
			       }            
    	           placeParts(blocks, initedPieces[i][j]);
    		       idle.addBaseSprites(initedPieces[i][j]);
    		       // The layer index is the cell's row-major position: row 1, column 0 of a
    		       // two-column grid gives 2.
    		       idle.addLayerSprites(initedPieces[i][j], i * coord[i].length + j);	          			        	   
	        }	   
		}
		resolveOverlaps(sumWidths, initedPieces, idle);		
	}
	
	/**
	 * The Animation fields are set by onSelect only for the script ids present, and otherwise keep
	 * any earlier value.
	 */
	private RecordTable resource;		
	private Animation altImageSprite;
	private Animation pairedPartSprite;
	private Animation animSprite;
	private Animation movingStripSprite;
	private Animation wandererSprite;
	private Animation stripSprite;
	private Animation imageSprite;
	private Animation pairedSprite;
	private Animation movingStripAltSprite;
	private Animation frameSprite;
	
	private Random random;

	/**
	 * On IOException only the stack trace is printed and true is still returned, leaving resource
	 * unset.
	 */
	public final boolean onStart(BattleScene unit) {
		random = new Random();
		try {			
		    resource = new ResourceLoader("/BigNumber.eld").getFirstTable();
		} catch (IOException e) {
			e.printStackTrace();
		}      	
	  	return true;
	}
	
	/**
	 * frameSprite is always built. The -13 and -12 ids build the same animations as -1 and -5,
	 * because RepeatingSprite draws with stripSprite and PieceStack with the paired sprites.
	 */
	public final void onSelect(int id) {
		final RecordTable resources = resource.tableAt(-6);	
		final int[] scripts = resources.tableAt(id).tableAt(-7).refIndices;		
	    frameSprite = MainCanvas.animLoader.buildAnimation(86);	
		
		for(int i = 0; i < scripts.length; i++) {		
			if(resource.intAt(-2) == scripts[i]) 
				animSprite = MainCanvas.animLoader.buildAnimation(0);   
			else if(resource.intAt(-3) == scripts[i])    
				wandererSprite = MainCanvas.animLoader.buildAnimation(1);							
			else if(resource.intAt(-1) == scripts[i]) 
				stripSprite = MainCanvas.animLoader.buildAnimation(2); 
			else if(resource.intAt(-13) == scripts[i]) 
				stripSprite = MainCanvas.animLoader.buildAnimation(2); 
			else if(resource.intAt(-5) == scripts[i]) {
				pairedSprite = MainCanvas.animLoader.buildAnimation(46);
				pairedPartSprite = MainCanvas.animLoader.buildAnimation(8);
			}      
			else if(resource.intAt(0) == scripts[i]) 
				imageSprite = MainCanvas.animLoader.buildAnimation(7); 
			else if(resource.intAt(-4) == scripts[i]) 
				altImageSprite = MainCanvas.animLoader.buildAnimation(6);     
			else if(resource.intAt(-12) == scripts[i]) {
				pairedSprite = MainCanvas.animLoader.buildAnimation(46);
				pairedPartSprite = MainCanvas.animLoader.buildAnimation(8);
			}
			else if(resource.intAt(-11) == scripts[i]) {
				movingStripSprite = MainCanvas.animLoader.buildAnimation(4);
				movingStripAltSprite = MainCanvas.animLoader.buildAnimation(3);
			}
		}	
	}
}
