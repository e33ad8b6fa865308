/*
 * Builds a track from a packed resource. It reads the segment deltas, turns them into a smooth
 * polyline of 12-bit fixed-point points by adaptive cubic Hermite subdivision, and pads the line
 * with a flat lead-in and a flat tail. loadTrack fills the shared static arrays that the flag
 * queries and getters read afterwards. After the path come item records, which are mapped to point
 * indices: some become Marker instances, others become kind/index pairs in markers, and tunnel and
 * checkpoint runs are added to those pairs. releaseData drops the arrays and resetStates clears
 * the per-point state between uses.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class Track {

    /**
     * Fixed-point quotient of 4096 by (381 << 12) / 25, which integer division makes 62423.
     */
    public static final int unitSize = FixedMath.fixedDivide(4096, (381 << 12) / 25);

    /**
     * Total points: 9 lead-in points, the subdivided curve points and 24 tail points.
     */
    public static int pointCount;
    public static int[] pathX;
    public static int[] pathY;
    /**
     * One row of per-point flags copied from each segment's terrain byte (0 for lead-in and tail);
     * bits 1, 2 and 8 are tested by isBridge, isTunnel and isCheckpoint.
     */
    public static byte[][] pointFlags;
    /**
     * Per-point state rows, allocated by loadTrack and zeroed by resetStates.
     */
    public static int[][] fallTimers;
    public static int[][] fallOffsets;
    public static int[][] fallSpeeds;
    /**
     * Degrees of the step from the previous point minus 90; entry 0 stays 0.
     */
    static int[] headings;

    /**
     * Ascending point indices where the horizontal direction reverses or x has run past a random
     * threshold; the last entry is pointCount, used as an exclusive end.
     */
    public static int[] cornerIndices;

    /**
     * Smallest and largest pathY seen while loading, both starting at 0.
     */
    private static int minY, maxY;
    /**
     * Row 0 holds marker kinds and row 1 the point index each kind applies to, in matching order.
     */
    static int[][] markers;
    /**
     * One resource per group of 33 tracks, picked by id / 33.
     */
    private static int[] resourceIds = {65539, 65540, 65541, 65542};

    /**
     * Both stay -1 when no point passes isCheckpoint.
     */
    public static int firstMarkedIndex, lastMarkedIndex;
    /**
     * x step of 30 in the 12-bit fixed format, used between lead-in and tail points.
     */
    private static final int spacing = 30 << 12;

    public static boolean[] highlighted;

    public Track() {
    }

    /**
     * The id selects resource id / 33 and entry id % 33, so id 40 reads entry 7 of the second
     * resource. After one leading byte comes a table of 4-byte ints; skipping trackIndex * 4 bytes
     * reaches this entry's int, which is then used as a count of bytes to skip past itself to the
     * track data.
     */
    public static final void loadTrack(int id) {
        DataInputStream in;
        try {
            in = Navigator.openStream(resourceIds[id / 33]);
            int trackIndex = id % 33;
            Marker.spawnCounter = 0;
            Marker.countOfType3 = 0;
            Marker.countOfType0 = 0;
            Marker.countOfType2 = 0;
            Marker.countOfType5 = 0;
            Marker.countOfType4 = 0;
            in.read();
            in.skip(trackIndex << 2);
            in.skip(in.readInt());
            // segment count
            short segmentCount = in.readShort();
            // Node 0 is the origin and node j is the running sum of the first j deltas, hence
            // segmentCount + 1 entries.
            int[][] nodes = new int[segmentCount + 1][2];
            int[][] nodeOffsets = new int[segmentCount + 1][2];
            int[] nodeTerrain = new int[segmentCount + 1];

            nodes[0][0] = 0;
            nodes[0][1] = 0;
            nodeOffsets[0][0] = 0;
            nodeOffsets[0][1] = 0;

            /// start reading segment data
            for (int j = 1; j < segmentCount + 1; j++) {
                int terrainFlag = in.read();
                int dx = 0;
                int dy = 0;

                // The terrain byte is stored sign-extended and becomes the flags of every point
                // this segment produces.
                nodeTerrain[j] = (byte) terrainFlag;
                // Each signed delta byte is tripled and moved to fixed point, e.g. a byte of -5
                // gives -15 << 12.
                dx = in.readByte() * 3;
                dx <<= 12;
                dy = in.readByte() * 3;
                dy <<= 12;

                nodes[j][0] = dx + nodes[j - 1][0];
                nodes[j][1] = dy + nodes[j - 1][1];
            }

            Vector pointList = new Vector();
            Vector terrainList = new Vector();
            int[] subdivisionCounts = new int[segmentCount];
            int leadX = 0;

            // flat lead-in before the first node
            for (int k = 0; k < 9; k++) {
                pointList.addElement(new int[]{leadX, 0});
                terrainList.addElement(new Integer(0));
                leadX += spacing;
            }

            // Shifts all nodes right so node 0 sits one spacing past the last lead-in point.
            for (int k = 0; k < segmentCount + 1; k++) {
                nodes[k][0] += leadX;
            }

            int[] tangent = new int[]{0, 0};
            firstMarkedIndex = -1;
            lastMarkedIndex = -1;

            // Each segment is a Hermite curve from node - 1 to node. Its start tangent is the
            // previous segment's end tangent, so neighbouring curves share a direction at each
            // node. The first start tangent and the last end tangent are zero.
            for (int node = 1; node < segmentCount + 1; node++) {
                int[] start = nodes[node - 1];
                int[] end = nodes[node];
                int[] startTangent = tangent;
                tangent = new int[]{0, 0};
                if (node < segmentCount) {
                    // The tangent points from the previous node to the next and is scaled by
                    // shorter / span, so its length is about that of the shorter adjacent segment.
                    int span = MathUtil.approxLength(nodes[node + 1][0] - nodes[node - 1][0], nodes[node + 1][1] - nodes[node - 1][1]);
                    int shorter = Math.min(
                            MathUtil.approxLength(nodes[node][0] - nodes[node - 1][0], nodes[node][1] - nodes[node - 1][1]),
                            MathUtil.approxLength(nodes[node + 1][0] - nodes[node][0], nodes[node + 1][1] - nodes[node][1]));
                    int scale = FixedMath.fixedDivide(shorter, span);
                    tangent[0] = FixedMath.fixedMultiply(nodes[node + 1][0] - nodes[node - 1][0], scale);
                    tangent[1] = FixedMath.fixedMultiply(nodes[node + 1][1] - nodes[node - 1][1], scale);
                } else {
                    tangent[0] = 0;
                    tangent[1] = 0;
                }

                // The last curve point equals the end node, which the next segment emits as its
                // first point, so it is left out here.
                int[][] curve = subdivide(start, end, startTangent, tangent);
                for (int k = 0; k < curve.length - 1; k++) {
                    pointList.addElement(curve[k]);
                    terrainList.addElement(new Integer(nodeTerrain[node]));
                }

                // Points added per segment, used later to turn an item's segment position into a
                // point index.
                subdivisionCounts[node - 1] = curve.length - 1;
            }

            // The 24 tail points keep the y of the last emitted curve point and continue 30 apart.
            int[] p = (int[]) pointList.lastElement();
            int tailY = p[1];

            int tailX = p[0];
            tailX += spacing;
            for (int k = 0; k < 24; k++) {
                pointList.addElement(new int[]{tailX, tailY});
                terrainList.addElement(new Integer(0));
                tailX += spacing;
            }

            Enumeration pointElements = pointList.elements();
            pointCount = pointList.size();
            Enumeration terrainElements = terrainList.elements();
            pathX = new int[pointCount];
            pathY = new int[pointCount];
            headings = new int[pointCount];
            pointFlags = new byte[1][pointCount];
            fallTimers = new int[1][pointCount];
            fallOffsets = new int[1][pointCount];
            fallSpeeds = new int[1][pointCount];

            Vector cornerList = new Vector(50);
            RaceView.maxPathY = 0;
            boolean leftTurn = false;
            int lastCornerX = 0;
            minY = 0;
            maxY = minY;
            int i = 0;
            while (pointElements.hasMoreElements()) {
                int[] point = (int[]) pointElements.nextElement();
                int x = point[0];
                // Track y is stored negated.
                int y = -point[1];

                pathX[i] = x;
                pathY[i] = y;
                // RaceView.maxPathY ends as the largest pathY, never below 0.
                if (pathY[i] > RaceView.maxPathY) {
                    RaceView.maxPathY = pathY[i];
                }

                // Random threshold in fixed point; a corner is recorded once x has moved further
                // than this since the last corner.
                int rand = Navigator.randomValue() << 12;
                // While moving right, a point with smaller x than the previous one flips leftTurn
                // and records a corner, and a larger x does the same while moving left. Otherwise
                // a corner is recorded only after the run passes the random threshold. The i != 0
                // guard covers the first point, because leftTurn can only be true after it.
                if (!(!leftTurn && i != 0 && pathX[i - 1] > pathX[i])
                        && !(leftTurn && pathX[i - 1] < pathX[i])) {
                    if (!leftTurn && pathX[i] - lastCornerX > rand
                            || leftTurn && pathX[i] - lastCornerX < -rand) {
                        cornerList.addElement(new Integer(i));
                        lastCornerX = pathX[i];
                    }
                } else {
                    leftTurn = !leftTurn;
                    cornerList.addElement(new Integer(i));
                    lastCornerX = pathX[i];
                }
                if (pathY[i] < minY) {
                    minY = pathY[i];
                }
                if (pathY[i] > maxY) {
                    maxY = pathY[i];
                }

                // Flags come from the parallel terrainList, which is read in step with pointList.
                pointFlags[0][i] = ((Integer) terrainElements.nextElement()).byteValue();
                // isCheckpoint reads the flag just stored for this index, so this test must follow
                // that assignment.
                if (isCheckpoint(i)) {
                    if (firstMarkedIndex == -1) {
                        firstMarkedIndex = i;
                    }
                    lastMarkedIndex = i;
                }

                if (i > 0) {
                    // Multiplication binds tighter than >>, so this is (360 * angle) >> 12, then
                    // offset by -90 in the same way as in subdivide.
                    int heading = 360 *
                            MathUtil.angle(x - pathX[i - 1],
                                    y - pathY[i - 1],
                                    true) >> 12;
                    headings[i] = heading - 90;
                }
                i++;
            }

            // Closing entry equal to pointCount, so markHighlights can use each entry as an
            // exclusive end.
            cornerList.addElement(new Integer(i));
            cornerIndices = new int[cornerList.size()];

            for (int k = 0; k != cornerIndices.length; k++) {
                cornerIndices[k] = ((Integer) cornerList.elementAt(k)).intValue();
            }

            // Item records follow: segment index (short), position within the segment (byte out of
            // 256) and type (byte).
            int itemCount = in.readShort();

            Vector markerKinds = new Vector(30);
            Vector markerPoints = new Vector(30);
            Vector markerList = new Vector(30);

            for (int item = 0; item < itemCount; item++) {
                // 8 is the index of the last lead-in point; the first point of segment 0 is index
                // 9.
                int pointIndex = 8;
                int segment = in.readShort();
                int positionInSegment = in.read();
                int itemType = in.read();

                // index into pathX/pathY of the item's position:
                // points of all preceding segments first
                for (int j = 0; j < segment; j++) {
                    pointIndex += subdivisionCounts[j];
                }

                // then the position within the segment
                int step = FixedMath.fixedDivide(4096, subdivisionCounts[segment] << 12);
                // step is 1 / count and limit is byte / 256, both in 12-bit fixed point, and the
                // loop adds ceil(limit / step). For example, 4 points and a byte of 128 give step
                // 1024, limit 2048 and two increments; a byte of 0 adds none.
                int limit = FixedMath.fixedDivide(positionInSegment << 12, 256 << 12);

                for (int j = 0; j < limit; j += step) {
                    pointIndex++;
                }

                // Types 9 to 15 become Markers of kind itemType - 9 with a signed parameter byte.
                // Types 10 and 11 are left out only when gameMode is 1 and scoringMode is 0. Type
                // 15 also adds a kind-4 marker pair.
                if (itemType >= 9 && itemType <= 15) {
                    int param = in.readByte();
                    if (itemType != 10 && itemType != 11
                            || GameCanvas.gameMode != 1 || GameCanvas.scoringMode != 0) {
                        markerList.addElement(new Marker(pointIndex, itemType - 9, param));
                    }
                    if (itemType == 15) {
                        markerKinds.addElement(new Integer(4));
                        markerPoints.addElement(new Integer(pointIndex));
                    }
                } else {
                    switch (itemType) {
                        case 1:
                            markerKinds.addElement(new Integer(1));
                            markerPoints.addElement(new Integer(pointIndex));
                            break;
                        case 2:
                            markerKinds.addElement(new Integer(2));
                            markerPoints.addElement(new Integer(pointIndex));
                            break;
                        case 3:
                            markerKinds.addElement(new Integer(3));
                            markerPoints.addElement(new Integer(pointIndex));
                            break;
                        // Other types carry five more bytes, which are read and discarded so the
                        // next record starts in the right place.
                        default:
                            in.readShort();
                            in.readShort();
                            in.readByte();
                            break;
                    }
                }
            }

            int run;
            // Finds maximal runs of tunnel points (kind 5) or checkpoint points (kind 8). Each run
            // adds one pair at its first index, inserted before the first existing pair whose
            // point has x >= the run start's x. Points that match neither advance by one.
            for (int runStart = 0; runStart < pointCount; runStart += run) {
                int segmentType = -1;
                run = 1;
                if (isTunnel(runStart)) {
                    segmentType = 5;
                } else if (isCheckpoint(runStart)) {
                    segmentType = 8;
                }

                if (segmentType > -1) {
                    // span of continuous points with the same terrain type
                    while ((runStart + run < pointCount) &&
                            ((segmentType == 5 && isTunnel(runStart + run))
                            || (segmentType == 8 && isCheckpoint(runStart + run))
                            || (segmentType == 6
                            && ((pointFlags[0][runStart + run] & 4) != 0))
                            )) {
                        run++;
                    }
                    int count = markerPoints.size();
                    int insertAt;
                    for (insertAt = 0; insertAt < count; insertAt++) {
                        if (pathX[((Integer) markerPoints.elementAt(insertAt)).intValue()] >= pathX[runStart]) {
                            break;
                        }
                    }
                    markerKinds.insertElementAt(new Integer(segmentType), insertAt);
                    markerPoints.insertElementAt(new Integer(runStart), insertAt);
                }
            }

            // Flattens the two parallel vectors into the markers rows.
            int markerCount = markerKinds.size();
            markers = new int[2][markerCount];
            for (int k = 0; k < markerCount; k++) {
                markers[0][k] = ((Integer) markerKinds.elementAt(k)).intValue();
                markers[1][k] = ((Integer) markerPoints.elementAt(k)).intValue();
            }

            // markHighlights needs cornerIndices and pathX/pathY, which are built above.
            Marker.setInstances(markerList);
            markHighlights();
            RaceView.clearPending(id);
            in.close();
        } catch (IOException e) {
        }
    }

    // marks a point each time the travelled distance along the path exceeds 40
    private static void markHighlights() {
        // The distance sum carries over from one run to the next, so the spacing continues across
        // groups.
        int lineLength = 0;
        highlighted = new boolean[10000];
        boolean runPending = false;
        int segStart = 0;
        int runStart = 0;

        // Every entry except the last only marks a run as pending. The final entry (pointCount)
        // then walks the points from runStart, adding Manhattan step lengths in whole units. It
        // flags index j each time the sum exceeds 40, then restarts the sum at 0.
        int length = cornerIndices.length;
        for (int i = 0; i != length; i++) {
            int segEnd = cornerIndices[i];

            int p1x = pathX[segStart] >> 12;
            int p2x = pathX[segEnd - 1] >> 12;

            if (i != length - 1 && (p1x <= p2x || p1x > p2x)) {
                runPending = true;
                segStart = segEnd;
            } else if (runPending) {
                runPending = false;
                int j = runStart;
                int prevEndX = pathX[j];
                int prevEndY = pathY[j];
                j++;
                for (; j < segEnd; j++) {
                    int x = prevEndX;
                    int y = prevEndY;
                    prevEndX = pathX[j];
                    prevEndY = pathY[j];

                    // Subtraction binds tighter than >>, so a step of (15 << 12, -6 << 12) adds 15
                    // + 6 = 21.
                    lineLength += Math.abs(prevEndX - x >> 12) + Math.abs(prevEndY - y >> 12);

                    if (lineLength > 40) {
                        highlighted[j] = true;
                        lineLength = 0;
                    }
                }
                runStart = segEnd;
            } else {
                runStart = segEnd;
                segStart = segEnd;
            }
        }
    }

    // cubic Hermite interpolation in fixed point
    private static void interpolate(int t, int[] a, int[] b, int[] tangentA, int[] tangentB, int[] result) {
        // t is the fixed-point parameter from 0 to 4096; t2 and t3 are t squared and t
        // cubed.
        int t2 = FixedMath.fixedMultiply(t, t);
        int t3 = FixedMath.fixedMultiply(t2, t);

        // Runs over a.length, so the tangents and result need at least that many entries;
        // subdivide passes 2-element nodes and a 3-element result whose last entry stays 0.
        for (int i = 0; i < a.length; i++) {
            // Power-form Hermite coefficients: at t = 0 the sum is a[i], at t = 4096 it collapses
            // to b[i], and the tangents set the slope at each end.
            int c3 = 2 * a[i] - 2 * b[i] + tangentA[i] + tangentB[i];
            int c2 = -3 * a[i] + 3 * b[i] - 2 * tangentA[i] - tangentB[i];
            int c1 = tangentA[i];
            int c0 = a[i];
            result[i] = FixedMath.fixedMultiply(c3, t3) + FixedMath.fixedMultiply(c2, t2) + FixedMath.fixedMultiply(c1, t) + c0;
        }
    }

    /**
     * Samples the curve from p1 to p2, with tangents p3 and p4, starting from the two endpoints
     * and one empty midpoint slot. Each pass fills every empty slot by evaluating at the midpoint
     * of its neighbours' parameters. It then opens a new slot before every sample that ends a
     * segment longer than 40 units, or longer than 5 units while turning more than 5 degrees from
     * the previous heading. Returns the samples in parameter order, p1 and p2 included.
     */
    private static final int[][] subdivide(int[] p1, int[] p2, int[] p3, int[] p4) {
        int length = 40 << 12;

        // points in segment; null marks a point still to be evaluated
        int[][] points = {p1, null, p2};

        // curve parameter of each point
        int[] params = {0, -1, 4096};

        int startHeading;
        int tangentLength = MathUtil.length(p3[0], p3[1]);
        if (tangentLength > 0) {
            // The heading of the normalised start tangent seeds the turn test; a zero tangent
            // gives 0.
            startHeading = (360 * MathUtil.angle(FixedMath.fixedDivide(p3[0], tangentLength), FixedMath.fixedDivide(p3[1], tangentLength), false) >> 12) - 90;
        } else {
            startHeading = 0;
        }

        boolean done;
        do {
            done = true;

            // calculate segment lengths and look for overly long or sharply turning ones
            Vector longSegmentPoints = new Vector(points.length >> 1);
            int prevHeading = startHeading;

            for (int j = 1; j < points.length; j++) {
                if (points[j] == null) {
                    // Slots are only opened before an existing sample, so an empty slot always has
                    // filled neighbours, e.g. parameters 0 and 2048 give 1024.
                    int mid = params[j - 1] + params[j + 1] >> 1;
                    int[] point = new int[3];
                    interpolate(mid, p1, p2, p3, p4, point);
                    points[j] = point;
                    params[j] = mid;
                }

                int dx = points[j][0] - points[j - 1][0];
                int dy = points[j][1] - points[j - 1][1];
                int segLength = MathUtil.length(dx, dy);
                int heading = (360 * MathUtil.angle(FixedMath.fixedDivide(dx, segLength), FixedMath.fixedDivide(dy, segLength), false) >> 12) - 90;

                if (segLength > length
                        || Math.abs(heading - prevHeading) > 5 && segLength > 20480) {
                    longSegmentPoints.addElement(new Integer(j));
                }
                prevHeading = heading;
            }

            int size;
            if ((size = longSegmentPoints.size()) > 0) {
                // Grows the arrays by one slot per marked index; inserted counts the slots opened
                // so far, and each old entry shifts right by that many. For example, length 3 with
                // marks 1 and 2 becomes length 5 with empty slots at 1 and 3.
                int[][] expanded = new int[points.length + size][];
                int[] expandedParams = new int[expanded.length];

                Enumeration e = longSegmentPoints.elements();
                int inserted = 0;
                int next = ((Integer) e.nextElement()).intValue();

                // leave an empty slot before each marked point
                for (int k = 0; k < points.length; k++) {
                    if (k == next) {
                        if (e.hasMoreElements()) {
                            next = ((Integer) e.nextElement()).intValue();
                        } else {
                            next = -1;
                        }
                        inserted++;
                    }
                    expanded[k + inserted] = points[k];
                    expandedParams[k + inserted] = params[k];
                }

                points = expanded;
                params = expandedParams;
                // Repeats until a pass marks no segment.
                done = false;
            }
        } while (!done);
        return points;
    }

    /**
     * True when bit 1 of the point's flags is set.
     */
    public static boolean isBridge(int index) {
        byte b = pointFlags[0][index];
        if ((b & 1) == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when bit 2 of the point's flags is set.
     */
    public static boolean isTunnel(int index) {
        byte b = pointFlags[0][index];
        if ((b & 2) == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when bit 8 is set, or for every point while Flags.allHighlighted is set.
     */
    public static boolean isCheckpoint(int index) {
        int flags = pointFlags[0][index];
        if ((flags & 8) == 0 && !Flags.allHighlighted) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when bit 4 of the point's flags is set: a bridge deck, which is drawn in flat colours
     * and carries the train over a point with no ground.
     */
    public static boolean isSpecial(int index) {
        return (pointFlags[0][index] & 4) != 0;
    }

    /**
     * pointCount and the marked indices keep their values, but the getters and flag queries throw
     * NullPointerException until the next loadTrack.
     */
    public static void releaseData() {
        pathX = null;
        pathY = null;
        pointFlags = null;
        markers = null;
        headings = null;
        cornerIndices = null;
        fallTimers = null;
        fallOffsets = null;
        fallSpeeds = null;
    }

    /**
     * Checkpoint points get their flags replaced by 8 alone, which clears bits 1 and 2. While
     * Flags.allHighlighted is set, this applies to every point. All three state rows are zeroed.
     */
    public static void resetStates() {
        for (int i = 0; i < pointCount; i++) {
            if (isCheckpoint(i)) {
                for (int j = 0; j < 1; j++) {
                    pointFlags[j][i] = 8;
                }
            }
            for (int j = 0; j < 1; j++) {
                fallTimers[j][i] = 0;
                fallOffsets[j][i] = 0;
                fallSpeeds[j][i] = 0;
            }
        }
    }

    /**
     * Coordinates are in 12-bit fixed point; y is already negated.
     */
    public static int getPathX(int i) {
        return pathX[i];
    }

    public static int getPathY(int i) {
        return pathY[i];
    }

}
