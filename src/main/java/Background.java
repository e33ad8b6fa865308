/*
 * A menu screen's backdrop and header: a gradient over the screen, and a header strip of height
 * headerHeight with the screen's title (titles[0]) that is drawn over the screen's content.
 */
import javax.microedition.lcdui.Graphics;

public final class Background {
    /** Top and bottom colours of the backdrop for styles 0, 1 and 2. */
    private static final int[][] COLOURS = {{1141255, 6988587}, {7371342, 9662812}, {2250510, 11205689}};

    public String[] titles = {""};
    /** Height of the header strip. */
    public int headerHeight;
    private int style;
    private int width;
    private int height;

    public Background() {
        headerHeight = Navigator.font != null ? Navigator.font.getHeight() + 4 : 20;
        resize(Navigator.screenWidth(), Navigator.screenHeight());
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Draws the whole backdrop, then the header strip with the title centred. */
    public final void paint(Graphics g) {
        Form.drawGradient(g, 0, 0, width, height, COLOURS[style][0], COLOURS[style][1], 3);
        paint(g, 0, 0, width, headerHeight);
        paintTitle(g, (width - Navigator.font.stringWidth(titles[0])) / 2, 0, headerHeight);
    }

    /** Draws the header strip. */
    public final void paint(Graphics g, int x, int y, int width, int height) {
        Form.drawGradient(g, x, y, width, height, COLOURS[style][1], COLOURS[style][0], 3);
    }

    /** Draws the title at x, centred in a strip of this height. */
    public final void paintTitle(Graphics g, int x, int y, int height) {
        Navigator.font.drawString(g, titles[0], x, y + (height - Navigator.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
