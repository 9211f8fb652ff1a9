import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Runs GameMidlet in MicroEmulator headless, in this JVM, and reaches its MainCanvas as the phone
 * does: keys go to keyPressed, and state is read from the canvas's fields. The game's classes live
 * in the emulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	private static Object common;
	static Canvas canvas;

	static {
		new MidiOut();
	}

	/** Starts GameMidlet afresh, in a new class loader; the record store stays. */
	static void start() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		if (common == null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320",
							"--appclasspath", "target/classes", "GameMidlet" });
				}
			});
			t.setDaemon(true);
			t.start();
		} else {
			common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
		}
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			Displayable d = m == null || m == before ? null : Display.getDisplay(m).getCurrent();
			if (d != null && d.getClass().getName().equals("MainCanvas")) {
				canvas = (Canvas) d;
				Field f = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
				f.setAccessible(true);
				common = f.get(null);
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("GameMidlet did not show MainCanvas");
	}

	/** Starts the game and waits for the title menu. */
	static void title() throws Exception {
		start();
		waitFor("state", 0, 20000);
	}

	/** Presses the key of a Canvas game action (UP, DOWN, LEFT, RIGHT, FIRE). */
	static void press(int gameAction) throws Exception {
		key(canvas.getKeyCode(gameAction));
	}

	/** Sends a raw key code, as the soft keys arrive, and lets the game loop take it. */
	static void key(int keyCode) throws Exception {
		call(canvas, "keyPressed", new Class[] { int.class }, new Object[] { new Integer(keyCode) });
		// The game loop takes one key a tick; then the key's work is given time to finish.
		long end = System.currentTimeMillis() + 3000;
		while (Boolean.TRUE.equals(get("keyPending")) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
	}

	/** A field of the canvas, or of an object reached from it: "gameCore.score". */
	static Object get(String path) throws Exception {
		Object o = canvas;
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++) {
			o = field(o.getClass(), names[i]).get(o);
		}
		return o;
	}

	static int num(String path) throws Exception {
		return ((Number) get(path)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(canvas, value);
	}

	/** A static field of one of the game's classes. */
	static Object statik(String className, String name) throws Exception {
		return field(gameClass(className), name).get(null);
	}

	static Class gameClass(String name) throws Exception {
		return Class.forName(name, true, canvas.getClass().getClassLoader());
	}

	static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m.invoke(target instanceof Class ? null : target, args);
			} catch (NoSuchMethodException e) {
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Field field(Class c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits until a number field of the canvas holds the value. */
	static void waitFor(String path, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (num(path) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(path + " is " + get(path) + ", not " + value);
			}
			Thread.sleep(20);
		}
	}

	/** Starts a new game without a save and plays into shop 0's first challenge. */
	static void challenge() throws Exception {
		clearRecord();
		title();
		enterChallenge();
	}

	/** The same, with the sound switched off on the title menu first. */
	static void challengeWithSoundOff() throws Exception {
		clearRecord();
		title();
		while (num("menuIndex") != 3) {
			press(Canvas.RIGHT);
		}
		press(Canvas.FIRE);
		while (num("menuIndex") != 0) {
			press(Canvas.LEFT);
		}
		enterChallenge();
	}

	/** From the title's cursor entry, on through the shop and its dialogue into the challenge. */
	static void enterChallenge() throws Exception {
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		while (num("state") == 2) {
			press(Canvas.FIRE);
		}
		waitFor("state", 4, 15000);
	}

	/** Waits until the scene takes an answer: picking mode 1, state 0. */
	static void waitPicking() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (num("gameCore.mode") != 1 || num("gameCore.state") != 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no question is asked");
			}
			Thread.sleep(20);
		}
	}

	/** Moves the highlight to a cell, as the arrows do, and presses FIRE. */
	static void answer(int row, int col) throws Exception {
		while (num("gameCore.selectedRow") > row) {
			press(Canvas.UP);
		}
		while (num("gameCore.selectedRow") < row) {
			press(Canvas.DOWN);
		}
		while (num("gameCore.selectedCol") > col) {
			press(Canvas.LEFT);
		}
		while (num("gameCore.selectedCol") < col) {
			press(Canvas.RIGHT);
		}
		press(Canvas.FIRE);
	}

	/** Answers each question at its anchor until stage k asks one, and waits for it. */
	static void untilStage(int k) throws Exception {
		waitPicking();
		while (num("currentStage") != k) {
			short[] anchor = (short[]) get("gameCore.anchor");
			answer(anchor[0], anchor[1]);
			waitPicking();
		}
	}

	/** What the phone shows now, painted by the canvas into a 240x320 image. */
	static Image screen() throws Exception {
		Image img = Image.createImage(240, 320);
		call(canvas, "paint", new Class[] { javax.microedition.lcdui.Graphics.class }, new Object[] { img.getGraphics() });
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The record store is the emulator's: it is started first where it is not yet running. */
	private static void running() throws Exception {
		if (common == null || MIDletBridge.getCurrentMIDlet() == null) {
			start();
		}
	}

	/** The saved progress byte, as MainCanvas.saveProgress writes it, or -1 when there is none. */
	static int record() throws Exception {
		running();
		RecordStore rs = RecordStore.openRecordStore("record", true);
		try {
			return rs.getNumRecords() == 0 ? -1 : rs.getRecord(1)[0];
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Deletes the record store, as on a phone where the game never saved. */
	static void clearRecord() throws Exception {
		running();
		try {
			RecordStore.deleteRecordStore("record");
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
		}
	}

	/** Writes the progress byte into record 1 of "record", as saveProgress does. */
	static void saveRecord(int value) throws Exception {
		running();
		RecordStore rs = RecordStore.openRecordStore("record", true);
		byte[] data = { (byte) value };
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, 1);
		} else {
			rs.setRecord(1, data, 0, 1);
		}
		rs.closeRecordStore();
	}
}
