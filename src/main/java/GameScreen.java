/*
 * Shows the end-of-level tally: a boxed panel where the level result counts up into a five-segment
 * bar, up to three bonus icons light up one after another, and any queued notices follow before
 * the player leaves. setup must run with phase 0, then 1, then 2, because the layout pass measures
 * the labels and buttons made by the earlier phases. update runs a state machine that starts in
 * state 4, where notices are collected from the save. It then moves through counting (0), bonuses
 * (1), notices (2) and waiting for confirmation (3), where it returns 27. paint only reads what
 * update and setup leave in the fields.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {

   /**
    * Tally step: 4 collects notices, 0 counts the result, 1 animates bonuses, 2 shows notices, 3
    * waits to leave; reset puts it back to 4.
    */
   private int state;
   private Font2 font;
   private Font2 boldFont;
   private Font2 titleFont;
   private int fontHeight;
   private int boldFontHeight;
   /**
    * The bar treats Game.maxScore * 100 as a result that fills four of its five segments.
    */
   public static int result;
   /**
    * Shown in the score label, zero-padded to four digits by updateScoreLabel.
    */
   public static int score;
   public static int lastLevel;
   /**
    * Bonuses still to be animated; update clears them in the order combo, perfect, speed and sets
    * the matching awarded flag as each one is retired.
    */
   public static boolean comboBonus;
   public static boolean perfectBonus;
   public static boolean speedBonus;
   /**
    * Set when the matching bonus is retired, so paint keeps that slot's bonus icon lit instead of
    * the empty one.
    */
   private boolean awardedA;
   private boolean awardedB;
   private boolean awardedC;
   private boolean newWorldOpened;
   /**
    * One flag per notice, filled in state 4 and cleared as state 2 shows each one in index order.
    */
   private boolean[] pendingAlerts;
   /**
    * Part of result counted so far; this is the number paint draws after the result label.
    */
   private int countedResult;
   private int countedBonus;
   /**
    * Milliseconds spent in the current counting phase; reset between states 0 and 1 so each runs
    * over its own 4000 ms.
    */
   private int elapsed;
   /**
    * Filled width of the bar in pixels, used as the clip width in paint; from state 1 on it is
    * baseWidth plus bonusWidth.
    */
   private int barWidth;
   private int baseWidth;
   private int bonusWidth;
   /**
    * Milliseconds since the last flying token was launched during counting.
    */
   private int tickTimer;
   private GameProgress save;
   public static boolean showLabels;
   private int bonusTimer;
   private int pulseTimer;
   /**
    * 1 draws the active bonus icon, 0 draws the empty icon in its place; flipping it makes the
    * icon blink.
    */
   private int pulseState;
   /**
    * Bonus points that fill the fifth segment, set when counting ends.
    */
   private int pendingBonus;
   /**
    * Slots 0 to 2 hold the bonus names, 3 the result label, 4 the score label.
    */
   private String[][] labels;
   private Button[] items;
   /**
    * Packed geometry: 0-3 box x, y, width, height; 4-7 result label and number positions; 8-9
    * score label; 10-13 inner bar; 14-17 bar frame; 18-21 first icon position and icon size; 23
    * box bottom; 24 segment width.
    */
   private int[] layout;
   /** The height a box may have between the screen's margins above the soft keys. */
   private final int maxHeight = height - Navigator.softKeyHeight() - 12;

   /**
    * Starts in state 4 so the first update collects notices before any counting.
    */
   public GameScreen(Font2 font, Font2 boldFont, Font2 titleFont, GameProgress save) {
      this.font = font;
      this.boldFont = boldFont;
      this.titleFont = titleFont;
      this.fontHeight = this.font.getHeight();
      this.boldFontHeight = this.boldFont.getHeight();
      this.titleFont.getHeight();
      this.state = 4;
      this.titleTextId = 206;
      this.save = save;
   }

   /**
    * Phase 0 builds labels, phase 1 the buttons, phase 2 the layout; phase 2 reads both earlier
    * results, so the order matters.
    */
   public final void setup(int phase) {
      if (phase == 0) {
         this.labels = new String[5][];
         this.labels[0] = new String[1];
         this.labels[0][0] = Navigator.getText(224);
         this.labels[1] = new String[1];
         this.labels[1][0] = Navigator.getText(223);
         this.labels[2] = new String[1];
         this.labels[2][0] = Navigator.getText(225);
         this.labels[3] = new String[1];
         this.labels[3][0] = Navigator.getText(217);
         // Left empty here; updateScoreLabel fills it.
         this.labels[4] = new String[1];
         this.updateScoreLabel();
      } else {
         if (phase == 1) {
            // Slot 0 is the empty icon and 1 to 3 the bonus icons; slot 4 only feeds the box
            // height, and slots 6 to 8 stay null.
            this.items = new Button[10];
            this.items[0] = new Button(Assets.load(65581, true), false);
            this.items[1] = new Button(Assets.load(65583, true), false);
            this.items[2] = new Button(Assets.load(65584, true), false);
            this.items[3] = new Button(Assets.load(65580, true), false);
            this.items[4] = new Button(Assets.load(-1, true), false);
            this.items[5] = new Button(Assets.load(-1, true), false);
            this.items[9] = new Button(Assets.load(-1, true), true);
         } else if (phase == 2) {
            this.awardedC = false;
            this.awardedA = false;
            this.awardedB = false;
            this.layout = new int[25];
            this.layout[0] = 6;
            this.layout[2] = this.width - 12;
            // Full box height: one regular line, two bold lines, the heights of items[4] and
            // items[1], and six gaps.
            this.layout[3] = this.fontHeight + (this.boldFontHeight << 1) + this.items[4].getHeight() + this.items[1].getHeight() + this.gap * 6;
            showLabels = true;
            // fall back to a compact box without labels when the full layout does not fit
            if (this.layout[3] > this.maxHeight) {
               this.layout[3] = this.height - Navigator.softKeyHeight() - 12;
               showLabels = false;
            }

            // Centers the box vertically in the space above the soft keys.
            this.layout[1] = (this.height - Navigator.softKeyHeight() - this.layout[3]) / 2;
            // Centers the result label, then shifts it left by half the width of "00/00" so label
            // and number sit centered together.
            this.layout[4] = this.layout[0] + (this.layout[2] - this.boldFont.stringWidth(this.labels[3][0])) / 2 - this.boldFont.stringWidth("00/00") / 2;
            this.layout[5] = this.layout[1] + this.gap;
            this.layout[6] = this.layout[4] + this.boldFont.stringWidth(this.labels[3][0]);
            this.layout[7] = this.layout[5];
            this.layout[15] = this.layout[7] + this.boldFontHeight + (this.gap << 1);
            this.layout[17] = this.boldFontHeight;
            // Example: box height 200 gives 212 / 7 = 30, a frame 154 wide and an inner bar 150
            // wide, exactly five 30-pixel segments.
            this.layout[24] = (this.layout[3] + 12) / 7;
            this.layout[16] = this.layout[24] * 5 + 4;
            this.layout[14] = this.layout[0] + (this.layout[2] - this.layout[16]) / 2;
            // Inner bar is inset 2 pixels on every side of the frame.
            this.layout[10] = this.layout[14] + 2;
            this.layout[11] = this.layout[15] + 2;
            this.layout[12] = this.layout[16] - 4;
            this.layout[13] = this.layout[17] - 4;
            this.layout[20] = this.items[1].getWidth();
            this.layout[21] = this.items[1].getHeight();
            // Centers a row of three icons with two 3-pixel gaps between them.
            this.layout[18] = this.layout[0] + (this.layout[2] - (this.layout[20] * 3 + 6)) / 2 + this.items[1].getMarginX();
            this.layout[19] = this.layout[11] + this.layout[13] + (this.gap << 1) + this.items[1].getMarginY();
            this.layout[8] = this.layout[0] + (this.layout[2] - this.boldFont.stringWidth(this.labels[4][0])) / 2;
            // Places the score label two gaps below the icon row.
            this.layout[9] = this.layout[19] + this.layout[21] + (this.gap << 1) - this.items[1].getMarginY();
            // Box bottom, where the name of the active bonus is drawn.
            this.layout[23] = this.layout[1] + this.layout[3];
            this.needsRepaint = true;
            this.pendingBonus = 0;
         }
      }

   }

   /**
    * Pads to four digits: 7 gives " 0007", 42 gives " 0042", 1234 or more is printed as is.
    */
   public final void updateScoreLabel() {
      if (score < 10) {
         this.labels[4][0] = Navigator.getText(222) + " 000" + score;
      } else if (score < 100) {
         this.labels[4][0] = Navigator.getText(222) + " 00" + score;
      } else if (score < 1000) {
         this.labels[4][0] = Navigator.getText(222) + " 0" + score;
      } else {
         this.labels[4][0] = Navigator.getText(222) + " " + score;
      }

   }

   /**
    * Command 14 is offered while counting (states 0 and 1) and command 1 in state 3 or over an
    * overlay, matching the key codes update tests.
    */
   protected final void updateSoftKeys() {
      Renderer.clearCommands();
      if (this.overlay == null) {
         switch(this.state) {
         case 0:
            Renderer.addCommand(14);
            return;
         case 1:
            Renderer.addCommand(14);
            return;
         case 3:
            break;
         default:
            return;
         }
      }

      Renderer.addCommand(1);
   }

   public final int update(int delta) {
      super.update(delta);
      // An open overlay takes all input and blocks the state machine; returning here means later
      // notices wait until this one is closed by key 1 or bit 16 of keyState.
      if (this.overlay != null) {
         this.overlay.handleKey(delta);
         if (super.keyCode == 1 || (this.keyState & 16) != 0) {
            this.refreshLayout();
            this.finish();
         }

         return 0;
      }

      // Example: inner width 150 gives segments of 30 and a range of 120, so the result fills up
      // to four segments and bonuses the fifth.
      int segmentWidth = this.layout[12] / 5;
      int barRange = segmentWidth << 2;
      switch(this.state) {
      case 0:
         if (this.elapsed < 4000) {
            this.elapsed += delta;
            int previousFill = this.countedResult;
            // Grows linearly over 4000 ms; the clamp covers an elapsed time that overshoots.
            this.countedResult = this.elapsed * result / 4000;
            if (this.countedResult > result) {
               this.countedResult = result;
            }

            if (this.countedResult < result) {
               // Points counted this frame, drained from the in-game stats so the meter falls as
               // the tally rises.
               int step = this.countedResult - previousFill;
               int spawnX = Navigator.getOffset() + Game.view.hudX;
               int spawnY = Game.view.hudY;
               this.tickTimer += delta;
               // Every 200 ms, and only with the full layout, a token flies from the HUD to the
               // result number.
               if (this.tickTimer >= 200 && showLabels) {
                  // Travel time is at least 500 ms plus a random part bounded by the counting time
                  // left.
                  int duration = MathUtil.randomInt(4000 - this.elapsed - 500) + 500;
                  RaceView.setSlotTarget(RaceView.allocAltSlot(2, spawnX, spawnY, 4), this.layout[6], this.layout[7], duration);
                  this.tickTimer = 0;
               }

               // the stats hold values shifted left by 12 bits
               Game.stats.value -= step << 12;
               Game.stats.shownValue -= step << 12;
               // Draining can pass zero, so both values are clamped together.
               if (Game.stats.value < 0) {
                  Game.stats.value = 0;
                  Game.stats.shownValue = 0;
               }

               // Example: maxScore 10, countedResult 500 and range 120 give 500 * 120 / 1000 = 60
               // pixels, two segments.
               this.barWidth = this.countedResult * barRange / (Game.maxScore * 100);
            }
         }

         // Skip key, bit 16 or timeout all end counting and snap the count to the full result.
         if (super.keyCode == 14 || (this.keyState & 16) != 0 || this.elapsed >= 4000) {
            this.state = 1;
            this.countedResult = result;
            this.elapsed = 0;
            if (Game.maxScore == 0) {
               this.barWidth = 0;
            } else {
               this.barWidth = this.countedResult * barRange / (Game.maxScore * 100);
            }

            this.baseWidth = this.barWidth;
            this.countedBonus = this.countedResult;
            // One step is a segment's worth of points; combo and perfect each add half a step,
            // speed adds none. Example: maxScore 10 gives a step of 200; both bonuses give 200
            // points, and 200 * 30 / 200 fills the 30-pixel fifth segment.
            int bonusStep = Game.maxScore * 100 / 5;
            if (comboBonus) {
               this.pendingBonus += bonusStep / 2;
            }

            if (perfectBonus) {
               this.pendingBonus += bonusStep / 2;
            }

            this.needsRepaint = true;
         }
         break;
      case 1:
         if (comboBonus || perfectBonus || speedBonus) {
            this.bonusTimer += delta;
            this.pulseTimer += delta;
            this.elapsed += delta;
            // Bonus points grow over 4000 ms from entry into this state.
            this.countedBonus = this.elapsed * this.pendingBonus / 4000;
            if (this.countedBonus > this.pendingBonus) {
               this.countedBonus = this.pendingBonus;
            }

            if (this.countedBonus < this.pendingBonus) {
               if (Game.maxScore == 0) {
                  this.bonusWidth = 0;
               } else {
                  this.bonusWidth = this.countedBonus * segmentWidth / (Game.maxScore * 100 / 5);
               }

               this.barWidth = this.bonusWidth + this.baseWidth;
            }

            // Flips the blink every 200 ms.
            if (this.pulseTimer >= 200) {
               this.pulseTimer = 0;
               this.pulseState = this.pulseState == 0 ? 1 : 0;
            }

            // Every 2000 ms the first remaining bonus is retired; pulseState is set to 1 so the
            // next one starts lit.
            if (this.bonusTimer > 2000) {
               if (comboBonus) {
                  comboBonus = false;
                  this.awardedA = true;
               } else if (perfectBonus) {
                  perfectBonus = false;
                  this.awardedB = true;
               } else if (speedBonus) {
                  speedBonus = false;
                  this.awardedC = true;
               }

               this.bonusTimer = 0;
               this.pulseState = 1;
            }
         } else {
            // With no bonus flags left, the bonus snaps to its full value and notices follow.
            this.countedBonus = this.pendingBonus;
            if (Game.maxScore == 0) {
               this.bonusWidth = 0;
            } else {
               this.bonusWidth = this.countedBonus * segmentWidth / (Game.maxScore * 100 / 5);
            }

            this.barWidth = this.bonusWidth + this.baseWidth;
            this.state = 2;
         }

         // Skipping retires all remaining bonuses at once.
         if (super.keyCode == 14 || (this.keyState & 16) != 0) {
            if (comboBonus) {
               comboBonus = false;
               this.awardedA = true;
            }

            if (perfectBonus) {
               perfectBonus = false;
               this.awardedB = true;
            }

            if (speedBonus) {
               speedBonus = false;
               this.awardedC = true;
            }

            this.state = 2;
            this.countedBonus = this.pendingBonus;
            if (Game.maxScore == 0) {
               this.bonusWidth = 0;
            } else {
               this.bonusWidth = this.countedBonus * segmentWidth / (Game.maxScore * 100 / 5);
            }

            this.barWidth = this.bonusWidth + this.baseWidth;
            this.finish();
            this.pulseState = 1;
         }
         break;
      case 2:
         // Only one notice is opened per update; the early return and the overlay branch make each
         // wait for the one before.
         if (this.pendingAlerts[0]) {
            this.showDialog(Navigator.getText(212) + " - " + Navigator.getText(220), Navigator.getText(211));
            this.pendingAlerts[0] = false;
            return 0;
         }

         if (this.pendingAlerts[1]) {
            this.showDialog(Navigator.getText(212) + " - " + Navigator.getText(221), Navigator.getText(211));
            this.pendingAlerts[1] = false;
            return 0;
         }

         if (this.pendingAlerts[2]) {
            this.showMessage(Navigator.getText(228));
            this.pendingAlerts[2] = false;
            return 0;
         }

         if (this.pendingAlerts[3]) {
            this.showMessage(new String[]{Navigator.getText(214), Navigator.getText(216)});
            this.pendingAlerts[3] = false;
            return 0;
         }

         if (this.pendingAlerts[4]) {
            this.showMessage(new String[]{Navigator.getText(214), Navigator.getText(215)});
            this.pendingAlerts[4] = false;
            return 0;
         }

         if (this.pendingAlerts[5]) {
            this.showDialog(Navigator.getText(120), Navigator.getText(121));
            this.pendingAlerts[5] = false;
            return 0;
         }

         if (this.pendingAlerts[6]) {
            this.showMessage(Navigator.getText(122));
            this.pendingAlerts[6] = false;
            return 0;
         }

         // All notices shown, so the screen moves on to waiting for confirmation.
         this.needsRepaint = true;
         this.state = 3;
         break;
      case 3:
         // Stays here until key code 1 or bit 16 of keyState, then returns 27.
         if (super.keyCode != 1 && (this.keyState & 16) == 0) {
            break;
         }

         this.finish();
         return 27;
      case 4:
         // collect the notices to show once the tally has finished
         this.pendingAlerts = new boolean[7];
         // The unlock bit is written to the save together with the notice, so finishing that level
         // again raises nothing.
         if ((this.save.unlockedTrains & 2) == 0 && lastLevel == 21) {
            this.save.unlockedTrains |= 2;
            this.pendingAlerts[0] = true;
         }

         if ((this.save.unlockedTrains & 4) == 0 && lastLevel == 54) {
            this.save.unlockedTrains |= 4;
            this.pendingAlerts[1] = true;
         }

         if (this.newWorldOpened) {
            this.newWorldOpened = false;
            this.pendingAlerts[2] = true;
         }

         // Notices 3 and 4 share this condition, so they are raised on the same update and shown
         // one after the other.
         if (this.save.cellCleared[1][0] && !this.save.hotSeatAnnounced) {
            this.save.hotSeatAnnounced = true;
            this.pendingAlerts[3] = true;
         }

         if (this.save.cellCleared[1][0] && !this.save.challengeAnnounced) {
            this.save.challengeAnnounced = true;
            this.pendingAlerts[4] = true;
         }

         if (GameController.planIndex == 98 && !this.save.lastLevelAnnounced) {
            this.save.lastLevelAnnounced = true;
            this.pendingAlerts[5] = true;
         }

         this.needsRepaint = true;
         this.state = 0;
         // Returns -3 instead of 0 on this single update.
         return -3;
      default:
         break;
      }

      this.finish();
      return 0;
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, super.width, super.height);
      Box.draw(g, this.layout[0], this.layout[1], this.layout[2], this.layout[3]);
      this.boldFont.drawString(g, this.labels[3][0], this.layout[4], this.layout[5], 20);
      BaseScreen.drawNumber(g, this.font, this.countedResult, 4, this.layout[6], this.layout[7], false);
      this.boldFont.drawString(g, this.labels[4][0], this.layout[8], this.layout[9], 20);
      g.setColor(65280);
      g.fillRect(this.layout[14], this.layout[15], this.layout[16], this.layout[17]);
      g.setColor(0);
      g.fillRect(this.layout[10], this.layout[11], this.layout[12], this.layout[13]);
      // Clipping to barWidth shows only the counted part of the five segments, which are always
      // drawn at full width.
      g.setClip(this.layout[10], this.layout[11], this.barWidth, this.layout[13]);
      g.setColor(16774524);
      g.fillRect(this.layout[10], this.layout[11], this.layout[24], this.layout[13]);
      g.setColor(16702976);
      g.fillRect(this.layout[10] + this.layout[24], this.layout[11], this.layout[24], this.layout[13]);
      g.setColor(16756480);
      g.fillRect(this.layout[10] + (this.layout[24] << 1), this.layout[11], this.layout[24], this.layout[13]);
      g.setColor(15699968);
      g.fillRect(this.layout[10] + this.layout[24] * 3, this.layout[11], this.layout[24], this.layout[13]);
      g.setColor(14638592);
      g.fillRect(this.layout[10] + (this.layout[24] << 2), this.layout[11], this.layout[24], this.layout[13]);
      g.setClip(0, 0, super.width, super.height);
      int x = this.layout[18];

      // Each slot shows its bonus icon once that bonus is awarded and no longer pending, otherwise
      // the empty icon.
      for(int i = 0; i < 3; ++i) {
         if (this.awardedA && i == 0 && !comboBonus) {
            this.items[1].draw(g, x, this.layout[19]);
         } else if (this.awardedB && i == 1 && !perfectBonus) {
            this.items[2].draw(g, x, this.layout[19]);
         } else if (this.awardedC && i == 2 && !speedBonus) {
            this.items[3].draw(g, x, this.layout[19]);
         } else {
            this.items[0].draw(g, x, this.layout[19]);
         }

         x += this.layout[20] + 3;
      }

      // In states 1 and 3 the active bonus blinks over its slot, with its name under the box when
      // the full layout fits.
      if (this.state == 1 || this.state == 3) {
         int spacing = this.layout[20] + 3;
         if (comboBonus) {
            if (this.pulseState == 1) {
               this.items[1].draw(g, this.layout[18], this.layout[19]);
               if (showLabels) {
                  int labelX = (super.width - this.font.stringWidth(this.labels[0][0])) / 2;
                  this.font.drawString(g, this.labels[0][0], labelX, this.layout[23] - this.fontHeight / 2 + 10, 20);
               }
            } else {
               this.items[0].draw(g, this.layout[18], this.layout[19]);
            }
         } else if (perfectBonus) {
            if (this.pulseState == 1) {
               this.items[2].draw(g, this.layout[18] + spacing, this.layout[19]);
               if (showLabels) {
                  int labelX = (super.width - this.font.stringWidth(this.labels[1][0])) / 2;
                  this.font.drawString(g, this.labels[1][0], labelX, this.layout[23] - this.fontHeight / 2 + 10, 20);
               }
            } else {
               this.items[0].draw(g, this.layout[18] + spacing, this.layout[19]);
            }
         } else if (speedBonus || this.awardedC) {
            if (this.pulseState == 1) {
               this.items[3].draw(g, this.layout[18] + (spacing << 1), this.layout[19]);
               if (showLabels) {
                  int labelX = (super.width - this.font.stringWidth(this.labels[2][0])) / 2;
                  this.font.drawString(g, this.labels[2][0], labelX, this.layout[23] - this.fontHeight / 2 + 10, 20);
               }
            } else {
               this.items[0].draw(g, this.layout[18] + (spacing << 1), this.layout[19]);
            }
         }
      }

      if (this.overlay != null) {
         this.overlay.paint(g);
      }

   }

   /**
    * Pointer input goes to the overlay and then also to the base screen.
    */
   public final void handlePointer(int x, int y) {
      if (this.overlay != null) {
         this.overlay.handlePointer(x, y);
      }

      super.handlePointer(x, y);
   }

   /**
    * Returns to state 4 and clears the bonus flags, counters and notice queue; the save, labels
    * and layout are kept.
    */
   public final void reset() {
      speedBonus = false;
      comboBonus = false;
      perfectBonus = false;
      this.countedResult = 0;
      this.countedBonus = 0;
      this.elapsed = 0;
      this.barWidth = 0;
      this.baseWidth = 0;
      this.bonusWidth = 0;
      this.awardedC = false;
      this.awardedA = false;
      this.awardedB = false;
      this.state = 4;
      this.pendingAlerts = null;
      this.pendingBonus = 0;
   }

   /**
    * Keeps the save's world-opened flag for state 4, which turns it into notice 2.
    */
   public final void onShow() {
      super.onShow();
      this.newWorldOpened = this.save.worldOpened;
   }
}
