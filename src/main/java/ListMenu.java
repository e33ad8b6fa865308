/*
 * Shows one entry screen: a title bar, a wrapped text box and, when it fits, a row with the
 * entry's icon centred at layout[4] and an animated highlight that jumps between points taken from
 * the icon's frame data. setup(3) loads the sprites and rowHeight, and setup(4) builds the title
 * bar and layout; showEntry reads both, so both must run first. update animates the highlight and
 * returns 51 once the base screen reaches state 5, and keys go to the base screen and then to the
 * text box.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends BaseScreen {
    /**
     * Image key per entry 0..20, loaded only for entries whose achievement flag is set.
     */
    private static final int[] iconKeys = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    private static final int[] hintKeys = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
    private static final int[] titleKeys = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
    /**
     * Height of the tallest of the 21 entry icons; showEntry sets it to 0 when the row is dropped,
     * and it stays 0 until setup(3) runs again.
     */
    private int rowHeight;
    private int scrollOffset;
    /**
     * Highlight positions from the selected icon's frame data, indexed by each item's order value.
     */
    private int[] itemX;
    private int[] itemY;
    private int itemCount;
    private int selected;
    private int highlightIndex;
    /**
     * Milliseconds left before the next highlight jump; counted only after the highlight animation
     * finishes.
     */
    private int blinkTimer;
    /**
     * True while the icon row is shown above the text.
     */
    private boolean showingPopup;
    /**
     * Slots 0 to 20 are entry icons, 23 is the highlight animation and 24 is drawn behind an
     * achieved icon.
     */
    private Button[] sprites;
    /**
     * Text x, text y, text width, text height, icon centre x, and icon row top.
     */
    private int[] layout;
    /** The title bar (the entry's title over the screen) and the entry's text. */
    private Box titleBar;
    private Form textBox;
    /** Top and height of the area below the title bar. */
    private int contentTop;
    private int contentHeight;
    /** Set when the entry is laid out; nothing reads it. */
    private boolean ready;

    private void close() {
        reset();
    }

    /** Builds the title bar and the text box, and measures the area below a title line. */
    private void initLayout() {
        titleBar = new Box();
        titleBar.init(1, 0, 0);
        titleBar.setTitle(" ", null, 3);
        titleBar.layout(this.width, this.height);
        this.contentTop = titleBar.contentTop;
        // Space between the title bar and the soft key bar.
        this.contentHeight = this.height - this.contentTop - Navigator.softKeyHeight();
        textBox = new Form();
    }

    /** Puts the text in the text box, sized to it and at most maxHeight high. */
    private void setText(String text, int maxHeight) {
        textBox.init(1, 1, 0);
        textBox.setCell(0, 1, text, null, -1);
        textBox.setStyle(1);
        textBox.setBounds(this.layout[0], 0, this.layout[2], textBox.measureHeight(this.layout[2], maxHeight));
    }

    /** Sizes the text box for the whole area, without the icon row. */
    private void compact() {
        textBox.setBounds(this.layout[0], 0, this.layout[2], textBox.measureHeight(this.layout[2], this.contentHeight));
    }

    /** Fits the text box to the layout's width and height. */
    private void applyLayout() {
        textBox.layout(this.layout[2], this.layout[3]);
    }

    /** Places the text box. */
    private void placeText(String text, int x, int y, int w, int h) {
        textBox.setBounds(x, y, w, h);
    }

    /**
     * Case 3 loads the icons and measures rowHeight; case 4 builds the title bar and the
     * horizontal layout.
     */
    public final void setup(int id) {
        switch (id) {
            case 3: {
                this.sprites = new Button[25];
                int size = 21;
                this.sprites[size++] = new Button(Assets.load(65552, true), true);
                this.sprites[size++] = new Button(Assets.load(65555, true), true);
                this.rowHeight = 0;
                for (int i = 0; i < 21; i++) {
                    if (GameProgress.achievementFlags[i]) {
                        this.sprites[i] = new Button(Assets.load(iconKeys[i], true), false);
                    } else {
                        this.sprites[i] = new Button(Assets.load(-1, true), false);
                    }
                    if (this.rowHeight < this.sprites[i].getHeight()) {
                        this.rowHeight = this.sprites[i].getHeight();
                    }
                }
                this.sprites[size++] = new Button(Assets.load(-1, true), false);
                this.sprites[size] = new Button(Assets.load(-1, true), true);
                break;
            }
            case 4: {
                this.layout = new int[6];
                initLayout();
                // Margins of two gaps on each side, e.g. width 240 and gap 4 give x 8 and width
                // 224.
                this.layout[0] = this.gap << 1;
                this.layout[2] = this.width - (this.gap << 2);
                this.layout[4] = this.width / 2;
                break;
            }
        }
    }

    protected final void updateSoftKeys() {
        Navigator.addCommand(5, 0);
    }

    /**
     * Caps the text at the space left below the icon row, then centres it in that space. E.g.
     * contentTop 20, padding 2, contentHeight 260, rowHeight 40 and a 100 px text give row top 22
     * and text y 122.
     */
    public final void showEntry(int type) {
        String str = Navigator.getText(titleKeys[type]);
        Form.wrapText(str, null, this.layout[2]);
        this.scrollOffset = 0;
        this.setText(str, this.contentHeight - this.rowHeight);
        this.layout[5] = this.contentTop + this.padding;
        this.layout[3] = this.textBox.height;
        this.layout[1] = this.layout[5] + this.rowHeight + (this.contentHeight - this.rowHeight - this.layout[3]) / 2;
        // Drop the icon row when the text does not fit below it
        if ((this.showingPopup = true) && this.layout[3] + this.layout[1] > this.contentTop + this.contentHeight) {
            this.showingPopup = false;
            this.compact();
            this.rowHeight = 0;
            this.layout[5] = this.contentTop + this.padding;
            this.layout[3] = this.textBox.height;
            this.layout[1] = this.layout[5] + this.rowHeight + (this.contentHeight - this.rowHeight - this.layout[3]) / 2;
        }
        this.applyLayout();
        this.placeText(str, this.layout[0], this.layout[1], this.layout[2], this.layout[3]);
        // Frame data holds an item count, then five shorts per item: order, x and y offsets from
        // the icon centre, and two values skipped here.
        short[] menuData = this.sprites[type].getFrames();
        int index = this.sprites[type].getFrameIndex();
        this.itemCount = menuData[index++];
        this.itemX = null;
        this.itemY = null;
        this.itemX = new int[this.itemCount];
        this.itemY = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; i++) {
            int order = menuData[index++];
            this.itemX[order] = menuData[index++] + this.layout[4];
            this.itemY[order] = menuData[index++] + this.layout[5] + this.rowHeight / 2;
            index += 2;
        }
        this.selected = type;
        // The highlight runs only for achieved entries while the row is visible.
        if (this.showingPopup && GameProgress.achievementFlags[this.selected]) {
            this.pickHighlight();
        }
        this.titleBar.setTitle(Navigator.getText(hintKeys[type]), null, 3);
        this.titleBar.layout(this.width, this.height);
        this.ready = true;
    }

    private void pickHighlight() {
        // Chooses a random item and restarts the highlight animation with a 2000 ms pause to
        // follow.
        this.highlightIndex = Math.abs(MathUtil.random()) % this.itemCount;
        this.sprites[23].setAnimation(0, 1, true);
        this.blinkTimer = 2000;
    }

    public final int update(int deltaTime) {
        super.update(deltaTime);
        if (this.showingPopup && GameProgress.achievementFlags[this.selected]) {
            this.sprites[23].update(deltaTime);
            this.sprites[24].update(deltaTime);
            // Short-circuit order means blinkTimer counts down only after the animation finishes,
            // so the next jump comes 2000 ms after it ends.
            if (this.sprites[23].isFinished() && (this.blinkTimer -= deltaTime) <= 0) {
                this.pickHighlight();
            }
        }
        if (this.state == 5) {
            // State 5 leaves the screen: the base is reset and 51 is returned.
            this.close();
            return 51;
        }
        this.textBox.handleKey(deltaTime);
        return 0;
    }

    public final void paint(Graphics g) {
        this.titleBar.paint(g);
        this.textBox.paint(g);
        if (this.showingPopup) {
            // Backing band six paddings high, centred on the icon row and reaching 10 px past both
            // screen edges.
            Box.fillBox(g, -10, this.layout[5] + this.rowHeight / 2 - this.padding * 3, this.width + 20, this.padding * 6);
            if (GameProgress.achievementFlags[this.selected]) {
                this.sprites[24].draw(g, this.layout[4], this.layout[5] + this.rowHeight / 2);
            }
            this.sprites[this.selected].draw(g, this.layout[4], this.layout[5] + this.rowHeight / 2);
            // The highlight is drawn last, over the icon, and only while its animation runs.
            if (!this.sprites[23].isFinished() && GameProgress.achievementFlags[this.selected]) {
                this.sprites[23].draw(g, this.itemX[this.highlightIndex], this.itemY[this.highlightIndex]);
            }
        }
    }

    public final void onKey(int keyCode, int eventType) {
        // The base screen sees the key first, then the text box, which may scroll.
        super.onKey(keyCode, eventType);
        this.textBox.handleKey(keyCode, eventType);
    }
}
