/*
 * Challenge mode levels: picks the level (0..98, 11 * world + step) of the next challenge race.
 */
public final class LevelTable {
    /**
     * A random level among the first code levels; levels open in index order, so code (the
     * count of opened levels, GameProgress.openedCount) covers exactly the opened ones.
     */
    public static int levelFor(int code) {
        return MathUtil.randomInt(Math.min(code, 99));
    }
}
