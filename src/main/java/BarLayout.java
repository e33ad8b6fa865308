/*
 * Fixed values for the bars: the two bars of each train in the train choice (percent), the
 * full level of each item type's bar, and the speeds (racer.absSpeed, 20.12 pixels per 10 ms) at which the
 * trail starts and stops.
 */
public final class BarLayout {
    /** {top speed, brake} of trains 0, 1 and 2. */
    public static final int[][] percents = {{50, 80}, {75, 60}, {100, 40}};
    /** Full bar per item type 0..7: the milliseconds an item lasts (Racer.itemLevel counts down). */
    public static final int[] itemMax = {4000, 2000, 2000, 4000, 6000, 2000, 2000, 2000};
    /** Speeds shown as 250 and 200 (the HUD shows absSpeed * 30 >> 12). */
    public static final int trailStart = (250 << 12) / 30;
    public static final int trailStop = (200 << 12) / 30;
}
