/*
 * MenuTest walks the menu tree through Host, pressing keys and soft-key commands, then checks the
 * RollerState history, the private item arrays of the current Form, and the globals that each
 * branch sets. The tests share the one game that boot starts, and they run in name order because
 * each one starts where the previous one stopped. t1 and t2 begin and end on screen 49, while t3
 * leaves a race running on screen 54.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Forms built from the records, sub-menus, history, branch sets, pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
        // Every test below counts on screen 49 being up and idle, with no cycle running, before it
        // presses its first key.
        assertTrue(Host.reach(49, 300));
    }

    @Test
    public void t1PlayOpensItsMenuAndBackReturnsThroughTheHistory() {
        Host.key(-5);
        assertTrue(Host.reach(0, 100));
        // Opening screen 0 pushed the screen it came from, so the history holds exactly one entry,
        // 49.
        assertEquals(1, Host.state().historyLength);
        assertEquals(49, Host.state().history[0]);
        assertArrayEquals(new int[] {0, 5}, Navigator.softCommands);
        // Command 5 acts as back here: it pops the one history entry, bringing back 49 and leaving
        // the history empty.
        Host.command(5);
        assertTrue(Host.reach(49, 100));
        assertEquals(0, Host.state().historyLength);
    }

    @Test
    public void t2StartBranchesOnTheChosenModeAndTheFormsHoldTheirItemKinds() {
        Host.key(-5);
        assertTrue(Host.reach(0, 100));
        // hot seat: the first value of the branch set
        Host.key(-4);
        Host.key(-2);
        Host.key(-5);
        // With hot seat chosen, Start branches to form 4 instead of the world reel and sets
        // gameMode to 1.
        assertTrue(Host.reach(4, 100));
        assertEquals(1, GameCanvas.gameMode);
        Form form = Host.state().currentForm;
        // range 2..4, choice of two, plain item to 6
        assertArrayEquals(new int[] {3, 2, 0}, (int[]) Host.get(form, "types"));
        assertEquals(2, ((int[]) Host.get(form, "lows"))[0]);
        assertEquals(4, ((int[]) Host.get(form, "highs"))[0]);
        assertEquals(2, ((String[][]) Host.get(form, "options"))[1].length);
        assertEquals(6, ((int[]) Host.get(form, "targets"))[2]);
        // One step right on the range item, which is bounded 2..4, followed by back leaves
        // Renderer.playerCount at 3 once screen 0 is shown again.
        Host.key(-4);
        Host.command(5);
        assertTrue(Host.reach(0, 100));
        assertEquals(3, Renderer.playerCount);
        // career: the second value of both branch sets, the world reel
        Host.key(-1);
        Host.key(-3);
        Host.key(-2);
        Host.key(-5);
        assertTrue(Host.reach(63, 200));
        assertEquals(0, GameCanvas.gameMode);
        Host.ticks(5); // the reel settles on its first tick
        // Each back pops one history entry, so two of them go from the reel to 0 and then to 49.
        Host.command(5);
        assertTrue(Host.reach(0, 100));
        Host.command(5);
        assertTrue(Host.reach(49, 100));
        // help: labels only
        for (int i = 0; i < 4; i++) {
            // Four steps down from the first entry of screen 49 select the entry that opens help,
            // form 2, whose three items all have type 1.
            Host.key(-2);
        }
        Host.key(-5);
        assertTrue(Host.reach(2, 100));
        assertArrayEquals(new int[] {1, 1, 1}, (int[]) Host.get(Host.state().currentForm, "types"));
        Host.command(5);
        assertTrue(Host.reach(49, 100));
    }

    @Test
    public void t3HidingTheGameDuringARacePausesItAndOkResumes() {
        GameCanvas.gameMode = 0;
        // gameMode 0 together with setValue(12) brings up race screen 54 directly, the same way
        // RaceTest starts its pause test, without walking the menus.
        Host.state().setValue(12);
        assertTrue(Host.reach(54, 400));
        // Soft key 1 hides the game during a race, which shows pause screen 1; command 1 then
        // returns to 54.
        Host.game.handleSoftKey(1);
        assertTrue(Host.reach(1, 50));
        Host.command(1);
        assertTrue(Host.reach(54, 50));
        // Clearing the flag first means the assertion below can only pass if handleSoftKey(5)
        // requested the repaint itself.
        AppCore.repaintRequested = false;
        Host.game.handleSoftKey(5);
        assertTrue(AppCore.repaintRequested);
    }
}
