import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Stage 4, missing piece: the marked cell holds the piece that fills the picture's hole. */
public class MissingPieceStageTest {

	@Test
	public void markedPieceFillsTheHoleAndScores() throws Exception {
		Phone.challenge();
		Phone.untilStage(4);
		short[] a = (short[]) Phone.get("gameCore.anchor");
		assertEquals(filler(), a[0] * 2 + a[1]);
		int score = Phone.num("gameCore.score");
		Phone.answer(a[0], a[1]);
		long end = System.currentTimeMillis() + 5000;
		while (Phone.num("gameCore.score") == score) {
			assertTrue("a right answer scores", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Every level id (2 and 4 pieces, pieces shown as they are or turned) with each of its
	 * pictures (ids 0..17 drawn from parts around the hole, the others whole) builds, draws, and
	 * marks the filler, for the random hole slots.
	 */
	@Test
	public void everyLevelAndPictureBuildsDrawsAndMarksTheFiller() throws Exception {
		Phone.challenge();
		Phone.call(Phone.canvas, "hideNotify", new Class[0], new Object[0]); // the game loop waits
		Object stage = ((Object[]) Phone.get("stageHandlers"))[4];
		Object core = Phone.get("gameCore");
		Class[] enter = { int.class, core.getClass() };
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int id = 1; id <= 25; id++) {
			Phone.call(stage, "onSelect", new Class[] { int.class }, new Object[] { id });
			int[] pictures = ((int[]) Phone.field(stage.getClass(), "layout").get(stage)).clone();
			Phone.field(stage.getClass(), "partial").set(stage, Boolean.TRUE);
			for (int p = 0; p < pictures.length; p++) {
				Phone.field(stage.getClass(), "layout").set(stage, new int[] { pictures[p] });
				for (int n = 0; n < 8; n++) {
					Phone.call(stage, "onEnter", enter, new Object[] { id, core });
					int pieces = Phone.field(stage.getClass(), "pieceTotal").getInt(stage);
					assertEquals("pieces " + pieces, pieces / 2 + 3, Phone.num("gameCore.level"));
					short[] a = (short[]) Phone.get("gameCore.anchor");
					assertEquals("level " + id + " picture " + pictures[p], filler(), a[0] * 2 + a[1]);
					Object[][] s = (Object[][]) Phone.get("gameCore.sprites");
					for (int i = 0; i <= pieces; i++) {
						Phone.call(s[i][0], "draw", new Class[] { Graphics.class }, new Object[] { g });
					}
				}
			}
			Phone.field(stage.getClass(), "partial").set(stage, Boolean.FALSE);
		}
	}

	/** The layer (row * 2 + col: both boards are two cells wide) whose piece is the hole's. */
	private static int filler() throws Exception {
		Object[][] s = (Object[][]) Phone.get("gameCore.sprites");
		short[] counts = (short[]) Phone.get("gameCore.spriteCounts");
		assertEquals(1, counts[0]);
		int hole = Phone.field(s[0][0].getClass(), "index").getInt(s[0][0]);
		int[] parts = (int[]) Phone.field(s[0][0].getClass(), "frames").get(s[0][0]);
		for (int i = 0; parts != null && i < parts.length; i++) {
			assertFalse("the picture leaves out the hole's part", parts[i] == hole);
		}
		int found = -1;
		for (int layer = 0; layer < 4 && counts[layer + 1] > 0; layer++) {
			assertEquals(1, counts[layer + 1]);
			if (Phone.field(s[0][0].getClass(), "index").getInt(s[layer + 1][0]) == hole) {
				assertEquals("one piece fills the hole", -1, found);
				found = layer;
			}
		}
		return found;
	}
}
