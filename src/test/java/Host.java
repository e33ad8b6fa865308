import java.lang.reflect.Field;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless host (one game per test JVM), stops
 * its tick loop and then drives the one DCRoller tick by tick, as the loop would.
 */
final class Host {
    static DCRoller game;

    static synchronized DCRoller start(String... extra) throws Exception {
        if (game == null) {
            String[] args = new String[5 + extra.length];
            String[] base = {"--rms", "memory", "--appclassloader", "system", "GameMidlet"};
            System.arraycopy(base, 0, args, 0, 5);
            System.arraycopy(extra, 0, args, 5, extra.length);
            org.microemu.app.Headless.main(args);
            for (int i = 0; i < 200 && !(Navigator.canvas instanceof DCRoller); i++) {
                Thread.sleep(20);
            }
            game = (DCRoller) Navigator.canvas;
            game.stop();
            Thread.sleep(200);
        }
        return game;
    }

    /** Runs n ticks of 40 ms. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.advance(40);
        }
    }

    /** Runs ticks until the shown index is the one asked for and no cycle is running. */
    static boolean reach(int index, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            game.advance(40);
            RollerState s = state();
            if (s != null && s.currentIndex == index && s.requestedIndex == -1 && !s.active) {
                return true;
            }
        }
        return false;
    }

    /** From the first menu: Play, then Start with the mode shown, up to the world reel. */
    static boolean toWorldReel() {
        if (!reach(49, 300)) {
            return false;
        }
        key(-5);
        if (!reach(0, 100)) {
            return false;
        }
        key(-2);
        key(-5);
        boolean ok = reach(63, 200);
        ticks(5);
        return ok;
    }

    /** From the world reel: the first world, its first level, the stage's notices, up to the race. */
    static boolean toRace() {
        key(-5);
        if (!reach(65, 200)) {
            return false;
        }
        ticks(5);
        key(-5);
        if (!reach(66, 400)) {
            return false;
        }
        for (int i = 0; i < 6 && state().currentIndex == 66; i++) {
            key(-5);
            ticks(5);
        }
        return reach(54, 400);
    }

    /** Runs the race (index 54) for up to n ticks with a key held (0 for none), fire closing the prompts. */
    static void race(int held, int maxTicks) {
        if (held != 0) {
            game.handleKey(held, 0);
        }
        for (int i = 0; i < maxTicks && state().currentIndex == 54; i++) {
            if (GameController.dialogOpen) {
                key(-5);
                if (held != 0) {
                    game.handleKey(held, 0);
                }
            }
            ticks(1);
        }
        if (held != 0) {
            game.handleKey(held, 1);
        }
    }

    /** A key pressed and released, with ticks between. */
    static void key(int code) {
        game.handleKey(code, 0);
        ticks(2);
        game.handleKey(code, 1);
        ticks(2);
    }

    /** A soft-key command. */
    static void command(int command) {
        game.handleKey(command, 3);
        ticks(3);
    }

    static RollerState state() {
        return (RollerState) get(game, "rollerState");
    }

    static Object get(Object o, String name) {
        try {
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = null;
            for (; f == null && c != null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
