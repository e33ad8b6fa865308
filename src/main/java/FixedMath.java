// Arithmetic on 20.12 fixed-point values
public final class FixedMath {
    /**
     * Widens to long before the 12-bit shift so no high bits are lost; e.g. 8192/4096 gives 8192
     * (2.0/1.0 = 2.0); b = 0 throws ArithmeticException.
     */
    public static final int fixedDivide(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static final int fixedMultiply(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    /**
     * Converts plain integers to 20.12 first, e.g. (1, 4) gives 1024 (0.25); the int shift
     * overflows for magnitudes of 2^19 or more.
     */
    public static final int fixedRatio(int a, int b) {
        return fixedDivide(a << 12, b << 12);
    }
}
