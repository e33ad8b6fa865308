/*
 * State of the overlay that can stand over the menus: its mode and its selected item (-1 when
 * none is selected, and then the menus take input).
 */
public final class Overlay {
    public static int mode;
    public static int selected = -1;
}
