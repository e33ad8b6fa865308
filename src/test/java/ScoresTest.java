/*
 * Checks three score views: the high-score table, the statistics screen and the hot-seat ranking.
 * The high-score test places a progress total among the fixed table entries. The statistics test
 * first drives a real race through Host and compares the live GameProgress with the copy saved in
 * record "p", then fills a progress by hand and checks each formatted line. The ranking test sorts
 * the static ScoreScreen arrays in both scoring modes and checks the labels, the count of leaders
 * and the layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hot-seat ranking, the statistics and the high-score table. */
public class ScoresTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Host is started once for the class, and every test sets the static fields it reads
        // before building a screen.
        Host.start();
        Host.ticks(10);
    }

    @Test
    public void highScoresPlaceThePlayersTotal() {
        GameProgress p = new GameProgress();
        p.reset();
        // The two cell times add up to 200000, which falls between 213000 and 164000 in the table,
        // so the player's row takes index 5, is shown as "6." and pushes the lower entries down
        // one place.
        GameProgress.cellTimes[0][0] = 150000;
        GameProgress.cellTimes[1][0] = 50000;
        Renderer.items[0] = p;
        Renderer.currentItem = 0;
        Form form = new Form();
        Renderer.showScores(form);
        assertArrayEquals(new String[] {"5.", "Lee", "213000"}, form.texts[4]);
        assertArrayEquals(new String[] {"6.", "You", "200000"}, form.texts[5]);
        assertArrayEquals(new String[] {"7.", "Chris", "164000"}, form.texts[6]);
        assertArrayEquals(new String[] {"10.", "Max", "32000"}, form.texts[9]);
        // The form's value is the zero-based index of the player's own row.
        assertEquals(5, form.getValue());
        assertEquals(5, form.softKeys[1]);
    }

    @Test
    public void statisticsTotalTheProgress() throws Exception {
        // a level-1 race left to run out of time: one mistake, its clock in the play time, kept in "p"
        assertTrue(Host.toWorldReel());
        assertTrue(Host.toRace());
        Host.race(0, 1000);
        assertTrue(Host.reach(61, 100));
        // its replay counts nothing
        Host.key(-2);
        Host.key(-5);
        assertTrue(Host.reach(64, 100));
        assertTrue(Host.reach(61, 1000));
        GameProgress live = (GameProgress) Host.get(Host.state().renderer, "progress");
        StatsScreen shown = new StatsScreen(Form.highlightFont, Form.plainFont, Form.boldFont, live);
        shown.setup(1);
        String[][] rows = (String[][]) Host.get(shown, "lines");
        // A race left to run out of time puts just under 20000 into the play time.
        assertTrue(live.playTime > 19900 && live.playTime <= 20000);
        assertEquals("Mistakes: 1", rows[4][0]);
        GameProgress kept = new GameProgress();
        // Reading record "p" back through GameProgress.load must give the same mistakes and play
        // time as the live object.
        kept.load(new DataInputStream(new ByteArrayInputStream(Navigator.loadRecord("p"))));
        assertEquals(1, kept.mistakes);
        assertEquals(live.playTime, kept.playTime);
        GameProgress p = new GameProgress();
        p.reset();
        // Times 1000 + 800 = 1800 show as "0:18:00", and totalTime 6543 shows as "1:05:43", so
        // these read as minutes, seconds and hundredths; playTime 3723000 ms is 3723 s, that is 1h
        // 2m 3s.
        GameProgress.cellTimes[0][0] = 1000;
        GameProgress.cellFlags[0] = 7;
        GameProgress.cellTimes[1][2] = 800;
        GameProgress.cellFlags[50] = 4;
        p.cellScores[0][0] = 50;
        p.cellScores[2][4] = 90;
        p.cellScores[3][1] = 90;
        p.mistakes = 3;
        p.totalTime = 6543;
        p.playTime = 3723000;
        StatsScreen stats = new StatsScreen(Form.highlightFont, Form.plainFont, Form.boldFont, p);
        // The setup steps run in order 0, 1 and 2 before the lines are read.
        stats.setup(0);
        stats.setup(1);
        stats.setup(2);
        String[][] lines = (String[][]) Host.get(stats, "lines");
        // The null entry marks a line that is not checked.
        String[] expected = {"Total score: 0:18:00", "Play time: 1h 2m 3s", "Stars: 7", null,
            "Mistakes: 3", "Perfect levels: 2", "Race time: 1:05:43", "Best level: Canyon Level 2"};
        Box box = (Box) Host.get(stats, "box");
        assertEquals("STATISTICS", box.title);
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != null) {
                assertEquals(expected[i], lines[i][0]);
                assertEquals(expected[i], box.texts[i][0]);
            }
        }
        // After reset no level has a score, so the best-level line keeps only blank padding.
        p.reset();
        stats.setup(1);
        assertEquals("Best level:    ", ((String[][]) Host.get(stats, "lines"))[7][0]);
    }

    @Test
    public void rankingOrdersTiesInBothModes() {
        GameCanvas.scoringMode = 0;
        // In time mode 2049 and 3041 are cut to 2040 and 3040, so players 2 and 4 tie for first;
        // the lower player number comes first, and two leaders select "A draw between".
        ScoreScreen.timeValues = new int[] {3050, 2040, 3041, 2049};
        ScoreScreen.scoreValues = new int[4];
        ScoreScreen.racedCount = 4;
        ScoreScreen s = rank();
        assertArrayEquals(new int[] {2040, 2040, 3040, 3050}, ScoreScreen.timeValues);
        assertArrayEquals(new String[] {"1. Player 2", "2. Player 4", "3. Player 3", "4. Player 1"},
            (String[]) Host.get(s, "rowLabels"));
        assertEquals(2, Host.get(s, "topCount"));
        assertEquals("A draw between", ((String[][]) Host.get(s, "labelTexts"))[0][0]);
        // the table is centred above the soft keys: the two rows below the box, not three
        int[] at = (int[]) Host.get(s, "layoutPositions");
        int below = s.height - Navigator.softKeyHeight() - (at[11] + 2 * Form.plainFont.getHeight());
        assertTrue(Math.abs(below - at[1]) <= 1);
        GameCanvas.scoringMode = 1;
        // Score mode sorts in descending order; the two 5s tie below a single leader, so topCount
        // is 1 and the label becomes "The winner is".
        ScoreScreen.scoreValues = new int[] {5, 9, 5, 1};
        s = rank();
        assertArrayEquals(new int[] {9, 5, 5, 1}, ScoreScreen.scoreValues);
        assertArrayEquals(new String[] {"1. Player 2", "2. Player 1", "3. Player 3", "4. Player 4"},
            (String[]) Host.get(s, "rowLabels"));
        assertEquals(1, Host.get(s, "topCount"));
        assertEquals("The winner is", ((String[][]) Host.get(s, "labelTexts"))[0][0]);
    }

    /**
     * Builds a fresh screen and runs setup steps 0 and 1, which sort the static ScoreScreen arrays
     * in place and fill the labels.
     */
    private static ScoreScreen rank() {
        ScoreScreen s = new ScoreScreen(Form.highlightFont, Form.plainFont, Form.boldFont);
        s.setup(0);
        s.setup(1);
        return s;
    }
}
