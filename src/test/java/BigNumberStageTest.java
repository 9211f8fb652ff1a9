/*
 * Checks stage 0 by reaching into the running game through Phone's reflection helpers. checkAnchor
 * rebuilds each cell's total from the pieces lying wholly inside its frame, then requires one
 * unique largest total whose cell is gameCore.anchor. build runs the stage's onEnter for a level
 * and then that check. checkRules compares each counted piece's fields with Piece's roll, total
 * and step rules, writing value and mode directly to test the bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Stage 0, "big number": the marked answer is the cell whose pieces show the largest total. */
public class BigNumberStageTest {

	private static final Class[] NONE = new Class[0];

	/**
	 * Reads a field reflectively and widens whatever Number it holds, such as the pieces' short
	 * fields, to int.
	 */
	private static int n(Object o, String field) throws Exception {
		return ((Number) Phone.field(o.getClass(), field).get(o)).intValue();
	}

	private static Object call(Object o, String method, int arg) throws Exception {
		return Phone.call(o, method, new Class[] { int.class }, new Object[] { new Integer(arg) });
	}

	private static boolean step(Object piece, String method) throws Exception {
		return ((Boolean) Phone.call(piece, method, NONE, new Object[0])).booleanValue();
	}

	private static int total(Object piece) throws Exception {
		return ((Integer) Phone.call(piece, "totalValue", NONE, new Object[0])).intValue();
	}

	/** Sums the pieces each cell shows (its layer row, wholly inside it); the anchor is the one largest. */
	private static Object[] checkAnchor(String where) throws Exception {
		// Frames are indexed [row][column]; each holds x, y, width and height, as the bounds test
		// below uses them.
		int[][][] cells = (int[][][]) call(Phone.gameClass("FrameLayout"), "buildFrames", Phone.num("gameCore.level"));
		Object[][] sprites = (Object[][]) Phone.get("gameCore.sprites");
		short[] counts = (short[]) Phone.get("gameCore.spriteCounts");
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		Map seen = new IdentityHashMap();
		int cols = cells[0].length, best = 0, ties = 0;
		int[] sums = new int[cells.length * cols];
		for (int k = 0; k < sums.length; k++) {
			int[] c = cells[k / cols][k % cols];
			// Cell k's pieces sit in sprite layer k + 1, with counts[k + 1] of them.
			for (int i = 0; i < counts[k + 1]; i++) {
				Object p = sprites[k + 1][i];
				int x = n(p, "anchorX") - c[0], y = n(p, "anchorY") - c[1];
				// A piece counts only if it lies strictly inside the frame: a cell at (20, 40)
				// sized 50x30 takes a piece anchored at (30, 50) sized 11x11, since 10 + 11 < 50
				// and 10 + 11 < 30. The identity map keeps a piece from being summed twice.
				if (x > 0 && y > 0 && x + n(p, "offsetX") < c[2] && y + n(p, "offsetY") < c[3] && seen.put(p, p) == null)
					sums[k] += total(p);
			}
			// best starts at 0, so if every cell sums to 0 each is a tie and the single-maximum
			// check fails.
			best = Math.max(best, sums[k]);
		}
		// Only layer 1 is checked for stray pieces: each of its pieces must have been counted in
		// some cell.
		for (int i = 0; i < counts[1]; i++)
			assertTrue(where + ": a piece outside its cell", seen.containsKey(sprites[1][i]));
		for (int k = 0; k < sums.length; k++)
			ties += sums[k] == best ? 1 : 0;
		String what = where + ": " + Arrays.toString(sums) + ", anchor " + anchor[0] + "," + anchor[1];
		assertEquals(what, 1, ties);
		// anchor holds {row, column}, flattened as row * cols + column to index sums.
		assertEquals(what, best, sums[anchor[0] * cols + anchor[1]]);
		return seen.keySet().toArray();
	}

	private static Object[] build(Object stage, int id) throws Exception {
		try {
			// A failure inside onEnter arrives wrapped; unwrapping names the level and the real
			// cause.
			Phone.call(stage, "onEnter", new Class[] { int.class, Phone.gameClass("BattleScene") }, new Object[] { new Integer(id), Phone.get("gameCore") });
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AssertionError("level " + id + ": " + e.getCause(), e.getCause());
		}
		return checkAnchor("level " + id);
	}

	@Test
	public void theCellWithTheLargestTotalIsMarkedAndScores() throws Exception {
		Phone.challenge();
		Phone.untilStage(0);
		int score = Phone.num("gameCore.score");
		checkAnchor("level 1");
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		Phone.answer(anchor[0], anchor[1]);
		// Polls every 20 ms for up to five seconds for the score to rise, then requires exactly
		// one point.
		long end = System.currentTimeMillis() + 5000;
		while (Phone.num("gameCore.score") <= score && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(score + 1, Phone.num("gameCore.score"));
	}

	/** Every level id builds, its pieces inside their cells, with one largest total, marked. */
	@Test
	public void everyLevelMarksTheOneLargestTotal() throws Exception {
		Phone.challenge();
		// As in the missing-piece test, hideNotify makes the game loop wait while the stage is
		// driven by direct calls.
		Phone.call(Phone.canvas, "hideNotify", NONE, new Object[0]);
		Object stage = ((Object[]) Phone.get("stageHandlers"))[0];
		for (int id = 1; id <= 25; id++) {
			// onSelect picks the level before onEnter builds it; pieces are rolled at random,
			// hence 300 builds per id.
			call(stage, "onSelect", id);
			for (int k = 0; k < 300; k++)
				build(stage, id);
		}
	}

	/**
	 * Piece's rules on the pieces every level builds: a range roll lies in the level's {low, high}
	 * within the piece's {low, high}, a list roll is a listed value in it; the total is count x 10^mode
	 * x value; it draws; a step up or down moves to the next allowed value and stops at the bounds.
	 */
	@Test
	public void piecesRollStepAndTotalByTheirRules() throws Exception {
		Phone.challenge();
		Phone.call(Phone.canvas, "hideNotify", NONE, new Object[0]);
		Object stage = ((Object[]) Phone.get("stageHandlers"))[0];
		// Each level's {low, high} is read from the same table the stage holds, at positions 1 and
		// 2 of its range entry.
		Object levels = call(Phone.field(stage.getClass(), "resource").get(stage), "tableAt", -6);
		for (int id = 1; id <= 25; id++) {
			Object range = call(call(levels, "tableAt", id), "tableAt", -9);
			int low = ((Integer) call(range, "intAt", 1)).intValue(), high = ((Integer) call(range, "intAt", 2)).intValue();
			call(stage, "onSelect", id);
			for (int k = 0; k < 20; k++) {
				Object[] pieces = build(stage, id);
				for (int i = 0; i < pieces.length; i++)
					checkRules("level " + id + " " + pieces[i].getClass().getName(), pieces[i], low, high);
			}
		}
	}

	private static void checkRules(String where, Object p, int low, int high) throws Exception {
		short[] t = (short[]) Phone.field(p.getClass(), "valueTable").get(p);
		boolean range = Phone.field(p.getClass(), "fixedPosition").getBoolean(p);
		int min = n(p, "minValue"), max = n(p, "maxValue"), v = n(p, "value"), mode = n(p, "mode");
		String kind = p.getClass().getName();
		Phone.call(p, "draw", new Class[] { Graphics.class }, new Object[] { Image.createImage(8, 8).getGraphics() });
		// PieceStack and RepeatingSprite show several copies, so their total multiplies by the
		// count: 3 copies of 5 at mode 2 give 3 x 5 x 100 = 1500.
		int copies = kind.equals("PieceStack") ? n(p, "pieceCount") : kind.equals("RepeatingSprite") ? n(p, "repeatCount") : 1;
		assertEquals(where, copies * v * (int) Math.pow(10, mode), total(p));
		int first = 0, last = t.length - 1;
		// A range roll is clamped as Piece.randomize does; a list roll narrows inward to the first
		// and last listed values in {low, high}, so table {1, 2, 5, 10, 20, 50, 100} with range
		// 3..60 gives 5 and 50.
		if (range) {
			first = Math.max(low, t[0]);
			last = Math.min(high, t[1]);
		} else {
			while (t[first] < low)
				first++;
			while (t[last] > high)
				last--;
			first = t[first];
			last = t[last];
			assertTrue(where + " draws a listed value, not " + v, Arrays.binarySearch(t, (short) v) >= 0);
		}
		assertTrue(where, min == first && max == last && min <= v && v <= max);
		// Wanderer steps differ from Piece's, so it gets its own checks and returns before the
		// bound checks below.
		if (kind.equals("Wanderer")) {
			// A Wanderer at its top value carries into the next power of ten.
			Phone.field(p.getClass(), "value").setShort(p, (short) max);
			Phone.field(p.getClass(), "mode").setShort(p, (short) 0);
			assertTrue(where, step(p, "stepUp") && n(p, "mode") == 1 && n(p, "value") == max);
			// At mode 0 it steps down within its values until the lowest.
			Phone.field(p.getClass(), "mode").setShort(p, (short) 0);
			assertEquals(where, min != max, step(p, "stepDown"));
			assertEquals(where, 0, n(p, "mode"));
			return;
		}
		// At max a step up and at min a step down must fail; then one step up and back returns to
		// min. After the step up, a list table {1, 2, 5} with min 2 expects 5, a range piece min +
		// 1, and a single-value piece stays at min.
		Phone.field(p.getClass(), "value").setShort(p, (short) max);
		assertFalse(where, step(p, "stepUp"));
		Phone.field(p.getClass(), "value").setShort(p, (short) min);
		assertFalse(where, step(p, "stepDown"));
		assertEquals(where, min != max, step(p, "stepUp"));
		assertEquals(where, min == max ? min : range ? min + 1 : t[Arrays.binarySearch(t, (short) min) + 1], n(p, "value"));
		assertEquals(where, min != max, step(p, "stepDown"));
		assertEquals(where, min, n(p, "value"));
	}
}
