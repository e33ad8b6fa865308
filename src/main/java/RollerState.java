/*
 * The menu engine's state, built from the menu records resource (65538, written by
 * tools/make_menus.py). Each index is a screen of the program: indices below formIndexLimit have a
 * form record that DCRoller parses into a form, the next subMenuCount indices are sub-menus (a
 * screen with no form, whose entry turns the screen's results into indices), and the rest are
 * two-value branch sets. Per index it keeps its key (the asset group it needs) and its screen, and
 * it keeps the built forms, their command/target maps and saved values, and the history of indices
 * for going back.
 *
 * Resource layout, big-endian: u16 index count, u16 formIndexLimit, u16 subMenuCount, u16 first
 * index; per index a signed key byte, then per index a screen byte; per sub-menu a pair count and
 * that many (s16 result, s16 index) pairs; per branch set a condition byte and two s16 values; per
 * form index a u16 record offset in the resource (0xFFFF: no form); then the form records in the
 * layout DCRoller parses.
 */
import javax.microedition.lcdui.Image;

public final class RollerState {
    /** Form types (the second byte of a form record). */
    public static final int FORM_MENU = 0;
    public static final int FORM_DIALOG = 1;
    public static final int FORM_HIDDEN = 2;
    public static final int FORM_PASS = 3;

    public Renderer renderer;
    /** Per index: the asset group it needs, -1 for none. */
    public byte[] keys;
    /** Per index: the screen RollerScreen shows for it, 0 for none. */
    public byte[] screens;
    public byte[] formData;
    /** Per form index: the offset of its record in formData, -1 for none. */
    public int[] formOffsets;
    public Form[] forms;
    /** Per form index: its (command, target) pairs, or null. */
    public short[][] commandMaps;
    /** Per form index: its value when last shown. */
    public byte[] lastValues;
    public int formIndexLimit;
    public int subMenuBase;
    public int subMenuCount;
    /** Per sub-menu: its (result, index) pairs, built when first needed. */
    public short[][] subMenus;
    private int[] subMenuOffsets;
    public short[] menu;
    public int callbackBase;
    /** Per branch set: {value if the renderer's check holds, value if not, condition}. */
    public short[][] callbackTable;
    private int[] callbackOffsets;
    public short[] callbacks;
    public int[] history;
    public int historyLength;

    /** The index requested next, or -1. */
    public int requestedIndex;
    /** The index shown, or -1. */
    public int currentIndex = -1;
    public Form currentForm;
    /** True while a selection cycle runs. */
    public boolean active;
    public boolean loadingAssets;
    /** The renderer's isVisible for the shown index: it is a place to come back to. */
    public boolean focused;
    /** True when the index was requested going forward: its form starts at value 0. */
    public boolean forward;
    public int progress;
    public int selectStepCount;
    public int setupStepCount;
    public int totalCount;
    public int timeLimit;
    public short[] pendingIndices;

    public RollerState(int id, Renderer renderer) {
        this.renderer = renderer;
        Navigator.state = this;
        byte[] data = Navigator.readBytes(id);
        formData = data;
        int pos = 0;
        int count = u16(data, pos);
        formIndexLimit = u16(data, pos + 2);
        subMenuCount = u16(data, pos + 4);
        requestedIndex = u16(data, pos + 6);
        pos += 8;
        subMenuBase = formIndexLimit;
        callbackBase = formIndexLimit + subMenuCount;
        keys = new byte[count];
        screens = new byte[count];
        System.arraycopy(data, pos, keys, 0, count);
        pos += count;
        System.arraycopy(data, pos, screens, 0, count);
        pos += count;
        subMenus = new short[subMenuCount][];
        subMenuOffsets = new int[subMenuCount];
        for (int i = 0; i < subMenuCount; i++) {
            subMenuOffsets[i] = pos;
            pos += 1 + 4 * (data[pos] & 0xFF);
        }
        callbackTable = new short[count - callbackBase][];
        callbackOffsets = new int[count - callbackBase];
        for (int i = 0; i < callbackOffsets.length; i++) {
            callbackOffsets[i] = pos;
            pos += 5;
        }
        formOffsets = new int[formIndexLimit];
        for (int i = 0; i < formIndexLimit; i++) {
            int offset = u16(data, pos);
            formOffsets[i] = offset == 0xFFFF ? -1 : offset;
            pos += 2;
        }
        forms = new Form[formIndexLimit];
        commandMaps = new short[formIndexLimit][];
        lastValues = new byte[formIndexLimit];
        history = new int[count];
    }

    private static int u16(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
    }

    /**
     * An index requests that index (the shown one goes on the history if the renderer counts it as
     * a place to come back to, focused, and no other request is pending);
     * -3 goes back to the last index of the history; other values ask for nothing.
     */
    public void setValue(int value) {
        if (value == -3) {
            if (historyLength > 0) {
                requestedIndex = history[--historyLength];
                forward = false;
            }
            return;
        }
        if (value < 0 || value >= keys.length || value == currentIndex && requestedIndex == -1) {
            return;
        }
        if (requestedIndex == -1 && currentIndex != -1 && focused) {
            history[historyLength++] = currentIndex;
        }
        requestedIndex = value;
        forward = true;
    }

    /** The type byte of a form index's record, or -1 for an index with no form. */
    public int getFormType(int index) {
        if (index >= formIndexLimit || formOffsets[index] == -1) {
            return -1;
        }
        return formData[formOffsets[index] + 1];
    }

    /** True for a form index with a record. */
    public boolean isAvailable(int index) {
        return index < formIndexLimit && formOffsets[index] != -1;
    }

    /** Drops the form built for a slot and its command map, so it is built again. */
    public void clearSlot(int slot) {
        forms[slot] = null;
        commandMaps[slot] = null;
    }

    /** Progress of the running selection cycle, 0 to 100, or -1 when none runs. */
    public int getProgress() {
        if (!active) {
            return -1;
        }
        return totalCount == 0 ? 0 : progress * 100 / totalCount;
    }

    public void buildSubMenu(int index) {
        int pos = subMenuOffsets[index - subMenuBase];
        int pairs = formData[pos++] & 0xFF;
        short[] entry = new short[pairs * 2];
        for (int i = 0; i < entry.length; i++, pos += 2) {
            entry[i] = (short) u16(formData, pos);
        }
        subMenus[index - subMenuBase] = entry;
    }

    public void buildCallbacks(int index) {
        int pos = callbackOffsets[index - callbackBase];
        callbackTable[index - callbackBase] = new short[] {(short) u16(formData, pos + 1), (short) u16(formData, pos + 3), formData[pos]};
    }

    /**
     * Reads count image references at pos: a mask byte (bit k: reference k is there) and a s32
     * resource id per set bit. Puts the images (or null when there are none) in images[0] and a
     * sprite for the first id that is a sprite (0x10000 bit) in tiles[0]; returns the new position.
     */
    public static int readImages(byte[] data, int pos, int count, Image[][] images, Button[] tiles) {
        int mask = data[pos++] & 0xFF;
        images[0] = null;
        tiles[0] = null;
        for (int k = 0; k < count; k++) {
            if ((mask & 1 << k) == 0) {
                continue;
            }
            int id = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
            pos += 4;
            if ((id & 0x10000) != 0) {
                if (tiles[0] == null) {
                    tiles[0] = new Button(Assets.load(id, false), true);
                }
            } else {
                if (images[0] == null) {
                    images[0] = new Image[count];
                }
                images[0][k] = Navigator.loadImage(id);
            }
        }
        return pos;
    }
}
