import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AnimationsTest {

	// {first id, last id, frames its caller needs}; every other id up to 195 needs one frame
	private static final int[][] NEEDS = { { 0, 0, 6 }, { 1, 4, 7 }, { 6, 7, 27 }, { 8, 8, 10 },
			{ 10, 11, 9 }, { 12, 12, 11 }, { 14, 14, 10 }, { 15, 15, 2 }, { 17, 20, 12 }, { 25, 25, 9 },
			{ 26, 27, 12 }, { 28, 28, 38 }, { 29, 29, 9 }, { 30, 30, 3 }, { 31, 31, 20 }, { 32, 32, 16 },
			{ 33, 33, 22 }, { 34, 34, 21 }, { 35, 35, 12 }, { 36, 36, 19 }, { 37, 37, 25 }, { 38, 38, 12 },
			{ 39, 40, 16 }, { 41, 41, 15 }, { 44, 44, 10 }, { 47, 54, 4 }, { 55, 66, 8 }, { 69, 84, 8 },
			{ 85, 85, 4 }, { 87, 87, 25 }, { 88, 88, 18 }, { 89, 89, 7 }, { 94, 94, 5 }, { 102, 106, 2 },
			{ 107, 142, 17 }, { 164, 164, 7 }, { 175, 176, 12 }, { 184, 184, 4 }, { 185, 185, 9 },
			{ 186, 186, 15 }, { 188, 194, 3 } };

	private static int call(Object target, String name, int... args) throws Exception {
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = new Integer(args[i]);
		}
		return ((Number) Phone.call(target, name, types, values)).intValue();
	}

	private static Object build(int id) throws Exception {
		return Phone.call(Phone.statik("MainCanvas", "animLoader"), "buildAnimation", new Class[] { int.class },
				new Object[] { new Integer(id) });
	}

	@Test
	public void everyAnimationLoadsWithTheFramesAndSizesItsCallerNeeds() throws Exception {
		Phone.start();
		int[] need = new int[196];
		java.util.Arrays.fill(need, 1);
		for (int[] row : NEEDS)
			java.util.Arrays.fill(need, row[0], row[1] + 1, row[2]);
		for (int id = 0; id < need.length; id++) {
			Object a = build(id);
			int frames = call(a, "getFrameCount");
			assertTrue("id " + id, frames >= need[id]);
			for (int f = 0; f < frames; f++) {
				// a page that is missing or does not decode leaves no image to measure
				int w = call(a, "getWidth", f), h = call(a, "getHeight", f);
				assertTrue("id " + id, w > 0 && h > 0);
				// the big number stage places its pieces in blocks 2 px larger than 11x11
				if (id <= 8 && id != 5 || id == 46)
					assertTrue("id " + id, w <= 11 && h <= 11);
			}
		}
		// the title menu wraps at frameCount - 2 and shows "sound off" on the last frame
		assertEquals(7, call(build(164), "getFrameCount"));
		// a missing piece's buffer is sized by the second part of frame 0
		for (int id = 107; id <= 142; id++)
			assertTrue(call(build(id), "getPartWidth", 0, 1) > 0 && call(build(id), "getPartHeight", 0, 1) > 0);
	}

	@Test
	public void everyTransformDrawsTheWholeFrameAtItsAnchor() throws Exception {
		Phone.start();
		// A black 10x20 frame at (10, 5) of a white page.
		Image page = Image.createImage(40, 50);
		page.getGraphics().fillRect(10, 5, 10, 20);
		for (int t = 0; t < 8; t++) {
			Image screen = Image.createImage(240, 320);
			Phone.call(Phone.gameClass("ExImage2"), "drawTransformed", new Class[] { Graphics.class, Image.class,
					int.class, int.class, int.class, int.class, int.class, int.class, int.class },
					new Object[] { screen.getGraphics(), page, new Integer(10), new Integer(5), new Integer(10),
							new Integer(20), new Integer(t), new Integer(100), new Integer(40) });
			int[] rgb = new int[240 * 320];
			screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
			int drawn = 0;
			for (int i = 0; i < rgb.length; i++)
				if ((rgb[i] & 0xFFFFFF) == 0)
					drawn++;
			assertEquals("transform " + t, 200, drawn);
		}
	}
}
