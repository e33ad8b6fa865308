/*
 * Shared race flags: the held game-key bits, a result injected into the race tick, and two
 * switches (every point highlighted, saving off).
 */
public final class Flags {
    /** Held game-key bits as GameCanvas.keyChanged builds them. */
    public static int keys;
    /** A result to replace the next race tick's result; 0 for none. */
    private static int injected;
    public static boolean allHighlighted;
    public static boolean saveDisabled;

    public static void set(int mask) {
        keys = mask;
    }

    /** The injected result, or 0; it stays until clear. */
    public static int peek() {
        return injected;
    }

    public static void clear() {
        injected = 0;
    }

    public static void reset() {
        keys = 0;
        injected = 0;
    }
}
