/*
 * Checks stage 5, which plays notes for one column and marks that column as the anchor.
 * MidiOut.notes gathers the pitches played; the first test maps each pitch back to a frame id
 * through PITCHES and the first renderer's frameIds, groups them by the column the stage stands
 * at, and compares the groups with what each column draws. The second calls onEnter directly for
 * level ids 1 to 25 and checks the column count, the anchor, the rests per column and that columns
 * differ. The third switches the sound off and checks that stage 5 is not chosen in six questions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Stage 5, sound pattern: the notes played are those of the column marked as the answer. */
public class SoundPatternStageTest {

	/** The pitches of the effects 5..13 (tools/make_anis.py). */
	private static final int[] PITCHES = { 60, 62, 64, 65, 67, 69, 71, 72, 74 };

	@Test
	public void soundOnPlaysTheAnswerColumnWhichScores() throws Exception {
		MidiOut.notes.clear();
		Phone.challenge();
		Phone.untilStage(5);
		Object stage = stage();
		// The first column's frameIds translate pitches for every column.
		int[] frames = (int[]) f(((Object[][]) Phone.get("gameCore.sprites"))[1][0], "frameIds");
		// The notes heard while the stage stands at each column; each starts a tick after it moves.
		List<Integer> heard = new ArrayList<Integer>();
		int seen = MidiOut.notes.size();
		long end = System.currentTimeMillis() + 15000;
		for (boolean done = false; !done; Thread.sleep(10)) {
			done = ((Boolean) f(stage, "finished")).booleanValue();
			// A group closes when frameIndex passes the number of groups gathered, or when the
			// stage is finished; it holds every note seen since the group before.
			if (done || n(stage, "frameIndex") > heard.size()) {
				Set<Integer> ids = new HashSet<Integer>();
				for (; seen < MidiOut.notes.size(); seen++) {
					// binarySearch needs PITCHES ascending; a pitch outside the table, such as
					// music, gives a negative index and is dropped.
					int id = Arrays.binarySearch(PITCHES, MidiOut.notes.get(seen).intValue());
					if (id >= 0) {
						// The frame index is the pitch index less three times offset: pitch 67 is
						// index 4, and with offset 1 it reads frames[1].
						ids.add(new Integer(frames[id - 3 * n(stage, "offset")]));
					}
				}
				// A group with one frame id records it; any other gives -1 - size, so an empty
				// group records -1, as drawn does for a rest, and a group of two ids records -3,
				// which no column draws.
				heard.add(ids.size() == 1 ? ids.iterator().next() : new Integer(-1 - ids.size()));
			}
			assertTrue("the notes end", System.currentTimeMillis() < end);
		}
		int answer = -1;
		// Only one column may draw what was heard; a second match fails.
		for (int c = 0; c < n(stage, "patternRows"); c++) {
			if (drawn(c).equals(heard)) {
				assertEquals("one column is played", -1, answer);
				answer = c;
			}
		}
		assertTrue("a drawn column is played: " + heard, answer >= 0);
		short[] anchor = (short[]) Phone.get("gameCore.anchor");
		assertEquals(0, anchor[0]);
		assertEquals(answer, anchor[1]);
		int score = Phone.num("gameCore.score");
		Phone.answer(0, answer);
		end = System.currentTimeMillis() + 5000;
		// The score is polled for up to 5 seconds rather than read once.
		while (Phone.num("gameCore.score") <= score) {
			assertTrue("the answer scores", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void everyLevelDrawsDistinctColumnsWithTheAnswerMarked() throws Exception {
		Phone.challenge();
		Phone.call(Phone.canvas, "hideNotify", new Class[0], new Object[0]);
		Object stage = stage();
		Object scene = Phone.get("gameCore");
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int id = 1; id <= 25; id++) {
			Phone.call(stage, "onEnter", new Class[] { int.class, scene.getClass() },
					new Object[] { new Integer(id), scene });
			int columns = n(stage, "patternRows");
			// Each level id must leave the scene's level equal to the column count.
			assertEquals("two or three columns side by side", columns, Phone.num("gameCore.level"));
			short[] anchor = (short[]) Phone.get("gameCore.anchor");
			assertEquals(0, anchor[0]);
			assertEquals("level " + id, n(stage, "patternIndex"), anchor[1]);
			Set<List<Integer>> patterns = new HashSet<List<Integer>>();
			for (int c = 0; c < columns; c++) {
				assertEquals(1, ((short[]) Phone.get("gameCore.spriteCounts"))[c + 1]);
				List<Integer> notes = drawn(c);
				// Every column must hold exactly tailCount rests, each drawn as -1.
				assertEquals("level " + id, n(stage, "tailCount"), Collections.frequency(notes, new Integer(-1)));
				patterns.add(notes);
				// Drawing each renderer into an off-screen image makes a throw from draw fail the
				// test.
				Phone.call(((Object[][]) Phone.get("gameCore.sprites"))[c + 1][0], "draw",
						new Class[] { Graphics.class }, new Object[] { g });
			}
			// The set drops equal lists, so its size equals the column count only when all columns
			// differ.
			assertEquals("level " + id + ": columns differ", columns, patterns.size());
		}
	}

	@Test
	public void soundOffNeverPicksTheSoundStage() throws Exception {
		Phone.challengeWithSoundOff();
		// Six questions take every stage of the first shuffled order, and one more.
		for (int q = 0; q < 6; q++) {
			Phone.waitPicking();
			// Stage 5 is the sound stage here.
			assertTrue("the sound stage is skipped", Phone.num("currentStage") != 5);
			short[] anchor = (short[]) Phone.get("gameCore.anchor");
			Phone.answer(anchor[0], anchor[1]);
		}
	}

	private static Object stage() throws Exception {
		return ((Object[]) Phone.get("stageHandlers"))[5];
	}

	/** The frames column c's renderer draws, top down, -1 for a rest; it draws in column c's cell. */
	private static List<Integer> drawn(int c) throws Exception {
		// Column c's renderer sits alone in layer c + 1; its row selects its bounds and cell
		// types.
		Object r = ((Object[][]) Phone.get("gameCore.sprites"))[c + 1][0];
		int row = n(r, "row");
		int[][][] cells = (int[][][]) Phone.call(Phone.gameClass("FrameLayout"), "buildFrames",
				new Class[] { int.class }, new Object[] { new Integer(Phone.num("gameCore.level")) });
		// Its bounds for that row must equal column c of FrameLayout.buildFrames for the current
		// level.
		assertArrayEquals(cells[0][c], ((int[][]) f(r, "cellBounds"))[row]);
		int[] frames = (int[]) f(r, "frameIds");
		List<Integer> out = new ArrayList<Integer>();
		// Type 3 is a rest and becomes -1; other types index frameIds.
		for (int type : ((int[][]) f(r, "cellTypes"))[row]) {
			out.add(new Integer(type == 3 ? -1 : frames[type]));
		}
		return out;
	}

	private static Object f(Object o, String name) throws Exception {
		return Phone.field(o.getClass(), name).get(o);
	}

	private static int n(Object o, String name) throws Exception {
		return ((Number) f(o, name)).intValue();
	}
}
