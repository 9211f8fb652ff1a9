#!/usr/bin/env python3
"""Writes the five level files (.eld) into src/main/resources/.

Format (ResourceLoader/RecordTable): signature, a STRS block (no strings) and a TABL block.
Each table: int n, n packed values (array slots 1..n); int minKey, int maxKey, the packed values
of keys minKey..maxKey. Packed: 1 << 30 | int, 3 << 30 | table index, 0 empty. Little-endian.
A Python list is a table of array slots, a dict a table of keys. Level ids are
shopIndex * 5 + challenge (1..25), one row per level below; rows rise in difficulty by shop.
Run: python3 tools/make_levels.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
SIGNATURE = bytes([0xDB, 0x0D, 0x3B, 0xCF, 0x67, 0x98, 0x4A, 0xD2])


def write(name, root):
    tables = []

    def add(t):
        index = len(tables)
        tables.append(None)
        arr = t if isinstance(t, list) else []
        keys = t if isinstance(t, dict) else {}
        lo, hi = (min(keys), max(keys)) if keys else (0, -1)
        tables[index] = ([pack(v) for v in arr], lo, hi, [pack(keys.get(k)) for k in range(lo, hi + 1)])
        return index

    def pack(v):
        if v is None:
            return 0
        if isinstance(v, int):
            return 1 << 30 | v & 0x3FFFFFFF
        return 3 << 30 | add(v)

    add(root)
    ints = [len(tables)]
    for arr, lo, hi, vals in tables:
        ints += [len(arr)] + arr + [lo, hi] + vals
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(SIGNATURE + b'STRS' + struct.pack('<i', 0) + b'TABL')
        f.write(struct.pack('<%dI' % len(ints), *[i & 0xFFFFFFFF for i in ints]))


def levels(rows, make):
    return [make(*row) for row in rows]


# --- BigNumber.eld (BoardGenerator): root keys name the piece kinds, key 6 holds the levels.
EXIMAGE, STRIP, ANIMATED, WANDERER, EXIMAGE_ALT, PAIRED, MOVING, STACK, REPEAT = range(1, 10)
BIG_KINDS = {0: EXIMAGE, 1: STRIP, 2: ANIMATED, 3: WANDERER, 4: EXIMAGE_ALT, 5: PAIRED,
             11: MOVING, 12: STACK, 13: REPEAT}
# layout = FrameLayout index + 1 (1 and 3, 5, 8, 10: two cells; 4: three; 2, 6, 9: four)
BIG_LEVELS = [
    # kinds                                              layout  face values  pieces per cell
    ([ANIMATED],                                            1,   (1, 6),     (1, 1)),
    ([WANDERER, ANIMATED],                                  3,   (1, 5),     (1, 1)),
    ([STRIP],                                               5,   (1, 10),    (1, 2)),
    ([EXIMAGE, STRIP],                                      8,   (1, 20),    (1, 2)),
    ([ANIMATED, STACK],                                    10,   (1, 6),     (1, 2)),
    ([EXIMAGE_ALT, WANDERER],                               4,   (1, 9),     (1, 2)),
    ([STRIP, REPEAT],                                       1,   (1, 50),    (1, 2)),
    ([ANIMATED, WANDERER],                                  2,   (2, 6),     (1, 2)),
    ([PAIRED, EXIMAGE],                                     3,   (5, 90),    (1, 2)),
    ([MOVING, STRIP],                                       6,   (2, 50),    (1, 2)),
    ([EXIMAGE, PAIRED],                                     9,   (10, 200),  (1, 2)),
    ([MOVING, REPEAT, STRIP],                               4,   (5, 100),   (1, 3)),
    ([WANDERER, STACK, ANIMATED],                           5,   (1, 6),     (2, 3)),
    ([EXIMAGE_ALT, PAIRED, STACK],                          8,   (20, 500),  (1, 3)),
    ([STRIP, EXIMAGE, REPEAT],                              2,   (2, 100),   (1, 2)),
    ([EXIMAGE, EXIMAGE_ALT, STACK, REPEAT],                10,   (10, 900),  (2, 3)),
    ([ANIMATED, WANDERER, STRIP, MOVING],                   6,   (1, 5),     (1, 3)),
    ([PAIRED, MOVING, EXIMAGE],                             9,   (50, 800),  (2, 3)),
    ([EXIMAGE_ALT, STRIP, REPEAT, STACK],                   1,   (5, 100),   (2, 3)),
    ([PAIRED, ANIMATED, EXIMAGE],                           3,   (3, 6),     (2, 3)),
    ([EXIMAGE, PAIRED, STACK, MOVING],                      2,   (20, 900),  (2, 3)),
    ([EXIMAGE_ALT, EXIMAGE, STRIP, REPEAT],                 6,   (10, 500),  (2, 3)),
    ([ANIMATED, WANDERER, EXIMAGE, STACK],                  9,   (1, 6),     (2, 3)),
    ([PAIRED, STRIP, MOVING, EXIMAGE_ALT],                  4,   (50, 999),  (2, 3)),
    ([EXIMAGE, EXIMAGE_ALT, PAIRED, STRIP, REPEAT, STACK],  2,   (50, 900),  (3, 3)),
]


def big_level(kinds, layout, values, pieces):
    return {7: kinds, 8: layout, 9: list(values), 10: list(pieces)}


# --- more_or_less.eld (GameScene): kinds pick the animation, modifiers change the placement.
(TWO_ACTORS, FLAT, PRIMARY, FRAME, BLOCK, EXTRA, SECONDARY, WIDE, TERTIARY, ALT) = range(1, 11)
SAME, JITTER, GROW = 21, 22, 23
MORE_CODES = {0: TWO_ACTORS, 2: FLAT, 3: PRIMARY, 5: FRAME, 6: BLOCK, 7: EXTRA, 8: SECONDARY,
              10: WIDE, 18: TERTIARY, 20: ALT, 1: SAME, 4: JITTER, 19: GROW}
ALL_MORE = [PRIMARY, TERTIARY, SECONDARY, ALT, WIDE, BLOCK, EXTRA, FRAME, FLAT, TWO_ACTORS]
MORE_LEVELS = [
    # kinds                                  group  extra groups  min max  modifiers (0: none)
    ([SECONDARY],                               0,    0,            2,  5,   (0, 0)),
    ([TWO_ACTORS, WIDE],                        0,    0,            2,  6,   (SAME, 0)),
    ([PRIMARY],                                 1,    0,            4,  8,   (0, 0)),
    ([FLAT],                                    0,    0,            3,  8,   (0, 0)),
    ([ALT, BLOCK],                              0,    0,            3,  8,   (JITTER, 0)),
    ([TERTIARY, SECONDARY],                     1,    1,            2,  6,   (GROW, 0)),
    ([EXTRA, FRAME],                            0,    1,            2,  7,   (SAME, JITTER)),
    ([TWO_ACTORS, PRIMARY],                     1,    0,            4,  9,   (0, 0)),
    ([FLAT, WIDE],                              0,    1,            3,  7,   (GROW, JITTER)),
    ([BLOCK, ALT, SECONDARY],                   0,    1,            3,  8,   (SAME, 0)),
    ([PRIMARY, TERTIARY],                       1,    1,            4,  8,   (JITTER, 0)),
    ([FRAME, EXTRA, WIDE],                      0,    2,            2,  6,   (SAME, GROW)),
    ([FLAT, TWO_ACTORS],                        0,    2,            3,  6,   (0, 0)),
    ([TERTIARY],                                1,    0,            3, 10,   (GROW, SAME)),
    ([ALT, SECONDARY, BLOCK],                   0,    2,            2,  7,   (JITTER, GROW)),
    ([PRIMARY, FRAME],                          1,    1,            5, 10,   (SAME, 0)),
    ([WIDE, EXTRA, FLAT],                       0,    2,            3,  7,   (JITTER, SAME)),
    ([TERTIARY, ALT],                           1,    2,            3,  7,   (GROW, JITTER)),
    ([BLOCK, SECONDARY, TWO_ACTORS],            0,    2,            4,  7,   (SAME, GROW)),
    ([PRIMARY, TERTIARY, WIDE],                 1,    0,            6, 12,   (JITTER, 0)),
    ([FLAT, FRAME, EXTRA],                      0,    2,            4,  7,   (SAME, JITTER)),
    ([PRIMARY, SECONDARY, ALT],                 1,    2,            4,  7,   (GROW, SAME)),
    ([TERTIARY, BLOCK, WIDE],                   1,    1,            5, 10,   (SAME, GROW)),
    ([TWO_ACTORS, FLAT, PRIMARY, FRAME],        1,    2,            5,  7,   (JITTER, GROW)),
    (ALL_MORE,                                  1,    2,            5,  7,   (SAME, JITTER)),
]


def more_level(kinds, group, extra, low, high, modifiers):
    return {12: kinds, 13: group, 14: extra, 15: low, 16: list(modifiers), 17: high}


# --- shape_turn.eld (ShapeTurnScript, key 74; PatternGenerator, key 81).
(FLAT_C, UP, RIGHT_H, RIGHT_C, FLAT_H, PAT_A, PAT_B, DOWN, LEFT_C, PAT_D, DIAG_C, LEFT_H, PAT_C,
 DIAG_H) = range(1, 15)
SHAPE_CODES = {0: FLAT_C, 11: UP, 12: RIGHT_H, 13: RIGHT_C, 21: FLAT_H, 23: PAT_A, 38: PAT_B,
               39: DOWN, 44: LEFT_C, 46: PAT_D, 47: DIAG_C, 51: LEFT_H, 54: PAT_C, 71: DIAG_H}
# pattern modes (38..53) the four PAT types hand to the pattern stage
PATTERN_LISTS = {73: [45, 52], 18: [38, 39, 40, 41], 32: [42, 43, 44, 47, 48],
                 49: [46, 49, 50, 51, 53]}
SHAPE_LEVELS = [
    # candidates  types                                         angles: 78 may flip its first, 79 not
    (2, [UP],                                                   78, [90]),
    (2, [DOWN],                                                 79, [180]),
    (2, [UP, DOWN],                                             78, [90, 180]),
    (2, [FLAT_H],                                               79, [90, -90]),
    (2, [PAT_A, LEFT_H],                                        78, [90]),
    (4, [UP, RIGHT_H],                                          79, [90]),
    (2, [LEFT_C, DOWN],                                         78, [180, 90]),
    (4, [FLAT_C, PAT_B],                                        79, [-90, 180]),
    (2, [DIAG_H, RIGHT_C],                                      78, [90, -90]),
    (4, [DOWN, UP, LEFT_H],                                     79, [90, 180]),
    (4, [DIAG_C, PAT_C],                                        78, [90, 180]),
    (2, [RIGHT_H, RIGHT_C, FLAT_H],                             79, [90, -90, 180]),
    (4, [PAT_D, LEFT_C],                                        78, [-90, 90]),
    (4, [FLAT_C, DIAG_H, UP],                                   79, [180, 90]),
    (2, [PAT_A, PAT_B, DOWN],                                   78, [90, 180, -90]),
    (4, [LEFT_H, LEFT_C, RIGHT_H, RIGHT_C],                     79, [90, -90, 180]),
    (4, [DIAG_H, DIAG_C, PAT_C],                                78, [90, 180]),
    (4, [FLAT_H, FLAT_C, PAT_D],                                79, [90, -90]),
    (2, [UP, DOWN, PAT_A, DIAG_C],                              78, [180, 90, -90]),
    (4, [PAT_B, PAT_C, RIGHT_C, LEFT_H],                        79, [0, 90, -90, 180]),
    (4, [DIAG_H, DIAG_C, FLAT_H, FLAT_C, PAT_D],                78, [90, 0, 180, -90]),
    (4, [LEFT_H, RIGHT_H, DIAG_H, FLAT_H, PAT_A, PAT_C],        79, [0, 90, -90, 180]),
    (4, [UP, DOWN, LEFT_C, RIGHT_C, DIAG_C, FLAT_C, PAT_B],     78, [-90, 0, 90, 180]),
    (4, [PAT_A, PAT_B, PAT_C, PAT_D, LEFT_C, DIAG_H],           79, [90, -90, 180, 0]),
    (4, list(range(1, 15)),                                     78, [90, 180, 0, -90]),
]


def shape_level(candidates, types, key, angles):
    return {75: candidates, 76: types, 77: {key: angles}}


CAT0 = list(range(0, 23))
CAT1 = [23, 28, 29, 34, 37]
CAT2 = [24, 25, 26, 27, 30, 31, 32, 33, 35, 36]
ROWS2, ROWS4 = 8, 2  # key 83: 8 gives two rows (board 9), 2 gives four rows (board 8)
PATTERN_LEVELS = [
    # layout  rows   columns fixed delay codes (layout 0: modes 38..53, else 0..37)
    (1, ROWS2, 2, 0, 1, [23, 24]),
    (0, ROWS2, 1, 0, 0, [45, 52]),
    (2, ROWS2, 2, 2, 0, CAT0[:6]),
    (1, ROWS2, 3, 0, 1, [23, 28, 24, 25]),
    (0, ROWS2, 1, 0, 0, [38, 39, 40]),
    (2, ROWS2, 3, 2, 0, CAT0[:8]),
    (0, ROWS4, 1, 0, 0, [41, 42, 43]),
    (1, ROWS2, 2, 0, 0, [28, 29, 26, 27]),
    (2, ROWS2, 3, 1, 0, CAT0[:10] + CAT1[:4] + CAT2[:4]),
    (0, ROWS4, 1, 0, 0, [44, 46, 47]),
    (1, ROWS4, 3, 0, 1, [23, 28, 29, 24, 25]),
    (0, ROWS2, 1, 0, 0, [48, 49, 50, 51]),
    (2, ROWS4, 3, 2, 0, CAT0[:12]),
    (1, ROWS4, 4, 0, 1, [23, 28, 29, 24, 25, 26]),
    (0, ROWS4, 1, 0, 0, [52, 53, 45]),
    (2, ROWS4, 4, 3, 0, CAT0[:13] + CAT1 + CAT2[:5]),
    (1, ROWS4, 4, 0, 0, CAT1[:4] + CAT2[:4]),
    (0, ROWS4, 1, 0, 0, [38, 40, 42, 43, 50]),
    (2, ROWS2, 4, 2, 0, CAT0[:11] + CAT1 + CAT2[:6]),
    (1, ROWS2, 3, 0, 0, CAT1 + CAT2[:3]),
    (2, ROWS4, 4, 1, 0, CAT0),
    (0, ROWS4, 1, 0, 0, [41, 44, 45, 46, 47, 48, 49]),
    (1, ROWS4, 4, 0, 0, CAT1 + CAT2),
    (2, ROWS4, 4, 3, 0, CAT0 + CAT1 + CAT2),
    (0, ROWS4, 1, 0, 0, list(range(38, 54))),
]


def pattern_level(layout, rows, columns, fixed, delay, codes):
    return {82: codes, 83: rows, 84: fixed, 85: columns, 86: [layout], 88: [delay]}


# --- missing_piece.eld (JigsawScene): per picture id a background colour and a piece table.
COLOUR_KEYS = [0x0d, 0x10, 0x34, 0x29, 0x1e, 0x37, 0x06, 0x2a, 0x4c, 0x09, 0x2f, 0x1c, 0x3d, 0x16,
               0x44, 0x13, 0x38, 0x2b]
PIECE_KEYS = [0x3f, 0x02, 0x19, 0x07, 0x04, 0x0c, 0x3e, 0x0b, 0x20, 0x49, 0x28, 0x40, 0x35, 0x01,
              0x4d, 0x03, 0x2d, 0x23]
COLOURS = [  # r, g, b for picture ids 0..17 (ids 18..35 reuse them)
    (255, 236, 179), (200, 230, 201), (187, 222, 251), (248, 187, 208), (255, 224, 178),
    (225, 190, 231), (178, 235, 242), (220, 237, 200), (255, 205, 210), (197, 202, 233),
    (255, 249, 196), (215, 204, 200), (178, 223, 219), (240, 244, 195), (207, 216, 220),
    (255, 204, 188), (209, 196, 233), (179, 229, 252),
]
FALLBACK_COLOUR = (255, 255, 255)
# each string: eight pieces, a flip (0/1) and a quarter-turn count (0..3) per piece
PIECES = ['00 10 01 11 02 12 03 13', '01 02 03 00 11 12 13 10', '10 00 12 02 11 01 13 03',
          '02 13 00 11 03 10 01 12', '00 01 02 03 10 11 12 13', '11 00 13 02 10 03 12 01',
          '03 12 01 10 02 11 00 13', '12 03 10 01 13 02 11 00', '00 11 02 13 01 10 03 12',
          '10 10 01 01 12 12 03 03', '02 02 11 11 00 00 13 13', '13 01 12 00 11 03 10 02',
          '01 13 00 12 03 11 02 10', '11 12 13 10 01 02 03 00', '00 03 10 13 02 01 12 11',
          '12 00 11 03 10 02 13 01', '03 02 01 00 13 12 11 10', '10 11 00 01 12 13 02 03']
JIGSAW_LEVELS = [
    # pieces  picture ids            variant (0: pieces shown turned and flipped)
    (2, [0, 1, 2],                      1),
    (2, [3, 4, 5],                      1),
    (2, [6, 7, 18],                     1),
    (2, [8, 9, 19],                     1),
    (4, [10, 11],                       1),
    (2, [12, 13, 20, 21],               0),
    (4, [14, 15, 22],                   1),
    (2, [16, 17, 23],                   0),
    (4, [0, 5, 24, 25],                 1),
    (4, [1, 6, 26],                     0),
    (4, [2, 7, 27, 28],                 1),
    (2, [3, 8, 29],                     0),
    (4, [4, 9, 30, 31],                 0),
    (4, [10, 15, 32],                   1),
    (4, [11, 16, 33, 34],               0),
    (4, [12, 17, 35],                   0),
    (2, [13, 14, 18, 19, 20],           0),
    (4, [0, 2, 4, 21, 22],              0),
    (4, [6, 8, 23, 24, 25],             0),
    (4, [1, 3, 5, 26, 27],              0),
    (4, [7, 9, 11, 28, 29],             0),
    (4, [13, 15, 17, 30, 31],           0),
    (4, [10, 12, 14, 16, 32, 33],       0),
    (4, [0, 9, 17, 34, 35, 18],         0),
    (4, list(range(0, 36)),             0),
]


def jigsaw_root():
    root = {0: list(FALLBACK_COLOUR)}
    for key, colour in zip(COLOUR_KEYS, COLOURS):
        root[key] = list(colour)
    for key, rows in zip(PIECE_KEYS, PIECES):
        root[key] = [[n + 1, int(fr[0]), int(fr[1])] for n, fr in enumerate(rows.split())]
    root[48] = levels(JIGSAW_LEVELS, lambda n, ids, variant: {49: n, 50: ids, 51: [variant]})
    return root


# --- sound_pattern.eld (SoundPatternPlayer): key 0 holds the levels.
SOUND_LEVELS = [
    # rests  rows  notes  pitches
    (0, 2, 3, 2), (0, 2, 3, 3), (1, 2, 3, 2), (0, 3, 3, 2), (1, 2, 4, 2),
    (0, 3, 4, 3), (1, 3, 3, 2), (1, 2, 4, 3), (2, 2, 4, 2), (0, 3, 5, 3),
    (1, 3, 4, 3), (2, 2, 5, 2), (1, 3, 5, 2), (2, 3, 4, 3), (0, 3, 6, 3),
    (2, 3, 5, 2), (1, 3, 6, 3), (2, 2, 6, 3), (3, 3, 5, 3), (2, 3, 6, 2),
    (3, 3, 6, 3), (2, 3, 7, 3), (3, 2, 7, 3), (3, 3, 7, 3), (4, 3, 6, 3),
]


def main():
    write('BigNumber.eld', {**BIG_KINDS, 6: levels(BIG_LEVELS, big_level)})
    write('more_or_less.eld', {**MORE_CODES, 11: levels(MORE_LEVELS, more_level)})
    shape = dict(SHAPE_CODES)
    shape.update(PATTERN_LISTS)
    shape[74] = levels(SHAPE_LEVELS, shape_level)
    shape[81] = levels(PATTERN_LEVELS, pattern_level)
    write('shape_turn.eld', shape)
    write('missing_piece.eld', jigsaw_root())
    write('sound_pattern.eld', {0: levels(SOUND_LEVELS, lambda r, w, n, p: {1: r, 2: w, 3: n, 4: p})})


if __name__ == '__main__':
    main()
