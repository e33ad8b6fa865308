/*
 * RaceModesTest runs the non-career modes, plus replay and the bonus round, on RaceTest.canvas
 * using RaceTest.load and drive. Each test sets the GameCanvas mode globals it needs and puts them
 * back to 0 at the end, because every test class in the JVM shares the one game. The result codes
 * that tick returns here are 16 at the end of a career race or a replay, 18 for a hot seat round,
 * 19 for a challenge, and 27 for a bonus round, with 0 while the race is still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hot seat, challenge, replay and bonus round, on RaceTest's race driver. */
public class RaceModesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
        Host.ticks(20);
    }

    static int race() {
        // Right is held for up to 1000 ticks; 9999 is never reached as a place, so only a result
        // ends the drive.
        return RaceTest.drive(-4, 1000, 9999);
    }

    @Test
    public void challengeRacesARandomOpenedLevel() {
        GameCanvas.gameMode = 2;
        GameProgress progress = Renderer.items[Renderer.currentItem];
        // openedCount and stageCode of 12 bound the random pick: each of the ten loads chooses a
        // plan index below 12, and for example index 11 splits into world 11 / 11 = 1, step 11 %
        // 11 = 0.
        progress.openedCount = 12;
        GameController.stageCode = 12;
        boolean[] seen = new boolean[12];
        int distinct = 0;
        for (int i = 0; i < 10; i++) {
            RaceTest.load(5, 5);
            int level = GameController.planIndex;
            assertTrue(level < 12);
            assertEquals(level / 11, GameProgress.currentLevel);
            assertEquals(level % 11, GameProgress.currentStep);
            assertEquals(Tables.cellTargets[level], Game.maxScore);
            distinct += seen[level] ? 0 : 1;
            seen[level] = true;
        }
        assertTrue(distinct > 1);
        assertEquals(19, race());
        assertFalse(GameCanvas.backPressed);
        GameCanvas.gameMode = 0;
    }

    @Test
    public void replayPlaysTheRaceBackAndAKeyEndsIt() {
        GameCanvas.gameMode = 0;
        RaceTest.load(0, 0);
        assertEquals(16, race());
        int clock = Game.raceClock;
        int coins = Game.player.coins;
        // Screen 27 entered from 64 plays the last race back from the start, so the front car's
        // place returns to 9.
        GameController.enterScreen(27, 64);
        assertEquals(9, Game.player.places[0]);
        int ticks = 0;
        int r = 0;
        // The loop ticks and paints until tick returns a result, giving up after 1000 ticks.
        while (r == 0 && ticks++ < 1000) {
            r = RaceTest.canvas.tick(40);
            GameCanvas.render(RaceTest.g);
        }
        assertEquals(16, r);
        assertFalse(GameCanvas.backPressed);
        assertTrue(Game.player.finished);
        // The playback changes neither the clock nor the coins; both still equal their values at
        // the end of the race.
        assertEquals(clock, Game.raceClock);
        assertEquals(coins, Game.player.coins);
        // again, with fire pressed a second in
        GameController.enterScreen(27, 64);
        // Twenty-five ticks of 40 ms make one second with no result. The fire that follows ends
        // the replay at once with 16, before the finish.
        for (int i = 0; i < 25; i++) {
            assertEquals(0, RaceTest.canvas.tick(40));
        }
        RaceTest.canvas.keyChanged(-5, 0);
        assertEquals(16, RaceTest.canvas.tick(40));
        assertFalse(Game.player.finished);
    }

    @Test
    public void bonusRoundRunsWithoutClockAndEndsOnFinishOrFire() {
        GameCanvas.gameMode = 0;
        RaceTest.load(0, 0);
        assertEquals(16, race());
        // After startBonusRound, entering 54 from 7 opens no dialog, and the round leaves the race
        // clock exactly as it was.
        GameController.startBonusRound();
        GameController.enterScreen(7, 54);
        assertFalse(GameController.dialogOpen);
        int clock = Game.raceClock;
        assertEquals(27, race());
        assertEquals(clock, Game.raceClock);
        assertTrue(Game.player.finished);
        // a second round that fire ends early
        GameController.startBonusRound();
        // The second round is cut short: 25 ticks give no result, then fire returns 27 straight
        // away, before the finish.
        GameController.enterScreen(7, 54);
        assertEquals(0, RaceTest.drive(-4, 25, 9999));
        RaceTest.canvas.keyChanged(-5, 0);
        assertEquals(27, RaceTest.canvas.tick(40));
        RaceTest.canvas.keyChanged(-5, 1);
        assertFalse(Game.player.finished);
        // resumeGame ends the bonus round, and Game's private static bonus is read by passing the
        // class to Host.get, which reads with a null receiver.
        GameController.resumeGame();
        assertFalse(GameController.isBonusRound());
        assertEquals(Boolean.FALSE, Host.get(Game.class, "bonus"));
    }

    @Test
    public void hotSeatRoundsScoreByTimeThenByPoints() {
        GameCanvas.gameMode = 1;
        GameCanvas.scoringMode = 0;
        Renderer.playerCount = 2;
        ScoreScreen.racedCount = 0;
        RaceTest.load(0, 0);
        assertEquals(2, GameController.playerCount);
        assertEquals(18, race());
        int first = Game.score();
        // With scoringMode 0, the clock starts at maxScore * 2000 and counts down, so the score is
        // the clock time used. For example, a maxScore of 3 with 2500 left gives 6000 - 2500 =
        // 3500.
        assertEquals(Game.maxScore * 2000 - Game.raceClock, first);
        // pushState stores the first player's score in savedStates[0] and passes the turn, so
        // currentPlayer becomes 2.
        GameController.pushState();
        assertEquals(first, ((int[]) Host.get(GameController.class, "savedStates"))[0]);
        assertEquals(2, GameController.currentPlayer);
        GameController.enterScreen(12, 54);
        assertEquals(Game.maxScore * 2000, Game.raceClock);
        assertEquals(18, race());
        // The second player drives the same level with the same key, and gets the same score as
        // the first.
        assertEquals(first, Game.score());
        // ranked by score: the coins are on the track and score 100 each
        GameCanvas.scoringMode = 1;
        RaceTest.load(0, 0);
        assertEquals(18, race());
        // Nine coins at 100 each give 900.
        assertEquals(900, Game.score());
        GameCanvas.gameMode = 0;
        GameCanvas.scoringMode = 0;
    }
}
