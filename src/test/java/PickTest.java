/*
 * PickTest runs the career pick screens in sequence: the world reel (63), the level map (65), the
 * stage (66) and then race 54. Tests run in name order because each one continues from the screen
 * the previous one stopped on. Progress is opened by writing the static GameProgress arrays
 * directly, and private screen fields are read through Host.get. A refusal is checked by comparing
 * the first text of the screen's overlay with a Navigator text id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world reel, the level map and the stage screen of a career. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
        assertTrue(Host.toWorldReel());
    }

    static BaseScreen screen(String name) {
        return (BaseScreen) Host.get(Host.state().renderer, name);
    }

    static String notice(BaseScreen s) {
        // The overlay's first text line carries the notice that a refused choice shows.
        return ((String[][]) Host.get(s.overlay, "texts"))[0][0];
    }

    /** Right by one entry, then fire. */
    static void nextAndFire() {
        // The 20 ticks after the step let the reel or map settle on the new entry before fire is
        // pressed.
        Host.key(-4);
        Host.ticks(20);
        Host.key(-5);
        Host.ticks(5);
    }

    @Test
    public void t1LockedWorldIsRefusedWithANoticeAnUnlockedOneOpensItsMap() {
        BaseScreen reel = screen("reel");
        // One step right selects the second world, which is still locked: text 148 appears and the
        // index stays at 63. The next fire only closes the overlay.
        nextAndFire();
        assertEquals(Navigator.getText(148), notice(reel));
        assertEquals(63, Host.state().currentIndex);
        Host.key(-5);
        assertNull(reel.overlay);
        // the saved progress opens world 2 and its third level
        GameProgress.levelUnlocked[1] = true;
        GameProgress.cellCleared[1][2] = true;
        // With world index 1 now unlocked, the same fire opens its map and sets currentLevel to 1.
        Host.key(-5);
        assertTrue(Host.reach(65, 200));
        assertEquals(1, GameProgress.currentLevel);
        // the two markers start 100 pixels left of the map's scroll and fly in from there
        int[] markerX = (int[]) Host.get(screen("map"), "markerX");
        int scroll = ((int[]) Host.get(screen("map"), "layout"))[14];
        // Subtraction binds before the shift, so this computes (markerX - scroll) >> 12, which
        // turns 12-bit fixed point into pixels; for example, -409600 >> 12 is -100. The window
        // -100 to -81 allows for the ticks that reach already ran after the map opened.
        int start = markerX[0] - scroll >> 12;
        assertTrue(start >= -100 && start < -80);
    }

    @Test
    public void t2UnclearedLevelIsRefusedWithANoticeAClearedOneOpensTheStage() {
        BaseScreen map = screen("map");
        Host.ticks(5);
        // One step right lands on a level that is not marked cleared and is refused with text 136;
        // the second step below lands on step 2, which t1 set as cleared.
        nextAndFire();
        assertEquals(Navigator.getText(136), notice(map));
        assertEquals(65, Host.state().currentIndex);
        Host.key(-5);
        assertNull(map.overlay);
        nextAndFire();
        assertTrue(Host.reach(66, 400));
        assertEquals(2, GameProgress.currentStep);
        assertEquals(1, GameController.column);
        assertEquals(2, GameController.row);
        // Step 2 of world 1 gives column 1, row 2, and plan index 11 * 1 + 2 = 13.
        assertEquals(13, GameController.planIndex);
    }

    @Test
    public void t3StageBacksToTheMapRefusesALockedTrainAndStartsTheRace() {
        BaseScreen stage = screen("stage");
        Host.ticks(5);
        // The stage may show several notices on entry, and each fire closes one until the overlay
        // is gone.
        while (stage.overlay != null) {
            Host.key(-5);
        }
        // Back from the stage returns to map 65, and fire there reopens the same stage.
        Host.command(5);
        assertTrue(Host.reach(65, 200));
        Host.ticks(5);
        Host.key(-5);
        assertTrue(Host.reach(66, 400));
        Host.ticks(5);
        while (stage.overlay != null) {
            Host.key(-5);
        }
        // the second train is locked: choosing or starting it tells why
        Host.key(-4);
        Host.ticks(2);
        assertEquals(Navigator.getText(56), notice(stage));
        // The first fire closes the notice; the second tries to start the locked train and gets
        // the same text 56.
        Host.key(-5);
        Host.key(-5);
        Host.ticks(2);
        assertEquals(Navigator.getText(56), notice(stage));
        Host.key(-5);
        // One step left goes back to train 0, which starts the race without changing the plan
        // index 13.
        Host.key(-3);
        Host.key(-5);
        assertTrue(Host.reach(54, 400));
        assertEquals(0, GameController.train);
        assertEquals(13, GameController.planIndex);
    }
}
