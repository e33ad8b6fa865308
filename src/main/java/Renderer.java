import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Renderer {
  public static int gameState;
  public static Font2 mainPanel;
  public static Font2 menuPanel;
  public static Font2 infoPanel;
  public static int selected;
  public static GameProgress[] items = new GameProgress[1];
  public static int currentItem;
  public static int count;

  public static void init(Font2 main, Font2 menu, Font2 pause) {
    mainPanel = main;
    menuPanel = menu;
    infoPanel = pause;
    Font.getFont(32, 1, 8);
  }

  public static void showScores(Form form) {
    String[] scoreTexts;
    String[] names;
    (scoreTexts = new String[10])[0] = Navigator.getText(126);
    scoreTexts[1] = Navigator.getText(127);
    scoreTexts[2] = Navigator.getText(128);
    scoreTexts[3] = Navigator.getText(129);
    scoreTexts[4] = Navigator.getText(130);
    scoreTexts[5] = Navigator.getText(131);
    scoreTexts[6] = Navigator.getText(132);
    scoreTexts[7] = Navigator.getText(133);
    scoreTexts[8] = Navigator.getText(134);
    scoreTexts[9] = Navigator.getText(135);
    int n;

    n = items[currentItem].sumCellTimes();
    names = new String[10];

    names[0] = new StringBuffer().append(GameProgress.scoreTable[0]).append("").toString();
    names[1] = new StringBuffer().append(GameProgress.scoreTable[1]).append("").toString();
    names[2] = new StringBuffer().append(GameProgress.scoreTable[2]).append("").toString();
    names[3] = new StringBuffer().append(GameProgress.scoreTable[3]).append("").toString();
    names[4] = new StringBuffer().append(GameProgress.scoreTable[4]).append("").toString();
    names[5] = new StringBuffer().append(GameProgress.scoreTable[5]).append("").toString();
    names[6] = new StringBuffer().append(GameProgress.scoreTable[6]).append("").toString();
    names[7] = new StringBuffer().append(GameProgress.scoreTable[7]).append("").toString();
    names[8] = new StringBuffer().append(GameProgress.scoreTable[8]).append("").toString();
    names[9] = new StringBuffer().append(n).append("").toString();
    int n2 = 9;
    String curString;
    String tmpString;
    int[] tmp_scores;
    tmp_scores = new int[10];
    for (int i = 0; i < 10; i++) {
      tmp_scores[i] = GameProgress.scoreTable[i];
    } 
    tmp_scores[9] = n;
    for (int i = 9; i >= 1; i--) {
      if (tmp_scores[i] >= tmp_scores[i - 1]) {
        n2 = i - 1;
        int tmpScore = tmp_scores[i - 1];
        tmp_scores[ i - 1] = tmp_scores[i];
        tmp_scores[i] = tmpScore;
        tmpString = scoreTexts[i-1];
        curString = names[i-1];

        scoreTexts[i-1] =  scoreTexts[i];

        names[i-1] = names[i];
        names[i ] = curString;

        scoreTexts[i ] = tmpString;
      } 
    } 
    int form_id = 1;
    form.init(form_id, 10, 3);
    form.setTitle(Navigator.getText(77), null, 3);
    for (int i = 0; i < 10; i++) {
      int[] join = {14, 56, 30};
      int[] align = {6, 2, 6};
      // the text for the top ten:
      String[] items = { new StringBuffer().append(i + 1).append(".").toString(),
                               new StringBuffer().append("").append(scoreTexts[i]).toString(),
                               new StringBuffer().append(tmp_scores[i]).append("").toString()
                           };

      form.setRow(i, join, align, items);
    } 
    form.softKeys[form_id] = 5;
    form.setSelection(n2);
    form.layout(form.width, form.height);
    form.forceUpdate = 1;
    form.handleKey(0);
    form.forceUpdate = 0;
  }

  public static void playSound(int key) {
    Navigator.addCommand(key , 0);
  }

  public static void shutdown() {
    Navigator.clearCommands();
  }

  public abstract void paint(Graphics g, int index);
  public abstract void showForm(Form form);
  public abstract void showFormAt(Form form, int value);
  public abstract void addItem(Form form, int index, int align, String text, String text2, Image[] icons, int iconCount, int width);
  public abstract void addRow(int i1, Form form,int i2, String str, Image icons[],int val1, int val2, int val3);
  public abstract void addRowWithLabels(int index1, Form form, int align, String text, Image[] icons, String[] names, Image[] other_icons, int width);
  public abstract void addCell(int index, Form form, int align, int id, String text, Image icons[], int height);
  public abstract void setSize(Form form, int width, int height);
  public abstract void addLabel(Form form, String text, Image icon, int id);
  public abstract void setRange(int index1, Form form, int align, int a2, int width);
  public abstract boolean isEnabled(int key);
  public abstract void setFocus(int index, Form form, int align);
  public abstract void refresh();
  public abstract void reset();
  public abstract boolean isVisible(int key);
  public abstract void setCursor(int width, int height);
  public abstract void moveCursor(int width, int a2);
  public abstract void select(int x, int y);
  public abstract void setActive(boolean state);
  public abstract int getCount(int key);
  public abstract int getIndex(int key);
  public abstract boolean isMatch(int width, int height);
  public abstract String formatText(int x, int y,int z);
  public abstract void drawBar(int x, int a1,int width);
  public abstract void drawItem(int key, Graphics g, Box box);
  public abstract void drawIcon(int x, Graphics gr); 
  public abstract void updateState(int key);
  public abstract boolean checkState(int key);
  public abstract void attach(int x, int y, Form form);
  public abstract int  measure(int width, int height);
}
