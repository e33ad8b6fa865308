/*
 * Shows a one-column statistics panel computed from a GameProgress. setup takes action 0 to set
 * the title text id, 1 to compute eight formatted lines and 2 to lay them out in a Box. buildForm
 * reads lines and titleTextId, so actions 0 and 1 must come first. update and handlePointer
 * forward input to the box, and update returns 49 once the base screen reaches state 5.
 */
import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends BaseScreen {
    private Font2 fontA;
    private Font2 fontB;
    private Font2 fontC;
    private GameProgress data;
  private String[][] lines;
  private Box box;
  /** Set when the form is built; nothing reads it. */
  private boolean built;
    private static final int BEST_LEVEL_ROW;
    private static final int ROW_COUNT;
    private static final int[] LABEL_IDS;
    private static final int[] WORLD_NAME_IDS;

   static {
   BEST_LEVEL_ROW = 7;
   ROW_COUNT = 8;

       // Label text ids indexed by row; the last one belongs to BEST_LEVEL_ROW.
       LABEL_IDS = new int[]{166,167,168,169,171,172,173,170};

       // One name per grid row, nine in all, matching the 9-row loop in buildStats.
       WORLD_NAME_IDS = new int[]{138,139,140,141,142,143,144,145,146};               
       
  }

  public StatsScreen(Font2 fontA,Font2 fontB,Font2 fontC, GameProgress data) {
    this.fontA = fontA;
    this.fontB = fontB;
    this.fontC = fontC;
    this.fontA.prepare();
    this.fontB.prepare();
    this.fontC.prepare();
    this.data = data;
  }

  public final void setup(int action) {
    if (action == 0) {
      titleTextId = 75;
      return;
    }
    if (action == 1) {
      buildStats();
      return;
    }
    if (action == 2) {
      buildForm();
      built = true;
    }
  }

  public final void buildStats() {
    // Each row starts as its raw label and is then replaced below by its formatted version, all
    // eight rows included.
    lines = new String[ROW_COUNT][1];
    for (int i = 0; i < ROW_COUNT; i++) {
      lines[i][0] = Navigator.getText(LABEL_IDS[i]);
    }

  int cellTimeTotal = 0;
  int bestRow = 0;
  int bestCol = 0;
  int bestScore = 0;
  int count = 0;
  int sum = 0;

  // The grid is 9 rows of 11 cells, indexed j * 11 + k in the flat getCellValue and cellFlags
  // views. The best cell has the highest positive score, and the <= test lets a later cell win a
  // tie.
  for (int j = 0; j < 9; j++) {
      for (int k = 0; k < 11; k++) {
          sum += data.getCellValue(j * 11 + k);
          cellTimeTotal += data.cellTimes[j][k];
          if ((bestScore <= data.cellScores[j][k]) && (data.cellScores[j][k] > 0)) {
              bestCol = k;
              bestRow = j;
              bestScore = data.cellScores[j][k];
          }
      }
  }

  // count tallies cells whose cellFlags have bit value 4 set.
  for (int cell = 0; cell < 99; cell++) {
      if ((data.cellFlags[cell] & 4) != 0) {
          count++;
      }
  }

  lines[0][0] = Navigator.format(Navigator.getText(LABEL_IDS[0]), new String[]{new StringBuffer().append("").append(MathUtil.formatTime(cellTimeTotal)).toString()});

  // playTime is split into hours, minutes and seconds; 3,725,000 ms gives 1, 2 and 5.
  int timeSeconds = data.playTime / 1000;
  int timeHours = timeSeconds / 3600;

  int timeMinutes = (timeSeconds -= timeHours * 3600) / 60;

  lines[1][0] = Navigator.format(Navigator.getText(LABEL_IDS[1]), new String[]{
      new StringBuffer().append("").append(timeHours).toString(), 
      new StringBuffer().append("").append(timeMinutes).toString(), 
      new StringBuffer().append("").append(timeSeconds - timeMinutes * 60).toString()
  });

  lines[2][0] = Navigator.format(Navigator.getText(LABEL_IDS[2]), new String[]{new StringBuffer().append("").append(sum).toString()});

  int length = 11 * 9;
  // Averages two integer percentages, sum against 45 per cell and count against 99 cells. Example:
  // sum 2227 and count 50 give 49 and 50, so 49 is shown.
  lines[3][0] = Navigator.format(Navigator.getText(LABEL_IDS[3]), new String[]{new StringBuffer().append("").append((sum * 100 / (45 * length) + count * 100 / length) / 2).toString()});

  String worldName = Navigator.getText(WORLD_NAME_IDS[bestRow]);
  String levelName = new StringBuffer().append(Navigator.getText(147)).append(" ").append(bestCol + 1).toString();
  // With no positive score, both placeholders become a single space.
  if (bestScore == 0) {
      worldName = " ";
      levelName = " ";
  }
  lines[BEST_LEVEL_ROW][0] = Navigator.format(Navigator.getText(LABEL_IDS[BEST_LEVEL_ROW]), new String[]{worldName, levelName});

  lines[4][0] = Navigator.format(Navigator.getText(LABEL_IDS[4]), new String[]{new StringBuffer().append("").append(data.mistakes).toString()});
  lines[5][0] = Navigator.format(Navigator.getText(LABEL_IDS[5]), new String[]{new StringBuffer().append("").append(count).toString()});
  lines[6][0] = Navigator.format(Navigator.getText(LABEL_IDS[6]), new String[]{new StringBuffer().append("").append(MathUtil.formatTime(data.totalTime)).toString()});

    }

  public final void buildForm() {
    box = new Box();
    box.init(1, ROW_COUNT, 0);
    box.setTitle(Navigator.getText(titleTextId).toUpperCase(), null, 3);
    for (int i = 0; i < ROW_COUNT; i++) {
      box.setCell(i, 1, lines[i][0], null, 0);
    }
    box.layout(super.width, height);
    box.setStyle(3);
  }

  protected final void updateSoftKeys() {
    Navigator.addCommand(5, 0);
  }

  public final int update(int dt) {
    int result = 0;
    super.update(dt);
    box.handleKey(dt);
    if (super.state == 5) {
      result = 49;
    }
   return result;
  }

  public final void paint(Graphics g) {
    // The gradient fills the screen area before the box draws over it.
    Form.drawGradient(g, 0, 0, super.width, height, 1141255, 6988587, 3);
    box.paint(g);
  }

  public final void handlePointer(int x, int y) {
    super.handlePointer(x, y);
    box.handlePointer(x, y);
  }
}
