/*
 * Connects the device loop to GameController. tick runs an update only once at least 16 ms have
 * built up. A non-zero Flags value replaces the update's result, and the two leaving results
 * become one code per game mode. keyChanged keeps a bit mask of held keys and publishes it to
 * Flags. The static methods reset a game and load it step by step from the selected GameProgress
 * item. A mode queued by requestRedraw is applied on the next tick, which then returns 0 without
 * updating.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas {
  /**
   * Each recognised mapped key code owns one bit: a press (type 0) sets it and a release (type 1)
   * clears it.
   */
  private int keyMask; 
  private int lastKey = -1; 
  private int commandMode; 
  private int pendingMode; 
  private int timeAccumulator; 
  private boolean needsRefresh; 
  public static boolean backPressed; 
  public static int gameMode; 
  public static int scoringMode; 
  private static boolean initialized = false; 
  public static boolean backdrop = false; 

  public static void resetGame() {
    // Saved state is loaded only on the first reset; later resets skip it.
    if (!initialized) {
      GameController.loadState();
      initialized = true;
    } 
    Marker.resetAll();
    Flags.clear();
    // Player count comes from Renderer only in mode 1; every other mode runs with 0.
    GameController.playerCount = (gameMode == 1) ? Renderer.playerCount : 0;
    GameController.currentPlayer = ScoreScreen.racedCount + 1;
    backdrop = false;
  } 
  public static void loadStep(int key, int phase) {
    switch (key) {
      default:
        return;
      case 0:
        GameController.loadStep(key, phase);
        backdrop = true;
        return;
      case 9:
        GameController.loadStep(key, phase);
        return;
      case 2: {
        GameProgress progress = Renderer.items[Renderer.currentItem];
        if (phase == 0) {
          if (gameMode == 2) {
            // stageCode is read here before it is overwritten from openedCount below. Example: a
            // level code of 25 gives world 25 / 11 % 9 = 2 and step 25 - 22 = 3.
            int levelCode = LevelTable.levelFor(GameController.stageCode);
            int world = levelCode / 11 % 9;
            progress.currentLevel = world;
            progress.currentStep = levelCode - world * 11;
          } 
          resetGame();
        } 
        // Theme cycles over three values by level, so level 4 gives theme 1.
        GameController.trackTheme = progress.currentLevel % 3;
        GameController.column = progress.currentLevel;
        GameController.row = progress.currentStep;
        GameController.stageCode = progress.openedCount;
        GameController.loadStep(key, phase);
        break;
      }
    }
  } 
  public static void releaseKey(int command) {
    GameController.cleanup(command);
  } 

  public final int tick(int elapsed) {
    // A queued mode gets a tick of its own: soft keys are rebuilt and no game update runs.
    if (this.pendingMode != -1) {
      this.commandMode = this.pendingMode;
      this.pendingMode = -1;
      if (this.commandMode == 0) {
        backPressed = false;
      }
      clearKeyState();
      updateSoftKeys();
      return 0;
    } 
    if (this.needsRefresh) {
      updateSoftKeys();
      this.needsRefresh = false;
    } 
    if (this.lastKey != -1) {
      int k = this.lastKey;
      clearKeyState();
      if (k == 9)
        return 1; 
    } 
    // Example: two 10 ms ticks return 0 and then pass dt 20; a 500 ms stall is clamped to 333.
    this.timeAccumulator += elapsed;
    if (this.timeAccumulator < 16)
      return 0; 
    int dt = this.timeAccumulator;
    if (dt > 333)
      dt = 333; 
    this.timeAccumulator = 0;
    int ret = GameController.update(dt);
    int injected = Flags.peek();
    if (injected != 0) {
      ret = injected;
      Flags.clear();
    } 
    // Results 4 and 2 both leave the race, and only 4 sets backPressed. Modes 0, 1 and 2 turn them
    // into 16, 18 and 19; any other mode returns them unchanged.
    if ((ret == 4) || (ret == 2)) {
      backPressed = (ret == 4);
      if (gameMode == 0)
        return 16; 
      if (gameMode == 1)
        return 18; 
      if (gameMode == 2)
        return 19; 
    } 
    return ret;
  } 
  public static void render(Graphics graphics) {
    Navigator.beginFrame();
    Navigator.endFrame();
    GameController.paint(graphics);
  } 

  public final void keyChanged(int keyCode, int type) {
    if ((type == 0) || (type == 1)) {
      int key = Navigator.mapKey(keyCode);
      int mask = 0;
      // Codes not listed leave mask at 0, so no bit changes.
      switch (key) {
        case 52:
          mask = 1;
          break;
        case 54:
          mask = 2;
          break;
        case 56:
          mask = 8;
          break;
        case 50:
          mask = 4;
          break;
        case 42:
          mask = 32;
          break;
        case 48:
          mask = 128;
          break;
        case 35:
          mask = 64;
          break;
        case 53:
          mask = 16;
          break;
      } 
      if (type == 0) {
        this.keyMask |= mask;
      } else {
        this.keyMask &= ~mask;
      } 
    } 
    // The mask is still published and the event forwarded for types other than 0 and 1.
    Flags.set(this.keyMask);
    GameController.onKey(keyCode, type);
    this.lastKey = -1;
  } 

  public static void clearInput() {
    Flags.reset();
  } 

  public final void prepareFrame() {
    clearKeyState();
    this.needsRefresh = true;
    Navigator.clearCommands();
  } 

  public final void requestRedraw() {
    this.needsRefresh = true;
    this.pendingMode = 0;
  } 

  private void clearKeyState() {
    this.lastKey = -1;
    this.keyMask = 0;
  } 

  private void updateSoftKeys() {
    Renderer.clearCommands();
    // Only mode 0 gets a command: 1 while a controller dialog is open, otherwise 9.
    switch (this.commandMode) {
      case 0:
        if (GameController.dialogOpen) {
          Renderer.addCommand(1);
          return;
        } 
        Renderer.addCommand(9);
        return;
    } 
  } 
}
