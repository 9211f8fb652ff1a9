/*
 * Sets up a round in a BattleScene from the tables in "/shape_turn.eld", and onStart must run
 * first to allocate the sheet arrays, load that data and create the RandomUtil. onLoad then builds
 * the Animations for each shape type listed for a keyframe, and passes the tables of the four
 * other types to a partner handler through onReceive. onBuild picks one listed type, fills one
 * sprite per list with it or lets the partner fill them through onAssign, and centres a copy of
 * one random sprite. It then places all sprites on a grid of cells and wraps each in a
 * RotatingSprite. onEnd clears the image that RotatingSprite shares.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class ShapeTurnScript extends ScriptHandler {

	public final void onBuild(int keyframe, BattleScene master,
			ScriptHandler failureHandler) {
		// The keyframe's entry supplies the list count (-75), the candidate types (-76) and the
		// rotation tables (-77). A count of 2 selects level 4, and any other count selects level
		// 5.
		RecordTable enemies = shapeData.tableAt(-74).tableAt(keyframe);
		int listsCount = enemies.intAt(-75);
		if (2 == listsCount) {
			master.setLevel(4);
		} else {
			master.setLevel(5);
		}
		Actor[] sprites = new Actor[listsCount];

		int types = enemies.tableAt(-76).size();
		// The type is read at a random position from 1 to the table's size. Because onLoad built
		// sheets from this same -76 list, the family chosen below has its sheets loaded.
		int targetType = enemies.tableAt(-76).intAt(
				random.randomInRange(1, types));
		// Each built-in type maps to a sheet family and a fill style. A family's two types share
		// the same sheets and differ only in the frame range they draw from.
		if (shapeData.intAt(-11) == targetType) {
			fillSprites(sprites, upSheets);
		} else if (shapeData.intAt(-39) == targetType) {
			fillSprites(sprites, downSheets);
		} else if (shapeData.intAt(-51) == targetType) {
			fillSpritesHalf(sprites, leftSheets);
		} else if (shapeData.intAt(-44) == targetType) {
			fillSpritesCentered(sprites, leftSheets);
		} else if (shapeData.intAt(-12) == targetType) {
			fillSpritesHalf(sprites, rightSheets);
		} else if (shapeData.intAt(-13) == targetType) {
			fillSpritesCentered(sprites, rightSheets);
		} else if (shapeData.intAt(-71) == targetType) {
			fillSpritesHalf(sprites, diagSheets);
		} else if (shapeData.intAt(-47) == targetType) {
			fillSpritesCentered(sprites, diagSheets);
		} else if (shapeData.intAt(-21) == targetType) {
			fillSpritesHalf(sprites, flatSheets);
		} else if (shapeData.intAt(0) == targetType) {
			fillSpritesCentered(sprites, flatSheets);
		} else if (shapeData.intAt(-23) == targetType) {
			// The last four types let failureHandler fill the sprites, passing the table that
			// onLoad forwarded. If a type matches no branch, the sprites stay null and copy
			// below throws.
			failureHandler.onAssign(sprites, shapeData.tableAt(-73).refIndices);
			currentSheet = MainCanvas.animLoader
					.buildAnimation(166);
		} else if (shapeData.intAt(-38) == targetType) {
			failureHandler.onAssign(sprites, shapeData.tableAt(-18).refIndices);
			currentSheet = MainCanvas.animLoader
					.buildAnimation(166);
		} else if (shapeData.intAt(-54) == targetType) {
			failureHandler
					.onAssign(sprites, shapeData.tableAt(-32).refIndices);
			currentSheet = MainCanvas.animLoader
					.buildAnimation(166);
		} else if (shapeData.intAt(-46) == targetType) {
			failureHandler
					.onAssign(sprites, shapeData.tableAt(-49).refIndices);
			currentSheet = MainCanvas.animLoader
					.buildAnimation(166);
		}
		master.clearLayerCounts();
		master.setFrame(currentSheet, 0, 1);
		int[] bounds = FrameLayout.computeBounds(master.getLevel(), true);
		// ref picks the reference sprite. A copy of it is centred in the frame bounds, while the
		// original keeps its grid cell, which is passed to setAnchorReversed as column then row.
		int ref = random.randomInRange(0, sprites.length - 1);
		Actor reference = sprites[ref].copy();
		reference.anchorX = (short) (bounds[0] + (bounds[2] / 2));
		reference.anchorY = (short) (bounds[1] + (bounds[3] / 2));
		master.addBaseSprite(reference);

		int[][][] cells = FrameLayout.buildCells(master.getLevel(), true);
		// The shared image takes the size of cell [0][0], and onEnd sets it back to null.
		RotatingSprite.sharedImage = Image.createImage(
				cells[0][0][2], cells[0][0][3]);

		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				// Sprites fill the cells row by row at index i*rowLength+j, so with 3 cells per
				// row, row 1 column 2 is sprite 5. The grid must have as many cells as
				// sprites.length.
				if (i * cells[i].length + j == ref) {
					master.setAnchorReversed(j, i);
				}
				sprites[i * cells[i].length + j].anchorX = (short) (cells[i][j][0] + (cells[i][j][2] / 2));
				sprites[i * cells[i].length + j].anchorY = (short) (cells[i][j][1] + (cells[i][j][3] / 2));
			}
		}
		RecordTable anim=enemies.tableAt(-77).tableAt(-78);
		RecordTable grad=enemies.tableAt(-77).tableAt(-79);
		int[] rotations=null;
		// Rotations come from table -78 when present and from -79 otherwise. With -78, a random 0
		// or 1 decides whether the first entry is negated, and a value of 180 is left as it is.
		if (anim!=null){
			rotations=anim.refIndices;
			if (1==random.randomInRange(0,1)){
				if (rotations[0]!=180)
					rotations[0]=-rotations[0];
			}
		} else {
			rotations=grad.refIndices;
		}
		// Every RotatingSprite gets the same rotations array, backdrop and RandomUtil, and sprite
		// i is added on layer i.
		RotatingSprite[] deco=new RotatingSprite[sprites.length];
		for (int i=0;i<deco.length;i++){
			deco[i] = new RotatingSprite(sprites[i],rotations,
					master.getBackdrop(),random);
			master.addLayerSprite(deco[i],i);
		}
	}

	/**
	 * The array sizes 4, 4, 6, 6, 8 and 8 match the number of animations onLoad builds for each
	 * family. If reading the resource throws IOException, the trace is printed, shapeData is not
	 * assigned, and onStart still returns true.
	 */
	public final boolean onStart(BattleScene master) {
		upSheets = new Animation[4];
		downSheets = new Animation[4];
		leftSheets = new Animation[6];
		rightSheets = new Animation[6];
		diagSheets = new Animation[8];
		flatSheets = new Animation[8];
		try {
			shapeData = new ResourceLoader("/shape_turn.eld")
					.getFirstTable();
		} catch (IOException e) {
			e.printStackTrace();
		}
		random = new RandomUtil();
		return true;
	}

	public final void onEnd() {
		RotatingSprite.sharedImage = null;
	}

	/**
	 * currentSheet is set to animation 166 here, so onBuild's built-in branches pass that same
	 * animation to setFrame. When both types of a family are listed, the family's animations are
	 * built twice and the second set replaces the first.
	 */
	public final void onLoad(ScriptHandler failureHandler, int keyframe) {
		RecordTable enemies = shapeData.tableAt(-74).tableAt(keyframe);
		int[] items = enemies.tableAt(-76).refIndices;
		currentSheet = MainCanvas.animLoader.buildAnimation(166);
		for (int i = 0; i < items.length; i++) {
			if (shapeData.intAt(-11) == items[i]) {
				upSheets[0] = MainCanvas.animLoader
						.buildAnimation(47);
				upSheets[1] = MainCanvas.animLoader
						.buildAnimation(48);
				upSheets[2] = MainCanvas.animLoader
						.buildAnimation(49);
				upSheets[3] = MainCanvas.animLoader
						.buildAnimation(50);
			} else if (shapeData.intAt(-39) == items[i]) {
				downSheets[0] = MainCanvas.animLoader
						.buildAnimation(51);
				downSheets[1] = MainCanvas.animLoader
						.buildAnimation(52);
				downSheets[2] = MainCanvas.animLoader
						.buildAnimation(53);
				downSheets[3] = MainCanvas.animLoader
						.buildAnimation(54);
			} else if (shapeData.intAt(-51) == items[i]) {
				leftSheets[0] = MainCanvas.animLoader
						.buildAnimation(61);
				leftSheets[1] = MainCanvas.animLoader
						.buildAnimation(62);
				leftSheets[2] = MainCanvas.animLoader
						.buildAnimation(63);
				leftSheets[3] = MainCanvas.animLoader
						.buildAnimation(64);
				leftSheets[4] = MainCanvas.animLoader
						.buildAnimation(65);
				leftSheets[5] = MainCanvas.animLoader
						.buildAnimation(66);
			} else if (shapeData.intAt(-44) == items[i]) {
				leftSheets[0] = MainCanvas.animLoader
						.buildAnimation(61);
				leftSheets[1] = MainCanvas.animLoader
						.buildAnimation(62);
				leftSheets[2] = MainCanvas.animLoader
						.buildAnimation(63);
				leftSheets[3] = MainCanvas.animLoader
						.buildAnimation(64);
				leftSheets[4] = MainCanvas.animLoader
						.buildAnimation(65);
				leftSheets[5] = MainCanvas.animLoader
						.buildAnimation(66);
			} else if (shapeData.intAt(-12) == items[i]) {
				rightSheets[0] = MainCanvas.animLoader
						.buildAnimation(55);
				rightSheets[1] = MainCanvas.animLoader
						.buildAnimation(56);
				rightSheets[2] = MainCanvas.animLoader
						.buildAnimation(57);
				rightSheets[3] = MainCanvas.animLoader
						.buildAnimation(58);
				rightSheets[4] = MainCanvas.animLoader
						.buildAnimation(59);
				rightSheets[5] = MainCanvas.animLoader
						.buildAnimation(60);
			} else if (shapeData.intAt(-13) == items[i]) {
				rightSheets[0] = MainCanvas.animLoader
						.buildAnimation(55);
				rightSheets[1] = MainCanvas.animLoader
						.buildAnimation(56);
				rightSheets[2] = MainCanvas.animLoader
						.buildAnimation(57);
				rightSheets[3] = MainCanvas.animLoader
						.buildAnimation(58);
				rightSheets[4] = MainCanvas.animLoader
						.buildAnimation(59);
				rightSheets[5] = MainCanvas.animLoader
						.buildAnimation(60);
			} else if (shapeData.intAt(-71) == items[i]) {
				diagSheets[0] = MainCanvas.animLoader
						.buildAnimation(77);
				diagSheets[1] = MainCanvas.animLoader
						.buildAnimation(78);
				diagSheets[2] = MainCanvas.animLoader
						.buildAnimation(79);
				diagSheets[3] = MainCanvas.animLoader
						.buildAnimation(80);
				diagSheets[4] = MainCanvas.animLoader
						.buildAnimation(81);
				diagSheets[5] = MainCanvas.animLoader
						.buildAnimation(82);
				diagSheets[6] = MainCanvas.animLoader
						.buildAnimation(83);
				diagSheets[7] = MainCanvas.animLoader
						.buildAnimation(84);
			} else if (shapeData.intAt(-47) == items[i]) {
				diagSheets[0] = MainCanvas.animLoader
						.buildAnimation(77);
				diagSheets[1] = MainCanvas.animLoader
						.buildAnimation(78);
				diagSheets[2] = MainCanvas.animLoader
						.buildAnimation(79);
				diagSheets[3] = MainCanvas.animLoader
						.buildAnimation(80);
				diagSheets[4] = MainCanvas.animLoader
						.buildAnimation(81);
				diagSheets[5] = MainCanvas.animLoader
						.buildAnimation(82);
				diagSheets[6] = MainCanvas.animLoader
						.buildAnimation(83);
				diagSheets[7] = MainCanvas.animLoader
						.buildAnimation(84);
			} else if (shapeData.intAt(-21) == items[i]) {
				flatSheets[0] = MainCanvas.animLoader
						.buildAnimation(69);
				flatSheets[1] = MainCanvas.animLoader
						.buildAnimation(70);
				flatSheets[2] = MainCanvas.animLoader
						.buildAnimation(71);
				flatSheets[3] = MainCanvas.animLoader
						.buildAnimation(72);
				flatSheets[4] = MainCanvas.animLoader
						.buildAnimation(73);
				flatSheets[5] = MainCanvas.animLoader
						.buildAnimation(74);
				flatSheets[6] = MainCanvas.animLoader
						.buildAnimation(75);
				flatSheets[7] = MainCanvas.animLoader
						.buildAnimation(76);
			} else if (shapeData.intAt(0) == items[i]) {
				flatSheets[0] = MainCanvas.animLoader
						.buildAnimation(69);
				flatSheets[1] = MainCanvas.animLoader
						.buildAnimation(70);
				flatSheets[2] = MainCanvas.animLoader
						.buildAnimation(71);
				flatSheets[3] = MainCanvas.animLoader
						.buildAnimation(72);
				flatSheets[4] = MainCanvas.animLoader
						.buildAnimation(73);
				flatSheets[5] = MainCanvas.animLoader
						.buildAnimation(74);
				flatSheets[6] = MainCanvas.animLoader
						.buildAnimation(75);
				flatSheets[7] = MainCanvas.animLoader
						.buildAnimation(76);
			} else if (shapeData.intAt(-23) == items[i]) {
				failureHandler.onReceive(shapeData.tableAt(-73).refIndices);
			} else if (shapeData.intAt(-38) == items[i]) {
				failureHandler.onReceive(shapeData.tableAt(-18).refIndices);
			} else if (shapeData.intAt(-54) == items[i]) {
				failureHandler.onReceive(shapeData.tableAt(-32).refIndices);
			} else if (shapeData.intAt(-46) == items[i]) {
				failureHandler.onReceive(shapeData.tableAt(-49).refIndices);
			}
		}
	}

	/**
	 * Picks one sheet of the family at random. Frame ids come from randomSequence starting at 0
	 * with half the sheet's frame count; fillSprites passes the full count and fillSpritesCentered
	 * starts at the half. The returned array must hold at least sprites.length ids.
	 */
	private final void fillSpritesHalf(Actor[] sprites, Animation[] frames) {
		int i = random.randomInRange(0, frames.length - 1);
		int[] fArray = random.randomSequence(0, (frames[i].getFrameCount() / 2));
		for (int j = 0; j < sprites.length; j++) {
			sprites[j] = new Shape(frames[i], fArray[j]);
		}
	}

	private final void fillSprites(Actor[] sprites, Animation[] frames) {
		int i = random.randomInRange(0, frames.length - 1);
		int[] fArray = random.randomSequence(0, frames[i].getFrameCount());
		for (int j = 0; j < sprites.length; j++) {
			sprites[j] = new Shape(frames[i], fArray[j]);
		}
	}

	private final void fillSpritesCentered(Actor[] sprites, Animation[] frames) {
		int i = random.randomInRange(0, frames.length - 1);
		int[] fArray = random.randomSequence(
				frames[i].getFrameCount() / 2, frames[i].getFrameCount() / 2);
		for (int j = 0; j < sprites.length; j++) {
			sprites[j] = new Shape(frames[i], fArray[j]);
		}
	}

	private Animation[] upSheets;

	private Animation[] downSheets;

	private Animation[] leftSheets;

	private Animation[] rightSheets;

	private Animation[] diagSheets;

	private Animation[] flatSheets;

	private RecordTable shapeData;

	private RandomUtil random;

	/**
	 * The animation given to master.setFrame in onBuild. onLoad sets it to 166, and the partner
	 * branches of onBuild rebuild the same id.
	 */
	private Animation currentSheet;

	/**
	 * Returns the table loaded in onStart, or null before onStart has run.
	 */
	public final RecordTable getShape() {
		return shapeData;
	}
}
