/*
 * Loads each stage's .eld resource with ResourceLoader and, for level ids 1 to 25, checks that the
 * stored values fall in the ranges and combinations the stages' code accepts. Records are reached
 * by tableAt and intAt, negated keys naming entries and positive numbers indexing positions, while
 * refIndices gives a table's list. codes collects kind codes stored at the root, which each
 * level's lists are then matched against with indexOf.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/** Each level file, read as its stage reads it, for every level id 1..25. */
public class LevelDataTest {

	/** Root kind codes are compared with ==: each must be non-zero and unlike the others. */
	private static int[] codes(RecordTable root, int... keys) {
		// Each code is read at its negated key; indexOf finds the first match, so it equals i only
		// when no earlier slot holds the same code, and the non-zero test keeps the still-unfilled
		// zero slots from matching.
		int[] codes = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			codes[i] = root.intAt(-keys[i]);
			assertTrue("key " + keys[i], codes[i] != 0 && indexOf(codes, codes[i]) == i);
		}
		return codes;
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		return -1;
	}

	/**
	 * Inclusive arithmetic sequence: span(1, 6, 1) has (6 - 1) / 1 + 1 = 6 values, 1 to 6.
	 */
	private static int[] span(int from, int to, int step) {
		int[] values = new int[(to - from) / step + 1];
		for (int i = 0; i < values.length; i++)
			values[i] = from + i * step;
		return values;
	}

	@Test
	public void bigNumberLevelsFitBoardGenerator() throws IOException {
		RecordTable root = new ResourceLoader("/BigNumber.eld").getFirstTable();
		int[] kinds = codes(root, 0, 1, 2, 3, 4, 5, 11, 12, 13);
		int[] images = new int[27];
		// images holds 1..9, 10..90 and 100..900, 27 values in all.
		for (int i = 0; i < 9; i++) {
			images[i] = i + 1;
			images[i + 9] = 10 * (i + 1);
			images[i + 18] = 100 * (i + 1);
		}
		int[] strips = { 1, 2, 5, 10, 20, 50, 100 };
		// Face values each kind can take, in the order of the keys above (the pieces' tables).
		int[][] faces = { images, strips, span(1, 6, 1), new int[] { 1, 2, 5 }, images, span(1, 999, 1),
				strips, span(1, 999, 1), strips };
		for (int id = 1; id <= 25; id++) {
			RecordTable level = root.tableAt(-6).tableAt(id);
			int layout = level.intAt(-8);
			assertTrue(layout >= 1 && layout <= 10 && layout != 7);
			int low = level.tableAt(-9).intAt(1), high = level.tableAt(-9).intAt(2);
			int min = level.tableAt(-10).intAt(1), max = level.tableAt(-10).intAt(2);
			assertTrue(1 <= min && min <= max && max <= 3);
			boolean plain = false;
			// Every listed kind must be one of the root codes; plain is set by any of the first
			// seven, keys 0 to 5 and 11, and at least one is required.
			for (int kind : level.tableAt(-7).refIndices) {
				int k = indexOf(kinds, kind);
				assertTrue(k >= 0);
				plain |= k < 7;
				boolean meets = false;
				// At least one face value of the kind must fall in {low, high}; with low 3 and
				// high 4, faces {1, 2, 5} would fail.
				for (int face : faces[k])
					meets |= low <= face && face <= high;
				assertTrue("level " + id + " kind " + kind, meets);
			}
			assertTrue(plain);
		}
	}

	@Test
	public void moreOrLessLevelsFitGameScene() throws IOException {
		RecordTable root = new ResourceLoader("/more_or_less.eld").getFirstTable();
		int[] kinds = codes(root, 0, 2, 3, 5, 6, 7, 8, 10, 18, 20);
		int[] modifiers = codes(root, 1, 4, 19);
		for (int id = 1; id <= 25; id++) {
			RecordTable level = root.tableAt(-11).tableAt(id);
			int[] list = level.tableAt(-12).refIndices;
			// With extra 2 and max 7, (2 + 1) x 7 + 2 = 23 fits in 24; max 8 gives 26 and fails.
			int extra = level.intAt(-14), min = level.intAt(-15), max = level.intAt(-17);
			// At most 2 extra groups: animations 17..20, 26, 27, 175, 176 hold 9 frames, 25 holds 7.
			// A cell's items, one more to make the cells differ and the centre piece fit its 24-actor row.
			assertTrue("level " + id, extra >= 0 && extra <= 2 && 1 <= min && min <= max
					&& (extra + 1) * max + 2 <= 24);
			for (int kind : list)
				assertTrue(indexOf(kinds, kind) >= 0);
			// When entry -13 is 1, two listed kinds raise the least item count: the one at root
			// key 3 needs min 4, the one at key 18 needs min 2.
			if (1 == level.intAt(-13) && indexOf(list, root.intAt(-3)) >= 0)
				assertTrue(min >= 4);
			if (1 == level.intAt(-13) && indexOf(list, root.intAt(-18)) >= 0)
				assertTrue(min >= 2);
			// Both modifier slots hold 0 or one of the modifier codes.
			for (int slot = 1; slot <= 2; slot++) {
				int modifier = level.tableAt(-16).intAt(slot);
				assertTrue(0 == modifier || indexOf(modifiers, modifier) >= 0);
			}
		}
	}

	/**
	 * Sorts a code into category 1 or 2 by fixed lists and 0 otherwise; the result indexes counts.
	 */
	private static int category(int code) {
		if (indexOf(new int[] { 23, 28, 29, 34, 37 }, code) >= 0)
			return 1;
		return indexOf(new int[] { 24, 25, 26, 27, 30, 31, 32, 33, 35, 36 }, code) >= 0 ? 2 : 0;
	}

	@Test
	public void shapeTurnAndPatternLevelsFitTheirStages() throws IOException {
		RecordTable root = new ResourceLoader("/shape_turn.eld").getFirstTable();
		int[] types = codes(root, 0, 11, 12, 13, 21, 23, 38, 39, 44, 46, 47, 51, 54, 71);
		for (int key : new int[] { 73, 18, 32, 49 })
			for (int mode : root.tableAt(-key).refIndices)
				assertTrue(mode >= 38 && mode <= 53);
		for (int id = 1; id <= 25; id++) {
			RecordTable shape = root.tableAt(-74).tableAt(id);
			assertTrue(2 == shape.intAt(-75) || 4 == shape.intAt(-75));
			for (int type : shape.tableAt(-76).refIndices)
				assertTrue(indexOf(types, type) >= 0);
			// Angles come from entry -78, or from -79 when tableAt gives null for -78; either list
			// must be non-empty.
			RecordTable angles = shape.tableAt(-77).tableAt(-78);
			if (null == angles)
				angles = shape.tableAt(-77).tableAt(-79);
			assertTrue(angles.size() > 0);
			for (int angle : angles.refIndices)
				assertTrue(indexOf(new int[] { 0, 90, -90, 180 }, angle) >= 0);

			RecordTable pattern = root.tableAt(-81).tableAt(id);
			int[] codes = pattern.tableAt(-82).refIndices;
			int layout = pattern.tableAt(-86).intAt(1), columns = pattern.intAt(-85);
			// rows is 2 when entry -83 is 8 and 4 otherwise; rest is the columns left after entry
			// -84.
			int rows = 8 == pattern.intAt(-83) ? 2 : 4, rest = columns - pattern.intAt(-84);
			assertTrue(2 == pattern.intAt(-83) || 8 == pattern.intAt(-83));
			assertNotNull(pattern.tableAt(-88));
			int[] counts = new int[3];
			for (int i = 0; i < codes.length; i++) {
				// Codes must be distinct: indexOf returns the first match, which is i only if no
				// earlier code equals this one.
				assertEquals(i, indexOf(codes, codes[i]));
				// Layout 0 takes only codes 38 to 53; the other layouts take 0 to 37.
				assertTrue(codes[i] >= 0 && codes[i] <= (0 == layout ? 53 : 37) && (0 != layout || codes[i] >= 38));
				counts[category(codes[i])]++;
			}
			String at = "pattern level " + id;
			if (1 == layout) {
				// generatePairs fills two rows for two columns; its while loops need distinct codes.
				assertTrue(at, 2 == columns && 2 == rows || 3 == columns || 4 == columns);
				assertTrue(at, counts[1] >= (2 == columns ? 1 : 2) && counts[2] >= (4 == columns ? 2 : 1));
			} else if (2 == layout) {
				// generateMixed: pickUnique needs, per category, a code for each fixed column and
				// one per row for each varying (rest) column it may be given.
				assertTrue(at, rest >= 0 && rest <= columns && columns <= 6 && counts[0] > 0);
				// Worked: 4 columns, rest 2 and 4 rows need 2 x 4 + 2 = 10 category-0 codes, and
				// two = 2 x 4 + 0 = 8 codes in each other category.
				int all = Math.min(rest, columns) * rows + columns - Math.min(rest, columns);
				int two = Math.min(rest, 2) * rows + 2 - Math.min(rest, 2);
				assertTrue(at, all <= counts[0]);
				if (counts[1] + counts[2] > 0)
					assertTrue(at, columns >= 2 && columns <= 4 && two <= counts[1] && two <= counts[2]);
			} else {
				assertTrue(at, 0 == layout && columns >= 1);
			}
		}
	}

	@Test
	public void missingPieceLevelsFitJigsawScene() throws IOException {
		RecordTable root = new ResourceLoader("/missing_piece.eld").getFirstTable();
		// Each colour entry holds three values at positions 1 to 3, each within 0 to 255.
		int[] colourKeys = { 0, 0x0d, 0x10, 0x34, 0x29, 0x1e, 0x37, 0x06, 0x2a, 0x4c, 0x09, 0x2f, 0x1c,
				0x3d, 0x16, 0x44, 0x13, 0x38, 0x2b };
		for (int key : colourKeys)
			for (int c = 1; c <= 3; c++)
				assertTrue(root.tableAt(-key).intAt(c) >= 0 && root.tableAt(-key).intAt(c) <= 255);
		int[] pieceKeys = { 0x3f, 0x02, 0x19, 0x07, 0x04, 0x0c, 0x3e, 0x0b, 0x20, 0x49, 0x28, 0x40, 0x35,
				0x01, 0x4d, 0x03, 0x2d, 0x23 };
		// Every piece key has eight rows; position 2 must be 0 or 1 and position 3 within 0 to 3.
		for (int key : pieceKeys)
			for (int piece = 1; piece <= 8; piece++) {
				RecordTable row = root.tableAt(-key).tableAt(piece);
				assertTrue(row.intAt(2) >= 0 && row.intAt(2) <= 1 && row.intAt(3) >= 0 && row.intAt(3) <= 3);
			}
		for (int id = 1; id <= 25; id++) {
			RecordTable level = root.tableAt(-48).tableAt(id);
			assertTrue(2 == level.intAt(-49) || 4 == level.intAt(-49));
			assertTrue(level.tableAt(-50).size() > 0 && level.tableAt(-51).size() > 0);
			for (int picture : level.tableAt(-50).refIndices)
				assertTrue(picture >= 0 && picture <= 35);
		}
	}

	@Test
	public void soundPatternLevelsFitSoundPatternPlayer() throws IOException {
		// The sound levels hang under entry 0 of the root table rather than a negated key.
		RecordTable levels = new ResourceLoader("/sound_pattern.eld").getFirstTable().tableAt(0);
		for (int id = 1; id <= 25; id++) {
			RecordTable level = levels.tableAt(id);
			int rests = level.intAt(-1), rows = level.intAt(-2), notes = level.intAt(-3);
			// Rows must be 2 or 3 with at least rows - 1 notes, and any rests need at least 2
			// notes.
			assertTrue(rests >= 0 && (2 == rows || 3 == rows) && notes >= rows - 1);
			assertTrue(0 == rests || notes >= 2);
			assertTrue(2 == level.intAt(-4) || 3 == level.intAt(-4));
		}
	}
}
