/*
 * A form drawn in a framed box: the menu forms, dialogs and panels. Its statics draw the framed
 * box and the filled box (behind labels and the selected row) that the screens use as well.
 */
import javax.microedition.lcdui.Graphics;

public class Box extends Form {
    public void paint(Graphics g) {
        draw(g, x, y, width, height);
        super.paint(g);
    }

    /** A dark box with a light frame. */
    public static void draw(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x3060A0);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** A plain filled box. */
    public static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3060A0);
        g.fillRect(x, y, w, h);
    }
}
