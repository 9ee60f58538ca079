#!/usr/bin/env python3
"""Writes the placeholder resource pack into src/main/resources/: the group files 0..4 (190 objects)
and the five PNGs loaded by path. Everything is plain placeholder content made here (flat-colour
images, "T<t>.<i>" strings, computed tables); the format is described in design/RESOURCES.md.

Run from anywhere: python3 tools/make_resources.py
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- encodings --------------------------------------------------------------------------------

def varint(n):
    # 7 bits per byte, most significant group first, bit 7 set on all but the last byte
    out = [n & 127]
    n >>= 7
    while n:
        out.insert(0, 128 | (n & 127))
        n >>= 7
    return bytes(out)

def i32(*values):
    return b''.join(struct.pack('>i', v) for v in values)

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png_rgb(w, h, rgb):
    # 8-bit truecolour, one flat colour
    row = b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))

def png_indexed(w, h, rgb):
    # 8-bit indexed with a 1-entry PLTE directly after IHDR (the font recolouring patches it there)
    row = b'\0' + b'\0' * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# ---- entries: (type, payload); type 3 = string table, 4 = PNG, 0 = raw -------------------------

def strings(t, count, tokens={}):
    names = [tokens.get(i, 'T%d.%d' % (t, i)) for i in range(count)]
    payload = varint(count) + b''.join(varint(len(s)) + s.encode('ascii') for s in names)
    return (3, payload)

def raw(data):
    return (0, data)

def image(w, h, rgb):
    return (4, png_rgb(w, h, rgb))

def group_file(entries):
    body = b''.join(varint(1 + len(p)) + bytes([t]) + p for t, p in entries)
    return struct.pack('>i', len(body)) + body


# ---- group 0: string tables 0-16, data tables 17-41 --------------------------------------------

STRING_COUNTS = [131, 82, 69, 6, 1, 20, 11, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2]
TOKENS = {
    0: dict([(i, 'T0.%d %%i' % i) for i in (23, 24, 26, 58, 61, 124)] + [(59, 'T0.59 %s')]),
    1: {0: 'T1.0 %i', 1: 'T1.1 %i'},
    2: {68: '$%i'},
    4: {0: 'T4.0 %s'},
    16: {0: 'Loading'},
}

def glyph_map():
    # byte -> font module; 0xFF (negative) = not drawn, advances by the space width
    m = [255] * 256
    order = [chr(c) for c in range(65, 91)]
    for k, c in enumerate(order):
        m[ord(c)] = k
        m[ord(c.lower())] = k
    for k, c in enumerate('0123456789.,:;!?\'"(-)/+=$%&*#@'):
        m[ord(c)] = 26 + k
    return bytes(m)

AI_ROW = i32(100, 100, 100, 40, 80, 0, 0, 0, 0, 58, -149, 0) + bytes([1, 1])

BALL_DEFS = [134] + list(range(136, 151))
BALL_IMAGES = [47, 48, 49, 50, 51] + list(range(53, 62)) + [64, 66]
BALL_COLOURS = [0xFFFFFF, 0xFFFF00, 0x0000FF, 0xFF0000, 0x800080, 0xFF8000, 0x008000, 0x800000,
                0x000000, 0xFFFF00, 0x0000FF, 0xFF0000, 0x800080, 0xFF8000, 0x008000, 0x800000]

# sprite table (id 19): record -> (definition id, image id); every other record of 93 -> (173, 87)
RECORDS = dict(zip(range(16), zip(BALL_DEFS, BALL_IMAGES)))
RECORDS.update(zip(range(46, 55), [(d, 67) for d in (151, 152, 153, 154, 155, 156, 158, 160, 161)]))
RECORDS.update(zip((58, 59, 63, 64, 66, 67, 68, 69, 70, 72),
                   zip((162, 163, 164, 165, 166, 167, 168, 169, 170, 172),
                       (69, 70, 71, 74, 80, 82, 83, 84, 85, 86))))

def sprite_table():
    return b''.join(i32(*RECORDS.get(r, (173, 87))) + b'\0' for r in range(93))

# Stage load lists (read by GameEngine.initResources): per stage 0 start-up, 1 table, 2 profiles,
# sub-lists 0-2 resource ids to request, 3 resource ids loaded one per step, 4 createSprites numbers.
STAGE_SPRITES = [
    [85, 86, 87, 88, 35, 16, 17, 24, 27, 41, 43] + list(range(46, 56))
    + [58, 59, 60, 61, 63, 64, 66, 67, 68, 69, 70, 72, 73, 76, 77, 83, 91, 92],
    [],
    [],
]

def stage_lists():
    lists = []
    for sprites in STAGE_SPRITES:
        lists += [[], [], [], [], sprites]
    return b''.join(i32(*values, -1) for values in lists)

def lesson(L):
    # layout, start message, hints, then the success and failure messages (table-1 ids)
    return i32(126 + L, *[65536 + k + 10 * L for k in range(5, 12)])

LESSON_IDS = {36: 0, 39: 0, 33: 1, 35: 1, 30: 2, 31: 2, 38: 3, 37: 3, 27: 4, 28: 4}

def group0():
    e = [strings(t, n, TOKENS.get(t, {})) for t, n in enumerate(STRING_COUNTS)]
    data = {
        17: glyph_map(),
        18: AI_ROW * 9,
        19: sprite_table(),
        20: i32(*[math.isqrt(256 * i) for i in range(256)]),                       # floor(16 sqrt i)
        21: stage_lists(),
        22: i32(0xC08040, 0xC08040, 0x603010, 0x603010, 0, 0) * 10,
        23: b''.join(i32(50 * r, 500 * r, 100 * r, 250 * r) for r in range(1, 9)),
        24: bytes(4),
        25: i32(*[round(16384 * math.sin(2 * math.pi * i / 256)) for i in range(65)]),
        26: bytes(4),
        29: i32(*BALL_COLOURS),
        32: i32(*BALL_IMAGES),                                                     # badge image per ball number
        34: b''.join(i32(131130 + j, 5000 - 1000 * j) + bytes([j, 50]) for j in range(5)),
        40: i32(*[110, 111, 112, 113, 114] + list(range(116, 126))),
        41: bytes(4),
    }
    for tid, L in LESSON_IDS.items():
        data[tid] = lesson(L)
    return e + [raw(data[i]) for i in range(17, 42)]


# ---- group 1: images 42-107 (63 and 72 raw: font PNG and its palette) ---------------------------

SIZES = {42: (176, 208), 44: (58, 208), 45: (58, 208), 62: (6, 138), 65: (96, 32), 76: (24, 24),
         77: (10, 92), 78: (24, 24), 79: (34, 56), 99: (7, 7), 100: (7, 7)}
COLOURS = {42: 0x004020, 44: 0x603010, 45: 0x603010, 62: 0x00C000, 65: 0x2040A0, 79: 0x808080}

def group1():
    e = []
    for i in range(42, 108):
        if i == 63:
            e.append(raw(png_indexed(6, 45, 0xFFFFFF)))                 # font: 6x9 glyphs, 2 sets
        elif i == 72:
            e.append(raw(bytes([0xFF, 0xC0, 0x00])))                    # palette for 63, 1 entry
        elif i in BALL_IMAGES:
            e.append(image(7, 7, BALL_COLOURS[BALL_IMAGES.index(i)]))
        else:
            w, h = SIZES.get(i, (8, 8))
            e.append(image(w, h, COLOURS.get(i, 0xC0C0C0)))
    return e


# ---- group 2: level layouts 108-131 ------------------------------------------------------------

def layout(objects, extras=b''):
    # objects: (extra count, animation, kind, x, y); stored as seven columns, then the extras
    cols = [[o[0] for o in objects], [o[1] for o in objects], [o[2] & 255 for o in objects],
            [o[3] & 255 for o in objects], [o[3] >> 8 for o in objects],
            [o[4] & 255 for o in objects], [o[4] >> 8 for o in objects]]
    return bytes([len(objects)]) + b''.join(bytes(c) for c in cols) + extras

# rows 6 px apart, balls 7 px apart in a row (diameter 6.5), odd rows half a pixel to the left
RACK8 = {0: (58, 149), 1: (59, 55), 9: (55, 49), 2: (62, 49), 10: (52, 43), 8: (59, 43), 3: (66, 43),
         11: (48, 37), 4: (55, 37), 12: (62, 37), 5: (69, 37), 13: (45, 31), 6: (52, 31),
         14: (59, 31), 7: (66, 31), 15: (73, 31)}
RACK9 = {0: (58, 149), 1: (59, 55), 2: (55, 49), 3: (62, 49), 4: (52, 43), 9: (59, 43), 5: (66, 43),
         6: (55, 37), 7: (62, 37), 8: (59, 31)}
LAG = {0: (58, 149)}
# lesson layouts 126-130: the cue ball and the balls each lesson names. 0: ball 3 on the line to the
# bottom-left pocket; 1: balls 3 and 1 on that line, both pocketed with follow; 2: ball 9 in front of
# the cue ball, ball 3 beyond it on the line to the top-left pocket (a jump); 3: ball 9 on the way to
# ball 3 at the top-right pocket (a masse, side to the right); 4 steps the aim to ball 2, then to
# ball 3, which lies on the line to the bottom-left pocket
LESSONS = [{0: (58, 149), 3: (38, 169)},
           {0: (58, 149), 3: (46, 161), 1: (34, 173)},
           {0: (90, 163), 9: (80, 143), 3: (30, 43)},
           {0: (90, 127), 9: (89, 73), 3: (97, 20)},
           {0: (58, 149), 2: (80, 100), 3: (38, 169)}]
# challenge layouts 110-114 and 116 (challenges 0-5): the cue ball and the balls each goal names,
# every ball on the line from where the cue ball stops after the shot before it to a pocket
CHALLENGES = {110: {0: (58, 149), 8: (38, 169)},
              111: {0: (58, 149), 1: (21, 186), 2: (92, 113), 3: (28, 105)},
              112: {0: (58, 149), 1: (97, 109), 2: (26, 104), 3: (93, 180)},
              113: {0: (58, 149), 1: (92, 114), 2: (26, 105), 3: (95, 23), 4: (24, 93), 5: (98, 185)},
              114: {0: (58, 149), 9: (94, 183), 10: (26, 113), 11: (94, 26), 12: (23, 94), 13: (87, 99)},
              116: {0: (58, 149), 1: (92, 114), 2: (26, 105), 3: (95, 23), 4: (24, 93), 5: (92, 100),
                    6: (23, 23), 7: (92, 91), 8: (22, 181)}}
POCKETS = [((15, 13), 4, 4), ((103, 13), -4, 4), ((15, 102), 4, 0),
           ((103, 102), -4, 0), ((15, 192), 4, -4), ((103, 192), -4, -4)]
CHAINS = [[(98, 9), (94, 13), (59, 13), (24, 13), (20, 9)],
          [(11, 18), (15, 22), (15, 57), (15, 92), (11, 96)],
          [(11, 108), (15, 112), (15, 148), (15, 183), (11, 187)],
          [(20, 196), (24, 192), (59, 192), (94, 192), (98, 196)],
          [(107, 187), (103, 183), (103, 148), (103, 112), (107, 108)],
          [(107, 96), (103, 92), (103, 57), (103, 22), (107, 18)]]

def rack(balls):
    return layout([(0, 0, k, x, y) for k, (x, y) in sorted(balls.items())])

def base_layout():
    objects = [(0, 0, k, x, y) for k, (x, y) in sorted(RACK8.items())]
    extras = b''
    for slot, ((x, y), dx, dy) in enumerate(POCKETS):
        objects.append((3, 0, 25, x, y))
        extras += struct.pack('bbB', dx, dy, slot)
    for chain in CHAINS:
        for (x, y), flag in zip(chain, (0, 0, 2, 0, 1)):
            objects.append((1, 0, 26, x, y))
            extras += bytes([flag])
    return layout(objects, extras)

def group2():
    special = {108: base_layout(), 109: rack(RACK8), 115: rack(RACK9), 131: rack(LAG)}
    special.update((126 + L, rack(balls)) for L, balls in enumerate(LESSONS))
    special.update((i, rack(balls)) for i, balls in CHALLENGES.items())
    return [raw(special.get(i, special[109])) for i in range(108, 132)]


# ---- group 3: sprite definitions 132-174 -------------------------------------------------------

def definition(def_id, module_count, w, h, d):
    # modules (00, w, h), all at (0,0); 4 frames of one part at (d, d); 16 animations of frame 0
    return (bytes([def_id, module_count]) + bytes([0, w, h]) * module_count + bytes(4 * module_count)
            + bytes([4]) + bytes([1, 1]) * 4 + struct.pack('bbBB', d, d, 0, 0) * 4
            + bytes([16]) + bytes([1, 0]) * 16)

DEF_IDS = {132: 93, 133: 35, 135: 77, 157: 73, 159: 91, 171: 76, 172: 72, 173: 94, 174: 17}
DEF_IDS.update(zip(BALL_DEFS, range(16)))
DEF_IDS.update(zip((151, 152, 153, 154, 155, 156, 158, 160, 161), range(46, 55)))
DEF_IDS.update(zip(range(162, 171), (58, 59, 63, 64, 66, 67, 68, 69, 70)))

def group3():
    e = []
    for i in range(132, 175):
        if i == 133:
            e.append(raw(definition(35, 77, 6, 9, -4)))          # font: 77 glyphs of 6x9 at (0,0)
        elif i in BALL_DEFS:
            e.append(raw(definition(DEF_IDS[i], 1, 7, 7, -3)))   # 7x7 centred on the ball
        else:
            e.append(raw(definition(DEF_IDS[i], 1, 8, 8, -4)))
    return e


# ---- group 4: tones 175-189 --------------------------------------------------------------------

TONE = bytes.fromhex('024A3A40040002458000')   # smart-messaging tone: one 1/8 C note
MUSIC = bytes.fromhex('024A3A40041C02440000')  # the music of sounds 0-4: a full C note, 15 times
MUSIC_IDS = [177, 176, 180, 181, 183]

def group4():
    return [raw(MUSIC if i in MUSIC_IDS else TONE) for i in range(175, 190)]


# ---- output ------------------------------------------------------------------------------------

AD_PNGS = ['module_ad_kingkong.png', 'module_ad_realfootball.png', 'module_ad_solitare.png',
           'arcade.png', 'screen_gameloft.png']

def main():
    os.makedirs(OUT, exist_ok=True)
    for g, entries in enumerate([group0(), group1(), group2(), group3(), group4()]):
        assert len(entries) == [42, 66, 24, 43, 15][g]
        with open(os.path.join(OUT, str(g)), 'wb') as f:
            f.write(group_file(entries))
    for name, rgb in zip(AD_PNGS, [0x804000, 0x008040, 0x400080, 0x800040, 0x404040]):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(png_rgb(176, 96, rgb))

if __name__ == '__main__':
    main()
