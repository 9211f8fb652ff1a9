import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Stage 2, shape turn: the marked cell holds the reference shape, which each cell shows turned. */
public class ShapeTurnStageTest {

	private static Object get(Object o, String name) throws Exception {
		return Phone.field(o.getClass(), name).get(o);
	}

	/** What a candidate draws: its sheet and frame, or a pattern's sheet and its slice of codes. */
	private static String look(Object actor) throws Exception {
		if (actor.getClass().getName().equals("Shape")) {
			return get(actor, "anim") + " " + get(actor, "frame");
		}
		int from = ((Integer) get(actor, "offset")).intValue();
		int n = ((Integer) get(actor, "frameCount")).intValue();
		return get(actor, "sheet") + Arrays.toString(Arrays.copyOfRange((int[]) get(actor, "frameTable"), from, from + n));
	}

	/**
	 * Each cell's layer holds one turned candidate, centred in that cell; the anchor marks the one that
	 * draws as the reference does, and no other Shape does (pattern rows may repeat in mode 41).
	 */
	private static void checkAnchor() throws Exception {
		Object[][] sprites = (Object[][]) Phone.get("gameCore.sprites");
		short[] counts = (short[]) Phone.get("gameCore.spriteCounts");
		int[][][] cells = (int[][][]) Phone.call(Phone.gameClass("FrameLayout"), "buildCells",
				new Class[] { int.class, boolean.class }, new Object[] { Phone.get("gameCore.level"), Boolean.TRUE });
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		String ref = look(sprites[0][0]);
		int cols = cells[0].length;
		for (int i = 0; i < cells.length * cols; i++) {
			assertEquals(1, counts[i + 1]);
			Object shape = get(sprites[i + 1][0], "anchor");
			int[] cell = cells[i / cols][i % cols];
			assertEquals(cell[0] + cell[2] / 2, ((Short) get(shape, "anchorX")).intValue());
			assertEquals(cell[1] + cell[3] / 2, ((Short) get(shape, "anchorY")).intValue());
			boolean marked = anchor[0] * cols + anchor[1] == i;
			if (marked || shape.getClass().getName().equals("Shape")) {
				assertEquals("cell " + i + " of " + ref, marked, look(shape).equals(ref));
			}
		}
	}

	@Test
	public void theMarkedCellIsTheReferenceTurnedAndScores() throws Exception {
		Phone.challenge();
		Phone.untilStage(2);
		checkAnchor();
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		int score = Phone.num("gameCore.score");
		Phone.answer(anchor[0], anchor[1]);
		assertEquals(score + 1, Phone.num("gameCore.score"));
	}

	/** Every level id builds 2 or 4 cells from each of its types (shapes and patterns), rightly marked. */
	@Test
	public void everyLevelMarksTheReferenceForEachType() throws Exception {
		Phone.challenge();
		Phone.call(Phone.canvas, "hideNotify", new Class[0], new Object[0]);
		Thread.sleep(200);
		Object[] stages = (Object[]) Phone.get("stageHandlers");
		Class handler = Phone.gameClass("ScriptHandler");
		Class[] build = { int.class, Phone.gameClass("BattleScene"), handler };
		for (int id = 1; id <= 25; id++) {
			Integer level = new Integer(id);
			Phone.call(stages[2], "onLoad", new Class[] { handler, int.class }, new Object[] { stages[3], level });
			for (int k = 0; k < 40; k++) {
				Phone.call(stages[2], "onBuild", build, new Object[] { level, Phone.get("gameCore"), stages[3] });
				checkAnchor();
			}
		}
	}
}
