/*
 * Keeps a static set of track markers, each hit-tested every frame against up to two racers, one
 * per slot. Calls must follow this order: loadSprites first (the constructor's initSlots reads
 * spriteTypes), then construct markers, then setInstances, setTargets and resetAll; after that,
 * updateAll and paintAll run each frame. When a racer point comes within a marker's radius, the
 * slot moves from state 0 to 1, which applies type-specific effects and switches slot 0 to a
 * play-once sprite. When that sprite finishes, updateAll moves the slot to state 2 and the marker
 * stops drawing. Positions use 12 fractional bits.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Marker {
	private static final int TYPE_BONUS = 6;
	private static int slotCount = 2;
	private static Marker[] instances;
	private static int instanceCount;
	private static Button[] spriteTypes;
	private static boolean[] spriteEnabled;
	/**
	 * Slot k is tested against targets[k]; targets[0] also sets the view origin for screen
	 * positions.
	 */
	private static Racer[] targets = new Racer[2];
	public static int spawnCounter = 0;
	/**
	 * In game mode 0, type 1 hits whose spawnId values follow one another raise comboCount; the
	 * third in a row sets GameScreen.comboBonus if it is not already set.
	 */
	private static int lastHitId;
	private static int comboCount;
	public static int countOfType3;
	public static int countOfType0;
	public static int countOfType2;
	public static int countOfType5;
	public static int countOfType4;
	/**
	 * Hit radius in pixels per marker type; the diameter also sets a marker's size and its anchor
	 * shift.
	 */
	private static final int[] hitRadius = { 10, 7, 10, 10, 10, 10, 10 };
	public static int[] indices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };
	private int posX;
	private int posY;
	private int sizeX;
	private int sizeY;
	private int screenX;
	private int screenY;
	private int halfWidth;
	private int halfHeight;
	private Button sprite;
	private int type;
	private boolean alive;
	/**
	 * Number of slots not yet in state 2; updateAll skips a marker once this reaches zero.
	 */
	private int activeSlots;
	private int[] slotStates = new int[slotCount];
	private boolean[] slotActive = new boolean[slotCount];
	private int pointIndex;
	private int spawnId;
	private int laneOffset;

	public static void loadSprites() {
		// Reloading releases the previous sprites and drops the instances, so setInstances must be
		// called again.
		if (spriteTypes != null) {
			instances = null;
			for (int i = 0; i < 9; i++) {
				if (spriteTypes[i] != null) {
					spriteTypes[i].release();
				}
			}
			spriteTypes = null;
		}
		spriteTypes = new Button[9];
		spriteEnabled = new boolean[9];
		spriteTypes[0] = new Button(Assets.load(65582, false), true);
		spriteTypes[1] = new Button(Assets.load(65620, false), true);
		spriteTypes[2] = new Button(Assets.load(65585, false), true);
		spriteTypes[3] = new Button(Assets.load(65578, false), true);
		spriteTypes[4] = new Button(Assets.load(65577, false), true);
		spriteTypes[5] = new Button(Assets.load(65586, false), true);
		spriteTypes[6] = new Button(Assets.load(65601, false), true);
		spriteTypes[7] = new Button(Assets.load(65579, false), true);
		spriteTypes[8] = new Button(Assets.load(65621, false), true);
	}

	public static void setInstances(Vector vector) {
		// An empty vector leaves instanceCount at zero, so every loop over instances does nothing.
		if ((instanceCount = vector.size()) > 0) {
			instances = new Marker[vector.size()];
			vector.copyInto(instances);
		} else {
			instances = null;
		}
	}

	public static void resetAll() {
		for (int i = 0; i < 9; i++) {
			// Every sprite type animates except type 6, which is reset to frame 0 and is enabled
			// only while a bonus marker's hit plays.
			if (i == TYPE_BONUS) {
				spriteEnabled[i] = false;
				spriteTypes[i].setFrame(0);
			} else {
				spriteEnabled[i] = true;
			}
		}
		for (int i = 0; i < instanceCount; i++) {
			instances[i].initSlots();
		}
		Marker.lastHitId = -1;
		comboCount = 0;
	}

	public static void setTargets(Racer[] targets) {
		Marker.targets = targets;
	}

	public static void updateAll(int dt, int offsetX, int offsetY) {
		for (int i = 0; i < 9; i++) {
			if (spriteEnabled[i]) {
				spriteTypes[i].update(dt);
			}
		}
		for (int i = 0; i < instanceCount; i++) {
			if (instances[i].activeSlots > 0) {
				Marker marker = instances[i];
				int x = marker.posX >> 12;
				int y = marker.posY >> 12;
				for (int slot = 0; slot < slotCount; slot++) {
					// Slot 0's hit animation moves it to state 2 only when the play-once sprite
					// finishes.
					if (marker.slotStates[slot] == 1 && slot == 0) {
						if (marker.sprite.isFinished()) {
							marker.setSlotState(slot, 2);
						}
					} else if (targets[slot] != null && marker.slotStates[slot] == 0) {
						// Each racer point is moved back along its heading by six times cos and
						// sin before the circle test against the marker's centre, which is its
						// top-left corner plus its radius. The test stops once slotActive goes
						// false on a hit.
						for (int k = 0; marker.slotActive[slot] && k < targets[slot].count; k++) {
							Racer racer = targets[slot];
							int heading = RaceView.headingToFrame(racer.headings[k]);
							int cos = MathUtil.cos(heading);
							int sin = MathUtil.sin(heading);
							int cosScaled = cos * 6;
							int sinScaled = sin * 6;
							int dx = racer.getX(k) - cosScaled >> 12;
							int dy = racer.getY(k) - sinScaled >> 12;
							if (RaceView.isWithinRadius(x + hitRadius[marker.type], y + hitRadius[marker.type],
									hitRadius[marker.type], dx, dy)) {
								marker.setSlotState(slot, 1);
							}
						}
					}
				}
				if (instances[i].alive) {
					// The screen position is the offset from targets[0], in pixels, plus the given
					// offset plus the half size.
					instances[i].screenX = offsetX + (instances[i].posX - targets[0].posX >> 12)
							+ instances[i].halfWidth;
					instances[i].screenY = offsetY + (instances[i].posY - targets[0].posY >> 12)
							+ instances[i].halfHeight;
				}
			}
		}
	}

	public static void paintOverlays(Graphics g, int unused, int offsetX, int offsetY) {
		for (int i = 0; i < instanceCount; i++) {
			// Places a badge frame for the marker's type at its path point scaled down by 15, with
			// three pixels per lane.
			int x = (Track.pathX[instances[i].pointIndex] >> 12) / 15 - offsetX;
			int y = (Track.pathY[instances[i].pointIndex] >> 12) / 15 + offsetY + instances[i].laneOffset * 3;
			Game.view.badgeSprite.setAnimation(instances[i].type, 0, true);
			Game.view.badgeSprite.draw(g, x, y);
		}
	}

	public static void paintAll(Graphics g) {
		for (int i = 0; i < instanceCount; i++) {
			if (instances[i].alive) {
				Marker marker = instances[i];
				if (marker.sprite != null) {
					int spriteWidth = marker.sprite.getWidth();
					int spriteHeight = marker.sprite.getHeight();
					int viewWidth = Game.view.viewWidth;
					int viewHeight = Game.view.viewHeight;
					// A sprite is drawn only if it lies within one sprite size of the view.
					if (marker.screenX + spriteWidth >= 0 && marker.screenX - spriteWidth <= viewWidth
							&& marker.screenY + spriteHeight >= 0 && marker.screenY - spriteHeight <= viewHeight) {
						marker.sprite.draw(g, marker.screenX, marker.screenY);
					}
				}
			}
		}
	}

	public Marker(int pointIndex, int type, int index) {
		// Only type 1 markers get sequential spawn ids, which the combo count compares.
		if (type == 1) {
			spawnId = spawnCounter++;
		}
		this.pointIndex = pointIndex;
		posX = Track.getPathX(pointIndex);
		posY = Track.getPathY(pointIndex);
		this.type = type;
		initSlots();
		// radius << 13 is the diameter in fixed point; shifting back by 13 gives the half size,
		// which is the radius.
		sizeX = hitRadius[this.type] << 13;
		sizeY = hitRadius[this.type] << 13;
		halfWidth = sizeX >> 13;
		halfHeight = sizeY >> 13;
		int heading = Track.headings[pointIndex];
		int sign = 1;
		// Depending on the signs of the heading's cos and sin, the start point is pulled back by
		// one diameter on x, on y or on both, and sign becomes -1 when sin is non-negative.
		if (MathUtil.cos(heading) >= 0 && MathUtil.sin(heading) >= 0) {
			posX -= sizeX;
			posY -= sizeY;
			sign = -1;
		} else if (MathUtil.cos(heading) < 0 && MathUtil.sin(heading) >= 0) {
			posY -= sizeY;
			sign = -1;
		} else if (MathUtil.cos(heading) >= 0 && MathUtil.sin(heading) < 0) {
			posX -= sizeX;
		}
		// Each index step moves the marker 18 pixels along y in the direction of sign. For
		// example, index 2 with sign -1 gives -36 pixels.
		posY += sign * (indices[index] << 12) * 18;
		laneOffset = sign * indices[index];
	}

	private void initSlots() {
		// Restores the marker's own sprite, since a hit replaces it.
		sprite = spriteTypes[type];
		alive = true;
		for (int i = 0; i < slotCount; i++) {
			setSlotState(i, 0);
		}
		activeSlots = slotCount;
	}

	// Slot states: 0 = waiting for a hit, 1 = hit, 2 = done.
	private void setSlotState(int slot, int state) {
		slotStates[slot] = state;
		switch (slotStates[slot]) {
		case 0:
			slotActive[slot] = true;
			if (slot == 0) {
				return;
			}
			break;
		case 1:
			// A type 1 hit on slot 0 sets the racer's state and sends one item from the base
			// position toward the HUD position.
			if (type == 1) {
				if (slot == 0) {
					targets[slot].setState(1);
					int x = Navigator.getOffset() + Game.view.hudX;
					int y = Game.view.hudY;
					int altSlot = RaceView.allocAltSlot(2, Game.view.getCameraX(), Game.view.getCameraY(), 4);
					RaceView.setSlotTarget(altSlot, x, y, 1000);
					if (GameCanvas.gameMode == 0) {
						if (spawnId == lastHitId + 1) {
							++comboCount;
						} else {
							comboCount = 1;
						}
						lastHitId = spawnId;
						if (!GameScreen.comboBonus && comboCount == 3) {
							int x2 = Navigator.getOffset() + Game.view.hudX;
							int y2 = Game.view.hudY;
							RaceView.setSlotTarget(RaceView.allocAltSlot(3, Game.view.getCameraX(), Game.view.getCameraY(), 4),
									x2, y2, 1000);
							GameScreen.comboBonus = true;
						}
					}
				}
			} else {
				// In that screen state and mode, each non-bonus type shows prompt type + 21 while
				// its promptSeen entry is false.
				if (GameController.screenState == 54 && Game.stage == 1) {
					int dialog = type + 21;
					if (type != TYPE_BONUS && !GameController.promptSeen[dialog]) {
						GameController.showPrompt(null, dialog);
					}
				}
				switch (type) {
				case 0:
					++countOfType0;
					break;
				case 2:
					if (slot == 0) {
						targets[slot].setState(10);
						++countOfType2;
						int x = Navigator.getOffset() + Game.view.hudX;
						int y = Game.view.hudY;
						int baseX = Game.view.getCameraX();
						int baseY = Game.view.getCameraY();
						// Sends ten items from the racer's points toward the HUD. For example,
						// with a count of 3, idx runs 0,0,0,1,1,1,2,2,2,0 and lane alternates 0
						// and 1; each item gets 1000 plus a random delay so they arrive staggered.
						for (int i = 0; i < 10; ++i) {
							int idx = i / Game.player.count % Game.player.count;
							int lane = i % 2;
							int spriteId = RaceView.headingToFrame(Game.player.headings[idx]);
							int tx = baseX + (Game.player.getX(idx) - Game.player.posX >> 12);
							int ty = baseY + (Game.player.getY(idx) - Game.player.posY >> 12);
							int ix = tx + Game.view.offsetX[spriteId][lane];
							int iy = ty + Game.view.offsetY[spriteId][lane];
							int delay = 1000 + MathUtil.randomInt(2000);
							RaceView.setSlotTarget(RaceView.allocAltSlot(2, ix, iy, 4), x, y, delay);
						}
					}
					break;
				case 3:
					++countOfType3;
					break;
				case 4:
					++countOfType4;
					break;
				case 5:
					++countOfType5;
				case 1:
				}
				targets[slot].recordHit(type);
			}
			// After a hit, the slot stops being tested. A bonus marker starts the shared type 6
			// animation and keeps its sprite; other markers switch to sprite 8 for type 1 or
			// sprite 7, played once.
			slotActive[slot] = false;
			if (slot == 0) {
				if (type == TYPE_BONUS) {
					spriteEnabled[type] = true;
					spriteTypes[type].setAnimation(0, 1, true);
					return;
				}
				int next = type == 1 ? 8 : 7;
				sprite = spriteTypes[next];
				sprite.setAnimation(0, 1, true);
				return;
			}
			break;
		case 2:
			// A bonus marker only stops the shared animation and stays drawn; other markers stop
			// drawing when slot 0 is done.
			if (type == TYPE_BONUS) {
				spriteEnabled[type] = false;
			} else if (slot == 0) {
				alive = false;
			}
			slotActive[slot] = false;
			--activeSlots;
		}
	}
}
