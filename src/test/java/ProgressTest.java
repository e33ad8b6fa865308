/*
 * ProgressTest drives GameProgress directly, with no menus: advance() through a world and across
 * into the next one, and a save/load round trip. Much of the state is static and shared by every
 * instance, so each test calls reset() first. In the round trip, reset() also runs between save
 * and load, which means the static values checked afterwards can only have come back from the
 * stream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The next level and world open after a race; the progress survives save and load. */
public class ProgressTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    @Test
    public void advanceOpensNextLevelThenNextWorld() {
        GameProgress p = new GameProgress();
        p.reset();
        // After reset, advancing from world 0, step 0 marks the next cell, [0][1], as cleared and
        // moves currentStep to 1, but it does not open a world.
        p.advance();
        assertTrue(GameProgress.cellCleared[0][1]);
        assertEquals(1, GameProgress.currentStep);
        assertFalse(p.worldOpened);
        // A replay of an earlier level opens nothing.
        GameProgress.currentStep = 0;
        // Clearing only happens when the current step is the furthest reached; replaying step 0
        // leaves [0][2] unset.
        p.advance();
        assertFalse(GameProgress.cellCleared[0][2]);
        GameProgress.currentStep = 1;
        // Starting from step 1, nine advances clear [0][2] through [0][10]; step 10 is the last of
        // the 11 steps in a world.
        for (int i = 2; i <= 10; i++) {
            p.advance();
        }
        assertTrue(GameProgress.cellCleared[0][10]);
        assertFalse(GameProgress.levelUnlocked[1]);
        // Advancing from step 10 unlocks world 1, clears its cell [1][0], moves to level 1, step
        // 0, and sets worldOpened.
        p.advance();
        assertTrue(GameProgress.levelUnlocked[1]);
        assertTrue(GameProgress.cellCleared[1][0]);
        assertEquals(1, GameProgress.currentLevel);
        assertEquals(0, GameProgress.currentStep);
        assertTrue(p.worldOpened);
    }

    @Test
    public void saveThenLoadGivesEqualValues() throws Exception {
        GameProgress p = new GameProgress();
        p.reset();
        // Fields of both kinds, static and instance, get values that differ from their reset
        // defaults, so a field dropped by save or load changes the bytes or fails an assertion.
        GameProgress.levelUnlocked[3] = true;
        GameProgress.cellCleared[3][4] = true;
        GameProgress.cellTimes[3][4] = 1234;
        p.cellScores[3][4] = 567;
        // Index 37 is 11 * 3 + 4, the flat position of cell [3][4], which matches the cell set
        // just above.
        GameProgress.cellFlags[37] = 5;
        p.cellFlagged[3][4] = true;
        GameProgress.achievementFlags[20] = true;
        GameProgress.currentLevel = 3;
        GameProgress.currentStep = 4;
        GameProgress.maxLevel = 3;
        GameProgress.maxStep = 5;
        p.active = false;
        p.openedCount = 11;
        p.mistakes = 2;
        p.totalTime = 3;
        p.playTime = 4;
        p.unlockedTrains = 2;
        p.lives = 6;
        p.points = 7;
        p.streak = 8;
        p.wins = 9;
        p.losses = 10;
        p.lockedTrainNoticePending = false;
        p.trainHelpPending = false;
        p.lastLevelAnnounced = true;
        p.hotSeatAnnounced = true;
        p.challengeAnnounced = true;
        set(p, "bonus", new Integer(12));
        set(p, "muted", Boolean.TRUE);
        byte[] saved = bytes(p);
        // Resetting here wipes the static values, so the assertions after load prove that they
        // were read back from the bytes.
        p.reset();
        GameProgress q = new GameProgress();
        q.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertEquals(1234, GameProgress.cellTimes[3][4]);
        assertEquals(567, q.cellScores[3][4]);
        assertEquals(5, GameProgress.maxStep);
        // Saving the loaded instance must reproduce the same bytes, which covers every field that
        // save writes, not just the three asserted.
        assertArrayEquals(saved, bytes(q));
    }

    private static byte[] bytes(GameProgress p) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.save(new DataOutputStream(out));
        return out.toByteArray();
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // Unlike Host.get, this looks only at the class's own declared fields and does not search
        // superclasses, which is enough for bonus and muted on GameProgress.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
