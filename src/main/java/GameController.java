/*
 * Drives the race screen (54, sharing intro setup with 59) and the replay screen (64) through
 * static state: onKey turns key events into keyFlags bits, update advances Game with a clamped
 * frame time and returns a transition code, and paint draws the game, a control overlay, a hint
 * label and any open dialog. Tutorial prompts share one menuPanel dialog, and while dialogOpen is
 * set keys and ticks go to that panel instead of the game. loadState must run first because it
 * creates the panels and key buttons, and loadStep(2, ...) must run before showPrompt or a painted
 * hint, because it builds promptIcons and labels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameController {
    /**
     * Screen id set by enterScreen; it selects the branch taken in update, onKey, paint and
     * refreshHud.
     */
    public static int screenState;
    public static int column;
    public static int row;
    public static int levelIndex;
    public static int train;
    public static int currentPlayer;
    public static int promptType;
    private static int hintType;
    /**
     * One flag per prompt type 0..26, matching the length of promptTexts and the 27 flag bytes in
     * the saved record.
     */
    public static boolean[] promptSeen = new boolean[27];
    public static boolean hintShown;
    private static String[] labels;
    // Text ids, indexed by prompt type
    private static int[] promptTexts = {
        152,
        -1,
        -1,
        160,
        154,
        156,
        155,
        153,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        56,
        57,
        158,
        159,
        -2,
        -2,
        157,
        161,
        -1,
        163,
        162,
        165,
        164,
    };
    /**
     * Mirrors keyFlags bit 0x2 on each race tick; paint uses it to pick the right-key animation
     * frame.
     */
    public static boolean accelerateHeld = false;
    public static boolean brakeHeld = false;
    /**
     * Latches true once the brake bit is seen and stays set until enterScreen prepares a new level
     * or resumeGame runs.
     */
    public static boolean braked;
    /**
     * Eleven buttons built in loadStep(2) and rebuilt on every showPrompt; only slots 0 to 5 are
     * passed to dialogs.
     */
    private static Button[] promptIcons;
    /**
     * While set, a finished race makes update return 27 instead of 2, and the finish key or
     * command 14 ends the round.
     */
    private static boolean bonusRound = false;
    /**
     * Set by the first brake or accelerate press; until then elapsedTicks does not advance, so the
     * overlay countdown waits for the player.
     */
    private static boolean timerStarted;
    private static boolean firstRun;
    private static boolean hudShown;
    /**
     * Stays true until 5000 ms after the first press; while firstRun is also set, paint draws the
     * brake and accelerate buttons.
     */
    private static boolean countingDown;
    private static boolean musicFlag = false;
    private static boolean sfxFlag = false;
    /**
     * Milliseconds since the first press; besides the countdown it gates the stage-one hints,
     * which appear only after 1000 ms.
     */
    private static int elapsedTicks;
    /**
     * Sums frame time while Game reports running; pushState and resumeGame zero it.
     */
    public static int accumulated;
    /**
     * Bit set built by onKey: 0x1 mapped key 52 (brake), 0x2 key 54 (accelerate), 0x4 key 50, 0x8
     * key 56, 0x10 key 53 or the replay command, 0x40 command 9 or key 35, which update consumes.
     */
    private static int keyFlags;
    private static int stepCount;
    /**
     * Score per hot-seat player at index currentPlayer - 1, so currentPlayer must lie in 1..4 when
     * pushState runs.
     */
    private static int[] savedStates = new int[4];
    private static Button leftKey;
    public static Button rightKey;
    /**
     * Set by onKey during a bonus round and turned into Game state 1 on the next race tick.
     */
    public static boolean finishRequested = false;
    /**
     * When set, enterScreen prepares the level without showing the intro dialog; startBonusRound
     * sets it.
     */
    public static boolean skipIntro = false;
    public static boolean dialogOpen = false;
    public static int menuFocus;
    /**
     * Level plan loaded by loadStep(2), computed as 11 * column + row.
     */
    public static int planIndex = 0;
    public static int selectedLevel;
    /** Players in the hot seat (0 in the other modes). */
    public static int playerCount;
    /** The opened-level count that the challenge picks its level from (GameProgress.openedCount). */
    public static int stageCode;
    /** The world's palette, world % 3 (RaceView reloads its boards when it changes). */
    public static int trackTheme;
    private static Form textPanel;
    private static Box menuPanel;

    /**
     * Later steps depend on the order: Assets must be initialised before the key buttons load
     * their images. resetState runs before the record is read, so the defaults stand when there is
     * no record, and fields read before an IOException keep their new values.
     */
    public static void loadState() {
        MathUtil.init();
        Assets.init();
        Game.init();
        GameController.leftKey = new Button(Assets.loadAll(new int[] {
                65605,
                65606
            },
            true), true);
        GameController.rightKey = new Button(Assets.loadAll(new int[] {
                65604,
                65603
            },
            true), true);
        (GameController.menuPanel = new Box()).init(1, 2, 1);
        GameController.menuPanel.setStyle(5);
        (GameController.textPanel = new Form()).init(1, 1, 1);
        GameController.textPanel.setTitle(Navigator.getText(85), null,
            0);
        GameController.textPanel.setStyle(3);
        resetState();
        // Reads 29 bytes in the layout saveState writes.
        byte[] save = Navigator.loadRecord("c");
        if (save != null)
            try {
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(save));
                firstRun = (in.readByte() == 1);
                GameController.train = in.readByte();
                int i = 0;
                while (i < 27)
                    GameController.promptSeen[i++] = (in.readByte() == 1);
            } catch (IOException e) {}
    }

    // Record layout: first-run flag, train, then one flag byte per prompt type
    public static final void saveState() {
        // With saving disabled nothing is written, so the stored record keeps its previous
        // contents.
        if (Flags.saveDisabled)
            return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try {
            dos.writeByte(firstRun ? 1 : 0);
            // writeByte keeps only the low 8 bits and readByte sign-extends, so train round-trips
            // unchanged only within -128..127.
            dos.writeByte(GameController.train);
            int i = 0;
            while (i < 27)
                dos.writeByte(GameController.promptSeen[i++] ? 1 : 0);
        } catch (IOException e) {}
        Navigator.saveRecord("c", out.toByteArray(), out.size());
    }

    /**
     * Restores the defaults for a fresh profile: every prompt unseen, the overlay countdown armed
     * and progress counters at zero. It leaves hintShown, bonusRound and the key state as they
     * are.
     */
    public static final void resetState() {
        firstRun = true;
        for (int i = 0; i < 27; i++)
            GameController.promptSeen[i] = false;
        countingDown = true;
        timerStarted = false;
        Game.counter = 0;
        GameController.levelIndex = 0;
        GameController.row = 0;
        GameController.train = 0;
        hudShown = false;
    }

    /**
     * Loading phase count for a screen key: 12 for the keys loadStep handles (0, 2, 9), 0 for
     * every other key.
     */
    public static int loadStepCount(int keyCode) {
        switch (keyCode) {
            case 0:
            case 2:
            case 9:
                return 12;
        }
        return 0;
    }

    /**
     * Returns 0 to stay, 1 for the 0x40 request with neither brake nor accelerate held, 2 when a
     * race finishes or a replay ends, 4 when Game reports state 2, and 27 when a bonus round
     * finishes. While a dialog is open only the panel animates.
     */
    public static int update(int dt) {
        if (GameController.dialogOpen && !GameCanvas.backdrop) {
            GameController.menuPanel.handleKey(dt);
            return 0;
        }
        if (!timerStarted && ((keyFlags & 0x1) != 0 || (keyFlags & 0x2) != 0)) {
            timerStarted = true;
            elapsedTicks = 0;
        }
        if (countingDown && timerStarted)
            countingDown = ((elapsedTicks += dt) < 5000);
        // Only one of these fires per tick: prompt 0 opens a dialog on the first selected level
        // (game mode 0), otherwise the hint for the player's control mode (1 gives 4, 0 gives 5, 2
        // gives 6), and hintShown blocks further hints.
        if (elapsedTicks > 1000 && screenState == 54 && Game.stage == 1) {
            if (!promptSeen[0] && selectedLevel == 1) {
                showPrompt(null, 0);
            }
            else if (!promptSeen[4] && Game.player.controlMode == 1 && !hintShown) {
                showHint(4);
            }
            else if (!promptSeen[5] && Game.player.controlMode == 0 && !hintShown) {
                showHint(5);
            }
            else if (!promptSeen[6] && Game.player.controlMode == 2 && !hintShown) {
                showHint(6);
            }
        }
        switch (screenState) {
            case 54:
                accelerateHeld = ((keyFlags & 0x2) != 0);
                if ((brakeHeld = ((keyFlags & 0x1) != 0)))
                    braked = true;
                if (accelerateHeld && !hudShown)
                    hudShown = true;
                // Caps each physics step at 120 ms, so a 500 ms stall advances the game as if only
                // 120 ms had passed.
                int state = Game.update(Math.min(dt, 120));
                if (finishRequested) {
                    finishRequested = false;
                    state = 1;
                }
                switch (state) {
                    case 1:
                        if (bonusRound)
                            return 27;
                        // A normal finish clears firstRun and persists it, unless
                        // Renderer.shownIndex is 60.
                        if (Renderer.shownIndex != 60) {
                            bonusRound = false;
                            firstRun = false;
                            saveState();
                        }
                        return 2;
                    case 2:
                        return 4;
                }
                if (Game.isRunning())
                    accumulated += dt;
                // The XOR always clears 0x40 here because the bit is known to be set; the request
                // returns 1 only when brake and accelerate are both up, and is dropped otherwise.
                if ((keyFlags & 0x40) != 0)
                    if ((keyFlags & 0x1) == 0 && (keyFlags & 0x2) == 0) {
                        keyFlags ^= 0x40;
                        return 1;
                    }
                    else {
                        keyFlags ^= 0x40;
                    }
                break;
            case 64:
                dt = Math.min(dt, 120);
                stepCount += dt;
                // Any key bit, in practice 0x10 from the replay key, ends the replay just as
                // Game's own end does.
                if (Game.update(dt) != 0 || keyFlags != 0)
                    return 2;
                break;
        }
        return 0;
    }

    /**
     * keyFlags is cleared so keys held on the previous screen do not carry over. For screens 54
     * and 59 a new level is prepared unless the player comes from screen 26 or Game has no new
     * level pending.
     */
    public static void enterScreen(int previous, int screen) {
        GameController.screenState = screen;
        refreshHud();
        keyFlags = 0;
        switch (screen) {
            case 54:
            case 59:
                if (previous != 26 && Game.newLevel) {
                    Game.prepareLevel();
                    if (!skipIntro) {
                        // Title is text 147 plus the 1-based plan number, e.g. planIndex 4 gives
                        // "... 5".
                        String title = new StringBuffer().append(Navigator.getText(147)).append(" ")
                            .append(GameController.planIndex + 1).toString();
                        // Picks the first unseen intro prompt that matches the plan (0 only in
                        // game mode 0, then 7, 5, 2); otherwise a plain dialog shows text 55.
                        if (!promptSeen[3] && GameController.planIndex == 0 && GameCanvas.gameMode == 0) {
                            showPrompt(title, 3);
                        }
                        else if (!promptSeen[16] && GameController.planIndex == 7) {
                            showPrompt(title, 16);
                        }
                        else if (!promptSeen[17] && GameController.planIndex == 5) {
                            showPrompt(title, 17);
                        }
                        else if (!promptSeen[20] && GameController.planIndex == 2) {
                            showPrompt(title, 20);
                        }
                        else {
                            showDialog(title, null, Navigator.getText(55));
                        }
                    }
                    // Places the player back at the start, stopped and hidden, whether or not a
                    // dialog was shown.
                    Game.player.reset();
                    Game.player.resetPosition();
                    Game.player.stop();
                    Game.player.setVisible(false);
                    Game.player.setState(0);
                    braked = false;
                }
                break;
            case 64:
                Game.setupReplay();
                Game.startReplay();
                // Returns before the race setup; replay time restarts from zero.
                stepCount = 0;
                return;
        }
    }

    /**
     * Called once per loading phase; phase 0 does the one-time setup for the key before Game loads
     * that phase.
     */
    public static void loadStep(int key, int phase) {
        switch (key) {
            case 0:
                if (phase == 0)
                    GameController.levelIndex = 0;
                Game.load(0, phase);
                return;
            case 2:
                if (phase == 0) {
                    hintShown = false;
                    GameController.selectedLevel = GameCanvas.gameMode + 1;
                    // E.g. column 1, row 3 gives plan 14.
                    GameController.planIndex = 11 * GameController.column + GameController.row;
                }
                Game.load(GameController.planIndex, phase);
                // Holds the texts of prompts 4, 5 and 6 in order, so paint finds a hint's label at
                // hintType - 4.
                GameController.labels = new String[] {
                        Navigator.getText(promptTexts[4]),
                        Navigator.getText(promptTexts[5]),
                        Navigator.getText(
                            promptTexts[6])
                    };
                GameController.promptIcons = new Button[11];
                GameController.promptIcons[0] = new Button(Assets.load(65620,
                    true), false);
                GameController.promptIcons[1] = new Button(Assets.load(65563,
                    true), false);
                GameController.promptIcons[2] = new Button(Assets.load(65567,
                    true), false);
                GameController.promptIcons[3] = new Button(Assets.load(-1, true),
                    false);
                GameController.promptIcons[4] = new Button(Assets.load(-1, true),
                    false);
                GameController.promptIcons[5] = new Button(Assets.load(65566,
                    true), false);
                GameController.promptIcons[6] = new Button(Assets.load(65582,
                    true), true);
                GameController.promptIcons[7] = new Button(Assets.load(65585,
                    true), true);
                GameController.promptIcons[8] = new Button(Assets.load(65577,
                    true), true);
                GameController.promptIcons[9] = new Button(Assets.load(65578,
                    true), true);
                GameController.promptIcons[10] = new Button(Assets.load(65586,
                    true), true);
                break;
            case 9:
                if (phase == 0)
                    GameController.levelIndex = 0;
                Game.load(99, phase);
                return;
        }
    }

    /**
     * Screens 2 and 9 loaded track data in loadStep, so leaving them releases it.
     */
    public static void cleanup(int id) {
        switch (id) {
            case 2:
            case 9:
                Track.releaseData();
                break;
        }
    }

    /**
     * Opens no dialog: paint draws labels[type - 4] while hintShown is set, and only loadStep(2)
     * phase 0 or resumeGame clears it.
     */
    private static void showHint(int type) {
        promptType = type;
        hintType = type;
        hintShown = true;
    }

    /**
     * Fixes the width with 6 px margins each side, measures at full screen height, then centres
     * vertically in the area above the soft keys, e.g. area 300 and box 100 give top 100.
     */
    private static void showDialog(String title, Button icon, String text) {
        GameController.menuPanel.setFonts(Renderer.mainFont,
            Renderer.menuFont, Renderer.infoFont);
        int width = Navigator.screenWidth() - 12, height = Navigator.screenHeight() -
            Navigator.softKeyHeight();
        GameController.menuPanel.setTitle(title, null, 1);
        GameController.menuPanel.setCellIcon(0, 1, icon, -1);
        GameController.menuPanel.setCell(1, 1, text, null,
            -1);
        GameController.menuPanel.setBounds(6, 0, width, Navigator.screenHeight());
        int boxHeight = GameController.menuPanel.measureHeight(width, height);
        GameController.menuPanel.setBounds(6, (height - boxHeight) / 2, width, boxHeight);
        GameController.menuPanel.softKeys[0] = 1;
        GameController.menuPanel.activate();
        GameController.dialogOpen = true;
    }

    /**
     * An open dialog takes every key: command 1 or mapped key 53 closes it and marks
     * promptSeen[promptType], and keyFlags is zeroed so held game keys do not resume on close.
     */
    public static void onKey(int keyCode, int type) {
        if (GameController.dialogOpen) {
            keyFlags = 0;
            if ((type == 3 && keyCode == 1) || (type ==
                0 && Navigator.mapKey(keyCode) == 53)) {
                GameController.dialogOpen = false;
                promptSeen[promptType] = true;
                refreshHud();
            }
            else {
                GameController.menuPanel.handleKey(keyCode, type);
            }
            return;
        }
        int code;
        switch (screenState) {
            case 54:
                // Type 3 carries a command id rather than a key: 9 matches the command refreshHud
                // adds in normal races, 14 the one it adds in bonus rounds.
                if (type == 3) {
                    if (keyCode == 9)
                        keyFlags |= 0x40;
                    else if (keyCode == 14 && bonusRound)
                        finishRequested = true;
                }
                if (type == 0) {
                    // In a bonus round key 53 both requests the finish and sets 0x10.
                    if ((code = Navigator.mapKey(keyCode)) == 53 &&
                        bonusRound)
                        finishRequested = true;
                    switch (code) {
                        case 50:
                            keyFlags |= 0x4;
                            break;
                        case 52:
                            keyFlags |= 0x1;
                            break;
                        case 53:
                            keyFlags |= 0x10;
                            break;
                        case 54:
                            keyFlags |= 0x2;
                            break;
                        case 56:
                            keyFlags |= 0x8;
                            break;
                        // Key 35 has no release case, so its 0x40 bit stays until update consumes
                        // it.
                        case 35:
                            keyFlags |= 0x40;
                            break;
                    }
                }
                // Type 0 sets a bit on press and type 1 clears it on release, so keyFlags reflects
                // keys currently held.
                if (type == 1)
                    switch (Navigator.mapKey(keyCode)) {
                        case 50:
                            keyFlags &= ~0x4;
                            break;
                        case 52:
                            keyFlags &= ~0x1;
                            break;
                        case 53:
                            keyFlags &= ~0x10;
                            break;
                        case 54:
                            keyFlags &= ~0x2;
                            break;
                        case 56:
                            keyFlags &= ~0x8;
                            break;
                    }
                break;
            case 64:
                // Sets 0x10, which makes the next replay update return 2.
                if ((type == 0 && Navigator.mapKey(keyCode) == 53) ||
                    (type == 3 && keyCode == 14))
                    keyFlags |= 0x10;
                break;
        }
    }

    /**
     * E.g. player 2 stores its score in slot 1 and hands over to player 3 with accumulated time
     * reset.
     */
    public static void pushState() {
        savedStates[currentPlayer - 1] = Game.score();
        currentPlayer++;
        accumulated = 0;
        Game.nextRound();
        bonusRound = false;
    }

    /**
     * Skipped while the backdrop is up; otherwise the soft command matches what onKey handles on
     * that screen: 14 in bonus rounds and replays, 9 in normal races.
     */
    private static void refreshHud() {
        if (GameCanvas.backdrop)
            return;
        Renderer.clearCommands();
        switch (screenState) {
            case 54:
                if (bonusRound)
                    Renderer.addCommand(14);
                else
                    Renderer.addCommand(9);
                break;
            case 64:
                Renderer.addCommand(14);
                break;
        }
    }

    public static void startBonusRound() {
        Game.startBonus();
        // Keeps enterScreen from showing the level intro dialog before the bonus round.
        skipIntro = true;
        bonusRound = true;
    }

    /**
     * Clears the per-run flags so time, hints and braking start fresh after resuming.
     */
    public static void resumeGame() {
        accumulated = 0;
        Game.resume();
        bonusRound = false;
        hintShown = false;
        braked = false;
    }

    public static void clearBonusRound() {
        bonusRound = false;
    }

    public static boolean isBonusRound() {
        return bonusRound;
    }

    /**
     * Draw order matters: game first, then the countdown overlay and hint label, and the dialog
     * last so it covers everything.
     */
    public static void paint(Graphics g) {
        int width = Navigator.screenWidth();
        int height = Navigator.screenHeight();
        switch (screenState) {
            case 54:
            case 59:
                Game.paint(g);
                if (firstRun && countingDown) {
                    // Frame 1 while the key is held, 0 otherwise; the buttons sit at the left and
                    // right edges at mid-height.
                    GameController.leftKey.setAnimation(brakeHeld ? 1 :
                        0, -1, false);
                    GameController.rightKey.setAnimation(accelerateHeld ? 1 :
                        0, -1, false);
                    GameController.leftKey.update(Game.player.frameTime);
                    GameController.rightKey.update(Game.player.frameTime);
                    GameController.leftKey.draw(g, 0, height >>
                        1);
                    GameController.rightKey.draw(g, width,
                        height >> 1);
                }
                if (hintShown) {
                    String label =
                        GameController.labels[hintType - 4];
                    int labelWidth =
                        Renderer.mainFont.stringWidth(label);
                    int labelHeight =
                        Renderer.mainFont.getHeight();
                    int labelX = (width - labelWidth) / 2;
                    // Places the label 3 px above the sign sprite, which sits above the soft key
                    // bar; the backing box extends 3 px past each side of the text.
                    int labelY = height - Game.view.signSprite.getHeight() - Navigator.softKeyHeight() -
                        labelHeight -
                        3;
                    g.setClip(0, 0, width, height);
                    Box.fillBox(g, labelX - 3, labelY, labelWidth +
                        6,
                        labelHeight);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    Renderer.mainFont.drawString(g, label, labelX, labelY,
                        20);
                }
                break;
            case 64:
                Game.paint(g);
                break;
        }
        if (GameController.dialogOpen)
            GameController.menuPanel.paint(g);
    }

    /**
     * type must lie in 0..26 to index promptTexts. Types 3 and 16 to 20 show the given title with
     * icons 0 to 5, types 21 and 23 to 26 use their own title texts, and any other type shows no
     * title or icon.
     */
    public static void showPrompt(String title, int type) {
        String text = Navigator.getText(GameController.promptTexts[type]);
        GameController.promptIcons[0] = new Button(Assets.load(65620,
            true), false);
        GameController.promptIcons[1] = new Button(Assets.load(65563,
            true), false);
        GameController.promptIcons[2] = new Button(Assets.load(65567,
            true), false);
        GameController.promptIcons[3] = new Button(Assets.load(-1, true),
            false);
        GameController.promptIcons[4] = new Button(Assets.load(-1, true),
            false);
        GameController.promptIcons[5] = new Button(Assets.load(65566,
            true), false);
        GameController.promptIcons[6] = new Button(Assets.load(65582,
            true), true);
        GameController.promptIcons[7] = new Button(Assets.load(65585,
            true), true);
        GameController.promptIcons[8] = new Button(Assets.load(65577,
            true), true);
        GameController.promptIcons[9] = new Button(Assets.load(65578,
            true), true);
        GameController.promptIcons[10] = new Button(Assets.load(65586,
            true), true);
        switch (type) {
            case 3:
                showDialog(title, GameController.promptIcons[0], text);
                break;
            case 16:
                showDialog(title, GameController.promptIcons[1], text);
                break;
            case 17:
                showDialog(title, GameController.promptIcons[2], text);
                break;
            case 18:
                showDialog(title, GameController.promptIcons[3], text);
                break;
            case 19:
                showDialog(title, GameController.promptIcons[4], text);
                break;
            case 20:
                showDialog(title, GameController.promptIcons[5], text);
                break;
            case 21:
                showDialog(Navigator.getText(58), null, text);
                break;
            case 23:
                showDialog(Navigator.getText(60), null, text);
                break;
            case 24:
                showDialog(Navigator.getText(59), null, text);
                break;
            case 25:
                showDialog(Navigator.getText(62), null, text);
                break;
            case 26:
                showDialog(Navigator.getText(61), null, text);
                break;
            default:
                showDialog(null, null, text);
                break;
        }
        // Set after the dialog opens so that closing it in onKey marks this type as seen.
        promptType = type;
    }
}
