#!/usr/bin/env python3
"""Writes the menu records resource 65538 (src/main/resources/res/65538.bin) that RollerState reads.

Run by hand from the project root: python3 tools/make_menus.py

Each index is a screen of the program. Indices 0..LIMIT-1 have a form record (or none), the
SUB indices after them are sub-menus (a screen with no form; its entry turns the screen's
results into indices), the indices after those are two-value branch sets (RollerScreen's check
of the condition picks the first value if it holds, else the second). A target or value of -3
goes back through the history.

Layout, big-endian: u16 index count, u16 LIMIT, u16 sub-menu count, u16 first index; a signed key
byte per index; a screen byte per index; per sub-menu u8 pair count + (s16 result, s16 index)
pairs; per branch set u8 condition + s16 value + s16 value; per form index a u16 record offset
(0xFFFF: no form); the form records in the layout DCRoller parses: u8 item count, u8 form type,
u8 flags, u8 style, s32 title text id, images(1), u8 title align, u8 left command, u8 left target,
u8 right command, u8 right target (255: none), then the items (see item_* below). images(n) is a
mask byte (bit k: image k follows as an s32 resource id); no art is used, so it is 0.
"""
import os
import struct

# Screens (RollerScreen): what an index shows.
NONE, RACE, REEL, MAP, STAGE, RESULTS, STATS, ENTRY, RANKING, TRIAL, EXIT = range(11)
# Form types.
MENU, DIALOG, HIDDEN, PASS = range(4)
# Branch conditions (RollerScreen.checkState).
C_HOTSEAT, C_CHALLENGE, C_FINISHED, C_NEXT_PLAYER, C_RACES_LEFT, C_NEXT_ROUND = range(6)
# Soft-key commands (their labels are the texts of the same id).
SELECT, OK, BACK, QUIT = 0, 1, 5, 6
NO = 255          # no target / no command
BACK_TARGET = -3  # back through the history
CENTRE = 1        # Graphics.HCENTER
TEXT_NONE = -2

# Text ids (texts.txt).
T_PLAY, T_ACHIEVEMENTS, T_HELP, T_MODE, T_CAREER, T_HOTSEAT, T_CHALLENGE, T_START = range(174, 182)
T_PLAYERS, T_RANKING, T_TIME, T_SCORE, _, T_PAUSED, T_CONTINUE, T_MAIN = range(182, 190)
T_RACE_OVER, T_REPLAY, T_FAILED, T_RETRY, T_NEXT_PLAYER, T_BONUS = range(190, 196)
T_HELP1, T_HELP2, T_HELP3 = 196, 197, 198
T_ACHIEVEMENT = 247  # 247..267
T_STATS, T_HISCORES = 75, 77

LIMIT = 63
COUNT = 82


def images(n):
    return b'\x00'


def i32(v):
    return struct.pack('>i', v)


def item_plain(text, target):
    return bytes([0]) + i32(text) + images(3) + bytes([target & 0xFF])


def item_choice(text, options, target):
    out = bytes([1]) + i32(text) + images(4) + bytes([len(options)])
    for o in options:
        out += i32(o)
    return out + images(len(options)) + bytes([target & 0xFF])


def item_range(text, low, high, target):
    return bytes([2]) + i32(text) + images(4) + bytes([low, high, target & 0xFF])


def item_label(text):
    return bytes([4]) + i32(text) + images(1)


def form(ftype, title, items, left=(NO, NO), right=(NO, NO), style=CENTRE):
    out = bytes([len(items), ftype, 0, style]) + i32(title) + images(1) + bytes([CENTRE])
    out += bytes([left[0], left[1] & 0xFF, right[0], right[1] & 0xFF])
    for it in items:
        out += it
    return out


def pass_to(target):
    """A form that only passes on to target (its one item's target)."""
    return form(PASS, TEXT_NONE, [item_plain(TEXT_NONE, target)])


def hidden():
    """The empty form of an index that shows a screen."""
    return form(HIDDEN, TEXT_NONE, [])


# Index map.
MODE, PAUSE, HELP, RELOAD, HOTSEAT, CH_START, HS_START, BONUS = 0, 1, 2, 3, 4, 5, 6, 7
START, STAGE_BACK, AFTER0, AFTER1, AFTER2 = 12, 13, 16, 18, 19
CH_RESULTS, POST, RANK_MENU, RANK_TIME, RANK_SCORE = 23, 27, 28, 47, 48
MAIN, HISCORES, ACHIEVEMENTS = 49, 50, 51
RACE_IX, RACE_PAUSED, RESULTS_IX, FAILED, NEXT_PLAYER = 54, 59, 60, 61, 62
REEL_IX, REPLAY, MAP_IX, STAGE_IX, STATS_IX, ENTRY_IX, RANKING_IX, TRIAL_START, TRIAL_GAME, EXIT_IX = range(63, 73)
B_MODE1, B_MODE2, B_BACK, B_AFTER0, B_AFTER1, B_AFTER2, B_POST, B_POST2, B_ROUND = range(73, 82)

keys = [-1] * COUNT
screens = [NONE] * COUNT
forms = {}

forms[MAIN] = form(MENU, T_MAIN, [
    item_plain(T_PLAY, MODE),
    item_plain(T_STATS, STATS_IX),
    item_plain(T_ACHIEVEMENTS, ACHIEVEMENTS),
    item_plain(T_HISCORES, HISCORES),
    item_plain(T_HELP, HELP),
], left=(SELECT, NO), right=(QUIT, EXIT_IX))
forms[MODE] = form(MENU, T_PLAY, [
    item_choice(T_MODE, [T_CAREER, T_HOTSEAT, T_CHALLENGE], NO),
    item_plain(T_START, TRIAL_GAME),
], left=(SELECT, NO), right=(BACK, NO))
forms[HOTSEAT] = form(MENU, T_HOTSEAT, [
    item_range(T_PLAYERS, 2, 4, NO),
    item_choice(T_RANKING, [T_TIME, T_SCORE], NO),
    item_plain(T_START, HS_START),
], left=(SELECT, NO), right=(BACK, NO))
forms[HELP] = form(MENU, T_HELP, [item_label(T_HELP1), item_label(T_HELP2), item_label(T_HELP3)],
                   right=(BACK, NO))
forms[HISCORES] = form(MENU, T_HISCORES, [], right=(BACK, NO))
forms[ACHIEVEMENTS] = form(MENU, T_ACHIEVEMENTS,
                           [item_plain(T_ACHIEVEMENT + i, ENTRY_IX) for i in range(21)],
                           left=(SELECT, NO), right=(BACK, NO))
forms[PAUSE] = form(DIALOG, T_PAUSED, [item_plain(T_CONTINUE, RACE_IX), item_plain(T_MAIN, MAIN)],
                    left=(OK, RACE_IX))
forms[POST] = form(DIALOG, T_RACE_OVER, [
    item_plain(T_CONTINUE, B_POST),
    item_plain(T_BONUS, BONUS),
    item_plain(T_REPLAY, REPLAY),
    item_plain(T_MAIN, MAIN),
], left=(SELECT, NO))
forms[FAILED] = form(DIALOG, T_FAILED, [
    item_plain(T_RETRY, RELOAD),
    item_plain(T_REPLAY, REPLAY),
    item_plain(T_MAIN, MAIN),
], left=(SELECT, NO))
forms[NEXT_PLAYER] = form(DIALOG, T_NEXT_PLAYER, [item_plain(T_CONTINUE, STAGE_IX)], left=(OK, STAGE_IX))
forms[RELOAD] = pass_to(STAGE_IX)
forms[CH_START] = pass_to(STAGE_IX)
forms[HS_START] = pass_to(REEL_IX)
forms[BONUS] = pass_to(RACE_IX)
forms[START] = pass_to(RACE_IX)
forms[STAGE_BACK] = pass_to(B_BACK)
forms[AFTER0] = pass_to(B_AFTER0)
forms[AFTER1] = pass_to(B_AFTER1)
forms[AFTER2] = pass_to(B_AFTER2)
forms[RANK_MENU] = pass_to(MAIN)
forms[RANK_TIME] = pass_to(HOTSEAT)
forms[RANK_SCORE] = pass_to(B_ROUND)
for ix in (RACE_IX, RACE_PAUSED, RESULTS_IX, CH_RESULTS):
    forms[ix] = hidden()

# Sub-menus: (result, index) pairs.
sub = {
    REEL_IX: [(-258, MAP_IX), (-259, BACK_TARGET)],
    REPLAY: [(AFTER0, BACK_TARGET), (AFTER1, BACK_TARGET), (AFTER2, BACK_TARGET)],
    MAP_IX: [(-256, STAGE_IX), (-257, BACK_TARGET)],
    STAGE_IX: [],
    STATS_IX: [],
    ENTRY_IX: [],
    RANKING_IX: [],
    TRIAL_START: [(2, MAIN), (4, MAIN)],
    TRIAL_GAME: [(2, B_MODE1), (4, B_MODE1)],
    EXIT_IX: [],
}
# Branch sets: condition, value if it holds, value if not.
branches = {
    B_MODE1: (C_HOTSEAT, HOTSEAT, B_MODE2),
    B_MODE2: (C_CHALLENGE, CH_START, REEL_IX),
    B_BACK: (C_CHALLENGE, MODE, MAP_IX),
    B_AFTER0: (C_FINISHED, RESULTS_IX, FAILED),
    B_AFTER1: (C_NEXT_PLAYER, NEXT_PLAYER, RANKING_IX),
    B_AFTER2: (C_FINISHED, CH_RESULTS, FAILED),
    B_POST: (C_CHALLENGE, B_POST2, MAP_IX),
    B_POST2: (C_RACES_LEFT, RELOAD, MAIN),
    B_ROUND: (C_NEXT_ROUND, REEL_IX, HOTSEAT),
}

# Key 2: the chosen level (loaded when an index with it comes after one without it, released when
# an index without it comes). The branch sets after a race keep it, as their values mostly do.
for ix in (PAUSE, BONUS, START, STAGE_BACK, AFTER0, AFTER1, AFTER2, CH_RESULTS, POST, RACE_IX,
           RACE_PAUSED, RESULTS_IX, FAILED, NEXT_PLAYER, REPLAY, STAGE_IX, B_AFTER0, B_AFTER1, B_AFTER2):
    keys[ix] = 2
for ix in (PAUSE, BONUS, START, STAGE_BACK, AFTER0, AFTER1, AFTER2, POST, RACE_IX, RACE_PAUSED,
           FAILED, NEXT_PLAYER, REPLAY):
    screens[ix] = RACE
screens[CH_RESULTS] = screens[RESULTS_IX] = RESULTS
screens[REEL_IX] = REEL
screens[MAP_IX] = MAP
screens[STAGE_IX] = STAGE
screens[STATS_IX] = STATS
screens[ENTRY_IX] = ENTRY
screens[RANKING_IX] = RANKING
screens[TRIAL_START] = screens[TRIAL_GAME] = TRIAL
screens[EXIT_IX] = EXIT

SUB = len(sub)
assert sorted(sub) == list(range(LIMIT, LIMIT + SUB))
assert sorted(branches) == list(range(LIMIT + SUB, COUNT))
assert all(ix < LIMIT for ix in forms)

out = struct.pack('>HHHH', COUNT, LIMIT, SUB, TRIAL_START)
out += bytes(k & 0xFF for k in keys)
out += bytes(screens)
for ix in range(LIMIT, LIMIT + SUB):
    out += bytes([len(sub[ix])])
    for r, t in sub[ix]:
        out += struct.pack('>hh', r, t)
for ix in range(LIMIT + SUB, COUNT):
    c, a, b = branches[ix]
    out += struct.pack('>Bhh', c, a, b)
records = b''
offsets = []
base = len(out) + 2 * LIMIT
for ix in range(LIMIT):
    if ix in forms:
        offsets.append(base + len(records))
        records += forms[ix]
    else:
        offsets.append(0xFFFF)
out += b''.join(struct.pack('>H', o) for o in offsets) + records

path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res', '65538.bin')
os.makedirs(os.path.dirname(path), exist_ok=True)
with open(path, 'wb') as f:
    f.write(out)
print('%s: %d bytes' % (os.path.normpath(path), len(out)))
