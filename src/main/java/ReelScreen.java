/*
 * Level picker that shows one of nine entries at a time and slides sideways to a neighbour on left
 * or right input. setup runs in phases: 0 builds the buttons, 1 the labels, and 2 the positions
 * table, which reads both. update is a two-state machine: state 1 waits for input and either
 * starts a slide, backs out, or confirms the shown level; state 0 animates scrollX and
 * scrollRemaining until the target becomes the selection. paint draws the current entry and,
 * during a slide, the incoming one together with its 11-cell strip.
 */
import javax.microedition.lcdui.Graphics;

public final class ReelScreen extends BaseScreen {

   /**
    * Index 0 to 8 of the entry shown at rest; labels use 3 + selected.
    */
   private  int selected;
   /**
    * 0 while sliding and 1 when idle. It starts at 0, and the first update finds no slide pending
    * and switches to 1.
    */
   private int state;
   /**
    * Fixed-point offset of the current entry during a slide; paint uses scrollX >> 12.
    */
   private int scrollX;
   /**
    * Signed fixed-point offset of the incoming entry; nonzero means a slide is in progress.
    */
   private int scrollRemaining;
   private  int targetIndex;
   /**
    * 1 moves toward a higher index, with the new entry coming in from the right; 0 moves toward a
    * lower one.
    */
   private  int scrollDirection;
   /**
    * Static, so it outlives the screen; restored in game mode 1 on return from the level map.
    */
   private static int lastSelected = 0;
   private Button[] buttons;
   private String[][] labels;
   private int[] positions;

   /**
    * Phase 2 reads button sizes from phase 0 and label widths from phase 1, so it must run after
    * both.
    */
   public final void setup(int phase) {
      if(phase == 0) {
         // Slots 0 to 2 are cell icons for the strip, 3 to 5 the entry pictures chosen by index %
         // 3, and 6 and 7 the two arrows.
         this.buttons = new Button[8];
         this.buttons[0] = new Button(Assets.load(-1, true), false);
         this.buttons[1] = new Button(Assets.load(65588, true), false);
         this.buttons[2] = new Button(Assets.load(-1, true), false);
         this.buttons[3] = new Button(Assets.load(-1, true), false);
         this.buttons[4] = new Button(Assets.load(-1, true), false);
         this.buttons[5] = new Button(Assets.load(-1, true), false);
         this.buttons[6] = new Button(Assets.load(65558, true), true);
         this.buttons[7] = new Button(Assets.load(65560, true), true);
      } else if (phase == 1) {
         // Rows 0 to 2 are subtitles shared by index % 3; rows 3 to 11 are the numbered entry
         // titles.
         this.labels = new String[12][1];
         this.labels[0][0] = Navigator.getText(78);
         this.labels[1][0] = Navigator.getText(79);
         this.labels[2][0] = Navigator.getText(80);
         this.labels[3][0] = "1. " + Navigator.getText(138).toUpperCase();
         this.labels[4][0] = "2. " + Navigator.getText(139).toUpperCase();
         this.labels[5][0] = "3. " + Navigator.getText(140).toUpperCase();
         this.labels[6][0] = "4. " + Navigator.getText(141).toUpperCase();
         this.labels[7][0] = "5. " + Navigator.getText(142).toUpperCase();
         this.labels[8][0] = "6. " + Navigator.getText(143).toUpperCase();
         this.labels[9][0] = "7. " + Navigator.getText(144).toUpperCase();
         this.labels[10][0] = "8. " + Navigator.getText(145).toUpperCase();
         this.labels[11][0] = "9. " + Navigator.getText(146).toUpperCase();
         this.refreshLayout();
      } else if (phase == 2) {
         // [0] to [3] are the box arguments, [4] and [5] the picture position, and [6] to [9] the
         // subtitle and title positions of the current entry. [15] and [16] cache the target's
         // label x, [10] and [11] the strip start, [12] and [13] the arrow x, and [14] the arrow
         // y.
         this.positions = new int[17];
         this.positions[3] = this.buttons[0].getMarginY() + this.gap * 3;
         int boxBottom = this.positions[3] + this.buttons[3].getHeight();
         this.positions[4] = this.width / 2;
         this.positions[5] = this.top + this.buttons[3].getMarginY() + (this.areaHeight - boxBottom) / 2;
         this.positions[0] = -10;
         this.positions[2] = this.width + 20;
         this.positions[1] = this.positions[5];
         // If the box would reach the soft-key area, the box and picture move up by the overlap
         // plus one row gap. For example, y 200 with height 150 on a 320 screen with 20 for soft
         // keys overlaps by 50.
         if(this.positions[1] + this.positions[3] > this.height - Navigator.softKeyHeight()) {
            int overflow = this.positions[1] + this.positions[3] - (this.height - Navigator.softKeyHeight());
            this.positions[1] -= overflow + this.gap;
            this.positions[5] -= overflow + this.gap;
         }

         // Labels are centred: x = (width - text width) / 2.
         this.positions[8] = (this.width - Form.boldFont.stringWidth(this.labels[3 + this.selected][0])) / 2;
         this.positions[9] = this.positions[5] + this.gap;
         this.positions[6] = (this.width - Form.boldFont.stringWidth(this.labels[0 + this.selected % 3][0])) / 2;
         this.positions[7] = this.positions[9];
         this.positions[16] = this.positions[8];
         this.positions[15] = this.positions[6];
         // The 11-cell strip, with 15 pixels of extra slack, is centred and then shifted by the
         // cell button's x offset.
         this.positions[10] = (this.width - this.buttons[0].getWidth() * 11 - 15) / 2 + this.buttons[0].getMarginX();
         this.positions[11] = this.positions[7] + this.buttons[0].getHeight() + this.gap;
         this.positions[12] = 3 + this.buttons[6].getHeight();
         this.positions[13] = this.width - 3 - this.buttons[6].getHeight();
         this.positions[14] = this.positions[9];
         this.needsRepaint = true;
      }

   }

   /**
    * Recomputes centred x for the current labels ([8], [6]) and the target labels ([16], [15]); it
    * runs whenever targetIndex changes so paint can draw both.
    */
   private void layoutLabels() {
      this.positions[16] = (this.width - Form.boldFont.stringWidth(this.labels[3 + this.targetIndex][0])) / 2;
      this.positions[15] = (this.width - Form.boldFont.stringWidth(this.labels[0 + this.targetIndex % 3][0])) / 2;
      this.positions[8] = (this.width - Form.boldFont.stringWidth(this.labels[3 + this.selected][0])) / 2;
      this.positions[6] = (this.width - Form.boldFont.stringWidth(this.labels[0 + this.selected % 3][0])) / 2;
   }

   /**
    * Starts on GameProgress.currentLevel. Game mode 1 instead starts at 0, unless the level map
    * requested an exit, in which case lastSelected is restored and the flag cleared.
    */
   public final void resetSelection() {
      this.selected = this.targetIndex = GameProgress.currentLevel;

      if(GameCanvas.gameMode == 1) {
         if(LevelMapScreen.exitRequested) {
            this.selected = lastSelected;
            LevelMapScreen.exitRequested = false;
         } else {
            this.selected = this.targetIndex = 0;
         }
      }

      this.layoutLabels();
   }

   protected final void updateSoftKeys() {
      Renderer.clearCommands();
      // Command 1 while a notice overlay is open, otherwise commands 0 and 5.
      if(this.overlay != null) {
         Renderer.addCommand(1);
      } else {
         Renderer.addCommand(0);
         Renderer.addCommand(5);
      }
   }

   /**
    * Returns -259 for key code 5, -258 when an unlocked entry is confirmed, and 0 otherwise; dt
    * drives the slide speed.
    */
   public final int update(int dt) {
      super.update(dt);
      // An open overlay takes all input; key code 1 or key-state bit 16 calls finish and clears
      // input.
      if(this.overlay != null) {
         this.overlay.handleKey(dt);
         if(this.keyCode == 1 || (this.keyState & 16) != 0) {
            this.finish();
            this.clearInput();
         }
      } else {
         switch(this.state) {
         case 0:
            if(this.scrollDirection == 1) {
               // Each call moves dt * 1638400 / 1000 fixed units, e.g. dt = 50 moves 81920, which is
               // 20 pixels after >> 12. Holding the slide's own direction key ends it at once.
               this.scrollX -= dt * 1638400 / 1000;
               this.scrollRemaining -= dt * 1638400 / 1000;
               if(this.scrollRemaining < 0 || (this.keyState & 2) != 0) {
                  this.scrollRemaining = 0;
                  this.finish();
               }
            } else {
               this.scrollX += dt * 1638400 / 1000;
               this.scrollRemaining += dt * 1638400 / 1000;
               if(this.scrollRemaining > 0 || (this.keyState & 1) != 0) {
                  this.scrollRemaining = 0;
                  this.finish();
               }
            }

            // A finished slide commits the target, and the cached target label x values become the
            // current ones.
            if(this.scrollRemaining == 0) {
               this.scrollX = 0;
               this.selected = this.targetIndex;
               this.positions[8] = this.positions[16];
               this.positions[6] = this.positions[15];
               this.state = 1;
            }
            break;
         case 1:
            this.buttons[6].update(dt);
            this.buttons[7].update(dt);
            if(this.keyCode == 5) {
               this.finish();
               return -259;
            }

            // Bit 2 moves up to at most index 8 and bit 1 down to 0. At either end scrollRemaining
            // stays 0, so no slide starts.
            if(this.keyCode != 0 && (this.keyState & 16) == 0) {
               if((this.keyState & 2) != 0) {
                  if(this.targetIndex < 8) {
                     ++this.targetIndex;
                     this.scrollDirection = 1;
                     // The incoming entry starts one screen width to the right (or to the left,
                     // for bit 1) and slides in as scrollRemaining reaches 0.
                     this.scrollRemaining = this.width << 12;
                  }
               } else if((this.keyState & 1) != 0 && this.targetIndex > 0) {
                  --this.targetIndex;
                  this.scrollDirection = 0;
                  this.scrollRemaining = -this.width << 12;
               }

               if(this.scrollRemaining != 0) {
                  this.layoutLabels();
                  this.state = 0;
                  this.finish();
               }
               break;
            }

            this.finish();
            GameProgress.currentLevel = this.selected;
            lastSelected = this.selected;
            if(!GameProgress.levelUnlocked[GameProgress.currentLevel]) {
               if(GameCanvas.gameMode == 1) {
                  // The locked notice text depends on game mode.
                  this.showMessage(Navigator.getText(149));
               } else {
                  this.showMessage(Navigator.getText(148));
               }

               this.needsRepaint = true;
               return 0;
            }

            return -258;
         }
      }

      return 0;
   }

   /**
    * Draws the background and box, then the current entry's picture, labels and strip shifted by
    * scrollX. During a slide it draws the target entry the same way, shifted by scrollRemaining,
    * so both move across together.
    */
   public final void paint(Graphics graphics) {
      this.background.paint(graphics);
      Box.draw(graphics, this.positions[0], this.positions[1], this.positions[2], this.positions[3]);
      int offset = this.scrollX >> 12;
      // The picture button is chosen by index % 3 and its frame by index / 3, e.g. index 7 uses
      // button 4 with frame 2.
      this.buttons[3 + this.selected % 3].setFrame(this.selected / 3);
      this.buttons[3 + this.selected % 3].draw(graphics, this.positions[4] + offset, this.positions[5]);
      Form.boldFont.drawString(graphics, this.labels[3 + this.selected][0], this.positions[8] + offset, this.positions[9], 20);
      Form.boldFont.drawString(graphics, this.labels[0 + this.selected % 3][0], this.positions[6] + offset, this.positions[7], 20);
      int level = this.selected;
      int cellStep = this.buttons[0].getWidth() + 1;
      int cellX = this.positions[10] + offset + 1;

      // An uncleared cell uses button 1. A cleared cell uses button 0 when its value, at index *
      // 11 + cell, is 5, and button 2 otherwise.
      for(int cell = 0; cell < 11; ++cell) {
         if(GameProgress.cellCleared[level][cell]) {
            if(GameProgress.getCellValue(level * 11 + cell) == 5) {
               this.buttons[0].draw(graphics, cellX, this.positions[11]);
            } else {
               this.buttons[2].draw(graphics, cellX, this.positions[11]);
            }
         } else {
            this.buttons[1].draw(graphics, cellX, this.positions[11]);
         }

         cellX += cellStep;
      }

      if(this.scrollRemaining != 0) {
         int nextOffset = this.scrollRemaining >> 12;
         this.buttons[3 + this.targetIndex % 3].setFrame(this.targetIndex / 3);
         this.buttons[3 + this.targetIndex % 3].draw(graphics, this.positions[4] + nextOffset, this.positions[5]);
         Form.boldFont.drawString(graphics, this.labels[3 + this.targetIndex][0], this.positions[16] + nextOffset, this.positions[9], 20);
         Form.boldFont.drawString(graphics, this.labels[0 + this.targetIndex % 3][0], this.positions[15] + nextOffset, this.positions[7], 20);
         int nextLevel = this.targetIndex;
         int nextStep = this.buttons[0].getWidth() + 1;
         int nextCellX = this.positions[10] + nextOffset;

         for(int cell = 0; cell < 11; ++cell) {
            if(GameProgress.cellCleared[nextLevel][cell]) {
               if(GameProgress.getCellValue(nextLevel * 11 + cell) == 5) {
                  this.buttons[0].draw(graphics, nextCellX, this.positions[11]);
               } else {
                  this.buttons[2].draw(graphics, nextCellX, this.positions[11]);
               }
            } else {
               this.buttons[1].draw(graphics, nextCellX, this.positions[11]);
            }

            nextCellX += nextStep;
         }
      }

      // Arrows appear only while idle, and only toward a neighbour that exists.
      if(this.state == 1) {
         if(this.selected > 0) {
            this.buttons[6].draw(graphics, this.positions[12], this.positions[14]);
         }

         if(this.selected < 8) {
            this.buttons[7].draw(graphics, this.positions[13], this.positions[14]);
         }
      }

      // The header and title are drawn after the sliding content so they cover it; the overlay is
      // painted last.
      this.background.paint(graphics, 0, 0, this.width, this.background.headerHeight);
      this.background.paintTitle(graphics, (this.width - Form.boldFont.stringWidth(this.background.titles[0])) / 2, 0, this.background.headerHeight);
      if(this.overlay != null) {
         this.overlay.paint(graphics);
      }

   }
}
