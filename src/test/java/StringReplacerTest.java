/*
 * Checks StringReplacer.replaceEach, which edits an array of strings in place, pairing each marker
 * with its replacement.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringReplacerTest {

	@Test
	public void briefingGetsChallengeNumberThenTarget() {
		// As MainCanvas state 2 fills a challenge briefing: two %d, in order.
		String[] text = { "Challenge %d: answer %d right!" };
		// Two equal markers are taken in turn, so the first %d becomes 3 and the second 16.
		StringReplacer.replaceEach(text, new String[] { "%d", "%d" }, new String[] { "3", "16" });
		assertEquals("Challenge 3: answer 16 right!", text[0]);
	}

	@Test
	public void eachStringIsSearchedFromItsStartAndAMissingMarkerEndsItsReplacing() {
		String[] text = { "Challenge number %d", "%d to go", "no marker" };
		// The one marker is replaced in each string; a string without it stays as it was.
		StringReplacer.replaceEach(text, new String[] { "%d" }, new String[] { "4" });
		assertEquals("Challenge number 4", text[0]);
		assertEquals("4 to go", text[1]);
		assertEquals("no marker", text[2]);
	}
}
