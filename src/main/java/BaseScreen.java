/*
 * The base of the menu screens (ReelScreen, LevelMapScreen, StageScreen, GameScreen, ScoreScreen,
 * StatsScreen, ListMenu): the screen size and the content area below the header, this tick's input,
 * the open dialog (overlay) with the show* methods that open it, the backdrop, and the drawing of
 * numbers and times.
 *
 * How RollerScreen drives a screen: build it once; each time it is shown run setup(phase) for its
 * phases in rising order (one per loading step), then onShow(); per tick update(dt), whose result
 * is 0 or the screen's result; paint(g) on paint; every key event onKey(code, type) (0 press,
 * 1 release, 3 soft-key command); a tap handlePointer(x, y). The soft-key commands are set with
 * Navigator.clearCommands/addCommand by the screen's updateSoftKeys.
 *  ReelScreen (no args): phases 0-2, then resetSelection(). -258: world GameProgress.currentLevel
 *    chosen (unlocked); -259: back.
 *  LevelMapScreen (no args): phases 0-2, with GameProgress.currentLevel the world. -256: level
 *    GameProgress.currentStep chosen (opened); -257: back (exitRequested set in game mode 1).
 *  StageScreen(titleFont, smallFont, valueFont, progress): phases 1-3, with the level's track loaded
 *    and GameController.planIndex set. 12: start (GameController.train = the chosen train); 13: back; else
 *    GameController.update's result.
 *  GameScreen(font, boldFont, titleFont, progress): reset() when a race starts; after the race
 *    phases 0-2. -3 (first tick): the notices are collected and the progress changed: save it and
 *    stay; 27: done.
 *  ScoreScreen(titleFont, rowFont, hintFont), ScoreScreen.timeValues/scoreValues set first: phases
 *    0-1. 28: command 13; 47 (time ranking) / 48 (score ranking): OK.
 *  StatsScreen(fontA, fontB, fontC, progress): phases 0-2. 49: back.
 *  ListMenu (no args): phases 3-4, then showEntry(achievement 0..20). 51: back.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    public int width;
    public int height;
    /** Top and height of the content area between the header strip and the soft keys. */
    protected int top;
    protected int areaHeight;
    /** The layouts' spacing between items, and inside boxes. */
    protected int gap = 3;
    protected int padding = 4;
    /** This tick's soft-key command, -1 for none. */
    public int keyCode = -1;
    /** The game keys pressed since the last tick: 1 left, 2 right, 4 up, 8 down, 16 fire. */
    public int keyState;
    private int nextKeyCode = -1;
    private int nextKeyState;
    /** 5 once the back command (5) came; 0 after onShow or reset. */
    protected int state;
    /** The open dialog, drawn over the screen and fed the key events; null when none. */
    public Box overlay;
    protected Background background = new Background();
    /** Text id of the screen's title in the header; -2 for none. */
    protected int titleTextId = -2;
    /** Set when the screen wants a full repaint. */
    public boolean needsRepaint;

    public BaseScreen() {
        width = Navigator.screenWidth();
        height = Navigator.screenHeight();
        refreshLayout();
    }

    /** One phase of the set-up; the screens run theirs in rising order. */
    public void setup(int phase) {
    }

    /** Per tick, before the screen's own update: takes the input of the keys pressed since the last tick. */
    public int update(int dt) {
        keyCode = nextKeyCode;
        keyState = nextKeyState;
        nextKeyCode = -1;
        nextKeyState = 0;
        if (keyCode == 5) {
            state = 5;
        }
        return 0;
    }

    public abstract void paint(Graphics g);

    /** A key event: a press records its game key, a soft-key command (type 3) is this tick's keyCode. */
    public void onKey(int keyCode, int type) {
        if (type == 3) {
            nextKeyCode = keyCode;
        } else if (type == 0) {
            switch (Navigator.mapKey(keyCode)) {
                case 52:
                    nextKeyState |= 1;
                    break;
                case 54:
                    nextKeyState |= 2;
                    break;
                case 50:
                    nextKeyState |= 4;
                    break;
                case 56:
                    nextKeyState |= 8;
                    break;
                case 53:
                    nextKeyState |= 16;
                    break;
            }
        }
        if (overlay != null) {
            overlay.handleKey(keyCode, type);
        }
    }

    /** A tap counts as the fire key. */
    public void handlePointer(int x, int y) {
        nextKeyState |= 16;
    }

    /** Sets the screen's soft-key commands; the screens override it. */
    protected void updateSoftKeys() {
    }

    /** The screen is shown: no dialog, no input, its title and soft keys. */
    protected void onShow() {
        state = 0;
        overlay = null;
        nextKeyCode = -1;
        nextKeyState = 0;
        clearInput();
        refreshLayout();
        Navigator.clearCommands();
        updateSoftKeys();
    }

    /** Back to the start: no dialog, no input, no command. */
    public void reset() {
        state = 0;
        overlay = null;
        clearInput();
    }

    /** Forgets this tick's input. */
    protected void clearInput() {
        keyCode = -1;
        keyState = 0;
    }

    /** Ends what this tick's input started: closes the dialog, forgets the input, sets the soft keys again. */
    protected void finish() {
        overlay = null;
        clearInput();
        Navigator.clearCommands();
        updateSoftKeys();
        needsRepaint = true;
    }

    /** Lays out the header with the title, and the content area below it. */
    protected void refreshLayout() {
        background.titles[0] = Navigator.getText(titleTextId);
        background.resize(width, height);
        top = background.headerHeight;
        areaHeight = height - top - Navigator.softKeyHeight();
        needsRepaint = true;
    }

    public void showMessage(String text) {
        open(null, new String[] {text});
    }

    /** A message of several lines. */
    public void showMessage(String[] lines) {
        open(null, lines);
    }

    /** A message under a title. */
    public void showDialog(String title, String text) {
        open(title, new String[] {text});
    }

    /** Opens the dialog centred above the soft keys, and sets the soft keys for it. */
    private void open(String title, String[] lines) {
        Box box = new Box();
        box.init(1, lines.length, 1);
        box.setTitle(title, null, 1);
        for (int i = 0; i < lines.length; i++) {
            box.setCell(i, 1, lines[i], null, -1);
        }
        box.setStyle(1);
        int w = width - 12;
        int h = height - Navigator.softKeyHeight();
        box.setBounds(6, 0, w, h);
        int boxHeight = box.measureHeight(w, h);
        box.setBounds(6, (h - boxHeight) / 2, w, boxHeight);
        overlay = box;
        Navigator.clearCommands();
        updateSoftKeys();
        needsRepaint = true;
    }

    /** Draws value with at least digits digits, leading zeros added; flag is not used. */
    public static void drawNumber(Graphics g, Font2 font, int value, int digits, int x, int y, boolean flag) {
        StringBuffer text = new StringBuffer().append(value);
        while (text.length() < digits) {
            text.insert(0, '0');
        }
        font.drawString(g, text.toString(), x, y, 20);
    }

    /** Draws a time in milliseconds as minutes:seconds:hundredths. */
    public static void drawTime(Graphics g, Font2 font, int time, int x, int y) {
        font.drawString(g, MathUtil.formatTime(time / 10), x, y, 20);
    }
}
