/*
 * Challenge mode (game mode 2) counter: the races that remain.
 */
public final class Score {
    public static int remaining;
}
