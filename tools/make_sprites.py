#!/usr/bin/env python3
"""Writes the sprite frame data /res/<id>.bin for the sprite ids 65552..65623 and the sprite table
/res/131229.bin. Run by hand from the project root; the output is committed.

Sprite data (read by Assets for Button): big-endian shorts: frame count, then per frame its
duration in ms, its element count and five shorts per element: index, x, y, width, height (x, y
relative to the draw point). There is no art: every element is drawn as a rectangle outline.

Sprite table (read by DCRoller.loadResources): a count byte, then per sprite an 11-byte record:
kind byte (0), four-byte sprite id, four-byte image resource id (-1: no image), image index byte.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')
IDS = range(65552, 65624)


def box(w, h, x=None, y=None, index=0):
    """One element, centred on the draw point unless x, y are given."""
    return (index, -(w // 2) if x is None else x, -(h // 2) if y is None else y, w, h)


def still(*elements):
    return [(200, list(elements))]


def frames(duration, *element_lists):
    return [(duration, list(e)) for e in element_lists]


def car(length, width):
    """18 headings; frame f points at -20 f degrees. Elements 0 and 1 are the front and rear
    attachment points (RaceView reads their x, y), element 2 the body's bounds."""
    out = []
    for f in range(18):
        a = math.radians(-20 * f)
        c, s = math.cos(a), math.sin(a)
        hx = round(abs(c) * length / 2 + abs(s) * width / 2)
        hy = round(abs(s) * length / 2 + abs(c) * width / 2)
        front = (0, round(c * length / 3), round(s * length / 3), 0, 0)
        rear = (1, round(-c * length / 3), round(-s * length / 3), 0, 0)
        out.append((100, [front, rear, (2, -hx, -hy, 2 * hx, 2 * hy)]))
    return out


SPRITES = {}
# Soft-key graphics (left 65552-65554, right 65555-65557), drawn at the bottom screen corners.
for i in (65552, 65553, 65554):
    SPRITES[i] = still(box(8, 8, 1, -9))
for i in (65555, 65556, 65557):
    SPRITES[i] = still(box(8, 8, -9, -9))
# Left and right arrows, nudging outward.
SPRITES[65558] = frames(300, [box(12, 12)], [box(12, 12, -8)])
SPRITES[65559] = still(box(12, 12))
SPRITES[65560] = frames(300, [box(12, 12)], [box(12, 12, -4)])
SPRITES[65561] = still(box(12, 12))
# HUD signs, hung below the draw point.
for i in (65562, 65563, 65564, 65565, 65566, 65567, 65607):
    SPRITES[i] = frames(250, [box(16, 16, -8, 0)], [box(14, 14, -7, 1)])
# Position and boost signs in the timer box; a frame with no element blinks.
SPRITES[65568] = frames(300, [box(12, 12, -6, 2)], [])
SPRITES[65570] = frames(100, *[[box(8 + 2 * k, 8 + 2 * k, -4 - k, 8 - k)] for k in range(4)])
SPRITES[65592] = still(box(16, 16, -8, 2))
# Ticks of the progress bar: off and on.
for i in (65569, 65572, 65576):
    SPRITES[i] = frames(200, [box(4, 6, 0, 0)], [box(4, 6, 0, 0), box(2, 4, 1, 1, 1)])
# Lap bar: frame 0 its frame, frame 1 its fill; timer box and its alert blink.
SPRITES[65571] = frames(200, [box(60, 8, -30, 0)], [box(58, 6, -29, 1)])
SPRITES[65573] = still(box(70, 30, 0, 0))
SPRITES[65593] = frames(250, [box(70, 30, 0, 0)], [])
SPRITES[65574] = frames(200, [box(6, 6, 0, 0)], [box(4, 4, 1, 1)])
SPRITES[65575] = frames(200, [box(6, 6)], [box(4, 4)])
# Track markers: a short pulse, played once on a hit.
for i in (65577, 65578, 65579, 65582, 65585, 65586, 65601, 65620, 65621):
    SPRITES[i] = frames(100, [box(14, 14)], [box(16, 16)], [box(12, 12)])
# Item icons (stars, bonuses) and badges.
for i in (65580, 65581, 65583, 65584):
    SPRITES[i] = still(box(10, 10))
for i in (65594, 65612, 65613, 65614, 65615, 65618):
    SPRITES[i] = still(box(6, 6))
# Bar icons and the locked sign of the train choice.
for i in (65587, 65589):
    SPRITES[i] = still(box(10, 10, 0, -5))
SPRITES[65588] = still(box(12, 12))
# Trail puff and the sign that pops up on the track.
SPRITES[65595] = frames(60, *[[box(4 + 2 * k, 4 + 2 * k)] for k in range(4)])
SPRITES[65596] = frames(80, *[[box(4 + 4 * k, 4 + 4 * k, -2 - 2 * k, 0)] for k in range(4)])
# Markers on the racer, and the wobbling track objects.
for i in (65597, 65598, 65599, 65602, 65610):
    SPRITES[i] = frames(150, [box(6, 6)], [box(4, 4)])
SPRITES[65600] = frames(100, [box(10, 10)], [box(12, 10)], [box(10, 12)])
# Turn arrows at the screen edges: left ones drawn at x 0, right ones at the right edge.
SPRITES[65605] = frames(300, [box(12, 16, 2, -8)], [box(12, 16, 4, -8)])
SPRITES[65606] = frames(150, [box(14, 20, 2, -10)], [box(14, 20, 4, -10)])
SPRITES[65604] = frames(300, [box(12, 16, -14, -8)], [box(12, 16, -16, -8)])
SPRITES[65603] = frames(150, [box(14, 20, -16, -10)], [box(14, 20, -18, -10)])
# Sparks at the cars' attachment points, one frame per heading.
SPRITES[65608] = [(50, [box(4, 4)]) for _ in range(18)]
# The three trains.
SPRITES[65623] = car(14, 8)
SPRITES[65609] = car(16, 8)
SPRITES[65622] = car(18, 10)
# Start and finish boards.
SPRITES[65611] = still(box(24, 8, -12, -16))
# Item bar over the train: 65616 its frame; 65617 element 0 where the badge goes, element 1 the
# fill (RaceView reads both).
SPRITES[65616] = still(box(40, 8, -20, -8))
SPRITES[65617] = still(box(6, 8, -20, -8), box(28, 6, -14, -7, 1))


def sprite_bytes(anim):
    shorts = [len(anim)]
    for duration, elements in anim:
        shorts += [duration, len(elements)]
        for e in elements:
            shorts += list(e)
    return struct.pack('>%dh' % len(shorts), *shorts)


def main():
    os.makedirs(OUT, exist_ok=True)
    table = bytes([len(IDS)])
    for i in IDS:
        anim = SPRITES.get(i, still(box(12, 12)))
        with open(os.path.join(OUT, '%d.bin' % i), 'wb') as f:
            f.write(sprite_bytes(anim))
        table += struct.pack('>biib', 0, i, -1, 0)
    with open(os.path.join(OUT, '131229.bin'), 'wb') as f:
        f.write(table)


if __name__ == '__main__':
    main()
