/*
 * Per-level tables. cellTargets[level] (level 0..98 = 11 * world + step, 99 the extra level) is
 * the level's target time in whole seconds (Game.maxScore). The race result is the time left in
 * hundredths of a second, so a result of target * 100 (finished within the target) is worth four
 * stars (GameProgress.getCellValue) and fills the result bar (GameScreen).
 */
public final class Tables {
    public static final int[] cellTargets = new int[100];

    static {
        // later worlds and later steps ask for more
        for (int i = 0; i < 100; i++)
            cellTargets[i] = 20 + i / 11 * 2 + i % 11;
    }
}
