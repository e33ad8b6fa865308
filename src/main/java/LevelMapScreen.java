/*
 * Shows a horizontally scrolling row of eleven levels over a tiled, slowly panning background with
 * two drifting markers, and lets the player step between levels and enter one that has been
 * cleared. setup must run phases 0, 1 and 2 in that order: phase 0 builds the sprites,
 * phase 1 the labels, and phase 2 the layout table that update and paint index into. update
 * switches between state 0, which reads input, and state 1, which animates a one-level scroll.
 * paint draws one info box for selectedLevel and one for pendingLevel, sliding against each other
 * during a scroll. Scroll and marker positions use 12 fractional bits, so 4096 is one pixel.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelMapScreen extends BaseScreen {
	/**
	 * Set only when command 5 arrives while GameCanvas.gameMode is 1; this class never clears it.
	 */
	public static boolean exitRequested = false;
	/**
	 * selectedLevel is the level whose data is shown and entered. pendingLevel is the target of a
	 * running scroll and is copied into selectedLevel when the scroll ends. Both stay within
	 * 0..10.
	 */
	private int selectedLevel;
	private int pendingLevel;
	private int scrollX;
	/**
	 * Remaining scroll distance in fixed point; its sign gives the direction, and a nonzero value
	 * is what moves update into state 1.
	 */
	private int scrollPending;
	private int scrollDirection;
	/**
	 * 0 is idle, 1 is scrolling, and 2 falls back to 0 on the next update.
	 */
	private int state;
	/**
	 * Node positions read from the background sprite's frame data, relative to the start of a
	 * background tile; Y already includes half the screen height.
	 */
	private int[] nodeOffsetX;
	private int[] nodeOffsetY;
	private int[] markerX;
	private int[] markerY;
	private int[] markerSpeed;
	private int tileCount;
	private int nodeCount;
	private Button[] nodeSprites;
	private Button[] sprites;
	private String[][] labels;
	private int[] layout;

	/**
	 * Calls Renderer.clearCommands, then adds command 1 if a sub-screen is open, or commands 0 and 5
	 * otherwise.
	 */
	protected final void updateSoftKeys() {
		Renderer.clearCommands();
		if (overlay != null) {
			Renderer.addCommand(1);
		} else {
			Renderer.addCommand(0);
			Renderer.addCommand(5);
		}
	}

	public final void setup(int phase) {
		if (phase == 0) {
			sprites = new Button[23];
			// Slots 0..10 hold one sprite per level, and paint reads them by level index.
			for (int i = 0; i < 11; i++) {
				if (GameProgress.cellCleared[GameProgress.currentLevel][i]) {
					if (GameProgress.getCellValue(GameProgress.currentLevel * 11 + i) == 5) {
						sprites[i] = new Button(Assets.load(-1, true), false);
					} else if (GameProgress.maxStep == i && GameProgress.maxLevel == GameProgress.currentLevel) {
						sprites[i] = new Button(Assets.load(-1, true), false);
					} else {
						sprites[i] = new Button(Assets.load(-1, true), false);
					}
				} else {
					sprites[i] = new Button(Assets.load(-1, true), false);
				}
			}
			sprites[19] = new Button(Assets.load(-1, true), false);
			// Entries 0..5 are drawn at the background nodes, indexed by node number, and entries
			// 6 and 7 are the drifting markers. The node count read in layoutBackground must not
			// exceed eight, or update and paint index past this array.
			nodeSprites = new Button[8];
			nodeSprites[1] = new Button(Assets.load(-1, true), true);
			nodeSprites[3] = nodeSprites[1].copy();
			nodeSprites[5] = nodeSprites[1].copy();
			nodeSprites[3].setFrame(2);
			nodeSprites[5].setFrame(3);
			nodeSprites[0] = new Button(Assets.load(-1, true), true);
			nodeSprites[2] = nodeSprites[0].copy();
			nodeSprites[4] = nodeSprites[0].copy();
			nodeSprites[6] = new Button(Assets.load(-1, true), true);
			nodeSprites[7] = new Button(Assets.load(-1, true), true);
			sprites[11] = new Button(Assets.load(-1, true), false);
			sprites[12] = new Button(Assets.load(-1, true), false);
			sprites[13] = new Button(Assets.load(-1, true), false);
			sprites[14] = new Button(Assets.load(65581, true), false);
			sprites[15] = new Button(Assets.load(65584, true), false);
			sprites[16] = new Button(Assets.load(65583, true), false);
			sprites[17] = new Button(Assets.load(65580, true), false);
			sprites[20] = new Button(Assets.load(65558, true), true);
			sprites[21] = new Button(Assets.load(65560, true), true);
			sprites[22] = new Button(Assets.load(-1, true), false);
			sprites[18] = new Button(Assets.load(-1, true), true);
		} else if (phase == 1) {
			labels = new String[11][1];
			for (int i = 0; i < 11; i++) {
				labels[i][0] = Navigator.getText(147) + " " + (i + 1);
			}
			refreshLayout();
		} else if (phase == 2) {
			// Layout slots: 0 is the box's left margin, 2 the box width, 3 the box height, 4 the
			// centre x, 5 the level row's y, 1 the box top, 6 the spacing between levels, 7 and 8
			// the label position, 11 to 13 the star row, 9 and 10 the bar, 15 to 17 the arrows,
			// and 14 the background scroll.
			layout = new int[21];
			layout[0] = 6;
			layout[2] = width - 12;
			layout[3] = sprites[15].getHeight() + gap * 3;
			// Total height of the level row plus the box, which is then centred in areaHeight
			// below top. For example, areaHeight 200 and a total of 120 put the row 40
			// pixels below top.
			int totalHeight = layout[3] + sprites[0].getHeight() + (gap << 2);
			layout[5] = top + (areaHeight - totalHeight) / 2 + sprites[0].getMarginY();
			layout[4] = width / 2;
			layout[1] = layout[5] + sprites[0].getHeight() + (gap << 2);
			layout[7] = (width - Form.boldFont.stringWidth(labels[selectedLevel][0])) / 2;
			layout[8] = layout[1] + gap;
			layout[13] = sprites[15].getWidth() + 3;
			layout[9] = layout[0] + 3;
			// The first star's x is chosen so that three stars, each layout[13] apart, end at the
			// right edge of the box.
			layout[11] = layout[0] + layout[2] - layout[13] * 3;
			layout[12] = layout[8] + 3 + sprites[15].getMarginY();
			layout[10] = layout[12] + (sprites[15].getHeight() - sprites[13].getHeight()) / 2;
			layout[6] = sprites[11].getWidth();
			layout[17] = layout[5];
			layout[15] = layout[4] - sprites[0].getWidth();
			layout[16] = layout[4] + sprites[0].getWidth();
			short[] frames = sprites[12].getFrames();
			int frameIndex = sprites[12].getFrameIndex();
			frameIndex += 4;
			layout[19] = frames[frameIndex];
			layout[20] = (sprites[12].getWidth() - layout[19]) / 2;
			layoutBackground();
			needsRepaint = true;
		}
	}

	// Reads node positions from the background sprite's frame data and sets up the moving markers.
	private void layoutBackground() {
		if (sprites[19] != null) {
			// Shifting happens after the subtraction, so the background starts at half the screen
			// width minus half the selected level's row offset, in fixed point. update moves it by
			// half of each scroll step, so it pans at half the row's speed.
			layout[14] = width / 2 - layout[6] * selectedLevel / 2 << 12;
			short[] frames = sprites[19].getFrames();
			int frameIndex = sprites[19].getFrameIndex();
			// The frame data holds a count, then five shorts per node: index, x, y and two that
			// are skipped.
			nodeCount = frames[frameIndex++];
			nodeOffsetX = new int[nodeCount];
			nodeOffsetY = new int[nodeCount];
			for (int i = 0; i < nodeCount; i++) {
				short index = frames[frameIndex++];
				nodeOffsetX[index] = frames[frameIndex++];
				nodeOffsetY[index] = frames[frameIndex++] + height / 2;
				frameIndex += 2;
			}
			markerX = new int[2];
			markerY = new int[2];
			markerSpeed = new int[2];
			markerX[0] = markerX[1] = (-100 << 12) + layout[14];
			// Both markers start at half the height plus half the width, with the second one 3
			// pixels lower; the values are converted to fixed point afterwards.
			markerY[0] = height / 2 + width / 2;
			markerY[1] = markerY[0] + 3;
			markerY[0] = markerY[0] << 12;
			markerY[1] = markerY[1] << 12;
			// In fixed point these are 40 and 30 pixels per second (163840 / 4096 and 122880 /
			// 4096).
			markerSpeed[0] = 163840;
			markerSpeed[1] = 122880;
			// The background width is divided by the width of all eleven level slots, plus two
			// copies, plus one more on a remainder. For example, width 500 and a row width of 440
			// give 1 + 2 + 1 = 4.
			tileCount = sprites[19].getWidth() / (layout[6] * 11) + 2;
			if (sprites[19].getWidth() % (layout[6] * 11) > 0) {
				++tileCount;
			}
		}
	}

	public final int update(int dt) {
		super.update(dt);
		// While a sub-screen is open, only the sub-screen updates; command 1 or key bit 0x10 calls
		// finish and refreshLayout.
		if (overlay != null) {
			overlay.handleKey(dt);
			if (keyCode == 1 || (keyState & 0x10) != 0) {
				finish();
				refreshLayout();
			}
		} else {
			for (int i = 0; i < nodeCount; i++) {
				nodeSprites[i].update(dt);
			}
			for (int i = 0; i < 2; i++) {
				nodeSprites[i + 6].update(dt);
				// Markers move right at their speed and up at half of it, with dt in milliseconds.
				// For example, speed 163840 and dt 50 add 8192, which is 2 pixels right and 1
				// pixel up.
				markerX[i] += markerSpeed[i] * dt / 1000;
				markerY[i] -= markerSpeed[i] * dt / 2000;
				// A marker that passes the right edge restarts 100 pixels left of the screen, at
				// its own starting height.
				if (markerX[i] > width << 12) {
					markerX[i] = -409600;
					markerY[i] = height / 2 + width / 2 + i * 3 << 12;
				}
			}
			switch (state) {
			case 0:
				sprites[18].update(dt);
				sprites[20].update(dt);
				sprites[21].update(dt);
				if (keyCode == 5) {
					if (GameCanvas.gameMode == 1) {
						exitRequested = true;
					}
					finish();
					return -257;
				}
				// Confirming an uncleared level shows a message chosen by game mode and stays on
				// this screen; a cleared level is stored as the current step and reported to the
				// caller as -256.
				if (keyCode == 0 || (keyState & 0x10) != 0) {
					finish();
					if (!GameProgress.cellCleared[GameProgress.currentLevel][selectedLevel]) {
						if (GameCanvas.gameMode == 1) {
							showMessage(Navigator.getText(137));
						} else {
							showMessage(Navigator.getText(136));
						}
						needsRepaint = true;
					} else {
						GameProgress.currentStep = selectedLevel;
						return -256;
					}
				} else {
					// Key bit 2 steps right up to level 10 and bit 1 steps left down to 0, each
					// setting one level spacing in fixed point. At either end nothing is set, so
					// the state does not change.
					if ((keyState & 2) != 0) {
						if (pendingLevel < 10) {
							pendingLevel++;
							scrollDirection = 1;
							scrollPending = layout[6] << 12;
						}
					} else if ((keyState & 1) != 0 && pendingLevel > 0) {
						pendingLevel--;
						scrollDirection = 0;
						scrollPending = -layout[6] << 12;
					}
					if (scrollPending != 0) {
						state = 1;
						finish();
					}
				}
				break;
			case 1:
				// Speed 1228800 is 300 pixels per second. For example, with a spacing of 40 the
				// distance is 163840; at dt 50 it falls by 61440 per frame and goes below zero on
				// the third frame, where it is clamped to zero. Pressing the same direction again
				// snaps the scroll to its end.
				int oldPending = scrollPending;
				if (scrollDirection == 1) {
					scrollX -= dt * 1228800 / 1000;
					scrollPending -= dt * 1228800 / 1000;
					if (scrollPending < 0 || (keyState & 2) != 0) {
						scrollPending = 0;
						finish();
					}
					for (int i = 0; i < 2; i++) {
						markerX[i] -= dt * 1228800 / 1000;
					}
				} else {
					scrollX += dt * 1228800 / 1000;
					scrollPending += dt * 1228800 / 1000;
					if (scrollPending > 0 || (keyState & 1) != 0) {
						scrollPending = 0;
						finish();
					}
					for (int i = 0; i < 2; i++) {
						markerX[i] += dt * 1228800 / 1000;
					}
				}
				// Halving the change in scrollPending, including the clamped last step, moves the
				// background exactly half a level spacing per level, whatever the frame timing or
				// an early snap.
				layout[14] += (scrollPending - oldPending) / 2;
				// Completing the scroll resets scrollX, commits the level and recentres its label
				// for the new text width.
				if (scrollPending == 0) {
					scrollX = 0;
					selectedLevel = pendingLevel;
					state = 0;
					layout[7] = (width - Form.boldFont.stringWidth(labels[selectedLevel][0])) / 2;
				}
				break;
			case 2:
				state = 0;
			}
		}
		return 0;
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, width, height);
		Form.drawGradient(graphics, 0, 0, width, height, 7371342, 9662812, 3);
		// Background copies repeat every 160 pixels, offset by the integer part of layout[14].
		for (int t = 0; t < tileCount; t++) {
			int tileX = t * 160;
			int scroll = layout[14] >> 12;
			sprites[19].draw(graphics, scroll + tileX, height / 2);
			for (int i = 0; i < nodeCount; i++) {
				nodeSprites[i].draw(graphics, nodeOffsetX[i] + scroll + tileX, nodeOffsetY[i]);
			}
		}
		nodeSprites[7].draw(graphics, markerX[1] >> 12, markerY[1] >> 12);
		nodeSprites[6].draw(graphics, markerX[0] >> 12, markerY[0] >> 12);
		background.paint(graphics, 0, 0, width, background.headerHeight);
		background.paintTitle(graphics, width / 2 - Form.boldFont.stringWidth(background.titles[0]) / 2, 0, background.headerHeight);
		if (state == 0) {
			sprites[18].draw(graphics, layout[4], layout[5]);
		}
		// Level i is drawn at the centre plus spacing times (i - selectedLevel) plus the scroll
		// offset, so the selected level sits at the centre. For example, spacing 40, selected 3
		// and i 5 give centre + 80. Slots entirely off screen are skipped.
		int offset = scrollX >> 12;
		int i = 0;
		// sprites[11] is drawn at the first ten slot positions before the level sprites, so it
		// sits underneath them.
		for (i = 0; i < 10; i++) {
			int startX;
			if ((startX = layout[4] + layout[6] * i - layout[6] * selectedLevel + offset) < width
					&& startX + sprites[0].getWidth() > 0) {
				sprites[11].draw(graphics, startX, layout[5]);
			}
		}
		for (i = 0; i < 11; i++) {
			int startX;
			if ((startX = layout[4] + layout[6] * i - layout[6] * selectedLevel + offset) < width
					&& startX + sprites[0].getWidth() > 0) {
				sprites[i].draw(graphics, startX, layout[5]);
			}
		}
		// Scales the row offset by width over spacing, so the box travels a full screen width
		// while the row moves one spacing. For example, width 240, spacing 40 and offset -20 give
		// -120.
		int boxOffset = offset * width / layout[6];
		Box.draw(graphics, layout[0] + boxOffset, layout[1], layout[2], layout[3]);
		Form.boldFont.drawString(graphics, labels[selectedLevel][0], layout[7] + boxOffset, layout[8], 20);
		int path = GameProgress.currentLevel * 11 + selectedLevel;
		// Star i uses its filled sprite (15, 16 or 17) when bit i of cellFlags is set, and
		// sprites[14] otherwise.
		for (i = 0; i < 3; i++) {
			if ((GameProgress.cellFlags[path] & 1) != 0 && i == 0) {
				sprites[15].draw(graphics, layout[11] + layout[13] * i + boxOffset, layout[12]);
			} else if ((GameProgress.cellFlags[path] & 2) != 0 && i == 1) {
				sprites[16].draw(graphics, layout[11] + layout[13] * i + boxOffset, layout[12]);
			} else if ((GameProgress.cellFlags[path] & 4) != 0 && i == 2) {
				sprites[17].draw(graphics, layout[11] + layout[13] * i + boxOffset, layout[12]);
			} else {
				sprites[14].draw(graphics, layout[11] + layout[13] * i + boxOffset, layout[12]);
			}
		}
		sprites[13].draw(graphics, layout[9] + boxOffset, layout[10]);
		// The bar is four fifths of the width taken from frame data, filled in proportion to
		// cellTimes over cellTargets times 100, with half a unit added for each of flag bits 1 and 2.
		// For example, a frame width of 50 gives a unit of 10 and a bar of 40; a time of 300 with
		// a target of 6 fills 20, and both flags add 10 more.
		int barUnit = layout[19] / 5;
		int barWidth = barUnit << 2;
		int barFill = GameProgress.cellTimes[GameProgress.currentLevel][selectedLevel] * barWidth / (Tables.cellTargets[path] * 100);
		if ((GameProgress.cellFlags[path] & 1) != 0) {
			barFill += barUnit / 2;
		}
		if ((GameProgress.cellFlags[path] & 2) != 0) {
			barFill += barUnit / 2;
		}
		// Clipping to the fill width and drawing the whole bar sprite shows only its left part.
		if (barFill > 0) {
			graphics.setClip(layout[9] + layout[20] + boxOffset, layout[10], barFill, height);
			sprites[12].draw(graphics, layout[9] + boxOffset, layout[10]);
			graphics.setClip(0, 0, width, height);
		}
		// When idle, scrollPending is zero and pendingLevel equals selectedLevel, so this box
		// lands on the first one. During a scroll it starts one screen away and slides in as
		// scrollPending reaches zero.
		int boxOffset2 = (scrollPending >> 12) * width / layout[6];
		Box.draw(graphics, layout[0] + boxOffset2, layout[1], layout[2], layout[3]);
		Form.boldFont.drawString(graphics, labels[pendingLevel][0], layout[7] + boxOffset2, layout[8], 20);
		int path2 = GameProgress.currentLevel * 11 + pendingLevel;
		for (i = 0; i < 3; i++) {
			if ((GameProgress.cellFlags[path2] & 1) != 0 && i == 0) {
				sprites[15].draw(graphics, layout[11] + layout[13] * i + boxOffset2, layout[12]);
			} else if ((GameProgress.cellFlags[path2] & 2) != 0 && i == 1) {
				sprites[16].draw(graphics, layout[11] + layout[13] * i + boxOffset2, layout[12]);
			} else if ((GameProgress.cellFlags[path2] & 4) != 0 && i == 2) {
				sprites[17].draw(graphics, layout[11] + layout[13] * i + boxOffset2, layout[12]);
			} else {
				sprites[14].draw(graphics, layout[11] + layout[13] * i + boxOffset2, layout[12]);
			}
		}
		sprites[13].draw(graphics, layout[9] + boxOffset2, layout[10]);
		barFill = GameProgress.cellTimes[GameProgress.currentLevel][pendingLevel] * barWidth / (Tables.cellTargets[path2] * 100);
		if ((GameProgress.cellFlags[path2] & 1) != 0) {
			barFill += barUnit / 2;
		}
		if ((GameProgress.cellFlags[path2] & 2) != 0) {
			barFill += barUnit / 2;
		}
		if (barFill > 0) {
			graphics.setClip(layout[9] + layout[20] + boxOffset2, layout[10], barFill, height);
			sprites[12].draw(graphics, layout[9] + boxOffset2, layout[10]);
		}
		// Arrows are shown only when idle, and only toward a level that exists.
		if (state == 0) {
			graphics.setClip(0, 0, width, height);
			if (selectedLevel > 0) {
				sprites[20].draw(graphics, layout[15], layout[17]);
			}
			if (selectedLevel < 10) {
				sprites[21].draw(graphics, layout[16], layout[17]);
			}
		}
		// The sub-screen is painted last so it covers the map.
		if (overlay != null) {
			overlay.paint(graphics);
		}
	}
}
