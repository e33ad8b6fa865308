/*
 * A text style: an lcdui Font with its colour and a second colour for a one-pixel shadow
 * (0xFFFFFFFF, that is -1, draws no shadow).
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Font2 {
    private final Font font;
    private final int colour;
    private final int shadowColour;

    public Font2(Font font, int colour, int shadowColour) {
        this.font = font;
        this.colour = colour;
        this.shadowColour = shadowColour;
    }

    /** A system font needs no glyphs loaded; kept for the callers that prepare a style first. */
    public final void prepare() {
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        if (shadowColour != -1) {
            g.setColor(shadowColour);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }
}
