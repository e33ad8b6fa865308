/*
 * Build switches: alwaysRepaint asks for a repaint on every tick.
 */
public final class Config {
    public static boolean alwaysRepaint;
}
