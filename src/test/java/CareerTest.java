import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** A career race run through the menus, its results, and the progress saved. */
public class CareerTest {
    @Test
    public void finishedRaceOpensTheNextLevelAndSavesTheProgress() throws Exception {
        Host.start();
        assertTrue(Host.toWorldReel());
        assertTrue(Host.toRace());
        assertFalse(GameProgress.cellCleared[0][1]);
        // accelerate to the end, fire closing the prompts
        Host.race(-4, 3000);
        assertTrue(Host.reach(60, 200));
        assertTrue(GameProgress.cellCleared[0][1]);
        // the bonus labels of the tally are drawn below its box
        int[] tally = (int[]) Host.get(Host.get(Host.state().renderer, "results"), "layout");
        assertEquals(tally[1] + tally[3], tally[23]);
        // a finished race: its time played, no mistake
        GameProgress live = (GameProgress) Renderer.items[0];
        assertTrue(live.playTime > 0);
        assertEquals(0, live.mistakes);
        int time = GameProgress.cellTimes[0][0];
        assertTrue(time > 0);
        for (int i = 0; i < 100 && Host.state().currentIndex != 27; i++) {
            Host.key(-5);
            Host.ticks(20);
        }
        assertTrue(Host.reach(27, 100));

        // the record "p" holds the progress, and loads back as RollerScreen loads it
        byte[] record = Navigator.loadRecord("p");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        live.save(new DataOutputStream(out));
        assertArrayEquals(out.toByteArray(), record);
        live.reset();
        new GameProgress().load(new DataInputStream(new ByteArrayInputStream(record)));
        assertTrue(GameProgress.cellCleared[0][1]);
        assertEquals(time, GameProgress.cellTimes[0][0]);
        // the record "c": no longer the first run, the first level's prompt (3) seen
        byte[] c = Navigator.loadRecord("c");
        assertEquals(0, c[0]);
        assertEquals(1, c[2 + 3]);
    }
}
