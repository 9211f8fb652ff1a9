import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A challenge from its first question to its result, driven by keys. */
public class ChallengeTest {

	/** Where the first progress mark shows on the title (its placeholder art is pink). */
	private static final int MARK_X = 40, MARK_Y = 260;

	/** Answers every question at its anchor until the challenge ends, then waits for the result. */
	private static void passChallenge() throws Exception {
		while (Phone.num("state") == 4) {
			if (Phone.num("gameCore.mode") == 1 && Phone.num("gameCore.state") == 0) {
				short[] anchor = (short[]) Phone.get("gameCore.anchor");
				Phone.answer(anchor[0], anchor[1]);
			}
			Thread.sleep(20);
		}
		Phone.waitFor("state", 6, 10000);
	}

	/** Turns the result dialogue's pages until it leaves state 6. */
	private static void readDialogue() throws Exception {
		while (Phone.num("state") == 6) {
			Phone.press(Canvas.FIRE);
		}
	}

	private static void playShop(int record) throws Exception {
		Phone.saveRecord(record);
		Phone.title();
		Phone.enterChallenge();
		passChallenge();
	}

	@Test
	public void aWrongAnswerAddsAMissAndReachingTheTargetPassesAtOnce() throws Exception {
		Phone.challenge();
		Phone.waitPicking();
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		int level = Phone.num("gameCore.level");
		int cols = ((Integer) Phone.call(Phone.gameClass("FrameLayout"), "getCols", new Class[] { int.class },
				new Object[] { new Integer(level) })).intValue();
		if (cols > 1) {
			Phone.answer(anchor[0], anchor[1] == 0 ? 1 : 0);
		} else {
			Phone.answer(1 - anchor[0], anchor[1]);
		}
		Phone.waitFor("gameCore.remaining", 1, 10000);
		assertEquals(0, Phone.num("gameCore.score"));
		// With sound on, coming back to the app opens the pause menu.
		Phone.call(Phone.canvas, "hideNotify", new Class[0], new Object[0]);
		Phone.call(Phone.canvas, "showNotify", new Class[0], new Object[0]);
		assertEquals(7, Phone.num("state"));
		Phone.press(Canvas.FIRE);
		assertEquals(4, Phone.num("state"));

		passChallenge();
		assertEquals("passed with the target of 6", 6, Phone.num("gameCore.score"));
		assertEquals(Boolean.TRUE, Phone.get("gameCore.passed"));
		assertEquals("progress saved: one challenge passed", 1, Phone.record());
		readDialogue();
		Phone.waitFor("state", 4, 15000);
		assertEquals("the next challenge", 2, Phone.num("challengeIndex"));
		// The pause menu's Return to title keeps the sound as it was.
		Phone.key(Phone.LEFT_SOFT);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("state", 0, 15000);
		assertEquals(Boolean.TRUE, Phone.statik("SoundManager", "enabled"));
	}

	@Test
	public void atTimeUpTheScoreDecidesAndTimeAwayDoesNotCount() throws Exception {
		Phone.challengeWithSoundOff();
		Phone.waitPicking();
		long roundStart = ((Long) Phone.get("gameCore.timerStart")).longValue();

		// Leaving the app pauses; with sound off, coming back resumes play.
		Phone.call(Phone.canvas, "hideNotify", new Class[0], new Object[0]);
		assertEquals(12, Phone.num("state"));
		Thread.sleep(3000);
		Phone.call(Phone.canvas, "showNotify", new Class[0], new Object[0]);
		assertEquals(4, Phone.num("state"));
		// The left soft key opens the pause menu; Resume is its first entry.
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(7, Phone.num("state"));
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.UP);
		Thread.sleep(3000);
		Phone.press(Canvas.FIRE);
		assertEquals(4, Phone.num("state"));

		while (Phone.num("gameCore.mode") != 3) {
			Thread.sleep(20);
		}
		long roundTime = System.currentTimeMillis() - roundStart;
		assertTrue("paused time counted: time up after " + roundTime + " ms", roundTime >= 65500);
		Phone.waitFor("state", 6, 15000);
		assertEquals(Boolean.FALSE, Phone.get("gameCore.passed"));
		assertEquals("progress saved with nothing passed", 0, Phone.record());
		readDialogue();
		Phone.waitFor("state", 4, 15000);
		assertEquals("a fail repeats the challenge", 1, Phone.num("challengeIndex"));
	}

	@Test
	public void passingAShopsFifthChallengeUnlocksTheNextShop() throws Exception {
		playShop(4);
		assertEquals("shop 1 open, none of its challenges passed", 5, Phone.record());
		readDialogue();
		Phone.waitFor("state", 1, 15000);
		Phone.press(Canvas.RIGHT);
		assertEquals(1, Phone.num("shopIndex"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("state", 0, 5000);
		// The first mark's unlock animation is drawn on the title while it plays, then rests.
		assertEquals(Boolean.TRUE, Phone.get("pendingUnlock"));
		assertEquals(0xDC6E96, Phone.pixel(Phone.screen(), MARK_X, MARK_Y));
		while (Boolean.TRUE.equals(Phone.get("pendingUnlock"))) {
			Thread.sleep(20);
		}
		assertTrue(0xDC6E96 != Phone.pixel(Phone.screen(), MARK_X, MARK_Y));
	}

	@Test
	public void passingTheLastChallengeShowsTheEndingAndRecordsAllCleared() throws Exception {
		playShop(24);
		assertEquals(Boolean.TRUE, Phone.get("allCleared"));
		assertEquals(25, Phone.record());
		readDialogue();
		Phone.waitFor("state", 1, 15000);
		Phone.title();
		assertEquals(Boolean.TRUE, Phone.get("allCleared"));
	}
}
