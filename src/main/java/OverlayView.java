/*
 * The overlay's view: scrolls with the ticks while an overlay item is selected.
 */
public final class OverlayView {
    /** Milliseconds scrolled so far. */
    public static int position;

    public static void scroll(int dt) {
        position += dt;
    }
}
