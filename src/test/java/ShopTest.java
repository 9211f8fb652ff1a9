/*
 * Drives the shop screen and its dialogue with key presses through Phone, reading MainCanvas
 * fields after each step. The progress byte written by saveRecord before title() decides which
 * shops open; the tests expect state 1 for the shop screen, 2 for its dialogue, 4 for the
 * challenge and 0 for the title. The last test calls wrapText on the text renderer directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Continue, the shop screen and the shop's dialogue, driven by keys. */
public class ShopTest {

	@Test
	public void continueOpensTheSavedShopAndOnlyUnlockedShopsCanBeChosen() throws Exception {
		Phone.saveRecord(13);
		Phone.title();
		Phone.press(Canvas.FIRE);
		assertEquals(1, Phone.num("state"));
		assertEquals("shop 2 of the record", 2, Phone.num("shopIndex"));
		// RIGHT then UP from shop 2 would reach shop 3, which the record leaves locked, so the
		// index stays at 2.
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.UP);
		assertEquals("shop 3 is still locked", 2, Phone.num("shopIndex"));
		Phone.press(Canvas.LEFT);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		assertEquals(0, Phone.num("shopIndex"));
		Phone.press(Canvas.UP);
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.FIRE);
		assertEquals("the shop's dialogue", 2, Phone.num("state"));
		assertEquals("its next challenge after the three passed", 4, Phone.num("challengeIndex"));

		// title() restarts the MIDlet, so the shop screen is reached afresh before RIGHT_SOFT
		// leads back to the title.
		Phone.title();
		Phone.press(Canvas.FIRE);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("state", 0, 2000);
	}

	@Test
	public void dialogueTypesItsPagesThenBriefsTheChallenge() throws Exception {
		Phone.clearRecord();
		Phone.title();
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		// Typing progress is visibleChars plus 100 times pageEnd, so more letters or a later page
		// end both count; 12 letters on a page ending at 3 give 312.
		int typed = Phone.num("textBox.visibleChars") + 100 * Phone.num("textBox.pageEnd");
		Thread.sleep(300);
		assertTrue("the page types out", Phone.num("textBox.visibleChars") + 100 * Phone.num("textBox.pageEnd") > typed);
		Phone.press(Canvas.FIRE);
		assertEquals("FIRE shows the whole page", Boolean.TRUE, Phone.get("advanceToggle"));
		Phone.press(Canvas.FIRE);
		assertEquals("then turns it", Boolean.FALSE, Phone.get("advanceToggle"));
		while (!Boolean.TRUE.equals(Phone.get("questionPhase"))) {
			Phone.press(Canvas.FIRE);
		}
		String text = "";
		String[] lines = (String[]) Phone.get("textBox.lines");
		for (int i = 0; i < lines.length; i++) {
			text += " " + lines[i];
		}
		// The briefing lines, each joined after a space, must hold a lone 1 and later a lone 6,
		// digits with no digit beside them; the space lets a number at a line's start match.
		assertTrue(text, text.matches(".*\\D1\\D.*\\D6\\D.*"));
		while (Phone.num("state") == 2) {
			Phone.press(Canvas.FIRE);
		}
		Phone.waitFor("state", 4, 15000);
	}

	@Test(timeout = 20000)
	public void aLetterWiderThanTheBoxTakesALineOfItsOwn() throws Exception {
		Phone.title();
		// A width of 1 is narrower than any letter, yet each letter must take a line of its own;
		// the test's timeout fails it after 20 seconds.
		String[] lines = (String[]) Phone.call(Phone.get("textRenderer"), "wrapText", new Class[] { String.class, int.class },
				new Object[] { "WM", new Integer(1) });
		assertEquals(2, lines.length);
		assertEquals("W", lines[0]);
		assertEquals("M", lines[1]);
	}
}
