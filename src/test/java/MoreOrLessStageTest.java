import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 1, "more or less": the marked answer is the cell that shows more items. */
public class MoreOrLessStageTest {

	/** The items a cell shows: a unit shows one per slot, a bead ring its measure, a sprite one. */
	private static int items(int cell) throws Exception {
		Object[][] sprites = (Object[][]) Phone.get("gameCore.sprites");
		int n = 0;
		for (int i = 0; i < ((short[]) Phone.get("gameCore.spriteCounts"))[cell + 1]; i++) {
			Object s = sprites[cell + 1][i];
			String kind = s.getClass().getName();
			n += kind.equals("SequenceActor") ? ((Integer) Phone.call(s, "measure", new Class[0], new Object[0])).intValue()
					: kind.equals("MovingSprite") ? 1 : ((short[]) Phone.field(s.getClass(), "slots").get(s)).length;
		}
		return n;
	}

	/** Checks that the anchor marks the cell with more items, and returns its row. */
	private static int checkAnchor(String where) throws Exception {
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		int a = items(0), b = items(1);
		assertTrue(where + ": " + a + " vs " + b, a != b);
		assertEquals(where + ": " + a + " vs " + b, a > b ? 0 : 1, anchor[0]);
		assertEquals(0, anchor[1]);
		return anchor[0];
	}

	@Test
	public void theCellWithMoreItemsIsMarkedAndScores() throws Exception {
		Phone.challenge();
		Phone.untilStage(1);
		int score = Phone.num("gameCore.score");
		Phone.answer(checkAnchor("level 1"), 0);
		long end = System.currentTimeMillis() + 5000;
		while (Phone.num("gameCore.score") == score && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(score + 1, Phone.num("gameCore.score"));
	}

	/** Each level id, built many times over its kinds and layouts, builds and marks the larger cell. */
	@Test
	public void everyLevelMarksTheCellWithMoreItems() throws Exception {
		Phone.challenge();
		Phone.call(Phone.canvas, "hideNotify", new Class[0], new Object[0]);
		Object stage = ((Object[]) Phone.get("stageHandlers"))[1];
		Object core = Phone.get("gameCore");
		Class scene = Phone.gameClass("BattleScene");
		for (int id = 1; id <= 25; id++) {
			Phone.call(stage, "onSelect", new Class[] { int.class }, new Object[] { new Integer(id) });
			for (int k = 0; k < 200; k++) {
				try {
					Phone.call(stage, "onEnter", new Class[] { int.class, scene }, new Object[] { new Integer(id), core });
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw new AssertionError("level " + id + ": " + e.getCause(), e.getCause());
				}
				checkAnchor("level " + id);
			}
		}
	}
}
