/*
 * Builds one round of a scene whose pieces are split between two cells, so that one cell holds
 * more than the other. onStart loads the record table, onSelect builds the animations for the
 * kinds listed in the chosen level record, and onEnter draws one kind, its frame groups and its
 * piece counts. onEnter then fills each cell on a 6 by 4 grid and hands the sprites to the
 * BattleScene layers. The anchor flag set on the scene records which cell holds more. onEnd drops
 * the two shared images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class GameScene extends ScriptHandler {
	/**
	 * Used for the kind keyed by records.intAt(0). Builds two actors of four cycleAnims indices
	 * each, the second a copy of the first with 1 to 4 entries redrawn. Each actor is anchored at
	 * the centre of the first rectangle of its group, and the flag marks the one with the larger
	 * measure. Equal measures retry with fresh draws, so the recursion ends only when the two
	 * sequences differ in sum.
	 */
	private final void placeTwoActors(BattleScene scene) {
		SequenceActor[] actors = new SequenceActor[2];
		int[][][] geom = FrameLayout.buildFrames(scene.getLevel());
		int[][] seqs = new int[2][4];
		int p;
		// Both sequences start identical, so any difference comes only from the redraw below.
		for (p = 0; p < seqs[0].length; p++) {
			seqs[0][p] = this.random.randomInRange(0, this.cycleAnims.length - 1);
			seqs[1][p] = seqs[0][p];
		}
		// The first p entries of order name the slots of the second sequence that are redrawn with
		// pickFromSequence.
		int[] order = this.random.randomSequence(0, seqs[1].length);
		// p is how many slots get redrawn, from 1 up to all four.
		p = this.random.randomInRange(1, seqs[1].length);
		for (int k = 0; k < p; ++k)
			seqs[1][order[k]] = this.random.pickFromSequence(0, this.cycleAnims.length - 1, seqs[1][order[k]]);
		for (p = 0; p < actors.length; p++) {
			actors[p] = new SequenceActor(this.cycleAnims, seqs[p], this.random);
			// Centre of rectangle 0 of group p: x 10 with width 40 gives anchorX 30.
			actors[p].anchorX = (short)(geom[p][0][0] + geom[p][0][2] / 2);
			actors[p].anchorY = (short)(geom[p][0][1] + geom[p][0][3] / 2);
		}
		// The anchor flag follows whichever actor has the larger measure; equal measures are built
		// again.
		if (actors[0].measure() == actors[1].measure()) {
			placeTwoActors(scene);
			return;
		}
		if (actors[0].measure() > actors[1].measure()) {
			scene.setAnchorReversed(0, 0);
		} else {
			scene.setAnchorReversed(0, 1);
		}
		scene.clearLayerCounts();
		// Actor 0 goes to layer 0 and actor 1 to layer 1, matching the indices compared above.
		scene.addLayerSprite(actors[0], 0);
		scene.addLayerSprite(actors[1], 1);
	}

	/**
	 * Single random source for every draw in this scene, created in onStart.
	 */
	private RandomUtil random;

	/**
	 * Root record table from the resource; it is null if loading failed in onStart.
	 */
	private RecordTable records;

	private Animation baseAnim;

	/**
	 * This and the following animation fields are built in onSelect only when their kind key
	 * appears in the selected level's list, and stay null otherwise.
	 */
	private Animation primaryAnim;

	private Animation secondaryAnim;

	private Animation tertiaryAnim;

	private Animation blockAnim;

	/**
	 * Second animation handed to both BlockRow and SegmentedSprite; it is built when either the
	 * primary or the tertiary kind is listed.
	 */
	private Animation sharedAnim;

	private Animation wideAnim;

	private Animation flatAnim;

	private Animation altAnim;

	private Animation frameAnim;

	private Animation extraAnim;

	/**
	 * Three animations, indexed by the values held in each SequenceActor sequence.
	 */
	private Animation[] cycleAnims;

	/**
	 * Two images sized to the first rectangle of level 0, created on each onEnter and cleared in
	 * onEnd.
	 */
	public static Image[] images = new Image[2];

	/**
	 * Fills the scene for the level record at index, relying on onSelect having built the
	 * animation for whichever kind it draws.
	 */
	public final void onEnter(int index, BattleScene scene) {
		RecordTable table;
		scene.setLevel(0);
		int[][][] geom = FrameLayout.buildFrames(scene.getLevel());
		images[0] = Image.createImage(geom[0][0][2], geom[0][0][3]);
		images[1] = Image.createImage(geom[0][0][2], geom[0][0][3]);
		scene.setFrame(this.baseAnim, 0, 2);
		// Level record fields: -12 lists the kinds, -15 and -17 bound every random count, -14 is
		// how many extra frame groups join the base group, -16 holds two effect keys, and -13
		// allows paired units.
		int kindCount = (table = this.records.tableAt(-11).tableAt(index)).tableAt(-12).size();
		int rMulti = table.intAt(-15);
		int rSingle = table.intAt(-17);
		int rOvr = table.intAt(-14);
		int effectA = table.tableAt(-16).intAt(1);
		int effectB = table.tableAt(-16).intAt(2);
		boolean canPair = (table.intAt(-13) == 1);
		// kind is drawn from entries 1 to kindCount of the kind list.
		int kind = table.tableAt(-12).intAt(this.random.randomInRange(1, kindCount));
		Animation anim = null;
		// kind should match one of these keys. If none matches, anim stays null and getFrameCount
		// below throws. The key at intAt(0) builds the two-actor scene and skips everything after.
		if (this.records.intAt(-3) == kind) {
			anim = this.primaryAnim;
		} else if (this.records.intAt(-8) == kind) {
			anim = this.secondaryAnim;
		} else if (this.records.intAt(-18) == kind) {
			anim = this.tertiaryAnim;
		} else if (this.records.intAt(0) == kind) {
			placeTwoActors(scene);
			return;
		} else if (this.records.intAt(-2) == kind) {
			anim = this.flatAnim;
		} else if (this.records.intAt(-10) == kind) {
			anim = this.wideAnim;
		} else if (this.records.intAt(-20) == kind) {
			anim = this.altAnim;
		} else if (this.records.intAt(-6) == kind) {
			anim = this.blockAnim;
		} else if (this.records.intAt(-7) == kind) {
			anim = this.extraAnim;
		} else if (this.records.intAt(-5) == kind) {
			anim = this.frameAnim;
		}
		// Paired units stay allowed only for the primary and tertiary animations.
		if (!((anim == this.tertiaryAnim || anim == this.primaryAnim) && canPair))
			canPair = false;
		int stepX = 0;
		int stepY = 0;
		int[] extraFrameIdx = null;
		int cycleStep = 0;
		int groupCount;
		// Frames form groups of cycleStep, where group g covers frames cycleStep*g to
		// cycleStep*g+cycleStep-1; with 3 per group, group 2 is frames 6 to 8.
		if (this.flatAnim == anim) {
			// the last frame of the flat animation is the centre piece
			cycleStep = 1;
			// Leaving out the last frame, half of what remains becomes groups: 9 frames give 4
			// groups, 0 to 3.
			groupCount = (anim.getFrameCount() - 1) / 2;
		} else {
			cycleStep = 3;
			groupCount = anim.getFrameCount() / 3;
		}
		int baseIdx;
		// One random sequence over the groups gives the base group as entry 0 and the extras as
		// entries 1 to rOvr, so it must hold at least rOvr + 1 entries.
		if (rOvr != 0) {
			int[] idxRange = this.random.randomSequence(0, groupCount);
			baseIdx = idxRange[0];
			extraFrameIdx = new int[rOvr];
			for (int i = 0; i < extraFrameIdx.length; i++)
				extraFrameIdx[i] = idxRange[i + 1];
		} else {
			baseIdx = this.random.randomInRange(0, groupCount - 1);
		}
		int[] spriteCounts = new int[2];
		int[][] duplicateCounts = new int[2][];
		int n;
		// Each cell gets a base count and, when extras exist, one count per extra group, all in
		// rMulti..rSingle; totalCount sums them.
		randomizeCounts(spriteCounts, duplicateCounts, rMulti, rSingle, extraFrameIdx);
		// A tie is broken by nudging a random cell's base count: up when the total is the lowest
		// possible, (rOvr + 1) * rMulti, down when it is the highest, otherwise either way. With
		// rOvr 1, rMulti 2 and both totals at 4, one cell rises to 5.
		if (totalCount(spriteCounts, duplicateCounts, 0) == totalCount(spriteCounts, duplicateCounts, 1)) {
			int i = this.random.randomInRange(0, 1);
			int size = totalCount(spriteCounts, duplicateCounts, 0);
			if ((rOvr + 1) * rMulti == size) {
				spriteCounts[i] += 1;
			} else if ((rOvr + 1) * rSingle == size) {
				spriteCounts[i] -= 1;
			} else if (0 == this.random.randomInRange(0, 1)) {
				spriteCounts[i] += 1;
			} else {
				spriteCounts[i] -= 1;
			}
		}
		scene.clearLayerCounts();
		// The flag is 1 when cell 1 holds more pieces and 0 when cell 0 does; the step above rules
		// out a tie.
		if (totalCount(spriteCounts, duplicateCounts, 0) < totalCount(spriteCounts, duplicateCounts, 1)) {
			scene.setAnchorReversed(0, 1);
		} else {
			scene.setAnchorReversed(0, 0);
		}
		for (stepX = 0; stepX < geom.length; stepX++) {
			for (stepY = 0; stepY < geom[stepX].length; stepY++) {
				// Grows the rectangle by a tenth around its centre. For width 100, height 60: x
				// drops by 5 and y by 3, width becomes 110 and height 66.
				if (this.records.intAt(-19) == effectA || this.records.intAt(-19) == effectB) {
					geom[stepX][stepY][0] -= geom[stepX][stepY][2] / 20;
					geom[stepX][stepY][1] -= geom[stepX][stepY][3] / 20;
					geom[stepX][stepY][2] += geom[stepX][stepY][2] / 10;
					geom[stepX][stepY][3] += geom[stepX][stepY][3] / 10;
				}
				// cellIdx flattens the loop position into the row of spriteCounts and
				// duplicateCounts, which have two rows.
				int cellIdx = stepX * geom[stepX].length + stepY;
				// used covers the 6 by 4 grid by row then column: 0 free, 1 covered by a unit, 2
				// taken by a sprite.
				int[][] used = new int[4][6];
				int extraW = geom[stepX][stepY][2] % 6 / 6;
				int extraH = geom[stepX][stepY][3] % 4 / 4;
				// Grid cells are a sixth of the rectangle's width and a quarter of its height: 120
				// by 80 gives 20 by 20.
				int cw = geom[stepX][stepY][2] / 6 + extraW;
				int ch = geom[stepX][stepY][3] / 4 + extraH;
				if (canPair) {
					int lo = 0;
					int hi = 0;
					Unit[] units = null;
					// Layout 0 places one unit of count 0 in the top half, layout 1 places two
					// units of count 1 in the left and right halves, and layout 2 places one unit
					// of random count anywhere.
					int layout = this.random.randomInRange(0, 2);
					int count;
					if (2 == layout) {
						units = new Unit[1];
						count = this.random.randomInRange(0, 2);
					} else {
						count = layout;
						if (0 == layout) {
							units = new Unit[1];
						} else {
							units = new Unit[2];
						}
					}
					// lo and hi bound the unit size for this count, taken from the tables of the
					// unit class in use.
					if (this.primaryAnim == anim) {
						lo = BlockRow.counts[count];
						hi = BlockRow.spans[count];
					} else {
						lo = SegmentedSprite.sizesTwo[count];
						hi = SegmentedSprite.sizesFive[count];
					}
					for (int m = 0; m < units.length; m++) {
						int total;
						if (this.primaryAnim == anim) {
							// For primary units the remaining total is halved before a size is
							// chosen.
							total = totalCount(spriteCounts, duplicateCounts, cellIdx) / 2;
						} else {
							total = totalCount(spriteCounts, duplicateCounts, cellIdx);
						}
						// A second unit is skipped when too few pieces remain, which leaves its
						// slot null.
						if (total <= lo && m != 0)
							break;
						// chosen falls in lo to min(hi, draw), where draw is random up to total -
						// 1. With lo 2, hi 5, total 8 and a draw of 6, chosen is in 2..5.
						int maxN = this.random.randomInRange(lo, total - 1);
						if (maxN > hi)
							maxN = hi;
						int chosen = this.random.randomInRange(lo, maxN);
						if (2 == count) {
							int slotsPer = 1;
							if (this.primaryAnim == anim)
								slotsPer = 2;
							// With count 2, a cell whose remaining total exceeds 24 grid cells
							// less 3*chosen - slotsPer*chosen switches to count 0 or 1; chosen 3
							// and slotsPer 1 give a limit of 18.
							if (totalCount(spriteCounts, duplicateCounts, cellIdx) >
									24 - (3 * chosen - slotsPer * chosen))
								count = this.random.randomInRange(0, 1);
						}
						if (this.primaryAnim == anim) {
							units[m] = new BlockRow(
								anim,
								this.sharedAnim,
								count,
								baseIdx,
								extraFrameIdx,
								spriteCounts[cellIdx],
								duplicateCounts[cellIdx],
								chosen,
								this.random,
								cw,
								ch);
						} else {
							units[m] = new SegmentedSprite(
								anim,
								this.sharedAnim,
								count,
								baseIdx,
								extraFrameIdx,
								spriteCounts[cellIdx],
								duplicateCounts[cellIdx],
								chosen,
								this.random,
								cw,
								ch);
						}
						// The unit's slots come off the cell's counts, so the loose sprites below
						// cover only the rest.
						subtractUnit(spriteCounts, duplicateCounts, cellIdx, units[m]);
					}
					for (int m = 0; m < units.length; m++) {
						if (null != units[m]) {
							int sx = 0;
							int sy = 0;
							if (2 == layout) {
								// getStartY serves as the unit's column span and getStartX as its
								// row span; the start position keeps the unit inside the grid,
								// floored at 0.
								int maxX = 6 - units[m].getStartY();
								if (maxX < 0)
									maxX = 0;
								int maxY = 4 - units[m].getStartX();
								if (maxY < 0)
									maxY = 0;
								sx = this.random.randomInRange(0, maxX);
								sy = this.random.randomInRange(0, maxY);
							} else if (0 == layout) {
								// The unit starts within the top half of the 4 rows.
								int yLo = m * 4 / 2;
								int yHi = (m + 1) * 4 / 2 - units[m].getStartX();
								sx = this.random.randomInRange(0, 6 - units[m].getStartY());
								sy = this.random.randomInRange(yLo, yHi);
							} else if (1 == layout) {
								// Unit m starts from column m * 3, so the second unit starts at
								// column 3.
								int xLo = m * 6 / 2;
								int xHi = (m + 1) * 6 / 2 - units[m].getStartY();
								sx = this.random.randomInRange(xLo, xHi);
								int maxY = 4 - units[m].getStartX();
								if (maxY < 0)
									maxY = 0;
								sy = this.random.randomInRange(0, maxY);
							}
							units[m].anchorX = (short)(geom[stepX][stepY][0] + sx * cw);
							units[m].anchorY = (short)(geom[stepX][stepY][1] + sy * ch);
							units[m].init(this.random);
							// Covered cells are clipped to the grid: start column 4 with a span of
							// 3 stops at column 6.
							int eh = sy + units[m].getStartX();
							if (eh > 4)
								eh = 4;
							int ew = sx + units[m].getStartY();
							if (ew > 6)
								ew = 6;
							for (int yy = sy; yy < eh; yy++) {
								for (int xx = sx; xx < ew; xx++)
									used[yy][xx] = 1;
							}
							scene.addLayerSprite(units[m], cellIdx);
						}
					}
				}
				boolean loop = (this.flatAnim != anim);
				// One sprite per remaining piece: base-group sprites first, then each extra
				// group's pieces in order.
				MovingSprite[] sprites = new MovingSprite[totalCount(spriteCounts, duplicateCounts, cellIdx)];
				// When either effect matches records key -1 and the animation is not flat, every
				// sprite in the cell shares one frame offset within its group and one facing, and
				// none loops.
				boolean duplicated = (((this.records.intAt(-1) == effectA || this.records.intAt(-1) == effectB) && this.flatAnim != anim));
				if (duplicated) {
					int vvIdx = this.random.randomInRange(0, cycleStep - 1);
					int dir = this.random.randomInRange(0, 3);
					// Draws 0, 1, 2 and 3 map to facings 2, 1, 3 and 0.
					if (0 == dir)
						dir = 2;
					else if (1 == dir)
						dir = 1;
					else if (2 == dir)
						dir = 3;
					else
						dir = 0;
					for (int m = 0; m < spriteCounts[cellIdx]; m++) {
						sprites[m] = new MovingSprite(anim, cycleStep * baseIdx + vvIdx, false, this.random, cw, ch);
						sprites[m].setFacing(dir);
					}
					if (extraFrameIdx != null) {
						int idx = spriteCounts[cellIdx];
						for (n = 0; n < duplicateCounts[cellIdx].length; n++) {
							for (int m = 0; m < duplicateCounts[cellIdx][n]; m++) {
								sprites[idx] = new MovingSprite(
									anim,
									cycleStep * extraFrameIdx[n] + vvIdx,
									false,
									this.random,
									cw,
									ch);
								sprites[idx++].setFacing(dir);
							}
						}
					}
				} else {
					// Otherwise each sprite picks any frame of its group, and flat sprites do not
					// loop.
					for (int m = 0; m < spriteCounts[cellIdx]; m++) {
						sprites[m] = new MovingSprite(
							anim,
							this.random.randomInRange(cycleStep * baseIdx, cycleStep * baseIdx + cycleStep - 1),
							loop,
							this.random,
							cw,
							ch);
					}
					if (extraFrameIdx != null) {
						int idx = spriteCounts[cellIdx];
						for (n = 0; n < duplicateCounts[cellIdx].length; n++) {
							for (int m = 0; m < duplicateCounts[cellIdx][n]; m++)
								sprites[idx++] = new MovingSprite(
										anim,
										this.random.randomInRange(
											cycleStep * extraFrameIdx[n],
											cycleStep * extraFrameIdx[n] + cycleStep - 1),
										loop,
										this.random,
										cw,
										ch);
						}
					}
				}
				// Sprites of the frame animation get offsets by facing; a facing outside 0 to 2
				// keeps its offsets.
				if (this.frameAnim == anim) {
					for (int m = 0; m < spriteCounts[cellIdx]; m++)
						setLaneSpeed(sprites[m]);
					if (extraFrameIdx != null) {
						int idx = spriteCounts[cellIdx];
						for (n = 0; n < duplicateCounts[cellIdx].length; n++) {
							for (int m = 0; m < duplicateCounts[cellIdx][n]; m++)
								setLaneSpeed(sprites[idx++]);
						}
					}
				}
				if (this.flatAnim == anim) {
					// The centre piece uses the flat animation's last frame, placed at the cell
					// centre.
					MovingSprite sniper = new MovingSprite(anim, anim.getFrameCount() - 1, loop, this.random, cw, ch);
					sniper.anchorX = (short)(geom[stepX][stepY][0] + geom[stepX][stepY][2] / 2);
					sniper.anchorY = (short)(geom[stepX][stepY][1] + geom[stepX][stepY][3] / 2);
					scene.addLayerSprite(sniper, cellIdx);
					// Six lines of sprites, with line i drawn i*16 pixels right of centre; each
					// entry holds the line's sprite count and its running height above centre.
					int[][] lineUsed = new int[6][2];
					for (int m = 0; m < sprites.length; m++) {
						int[] lineOrd = this.random.randomSequence(0, lineUsed.length);
						// Takes the first line, in a random order, that still holds fewer than 7
						// sprites.
						for (n = 0; n < lineOrd.length && lineUsed[lineOrd[n]][0] >= 7; n++);
						// every line is already full
						if (n == lineOrd.length)
							continue;
						// Half the sprite height is added before placing and half after, so
						// sprites stack edge to edge upward: with height 20 the first sits 10
						// above centre and the second 30.
						lineUsed[lineOrd[n]][1] = lineUsed[lineOrd[n]][1] + sprites[m].offsetY / 2;
						sprites[m].anchorX = (short)
								(geom[stepX][stepY][0] + geom[stepX][stepY][2] / 2 + lineOrd[n] * 16);
						sprites[m].anchorY = (short)
								(geom[stepX][stepY][1] + geom[stepX][stepY][3] / 2 - lineUsed[lineOrd[n]][1]);
						lineUsed[lineOrd[n]][0] = lineUsed[lineOrd[n]][0] + 1;
						// After the fifth sprite, the line restarts at the cell's bottom edge, 54 below centre.
						if (5 == lineUsed[lineOrd[n]][0]) {
							lineUsed[lineOrd[n]][1] = -54;
							continue;
						}
						lineUsed[lineOrd[n]][1] = lineUsed[lineOrd[n]][1] + sprites[m].offsetY / 2;
					}
				} else {
					// Sprites wander unless an effect matches records key -1 or the animation is
					// the block one.
					boolean wander = true;
					if ((this.records.intAt(-1) == effectA) || (this.records.intAt(-1) == effectB))
						wander = false;
					if (this.blockAnim == anim)
						wander = false;
					for (int m = 0; m < sprites.length; m++) {
						// Each sprite takes a random free grid cell, is centred in it and marks it
						// 2, so no later sprite shares that cell.
						int[] chosen = pickEmptyCell(used);
						sprites[m].anchorX = (short)(geom[stepX][stepY][0] + chosen[0] * cw + cw / 2);
						sprites[m].anchorY = (short)(geom[stepX][stepY][1] + chosen[1] * ch + ch / 2);
						if (wander)
							sprites[m].wander();
						// Effect -4 jitters a sprite by a quarter cell up or down and left or
						// right, never past the grid's outer rows and columns; a draw of 2 leaves
						// that axis unchanged.
						if (this.records.intAt(-4) == effectB || this.records.intAt(-4) == effectA) {
							int vRnd = this.random.randomInRange(0, 2);
							int hRnd = this.random.randomInRange(0, 2);
							if (0 == vRnd && chosen[1] > 0)
								sprites[m].anchorY -= ch / 4;
							if (1 == vRnd && chosen[1] < 3)
								sprites[m].anchorY += ch / 4;
							if (0 == hRnd && chosen[0] > 0)
								sprites[m].anchorX -= cw / 4;
							if (1 == hRnd && chosen[0] < 5)
								sprites[m].anchorX += cw / 4;
						}
						used[chosen[1]][chosen[0]] = 2;
					}
				}
				scene.addLayerSprites(sprites, cellIdx);
			}
		}
	}

	/**
	 * Offsets grow with facing, from 7 by 17 at facing 0 to 17 by 42 at facing 2.
	 */
	private final void setLaneSpeed(MovingSprite sprite) {
		if (0 == sprite.getFacing()) {
			sprite.offsetX = 7;
			sprite.offsetY = 17;
		} else if (1 == sprite.getFacing()) {
			sprite.offsetX = 11;
			sprite.offsetY = 26;
		} else if (2 == sprite.getFacing()) {
			sprite.offsetX = 17;
			sprite.offsetY = 42;
		}
	}

	/**
	 * Takes a unit's filled slots from the base count and its per-group slot counts from the extra
	 * counts, so getSlotCounts must be as long as the extra list.
	 */
	private final void subtractUnit(int[] seqCounts, int[][] dupCounts, int idx, Unit unit) {
		seqCounts[idx] = seqCounts[idx] - unit.getFilledSlots();
		if (dupCounts[idx] != null) {
			for (int i = 0; i < dupCounts[idx].length; i++)
				dupCounts[idx][i] = dupCounts[idx][i] - unit.getSlotCounts()[i];
		}
	}

	/**
	 * Draws both cells' base counts in min..max and, when extras exist, one count per extra group
	 * for each cell; without extras dupCounts stays null.
	 */
	private final void randomizeCounts(int[] seqCounts, int[][] dupCounts, int min, int max, int[] extra) {
		seqCounts[0] = this.random.randomInRange(min, max);
		seqCounts[1] = this.random.randomInRange(min, max);
		if (extra != null)
			for (int i = 0; i < dupCounts.length; i++) {
				dupCounts[i] = new int[extra.length];
				for (int j = 0; j < dupCounts[i].length; j++)
					dupCounts[i][j] = this.random.randomInRange(min, max);
			}
	}

	/**
	 * Base count plus every extra-group count; a cell with no extras adds nothing.
	 */
	private final int totalCount(int[] seqCounts, int[][] dupCounts, int idx) {
		int rt = seqCounts[idx];
		if (dupCounts[idx] != null)
			for (int i = 0; i < dupCounts[idx].length; i++)
				rt += dupCounts[idx][i];
		return rt;
	}

	/**
	 * Collects the free cells as column, row pairs and returns one at random; when none is free it
	 * prints a message and returns null.
	 */
	private final int[] pickEmptyCell(int[][] used) {
		int counter = 0;
		for (int i = 0; i < used.length; i++) {
			for (int j = 0; j < used[i].length; j++) {
				if (0 == used[i][j])
					counter++;
			}
		}
		int cellCounter = 0;
		int[][] emptyCells = new int[counter][2];
		for (int i = 0; i < used.length; i++) {
			for (int j = 0; j < used[i].length; j++) {
				if (0 == used[i][j]) {
					emptyCells[cellCounter][0] = j;
					emptyCells[cellCounter++][1] = i;
				}
			}
		}
		if (cellCounter < 1) {
			System.out.println("Error! counter < 1!");
			return null;
		}
		return emptyCells[this.random.randomInRange(0, cellCounter - 1)];
	}

	/**
	 * A failed load is printed, records stays null, and true is still returned.
	 */
	public final boolean onStart(BattleScene scene) {
		this.cycleAnims = new Animation[3];
		this.random = new RandomUtil();
		try {
			this.records = (new ResourceLoader("/more_or_less.eld")).getFirstTable();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		return true;
	}

	/**
	 * Builds baseAnim every time, then the animation for each kind key in the level's kind list; a
	 * kind that matches no key builds nothing.
	 */
	public final void onSelect(int index) {
		RecordTable table;
		int[] idx = (table = this.records.tableAt(-11).tableAt(index)).tableAt(-12).refIndices;
		this.baseAnim = MainCanvas.animLoader.buildAnimation(68);
		for (int i = 0; i < idx.length; i++) {
			if (this.records.intAt(-3) == idx[i]) {
				this.primaryAnim = MainCanvas.animLoader.buildAnimation(17);
				this.sharedAnim = MainCanvas.animLoader.buildAnimation(85);
			} else if (this.records.intAt(-8) == idx[i]) {
				this.secondaryAnim = MainCanvas.animLoader.buildAnimation(20);
			} else if (this.records.intAt(-18) == idx[i]) {
				this.tertiaryAnim = MainCanvas.animLoader.buildAnimation(18);
				this.sharedAnim = MainCanvas.animLoader.buildAnimation(85);
			} else if (this.records.intAt(0) == idx[i]) {
				this.cycleAnims[0] = MainCanvas.animLoader.buildAnimation(21);
				this.cycleAnims[1] = MainCanvas.animLoader.buildAnimation(22);
				this.cycleAnims[2] = MainCanvas.animLoader.buildAnimation(23);
			} else if (this.records.intAt(-2) == idx[i]) {
				this.flatAnim = MainCanvas.animLoader.buildAnimation(25);
			} else if (this.records.intAt(-10) == idx[i]) {
				this.wideAnim = MainCanvas.animLoader.buildAnimation(26);
			} else if (this.records.intAt(-20) == idx[i]) {
				this.altAnim = MainCanvas.animLoader.buildAnimation(19);
			} else if (this.records.intAt(-6) == idx[i]) {
				this.blockAnim = MainCanvas.animLoader.buildAnimation(27);
			} else if (this.records.intAt(-7) == idx[i]) {
				this.extraAnim = MainCanvas.animLoader.buildAnimation(175);
			} else if (this.records.intAt(-5) == idx[i]) {
				this.frameAnim = MainCanvas.animLoader.buildAnimation(176);
			}
		}
	}

	/**
	 * Drops the two static images; the next onEnter creates them again.
	 */
	public final void onEnd() {
		images[0] = null;
		images[1] = null;
	}
}
