/*
 * A one-line text field: the text is centred when it fits, and otherwise runs through the field
 * as a ticker that wraps around, moved on by scroll().
 */
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    /** Milliseconds the ticker has run. */
    public static int tickerTime;

    public static void scroll(int dt) {
        tickerTime += dt;
    }

    /** Draws text in the field x, y, width, height with font. */
    public static void drawTicker(Graphics g, String text, Font2 font, int x, int y, int width, int height) {
        int textWidth = font.stringWidth(text);
        if (textWidth <= width) {
            font.drawString(g, text, x + (width - textWidth) / 2, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // 30 pixels a second; a gap of a quarter of the field separates the copies
        int span = textWidth + width / 4;
        int left = x - tickerTime * 30 / 1000 % span;
        font.drawString(g, text, left, y, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, text, left + span, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
