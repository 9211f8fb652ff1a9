/*
 * Drives the title menu by keys through Phone and checks state, menuIndex, scrollOffset and the
 * emulator's record store. The record is written or cleared before title() starts the game, so the
 * menu sees it from the start. The tests expect menuIndex 0 to 5 with wrapping, state 13 while
 * loading, 0 for the title, 1 for the shops, 9 for a text page, 11 for the wipe question and 20
 * for the exit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start, the title menu and its entries, driven by keys as the phone sends them. */
public class TitleMenuTest {

	@Test
	public void startShowsLoadingBarThenTitleWithContinueOnlyWhenSaved() throws Exception {
		Phone.clearRecord();
		Phone.start();
		// stepCounter reaches 20 while still loading, and the pixel at x 100 must then be white.
		Phone.waitFor("stepCounter", 20, 10000);
		// The loading bar is white, 5 px high, 13 px above the bottom, and grows with the steps.
		assertEquals(13, Phone.num("state"));
		assertEquals(0xFFFFFF, Phone.pixel(Phone.screen(), 100, 320 - 11));
		Phone.waitFor("state", 0, 10000);
		assertEquals(0, Phone.num("menuIndex"));
		Phone.press(Canvas.RIGHT);
		// Without a save RIGHT from 0 skips Continue at 1.
		assertEquals("Continue is skipped without a save", 2, Phone.num("menuIndex"));

		Phone.saveRecord(7);
		Phone.title();
		assertEquals("a save puts the cursor on Continue", 1, Phone.num("menuIndex"));
	}

	@Test
	public void leftAndRightMoveOverEveryEntry() throws Exception {
		Phone.saveRecord(0);
		Phone.title();
		// With a save the cursor starts at 1, so LEFT reaches 0; six RIGHTs then give 1 to 5 and
		// wrap to 0.
		Phone.press(Canvas.LEFT);
		int[] right = { 1, 2, 3, 4, 5, 0 };
		for (int i = 0; i < right.length; i++) {
			Phone.press(Canvas.RIGHT);
			assertEquals(right[i], Phone.num("menuIndex"));
		}
		Phone.press(Canvas.LEFT);
		assertEquals(5, Phone.num("menuIndex"));
	}

	@Test
	public void newGameAsksBeforeWipingTheRecord() throws Exception {
		Phone.clearRecord();
		Phone.title();
		Phone.press(Canvas.FIRE);
		assertEquals("no save: straight to the shops", 1, Phone.num("state"));
		assertEquals(0, Phone.num("shopIndex"));

		Phone.saveRecord(12);
		Phone.title();
		// The save puts the cursor on Continue, so LEFT reaches New game at 0.
		Phone.press(Canvas.LEFT);
		Phone.press(Canvas.FIRE);
		assertEquals("Previous record will be removed, continue?", 11, Phone.num("state"));
		// DOWN picks no, which returns to the title and keeps the saved 12.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertEquals(0, Phone.num("state"));
		assertEquals(12, Phone.record());

		Phone.press(Canvas.FIRE);
		// UP picks yes, which writes 0 to the record and opens the shops.
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertEquals(1, Phone.num("state"));
		assertEquals("yes wipes the record", 0, Phone.record());
	}

	@Test
	public void helpAndAboutScrollToTheirLastLineAndLeaveWithRightSoftKey() throws Exception {
		Phone.title();
		String[] entries = { "welcomeLines", "infoLines" };
		for (int e = 0; e < entries.length; e++) {
			// Help is entry 2 and About entry 4.
			while (Phone.num("menuIndex") != 2 + 2 * e) {
				Phone.press(Canvas.RIGHT);
			}
			Phone.press(Canvas.FIRE);
			assertEquals(9, Phone.num("state"));
			int lines = ((String[]) Phone.statik("MainCanvas", entries[e])).length;
			// last is the top line that shows the final line; pressing DOWN last + 2 times checks
			// that scrolling stops there.
			int last = lines - Phone.num("linesPerScreen");
			for (int i = 0; i < last + 2; i++) {
				Phone.press(Canvas.DOWN);
			}
			assertEquals(entries[e], last, Phone.num("scrollOffset"));
			Phone.press(Canvas.UP);
			assertEquals(last - 1, Phone.num("scrollOffset"));
			Phone.key(Phone.RIGHT_SOFT);
			assertEquals(0, Phone.num("state"));
		}
	}

	@Test
	public void exitAsksThenSavesAndEnds() throws Exception {
		Phone.saveRecord(3);
		Phone.title();
		// Two LEFTs from Continue at 1 wrap through 0 to Exit at 5.
		Phone.press(Canvas.LEFT);
		Phone.press(Canvas.LEFT);
		assertEquals(5, Phone.num("menuIndex"));
		Phone.press(Canvas.FIRE);
		assertEquals("Exit now?", 20, Phone.num("state"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.num("state"));
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		assertEquals("no goes back", 0, Phone.num("state"));

		// Overwriting the stored byte means a 3 read after yes must come from the game's own save.
		Phone.saveRecord(-1);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertEquals("yes saves the progress", 3, Phone.record());
		assertNull("and ends the MIDlet", Phone.get("midlet.view"));
	}

	@Test
	public void soundEntryTogglesSoundAndMusic() throws Exception {
		Phone.title();
		while (Phone.num("menuIndex") != 3) {
			Phone.press(Canvas.RIGHT);
		}
		Class sound = Phone.gameClass("SoundManager");
		Phone.press(Canvas.FIRE);
		assertEquals(Boolean.FALSE, Phone.call(sound, "isEnabled", new Class[0], new Object[0]));
		// After 300 ms the note count is taken; no note may follow in the next 1.5 seconds.
		Thread.sleep(300);
		int heard = MidiOut.notes.size();
		Thread.sleep(1500);
		assertEquals("the music stops", heard, MidiOut.notes.size());

		Phone.press(Canvas.FIRE);
		assertEquals(Boolean.TRUE, Phone.call(sound, "isEnabled", new Class[0], new Object[0]));
		Thread.sleep(1500);
		assertTrue("the title music plays again", MidiOut.notes.size() > heard);
	}
}
