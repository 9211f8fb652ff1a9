#!/usr/bin/env python3
"""Writes the program's placeholder art and music into src/main/resources/ (the jar's root).

Run from the repository root (Python 3, standard library only):

    python3 tools/make_anis.py

It writes, overwriting what is there:
- GameAnis.ani: animation ids 0..195 in the layout TileMap and SpriteSheet read (big-endian:
  8 ignored bytes, shorts G, S, I, 2 ignored bytes; G groups of parts (short page, byte
  frame-in-page, byte transform, short dx, short dy); S sequences of (short group, short delay);
  I x 4 ignored bytes; I page records, a page with several frames cut by "TCER" rectangles).
  Each id has the frame count its caller needs (see ANIMS below).
- /0.png../8.png: the pages, each a blank one-colour image (a colour per kind of art).
- /200.png (menu labels, 75x105), /TempComBg.png (cell backdrop, 240x240), /201.png../206.png
  (stage banners, 80x24): blank one-colour images.
- main_menu_music.mid, cha_dialog.mid, all_level_up.mid and /<id>.mid for the sound effects
  0..3 and 5..18: one-note Standard MIDI files (format 0); the notes 5..13 each a different pitch.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# page -> (width, height, colour, frame rectangles (x, y, w, h) or None for the whole image)
PAGES = {
    0: (240, 320, (20, 30, 70), None),       # screen backgrounds
    1: (4, 4, (120, 120, 120), None),        # border tiles
    2: (4, 4, (240, 200, 40), None),         # border tiles of the selected cell, marks
    3: (10, 10, (230, 120, 30), None),       # big number pieces (at most 11x11)
    4: (7, 10, (20, 20, 20), None),          # digits
    5: (16, 16, (40, 160, 60), None),        # small sprites
    6: (40, 40, (130, 60, 160), None),       # shapes, pictures, results
    7: (240, 55, (30, 130, 140),             # header, footer, ring, label, soft-key corner
        [(0, 0, 240, 55), (0, 0, 240, 20), (0, 0, 9, 9), (0, 0, 80, 24), (0, 0, 20, 12)]),
    8: (60, 80, (220, 110, 150),             # characters, icons, meter bar
        [(0, 0, 60, 80), (0, 0, 30, 30), (0, 0, 60, 8)]),
}


def size(page, rect):
    w, h, _, rects = PAGES[page]
    return (w, h) if rects is None else rects[rect][2:]


def c(page, rect=0, dx=0, dy=0):
    """A part centred on the draw point, moved by dx, dy."""
    w, h = size(page, rect)
    return (page, rect, dx - w // 2, dy - h // 2)


def tl(page, rect=0, dx=0, dy=0):
    """A part whose top-left corner is at the draw point."""
    return (page, rect, dx, dy)


def same(n, *parts):
    return [parts] * n


HEADER, FOOTER, RING, LABEL, CORNER = [tl(7, i) for i in range(5)]
BODY, ICON, BAR = c(8, 0), c(8, 1), c(8, 2, 0, -150)
SPRITE, BIG = c(5), c(6)

ANIMS = {}
for i in range(196):
    ANIMS[i] = same(1, SPRITE)
# big number: pieces and digits
ANIMS[0] = same(6, tl(3))
for i in (1, 2, 3, 4):
    ANIMS[i] = same(7, tl(3))
ANIMS[6] = ANIMS[7] = same(27, tl(3))
ANIMS[46] = same(1, tl(3))
ANIMS[8] = ANIMS[14] = ANIMS[44] = same(10, tl(4))
# play scene: borders (9 frames for Painter.paintFrame), ring sheet, markers, results
ANIMS[10] = ANIMS[185] = same(9, tl(1))
ANIMS[11] = same(9, tl(2))
ANIMS[12] = [(LABEL,), (FOOTER,), (RING,), (RING,), (HEADER,)] + same(6, RING)
ANIMS[13] = ANIMS[45] = same(1, tl(5))
ANIMS[16] = same(1, tl(8, 1))
ANIMS[15] = same(2, SPRITE)
ANIMS[67] = ANIMS[179] = same(1, ICON)
ANIMS[172] = ANIMS[173] = same(1, BIG)
ANIMS[184] = same(4, BIG)
for i in range(143, 148):
    ANIMS[i] = same(1, tl(8, 1, 5, 5))
for i in range(165, 172):
    ANIMS[i] = same(1, tl(8, 1, 205, 5))
# menus and shop map
ANIMS[93] = ANIMS[148] = ANIMS[178] = same(1, c(0))
ANIMS[195] = same(1, CORNER)
ANIMS[94] = same(5, BAR)
ANIMS[100] = same(4, tl(5))
ANIMS[164] = same(7, SPRITE)
for i in range(101, 107):
    icon = c(8, 1, -100 + 40 * (i - 101), 60)
    ANIMS[i] = [(icon,), (icon, c(2, 0, icon[2] + 15, 60 - 20))] if i > 101 else [(icon,)]
for i in list(range(95, 100)) + list(range(149, 156)) + [91, 92, 187]:
    ANIMS[i] = same(1, BODY)
ANIMS[156] = ANIMS[157] = same(1, BIG)
ANIMS[186] = same(15, SPRITE)
for i in range(159, 164):
    ANIMS[i] = same(2, c(8, 1, -80 + 40 * (i - 159), 100))
# more or less: frames grouped by three; 25 keeps a last centre frame
for i in (17, 18, 19, 20, 26, 27, 175, 176):
    ANIMS[i] = same(12, SPRITE)
ANIMS[25] = same(9, c(3))  # stacked in lines of five above the centre: at most 12 px high
ANIMS[85] = same(4, SPRITE)
# shape turn
for i in range(47, 55):
    ANIMS[i] = same(4, BIG)
for i in list(range(55, 67)) + list(range(69, 85)):
    ANIMS[i] = same(8, BIG)
# pattern memory: one frame per code of the mode's pool
for i, n in {28: 38, 29: 9, 30: 3, 31: 20, 32: 16, 33: 22, 34: 21, 35: 12, 36: 19, 37: 25,
             38: 12, 39: 16, 40: 16, 41: 15, 87: 25, 88: 18, 89: 7}.items():
    ANIMS[i] = same(n, SPRITE)
# missing piece: frame 0's second part sizes the piece buffer
for i in range(107, 143):
    ANIMS[i] = [(tl(6), tl(6))] + same(16, tl(6))
# sound pattern
for i in range(188, 195):
    ANIMS[i] = same(3, SPRITE)

DELAY = 3


def ani():
    groups, index, seqs = [], {}, []
    for i in range(196):
        seq = []
        for frame in ANIMS[i]:
            if frame not in index:
                index[frame] = len(groups)
                groups.append(frame)
            seq.append(index[frame])
        seqs.append(seq)
    b = bytearray(8) + struct.pack('>hhh', len(groups), len(seqs), len(PAGES)) + bytes(2)
    for g in groups:
        b += struct.pack('>h', len(g))
        for page, rect, dx, dy in g:
            b += struct.pack('>hBBhh', page, rect, 0, dx, dy)
    for seq in seqs:
        b += struct.pack('>h', len(seq))
        for g in seq:
            b += struct.pack('>hh', g, DELAY)
    b += bytes(4 * len(PAGES))
    for p in range(len(PAGES)):
        rects = PAGES[p][3]
        b += bytes(10) + struct.pack('>h', len(rects) if rects else 1) + bytes(4)
        if rects:
            b += b'TCER' + bytes(4)
            for r in rects:
                b += struct.pack('>hhhh', *r)
    return bytes(b)


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\x00' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(note, ticks):
    """Format 0, one track, 96 ticks a quarter: note on, note off after ticks, end of track."""
    delta = bytes([0x80 | ticks >> 7, ticks & 0x7f]) if ticks > 0x7f else bytes([ticks])
    track = bytes([0, 0x90, note, 100]) + delta + bytes([0x80, note, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    files = {'GameAnis.ani': ani(), '200.png': png(75, 105, (250, 230, 190)),
             'TempComBg.png': png(240, 240, (210, 225, 205))}
    for p, (w, h, rgb, _) in PAGES.items():
        files['%d.png' % p] = png(w, h, rgb)
    for i in range(201, 207):
        files['%d.png' % i] = png(80, 24, (200, 60, 50))
    for name, note in (('main_menu_music', 48), ('cha_dialog', 53), ('all_level_up', 55)):
        files[name + '.mid'] = midi(note, 384)
    # notes 5..13 of the sound pattern stage climb a C major scale, one pitch each
    notes = {0: 84, 1: 76, 2: 79, 3: 88, 14: 81, 15: 45, 16: 50, 17: 86, 18: 43}
    notes.update(zip(range(5, 14), (60, 62, 64, 65, 67, 69, 71, 72, 74)))
    for i, note in notes.items():
        files['%d.mid' % i] = midi(note, 96)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
