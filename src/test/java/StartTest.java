import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The host starts GameMidlet, the six start-up steps run, then the first menu shows. */
public class StartTest {
    @Test
    public void startReachesTheFirstMenu() throws Exception {
        Host.start();
        assertTrue(Host.reach(49, 200));
        assertEquals(6, Host.get(Host.game, "stepIndex"));
        assertTrue(Host.state().currentForm != null);
    }
}
