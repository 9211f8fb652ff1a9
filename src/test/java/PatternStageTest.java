/*
 * Drives the game into stage 3 through Phone and checks, by reflection on the scene's sprites,
 * that the anchor cell draws just what the reference layer draws. look turns one layer into a
 * string of frame, position within a rectangle and frame-table slice per sprite; checkAnchor
 * builds that string for the reference and for every cell from FrameLayout's bounds for the
 * current level, then compares them. One test plays up to stage 3 and answers the anchor to see
 * the score rise; the other calls hideNotify, then calls the stage handler's onSelect and onEnter
 * directly for level ids 1 to 25, sixty times each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Stage 3, pattern memory: the marked cell is the one that shows the pattern shown first. */
public class PatternStageTest {

	/** What a cell (layer) or the reference (layer -1) draws, sprite by sprite in draw order; draws it. */
	private static String look(Object scene, int layer, int[] rect) throws Exception {
		// Each sprite is drawn into an off-screen 240x320 image before its fields are read, so the
		// string reflects its state after a draw.
		Graphics g = Image.createImage(240, 320).getGraphics();
		// Layers are shifted by one: sprite row 0 is the reference (layer -1) and cell i is row i
		// + 1; only the first spriteCounts entries of a row are read.
		Object[] sprites = ((Object[][]) Phone.field(scene.getClass(), "sprites").get(scene))[layer + 1];
		int count = ((short[]) Phone.field(scene.getClass(), "spriteCounts").get(scene))[layer + 1];
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < count; i++) {
			Class c = sprites[i].getClass();
			Phone.call(sprites[i], "draw", new Class[] { Graphics.class }, new Object[] { g });
			int[] table = (int[]) Phone.field(c, "frameTable").get(sprites[i]);
			int offset = Phone.field(c, "offset").getInt(sprites[i]);
			// Each sprite adds "frame@dx,dy[slice];" with dx, dy its anchor minus the rectangle's
			// top-left, so two layers match when their sprites sit at the same offsets in their
			// own rectangles; an anchor at 130,90 in a cell at 120,80 gives "@10,10". The slice is
			// frameTable from offset for frameCount entries, or nothing when the table is null.
			s.append(Phone.field(c, "currentFrame").getInt(sprites[i])).append('@')
					.append(Phone.field(c, "anchorX").getShort(sprites[i]) - rect[0]).append(',')
					.append(Phone.field(c, "anchorY").getShort(sprites[i]) - rect[1])
					.append(null == table ? "" : Arrays.toString(Arrays.copyOfRange(table, offset,
							offset + Phone.field(c, "frameCount").getInt(sprites[i])))).append(';');
		}
		return s.toString();
	}

	/** Checks that the anchor cell, and only it, draws what the reference draws. */
	private static void checkAnchor(Object scene, Object stage) throws Exception {
		Class layout = Phone.gameClass("FrameLayout");
		Object level = new Integer(Phone.num("gameCore.level"));
		Class[] types = { int.class, boolean.class };
		// cells[row][col] is a rectangle whose first two entries are its x and y; both layout
		// calls get the current level and false.
		int[][][] cells = (int[][][]) Phone.call(layout, "buildCells", types, new Object[] { level, Boolean.FALSE });
		String shown = look(scene, -1, (int[]) Phone.call(layout, "computeBounds", types, new Object[] { level, Boolean.FALSE }));
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		// Cells are numbered row by row, so with 2 columns the anchor (1, 0) is cell 2, drawn from
		// sprite row 3.
		int cols = cells[0].length, marked = anchor[0] * cols + anchor[1], matches = 0;
		for (int i = 0; i < cells.length * cols; i++) {
			if (look(scene, i, cells[i / cols][i % cols]).equals(shown)) {
				matches++;
			}
		}
		Class c = stage.getClass();
		// mode is read only when layoutType is 0; otherwise -1 is used, which never equals 41, so
		// repeated matches are allowed only for layout 0 in mode 41.
		int mode = 0 == Phone.field(c, "layoutType").getInt(stage) ? Phone.field(c, "mode").getInt(stage) : -1;
		String at = "mode " + mode + ", " + shown;
		// The length check keeps an empty reference from matching a cell that draws nothing.
		assertTrue(at, shown.length() > 0 && shown.equals(look(scene, marked, cells[anchor[0]][anchor[1]])));
		// Mode 41 fills each row from a small family of frames, so two cells may draw alike (left so).
		assertTrue(at + matches, 1 == matches || 41 == mode);
	}

	@Test
	public void theMarkedCellShowsThePatternAndAnsweringItScores() throws Exception {
		Phone.challenge();
		Phone.untilStage(3);
		Object scene = Phone.get("gameCore");
		checkAnchor(scene, ((Object[]) Phone.get("stageHandlers"))[3]);
		int score = Phone.num("gameCore.score");
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		// Phone.answer waits for each key to be taken, so the score is read once, straight after
		// FIRE.
		Phone.answer(anchor[0], anchor[1]);
		assertEquals(score + 1, Phone.num("gameCore.score"));
	}

	@Test
	public void everyLevelMarksTheOneMatchingCellInEachLayoutAndMode() throws Exception {
		Phone.challenge();
		Phone.call(Phone.canvas, "hideNotify", new Class[0], new Object[0]);
		Thread.sleep(200);
		Object scene = Phone.get("gameCore");
		Object stage = ((Object[]) Phone.get("stageHandlers"))[3];
		Class[] types = { int.class, scene.getClass() };
		for (int id = 1; id <= 25; id++) {
			Phone.call(stage, "onSelect", new Class[] { int.class }, new Object[] { new Integer(id) });
			// Sixty builds per level id, each checked before the next onEnter call rebuilds the
			// layers.
			for (int n = 0; n < 60; n++) {
				Phone.call(stage, "onEnter", types, new Object[] { new Integer(id), scene });
				checkAnchor(scene, stage);
			}
		}
	}
}
