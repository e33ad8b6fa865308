/*
 * Checks Button animation timing and Form input handling. A play-once animation finishes only
 * after the full length of its frames, while a looping one never finishes. The form test moves the
 * selection with keys, fires, and collects each queued result once. The wrap test shows where
 * wrapText breaks a line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Button's play-once and looping animations; Form's selection, fire, soft-key commands and wrapping. */
public class SpriteFormTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
        Host.ticks(10);
    }

    @Test
    public void playedOnceFinishesAfterItsFramesLoopingNever() {
        // 65558: two frames of 300 ms.
        Button once = new Button(Assets.load(65558, false), true);
        // Two frames of 300 ms make 600 ms: 599 is one short, and the next 1 ms reaches the end.
        once.setAnimation(0, 1, true);
        once.update(599);
        assertFalse(once.isFinished());
        once.update(1);
        assertTrue(once.isFinished());
        Button loop = new Button(Assets.load(65558, false), true);
        // Without setAnimation the Button loops, so even 5000 ms never finishes it.
        loop.update(5000);
        assertFalse(loop.isFinished());
    }

    @Test
    public void formMovesSelectionFiresAndGivesCommands() {
        Form form = new Form();
        form.init(1, 3, 0);
        form.setTitle("Title", null, 1);
        form.setCell(0, 1, "label", null, 0);
        form.setCell(1, 0, "first", null, 7);
        form.setCell(2, 0, "second", null, 9);
        form.softKeys[0] = 1;
        form.softKeys[1] = 5;
        form.layout(Navigator.screenWidth(), Navigator.screenHeight());
        form.setSelection(0);
        assertEquals(1, form.getValue());
        // Key -2 moves the selection to the next row.
        form.handleKey(-2, 0);
        assertEquals(2, form.getValue());
        form.handleKey(-5, 0);
        // Fire queues {1, 9}, where 9 is the value given to the "second" cell; the one-argument
        // call hands it out once and then returns null.
        assertArrayEquals(new int[] {1, 9}, form.handleKey(40));
        assertNull(form.handleKey(40));
        // This call yields {0, 5}, where 5 is softKeys[1]; the call with 6 queues nothing.
        form.handleKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, form.handleKey(40));
        form.handleKey(6, 3);
        assertNull(form.handleKey(40));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndBackslashN() {
        Font2 font = Form.plainFont;
        // One pixel narrower than "aaa bbb" forces a break at the space; at full width the pair
        // stays together, and the "\\n" marker breaks in both cases.
        int narrow = font.stringWidth("aaa bbb") - 1;
        assertArrayEquals(new String[] {"aaa", "bbb", "ccc"}, Form.wrapText("aaa bbb\\nccc", font, narrow));
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, Form.wrapText("aaa bbb\\nccc", font, narrow + 1));
    }
}
