/*
 * A UI form: a title, rows of cells (text in columns, icons, a target index), the selected row,
 * the two soft-key commands, and the result of the keys pressed on it, handed out once per tick by
 * handleKey(dt). Alignments are Graphics anchor bits (1 centre, 8 right, else left); the style's
 * anchor bits align the rows set by setCell. Box is the kind drawn in a frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Form {
    private static final int PAD = 4;

    /** Title, label and item fonts for every form; set once at start-up. */
    public static Font2 highlightFont;
    public static Font2 plainFont;
    public static Font2 boldFont;
    /** The left and right soft-key graphics. */
    static Button softLeft;
    static Button softRight;

    public int width;
    public int height;
    /** Left and right soft-key command ids, -1 for none. */
    public int[] softKeys = {-1, -1};
    /** While not 0, handleKey(dt) puts the selected row in view at once. */
    public int forceUpdate;

    protected int x;
    protected int y;
    protected Font2 titleFont;
    protected Font2 textFont;
    protected Font2 itemFont;
    protected String title;
    protected Image titleImage;
    protected int titleAlign;
    protected String[] titleLines = new String[0];
    protected int style;
    protected int rowCount;
    /** Per row: 0 an item that can be selected, 1 a label, 2 a choice, 3 a range. */
    protected int[] types;
    protected int[] targets;
    protected String[][] texts;
    protected int[][] widths;
    protected int[][] aligns;
    protected Image[][] icons;
    protected Button[] cellIcons;
    /** Choice and range rows: label, options, value (option index or number), bounds. */
    protected String[] labels;
    protected String[][] options;
    protected int[] values;
    protected int[] lows;
    protected int[] highs;
    protected String[][][] lines;
    protected int[] rowY;
    protected int[] rowHeight;
    protected int contentTop;
    protected int contentHeight;
    protected int totalHeight;
    protected int selected;
    protected int scroll;
    protected int scrollTarget;
    protected boolean reveal;
    protected int[] result;

    public static void setSoftKeys(Button left, Button right) {
        softLeft = left;
        softRight = right;
    }

    /** Makes an empty form of rows label rows filling the screen; id and cols are not needed, as each row has its own columns. */
    public void init(int id, int rows, int cols) {
        rowCount = rows;
        types = new int[rows];
        targets = new int[rows];
        texts = new String[rows][];
        widths = new int[rows][];
        aligns = new int[rows][];
        icons = new Image[rows][];
        cellIcons = new Button[rows];
        labels = new String[rows];
        options = new String[rows][];
        values = new int[rows];
        lows = new int[rows];
        highs = new int[rows];
        for (int i = 0; i < rows; i++) {
            types[i] = 1;
            targets[i] = -1;
        }
        width = Navigator.screenWidth();
        height = Navigator.screenHeight();
        selected = -1;
        scroll = scrollTarget = 0;
    }

    public void setTitle(String text, Image image, int align) {
        title = text;
        titleImage = image;
        titleAlign = align;
    }

    public void setFonts(Font2 titleFont, Font2 textFont, Font2 itemFont) {
        this.titleFont = titleFont;
        this.textFont = textFont;
        this.itemFont = itemFont;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /** Row row: type 0 item or 1 label, one text, its icons, and the index that firing the item goes to. */
    public void setCell(int row, int type, String text, Image[] icons, int target) {
        types[row] = type;
        texts[row] = new String[] {text};
        widths[row] = new int[] {100};
        aligns[row] = null;
        this.icons[row] = icons;
        targets[row] = target;
    }

    /** Row row shows a sprite. */
    public void setCellIcon(int row, int type, Button icon, int target) {
        types[row] = type;
        cellIcons[row] = icon;
        targets[row] = target;
    }

    /** Row row as columns: widths in percent of the form's inner width, anchor aligns, texts. */
    public void setRow(int row, int[] widths, int[] aligns, String[] texts) {
        this.widths[row] = widths;
        this.aligns[row] = aligns;
        this.texts[row] = texts;
    }

    /** A row showing "label: option"; left and right step through the options. */
    public void setChoice(int row, String label, String[] options, Image[] optionIcons, int target) {
        this.options[row] = options;
        icons[row] = optionIcons;
        setItem(row, 2, label, target);
    }

    /** A row showing "label: value"; left and right step the value within low..high. */
    public void setSpin(int row, String label, int low, int high, int target) {
        lows[row] = low;
        highs[row] = high;
        values[row] = low;
        setItem(row, 3, label, target);
    }

    private void setItem(int row, int type, String label, int target) {
        types[row] = type;
        labels[row] = label;
        targets[row] = target;
        showValue(row);
    }

    private void showValue(int row) {
        String value = types[row] == 2 ? options[row][values[row]] : String.valueOf(values[row]);
        texts[row] = new String[] {labels[row] == null || labels[row].length() == 0 ? value : labels[row] + ": " + value};
        widths[row] = new int[] {100};
    }

    /** A choice row's option index, or a range row's value. */
    public int getOption(int row) {
        return values[row];
    }

    public void setOption(int row, int value) {
        values[row] = value;
        showValue(row);
    }

    public void setSelection(int row) {
        setValue(row);
    }

    /** The value is the selected row (-1 none); a label row passes the selection on to the next item, if one follows. */
    public void setValue(int value) {
        int r = value;
        while (r >= 0 && r < rowCount && types[r] == 1) {
            r++;
        }
        selected = r < rowCount ? r : value;
        reveal = true;
    }

    public int getValue() {
        return selected;
    }

    /** Writes the soft keys into Navigator.softCommands, as the form is now the shown one. */
    public void activate() {
        Navigator.softCommands[0] = softKeys[0];
        Navigator.softCommands[1] = softKeys[1];
        result = null;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        layout(w, h);
    }

    /** The height the form needs at width w, at most h. */
    public int measureHeight(int w, int h) {
        layout(w, h);
        return Math.min(totalHeight, h);
    }

    public void layout() {
        layout(width, height);
    }

    /** Sizes the form and wraps its texts; the rows scroll in what the title and the soft-key bar leave. */
    public void layout(int w, int h) {
        width = w;
        height = h;
        if (titleFont == null) {
            setFonts(highlightFont, plainFont, boldFont);
        }
        int inner = w - 2 * PAD;
        titleLines = title == null ? new String[0] : wrapText(title, titleFont, inner);
        contentTop = PAD + titleLines.length * titleFont.getHeight();
        if (titleImage != null) {
            contentTop += titleImage.getHeight();
        }
        if (contentTop > PAD) {
            contentTop += PAD;
        }
        lines = new String[rowCount][][];
        rowY = new int[rowCount];
        rowHeight = new int[rowCount];
        int rowsHeight = 0;
        for (int i = 0; i < rowCount; i++) {
            rowY[i] = rowsHeight;
            int rh = 0;
            if (cellIcons[i] != null) {
                rh = cellIcons[i].getHeight();
            }
            int iconWidth = 0;
            Image icon = icon(i);
            if (icon != null) {
                iconWidth = icon.getWidth() + PAD;
                rh = Math.max(rh, icon.getHeight());
            }
            if (texts[i] != null) {
                Font2 font = types[i] == 1 ? textFont : itemFont;
                lines[i] = new String[texts[i].length][];
                for (int c = 0; c < texts[i].length; c++) {
                    lines[i][c] = texts[i][c] == null ? new String[0]
                            : wrapText(texts[i][c], font, widths[i][c] * (inner - iconWidth) / 100);
                    rh = Math.max(rh, lines[i][c].length * font.getHeight());
                }
            }
            if (rh > 0) {
                rh += 2;
            }
            rowHeight[i] = rh;
            rowsHeight += rh;
        }
        totalHeight = contentTop + rowsHeight + PAD;
        contentHeight = Math.min(h, Navigator.screenHeight() - Navigator.softKeyHeight() - y) - contentTop - PAD;
        scroll = Math.max(0, Math.min(scroll, rowsHeight - contentHeight));
        scrollBy(0);
    }

    /** Per tick: scrolls toward the selected row and returns {1, target} for a fired item, {0, command} for a soft-key command, or null. */
    public int[] handleKey(int dt) {
        if (reveal && rowY != null && selected >= 0 && selected < rowCount) {
            reveal = false;
            if (rowY[selected] < scrollTarget) {
                scrollTarget = rowY[selected];
            } else if (rowY[selected] + rowHeight[selected] > scrollTarget + contentHeight) {
                scrollTarget = rowY[selected] + rowHeight[selected] - contentHeight;
            }
            scrollBy(0);
        }
        if (forceUpdate != 0) {
            scroll = scrollTarget;
        } else if (scroll < scrollTarget) {
            scroll = Math.min(scrollTarget, scroll + dt / 4 + 1);
        } else if (scroll > scrollTarget) {
            scroll = Math.max(scrollTarget, scroll - dt / 4 - 1);
        }
        if (softLeft != null) {
            softLeft.update(dt);
            softRight.update(dt);
        }
        int[] r = result;
        result = null;
        return r;
    }

    /** Key events: type 0 press (up and down move the selection or scroll, fire fires the item), 3 a soft-key command. */
    public void handleKey(int key, int type) {
        if (type == 3) {
            // Command 0 is select: it fires the selected row, as the fire key does.
            if (key == 0 && (softKeys[0] == 0 || softKeys[1] == 0)) {
                fire(selected);
            } else if (key != -1 && (key == softKeys[0] || key == softKeys[1])) {
                result = new int[] {0, key};
            }
            return;
        }
        if (type != 0) {
            return;
        }
        int k = Navigator.mapKey(key);
        if (k == 50 || k == 56) {
            int step = k == 50 ? -1 : 1;
            int r = selected + step;
            while (r >= 0 && r < rowCount && types[r] == 1) {
                r += step;
            }
            if (r >= 0 && r < rowCount) {
                setValue(r);
            } else {
                scrollBy(step * textFont.getHeight());
            }
        } else if (k == 53) {
            fire(selected);
        } else if ((k == 52 || k == 54) && selected >= 0 && selected < rowCount && (types[selected] == 2 || types[selected] == 3)) {
            int v = values[selected] + (k == 52 ? -1 : 1);
            if (types[selected] == 2) {
                v = (v + options[selected].length) % options[selected].length;
            } else {
                v = Math.max(lows[selected], Math.min(v, highs[selected]));
            }
            setOption(selected, v);
            layout();
        }
    }

    /** A tap on a soft key gives its command; a tap on an item selects and fires it. */
    public void handlePointer(int px, int py) {
        if (py >= Navigator.screenHeight() - Navigator.softKeyHeight()) {
            int side = px < Navigator.screenWidth() / 2 ? 0 : 1;
            handleKey(softKeys[side], 3);
            return;
        }
        int ry = py - y - contentTop + scroll;
        for (int i = 0; i < rowCount; i++) {
            if (types[i] != 1 && ry >= rowY[i] && ry < rowY[i] + rowHeight[i]) {
                setValue(i);
                fire(i);
            }
        }
    }

    protected void fire(int row) {
        if (row < 0 || row >= rowCount || types[row] == 1) {
            return;
        }
        if (targets[row] >= 0) {
            result = new int[] {1, targets[row]};
        }
    }

    /** A row's first icon; a choice row's is its option's. */
    private Image icon(int row) {
        int k = types[row] == 2 ? values[row] : 0;
        return icons[row] == null || k >= icons[row].length ? null : icons[row][k];
    }

    protected void scrollBy(int d) {
        int max = totalHeight - contentTop - PAD - contentHeight;
        scrollTarget = Math.max(0, Math.min(scrollTarget + d, max));
    }

    public void paint(Graphics g) {
        int inner = width - 2 * PAD;
        int ty = y + PAD;
        if (titleImage != null) {
            g.drawImage(titleImage, x + width / 2, ty, Graphics.TOP | Graphics.HCENTER);
            ty += titleImage.getHeight();
        }
        for (int i = 0; i < titleLines.length; i++) {
            drawAligned(g, titleFont, titleLines[i], x + PAD, ty, inner, titleAlign);
            ty += titleFont.getHeight();
        }
        g.setClip(x, y + contentTop, width, contentHeight);
        for (int i = 0; i < rowCount; i++) {
            int ry = y + contentTop + rowY[i] - scroll;
            if (rowHeight[i] == 0 || ry + rowHeight[i] < y + contentTop || ry > y + contentTop + contentHeight) {
                continue;
            }
            if (i == selected) {
                Box.fillBox(g, x + 2, ry, width - 4, rowHeight[i]);
            }
            ry++;
            int cx = x + PAD;
            int cw = inner;
            Image icon = icon(i);
            if (icon != null) {
                g.drawImage(icon, cx, ry, Graphics.TOP | Graphics.LEFT);
                cx += icon.getWidth() + PAD;
                cw -= icon.getWidth() + PAD;
            }
            if (cellIcons[i] != null) {
                Button b = cellIcons[i];
                b.draw(g, x + (width - b.getWidth()) / 2 + b.getMarginX(), ry + b.getMarginY());
            }
            if (lines[i] != null) {
                Font2 font = types[i] == 1 ? textFont : itemFont;
                for (int c = 0; c < lines[i].length; c++) {
                    int w = widths[i][c] * cw / 100;
                    int align = aligns[i] == null ? style : aligns[i][c];
                    for (int l = 0; l < lines[i][c].length; l++) {
                        drawAligned(g, font, lines[i][c][l], cx, ry + l * font.getHeight(), w, align);
                    }
                    cx += w;
                }
            }
        }
        g.setClip(0, 0, Navigator.screenWidth(), Navigator.screenHeight());
        paintSoftKeys(g);
    }

    /** The soft-key bar at the bottom of the screen: each set command's graphic and label. */
    protected void paintSoftKeys(Graphics g) {
        int sw = Navigator.screenWidth();
        int sh = Navigator.screenHeight();
        if (softKeys[0] != -1) {
            int w = 2;
            if (softLeft != null) {
                softLeft.draw(g, 0, sh);
                w += softLeft.getWidth();
            }
            textFont.drawString(g, Navigator.commandText(softKeys[0]), w, sh - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softKeys[1] != -1) {
            int w = 2;
            if (softRight != null) {
                softRight.draw(g, sw, sh);
                w += softRight.getWidth();
            }
            textFont.drawString(g, Navigator.commandText(softKeys[1]), sw - w, sh - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void drawAligned(Graphics g, Font2 font, String s, int x, int y, int w, int align) {
        if ((align & Graphics.HCENTER) != 0) {
            font.drawString(g, s, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else if ((align & Graphics.RIGHT) != 0) {
            font.drawString(g, s, x + w, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            font.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Splits text into lines no wider than width, at spaces and at the two characters backslash n. */
    public static String[] wrapText(String text, Font2 font, int width) {
        if (font == null) {
            font = plainFont;
        }
        Vector out = new Vector();
        int start = 0;
        while (text.length() > 0) {
            int end = text.indexOf("\\n", start);
            String para = text.substring(start, end < 0 ? text.length() : end);
            int ls = 0;
            int last = -1;
            for (int i = 0; i <= para.length(); i++) {
                if (i == para.length() || para.charAt(i) == ' ') {
                    if (last > ls && font.stringWidth(para.substring(ls, i)) > width) {
                        out.addElement(para.substring(ls, last));
                        ls = last + 1;
                    }
                    last = i;
                }
            }
            out.addElement(para.substring(ls));
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /** Fills the area with bands of band pixels, shading from colour top to colour bottom. */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int band) {
        for (int i = 0; i < h; i += band) {
            int c = 0;
            for (int s = 0; s <= 16; s += 8) {
                int a = top >> s & 0xFF;
                c |= a + ((bottom >> s & 0xFF) - a) * i / h << s;
            }
            g.setColor(c);
            g.fillRect(x, y + i, w, Math.min(band, h - i));
        }
    }
}
