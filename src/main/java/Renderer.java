/*
 * Shared static state and helpers for screen drawing, plus the abstract hooks a concrete renderer
 * implements. init stores three fonts for later use. showScores merges the current game's total
 * cell time into a fixed ten-entry score table, ranks it, and fills a three-column Form with the
 * result, with the player's row selected. addCommand and clearCommands pass straight through to
 * Navigator, and the abstract methods are left for subclasses to supply.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Renderer {
  public static int shownIndex;
  public static Font2 mainFont;
  public static Font2 menuFont;
  public static Font2 infoFont;
  public static int selected;
  /**
   * Holds one GameProgress by default; showScores reads items[currentItem], so currentItem must
   * stay below the array length and that slot must be non-null.
   */
  public static GameProgress[] items = new GameProgress[1];
  public static int currentItem;
  public static int playerCount;

  public static void init(Font2 main, Font2 menu, Font2 info) {
    mainFont = main;
    menuFont = menu;
    infoFont = info;
    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  }

  /**
   * Builds a ten-row score view on the given form. Entries 0 to 8 come from
   * GameProgress.scoreTable, while slot 9 is replaced by the player's score, so table entry 9 is
   * never shown.
   */
  public static void showScores(Form form) {
    String[] names;
    String[] scoreStrings;
    (names = new String[10])[0] = Navigator.getText(126);
    names[1] = Navigator.getText(127);
    names[2] = Navigator.getText(128);
    names[3] = Navigator.getText(129);
    names[4] = Navigator.getText(130);
    names[5] = Navigator.getText(131);
    names[6] = Navigator.getText(132);
    names[7] = Navigator.getText(133);
    names[8] = Navigator.getText(134);
    names[9] = Navigator.getText(135);
    int playerScore;

    // The player's score is the sum of the current item's cell times, taken before ranking.
    playerScore = items[currentItem].sumCellTimes();
    scoreStrings = new String[10];

    scoreStrings[0] = new StringBuffer().append(GameProgress.scoreTable[0]).append("").toString();
    scoreStrings[1] = new StringBuffer().append(GameProgress.scoreTable[1]).append("").toString();
    scoreStrings[2] = new StringBuffer().append(GameProgress.scoreTable[2]).append("").toString();
    scoreStrings[3] = new StringBuffer().append(GameProgress.scoreTable[3]).append("").toString();
    scoreStrings[4] = new StringBuffer().append(GameProgress.scoreTable[4]).append("").toString();
    scoreStrings[5] = new StringBuffer().append(GameProgress.scoreTable[5]).append("").toString();
    scoreStrings[6] = new StringBuffer().append(GameProgress.scoreTable[6]).append("").toString();
    scoreStrings[7] = new StringBuffer().append(GameProgress.scoreTable[7]).append("").toString();
    scoreStrings[8] = new StringBuffer().append(GameProgress.scoreTable[8]).append("").toString();
    scoreStrings[9] = new StringBuffer().append(playerScore).append("").toString();
    int playerRow = 9;
    String curString;
    String tmpString;
    int[] scores;
    scores = new int[10];
    for (int i = 0; i < 10; i++) {
      scores[i] = GameProgress.scoreTable[i];
    } 
    scores[9] = playerScore;
    // A single upward pass moves the player's score from slot 9 toward the top while it is at
    // least the entry above, so ties rank the player higher; names swap in step and playerRow
    // records the last swap. Example: table 900, 800, ..., 100 and player 650 passes 100 through
    // 600, stops under 700, and leaves playerRow 3, shown as rank 4.
    for (int i = 9; i >= 1; i--) {
      if (scores[i] >= scores[i - 1]) {
        playerRow = i - 1;
        int tmpScore = scores[i - 1];
        scores[ i - 1] = scores[i];
        scores[i] = tmpScore;
        tmpString = names[i-1];
        curString = scoreStrings[i-1];

        names[i-1] =  names[i];

        scoreStrings[i-1] = scoreStrings[i];
        scoreStrings[i ] = curString;

        names[i ] = tmpString;
      } 
    } 
    int form_id = 1;
    form.init(form_id, 10, 3);
    form.setTitle(Navigator.getText(77), null, 3);
    for (int i = 0; i < 10; i++) {
      // Column widths 14, 56 and 30 add up to 100; each row shows a 1-based rank, the name and the
      // numeric score from the ranked arrays.
      int[] widths = {14, 56, 30};
      int[] aligns = {6, 2, 6};
      // the text for the top ten:
      String[] texts = { new StringBuffer().append(i + 1).append(".").toString(),
                               new StringBuffer().append("").append(names[i]).toString(),
                               new StringBuffer().append(scores[i]).append("").toString()
                           };

      form.setRow(i, widths, aligns, texts);
    } 
    form.softKeys[form_id] = 5;
    // Selects the row where the player's score landed.
    form.setSelection(playerRow);
    form.layout(form.width, form.height);
    // One handleKey pass with no key runs while forceUpdate is 1; clearing the flag afterward
    // leaves later key calls running without it.
    form.forceUpdate = 1;
    form.handleKey(0);
    form.forceUpdate = 0;
  }

  public static void addCommand(int key) {
    // Registers the command with 0 as Navigator's second argument.
    Navigator.addCommand(key , 0);
  }

  public static void clearCommands() {
    Navigator.clearCommands();
  }

  /**
   * Subclasses supply drawing, form building and input handling through these hooks; nothing in
   * this class calls them.
   */
  public abstract void paint(Graphics g, int percent);
  public abstract void finishForm(Form form);
  public abstract void setFormStyle(Form form, int style);
  public abstract void addItem(Form form, int item, int mode, String label, String value, Image[] icons, int maxLength, int target);
  public abstract void addRow(int slot, Form form,int item, String text, Image icons[],int low, int high, int target);
  public abstract void addRowWithLabels(int slot, Form form, int item, String text, Image[] icons, String[] options, Image[] optionIcons, int target);
  public abstract void addCell(int slot, Form form, int item, int type, String text, Image icons[], int target);
  public abstract void setFormCommand(Form form, int command, int side);
  public abstract void addLabel(Form form, String text, Image icon, int align);
  public abstract void configureForm(int slot, Form form, int type, int count, int flags);
  public abstract boolean isEnabled(int slot);
  public abstract void prepareForm(int index, Form form, int phase);
  public abstract void refresh();
  public abstract void pause();
  public abstract boolean isVisible(int index);
  public abstract void releaseKey(int oldKey, int newKey);
  public abstract void setupStep(int index, int step);
  public abstract void select(int key, int step);
  public abstract void setActive(boolean state);
  public abstract int getCount(int index);
  public abstract int getSelectSteps(int key);
  public abstract boolean isMatch(int key, int other);
  public abstract String formatText(int slot, int id,int item);
  public abstract void handleKey(int index, int keyCode,int type);
  public abstract void drawItem(int index, Graphics g, Box box);
  public abstract void paintScreen(int index, Graphics g); 
  public abstract void updateState(int index);
  public abstract boolean checkState(int index);
  public abstract void attach(int oldIndex, int newIndex, Form form);
  public abstract int  nextIndex(int index, int dt);
}
