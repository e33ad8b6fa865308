import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A race run to its finish, races lost, and the pause dialog over a race. */
public class RaceTest {
    /** The race's canvas; the screen it paints on is made at the first load. */
    static final GameCanvas canvas = new GameCanvas();
    static Graphics g;

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
        Host.ticks(20);
    }

    /** Loads level 11 * world + step as its asset key does and enters the race (index 54). */
    static void load(int world, int step) {
        if (g == null) {
            g = Image.createImage(176, 220).getGraphics();
        }
        GameProgress.currentLevel = world;
        GameProgress.currentStep = step;
        for (int i = 0; i < 12; i++) {
            GameCanvas.loadStep(2, i);
        }
        GameController.enterScreen(12, 54);
        canvas.prepareFrame();
        GameCanvas.clearInput();
    }

    /** Ticks and paints with key held (0 none), fire closing each dialog, until a result. */
    static int drive(int key, int maxTicks, int stopAtPoint) {
        if (key != 0) {
            canvas.keyChanged(key, 0);
        }
        for (int i = 0; i < maxTicks && Game.player.places[0] < stopAtPoint; i++) {
            if (GameController.dialogOpen) {
                canvas.keyChanged(-5, 0);
                canvas.keyChanged(-5, 1);
                if (key != 0) {
                    canvas.keyChanged(key, 0);
                }
            }
            int r = canvas.tick(40);
            GameCanvas.render(g);
            if (r != 0) {
                canvas.keyChanged(key, 1);
                return r;
            }
        }
        canvas.keyChanged(key, 1);
        return 0;
    }

    @Test
    public void acceleratedRaceFinishesWithItsCoins() {
        GameCanvas.gameMode = 0;
        load(0, 0);
        assertEquals(16, drive(-4, 1000, 9999));
        assertFalse(GameCanvas.backPressed);
        assertEquals(2, Game.stage);
        assertTrue(Game.player.finished);
        // level 0 has nine coins on the line, each worth 100
        assertEquals(9, Game.coinCount);
        assertEquals(9, Game.player.coins);
        assertTrue(Game.player.points >= 900);
        assertTrue(Game.raceClock > 0);
        assertEquals(Game.raceClock / 10, Game.stats.value >> 12);
        // more sparks than the 8 particle and 16 marker slots: the oldest give theirs up
        for (int i = 0; i < 20; i++) {
            Game.view.spawnParticles(0, 0, 2, true, 0);
        }
        GameCanvas.render(g);
    }

    @Test
    public void raceIsLostWhenTheClockRunsOutOrTheTrainFalls() {
        GameCanvas.gameMode = 0;
        load(0, 0);
        assertEquals(16, drive(0, 1000, 9999));
        assertTrue(GameCanvas.backPressed);
        assertEquals(3, Game.stage);
        assertEquals(0, Game.raceClock);
        assertEquals(9, Game.player.places[0]);
        // level 2: braking once the front car is on the first falling segment
        load(0, 2);
        assertEquals(0, drive(-4, 1000, Track.firstMarkedIndex));
        assertEquals(16, drive(-3, 1000, 9999));
        assertTrue(GameCanvas.backPressed);
        assertEquals(3, Game.stage);
        assertTrue(Game.player.isSpinning());
        assertTrue(Game.raceClock > 0);
    }

    @Test
    public void hashKeyOpensThePauseDialogAndOkResumes() {
        GameCanvas.gameMode = 0;
        GameProgress.currentLevel = 0;
        GameProgress.currentStep = 0;
        java.util.Arrays.fill(GameController.promptSeen, true);
        Host.reach(49, 300);
        Host.state().setValue(12);
        assertTrue(Host.reach(54, 400));
        while (GameController.dialogOpen) {
            Host.key(-5);
        }
        Host.game.handleKey(-4, 0);
        Host.ticks(30);
        // held with a direction, # does nothing
        Host.game.handleKey(35, 0);
        Host.ticks(3);
        assertEquals(54, Host.state().currentIndex);
        Host.game.handleKey(-4, 1);
        int place = Game.player.places[0];
        assertTrue(place > 9);
        Host.key(35);
        assertTrue(Host.reach(1, 50));
        assertEquals(1, Game.stage);
        int clock = Game.raceClock;
        Host.ticks(25);
        assertEquals(clock, Game.raceClock);
        Host.command(1);
        assertTrue(Host.reach(54, 50));
        assertTrue(Game.player.places[0] >= place);
        assertEquals(1, Game.stage);
        Host.ticks(25);
        assertTrue(Game.raceClock < clock);
    }
}
