/*
 * Loads sprite animation data for Button. Sprite id N is the resource /res/N.bin: big-endian
 * shorts in the layout Button describes. Id -1, or a missing resource, gives a blank placeholder:
 * one frame with one 12x12 element centred on the draw point. Loads with the flag set are kept
 * until init.
 */
import java.util.Hashtable;

public final class Assets {
    private static final short[] PLACEHOLDER = {1, 500, 1, 0, -6, -6, 12, 12};
    private static Hashtable cache = new Hashtable();

    /** Forgets the kept data. */
    public static void init() {
        cache.clear();
    }

    /** One animation: the sprite id's. */
    public static short[][] load(int id, boolean keep) {
        return new short[][] {data(id, keep)};
    }

    /** One animation per id, in order. */
    public static short[][] loadAll(int[] ids, boolean keep) {
        short[][] all = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            all[i] = data(ids[i], keep);
        }
        return all;
    }

    private static short[] data(int id, boolean keep) {
        if (id == -1) {
            return PLACEHOLDER;
        }
        Integer key = new Integer(id);
        short[] d = (short[]) cache.get(key);
        if (d != null) {
            return d;
        }
        byte[] b = Navigator.readBytes(id);
        if (b == null) {
            return PLACEHOLDER;
        }
        d = new short[b.length / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (short) ((b[2 * i] << 8) | (b[2 * i + 1] & 0xFF));
        }
        if (keep) {
            cache.put(key, d);
        }
        return d;
    }
}
