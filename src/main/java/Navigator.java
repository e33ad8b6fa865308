/*
 * Static platform services: texts and their placeholders, record stores, screen and soft-key
 * sizes, the key map, the soft-key command list, resources with their loading queue, random
 * values and the descriptor properties.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Navigator {
    /** The running MIDlet; GameMidlet sets it first. Properties are read from it. */
    public static MIDlet midlet;
    /** The shown Canvas; AppCore sets it. The screen size is read from it. */
    public static Canvas canvas;
    /** The menu state; navigate requests its indices. */
    public static RollerState state;
    /** The style DCRoller hands over at start-up; the soft-key bar is sized by it. */
    public static Font2 font;
    /** Left and right soft-key command ids, -1 for none. */
    public static int[] softCommands = {-1, -1};
    /** Registered sprites: Integer id -> Object[]{Integer kind, Image img, Integer imgIndex}. */
    public static Hashtable sprites = new Hashtable();

    /** Descriptor keys of the properties 10 (url), 11 (timeout seconds) and 12 (play limit). */
    private static final String[] PROPERTY_KEYS = {"Trial-Url", "Trial-Timeout", "Trial-Limit"};

    private static Hashtable texts;
    /** Label text id per command id; a command's own id until setCommand gives it another. */
    private static int[] commandTexts = new int[32];
    private static Hashtable images = new Hashtable();
    private static Hashtable data = new Hashtable();
    private static Vector pending = new Vector();

    static {
        for (int i = 0; i < commandTexts.length; i++)
            commandTexts[i] = i;
    }

    /** The text with this id from /res/texts.txt; -2 and unknown ids give "". */
    public static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            byte[] bytes = readResource("/res/texts.txt");
            if (bytes != null) {
                String all;
                try {
                    all = new String(bytes, "UTF-8");
                } catch (Exception e) {
                    all = new String(bytes);
                }
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0)
                        end = all.length();
                    String line = all.substring(start, end);
                    if (line.endsWith("\r"))
                        line = line.substring(0, line.length() - 1);
                    int tab = line.indexOf('\t');
                    if (tab > 0)
                        texts.put(new Integer(Integer.parseInt(line.substring(0, tab))), line.substring(tab + 1));
                    start = end + 1;
                }
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** Replaces each %0, %1, ... in text with the argument of that index. */
    public static String format(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                out.append(args[text.charAt(++i) - '0']);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The one record kept under this name, or null if there is none. */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps the first length bytes as the one record under this name. */
    public static void saveRecord(String name, byte[] bytes, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0)
                store.addRecord(bytes, 0, length);
            else
                store.setRecord(1, bytes, 0, length);
            store.closeRecordStore();
        } catch (Exception e) {
            // the record is not kept
        }
    }

    public static int screenWidth() {
        return canvas != null ? canvas.getWidth() : 176;
    }

    public static int screenHeight() {
        return canvas != null ? canvas.getHeight() : 220;
    }

    /** Height of the soft-key bar at the bottom of the screen. */
    public static int softKeyHeight() {
        return font != null ? font.getHeight() + 4 : 20;
    }

    /** The x that HUD positions (negative, from the right edge) are relative to. */
    public static int getOffset() {
        return screenWidth();
    }

    /** The keypad character of a key: 50 up, 56 down, 52 left, 54 right, 53 fire; 0 for others. */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case -1:
                return 50;
            case -2:
                return 56;
            case -3:
                return 52;
            case -4:
                return 54;
            case -5:
                return 53;
            case 35:
            case 42:
                return keyCode;
        }
        return keyCode >= 48 && keyCode <= 57 ? keyCode : 0;
    }

    public static void clearCommands() {
        softCommands[0] = -1;
        softCommands[1] = -1;
    }

    /** Puts a command on a soft key: a back command on the right, others on the left if free. */
    public static void addCommand(int id, int unused) {
        softCommands[getKind(id) == 2 || softCommands[0] != -1 ? 1 : 0] = id;
    }

    /** Gives a command its label text; the icon and x are not used. */
    public static void setCommand(int id, int textId, Image icon, int x) {
        commandTexts[id] = textId;
    }

    /** The label of a command. */
    public static String commandText(int id) {
        return getText(commandTexts[id]);
    }

    /** 2 for a back command (5), 4 for the others. */
    public static int getKind(int id) {
        return id == 5 ? 2 : 4;
    }

    /** Requests a menu index. */
    public static void navigate(int index, int unused) {
        state.setValue(index);
    }

    /** Frees what the released screens held. */
    public static void commit() {
        System.gc();
    }

    /** Keeps the style; declares IOException for DCRoller's start-up step, which catches it. */
    public static void setFont(Font2 style) throws java.io.IOException {
        font = style;
    }

    public static void setTitle(int id) {
        if (canvas != null)
            canvas.setTitle(getText(id));
    }

    /** Frame marks around the race paint; nothing is kept per frame. */
    public static void beginFrame() {
    }

    public static void endFrame() {
    }

    /** The descriptor property of index 10, 11 or 12, or null. */
    public static String getProperty(int i) {
        if (midlet == null || i < 10 || i > 12)
            return null;
        return midlet.getAppProperty(PROPERTY_KEYS[i - 10]);
    }

    /** A random value 0..99. */
    public static int randomValue() {
        return MathUtil.randomInt(100);
    }

    /** Clears the sprite registry, the loading queue and the loaded data. */
    public static void prepare() {
        sprites.clear();
        pending.removeAllElements();
        images.clear();
        data.clear();
    }

    public static int pendingCount() {
        return pending.size();
    }

    /** Loads the data of the next queued sprite id. */
    public static void loadNext() {
        if (pending.isEmpty())
            return;
        Integer id = (Integer) pending.elementAt(0);
        pending.removeElementAt(0);
        byte[] bytes = readResource("/res/" + id + ".bin");
        if (bytes != null)
            data.put(id, bytes);
    }

    /** Registers a sprite and queues the load of its data. */
    public static void addSprite(int kind, int id, Image img, int imgIndex) {
        Integer key = new Integer(id);
        sprites.put(key, new Object[]{new Integer(kind), img, new Integer(imgIndex)});
        pending.addElement(key);
    }

    /** The bytes of resource id (/res/id.bin), or null if it does not exist. */
    public static byte[] readBytes(int id) {
        byte[] bytes = (byte[]) data.get(new Integer(id));
        return bytes != null ? bytes : readResource("/res/" + id + ".bin");
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(readBytes(id)));
    }

    /** An image already loaded for this id, or null; the two ints are not used. */
    public static Image getImage(int id, int unused, int unused2) {
        return (Image) images.get(new Integer(id));
    }

    /** Loads the image resource id, or gives null if it does not exist. */
    public static Image loadImage(int id) {
        byte[] bytes = readBytes(id);
        if (bytes == null)
            return null;
        Image img = Image.createImage(bytes, 0, bytes.length);
        images.put(new Integer(id), img);
        return img;
    }

    private static byte[] readResource(String name) {
        try {
            InputStream in = Navigator.class.getResourceAsStream(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
