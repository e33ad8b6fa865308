/*
 * NavigatorTest checks Navigator's static helpers directly, without going through any menu:
 * placeholder formatting, the record store, key mapping, and soft-command slots. boot only starts
 * the host, so the records live in the in-memory store that Host selects with "--rms memory".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Navigator's rules that the menus and screens rest on: placeholders, records, keys, soft keys. */
public class NavigatorTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    @Test
    public void formatFillsEachPlaceholderByIndex() {
        // "%1" becomes "b" and "%0" becomes "a", while the trailing "%", which has no digit after
        // it, stays as it is.
        assertEquals("b and a, b%", Navigator.format("%1 and %0, %1%", new String[] {"a", "b"}));
    }

    @Test
    public void recordIsSavedReadBackAndOverwritten() {
        assertNull(Navigator.loadRecord("t1"));
        // The last argument is the length to store, so only the first 2 of the 3 bytes are kept;
        // the second save replaces the whole record.
        Navigator.saveRecord("t1", new byte[] {1, 2, 3}, 2);
        assertArrayEquals(new byte[] {1, 2}, Navigator.loadRecord("t1"));
        Navigator.saveRecord("t1", new byte[] {9, 8, 7}, 3);
        assertArrayEquals(new byte[] {9, 8, 7}, Navigator.loadRecord("t1"));
    }

    @Test
    public void mapKeyGivesTheKeypadCharacter() {
        int[] codes = {-1, -2, -3, -4, -5, 42, 35, 48, 57, -6, 65};
        // Codes -1 to -5 map to the keypad characters '2', '8', '4', '6' and '5'; '*', '#' and the
        // digits map to themselves; -6 and 65 give 0.
        int[] chars = {50, 56, 52, 54, 53, 42, 35, 48, 57, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], chars[i], Navigator.mapKey(codes[i]));
        }
    }

    @Test
    public void backCommandGoesRightOthersLeftThenRight() {
        Navigator.clearCommands();
        // Command 5 takes the right slot even when it is added first. Without it, the first
        // command added takes the left slot and the next one the right; clearing sets both slots
        // to -1.
        Navigator.addCommand(5, 0);
        Navigator.addCommand(1, 0);
        assertArrayEquals(new int[] {1, 5}, Navigator.softCommands);
        Navigator.clearCommands();
        assertArrayEquals(new int[] {-1, -1}, Navigator.softCommands);
        Navigator.addCommand(1, 0);
        Navigator.addCommand(13, 0);
        assertArrayEquals(new int[] {1, 13}, Navigator.softCommands);
    }
}
