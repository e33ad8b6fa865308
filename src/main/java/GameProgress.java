/*
 * Holds a player's saved progress over a grid of 9 levels by 11 steps, plus counters and one-time
 * notice flags. load and save read and write one fixed binary layout through Data streams, field
 * for field in the same order, so any change to one must be mirrored in the other. reset builds
 * the starting state, with only level 0 and its first step open. advance opens the next step, or
 * the next level, when the player stands at the furthest position reached. getCellValue derives a
 * per-cell value from the static time and flag arrays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * The saved progress. The fields that the level screens read without an object (and getCellValue)
 * are static; the one GameProgress object (Renderer.items[0]) loads, saves and resets them with
 * the rest.
 */
public final class GameProgress
{
  public boolean active;
  public static boolean[] levelUnlocked;
  public static boolean[][] cellCleared;
  public static int[][] cellTimes;
  public int[][] cellScores;
  /**
   * Flat array of 99 bytes indexed row * 11 + col, parallel to the 9-by-11 grids; getCellValue
   * tests its bits 0x1 and 0x2.
   */
  public static byte[] cellFlags;
  public boolean[][] cellFlagged;
  public int openedCount;
  public static boolean[] achievementFlags;
  public int mistakes;
  public int totalTime;
  public int playTime;
  public static int currentLevel;
  public static int currentStep;
  public static int maxLevel;
  public static int maxStep;
  public byte unlockedTrains;
  public int lives;
  public int points;
  public int streak;
  public boolean worldOpened;
  public int wins;
  public int losses;
  public boolean lockedTrainNoticePending;
  public boolean trainHelpPending;
  public boolean lastLevelAnnounced;
  private boolean muted;
  public boolean hotSeatAnnounced;
  public boolean challengeAnnounced;
  private int bonus;
  public static final int[] scoreTable = { 378000, 343000, 293000, 260000, 213000, 164000, 117000, 77000, 32000, 10000, 0 };

  /**
   * Allocates every array itself, so it can run on a fresh object before reset, and reads in
   * exactly the order save writes. Each cell takes 11 bytes (boolean, int, int, byte, boolean),
   * each level 122 bytes with its unlock flag, and the whole record 1187 bytes. A short stream
   * ends in an EOFException from DataInputStream, and the fields read before that point keep their
   * new values.
   */
  public final void load(DataInputStream input)
    throws IOException
  {
    this.active = input.readBoolean();
    this.levelUnlocked = new boolean[9];
    this.cellCleared = new boolean[9][11];
    this.cellScores = new int[9][11];
    this.cellTimes = new int[9][11];
    this.cellFlags = new byte[99];
    this.cellFlagged = new boolean[9][11];
    for (int row = 0; row < 9; ++row)
    {
      this.levelUnlocked[row] = input.readBoolean();
      for (int col = 0; col < 11; ++col)
      {
        this.cellCleared[row][col] = input.readBoolean();
        this.cellTimes[row][col] = input.readInt();
        this.cellScores[row][col] = input.readInt();
        this.cellFlags[(row * 11 + col)] = input.readByte();
        this.cellFlagged[row][col] = input.readBoolean();
      }
    }
    this.openedCount = input.readInt();
    this.achievementFlags = new boolean[21];
    for (int i = 0; i < 21; ++i)
      this.achievementFlags[i] = input.readBoolean();
    this.mistakes = input.readInt();
    this.totalTime = input.readInt();
    this.playTime = input.readInt();
    this.currentLevel = input.readInt();
    this.currentStep = input.readInt();
    this.maxLevel = input.readInt();
    this.maxStep = input.readInt();
    this.unlockedTrains = input.readByte();
    this.lives = input.readInt();
    this.points = input.readInt();
    this.streak = input.readInt();
    // lives is stored twice; the second value wins
    this.lives = input.readInt();
    this.wins = input.readInt();
    this.losses = input.readInt();
    this.bonus = input.readInt();
    this.lockedTrainNoticePending = input.readBoolean();
    this.trainHelpPending = input.readBoolean();
    this.lastLevelAnnounced = input.readBoolean();
    this.muted = input.readBoolean();
    this.hotSeatAnnounced = input.readBoolean();
    this.challengeAnnounced = input.readBoolean();
  }

  /**
   * Writes the same 1187-byte layout that load reads, including lives twice; worldOpened is not
   * written. The arrays must already exist, from load or reset. Returns the stream it was given so
   * callers can chain.
   */
  public final DataOutputStream save(DataOutputStream output)
    throws IOException
  {
    output.writeBoolean(this.active);
    for (int row = 0; row < 9; ++row)
    {
      output.writeBoolean(this.levelUnlocked[row]);
      for (int col = 0; col < 11; ++col)
      {
        output.writeBoolean(this.cellCleared[row][col]);
        output.writeInt(this.cellTimes[row][col]);
        output.writeInt(this.cellScores[row][col]);
        output.writeByte(this.cellFlags[(row * 11 + col)]);
        output.writeBoolean(this.cellFlagged[row][col]);
      }
    }
    output.writeInt(this.openedCount);
    for (int i = 0; i < 21; ++i)
      output.writeBoolean(this.achievementFlags[i]);
    output.writeInt(this.mistakes);
    output.writeInt(this.totalTime);
    output.writeInt(this.playTime);
    output.writeInt(this.currentLevel);
    output.writeInt(this.currentStep);
    output.writeInt(this.maxLevel);
    output.writeInt(this.maxStep);
    output.writeByte(this.unlockedTrains);
    output.writeInt(this.lives);
    output.writeInt(this.points);
    output.writeInt(this.streak);
    output.writeInt(this.lives);
    output.writeInt(this.wins);
    output.writeInt(this.losses);
    output.writeInt(this.bonus);
    output.writeBoolean(this.lockedTrainNoticePending);
    output.writeBoolean(this.trainHelpPending);
    output.writeBoolean(this.lastLevelAnnounced);
    output.writeBoolean(this.muted);
    output.writeBoolean(this.hotSeatAnnounced);
    output.writeBoolean(this.challengeAnnounced);
    return output;
  }

  public final void reset()
  {
    this.active = true;
    this.levelUnlocked = new boolean[9];
    this.cellCleared = new boolean[9][11];
    this.cellTimes = new int[9][11];
    this.cellScores = new int[9][11];
    this.cellFlags = new byte[99];
    this.cellFlagged = new boolean[9][11];
    for (int row = 0; row < 9; ++row)
    {
      this.levelUnlocked[row] = false;
      for (int col = 0; col < 11; ++col)
      {
        this.cellCleared[row][col] = false;
        this.cellTimes[row][col] = 0;
        this.cellScores[row][col] = 0;
        this.cellFlags[(row * 11 + col)] = 0;
        this.cellFlagged[row][col] = false;
      }
    }
    // The starting state opens level 0 and its step 0, which is why openedCount starts at 1 rather
    // than 0.
    this.levelUnlocked[0] = true;
    this.cellCleared[0][0] = true;
    this.openedCount = 1;
    this.achievementFlags = new boolean[21];
    for (int i = 0; i < 21; ++i)
      this.achievementFlags[i] = false;
    this.mistakes = 0;
    this.totalTime = 0;
    this.playTime = 0;
    this.currentLevel = 0;
    this.currentStep = 0;
    this.maxLevel = 0;
    this.maxStep = 0;
    this.unlockedTrains = 1;
    this.lives = 0;
    this.points = 0;
    this.streak = 0;
    this.wins = 0;
    this.losses = 0;
    this.bonus = 0;
    this.lockedTrainNoticePending = true;
    this.trainHelpPending = true;
    this.lastLevelAnnounced = false;
    this.muted = false;
    this.hotSeatAnnounced = false;
    this.challengeAnnounced = false;
  }

  /**
   * Opens a new cell only when the current position equals the furthest one reached; replaying an
   * earlier cell changes nothing but worldOpened. Example: level 0 with steps 0 to 3 cleared and
   * current = max = (0,3) clears step 4, moves current and max to (0,4) and adds 1 to openedCount.
   */
  public final void advance()
  {
    this.worldOpened = false;
    if ((this.currentLevel != this.maxLevel) || (this.currentStep != this.maxStep))
      return;
    int i = 0;
    // open the next step of the current level
    while (i < 11)
    {
      if (!this.cellCleared[this.currentLevel][i])
      {
        this.cellCleared[this.currentLevel][i] = true;
        this.maxStep = i;
        this.currentStep = i;
        this.openedCount += 1;
        break;
      }
      i += 1;
    }
    this.worldOpened = false;
    // all steps open: unlock the next level
    if (i == 11)
      for (int level = 0; level < 9; level += 1)
        if (!this.levelUnlocked[level])
        {
          // Takes the lowest-numbered locked level, moves current and max to its step 0 and marks
          // that step cleared; worldOpened tells the caller a new level opened. With all nine
          // levels unlocked, nothing further changes.
          this.levelUnlocked[level] = true;
          this.maxLevel = level;
          this.currentLevel = level;
          this.maxStep = 0;
          this.currentStep = 0;
          this.cellCleared[this.currentLevel][0] = true;
          this.worldOpened = true;
          this.openedCount += 1;
          return;
        }
  }

  /**
   * Adds up all 99 cell times as an int, so a total above Integer.MAX_VALUE wraps.
   */
  public final int sumCellTimes()
  {
    int result = 0;
    for (int row = 0; row < 9; ++row)
      for (int col = 0; col < 11; ++col)
        result += this.cellTimes[row][col];
    return result;
  }

  /**
   * Maps a flat index from 0 to 98 to its row and column; for example, 25 gives row 2, col 3.
   * Needs load or reset to have filled the static arrays, and a nonzero target in
   * Tables.cellTargets, since a zero target throws ArithmeticException.
   */
  public static int getCellValue(int index)
  {
    int row = index / 11 % 9;
    int col = index - row * 11;
    int time = cellTimes[row][col];
    int target = Tables.cellTargets[index];
    // Works out to time * 80 / (target * 100) / 20, with integer division at each step; time 5000
    // and target 100 give 400000 / 10000 = 40, then 40 / 20 = 2.
    int value = (time * 20 << 2) / (target * 100) / 20;
    // Adds one point only when both flag bits 0x1 and 0x2 are set for the cell.
    if (((cellFlags[index] & 0x1) != 0) && ((cellFlags[index] & 0x2) != 0))
      value += 1;
    return value;
  }
}
