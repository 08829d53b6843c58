#!/usr/bin/env python3
"""Packs the game's data files into src/main/resources from the texts here.

Formats (read by TruthOrDareCanvas): an indexed file is a 2-byte little-endian count N, then N
4-byte little-endian offsets from the end of that header; N offsets bound N-1 entries. Texts are
UTF-16LE. Sprites are the packed form loadSprite rebuilds into an 8-bit indexed PNG. The art is a
blank placeholder: every sprite is a flat rectangle of one colour.

Run: python3 data/pack.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

# Sprite number: (width, height, colour as 0xRRGGBB, alpha of that colour or None for opaque).
# Sizes follow the rects that draw each sprite.
SPRITES = {
    0: (1, 1, 0x000000, 0), 1: (1, 1, 0x000000, 0),   # carry the label tables
    2: (9, 5, 0xF0F0F0, None), 3: (9, 5, 0xF0F0F0, None),   # arrows and focus markers
    4: (128, 112, 0x203060, None),                     # main menu background
    5: (8, 12, 0xF0C000, None), 6: (8, 12, 0xF0C000, None),  # main menu row marker
    7: (9, 9, 0x806040, None),                         # dialog corner
    8: (128, 6, 0x604020, None),                       # screen frame edge
    9: (60, 13, 0xA03030, None),                       # curtain top and bottom
    10: (7, 7, 0x30C030, None),                        # selected player tick
    11: (12, 23, 0x405080, None), 12: (3, 40, 0x405080, None),
    13: (128, 35, 0x000000, 0),                        # status header, see-through
    14: (10, 11, 0xF0D000, None),                      # bonus icon
    15: (128, 19, 0x102040, None),                     # countdown bar
    16: (48, 37, 0x304070, None),                      # bonus panel half
    17: (15, 8, 0xF0A000, None),                       # bonus unit
    18: (3, 70, 0x405080, None),                       # card side
    19: (72, 19, 0x506090, None),                      # timer tab
    20: (116, 115, 0x102030, None),                    # spin background
    21: (20, 20, 0xC04040, None),                      # spin cell
    22: (15, 15, 0xE0E0E0, None),                      # player icon, five palettes
    23: (8, 15, 0xF0F0F0, None),                       # avatar arrow
    24: (51, 38, 0x806040, None),                      # avatar frame
    33: (128, 128, 0x102060, None),                    # title screen
    34: (80, 66, 0xC0C0C0, None),                      # logo
    35: (60, 40, 0x3050A0, None),                      # loading screen logo
    36: (60, 71, 0x808080, None),                      # falling weight
    37: (15, 15, 0x304070, None),                      # name chip end
}
AVATAR_COLOURS = [0xE04040, 0x40A0E0, 0x40C040, 0xE0C040, 0xC040C0, 0x40C0C0, 0xE08040, 0x8080E0]
for n, colour in enumerate(AVATAR_COLOURS):
    SPRITES[25 + n] = (39, 29, colour, None)
SPRITE_COUNT = 38
# Sprite 22's passes 1..4 become sprites 41..44: one palette each.
PASS_COLOURS = {22: [0xE0E0E0, 0xE06060, 0x60E060, 0x6060E0, 0xE0E060]}


def indexed(entries):
    offsets, pos = [], 0
    for entry in entries:
        offsets.append(pos)
        pos += len(entry)
    offsets.append(pos)
    return struct.pack("<H", len(offsets)) + b"".join(struct.pack("<i", o) for o in offsets) + b"".join(entries)


def utf16(text):
    return text.encode("utf-16-le")


def read_lines(name):
    with open(os.path.join(HERE, name), encoding="ascii") as f:
        return [line.rstrip("\n") for line in f if line.strip() and not line.startswith("#")]


def record(data):
    return struct.pack(">i", len(data)) + data


def sprite(n):
    width, height, colour, alpha = SPRITES.get(n, (1, 1, 0, 0))
    palettes = PASS_COLOURS.get(n, [colour])
    out = bytes([len(palettes)]) + struct.pack(">HH", width, height)
    if n < 2:
        out += record(struct.pack("<HH", 0, 0))   # a label table with no entries
    for c in palettes:
        rgb = [c >> 16 & 0xF0, c >> 8 & 0xF0, c & 0xF0]
        # Two 4-bit values a byte, high nibble first; the reader widens each to value << 4.
        packed = bytes([(rgb[0] >> 4) << 4 | rgb[1] >> 4, (rgb[2] >> 4) << 4])
        out += struct.pack(">i", 3) + packed
    if alpha is not None:
        out += record(bytes([alpha]))
    rows = b"".join(b"\0" + b"\0" * width for _ in range(height))
    return out + record(zlib.compress(rows))


def png(width, height, rgb):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def ints(values):
    return b"".join(struct.pack("<i", v) for v in values)


def texts():
    table = {}
    for line in read_lines("texts.txt"):
        number, text = line.split("\t", 1)
        table[int(number)] = text.replace("\\n", "\n")
    return [utf16(table.get(k, "")) for k in range(120)]


def questions(name):
    entries = []
    for line in read_lines(name):
        seconds, text = line.split("\t", 1)
        entries += [utf16(text), bytes([int(seconds)])]
    return indexed(entries)


def main():
    files = {
        "gfx": indexed([sprite(n) for n in range(SPRITE_COUNT)]),
        "snd": indexed([b""] * 21),
        "th": indexed([indexed(texts()), questions("mode1.txt"), questions("mode2.txt"),
                       questions("mode3.txt"), indexed([utf16(t) for t in read_lines("tasks.txt")])]),
        "a": indexed([
            ints([10] * 6),                                   # main menu rows: x
            ints([14 + 15 * k for k in range(6)]),            # main menu rows: y
            ints([0x303030, 0x383838, 0x404040, 0x484848, 0x505050, 0x585858, 0x606060, 0x686868]),
            ints(AVATAR_COLOURS),                             # colours behind the avatars
            ints([-54, 122, 6, 62]),                          # curtains: open l, r, closed l, r
            ints([round(100 * t * t * (3 - 2 * t)) for t in (k / 20 for k in range(20))]),
            ints([35, 53, 60, 53, 35, 17, 10, 17]),           # spin cells: x
            ints([0, 5, 18, 31, 36, 31, 18, 5]),              # spin cells: y
        ]),
        "mo.png": png(96, 64, (0xD0, 0xD0, 0xD0)),
        "s.png": png(96, 64, (0xB0, 0xB0, 0xB0)),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
