#!/usr/bin/env python3
"""Writes the track resources 65539-65542 in the format Track.loadTrack reads.

Track id N is entry N % 33 of resource 65539 + N / 33 (ids 0..98 the level map, 99 the level of
asset key 9). A resource is: one leading byte, a table of 4-byte ints (entry t holds the count of
bytes to skip after that int to reach track t), then the tracks. A track is: short segment count;
per segment a terrain byte (flags 1 bridge, 2 tunnel, 4 bridge deck, 8 falling) and two signed
bytes dx, dy (each times 3 px, y up); short item count; per item short segment, byte position in
the segment (of 256), byte type (1..3 signs; 9..15 markers of type - 9, followed by a signed byte
lane). Run by hand: python3 tools/make_tracks.py; it also prints a target time in seconds per
level (a simulated full-throttle run of the slowest train times 1.3, at most 49 so that twice it
in 1/100 s stays a 4-digit result), which Tables.cellTargets holds.
"""
import math
import os
import random
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

FLAT, UP, DOWN = (40, 0), (40, 12), (30, -20)


def level(n):
    rnd = random.Random(n)
    world, step = (9, 0) if n == 99 else divmod(n, 11)
    segs, items = [], []

    def add(t, dx, dy, count=1):
        for _ in range(count):
            segs.append((t, dx, dy))

    def item(kind, lane=None, back=0):
        items.append((len(segs) - 1 - back, 128, kind, lane))

    def hill(k):
        item(1)                                     # sign: climb ahead
        add(0, *UP, count=k)
        add(0, *FLAT)
        item(10, 0)
        item(2)                                     # sign: drop ahead
        rise = 12 * k
        while rise > 0:
            d = min(20, rise)
            add(0, 30, -d)
            rise -= d

    def coins(k):
        for _ in range(k):
            add(0, *FLAT)
            item(10, 0)

    feats = ['coins', 'hill']
    if n >= 2:
        feats.append('fall')
    if n >= 5:
        feats.append('tunnel')
    if n >= 8:
        feats.append('bridge')
    add(0, *FLAT, count=2)
    count = 6 + min(world, 8) + step // 2
    order = [feats[i % len(feats)] for i in range(count)]
    if n >= 8:
        rnd.shuffle(order)
    for i, f in enumerate(order):
        if f == 'coins':
            coins(2 + world // 3)
        elif f == 'hill':
            hill(2 + min(world, 6) // 2 + rnd.randint(0, 1))
        elif f == 'fall':
            add(0, *FLAT)
            item(2)
            add(0, 30, -20, count=2 + world // 3)
            add(8, *FLAT, count=2 + world // 4)
            add(0, *FLAT)
            add(0, *UP, count=1 + world // 3)
        elif f == 'tunnel':
            add(2, *FLAT, count=3 + world // 3)
            add(0, *FLAT)
        elif f == 'bridge':
            add(0, *FLAT)
            item(3)
            add(5, *FLAT, count=2 + world // 3)
            add(0, *FLAT)
        if n >= 3 and i % 3 == 1:
            add(0, *FLAT)
            item(9 + [0, 3, 4, 5][(i // 3 + n) % 4] if n >= 6 else 9, 0)
        if n >= 7 and i == count // 2:
            add(0, *FLAT)
            item(15, 0)
        if n >= 4 and i == count - 2:
            add(0, *FLAT)
            item(11, 0)
    add(0, *FLAT, count=2)
    return segs, items


def pack(segs, items):
    b = bytearray(struct.pack('>h', len(segs)))
    for t, dx, dy in segs:
        b += struct.pack('>Bbb', t, dx, dy)
    b += struct.pack('>h', len(items))
    for seg, pos, kind, lane in items:
        b += struct.pack('>hBB', seg, pos, kind)
        if 9 <= kind <= 15:
            b += struct.pack('>b', lane)
    return bytes(b)


def polyline(segs):
    """The node path smoothed as Track does (cubic Hermite, tangent scaled to the shorter side)."""
    nodes = [(0.0, 0.0)]
    for _, dx, dy in segs:
        nodes.append((nodes[-1][0] + dx * 3, nodes[-1][1] + dy * 3))
    pts = [(x * 30.0 - 270, 0.0) for x in range(9)]
    tan = (0.0, 0.0)
    for j in range(1, len(nodes)):
        a, b = nodes[j - 1], nodes[j]
        t0 = tan
        if j < len(nodes) - 1:
            c = nodes[j + 1]
            span = math.hypot(c[0] - a[0], c[1] - a[1]) or 1
            short = min(math.hypot(b[0] - a[0], b[1] - a[1]), math.hypot(c[0] - b[0], c[1] - b[1]))
            tan = ((c[0] - a[0]) * short / span, (c[1] - a[1]) * short / span)
        else:
            tan = (0.0, 0.0)
        for k in range(1, 17):
            t = k / 16.0
            h = (2 * t ** 3 - 3 * t * t + 1, t ** 3 - 2 * t * t + t, -2 * t ** 3 + 3 * t * t, t ** 3 - t * t)
            pts.append(tuple(h[0] * a[i] + h[1] * t0[i] + h[2] * b[i] + h[3] * tan[i] for i in range(2)))
    return pts


def target(segs):
    """Seconds of a full-throttle run with Racer's rules (motor 4.5 px/10ms, 4 cars 18 px apart)."""
    pts = polyline(segs)
    cum = [0.0]
    for i in range(1, len(pts)):
        cum.append(cum[-1] + math.hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1]))
    dist, v, t, dt, i = cum[9], 0.0, 0.0, 20, 0
    while dist < cum[-1] and t < 600000:
        s = 0.0
        for car in range(4):
            d = max(dist - 18 * car, 0.0)
            while i + 1 < len(cum) - 1 and cum[i + 1] <= d:
                i += 1
            j = i
            while j > 0 and cum[j] > d:
                j -= 1
            while j + 1 < len(cum) - 1 and cum[j + 1] <= d:
                j += 1
            ln = cum[j + 1] - cum[j] or 1
            s += -(pts[j + 1][1] - pts[j][1]) / ln
        acc = 25 / 4096.0 * s / 4
        if v < 4.5:
            acc += 10 / 4096.0
        v += acc * dt
        v -= v * dt / 8000.0
        dist += v * dt / 10.0
        t += dt
    return min(49, int(math.ceil(t / 1000.0 * 1.3)))


def main():
    os.makedirs(OUT, exist_ok=True)
    targets = []
    for res in range(4):
        ids = [i for i in range(res * 33, res * 33 + 33) if i <= 99]
        tracks = []
        for n in ids:
            segs, items = level(n)
            tracks.append(pack(segs, items))
            targets.append(target(segs))
        data = bytearray(b'\0')
        start = 1 + 4 * len(tracks)
        offs = []
        for tr in tracks:
            offs.append(start)
            start += len(tr)
        for t, off in enumerate(offs):
            data += struct.pack('>i', off - (1 + 4 * t + 4))
        for tr in tracks:
            data += tr
        with open(os.path.join(OUT, '%d.bin' % (65539 + res)), 'wb') as f:
            f.write(data)
    print('cellTargets = {' + ', '.join(str(x) for x in targets) + '}')


if __name__ == '__main__':
    main()
