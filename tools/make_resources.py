#!/usr/bin/env python3
"""Writes the game's data files (minimal set) as described in the design note resources.md.

Run from the repository root:  python3 tools/make_resources.py

All numbers are little-endian; texts are Latin-1 and end with a 0 byte.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP = os.path.join(ROOT, "src", "main", "resources", "app", "launcher")
Z = os.path.join(ROOT, "src", "main", "resources", "Z")


def write(directory, name, data):
    os.makedirs(directory, exist_ok=True)
    with open(os.path.join(directory, name), "wb") as f:
        f.write(data)


def ints(values):
    return struct.pack("<%di" % len(values), *values)


def text(s):
    return s.encode("latin-1") + b"\0"


# ---------------------------------------------------------------- images

def png(width, height, colour_at):
    """An 8-bit RGB PNG; colour_at(x) gives the (r, g, b) of column x (same on every row)."""
    row = b"\0" + b"".join(bytes(colour_at(x)) for x in range(width))
    raw = row * height

    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


# slot: (PNG width, height, flat colour)
SHEETS = [
    (16, 16, (30, 100, 255)),    # 0 player, shadow, footprints: blue
    (16, 16, (255, 255, 120)),   # 1 hit effects, weapon overlays: pale yellow
    (64, 16, (230, 190, 0)),     # 2 objects, HUD: gold
    (16, 16, (0, 220, 220)),     # 3 flyer: cyan
    (16, 16, (150, 0, 210)),     # 4 bomber: purple
    (16, 16, (0, 170, 0)),       # 5 walker: green
    (16, 16, (150, 90, 50)),     # 6 truck: brown
    (16, 16, (150, 150, 150)),   # 7 turret: grey
    (16, 16, (200, 0, 0)),       # 8 chaser: red
    (54, 47, (255, 0, 170)),     # 9 boss: pink
    (64, 48, (0, 0, 150)),       # 10 ending picture: navy
    (64, 48, (0, 120, 110)),     # 11 splash: teal
    (96, 32, (255, 190, 150)),   # 12 title logo: peach
    (8, 8, (255, 255, 255)),     # 13 markers, particles: white
]

# /Z/D2: 16 x 16 tiles floor, wall, sink, hazard
TILE_COLOURS = [(210, 200, 170), (60, 60, 75), (70, 100, 50), (255, 80, 0)]


def make_images():
    for slot, (w, h, colour) in enumerate(SHEETS):
        write(Z, "BS%d.png" % slot, png(w, h, lambda x, c=colour: c))
    write(Z, "D2", png(64, 16, lambda x: TILE_COLOURS[x // 16]))


# ---------------------------------------------------------------- sounds

def make_sounds():
    # S0: a Standard MIDI File, format 0, one track, 96 ticks per quarter: C E G C'.
    track = bytes([
        0x00, 0xC0, 0x00,                                   # program 0 (piano)
        0x00, 0x90, 60, 100, 0x60, 0x80, 60, 64,
        0x00, 0x90, 64, 100, 0x60, 0x80, 64, 64,
        0x00, 0x90, 67, 100, 0x60, 0x80, 67, 64,
        0x00, 0x90, 72, 100, 0x81, 0x40, 0x80, 72, 64,      # delta 192
        0x00, 0xFF, 0x2F, 0x00,                             # end of track
    ])
    midi = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)
    write(APP, "S0", midi)

    # SB: 1 group (record at 2: one sound, id 0); 1 sound (MIME 0, offset 0, length);
    # 1 MIME name.
    sb = (bytes([1]) + struct.pack("<h", 4) + bytes([2, 0, 1, 0])
          + bytes([1]) + bytes([0]) + struct.pack("<hh", 0, len(midi))
          + bytes([1]) + text("audio/midi"))
    write(APP, "SB", sb)


# ---------------------------------------------------------------- D0

MENU_KEYS = [0] * 35
TEXT_KEYS = [0] * 35
for i in range(10):
    TEXT_KEYS[i] = 256
for i, bit in [(2, 4), (4, 1), (5, 16), (6, 2), (8, 8)]:
    MENU_KEYS[i] = bit
for table in (MENU_KEYS, TEXT_KEYS):
    for i, bit in [(10, 128), (11, 16), (15, 4), (16, 2), (24, 8), (25, 1), (27, 16), (34, 128)]:
        table[i] = bit

SCREEN_FLAGS = [0, 2816, 2176, 4130, 66, 4130, 66, 4130, 0,
                4130, 4130, 4130, 4130, 2, 0, 2048, 384, 4146]

MARKER_BASES = [851968] * 8     # slot 13, frame 0

# per slot: runs of (frame count, width, height, anchor x, anchor y), all at source (0, 0)
FRAMES = [
    [(85, 16, 16, 8, 16)],
    [(8, 8, 8, 4, 4), (27, 16, 16, 8, 16)],
    [(15, 16, 16, 0, 0), (1, 64, 16, 0, 0), (32, 16, 16, 0, 0),
     (4, 40, 6, 0, 0), (3, 12, 12, 0, 0), (9, 16, 16, 0, 0)],
    [(4, 16, 16, 8, 8), (2, 4, 4, 2, 2)],
    [(10, 16, 16, 8, 16)],
    [(6, 16, 16, 8, 16)],
    [(3, 16, 16, 8, 16)],
    [(2, 16, 16, 8, 16)],
    [(40, 16, 16, 8, 16)],
    [(1, 54, 47, 27, 23), (4, 16, 16, 8, 8)],
    [(1, 64, 48, 32, 24)],
    [(1, 64, 48, 32, 24)],
    [(1, 96, 32, 48, 16), (1, 8, 8, 4, 4)],
    [(21, 6, 6, 3, 3), (1, 8, 8, 4, 4), (2, 4, 4, 0, 0), (3, 2, 2, 1, 1)],
]


def make_d0():
    data = bytes(436) + ints(MENU_KEYS) + ints(TEXT_KEYS) + ints(SCREEN_FLAGS) + ints(MARKER_BASES)
    data += b"".join(struct.pack("<H", sum(run[0] for run in runs)) for runs in FRAMES)
    for runs in FRAMES:
        for count, w, h, ax, ay in runs:
            data += struct.pack("<6h", 0, 0, w, h, ax, ay) * count
    write(APP, "D0", data)
    return data


# ---------------------------------------------------------------- D1

LANGUAGES = ["English", "English 2", "English 3", "English 4", "English 5"]

GROUPS = [
    # 0 bottom bar
    ["-", "Press 5", "-", "Select", "Back"],
    # 1 menus and name entry
    ["Play", "Help", "Options", "Exit", "Language", "Sound", "About",
     "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
     " 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9",
     "No", "Yes", "Continue", "New game", "Sound?", "Off", "On", "Controls", "Story",
     "Arrows move.@Enter or 5 fires.@0 or * uses.@# or F1/F2 pauses.",
     "Open the door with the lever.@Beat the boss: use the four switches.",
     "A small action game.@Placeholder data.",
     "&1", "&2", "&3", "&4", "&5"],
    # 2 pause menu, game over, speaker
    ["Continue", "Quit", "GAME OVER", "Note"],
    # 3 area 0
    ["Pull the lever to open the door. The exit is below.", "-", "-", "-", "-", "-", "-"],
    # 4 area 1: boss banner, six ending pages
    ["All four switches are down!",
     "The boss is beaten.", "The arena falls silent.", "The switches rest.",
     "You walk out into the light.", "The journey is over.", "Thank you for playing!"],
] + [["-"] * 7 for area in range(2, 8)]   # 5-10 areas 2-7

MENUS = [
    [(1, 0), (1, 1), (1, 2), (1, 3)],       # 0 main menu
    [(1, 25), (1, 26)],                     # 1 help topics
    [(1, 4), (1, 5), (1, 6)],               # 2 options
    [(1, 18), (1, 19)],                     # 3 quit: No / Yes
    [(1, 20), (1, 21)],                     # 4 slot: Continue / New game
    [(1, 22), (1, 23), (1, 24)],            # 5 first sound question
    [(1, 27)],                              # 6 help page 1
    [(1, 28)],                              # 7 help page 2
    [(1, 29)],                              # 8 about
    [(1, 23), (1, 24)],                     # 9 sound Off / On
    [(1, 30), (1, 31), (1, 32), (1, 33), (1, 34)],  # 10 languages, save slots
]


def make_d1():
    pool = b"".join(text(name) for name in LANGUAGES)
    offsets = []
    for strings in GROUPS:
        offsets.append(len(pool))
        pool += b"".join(text(s) for s in strings)
    assert len(pool) <= 14819
    data = pool + bytes(14819 - len(pool))
    data += bytes([1])                      # language names in file D1, offset 0
    for strings, offset in zip(GROUPS, offsets):
        data += bytes([len(strings)]) + struct.pack("<BH", 1, offset) * 5
    for entries in MENUS:
        data += struct.pack("<H", len(entries))
        data += b"".join(struct.pack("<H", group * 1024 + index) for group, index in entries)
    write(APP, "D1", data)
    return data


# ---------------------------------------------------------------- D7

def map_record(blocks, start, objects):
    """blocks: rows of block types; start: (x, y, facing);
    objects: (type, flags, sprite, x, y, w, h, param, arg1, arg2)."""
    data = struct.pack("<bb", len(blocks[0]), len(blocks))
    data += b"".join(struct.pack("<%db" % len(row), *row) for row in blocks)
    data += struct.pack("<b3h", 1, *start)
    data += struct.pack("<b", len(objects))
    for t, flags, sprite, x, y, w, h, param, arg1, arg2 in objects:
        data += struct.pack("<Bbb4hbhh", t, flags, sprite, x, y, w, h, param, arg1, arg2)
    return data


AREA0_BLOCKS = [
    [1, 1, 1, 1, 1, 1, 1, 1],
    [1, 0, 0, 0, 0, 2, 2, 1],
    [1, 0, 0, 0, 0, 2, 2, 1],
    [1, 0, 0, 1, 0, 0, 0, 1],
    [1, 1, 0, 1, 1, 1, 1, 1],
    [1, 0, 0, 0, 3, 0, 0, 1],
    [1, 0, 0, 0, 0, 0, 0, 1],
    [1, 1, 1, 1, 1, 1, 1, 1],
]

AREA0_OBJECTS = [
    # type, flags, sprite, x, y, w, h, param, arg1, arg2
    (0, 0, 0, 80, 160, 0, 0, 0, -1, -1),            # 0 weapon 0 refill
    (0, 0, 1, 160, 160, 0, 0, 0, -1, -1),           # 1 weapon 1
    (6, 0, 12, 208, 96, 0, 0, 0, -1, -1),           # 2 health
    (2, 0, 13, 208, 192, 0, 0, 0, 0x0404, -1),      # 3 lever: triggers object 4
    (19, 0, 15, 128, 256, 0, 0, 1, -1, -1),         # 4 door in the gap
    (0x82, 0, 0, 128, 64, 32, 48, 0, -1, -1),       # 5 sign: text 3:0
    (0x85, 0, 0, 64, 384, 48, 48, 7, 96, 96),       # 6 warp back to the start
    (0x81, 0, 0, 384, 384, 48, 48, 0x01, -1, -1),   # 7 exit to area 1, start point 0
    (0x89, 0, 0, 64, 320, 384, 128, 0, -1, -1),     # 8 chasers
    (0x90, 0, 0, 64, 320, 384, 128, 0, -1, -1),     # 9 turrets
    (0x8D, 0, 0, 64, 320, 192, 48, 0, -1, -1),      # 10 walker
    (0x8E, 0, 0, 320, 64, 128, 128, 0, -1, -1),     # 11 trucks
    (0x8B, 0, 0, 192, 64, 128, 128, 0, -1, -1),     # 12 flyer
    (0x8F, 0, 0, 192, 192, 128, 48, 0, -1, -1),     # 13 bomber
]

AREA1_BLOCKS = [
    [1, 1, 1, 1, 1, 1],
    [1, 0, 0, 0, 0, 1],
    [1, 0, 0, 0, 0, 1],
    [1, 0, 0, 0, 0, 1],
    [1, 0, 0, 0, 0, 1],
    [1, 1, 1, 1, 1, 1],
]

AREA1_OBJECTS = [
    (12, 2, 16, 72, 72, 0, 0, 0, -1, -1),           # 0-3 boss switches, disabled
    (12, 2, 16, 296, 72, 0, 0, 0, -1, -1),
    (12, 2, 16, 72, 296, 0, 0, 0, -1, -1),
    (12, 2, 16, 296, 296, 0, 0, 0, -1, -1),
    (14, 0, 17, 184, 72, 0, 0, 0, -1, -1),          # 4-7 barrels
    (14, 0, 17, 72, 184, 0, 0, 0, -1, -1),
    (14, 0, 17, 296, 184, 0, 0, 0, -1, -1),
    (14, 0, 17, 184, 288, 0, 0, 0, -1, -1),
    (6, 0, 12, 120, 120, 0, 0, 0, -1, -1),          # 8 health
    (0x89, 2, 0, 64, 64, 256, 256, 0, -1, -1),      # 9 chasers after retreat 1
    (0x8B, 2, 0, 64, 64, 256, 256, 0, -1, -1),      # 10 flyer after retreat 2
    (0x90, 2, 0, 64, 64, 256, 256, 0, -1, -1),      # 11 turrets after retreat 3
    (0x8F, 2, 0, 64, 64, 256, 256, 0, -1, -1),      # 12 bomber after retreat 4
    (0x91, 0, 0, 64, 64, 256, 256, 0, -1, -1),      # 13 boss zone
]

# tile data: 4 block types, each one tile id all over; attributes floor, wall, sink, hazard
TILE_DATA = (bytes([4]) + b"".join(bytes([t] * 16) for t in range(4))
             + bytes([4 - 1]) + bytes([0, 1, 2, 4]))

PARTICLE_HEIGHTS = [0, 0, 0, 10, 0, 20, 0, 30, 0, 40, 0, 50, 0, 60]

PLAY_KEYS = [0] * 35
for i, bit in [(0, 32), (1, 5), (2, 4), (3, 6), (4, 1), (5, 16), (6, 2), (7, 9), (8, 8),
               (9, 10), (10, 32), (11, 128), (15, 4), (16, 2), (24, 8), (25, 1), (27, 16),
               (34, 128)]:
    PLAY_KEYS[i] = bit

SPEAKERS = [8] * 8 + [0] * 36
WEAPONS = [10, 50, 5, 5, 30, 10, 2, 10, 25]     # refill, capacity, damage per weapon
DIRECTIONS = []
for d in range(9):
    DIRECTIONS += [d % 3 - 1, d // 3 - 1, 65536]
PLAYER_ANIMS = [4, 1, 5, 2, 7, 3, 10, 1, 11, 2]
MARGINS = [0] * 112
SPAWN_DELAYS = [30, 30, 30, 30, 30, 30, 30, 30, 10, 30]
AREAS = [7, 0, 2, 7, 1024] + [7, 512, 2, 7, 1024] * 7


def make_d7():
    data = bytearray(5156)
    for offset, record in [(0, map_record(AREA0_BLOCKS, (96, 96, 7), AREA0_OBJECTS)),
                           (512, map_record(AREA1_BLOCKS, (192, 304, 1), AREA1_OBJECTS)),
                           (1024, TILE_DATA)]:
        data[offset:offset + len(record)] = record
    assert len(data) == 5156
    data += bytes(PARTICLE_HEIGHTS)
    data += ints(PLAY_KEYS)
    data += struct.pack("<44b", *SPEAKERS)
    data += struct.pack("<9b", *WEAPONS)
    data += ints(DIRECTIONS)
    data += ints(PLAYER_ANIMS)
    data += struct.pack("<112b", *MARGINS)
    data += struct.pack("<10b", *SPAWN_DELAYS)
    data += ints(AREAS)
    write(APP, "D7", bytes(data))
    return data


if __name__ == "__main__":
    make_images()
    make_sounds()
    make_d0()
    make_d1()
    make_d7()
