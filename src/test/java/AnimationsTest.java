import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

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

	@Test
	public void everyAnimationLoadsWithTheFramesAndSizesItsCallerNeeds() {
		final J2SEDevice device = new J2SEDevice();
		final DeviceDisplay[] display = new DeviceDisplay[1];
		final J2SEFontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			public org.microemu.DisplayComponent getDisplayComponent() { return null; }
			public org.microemu.device.InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return null; }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		device.init(context);
		DeviceFactory.setDevice(device);
		// Image.createImage finds "/<page>.png" through the running MIDlet's class.
		MIDletBridge.setCurrentMIDlet(new javax.microedition.midlet.MIDlet() {
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean unconditional) {}
		});

		TileMap loader = new TileMap("GameAnis.ani");
		int[] need = new int[196];
		java.util.Arrays.fill(need, 1);
		for (int[] row : NEEDS)
			java.util.Arrays.fill(need, row[0], row[1] + 1, row[2]);
		for (int id = 0; id < need.length; id++) {
			Animation a = loader.buildAnimation(id);
			assertTrue("id " + id, a.getFrameCount() >= need[id]);
			for (int f = 0; f < a.getFrameCount(); f++) {
				// a page that is missing or does not decode leaves no image to measure
				assertTrue("id " + id, a.getWidth(f) > 0 && a.getHeight(f) > 0);
				// the big number stage places its pieces in blocks 2 px larger than 11x11
				if (id <= 8 && id != 5 || id == 46)
					assertTrue("id " + id, a.getWidth(f) <= 11 && a.getHeight(f) <= 11);
			}
		}
		// the title menu wraps at frameCount - 2 and shows "sound off" on the last frame
		assertEquals(7, loader.buildAnimation(164).getFrameCount());
		// a missing piece's buffer is sized by the second part of frame 0
		for (int id = 107; id <= 142; id++)
			assertTrue(loader.buildAnimation(id).getPartWidth(0, 1) > 0
					&& loader.buildAnimation(id).getPartHeight(0, 1) > 0);
	}
}
