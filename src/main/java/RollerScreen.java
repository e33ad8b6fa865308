/*
 * The one Renderer: the glue between the menu engine (DCRoller, RollerState) and the game. It owns
 * the screens and the race, and routes each index to the screen its record names (RollerState
 * screens): the loading steps of an asset key, the set-up phases of a screen, its per-tick update
 * (whose result becomes the next index, through the sub-menu's pairs), paint and keys, pause and
 * resume. It builds the forms from DCRoller's parse of the form records, checks the conditions of
 * the branch sets, keeps the saved progress and runs the trial check (Session) when the game
 * starts, when a game begins and when the trial's race time is over. The index numbers are those of tools/make_menus.py.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RollerScreen extends Renderer {
    /** Screens (the screen byte of an index). */
    private static final int RACE = 1, REEL = 2, MAP = 3, STAGE = 4, RESULTS = 5, STATS = 6, ENTRY = 7,
            RANKING = 8, TRIAL = 9, EXIT = 10;
    /** Branch set conditions. */
    private static final int C_HOTSEAT = 0, C_CHALLENGE = 1, C_FINISHED = 2, C_NEXT_PLAYER = 3, C_RACES_LEFT = 4,
            C_NEXT_ROUND = 5;
    /** Indices this code acts on. */
    private static final int MODE = 0, PAUSE = 1, HOTSEAT = 4, CH_START = 5, HS_START = 6, BONUS = 7,
            START = 12, AFTER_CAREER = 16, AFTER_HOTSEAT = 18, AFTER_CHALLENGE = 19, CH_RESULTS = 23,
            AFTER_RESULTS = 27, RANK_SCORE = 48, HISCORES = 50, RACE_IX = 54, RACE_PAUSED = 59, NEXT_PLAYER = 62,
            REPLAY = 64, TRIAL_START = 70, TRIAL_GAME = 71;
    /** Races of a challenge; rounds of a hot-seat game ranked by score. */
    private static final int CHALLENGE_RACES = 10, ROUNDS = 5;

    private final Font2 fontHighlight;
    private final Font2 fontPlain;
    private final Font2 fontBold;
    private final GameProgress progress;
    private final Session session;
    private final GameCanvas canvas = new GameCanvas();
    private final ReelScreen reel = new ReelScreen();
    private final LevelMapScreen map = new LevelMapScreen();
    private final StageScreen stage;
    private final GameScreen results;
    private final StatsScreen stats;
    private final ListMenu entry = new ListMenu();
    private ScoreScreen ranking;
    /** The form shown, whose values are read when it is left. */
    private Form shownForm;
    /** Per form index: the target of its first item (where a passing form goes). */
    private final int[] passTargets = new int[256];

    public RollerScreen(AppCore app, Font2 fontHighlight, Font2 fontPlain, Font2 fontBold) {
        this.fontHighlight = fontHighlight;
        this.fontPlain = fontPlain;
        this.fontBold = fontBold;
        Renderer.init(fontHighlight, fontPlain, fontBold);
        progress = new GameProgress();
        Renderer.items[0] = progress;
        loadProgress();
        GameController.loadState();
        stage = new StageScreen(fontHighlight, fontPlain, fontBold, progress);
        results = new GameScreen(fontPlain, fontBold, fontHighlight, progress);
        stats = new StatsScreen(fontHighlight, fontPlain, fontBold, progress);
        session = new Session();
    }

    private RollerState state() {
        return Navigator.state;
    }

    private int screenOf(int index) {
        return state().screens[index];
    }

    /** The screen object of a screen, or null. */
    private BaseScreen screen(int screen) {
        switch (screen) {
            case REEL:
                return reel;
            case MAP:
                return map;
            case STAGE:
                return stage;
            case RESULTS:
                return results;
            case STATS:
                return stats;
            case ENTRY:
                return entry;
            case RANKING:
                return ranking;
        }
        return null;
    }

    /** Loads the saved progress (record "p"), or starts a new one. */
    private void loadProgress() {
        byte[] data = Navigator.loadRecord("p");
        if (data != null) {
            try {
                progress.load(new DataInputStream(new ByteArrayInputStream(data)));
                return;
            } catch (Exception e) {
                // a broken record starts a new progress
            }
        }
        progress.reset();
    }

    private void saveProgress() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            progress.save(new DataOutputStream(out));
            byte[] data = out.toByteArray();
            Navigator.saveRecord("p", data, data.length);
        } catch (Exception e) {
            // the progress is not kept
        }
    }

    /** At a race's end its time goes to the play time, kept with the progress. */
    private void keepPlayTime() {
        progress.playTime += GameController.accumulated;
        GameController.accumulated = 0;
        saveProgress();
    }

    // Loading steps of an asset key.

    public boolean isMatch(int key, int other) {
        return key == other;
    }

    public int getSelectSteps(int key) {
        return GameController.loadStepCount(key);
    }

    public void select(int key, int step) {
        GameCanvas.loadStep(key, step);
    }

    /** Releases the old key's assets when an index with another key comes. */
    public void releaseKey(int oldKey, int newKey) {
        GameCanvas.releaseKey(oldKey);
        GameController.clearBonusRound();
    }

    public void setActive(boolean active) {
        AppCore.repaintRequested = true;
    }

    // Set-up phases of an index's screen, one per loading step.

    public int getCount(int index) {
        switch (screenOf(index)) {
            case REEL:
            case MAP:
            case STAGE:
            case RESULTS:
            case STATS:
            case ENTRY:
                return 3;
            case RANKING:
                return 2;
        }
        return 0;
    }

    public void setupStep(int index, int step) {
        int screen = screenOf(index);
        switch (screen) {
            case REEL:
                reel.setup(step);
                if (step == 2) {
                    reel.resetSelection();
                }
                break;
            case STAGE:
                stage.setup(step + 1);
                break;
            case RESULTS:
                if (step == 0) {
                    recordRace(index);
                }
                results.setup(step);
                break;
            case ENTRY:
                if (step < 2) {
                    entry.setup(step + 3);
                } else {
                    entry.showEntry(shownForm.getValue());
                }
                break;
            case RANKING:
                if (step == 0) {
                    ranking = new ScoreScreen(fontHighlight, fontPlain, fontBold);
                }
                ranking.setup(step);
                break;
            default:
                screen(screen).setup(step);
                break;
        }
    }

    /** Before the results of a finished race: what the tally shows, and in a career the progress. */
    private void recordRace(int index) {
        int result = Game.stats.value >> 12;
        GameScreen.result = result;
        GameScreen.score = result;
        GameScreen.lastLevel = GameController.planIndex;
        if (index == CH_RESULTS) {
            Challenge.remaining--;
            return;
        }
        int world = GameProgress.currentLevel;
        int step = GameProgress.currentStep;
        if (GameProgress.cellTimes[world][step] < result) {
            GameProgress.cellTimes[world][step] = result;
        }
        GameScreen.score = GameProgress.cellTimes[world][step];
        if (progress.cellScores[world][step] < Game.player.points) {
            progress.cellScores[world][step] = Game.player.points;
        }
        GameProgress.cellFlags[world * 11 + step] |= (GameScreen.comboBonus ? 1 : 0) | (GameScreen.perfectBonus ? 2 : 0) | (GameScreen.speedBonus ? 4 : 0);
        progress.totalTime += (Game.maxScore * 2000 - Game.raceClock) / 10;
        progress.advance();
    }

    // Showing an index.

    public void attach(int oldIndex, int newIndex, Form form) {
        leave(oldIndex);
        updateState(newIndex);
        shownForm = form;
        int screen = screenOf(newIndex);
        switch (newIndex) {
            case RACE_IX:
                GameController.enterScreen(oldIndex, RACE_IX);
                if (oldIndex == START || oldIndex == BONUS) {
                    results.reset();
                    canvas.prepareFrame();
                    GameCanvas.clearInput();
                } else {
                    canvas.requestRedraw();
                }
                break;
            case REPLAY:
                GameController.enterScreen(oldIndex, REPLAY);
                break;
            case AFTER_RESULTS:
                if (GameController.isBonusRound()) {
                    GameController.resumeGame();
                }
                break;
            case BONUS:
                GameController.startBonusRound();
                break;
            case HS_START:
                ScoreScreen.timeValues = new int[Renderer.playerCount];
                ScoreScreen.scoreValues = new int[Renderer.playerCount];
                ScoreScreen.racedCount = 0;
                ScoreScreen.round = 0;
                break;
            case CH_START:
                Challenge.remaining = CHALLENGE_RACES;
                GameController.stageCode = Renderer.items[Renderer.currentItem].openedCount;
                break;
            case AFTER_CAREER:
            case AFTER_CHALLENGE:
                if (GameCanvas.backPressed) {
                    progress.mistakes++;
                }
                keepPlayTime();
                break;
            case AFTER_HOTSEAT:
                keepPlayTime();
                int player = ScoreScreen.racedCount++;
                if (GameCanvas.scoringMode == 0) {
                    ScoreScreen.timeValues[player] = Game.score();
                } else {
                    ScoreScreen.scoreValues[player] += Game.score();
                }
                break;
            case RANK_SCORE:
                ScoreScreen.round++;
                break;
            case TRIAL_GAME:
                session.handleCommand(4);
                break;
        }
        // Over the race (dialogs, results) it stays in its state, painted and not ticked (the
        // results tick it); any other index (not a branch set) leaves it, so that nothing updates
        // it any more.
        if (screen != RACE && screen != RESULTS && newIndex < state().callbackBase
                && (GameController.screenState == RACE_IX || GameController.screenState == REPLAY)) {
            GameController.enterScreen(oldIndex, newIndex);
        }
        if (screen == EXIT) {
            GameMidlet.instance.destroyApp(false);
        } else if (screen(screen) != null) {
            screen(screen).onShow();
        }
        int type = state().getFormType(newIndex);
        if (form != null && (type == RollerState.FORM_MENU || type == RollerState.FORM_DIALOG)) {
            form.activate();
        }
    }

    /** Reads what the player set on the form being left. */
    private void leave(int index) {
        switch (index) {
            case MODE:
                GameCanvas.gameMode = shownForm.getOption(0);
                GameCanvas.scoringMode = 0;
                break;
            case HOTSEAT:
                Renderer.playerCount = shownForm.getOption(0);
                GameCanvas.scoringMode = shownForm.getOption(1);
                break;
            case NEXT_PLAYER:
                GameController.pushState();
                break;
        }
    }

    public void updateState(int index) {
        Renderer.shownIndex = index;
    }

    /** An index the player stays on, and so can come back to: not one that only passes on. */
    public boolean isVisible(int index) {
        int screen = screenOf(index);
        return index != RACE_PAUSED && state().getFormType(index) != RollerState.FORM_PASS && screen != TRIAL && screen != EXIT;
    }

    public boolean checkState(int index) {
        switch (state().callbacks[2]) {
            case C_HOTSEAT:
                return GameCanvas.gameMode == 1;
            case C_CHALLENGE:
                return GameCanvas.gameMode == 2;
            case C_FINISHED:
                return !GameCanvas.backPressed;
            case C_NEXT_PLAYER:
                return ScoreScreen.racedCount < Renderer.playerCount;
            case C_RACES_LEFT:
                return Challenge.remaining > 0;
            case C_NEXT_ROUND:
                return ScoreScreen.round < ROUNDS;
        }
        return false;
    }

    // Per tick.

    public int nextIndex(int index, int dt) {
        if (state().getFormType(index) == RollerState.FORM_PASS) {
            return passTargets[index];
        }
        int result = 0;
        int screen = screenOf(index);
        switch (screen) {
            case RACE:
                if (index == RACE_IX || index == REPLAY) {
                    result = canvas.tick(dt);
                }
                // The trial time counts while a race runs; once it is over the expired form shows.
                if (index == RACE_IX && Game.isRunning() && !GameController.dialogOpen && session.hasUrl
                        && session.timeoutMs > 0 && (session.counter += dt) > session.timeoutMs) {
                    session.stage = 1;
                    result = TRIAL_START;
                }
                break;
            case RESULTS:
                canvas.tick(dt);
                result = results.update(dt);
                if (result == -3) {
                    saveProgress();
                    result = 0;
                }
                break;
            case TRIAL:
                result = session.update(dt);
                break;
            case EXIT:
                break;
            default:
                if (screen(screen) != null) {
                    result = screen(screen).update(dt);
                }
                break;
        }
        if (result == 0) {
            return -1;
        }
        // A sub-menu's pairs turn its screen's results into indices.
        short[] pairs = state().menu;
        if (pairs != null) {
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i] == result) {
                    return pairs[i + 1];
                }
            }
        }
        return result;
    }

    // Paint.

    /** The second half of the loading bar while an index is built. */
    public void paint(Graphics g, int percent) {
        DCRoller.drawProgressBar(g, 50 + percent / 2);
    }

    public void paintScreen(int index, Graphics g) {
        int screen = screenOf(index);
        switch (screen) {
            case RACE:
                GameCanvas.render(g);
                if (index == RACE_IX && !GameController.dialogOpen) {
                    paintSoftKeys(g);
                }
                break;
            case RESULTS:
                GameCanvas.render(g);
                results.paint(g);
                paintSoftKeys(g);
                break;
            case TRIAL:
                paintBackdrop(g);
                if (session.form != null) {
                    session.form.paint(g);
                }
                break;
            case 0:
            case EXIT:
                paintBackdrop(g);
                break;
            default:
                screen(screen).paint(g);
                paintSoftKeys(g);
                break;
        }
    }

    public void drawItem(int index, Graphics g, Box box) {
        int type = state().getFormType(index);
        if (type == RollerState.FORM_MENU || type == RollerState.FORM_DIALOG) {
            box.paint(g);
        }
    }

    private void paintBackdrop(Graphics g) {
        Form.drawGradient(g, 0, 0, Navigator.screenWidth(), Navigator.screenHeight(), 1141255, 6988587, 3);
    }

    /** The labels of the soft-key commands a screen set. */
    private void paintSoftKeys(Graphics g) {
        int w = Navigator.screenWidth();
        int h = Navigator.screenHeight();
        if (Navigator.softCommands[0] != -1) {
            fontPlain.drawString(g, Navigator.commandText(Navigator.softCommands[0]), 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (Navigator.softCommands[1] != -1) {
            fontPlain.drawString(g, Navigator.commandText(Navigator.softCommands[1]), w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // Keys.

    public void handleKey(int index, int keyCode, int type) {
        int screen = screenOf(index);
        switch (screen) {
            case RACE:
                if (index == RACE_IX || index == REPLAY) {
                    canvas.keyChanged(keyCode, type);
                }
                break;
            case TRIAL:
                if (session.form != null) {
                    session.form.handleKey(keyCode, type);
                }
                break;
            default:
                if (screen(screen) != null) {
                    screen(screen).onKey(keyCode, type);
                }
                break;
        }
    }

    /** hideNotify: a running race stops in its pause dialog. */
    public void pause() {
        if (state().currentIndex == RACE_IX && state().requestedIndex == -1) {
            state().setValue(RACE_PAUSED);
        }
    }

    /** showNotify: the screen is painted again. */
    public void refresh() {
        AppCore.repaintRequested = true;
    }

    // Building the forms from DCRoller's parse of the records.

    public boolean isEnabled(int slot) {
        return true;
    }

    public void prepareForm(int index, Form form, int phase) {
        if (phase == 2) {
            switch (index) {
                case MODE:
                    form.setOption(0, GameCanvas.gameMode);
                    break;
                case HOTSEAT:
                    // Renderer.playerCount is 0 until this menu was left once.
                    if (Renderer.playerCount != 0) {
                        form.setOption(0, Renderer.playerCount);
                    }
                    form.setOption(1, GameCanvas.scoringMode);
                    break;
                case HISCORES:
                    Renderer.showScores(form);
                    break;
            }
        } else if (phase == 3 && state().getFormType(index) == RollerState.FORM_DIALOG) {
            // A dialog stands centred above the soft keys.
            int w = Navigator.screenWidth() - 12;
            int h = Navigator.screenHeight() - Navigator.softKeyHeight();
            form.setBounds(6, 0, w, h);
            int boxHeight = form.measureHeight(w, h);
            form.setBounds(6, (h - boxHeight) / 2, w, boxHeight);
        }
    }

    public void configureForm(int slot, Form form, int type, int count, int flags) {
        form.init(slot, count, flags);
    }

    public void setFormStyle(Form form, int style) {
        form.setStyle(style);
    }

    public String formatText(int slot, int id, int item) {
        return Navigator.getText(id);
    }

    public void addLabel(Form form, String text, Image icon, int align) {
        form.setTitle(text, icon, align);
    }

    /** Puts a command on a side's soft key (255 in the record, -1 here: none). */
    public void setFormCommand(Form form, int command, int side) {
        form.softKeys[side] = command;
    }

    /** A plain item (type 0) or a label (type 1). */
    public void addCell(int slot, Form form, int item, int type, String text, Image[] icons, int target) {
        form.setCell(item, type, text, icons, target);
        if (item == 0) {
            passTargets[slot] = target;
        }
    }

    /** A choice item. */
    public void addRowWithLabels(int slot, Form form, int item, String text, Image[] icons, String[] options, Image[] optionIcons, int target) {
        form.setChoice(item, text, options, optionIcons, target);
    }

    /** A range item. */
    public void addRow(int slot, Form form, int item, String text, Image[] icons, int low, int high, int target) {
        form.setSpin(item, text, low, high, target);
    }

    /** A text input item: no form record has one, as the game reads no typed text. */
    public void addItem(Form form, int item, int mode, String label, String value, Image[] icons, int maxLength, int target) {
    }

    /** Nothing to finish: a form is laid out when it is shown. */
    public void finishForm(Form form) {
    }
}
