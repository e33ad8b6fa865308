/*
 * Challenge mode (game mode 2) counter: the races that remain.
 */
public final class Challenge {
    public static int remaining;
}
