/*
 * Runs the screen before a race, where the player picks one of three trains while a preview
 * scrolls along the track. setup must run with stage 1 (texts), then 2 (button images), then 3
 * (the layout array, which reads both). onShow comes after that, because it fills layout entries
 * 27 to 33 from entries 23 to 25. With scoringMode 1 the screen opens in phase 0 over a standings
 * panel, and a confirm moves it to phase 1, the train choice. update returns 13 for command 5, 12
 * after a valid train choice stored in GameController.train, and otherwise the controller's own
 * result.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreen extends BaseScreen {
	private Font2 titleFont;
	private Font2 smallFont;
	private Font2 valueFont;
	private int titleLineHeight;
	private int smallLineHeight;
	private int valueLineHeight;
	private GameProgress progress;
	/**
	 * 0 while the standings panel shows, 1 during the train choice.
	 */
	private int phase;
	/**
	 * Train index from 0 to 2; it also picks buttons[4 + index] and the row of BarLayout.percents.
	 */
	private int selectedIndex;
	private String[] confirmLines;
	private Button[] buttons;
	private String[][] texts;
	/**
	 * Packed geometry: 0 to 3 main box, 6 to 10 train row, 11 to 14 preview box, 15 and 16 the
	 * mode text, 17 to 21 the two bars, 22 preview time in ms, 23 to 33 the standings panel.
	 */
	private int[] layout;
	/** Set when the screen is laid out or its phase changes; nothing reads it. */
	private boolean active;
	/**
	 * Indexed by progress.currentLevel, so levels 0 to 8 have a name.
	 */
	private static final int[] worldNameIds = {
		138, 139, 140, 141, 142, 143, 144, 145, 146
	};

	public StageScreen(Font2 titleFont, Font2 smallFont, Font2 valueFont,
			GameProgress progress) {
		this.titleFont = titleFont;
		this.smallFont = smallFont;
		this.valueFont = valueFont;
		this.titleLineHeight = this.titleFont.getHeight();
		this.smallLineHeight = smallFont.getHeight();
		this.valueLineHeight = this.valueFont.getHeight();
		this.titleTextId = 85;
		this.progress = progress;
		this.selectedIndex = 0;
		// Resets the shared ticker time to 0.
		TextUtil.tickerTime = 0;
	}

	public final void setup(int stage) {
		int slot;
		int index;
		int number;
		if (stage == 1) {
			index = 2;
			if (GameCanvas.scoringMode == 1) {
				// Example: 3 players give 2 + 3 + 2 = 7 rows. Rows 0 and 1 are filled here, 2 and
				// 3 by onShow, and 4 to 6 one per player.
				index += 3 + Renderer.playerCount - 1;
			}
			this.texts = new String[index][1];
			
			slot = this.progress.currentLevel;
			// Step within the world, 1-based: planIndex 25 gives world 2, then 25 - 22 + 1 = 4.
			number = GameController.planIndex / 11 % 9;
			
			number = GameController.planIndex - number * 11 + 1;
			this.texts[0][0] = new StringBuffer().append(slot + 1).append(" . ")
					.append(Navigator.getText(worldNameIds[slot])).append(" - ")
					.append(Navigator.getText(147)).append(" ").append(number).toString();
					
			if (GameCanvas.gameMode == 0) {
				// Pads the cell time to four digits: 7 prints as 0007 and 42 as 0042; 1000 and
				// over print as they are.
				if ((slot = this.progress.cellTimes[this.progress.currentLevel][this.progress.currentStep]) < 10)
					this.texts[1][0] = new StringBuffer().append(Navigator.getText(222)).append(" 000").append(slot).toString();
				else if (slot < 100)
					this.texts[1][0] = new StringBuffer().append(Navigator.getText(222)).append(" 00").append(slot).toString();
				else if (slot < 1000)
					this.texts[1][0] = new StringBuffer().append(Navigator.getText(222)).append(" 0").append(slot).toString();
				else
					this.texts[1][0] = new StringBuffer().append(Navigator.getText(222)).append(" ").append(slot).toString();
			} else if (GameCanvas.gameMode == 2) {
				// Pads the remaining count to two digits, so 5 prints as 05.
				if (Challenge.remaining < 10)
					this.texts[1][0] = new StringBuffer().append(Navigator.getText(227)).append(" 0").append(Challenge.remaining).toString();
				else
					this.texts[1][0] = new StringBuffer().append(Navigator.getText(227)).append(" ").append(Challenge.remaining).toString();
			}
			if (GameCanvas.scoringMode == 1) {
				for (slot = 0; slot < Renderer.playerCount; slot++) {
					this.texts[slot + 4][0] = new StringBuffer().append(Navigator.getText(119)).append(" ").append(slot + 1).toString();
				}
			}
			if (this.progress.trainHelpPending) {
				this.confirmLines = new String[2];
				String msg = Navigator.getText(151);
				this.confirmLines[0] = msg.substring(0, msg.length() - 2);
				this.confirmLines[1] = Navigator.getText(150);
			}
		} else if (stage == 2) {
			// paint draws only slots 0, 2, 4 to 9 and 11; slot 10 stays null.
			this.buttons = new Button[12];
			this.buttons[0] = new Button(Assets.load(65558, false), true);
			this.buttons[2] = new Button(Assets.load(65560, false), true);
			this.buttons[1] = new Button(Assets.load(65559, true), true);
			this.buttons[3] = new Button(Assets.load(65561, true), true);
			this.buttons[4] = new Button(Assets.load(65623, true), true);
			this.buttons[5] = new Button(Assets.load(65609, true), true);
			this.buttons[6] = new Button(Assets.load(65622, true), true);
			this.buttons[7] = new Button(Assets.load(65589, true), false);
			this.buttons[8] = new Button(Assets.load(65587, true), false);
			this.buttons[11] = new Button(Assets.load(65574, true), true);
			this.buttons[9] = new Button(Assets.load(65588, true), false);
		} else if (stage == 3) {
			this.active = true;
			this.reset();
			this.background.setStyle(2);
			this.background.resize(this.width, this.height);
			// 23 entries, or 35 when scoringMode 1 needs entries 23 to 33 for the standings panel.
			slot = 23;
			if (GameCanvas.scoringMode == 1)
				slot += 12;
			this.layout = new int[slot];
			// The main box starts 6 px in and is 12 px narrower than the screen, leaving 6 px on
			// each side.
			this.layout[0] = 6;
			this.layout[2] = this.width - 12;
			this.layout[1] = this.top + (this.gap << 1);
			this.layout[3] = this.areaHeight - (this.gap << 2);
			this.layout[4] = (this.width - this.smallFont.stringWidth(this.texts[0][0])) / 2;
			this.layout[5] = this.layout[1];
			this.layout[6] = this.layout[0] + this.padding + this.buttons[0].getMarginX();
			this.layout[7] = this.layout[0] + this.buttons[0].getWidth() + this.buttons[4].getMarginX() + (this.padding << 1);
			this.layout[8] = this.layout[0] + this.buttons[4].getWidth() + this.padding * 3 + this.buttons[2].getMarginX() + this.buttons[0].getWidth();
			this.layout[9] = this.layout[5] + this.gap + this.buttons[4].getMarginY() + this.smallLineHeight;
			this.layout[10] = this.layout[9];
			// layout[10] keeps the row top for buttons 0 and 2. layout[9] moves down by half of
			// button 0's height, and the train image and the lock icon are placed from it.
			this.layout[9] += this.buttons[0].getHeight() >> 1;
			this.layout[18] = this.layout[5] + this.gap + this.buttons[7].getMarginY() + this.smallLineHeight;
			this.layout[19] = this.layout[18] + this.buttons[7].getHeight() + this.gap;
			this.layout[17] = this.layout[8] + this.buttons[2].getWidth() + (this.padding << 2) + this.buttons[8].getMarginX();
			this.layout[20] = this.layout[17] + this.buttons[7].getWidth() + this.padding;
			// The bar runs from its left edge to 9 px short of the screen's right edge.
			this.layout[21] = (this.width - 9) - this.layout[20];
			this.layout[11] = this.layout[0] + this.padding;
			this.layout[12] = this.layout[9] + (this.gap << 1) + this.buttons[4].getMarginX();
			this.layout[13] = this.layout[2] - (this.padding << 1);
			// In modes 0 and 2 the preview leaves room below it for one small text line; other
			// modes drop that line and use the full height.
			this.layout[14] = this.layout[3] - this.layout[12] - this.smallLineHeight + this.layout[1] - (this.gap << 1);
			if (GameCanvas.gameMode == 2)
				this.layout[15] = (this.width - this.valueFont.stringWidth(this.texts[1][0])) / 2;
			else if (GameCanvas.gameMode == 0)
				this.layout[15] = (this.width - this.smallFont.stringWidth(this.texts[1][0])) / 2;
			else
				this.layout[14] = this.layout[3] - this.layout[12] + this.layout[1] - (this.gap << 1);
			this.layout[16] = this.layout[12] + this.layout[14] + (this.gap << 1);
			this.layout[22] = 0;
			if (GameCanvas.scoringMode == 1) {
				this.layout[25] = this.width - 12;
				this.layout[23] = 6;
				// Height is one title line, one value line per player plus one, and two gaps.
				// Example: title 12, value 10, 2 players, gap 3 gives 12 + 30 + 6 = 48; with top
				// 20 and areaHeight 200 the panel y is 20 + 76 = 96.
				this.layout[26] = this.titleLineHeight + this.valueLineHeight * (Renderer.playerCount + 1) + (this.gap << 1);
				this.layout[24] = this.top + (this.areaHeight - this.layout[26]) / 2;
			}

		}
	}

	protected final void updateSoftKeys() {
		Renderer.clearCommands();
		if (this.overlay == null && this.phase == 1) {
			Renderer.addCommand(1);
			// Command 5 is offered in phase 1 with no overlay only in mode 0, in mode 2 once
			// Challenge.remaining is 0, or in mode 1 on the first race of round 0.
			if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 2
					&& Challenge.remaining == 0 || GameCanvas.gameMode == 1
					&& ScoreScreen.racedCount == 0 && ScoreScreen.round == 0)
			{
				Renderer.addCommand(5);
				return;
			}
		} else {
			Renderer.addCommand(1);
		}
	}

	private void clearKeyState() {
		finish();
	}

	public final void handlePointer(int x, int y) {
		if (this.overlay != null) {
			this.overlay.handlePointer(x, y);
		}
		super.handlePointer(x, y);
		Flags.set(this.keyState);
	}

	public final int update(int dt) {
		super.update(dt);
		if (this.overlay != null) {
			this.overlay.handleKey(dt);
			// While an overlay is open it takes the input and the controller is not advanced; a
			// confirm closes it through finish.
			if (this.keyCode == 1 || (this.keyState & 0x10) != 0) {
				this.updateSoftKeys();
				this.clearKeyState();
			}
			return 0;
		}
		TextUtil.scroll(dt);
		// The help message shows on the first update that finds the flag set, and then the flag is
		// cleared.
		if (this.progress.trainHelpPending) {
			this.progress.trainHelpPending = false;
			this.showMessage(this.confirmLines);
			return 0;
		}
		if (this.phase == 1) {
			this.layout[22] += dt;
			this.buttons[0].update(dt);
			this.buttons[2].update(dt);
			this.buttons[11].update(dt);
			if (this.keyCode == 5) {
				return 13;
			}
			if (this.keyCode == 1 || (this.keyState & 0x10) != 0) {
				// Train 1 needs bit 2 and train 2 needs bit 4 of unlockedTrains; train 0 has no
				// check. Confirming a locked train shows its notice and the screen stays.
				if (this.selectedIndex == 1 && (this.progress.unlockedTrains & 2) == 0) {
					this.showMessage(Navigator.getText(56));
					this.updateSoftKeys();
					return 0;
				}
				if (this.selectedIndex == 2 && (this.progress.unlockedTrains & 4) == 0) {
					this.showMessage(Navigator.getText(57));
					this.updateSoftKeys();
					return 0;
				}
				this.updateSoftKeys();
				GameController.train = this.selectedIndex;
				return 12;
			}
			// Bit 0x1 steps left and wraps from 0 to 2; bit 0x2 steps right and wraps from 2 to 0.
			if ((this.keyState & 0x1) != 0) {
				--this.selectedIndex;
				if (this.selectedIndex < 0) {
					this.selectedIndex = 2;
				}
				// The locked-train notice on arrival shows only while lockedTrainNoticePending is
				// set, and showing it clears the flag.
				if (this.selectedIndex == 2 && (this.progress.unlockedTrains & 4) == 0
						&& this.progress.lockedTrainNoticePending) {
					this.showMessage(Navigator.getText(57));
					this.updateSoftKeys();
					this.progress.lockedTrainNoticePending = false;
					return 0;
				}
			} else if ((this.keyState & 0x2) != 0) {
				++this.selectedIndex;
				if (this.selectedIndex > 2) {
					this.selectedIndex = 0;
				}
				if (this.selectedIndex == 1 && (this.progress.unlockedTrains & 2) == 0
						&& this.progress.lockedTrainNoticePending) {
					this.showMessage(Navigator.getText(56));
					this.updateSoftKeys();
					this.progress.lockedTrainNoticePending = false;
					return 0;
				}
			}
			this.updateSoftKeys();
		} else if (this.keyCode == 1 || (this.keyState & 0x10) != 0) {
			this.phase = 1;
			this.active = true;
			this.updateSoftKeys();
		}
		// Phase 1 input that does not return early also ends here, so the controller keeps
		// updating under the screen.
		return GameController.update(dt);
	}

	public final void paint(Graphics graphics) {
		this.background.paint(graphics);
		Box.draw(graphics, this.layout[0], this.layout[1], this.layout[2],
				this.layout[3]);
		TextUtil.drawTicker(graphics, this.texts[0][0], this.smallFont,
				this.layout[0] + 3, this.layout[5], this.layout[2] - 6,
				this.smallLineHeight);
		this.buttons[0].draw(graphics, this.layout[6], this.layout[10]);
		this.buttons[2].draw(graphics, this.layout[8], this.layout[10]);
		this.buttons[4 + this.selectedIndex].draw(graphics, this.layout[7],
				this.layout[9]);
		this.buttons[7].draw(graphics, this.layout[17], this.layout[18]);
		this.buttons[8].draw(graphics, this.layout[17], this.layout[19]);
		// The lock icon is drawn over the selected train, centred on its y when that train's
		// unlock bit is missing.
		if (this.selectedIndex == 1 && (this.progress.unlockedTrains & 2) == 0 || this.selectedIndex == 2
				&& (this.progress.unlockedTrains & 4) == 0) {
			this.buttons[9].draw(graphics, this.layout[7], this.layout[9]
					- (this.buttons[9].getHeight() >> 1));
		}
		int sliderWidth = this.layout[21];
		int sliderHeight = this.buttons[7].getHeight();
		int sliderX = this.layout[20];
		int sliderY = this.layout[18] - this.buttons[7].getMarginY();
		// Each bar has a 2 px frame, an inner track and a fill in proportion to the selected
		// train's percentage: an inner width of 60 at 75 percent fills 45 px.
		graphics.setColor(11205689);
		graphics.fillRect(sliderX, sliderY, sliderWidth, sliderHeight);
		sliderX += 2;
		sliderY += 2;
		sliderWidth -= 4;
		sliderHeight -= 4;
		graphics.setColor(2250510);
		graphics.fillRect(sliderX, sliderY, sliderWidth, sliderHeight);
		int fillWidth = sliderWidth * BarLayout.percents[this.selectedIndex][0] / 100;
		graphics.setColor(16618785);
		graphics.fillRect(sliderX, sliderY, fillWidth, sliderHeight);
		sliderX = this.layout[20];
		sliderY = this.layout[19] - this.buttons[7].getMarginY();
		sliderWidth = this.layout[21];
		sliderHeight = this.buttons[7].getHeight();
		sliderX += 2;
		sliderY += 2;
		sliderWidth -= 4;
		sliderHeight -= 4;
		graphics.setColor(11205689);
		// The second bar works the same at layout[19] with the second percentage; its frame is
		// drawn from the already inset coordinates, so it lands in the same place.
		graphics.fillRect(sliderX - 2, sliderY - 2, sliderWidth + 4,
				sliderHeight + 4);
		graphics.setColor(2250510);
		graphics.fillRect(sliderX, sliderY, sliderWidth, sliderHeight);
		sliderWidth = sliderWidth * BarLayout.percents[this.selectedIndex][1] / 100;
		graphics.setColor(16618785);
		graphics.fillRect(sliderX, sliderY, sliderWidth, sliderHeight);
		int boxX = this.layout[11];
		int boxY = this.layout[12];
		int boxW = this.layout[13];
		int boxH = this.layout[14];
		// The preview box is two 1 px outlines around a filled interior, and all later preview
		// drawing is clipped to that interior.
		graphics.setClip(boxX, boxY, boxW + 1, boxH + 1);
		graphics.setColor(3777823);
		graphics.drawRect(boxX, boxY, boxW, boxH);
		boxX++;
		boxY++;
		boxW -= 2;
		boxH -= 2;
		graphics.setColor(9303555);
		graphics.drawRect(boxX, boxY, boxW, boxH);
		boxX++;
		boxY++;
		boxW--;
		boxH--;
		graphics.setColor(467458);
		graphics.fillRect(boxX, boxY, boxW, boxH);
		graphics.setClip(boxX, boxY, boxW, boxH);

		// The preview scrolls along the point list using the time accumulated in layout[22]
		sliderX = this.layout[22];
		sliderY = Track.pointCount * 30;
		
		// Each point lasts 30 ms and the index wraps. Example: 100 points at 4500 ms give 4500 %
		// 3000 = 1500, then 1500 * 100 / 3000 = point 50. pointCount must be above 0, since it
		// forms the modulus.
		sliderX %= sliderY;
		sliderWidth = sliderX;
		sliderWidth *= Track.pointCount;
		sliderWidth /= sliderY;
		sliderWidth %= Track.pointCount;
		// Path coordinates drop 12 fraction bits and are divided by 15; Marker.paintOverlays gets
		// the same scale of 15.
		sliderX = (Track.pathX[sliderWidth] >> 12) / 15;
		sliderY = (Track.pathY[sliderWidth] >> 12) / 15;
		
		// This offset puts the current point at the box centre, where buttons[11] is drawn.
		sliderX = boxX + boxW / 2 - sliderX;
		sliderY = boxY + boxH / 2 - sliderY;
		graphics.setColor(1338376);
		for (sliderHeight = -9; sliderHeight < boxW + 18; sliderHeight += 18) {
			sliderWidth = boxX + sliderHeight + sliderX % 18;
			graphics.drawLine(sliderWidth, boxY, sliderWidth, boxY + boxH);
		}
		for (sliderWidth = -9; sliderWidth < boxH + 18; sliderWidth += 18) {
			sliderHeight = boxY + sliderWidth + sliderY % 18;
			graphics.drawLine(boxX, sliderHeight, boxX + boxW, sliderHeight);
		}
		sliderWidth = Track.pointCount - 1;
		graphics.setColor(16776960);
		// 3 by 15 px markers sit at the first and last points, centred on each point's y.
		graphics.fillRect((Track.pathX[0] >> 12) / 15 + sliderX, (Track.pathY[0] >> 12) / 15
				+ sliderY - 7, 3, 15);
		graphics.fillRect((Track.pathX[sliderWidth] >> 12) / 15 + sliderX, (Track.pathY[sliderWidth] >> 12)
				/ 15 + sliderY - 7, 3, 15);
		// A segment that starts at a point Track.isTunnel reports is skipped; each other segment
		// is three 1 px lines stacked for a thicker stroke.
		for (sliderHeight = 0; sliderHeight < sliderWidth; sliderHeight++) {
			if (!Track.isTunnel(sliderHeight)) {
				int fromX = (Track.pathX[sliderHeight] >> 12) / 15 + sliderX;
				int fromY = (Track.pathY[sliderHeight] >> 12) / 15 + sliderY;
				int toX = (Track.pathX[sliderHeight + 1] >> 12) / 15 + sliderX;
				int toY = (Track.pathY[sliderHeight + 1] >> 12) / 15 + sliderY;
				graphics.drawLine(fromX, fromY, toX, toY);
				graphics.drawLine(fromX, fromY + 2, toX,
						toY + 2);
				graphics.drawLine(fromX, fromY + 1, toX,
						toY + 1);
			}
		}
		Marker.paintOverlays(graphics, 15, -sliderX, sliderY);
		boxW /= 2;
		boxH /= 2;
		boxW += boxX;
		boxH += boxY;
		this.buttons[11].draw(graphics, boxW, boxH);
		// The clip goes back to the whole screen before the mode text and the panel are drawn.
		graphics.setClip(0, 0, this.width, this.height);
		if (GameCanvas.gameMode == 2) {
			TextUtil.drawTicker(graphics, this.texts[1][0], this.valueFont,
					this.layout[0] + 3, this.layout[16], this.layout[2] - 6,
					this.smallLineHeight);
		} else if (GameCanvas.gameMode == 0) {
			this.smallFont.drawString(graphics, this.texts[1][0], this.layout[15],
					this.layout[16], 20);
		}
		int scoreIdx;
		int lineY;
		// In phase 0 the standings panel covers the preview: the round title, the race line, then
		// one name and score row per player.
		if (this.phase == 0) {
			Box.draw(graphics, this.layout[23], this.layout[24],
					this.layout[25], this.layout[26]);
			this.titleFont.drawString(graphics, this.texts[2][0], this.layout[27],
					this.layout[28], 20);
			TextUtil.drawTicker(graphics, this.texts[3][0], this.valueFont,
					this.layout[0] + 3, this.layout[30], this.layout[2] - 6,
					this.smallLineHeight);
			lineY = this.layout[32];
			for (scoreIdx = 0; scoreIdx < Renderer.playerCount; scoreIdx++) {
				this.valueFont.drawString(graphics, this.texts[scoreIdx + 4][0],
						this.layout[31], lineY, 20);
				// Each score is drawn as five digits at layout[33].
				BaseScreen
						.drawNumber(graphics, this.valueFont,
								ScoreScreen.scoreValues[scoreIdx], 5,
								this.layout[33], lineY, false);
				lineY += this.valueLineHeight;
			}
		}
		if (this.overlay != null)
			this.overlay.paint(graphics);
	}

	public final void onShow() {
		super.onShow();
		// Phase 1 is the default; only scoringMode 1 starts in phase 0.
		this.phase = 1;
		if (GameCanvas.scoringMode == 1) {
			this.phase = 0;
			this.texts[2][0] = new StringBuffer().append(Navigator.getText(53))
					.append(" ").append(ScoreScreen.round + 1).append(" / ")
					.append(5).toString();
			this.texts[3][0] = Navigator.format(Navigator.getText(114), new String[] { new StringBuffer().append("").append(ScoreScreen.racedCount 
			+ 1).toString() });
			// The title and race texts are rebuilt on each show, so the round and race numbers
			// stay current.
			this.layout[27] = (this.width - this.titleFont.stringWidth(this.texts[2][0])) / 2;
			this.layout[28] = this.layout[24] + this.gap;
			this.layout[29] = (this.width - this.valueFont.stringWidth(this.texts[3][0])) / 2;
			this.layout[30] = this.layout[28] + this.titleLineHeight;
			this.layout[31] = this.layout[23] + 3;
			this.layout[32] = this.layout[30] + this.valueLineHeight;
			// This is the panel's right edge less 3 px and five digit widths, so a five-digit
			// score ends at the margin.
			this.layout[33] = (this.layout[23] + this.layout[25]) - 3 - this.valueFont.stringWidth("0") * 5;
		} else if (GameCanvas.scoringMode == 0) {
			// With scoringMode 0 the race text shows as a message instead of the panel.
			this.showMessage(Navigator.format(Navigator.getText(114),
					new String[] { new StringBuffer().append("").append(ScoreScreen.racedCount + 1)
							.toString() }));
		}
	}
}
