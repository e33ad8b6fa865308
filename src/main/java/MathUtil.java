/*
 * Fixed-point (20.12) trigonometry and vector lengths, random numbers and the time text.
 * Angles in are whole degrees; angle() gives a fraction of a full turn, 4096 = 360 degrees.
 */
import java.util.Random;

public final class MathUtil {
    /** sin of 0..359 degrees in 20.12. */
    private static final int[] SIN = new int[360];
    private static Random random = new Random();

    static {
        for (int i = 0; i < 360; i++)
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 4096 + 0.5);
    }

    /** Seeds the random numbers from the clock. */
    public static void init() {
        random = new Random(System.currentTimeMillis());
    }

    public static int sin(int degrees) {
        return SIN[(degrees % 360 + 360) % 360];
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * The direction of the vector (x, y) as a fraction of a full turn, 0..4095 (4096 = 360
     * degrees), 0 along +x and 1024 along +y, to a whole degree. The result does not depend on
     * the vector's length, so the flag for normalised or raw input changes nothing.
     */
    public static int angle(int x, int y, boolean raw) {
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        long lo = Math.min(ax, ay);
        long hi = Math.max(ax, ay);
        if (hi == 0)
            return 0;
        // the largest d of 0..45 with tan(d) not above lo / hi
        int d = 0;
        while (d < 45 && lo * SIN[89 - d] >= hi * SIN[d + 1])
            d++;
        if (ay > ax)
            d = 90 - d;
        if (x < 0)
            d = 180 - d;
        if (y < 0)
            d = 360 - d;
        return (d * 4096 + 359) / 360 & 4095;
    }

    /** Length of a 20.12 vector, in 20.12. */
    public static int length(int x, int y) {
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    /** A cheap length estimate: max + 3/8 min, within about 7 percent. */
    public static int approxLength(int x, int y) {
        x = Math.abs(x);
        y = Math.abs(y);
        return x > y ? x + (y * 3 >> 3) : y + (x * 3 >> 3);
    }

    /** Squared length of a 20.12 vector, in 20.12. */
    public static int distSq(int x, int y) {
        return (int) (((long) x * x + (long) y * y) >> 12);
    }

    public static int random() {
        return random.nextInt();
    }

    /** A random value 0..n-1; 0 when n is not positive. */
    public static int randomInt(int n) {
        return n > 0 ? (random.nextInt() >>> 1) % n : 0;
    }

    /** Hundredths of a second as minutes:seconds:hundredths, e.g. 8345 gives 1:23:45. */
    public static String formatTime(int time) {
        int hundredths = time % 100;
        int seconds = time / 100 % 60;
        return new StringBuffer().append(time / 6000).append(seconds < 10 ? ":0" : ":").append(seconds)
                .append(hundredths < 10 ? ":0" : ":").append(hundredths).toString();
    }
}
