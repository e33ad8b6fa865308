/*
 * Ranks a set of race results by time or by score and paints them as a results table. Callers fill
 * the static timeValues, scoreValues and racedCount; setup(1) then rounds and sorts the results,
 * counts the entries tied for best and lays out the screen, while setup(0) dismisses it. paint
 * draws the tied-best rows inside the title box and the rest below it. update maps the two soft
 * keys to return codes and resets racedCount on leaving.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreScreen extends BaseScreen
{
  public static int[] timeValues;
  public static int[] scoreValues;
  /**
   * setup does nothing until this reaches entryCount.
   */
  public static int racedCount;
  public static int round;
  private Font2 titleFont;
  private Font2 rowFont;
  private Font2 hintFont;
  private int titleHeight;
  private int rowHeight;
  private int entryCount;
  private String[] rowLabels;
  /**
   * Original entry index for each sorted position, used to number the players in rowLabels.
   */
  private int[] order;
  private int topCount;
  private String[][] labelTexts;
  private int[] layoutPositions;
  private final int footerHeight = Navigator.softKeyHeight();
  private final int rightMargin = 3;
  /** Set when the layout is done; nothing reads it. */
  private boolean layoutDone;

  private void dismiss()
  {
    reset();
  }

  /**
   * entryCount is taken from timeValues.length, so that array must be assigned before
   * construction; replacing it later does not change entryCount.
   */
  public ScoreScreen(Font2 titleFont, Font2 rowFont, Font2 hintFont)
  {
    this.titleFont = titleFont;
    this.rowFont = rowFont;
    this.hintFont = hintFont;
    this.titleHeight = this.titleFont.getHeight();
    this.rowHeight = this.rowFont.getHeight();
    this.hintFont.getHeight();
    this.entryCount = timeValues.length;
    this.titleTextId = 206;
  }

  public final void setup(int step)
  {
    // Waits until every entry has a result; earlier calls do nothing.
    if (racedCount < this.entryCount)
      return;
    if (step == 0)
    {
      dismiss();
      return;
    }
    if (step != 1)
      return;
    this.order = new int[this.entryCount];
    // Truncates each time to a multiple of ten, e.g. 1237 to 1230, and starts order as the
    // identity 0, 1, 2 and so on.
    int i = 0;
    while (i < this.entryCount)
    {
      // times are compared in steps of ten
      timeValues[i] = (timeValues[i] / 10 * 10);
      this.order[i] = i;
      ++i;
    }
    if (GameCanvas.scoringMode == 0)
    {
      // lowest time first
      int idx;
      // Bubble sort with entryCount passes; swapping only on strictly greater keeps tied entries
      // in their original order. Only timeValues and order move, and scoreValues is left as it
      // was.
      for (int j = 0; j < this.entryCount; ++j)
        for (idx = 0; idx < this.entryCount - 1; ++idx)
          if (timeValues[idx] > timeValues[(idx + 1)])
          {
            int tmpTime = timeValues[idx];
            timeValues[idx] = timeValues[(idx + 1)];
            timeValues[(idx + 1)] = tmpTime;
            int tmpOrder = this.order[idx];
            this.order[idx] = this.order[(idx + 1)];
            this.order[(idx + 1)] = tmpOrder;
          }
      // After sorting, the entries tied with the best are the first topCount; times 1230, 1230 and
      // 1500 give topCount 2.
      this.topCount = 1;
      idx = 1;
      while (idx < this.entryCount)
      {
        if (timeValues[0] == timeValues[idx])
          this.topCount += 1;
        ++idx;
      }
    }
    else
    {
      // highest score first
      for (int j = 0; j < this.entryCount; ++j)
        for (int idx = 0; idx < this.entryCount - 1; ++idx)
          if (scoreValues[idx] < scoreValues[(idx + 1)])
          {
            // Uses the same pass structure as the time sort but in descending order, moving only
            // scoreValues and order.
            int tmpScore = scoreValues[idx];
            scoreValues[idx] = scoreValues[(idx + 1)];
            scoreValues[(idx + 1)] = tmpScore;
            int tmpOrder = this.order[idx];
            this.order[idx] = this.order[(idx + 1)];
            this.order[(idx + 1)] = tmpOrder;
          }
      this.topCount = 1;
      int pos = 1;
      while (pos < this.entryCount)
      {
        if (scoreValues[0] == scoreValues[pos])
          this.topCount += 1;
        ++pos;
      }
    }
    this.labelTexts = new String[2][1];
    // Uses text 117 for a single winner and 118 when several share the best result.
    this.labelTexts[0][0] = Navigator.getText((this.topCount == 1) ? 117 : 118);
    this.labelTexts[1][0] = Navigator.getText(119);
    // Slots 0 and 1 are the box x and y, 2 and 3 its width and height, 4 the rows below it, 5 the
    // total height, 6 and 7 the title position, 8 the row text x, 9 the first tied row y, 10 the
    // value column x, 11 the first lower row y.
    this.layoutPositions = new int[12];
    this.layoutPositions[2] = (this.width - 12);
    this.layoutPositions[0] = 6;
    // Leaves room for the title and topCount rows plus padding above and below; titleHeight 20,
    // topCount 1 and padding 4 give 48.
    this.layoutPositions[3] = (this.titleHeight * (this.topCount + 1) + (this.padding << 1));
    this.layoutPositions[4] = (this.entryCount - this.topCount);
    this.layoutPositions[5] = (this.layoutPositions[3] + this.padding + this.layoutPositions[4] * this.rowHeight);
    // Centres the whole block in the space above the soft keys; height 320, footer 20 and total
    // 200 give y 50.
    this.layoutPositions[1] = ((this.height - this.footerHeight - this.layoutPositions[5]) / 2);
    this.layoutPositions[6] = ((this.width - this.titleFont.stringWidth(this.labelTexts[0][0])) / 2);
    this.layoutPositions[7] = (this.layoutPositions[1] + this.padding / 2);
    this.layoutPositions[8] = (this.layoutPositions[0] + 1);
    this.layoutPositions[9] = (this.layoutPositions[7] + this.titleHeight);
    // Right-aligns the value column against the box edge, leaving room for a time like "0:00:00 "
    // or for five digits.
    if (GameCanvas.scoringMode == 0)
      this.layoutPositions[10] = (this.layoutPositions[0] + this.layoutPositions[2] - this.rowFont.stringWidth("0:00:00 ") - this.rightMargin);
    else
      this.layoutPositions[10] = (this.layoutPositions[0] + this.layoutPositions[2] - this.rowFont.stringWidth("0") * 5 - this.rightMargin);
    this.layoutPositions[11] = (this.layoutPositions[1] + this.layoutPositions[3] + this.padding);
    this.rowLabels = new String[this.entryCount];
    int row = 0;
    while (row < this.entryCount)
    {
      // Builds each label from the rank, text 119 and the player's original number, so the number
      // follows the entry after sorting.
      this.rowLabels[row] = (row + 1 + ". " + this.labelTexts[1][0] + " " + (this.order[row] + 1));
      ++row;
    }
    this.layoutDone = true;
  }

  protected final void updateSoftKeys()
  {
    Navigator.clearCommands();
    Navigator.addCommand(1, 0);
    Navigator.addCommand(13, 0);
  }

  public final int update(int dt)
  {
    super.update(dt);
    // Command 13 leaves with code 28 without touching racedCount.
    if (super.keyCode == 13)
      return 28;
    // Command 1 or bit 0x10 of keyState clears racedCount, so setup waits for a full new set of
    // results, and returns 47 or 48 by scoring mode.
    if ((super.keyCode == 1) || ((this.keyState & 0x10) != 0))
    {
      racedCount = 0;
      if (GameCanvas.scoringMode == 0)
        return 47;
      return 48;
    }
    // Discards input that matched no action and returns 0.
    clearInput();
    return 0;
  }

  /**
   * Needs setup(1) to have built layoutPositions, labelTexts and rowLabels.
   */
  public final void paint(Graphics graphics)
  {
    background.paint(graphics);
    Box.draw(graphics, this.layoutPositions[0], this.layoutPositions[1], this.layoutPositions[2], this.layoutPositions[3]);
    this.titleFont.drawString(graphics, this.labelTexts[0][0], this.layoutPositions[6], this.layoutPositions[7], 20);
    int i;
    // rows sharing the best result are drawn inside the title box
    for (i = 0; i < this.topCount; ++i)
    {
      this.rowFont.drawString(graphics, this.rowLabels[i], this.layoutPositions[8], this.layoutPositions[9] + this.rowHeight * i, 20);
      if (GameCanvas.scoringMode == 0)
        drawTime(graphics, this.rowFont, timeValues[i], this.layoutPositions[10], this.layoutPositions[9] + this.rowHeight * i);
      else
        drawNumber(graphics, this.rowFont, scoreValues[i], 5, this.layoutPositions[10], this.layoutPositions[9] + this.rowHeight * i, false);
    }
    for (i = this.topCount; i < this.entryCount; ++i)
    {
      // The remaining rows start at slot 11, below the box, with y counted from their own first
      // row.
      this.rowFont.drawString(graphics, this.rowLabels[i], this.layoutPositions[8], this.layoutPositions[11] + this.rowHeight * (i - this.topCount), 20);
      if (GameCanvas.scoringMode == 0)
        drawTime(graphics, this.rowFont, timeValues[i], this.layoutPositions[10], this.layoutPositions[11] + this.rowHeight * (i - this.topCount));
      else
        drawNumber(graphics, this.rowFont, scoreValues[i], 5, this.layoutPositions[10], this.layoutPositions[11] + this.rowHeight * (i - this.topCount), false);
    }
  }
}
