import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A level's track, loaded as the game loads it, is the one tools/make_tracks.py writes.
 * Level 40 (world 3, step 7; entry 7 of resource 65540): 77 segments from x 270 px on with
 * dx summing to 2950, two bridge runs (terrain 5), two tunnel runs, two falling runs, 18 marker
 * items of which 12 coins (type 10) and one type 11.
 */
public class TrackTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
        Host.ticks(20);
    }

    static void load(int world, int step) {
        GameProgress.currentLevel = world;
        GameProgress.currentStep = step;
        for (int i = 0; i < 12; i++) {
            GameCanvas.loadStep(2, i);
        }
    }

    /** Runs of points whose flags have all bits of mask set; returns their start indices. */
    static int[] runs(int mask) {
        int[] starts = new int[Track.pointCount];
        int n = 0;
        for (int i = 0; i < Track.pointCount; i++) {
            boolean on = (Track.pointFlags[0][i] & mask) == mask;
            if (on && (i == 0 || (Track.pointFlags[0][i - 1] & mask) != mask)) {
                starts[n++] = i;
            }
        }
        int[] out = new int[n];
        System.arraycopy(starts, 0, out, 0, n);
        return out;
    }

    @Test
    public void levelTrackIsTheGeneratorsTrack() {
        GameCanvas.gameMode = 0;
        load(3, 7);
        assertEquals(40, GameController.planIndex);
        int n = Track.pointCount;
        // lead-in of 9 flat points 30 px apart, x rising along the whole path, flat tail of 24
        for (int i = 0; i < 9; i++) {
            assertEquals(i * 30 << 12, Track.pathX[i]);
            assertEquals(0, Track.pathY[i]);
        }
        for (int i = 1; i < n; i++) {
            assertTrue(Track.pathX[i] > Track.pathX[i - 1]);
        }
        int lastCurve = Track.pathX[n - 25] >> 12;
        assertTrue(lastCurve >= 270 + 3 * 2950 - 40 && lastCurve < 270 + 3 * 2950);
        for (int i = n - 24; i < n; i++) {
            assertEquals(Track.pathX[i - 1] + (30 << 12), Track.pathX[i]);
            assertEquals(Track.pathY[n - 25], Track.pathY[i]);
            assertEquals(0, Track.pointFlags[0][i]);
        }
        // corners ascend and end with pointCount
        int[] c = Track.cornerIndices;
        assertEquals(n, c[c.length - 1]);
        for (int i = 1; i < c.length; i++) {
            assertTrue(c[i] > c[i - 1]);
        }
        // terrain: bridges with their deck, tunnels, falling segments
        assertEquals(2, runs(5).length);
        assertEquals(runs(1).length, runs(5).length);
        int[] tunnels = runs(2);
        int[] falls = runs(8);
        assertEquals(2, tunnels.length);
        assertEquals(2, falls.length);
        assertEquals(falls[0], Track.firstMarkedIndex);
        assertEquals(falls[0], Game.markedPoint[0]);
        // signs (1 climb, 2 drop, 3 bridge, 4 bonus) and the tunnel (5) and falling (8) runs in x order
        assertArrayEquals(new int[] {1, 2, 1, 2, 3, 1, 2, 2, 8, 4, 5, 5, 3, 2, 8}, Track.markers[0]);
        assertEquals(tunnels[0], Track.markers[1][10]);
        assertEquals(tunnels[1], Track.markers[1][11]);
        assertEquals(falls[0], Track.markers[1][8]);
        assertEquals(falls[1], Track.markers[1][14]);
        for (int i = 1; i < Track.markers[1].length; i++) {
            assertTrue(Track.markers[1][i] >= Track.markers[1][i - 1]);
        }
        // markers: 18, coins numbered, each on a plain point of the path
        assertEquals(18, Host.get(Marker.class, "instanceCount"));
        assertEquals(12, Marker.spawnCounter);
        assertEquals(12, Game.coinCount);
        Object[] markers = (Object[]) Host.get(Marker.class, "instances");
        for (int i = 0; i < markers.length; i++) {
            int point = ((Integer) Host.get(markers[i], "pointIndex")).intValue();
            assertTrue(point > 8 && point < n - 24);
            assertEquals(0, Track.pointFlags[0][point]);
        }
        assertEquals(Tables.cellTargets[40], Game.maxScore);
    }

    @Test
    public void hotSeatByTimeLeavesOutCoinsAndTypeEleven() {
        GameCanvas.gameMode = 1;
        GameCanvas.scoringMode = 0;
        load(3, 7);
        assertEquals(18 - 12 - 1, Host.get(Marker.class, "instanceCount"));
        assertEquals(0, Marker.spawnCounter);
        GameCanvas.scoringMode = 1;
        load(3, 7);
        assertEquals(18, Host.get(Marker.class, "instanceCount"));
        GameCanvas.gameMode = 0;
        GameCanvas.scoringMode = 0;
    }
}
