/*
 * Readiness of the shown frame: while ready (with the overlay in mode 54), DCRoller does not ask
 * for a repaint on every tick.
 */
public final class Status {
    public static boolean ready;

    public static boolean isReady() {
        return ready;
    }
}
