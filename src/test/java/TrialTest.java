/*
 * Writes a temporary descriptor with trial properties and starts Host with it. Methods run in name
 * order, so t3 carries on from the screen that t1 left. Record "pc" counts launches: t1 sees the
 * first launch, and t2 saves 2 so that a new Session counts past the limit of 2. t3 races until
 * the session counter passes 1000 and checks that the expired form takes over, offering the same
 * soft commands as t2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** With a descriptor's trial properties the launches and the race time are counted and the trial dialogs show. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    @BeforeClass
    public static void boot() throws Exception {
        File jad = File.createTempFile("trial", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // The limit of 2 launches and the timeout of 1 are the values that t2 and t3 cross.
        w.write("Trial-Url: http://localhost/buy\nTrial-Limit: 2\nTrial-Timeout: 1\n");
        w.close();
        Host.start("--propertiesjad", jad.getPath());
        // Waits for screen 70, the trial form shown at start-up.
        assertTrue(Host.reach(70, 300));
    }

    static Session session() {
        return (Session) Host.get(Host.state().renderer, "session");
    }

    @Test
    public void t1LaunchIsCountedTheTrialFormShowsAtStartAndWhenAGameBegins() {
        // The first launch is already saved in record "pc" as 1.
        assertEquals(1, Navigator.loadRecord("pc")[0]);
        Host.ticks(5);
        assertEquals(70, Host.state().currentIndex);
        assertEquals(0, session().stage);
        assertArrayEquals(new int[] {1, -1}, Navigator.softCommands);
        Host.command(1);
        assertTrue(Host.reach(49, 100));
        // Play, Start: the trial form again, its back command goes on to the game
        Host.key(-5);
        assertTrue(Host.reach(0, 100));
        Host.key(-2);
        Host.key(-5);
        assertTrue(Host.reach(71, 100));
        Host.ticks(5);
        assertEquals(71, Host.state().currentIndex);
        assertArrayEquals(new int[] {24, 5}, Navigator.softCommands);
        Host.command(5);
        assertTrue(Host.reach(63, 200));
    }

    @Test
    public void t2PastTheLimitOnlyTheLinkAndExitAreOffered() {
        // With 2 saved, the new Session counts a third launch, past the limit, so it starts at
        // stage 1; one update then sets soft keys {24, 6}.
        Navigator.saveRecord("pc", new byte[] {2}, 1);
        Session expired = new Session();
        assertEquals(3, Navigator.loadRecord("pc")[0]);
        assertEquals(1, expired.stage);
        expired.update(40);
        assertArrayEquals(new int[] {24, 6}, expired.form.softKeys);
    }

    @Test
    public void t3PastTheTrialTimeTheRaceStopsInTheExpiredForm() {
        // from t1's world reel
        Host.ticks(5);
        assertTrue(Host.toRace());
        // a second of racing, fire closing the prompts
        Host.race(0, 200);
        // After the race the session counter is past 1000, so the session moves to stage 1 and the
        // controller switches to screen 70 with the expired commands {24, 6}.
        assertTrue(session().counter > 1000);
        assertTrue(Host.reach(70, 50));
        Host.ticks(5);
        assertEquals(1, session().stage);
        assertEquals(70, GameController.screenState);
        assertArrayEquals(new int[] {24, 6}, Navigator.softCommands);
    }
}
