/*
 * Builds a more-or-less round: two board zones get random counts of symbols, and the cursor is set
 * on the zone holding more. handle creates the random source and reads the configuration tree.
 * onTick loads the animations of every tile kind the level's order can use. onEvent then picks one
 * kind, draws the counts, may group some items into block pieces and spreads the rest over a 5 x 3
 * grid in each zone; the face-row kind goes through dealAndCompare instead. The calls must come in
 * that order: handle, onTick for the level, then onEvent.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class MoreOrLessScreen extends Sequencer
{
	private Animation chainTile;

	private Animation jokerTile;

	private Animation cardTile;

	private Animation rowTile;

	private Animation sideTile;

	private Animation wildTile;

	private Animation lockTile;

	private Animation bonusTile;

	/**
	 * Three face-tile animations, filled by onTick when the face-row kind is in play and handed to
	 * each CardRow.
	 */
	private Animation[] tileSet;

	private Animation backgroundTile;

	private Animation numberTile;

	/**
	 * Animation 25, loaded for both the card and the row kinds and given to every block piece.
	 */
	private Animation borderTile;

	private RandomSource rng;

	/**
	 * Tree read in handle; negative keys select the per-level nodes and the ids that are compared
	 * with order entries and with the level's two flag values.
	 */
	private ConfigNode config;

	public static Image[] cardImages = new Image[] { Image.createImage(110,
			42), Image.createImage(110, 42) };

	/**
	 * Builds two rows of four face tiles, the second one differing from the
	 * first in some positions, and puts the cursor on the row with the
	 * larger span.
	 */
	private void dealAndCompare(PuzzleScreen screen)
	{
		CardRow[] sprites = new CardRow[2];

		int[][][] cells = LevelLayout.getCells(screen.getBoardId());

		int[][] indices = new int[2][4];
		// Both rows start identical, with one random face tile per slot.
		for (int k = 0; k < indices[0].length; k++)
		{
			indices[0][k] = rng.nextInt(0, tileSet.length - 1);
			indices[1][k] = indices[0][k];
		}

		// Between 1 and 4 distinct slots, taken from the permutation, are redrawn through
		// nextIntExcept with the slot's current tile as the excluded value.
		int[] seq = rng.randomPermutation(0, indices[1].length);
		int numSwaps = rng.nextInt(1, indices[1].length);
		for (int k = 0; k < numSwaps; k++)
			indices[1][seq[k]] = rng.nextIntExcept(0, tileSet.length - 1,
					indices[1][seq[k]]);

		for (int k = 0; k < sprites.length; k++)
		{
			sprites[k] = new CardRow(tileSet, indices[k], rng);
			// Each row is centred in the first cell of zone k.
			sprites[k].posX = (short) (cells[k][0][0] + cells[k][0][2] / 2);
			sprites[k].posY = (short) (cells[k][0][1] + cells[k][0][3] / 2);
		}

		// Only the index sums decide; on a tie, e.g. tiles 0 and 2 swapped into 2 and 0, the
		// cursor goes to row 1.
		if (sprites[0].computeSpan() > sprites[1].computeSpan())
			screen.setCursorAt(0, 0);
		else
			screen.setCursorAt(0, 1);

		// Old sprites are dropped only after both rows are built, and row k goes into zone k.
		screen.clearSprites();
		screen.addSprite(sprites[0], 0);
		screen.addSprite(sprites[1], 1);
	}

	public final void onEvent(int levelId, PuzzleScreen screen)
	{
		int[] iseq;
		// Board 0 is used for every round; its cells are {x, y, width, height} rectangles.
		screen.setBoardId(0);

		int[][][] cells = LevelLayout.getCells(screen.getBoardId());

		screen.setLabel(backgroundTile, 0);

		ConfigNode n = config.getChild(-11).getChild(levelId);
		int framesPerSymbol = 0;
		// Every random count lies in diffMin..diffMax, and diffNb is the number of extra symbols.
		// The two values under -16 are flags, compared with the ids at -19, -1 and -4 to switch
		// effects on.
		int diffMin = n.getInt(-15);
		int diffMax = n.getInt(-17);
		int diffNb = n.getInt(-14);

		int dragInto01 = n.getChild(-16).getInt(1);
		int dragInto02 = n.getChild(-16).getInt(2);

		// A value of 1 enables block pieces; below it is cleared for kinds other than card and
		// row.
		int rowTileChance = n.getInt(-13);

		// Conseguimos el tipo de elemento a mostrar.
		int xo = order[rng.nextInt(0, order.length - 1)];
		Animation tile = null;

		if (config.getInt(-3) == xo)
			tile = cardTile;
		else if (config.getInt(-8) == xo)
			tile = sideTile;
		else if (config.getInt(-18) == xo)
			tile = rowTile;
		else if (config.getInt(0) == xo)
		{
			// Un caso particular: las filas de caras.
			dealAndCompare(screen);
			// Returning skips the count logic, because dealAndCompare has already set the cursor
			// and the sprites.
			return;
		}
		else
		{
			if (config.getInt(-2) == xo)
				tile = numberTile;
			else if (config.getInt(-10) == xo)
				tile = jokerTile;
			else if (config.getInt(-20) == xo)
				tile = wildTile;
			else if (config.getInt(-6) == xo)
				tile = bonusTile;
			else if (config.getInt(-7) == xo)
				tile = lockTile;
			else if (config.getInt(-5) == xo)
				tile = chainTile;
		}

		if (tile != rowTile && tile != cardTile)
			rowTileChance = 0;

		// Frames por simbolo y cantidad de simbolos distintos.
		int rowTileChances[] = null;
		int symbolCount = 0;
		// Number tiles keep their last frame for the centre piece and use one frame per symbol
		// over half of the rest, so 21 frames give 10 symbols. Other kinds use 3 frames per
		// symbol, so 12 frames give 4.
		if (numberTile == tile)
		{
			framesPerSymbol = 1;
			symbolCount = (tile.getFrameCount() - 1) / framesPerSymbol / 2;
		}
		else
		{
			framesPerSymbol = 3;
			symbolCount = tile.getFrameCount() / framesPerSymbol;
		}

		// Conseguimos numeros "random".
		int rowTileFrame1 = 0;
		if (diffNb != 0)
		{
			// Entry 0 is the main symbol and the next diffNb entries are distinct extra symbols,
			// so diffNb must be below symbolCount.
			iseq = rng.randomPermutation(0, symbolCount);
			rowTileFrame1 = iseq[0];
			rowTileChances = new int[diffNb];
			for (int j = 0; j < rowTileChances.length; j++)
			{
				rowTileChances[j] = iseq[j + 1];
			}
		}
		else
		{
			// Without extras, rowTileChances stays null and only the main symbol is counted.
			rowTileFrame1 = rng.nextInt(0, symbolCount - 1);
		}

		// Diferencia de numeros...
		int[] chancess =
		{ 0, 0 };
		// chancess[side] counts the main symbol and chancesss[side][k] counts extra symbol k; side
		// is also the zone index.
		int[][] chancesss = new int[2][];

		// Eleccion de los numeros.
		randomizeCounts(chancess, chancesss, diffMin, diffMax, rowTileChances);

		// Igualdad: uno de los dos debe recibir mas que el otro.
		if (sumCounts(chancess, chancesss, 0) == sumCounts(chancess,
				chancesss, 1))
		{
			// Para que no salgan iguales, lo mas simple...
			int k = rng.nextInt(0, 1);
			// A tie is broken by moving one side's main count by one: up when the total is the
			// lowest possible, down when it is the highest, otherwise either way. For example,
			// diffNb 0, range 3..6 and both sides at 3 gives 4 against 3. After this the totals
			// always differ.
			if ((diffNb + 1) * diffMin == sumCounts(chancess, chancesss, 0))
				chancess[k]++;
			else if ((diffNb + 1) * diffMax == sumCounts(chancess, chancesss,
					0))
				chancess[k]--;
			else
			{
				if (0 == rng.nextInt(0, 1))
					chancess[k]++;
				else
					chancess[k]--;
			}
		}

		screen.clearSprites();

		// The cursor goes on the zone with the larger total.
		if (sumCounts(chancess, chancesss, 0) < sumCounts(chancess, chancesss,
				1))
			screen.setCursorAt(0, 1);
		else
			screen.setCursorAt(0, 0);

		// Para cada zona del tablero...
		for (int i = 0; i < cells.length; i++)
			for (int j = 0; j < cells[i].length; j++)
			{
				if (config.getInt(-19) == dragInto01
						|| config.getInt(-19) == dragInto02)
				{
					// With flag -19 the zone is enlarged; e.g. width 100 and height 60 become x
					// and y minus 5, width 110 and height 71, because the height gain is taken
					// from the new width.
					cells[i][j][0] -= cells[i][j][2] / 20;
					cells[i][j][1] -= cells[i][j][2] / 20;
					cells[i][j][2] += cells[i][j][2] / 10;
					cells[i][j][3] += cells[i][j][2] / 10;
				}

				// The zone number selects the side in chancess, which has two entries, so the
				// layout may have at most two zones.
				int index = i * cells[i].length + j;

				// Occupancy grid of 3 rows by 5 columns: 0 free, 1 covered by a block, 2 taken by
				// a loose sprite.
				int[][] cs = new int[3][5];

				int wm = cells[i][j][2] % 5 / 5;
				int hm = cells[i][j][3] % 3 / 3;
				// wq and hq are the pixel size of one grid cell, e.g. a 110 x 66 zone gives 22 x
				// 22.
				int wq = cells[i][j][2] / 5 + wm;
				int hq = cells[i][j][3] / 3 + hm;

				// A veces no se muestran las secuencias...
				if (1 == rowTileChance)
				{
					// Se puede mostrar una o mas secuencias...
					Slot[] rowTiles = null;

					short xmin = 0;
					short xmax = 0;

					// rt 0 gives one block of shape 0, rt 1 two blocks of shape 1, and rt 2 one
					// block of a random shape.
					int rt = rng.nextInt(0, 2);
					int shape;
					if (2 == rt)
					{
						rowTiles = new Slot[1];
						shape = rng.nextInt(0, 2);
					}
					else
					{
						shape = rt;
						if (0 == rt)
							rowTiles = new Slot[1];
						else
							rowTiles = new Slot[2];
					}

					// Preparamos algunas formas...
					if (cardTile == tile)
					{
						// For each shape, stepSizes gives the lower bound of the block size and
						// sizeClasses its cap.
						xmin = StackRow.stepSizes[shape];
						xmax = StackRow.sizeClasses[shape];
					}
					else
					{
						xmin = NormalPiece.stepSizes[shape];
						xmax = NormalPiece.sizeClasses[shape];
					}

					for (int k = 0; k < rowTiles.length; k++)
					{
						int rte = 0;
						int rtm = 0;

						int s = 0;
						if (cardTile == tile)
							s = sumCounts(chancess, chancesss, index) / 2;
						else
							s = sumCounts(chancess, chancesss, index);

						if (s > xmin || 0 == k)
						{
							// rte is drawn in xmin..s-1 and capped at xmax, then the block size
							// rtm is drawn in xmin..rte.
							if ((rte = rng.nextInt(xmin, s - 1)) > xmax)
								rte = xmax;
							rtm = rng.nextInt(xmin, rte);

							// Chequeo para retardar la aleatoriedad...
							if (2 == shape)
							{
								// Shape 2 falls back to shape 0 or 1 when the side total exceeds
								// 15 - 2*rtm, or 15 - rtm for cards; rtm 3 gives a limit of 9 for
								// rows and 12 for cards.
								int mult = 1;
								if (cardTile == tile)
									mult = 2;
								if (sumCounts(chancess, chancesss, index) > 15 - (3 * rtm - mult * rtm))
									shape = rng.nextInt(0, 1);
							}

							if (cardTile == tile)
								rowTiles[k] = new StackRow(tile, borderTile,
										shape, rowTileFrame1, rowTileChances,
										chancess[index], chancesss[index],
										rtm, rng, wq, hq);
							else
								rowTiles[k] = new NormalPiece(tile,
										borderTile, shape, rowTileFrame1,
										rowTileChances, chancess[index],
										chancesss[index], rtm, rng, wq, hq);

							// Subtracting the block limits the loose sprites made later to the
							// items that no block holds.
							subtractBlock(chancess, chancesss, index,
									rowTiles[k]);
						}
					}

					for (int k = 0; k < rowTiles.length; k++)
					{
						// A second block stays null when the remaining budget was not above xmin.
						if (null != rowTiles[k])
						{
							int h = 0;
							int w = 0;

							if (2 == rt)
							{
								// The offsets keep the block's column and row spans inside the 5 x 3
								// grid.
								w = 5 - rowTiles[k].getColumnSpan();
								if (w < 0)
									w = 0;
								h = 3 - rowTiles[k].getRowSpan();
								if (h < 0)
									h = 0;

								w = rng.nextInt(0, w);
								h = rng.nextInt(0, h);
							}
							else if (0 == rt)
							{
								// rt 0 lets the block start in row 0 or 1, at any column where it
								// fits.
								w = rng.nextInt(0, 5 - rowTiles[k].getColumnSpan());
								h = rng.nextInt(0, 1);
							}
							else
							{
								// Cada secuencia ocupa su mitad de la zona.
								if (1 == rt)
								{
									// With two blocks, block 0 starts in columns 0..2 - columnSpan
									// and block 1 starts in columns 2..5 - columnSpan.
									w = rng.nextInt((k * 5) / 2, ((k + 1) * 5) / 2
											- rowTiles[k].getColumnSpan());
									h = 3 - rowTiles[k].getRowSpan();
									if (h < 0)
										h = 0;
									h = rng.nextInt(0, h);
								}
							}

							// Grid offsets become pixels from the zone's top-left corner. The
							// covered cells, clipped to the grid, are then marked 1 so loose
							// sprites avoid them.
							rowTiles[k].posX = (short) (cells[i][j][0] + w
									* wq);
							rowTiles[k].posY = (short) (cells[i][j][1] + h
									* hq);
							rowTiles[k].update(rng);

							int hh = h + rowTiles[k].getRowSpan();
							if (hh > 3)
								hh = 3;
							int ww = w + rowTiles[k].getColumnSpan();
							if (ww > 5)
								ww = 5;

							for (int l = h; l < hh; l++)
								for (int m = w; m < ww; m++)
									cs[l][m] = 1;

							screen.addSprite(rowTiles[k], i
									* cells[i].length + j);
						}
					}
				}

				// Only number tiles are created with tiledRepeat false.
				boolean tiledRepeat = true;
				if (numberTile == tile)
					tiledRepeat = false;
				// Loose sprites cover the side's remaining total: main-symbol sprites first, then
				// each extra symbol in order. The chain pass below walks them in that same layout.
				WanderingSprite[] ws = new WanderingSprite[sumCounts(chancess,
						chancesss, index)];
				if (config.getInt(-1) == dragInto01
						|| config.getInt(-1) == dragInto02)
				{
					if (tile != numberTile)
					{
						// With flag -1, non-number tiles in a zone share one frame offset d within
						// their symbol and one transform; rnd 0, 1, 2, 3 maps to transforms 2, 1,
						// 3, 0.
						int d = rng.nextInt(0, framesPerSymbol - 1);

						// Individuos giratorios...
						int rnd = rng.nextInt(0, 3);
						int trans = 0;
						if (0 == rnd)
							trans = 2;
						else if (1 == rnd)
							trans = 1;
						else if (2 == rnd)
							trans = 3;
						else
							trans = 0;

						for (int k = 0; k < chancess[index]; k++)
						{
							ws[k] = new WanderingSprite(tile, rowTileFrame1
									* framesPerSymbol + d, false, rng,
									wq, hq);
							ws[k].setTransform(trans);
						}

						if (rowTileChances != null)
						{
							int l = chancess[index];
							for (int k = 0; k < chancesss[index].length; k++)
								for (int m = 0; m < chancesss[index][k]; m++)
								{
									ws[l] = new WanderingSprite(tile,
											rowTileChances[k]
													* framesPerSymbol + d,
											false, rng, wq, hq);
									ws[l].setTransform(trans);
									l++;
								}
						}

					}
					else
					{
						for (int k = 0; k < chancess[index]; k++)
						{
							// Each sprite takes a random frame among the framesPerSymbol frames of
							// its symbol.
							ws[k] = new WanderingSprite(tile, rng.nextInt(
									framesPerSymbol * rowTileFrame1,
									framesPerSymbol * rowTileFrame1
											+ framesPerSymbol - 1), tiledRepeat,
									rng, wq, hq);
						}

						if (rowTileChances != null)
						{
							int l = chancess[index];
							for (int k = 0; k < chancesss[index].length; k++)
								for (int m = 0; m < chancesss[index][k]; m++)
								{
									ws[l] = new WanderingSprite(tile,
											rng.nextInt(framesPerSymbol
													* rowTileChances[k],
													framesPerSymbol
															* rowTileChances[k]
															+ framesPerSymbol
															- 1), tiledRepeat,
											rng, wq, hq);
									l++;
								}
						}
					}

				}
				else
				{
					// Without flag -1, each sprite draws its own frame within its symbol, e.g.
					// symbol 2 with 3 frames gives frames 6..8.
					for (int k = 0; k < chancess[index]; k++)
					{
						ws[k] = new WanderingSprite(tile, rng.nextInt(
								framesPerSymbol * rowTileFrame1, framesPerSymbol
										* rowTileFrame1 + framesPerSymbol - 1),
								tiledRepeat, rng, wq, hq);
					}

					if (rowTileChances != null)
					{
						int l = chancess[index];
						for (int k = 0; k < chancesss[index].length; k++)
							for (int m = 0; m < chancesss[index][k]; m++)
							{
								ws[l] = new WanderingSprite(tile, rng.nextInt(
										framesPerSymbol * rowTileChances[k],
										framesPerSymbol * rowTileChances[k]
												+ framesPerSymbol - 1),
										tiledRepeat, rng, wq, hq);
								l++;
							}
					}
				}

				// Chain tiles get a fixed size that depends on their transform.
				if (chainTile == tile)
				{
					for (int k = 0; k < chancess[index]; k++)
						applyTileStyle(ws[k]);
					if (rowTileChances != null)
					{
						int l = chancess[index];
						for (int k = 0; k < chancesss[index].length; k++)
							for (int m = 0; m < chancesss[index][k]; m++)
							{
								applyTileStyle(ws[l]);
								l++;
							}
					}
				}

				// Los numeros se apilan en columnas junto a una pieza central.
				if (numberTile == tile)
				{
					// The centre piece uses the reserved last frame and sits at the zone's centre.
					WanderingSprite nv = new WanderingSprite(tile, tile.getFrameCount()
							- 1, tiledRepeat, rng, wq, hq);
					nv.posX = (short) (cells[i][j][0] + cells[i][j][2] / 2);
					nv.posY = (short) (cells[i][j][1] + cells[i][j][3] / 2);
					screen.addSprite(nv, i * cells[i].length + j);

					// Cada elemento va a una columna aleatoria con sitio libre.
					int[][] csss = new int[5][2];
					// csss[c] holds the item count and current stack height of column c; columns
					// lie 9 px apart, right of centre. Each sprite tries the columns in random
					// order and takes the first one holding fewer than 7.
					for (int r = 0; r < ws.length; r++)
					{
						iseq = rng.randomPermutation(0, csss.length);
						for (int s = 0; s < iseq.length; s++)
						{
							if (csss[iseq[s]][0] < 7)
							{
								// Half a width is added before and after each placement, so
								// sprites 10 px wide sit 5, 15, 25 px above centre. The fifth
								// resets the height to 54, so the sixth sits at 59. A sprite that
								// finds every column full keeps its default position.
								csss[iseq[s]][1] += ws[r].width / 2;

								ws[r].posX = (short) (cells[i][j][0]
										+ cells[i][j][2] / 2 + iseq[s] * 9);
								ws[r].posY = (short) (cells[i][j][1]
										+ cells[i][j][3] / 2 - csss[iseq[s]][1]);

								csss[iseq[s]][0]++;
								if (5 == csss[iseq[s]][0])
									csss[iseq[s]][1] = 54;
								else
									csss[iseq[s]][1] += ws[r].width / 2;

								break;
							}
						}
					}
				}
				else
				{
					// Los drags y veces giratorias se colocan en la mesa.
					int d = 1;
					// placeRandomly scatters a sprite further only when flag -1 is off and the
					// kind is not bonus.
					if (config.getInt(-1) == dragInto01
							|| config.getInt(-1) == dragInto02
							|| tile == bonusTile)
						d = 0;

					for (int k = 0; k < ws.length; k++)
					{
						// Each loose sprite is centred in its own free cell, so the remaining
						// total must not exceed the cells that blocks left free out of 15; when no
						// cell is free, pickEmptyCell returns null.
						int cspos[] = pickEmptyCell(cs);
						ws[k].posX = (short) (cells[i][j][0] + cspos[0] * wq + wq / 2);
						ws[k].posY = (short) (cells[i][j][1] + cspos[1] * hq + hq / 2);
						if (d != 0)
							ws[k].placeRandomly();

						// Desplazamiento aleatorio hacia las celdas vecinas.
						if (config.getInt(-4) == dragInto01
								|| config.getInt(-4) == dragInto02)
						{
							// A value of 2 leaves that axis unchanged; 0 or 1 moves the sprite a
							// quarter cell toward a neighbouring row or column, if one exists.
							int u = rng.nextInt(0, 2);
							int v = rng.nextInt(0, 2);
							if (0 == u && cspos[1] > 0)
								ws[k].posY -= hq / 4;
							if (1 == u && cspos[1] < 2)
								ws[k].posY += hq / 4;
							if (0 == v && cspos[0] > 0)
								ws[k].posX -= wq / 4;
							if (1 == v && cspos[0] < 4)
								ws[k].posX += wq / 4;
						}

						// Marking the cell 2 keeps later sprites out of it.
						cs[cspos[1]][cspos[0]] = 2;
					}
				}

				// All loose sprites of the zone are added at once, after placement.
				screen.addSprites(ws, i * cells[i].length + j);
			}
	}

	/**
	 * Calculates chancess and chancesss arrays.
	 *
	 * @param chancess
	 * @param chancesss
	 * @param diffMin
	 * @param diffMax
	 * @param rseq
	 */
	private void randomizeCounts(int chancess[], int[][] chancesss,
			int diffMin, int diffMax, int[] rseq)
	{
		// Each side draws its main count independently in diffMin..diffMax.
		chancess[0] = rng.nextInt(diffMin, diffMax);
		chancess[1] = rng.nextInt(diffMin, diffMax);

		// With no extra symbols, both chancesss rows stay null, and sumCounts and subtractBlock
		// check for that.
		if (rseq != null)
			for (int i = 0; i < chancesss.length; i++)
			{
				chancesss[i] = new int[rseq.length];
				for (int j = 0; j < chancesss[i].length; j++)
					chancesss[i][j] = rng.nextInt(diffMin, diffMax);
			}
	}

	/**
	 * Picks a random empty cell from the positioning matrix.
	 *
	 * @param cs
	 *            Positioning matrix of counter distribution. Each counter
	 *            occupies an element on the matrix.
	 * @return the {column, row} of the chosen cell, or null if none is empty
	 */
	private int[] pickEmptyCell(int[][] cs)
	{
		// Counts the free cells first to size ps, then collects them row by row, so each free cell
		// is equally likely.
		int counter = 0;
		for (int i = 0; i < cs.length; i++)
			for (int j = 0; j < cs[i].length; j++)
			{
				if (0 == cs[i][j])
					counter++;
			}

		int k = 0;
		int[][] ps = new int[counter][2];
		for (int i = 0; i < cs.length; i++)
			for (int j = 0; j < cs[i].length; j++)
			{
				if (0 == cs[i][j])
				{
					ps[k][0] = j;
					ps[k][1] = i;
					k++;
				}
			}

		if (k < 1)
		{
			System.out.println("Error! counter < 1!");
			return null;
		}

		return ps[rng.nextInt(0, k - 1)];
	}

	/**
	 * Total items on one side: the main count plus every extra count, e.g. 4 and {2, 3} give 9.
	 */
	private int sumCounts(int[] chancess, int[][] chancesss, int index)
	{
		int s = chancess[index];
		if (chancesss[index] != null)
		{
			for (int k = 0; k < chancesss[index].length; k++)
				s += chancesss[index][k];
			return s;
		}
		return s;
	}

	public final boolean handle(PuzzleScreen screen)
	{
		// Creates the three-slot tileSet and the random source that onTick and onEvent use; an
		// IOException is only printed, and config is left unset.
		tileSet = new Animation[3];

		rng = new RandomSource();

		try
		{
			config = new DataFileLoader("/more_or_less" + ".eld").load();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return true;
	}

	public final void onTick(int levelId, int numLevels)
	{
		ConfigNode n = config.getChild(-11).getChild(levelId);

		int[] tiles = n.getChild(-12).values;
		// Animation 24 is loaded at once; onEvent sets it as the zone label.
		backgroundTile = loadTileImage(24);

		backgroundTile = canvas.animLoader.get(24);

		// Only the first numLevels entries of order are scanned, and each kind found queues its
		// animation ids.
		super.shuffleOrder(tiles, numLevels);
		for (int i = 0; i < numLevels; i++)
			for (int j = 0; j < tiles.length; j++)
			{
				if (tiles[j] == order[i])
				{
					if (config.getInt(-3) == tiles[j])
					{
						canvas.animLoader.queue(11);
						canvas.animLoader.queue(25);
					}
					else if (config.getInt(-8) == tiles[j])
					{
						canvas.animLoader.queue(14);
					}
					else if (config.getInt(-18) == tiles[j])
					{
						canvas.animLoader.queue(12);
						canvas.animLoader.queue(25);
					}
					else if (config.getInt(0) == tiles[j])
					{
						canvas.animLoader.queue(15);
						canvas.animLoader.queue(16);
						canvas.animLoader.queue(17);
					}
					else if (config.getInt(-2) == tiles[j])
					{
						canvas.animLoader.queue(19);
					}
					else if (config.getInt(-10) == tiles[j])
					{
						canvas.animLoader.queue(20);
					}
					else if (config.getInt(-20) == tiles[j])
					{
						canvas.animLoader.queue(13);
					}
					else if (config.getInt(-6) == tiles[j])
					{
						canvas.animLoader.queue(21);
					}
					else if (config.getInt(-7) == tiles[j])
					{
						canvas.animLoader.queue(30);
					}
					else if (config.getInt(-5) == tiles[j])
					{
						canvas.animLoader.queue(31);
					}
				}
			}

		// One loadAll covers every queued id; the second pass then stores the loaded animations in
		// the fields that onEvent reads.
		canvas.animLoader.loadAll();

		for (int i = 0; i < numLevels; i++)
			for (int j = 0; j < tiles.length; j++)
			{
				if (tiles[j] == order[i])
				{
					if (config.getInt(-3) == tiles[j])
					{
						cardTile = canvas.animLoader.get(11);
						borderTile = canvas.animLoader.get(25);
					}
					else if (config.getInt(-8) == tiles[j])
					{
						sideTile = canvas.animLoader.get(14);
					}
					else if (config.getInt(-18) == tiles[j])
					{
						rowTile = canvas.animLoader.get(12);
						borderTile = canvas.animLoader.get(25);
					}
					else if (config.getInt(0) == tiles[j])
					{
						tileSet[0] = canvas.animLoader.get(15);
						tileSet[1] = canvas.animLoader.get(16);
						tileSet[2] = canvas.animLoader.get(17);
					}
					else if (config.getInt(-2) == tiles[j])
					{
						numberTile = canvas.animLoader.get(19);
					}
					else if (config.getInt(-10) == tiles[j])
					{
						jokerTile = canvas.animLoader.get(20);
					}
					else if (config.getInt(-20) == tiles[j])
					{
						wildTile = canvas.animLoader.get(13);
					}
					else if (config.getInt(-6) == tiles[j])
					{
						bonusTile = canvas.animLoader.get(21);
					}
					else if (config.getInt(-7) == tiles[j])
					{
						lockTile = canvas.animLoader.get(30);
					}
					else if (config.getInt(-5) == tiles[j])
					{
						chainTile = canvas.animLoader.get(31);
					}
				}
			}
	}

	private void subtractBlock(int[] chancess, int[][] chancesss,
			int index, Slot block)
	{
		// The main count loses the block's getEmptyCount and extra k loses getItemCounts()[k].
		chancess[index] -= block.getEmptyCount();

		if (chancesss[index] != null)
		{
			for (int k = 0; k < chancesss[index].length; k++)
				chancesss[index][k] -= block.getItemCounts()[k];
			return;
		}
	}

	final Animation loadTileImage(int id)
	{
		// Queues, loads and returns a single animation in one step.
		canvas.animLoader.queue(id);
		canvas.animLoader.loadAll();
		return canvas.animLoader.get(id);
	}

	private void applyTileStyle(WanderingSprite filler)
	{
		// Chain sprites get a fixed width x height per transform: 17 x 7, 26 x 11 and 42 x 17 for
		// transforms 0, 1 and 2; any other transform keeps the current size.
		if (0 == filler.getTransform())
		{
			filler.height = 7;
			filler.width = 17;
		}
		else if (1 == filler.getTransform())
		{
			filler.height = 11;
			filler.width = 26;
		}
		else if (2 == filler.getTransform())
		{
			filler.height = 17;
			filler.width = 42;
		}
	}
}
