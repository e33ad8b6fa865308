/*
 * Per-level tables. cellTargets[level] (level 0..98 = 11 * world + step, 99 the extra level) is
 * the level's target time in whole seconds (Game.maxScore), as tools/make_tracks.py prints it for
 * its tracks. The race result is the time left in hundredths of a second, so a result of
 * target * 100 (finished within the target) is worth four stars (GameProgress.getCellValue) and
 * fills the result bar (GameScreen).
 */
public final class Tables {
    public static final int[] cellTargets = {
        10, 10, 12, 13, 15, 16, 17, 17, 19, 19, 20,
        14, 14, 16, 16, 18, 18, 19, 19, 20, 20, 22,
        17, 17, 19, 19, 20, 20, 21, 21, 23, 22, 25,
        21, 21, 23, 23, 25, 25, 26, 26, 29, 28, 31,
        24, 25, 26, 26, 28, 29, 31, 31, 33, 33, 35,
        26, 26, 28, 28, 31, 31, 33, 32, 34, 34, 36,
        32, 33, 35, 36, 39, 38, 40, 39, 42, 42, 45,
        35, 35, 37, 38, 41, 40, 41, 43, 44, 44, 47,
        39, 39, 41, 41, 42, 43, 46, 46, 49, 49, 49,
        43
    };
}
