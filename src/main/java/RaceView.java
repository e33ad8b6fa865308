/*
 * Renders a race scene and its HUD from one Racer's state, in fixed point where a right shift by
 * 12 turns world units into pixels. update advances particles, trail puffs, markers, screen shake
 * and a static pool of 240 animated slots. updateCamera and easeCamera move the camera toward a
 * speed-dependent target. paint draws the sky, drifting ellipses and the track (drawTrack draws it
 * in visible runs and draws the racers inside that pass), and drawHud then draws the progress bar,
 * signs, gauge and counters on top. loadResources phases and setRacers must run before update or
 * paint, because both use the sprites and racer without null checks.
 */
import javax.microedition.lcdui.Graphics;

final class RaceView
  {
    /**
     * Refreshed from Navigator in paint and updateCamera, so a screen size change takes effect on
     * the next frame.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Screen bounds widened by 26 px on each side in paint; drawTrack and drawMarker cull against
     * these four values.
     */
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    private Sprite carSprite;
    /**
     * For each of the 18 car direction frames, the pixel offsets of two attachment points read
     * from the car sprite's frame data in loadResources phase 1; spawnParticles and drawTrack add
     * them to a car's position.
     */
    public int[][] offsetX;
    public int[][] offsetY;
    private Sprite markerSprite;
    /**
     * One row per theme of seven strip colours drawn beside each other for every track segment; a
     * zero entry leaves that strip out. drawTrack uses row 2, or the flat row on special points.
     */
    private static int[][] colorsPrimary;
    private static int[] colorsPrimaryFlat;
    /**
     * Two rail colours used on highlighted points; lines in the first colour are held back and
     * drawn over the others.
     */
    private static int[][] colorsSecondary;
    private static int[] colorsSecondaryFlat;
    /**
     * Number of strips drawn per segment, taken from the first primary row.
     */
    private static int colorCount;
    private static int colorLast;
    private static int colorWidth;
    private static int sideOffset;
    private int modeNear;
    private int modeMid;
    private int modeFar;
    private int modeWide;
    /**
     * Starts as modeFar; at modeMid or above each strip is one line and segments more than 40 px
     * off screen are skipped, while 0 turns off the clip tests.
     */
    private int viewMode;
    /**
     * Camera offset in fixed point (pixels << 12); getCameraX and getCameraY add the shake and
     * shift back to whole pixels.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Set by updateCamera; easeCamera moves cameraX and cameraY toward these without passing them.
     */
    private int targetCameraX;
    private int targetCameraY;
    /**
     * Fixed-point change per time unit, computed by updateCamera when easing and zero when it
     * snaps.
     */
    private int scrollVelX;
    private int scrollVelY;
    private Racer racer;
    /**
     * Total of all stepDelta values since setRacers; drives the status overlay animations in
     * drawTrack.
     */
    public int elapsedTime;
    /**
     * Last stepDelta given to update; drawHud uses it to count the boost down, so the boost is
     * timed by frames that were updated.
     */
    private static int frameDelta;
    /**
     * Two marker frame ids for each of up to four cars, filled with zeros in loadResources phase
     * 0.
     */
    private int[][] markerOffsets;
    /**
     * Up to 16 markers of seven ints: frame id, elapsed time, x, y, x velocity, y velocity and a
     * trailing 0, with positions in fixed-point world units.
     */
    private int[][] markerData;
    private int markerCount;
    /** The slot the next marker or particle takes once all are in use: the oldest. */
    private int markerNext;
    /**
     * Counter whose low three bits pick the particle slot to overwrite once all 8 are in use, so
     * slots are reused oldest first.
     */
    private int particleNext;
    private static int lastPaletteIndex;
    private Sprite leftBoard;
    private Sprite rightBoard;
    public static int baseAngle;
    public static int baseScale;
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVelX;
    private int[] particleVelY;
    private int[] particleAngle;
    private Sprite trailSprite;
    /**
     * Index of the newest trail puff in the 8-entry ring; it is advanced before each write, so the
     * first puff after setRacers lands in slot 1.
     */
    private int ringIndex;
    private int[] trailX;
    private int[] trailY;
    /**
     * Age of each puff, capped at 240; an age of exactly 240 marks the entry as unused and
     * drawTrack skips it.
     */
    private int[] trailAge;
    private int[] trailAlpha;
    private int raceTime;
    /**
     * Remaining shake time, counted down by stepDelta from 1000; at or below zero the shake
     * offsets are cleared.
     */
    private int shakeTime;
    private int shakeX;
    private int shakeY;
    private boolean finishing;
    private boolean boostActive;
    /**
     * Sway clock for the snow lanes; starts at a random value when snow turns on and grows by 20
     * per updateParticles call.
     */
    private int particleTimer;
    /**
     * One sway rate per lane, picked by (car + lane) modulo 11, so neighbouring lanes swing at
     * different speeds.
     */
    private static final int[] laneSpeeds;
    /**
     * Indexed [car][lane][history point][4]; each history point holds a segment x0, y0, x1, y1 in
     * fixed point, newest at index 0.
     */
    private int[][][][] snowFrames;
    private boolean snowActive;
    private boolean snowFirst;
    /**
     * Number of 20-unit steps the falling-track simulation in updateCamera runs per call.
     */
    public static int frameSteps;
    /**
     * When set, the next update resets track states, HUD layout, markers, pending flags and slots
     * before advancing.
     */
    public static boolean needsReset;
    private int boostTime;
    private static boolean showSprites;
    /**
     * Screen-space anchors of the five drifting ellipses, created on demand by initSparks.
     */
    private short[] sparkX;
    private short[] sparkY;
    private static int sparkMaxW;
    private static int sparkMaxH;
    public Sprite signSprite;
    private Sprite speedSprite;
    private Sprite trackSprite;
    private Sprite lapSprite;
    private Sprite timerFrame;
    private Sprite alertSprite;
    private Sprite positionSpriteA;
    private Sprite positionSpriteB;
    private Sprite boostSpriteIdle;
    private Sprite boostSpriteActive;
    private Sprite lapCounterSprite;
    private Sprite positionMarker;
    private Sprite tickFrameA;
    private Sprite tickFrameB;
    private Sprite tickFrameC;
    /**
     * Track index of the sign or flag the HUD pointed at on the previous frame; while it is 0 a
     * change does not restart the track animation.
     */
    private int lastUpcomingIndex;
    public int signIndex;
    private Font2 font;
    private int flagTimer;
    private boolean flagToggle;
    /**
     * Text ids for item labels, indexed by item type and passed to Navigator.getText as they
     * stand, negative values included.
     */
    private static final int[] labelIds;
    private String[] labels;
    /**
     * Per item slot, whether its label is shown in the current blink phase; updateTimers toggles
     * it and drawHud reads it.
     */
    private boolean[] slotActive;
    private int[] slotTimer;
    private int[] slotDuration;
    public int hudX;
    public int hudY;
    private Sprite iconSprite;
    public Sprite badgeSprite;
    private int badgeX;
    private int badgeY;
    private int iconWidth;
    private boolean alertShown;
    public static int maxPathY;
    public static boolean[] flags;
    public static int nextCheckpoint;
    /**
     * Pool state per slot: 0 free, 1 animating in place, 2 moving toward slotTarget.
     */
    private static byte[] slotState;
    /**
     * Kind 0 keeps a world position in slotPos and is projected to the screen on each update; kind
     * 1 keeps screen coordinates in slotCurrent.
     */
    private static byte[] slotKind;
    private static int[][] slotPos;
    private static int[][] slotCurrent;
    private static Sprite[] slotSprites;
    /**
     * Maps a slot type to one of the seven loaded frame sets; types given no entry in
     * loadResources map to set 0.
     */
    private static byte[] slotSpriteIndex;
    private static byte[] slotLoops;
    private static int[] slotBucketCount;
    /**
     * For each of the five layers, the indices of slots still live after the latest update, filled
     * in update and read by drawSlots.
     */
    private static int[][] slotBuckets;
    private static int[][] slotTarget;
    private static int[][] slotVelocity;
    /**
     * Squared pixel distance from start to target when a move began; update divides the remaining
     * squared distance by it to pick a frame.
     */
    private static int[] slotDistSq;
    private static int[] slotFrame;
    private static int[] slotLayer;
    public static Sprite markerSpriteShared;
    /**
     * Maps a racer flag index to an overlay frame, with -1 meaning no overlay, so only flags 2 to
     * 5 draw one.
     */
    private static int[] trackMarkerIds;
    /**
     * Holds -1 until the racer's lap count exceeds lapThreshold, when update sets it to 0;
     * needsReset and clearLapFlag set it back to -1.
     */
    public int lapFlag;
    public int lapThreshold;
    
    static
      {
        // Distance in pixels that flag 3 shifts each car sprite along its direction frame's angle
        // in drawTrack.
        RaceView.sideOffset = 3;
        RaceView.colorsPrimary = new int[][] { 
            {14565250, 14367601, 0, 0, 16737539, 16758028, 16724992}, 
            {4980729, 47790, 0, 0, 13959220, 16730486, 9830428}, 
            {16594139, 12058775, 0, 0, 447744, 9825442, 38144}, 
          };
        RaceView.colorsPrimaryFlat = new int[] {4585183, 50026, 0, 0, 305663, 57087, 28927};
        RaceView.colorsSecondary = new int[][] { {14565250, 14367601}, {4980729, 47790}, {16594139, 12058775}, };
        RaceView.colorsSecondaryFlat = new int[] {4585183, 50026};
        // Evaluates colorCount = 7 first, then colorLast = 7 - 3 - 1 = 3, the rail length in
        // heading steps used by drawTrack.
        RaceView.colorLast = (RaceView.colorCount = RaceView.colorsPrimary[0].length) - 3 - 1;
        // Two rail colours, so highlighted points draw two rail lines.
        RaceView.colorWidth = RaceView.colorsSecondary[0].length;
        // -1 matches no theme, so the first phase-0 load always creates the start and finish
        // boards.
        RaceView.lastPaletteIndex = -1;
        laneSpeeds = new int[] {23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67};
        RaceView.needsReset = false;
        RaceView.showSprites = true;
        RaceView.sparkMaxW = 10;
        RaceView.sparkMaxH = 6;
        labelIds = new int[] {
            58, 60, 60, 
            59, 62, 61, 
            63, -1, 65, 
            66, 67, 68, 
            -1, -1, -1, 
            -1, -2, -1, 
            -1, -1
          };
        // Two pending flags cleared by clearPending and by loadResources when a checkpoint is
        // found.
        RaceView.flags = new boolean[2];
        RaceView.trackMarkerIds = new int[] {-1, -1, 4, 2, 1, 3, -1, -1};
      }
    
    RaceView()
      {
        // The mode constants are set before viewMode so that it copies modeFar's value of 3 rather
        // than the default 0.
        RaceView.this.modeNear = 1;
        RaceView.this.modeMid = 2;
        RaceView.this.modeFar = 3;
        RaceView.this.modeWide = 4;
        RaceView.this.viewMode = RaceView.this.modeFar;
        // Particle and trail buffers hold 8 entries, matching the & 7 and wrap-at-8 index
        // arithmetic in spawnParticles and update.
        RaceView.this.particleX = new int[8];
        RaceView.this.particleY = new int[8];
        RaceView.this.particleVelX = new int[8];
        RaceView.this.particleVelY = new int[8];
        RaceView.this.particleAngle = new int[8];
        RaceView.this.ringIndex = 0;
        RaceView.this.trailX = new int[8];
        RaceView.this.trailY = new int[8];
        RaceView.this.trailAge = new int[8];
        RaceView.this.trailAlpha = new int[8];
        RaceView.this.shakeTime = 0;
        RaceView.this.shakeX = 0;
        RaceView.this.shakeY = 0;
        RaceView.this.particleTimer = 0;
        RaceView.this.snowFrames = new int[4][4][5][4];
        RaceView.this.snowActive = false;
        RaceView.this.snowFirst = false;
        // The hint sign starts in its visible phase.
        RaceView.this.flagToggle = true;
      }
    
    /**
     * Splits the circle into 18 frames of 20 degrees with a 10-degree shift, numbered backwards;
     * heading 10 gives value 0 and frame 17, heading 0 gives value 350 and frame 0, heading 190
     * gives frame 8. Headings from -350 upward give frames 0 to 17.
     */
    public static int headingToFrame(final int heading)
      {
        final int value = (heading + 360 - 10) % 360;
        return 17 - (value * 18 / 360);
      }
    
    /**
     * Moves each axis toward its target by velocity * frameDelta and clamps on arrival, so it
     * never overshoots; nothing moves when the velocity points away from the target or is zero.
     * With a gap of 40 px (163840) updateCamera sets scrollVelX to 163, so the camera arrives
     * after about 1005 time units.
     */
    public final void easeCamera(final int frameDelta)
      {
        if (RaceView.this.scrollVelX > 0 && RaceView.this.targetCameraX > RaceView.this.cameraX)
          {
            RaceView.this.cameraX += RaceView.this.scrollVelX * frameDelta;
            if (RaceView.this.targetCameraX < RaceView.this.cameraX)
                RaceView.this.cameraX = RaceView.this.targetCameraX;
          }
        else if (RaceView.this.scrollVelX < 0 && RaceView.this.targetCameraX < RaceView.this.cameraX)
          {
            RaceView.this.cameraX += RaceView.this.scrollVelX * frameDelta;
            if (RaceView.this.targetCameraX > RaceView.this.cameraX)
                RaceView.this.cameraX = RaceView.this.targetCameraX;
          }
        if (RaceView.this.scrollVelY > 0 && RaceView.this.targetCameraY > RaceView.this.cameraY)
          {
            RaceView.this.cameraY += RaceView.this.scrollVelY * frameDelta;
            if (RaceView.this.targetCameraY < RaceView.this.cameraY)
                RaceView.this.cameraY = RaceView.this.targetCameraY;
          }
        else if (RaceView.this.scrollVelY < 0 && RaceView.this.targetCameraY < RaceView.this.cameraY)
          {
            RaceView.this.cameraY += RaceView.this.scrollVelY * frameDelta;
            if (RaceView.this.targetCameraY > RaceView.this.cameraY)
                RaceView.this.cameraY = RaceView.this.targetCameraY;
          }
      }
    
    public final int getCameraX()
      {
        // Addition binds tighter than the shift, so the shake is added in fixed point before
        // truncating to pixels.
        return RaceView.this.cameraX + RaceView.this.shakeX >> 12;
      }
    
    public final int getCameraY()
      {
        return RaceView.this.cameraY + RaceView.this.shakeY >> 12;
      }
    
    /**
     * Advances every moving part of the scene by stepDelta; the camera is read before racer.update
     * so markers and slots use the same position the frame started with.
     */
    public final void update(final int stepDelta)
      {
        if (RaceView.needsReset)
          {
            // Reset order matters: the slot pool and pending flags are cleared before baseAngle
            // and baseScale are rebuilt from the next checkpoint.
            Track.resetStates();
            RaceView.this.lapFlag = -1;
            RaceView.this.layoutHud();
            Marker.resetAll();
            RaceView.clearPending(-1);
            RaceView.clearSlots();
            RaceView.baseAngle = 49152;
            if (RaceView.nextCheckpoint > -1)
              {
                // Taken from the path height six points before the checkpoint, measured from
                // baseAngle.
                RaceView.baseScale = Track.getPathY(RaceView.nextCheckpoint - 6) - RaceView.baseAngle;
              }
            RaceView.needsReset = false;
          }
        RaceView.frameDelta = stepDelta;
        RaceView.this.elapsedTime += stepDelta;
        // Each particle gains stepDelta / 4 of downward speed per update, then moves by velocity *
        // stepDelta on both axes.
        for (int i = 0; i != RaceView.this.particleCount; ++i)
          {
            RaceView.this.particleVelY[i] += stepDelta >> 2;
            RaceView.this.particleX[i] += RaceView.this.particleVelX[i] * stepDelta;
            RaceView.this.particleY[i] += RaceView.this.particleVelY[i] * stepDelta;
          }
        // Ages stop at 240, the value drawTrack treats as unused.
        for (int i = 0; i != 8; ++i)
          {
            RaceView.this.trailAge[i] += stepDelta;
            if (RaceView.this.trailAge[i] > 240)
                RaceView.this.trailAge[i] = 240;
          }
        RaceView.this.raceTime += stepDelta;
        final Racer player = RaceView.this.racer;
        boolean emit = false;
        // Once the player has won or has flag 3, one puff per car is placed at least every 120
        // time units; raceTime resets only when puffs are written.
        if ((player.hasWon() || player.flags[3]) && RaceView.this.raceTime >= 120)
          {
            for (int i = 0; i < player.count; ++i)
              {
                ++RaceView.this.ringIndex;
                if (RaceView.this.ringIndex == 8)
                    RaceView.this.ringIndex = 0;
                // Each puff is jittered by less than 16384 (4 px) from the car position on each
                // axis.
                RaceView.this.trailX[RaceView.this.ringIndex] = player.getX(i) + MathUtil.random() % 16384;
                RaceView.this.trailY[RaceView.this.ringIndex] = player.getY(i) + MathUtil.random() % 16384;
                RaceView.this.trailAge[RaceView.this.ringIndex] = 0;
                RaceView.this.trailAlpha[RaceView.this.ringIndex] = 0;
              }
            emit = true;
          }
        if (emit)
            RaceView.this.raceTime = 0;
        // Markers only age and drift here, by their stored velocities; they never leave the array
        // until overwritten.
        for (int i = 0; i != RaceView.this.markerCount; ++i)
          {
            final int[] curr = RaceView.this.markerData[i];
            curr[1] += stepDelta;
            curr[2] += curr[4] * stepDelta;
            curr[3] += curr[5] * stepDelta;
          }
        // This re-arms the shake to 1000 on every update while the racer is finished past lap 0,
        // and also sets finishing for drawHud.
        if (RaceView.this.racer.getLap() > 0 && RaceView.this.racer.finished)
          {
            RaceView.this.finishing = true;
            RaceView.this.shakeTime = 1000;
          }
        if (RaceView.this.shakeTime > 0)
          {
            RaceView.this.shakeTime -= stepDelta;
            if (RaceView.this.shakeTime <= 0)
              {
                RaceView.this.clearShake();
              }
            else
              {
                // the shake fades out linearly over its remaining time
                final int shakePhase = (1000 - RaceView.this.shakeTime) * 4680 / 1000;
                // Amplitude is a sixty-fourth of the screen width in fixed point, scaled by the
                // remaining time; with width 240, amp is 15360 (3.75 px) and at shakeTime 500 the
                // peak is 7680.
                final int amp = Navigator.screenWidth() << 12 >> 6;
                final int scaled = amp * RaceView.this.shakeTime / 1000;
                RaceView.this.shakeX = FixedMath.fixedMultiply(MathUtil.sin(shakePhase), scaled);
                final int shakePhase2 = (1000 - RaceView.this.shakeTime) * 6120 / 1000;
                final int amp2 = Navigator.screenHeight() << 12 >> 6;
                final int scaled2 = amp2 * RaceView.this.shakeTime / 1000;
                RaceView.this.shakeY = FixedMath.fixedMultiply(MathUtil.sin(shakePhase2), scaled2);
              }
          }
        final int camX = RaceView.this.getCameraX();
        final int camY = RaceView.this.getCameraY();
        RaceView.this.racer.update(stepDelta);
        Marker.updateAll(stepDelta, camX, camY);
        // Buckets are rebuilt each update, so a slot freed here vanishes from drawSlots on the
        // same frame.
        for (int layer = 0; layer < 5; ++layer)
          {
            RaceView.slotBucketCount[layer] = 0;
          }
        for (int si = 0; si < 240; ++si)
          {
            final int layer = RaceView.slotLayer[si];
            if (RaceView.slotState[si] != 0)
              {
                boolean redirected = false;
                if (RaceView.slotState[si] == 2)
                  {
                    // Moving slots integrate both axes in fixed point, with slotCurrent holding
                    // whole pixels.
                    for (int axis = 0; axis < 2; ++axis)
                      {
                        RaceView.slotPos[si][axis] += RaceView.slotVelocity[si][axis] * stepDelta;
                        RaceView.slotCurrent[si][axis] = RaceView.slotPos[si][axis] >> 12;
                        if ((RaceView.slotTarget[si][axis] > RaceView.slotCurrent[si][axis] && RaceView.slotVelocity[si][axis] < 0) || (RaceView.slotTarget[si][axis] < RaceView.slotCurrent[si][axis] && RaceView.slotVelocity[si][axis] > 0))
                          {
                            // the target has been passed: hand over to a fixed slot at the target
                            redirected = true;
                            RaceView.allocAltSlot(6, RaceView.slotTarget[si][0], RaceView.slotTarget[si][1], layer);
                          }
                      }
                    // For multi-sequence sprites the frame falls with the remaining squared
                    // distance: initial distSq 1600, 5 sequences and 20 px left give 400 * 4 /
                    // 1600 = 1; at the start it is 4 and at arrival 0.
                    if (RaceView.slotSprites[si].sequenceCount() > 1)
                      {
                        final int w = RaceView.slotTarget[si][0] - RaceView.slotCurrent[si][0];
                        final int h = RaceView.slotTarget[si][1] - RaceView.slotCurrent[si][1];
                        final int distSq = w * w + h * h;
                        int frame = 0;
                        if (RaceView.slotDistSq[si] != 0)
                            frame = distSq * (RaceView.slotSprites[si].sequenceCount() - 1) / RaceView.slotDistSq[si];
                        RaceView.slotFrame[si] = frame;
                      }
                  }
                // Moving slots are not animated; their frame comes only from the distance above.
                if (!redirected && RaceView.slotState[si] != 2)
                    RaceView.slotSprites[si].animate(stepDelta);
                // A slot is freed either by being redirected or when its sprite reports its
                // animation done.
                final boolean done = RaceView.slotSprites[si].isFinished();
                if (redirected || done)
                  {
                    RaceView.slotState[si] = 0;
                  }
                else
                  {
                    // Kind 0 slots follow the world: their screen position is recomputed from
                    // slotPos relative to the player and the camera.
                    if (RaceView.slotKind[si] == 0)
                      {
                        RaceView.slotCurrent[si][0] = camX + (RaceView.slotPos[si][0] - RaceView.this.racer.posX >> 12);
                        RaceView.slotCurrent[si][1] = camY + (RaceView.slotPos[si][1] - RaceView.this.racer.posY >> 12);
                      }
                    RaceView.slotBuckets[layer][RaceView.slotBucketCount[layer]++] = si;
                  }
              }
          }
        // Fires once per reset: lapFlag stays 0 until clearLapFlag or a reset makes it -1 again.
        if (RaceView.this.lapFlag == -1 && RaceView.this.racer.lapCount > RaceView.this.lapThreshold)
          {
            RaceView.this.lapFlag = 0;
          }
      }
    
    /**
     * Items above 1 give a 4000-unit boost, others 2000; drawHud counts it down.
     */
    public final void startBoost(final int item)
      {
        RaceView.this.boostActive = true;
        RaceView.this.finishing = false;
        RaceView.this.boostTime = ((item > 1) ? 4000 : 2000);
      }
    
    /**
     * Keeps, per car and lane, a short history of sway points trailing behind the car once the
     * racer is fast enough.
     */
    public final void updateParticles(final int delta)
      {
        final int baseOffset = RaceView.this.carSprite.height() >> 2;
        final int spread = RaceView.this.carSprite.height() / 3;
        // Hysteresis: snow starts at or above trailStart and stops only below trailStop, so speeds
        // in between keep the current state.
        if (RaceView.this.racer.absSpeed >= BarLayout.trailStart && !RaceView.this.snowActive)
          {
            RaceView.this.snowActive = true;
            RaceView.this.snowFirst = true;
            // A random starting phase for the sway clock, 60000 plus a remainder under 60000 in
            // magnitude.
            RaceView.this.particleTimer = 60000 + MathUtil.random() % 60000;
          }
        else if (RaceView.this.racer.absSpeed < BarLayout.trailStop)
          {
            RaceView.this.snowActive = false;
          }
        if (RaceView.this.snowActive)
          {
            // The clock advances by a fixed 20 per call, independent of the frame time.
            RaceView.this.particleTimer += 20;
            // At most four cars are tracked, the first dimension of snowFrames.
            for (int i = 0; i < RaceView.this.snowFrames.length && i < RaceView.this.racer.count; ++i)
              {
                final int[][][] slotList = RaceView.this.snowFrames[i];
                for (int j = 0; j < slotList.length; ++j)
                  {
                    final int[][] slots = slotList[j];
                    // On the first call after activation every value is set to Integer.MIN_VALUE,
                    // and nothing is shifted or added that call.
                    if (RaceView.this.snowFirst)
                      {
                        for (int k = 0; k < slots.length; ++k)
                          {
                            final int[] point = slots[k];
                            for (int w = 0; w < point.length; ++w)
                              {
                                point[w] = Integer.MIN_VALUE;
                              }
                          }
                      }
                    else
                      {
                        // shift the history back by one and put a new point at the front
                        for (int k = slots.length - 2; k >= 0; --k)
                          {
                            final int[] curr = slots[k];
                            final int[] next = slots[k + 1];
                            next[0] = curr[0];
                            next[1] = curr[1];
                            next[2] = curr[2];
                            next[3] = curr[3];
                            if (k == 0)
                              {
                                // Each lane sways at its own rate; the sine phase is rate * clock
                                // / 1000.
                                final int phase = RaceView.laneSpeeds[(i + j) % RaceView.laneSpeeds.length] * RaceView.this.particleTimer / 1000;
                                final int width = spread << 12;
                                final int sway = FixedMath.fixedMultiply(MathUtil.sin(phase), width >> 1);
                                // Lanes are spaced a quarter of the spread apart along the car;
                                // with a car sprite 30 px high, spread is 10, width 40960 and
                                // baseOffset 7, so lane 0 gets 8192 (2 px) and lane 3 gets 38912
                                // (9.5 px).
                                final int along = (baseOffset << 12) + j * width / 4 - (width >> 1);
                                final int sin = MathUtil.sin(RaceView.this.racer.headings[i]);
                                final int cos = MathUtil.cos(RaceView.this.racer.headings[i]);
                                // The (along, sway) offset is rotated by the car's heading and
                                // subtracted from the car position, placing the point behind it.
                                final int dx = FixedMath.fixedMultiply(cos, along) - FixedMath.fixedMultiply(sin, sway);
                                final int dy = FixedMath.fixedMultiply(sin, along) + FixedMath.fixedMultiply(cos, sway);
                                final int nx = RaceView.this.racer.getX(i) - dx;
                                final int ny = RaceView.this.racer.getY(i) - dy;
                                // The new front segment starts at the previous front's end point,
                                // except when that end x is exactly 0; after the MIN_VALUE fill it
                                // starts from that value.
                                if (curr[2] == 0)
                                  {
                                    curr[0] = nx;
                                    curr[1] = ny;
                                  }
                                else
                                  {
                                    curr[0] = curr[2];
                                    curr[1] = curr[3];
                                  }
                                curr[2] = nx;
                                curr[3] = ny;
                              }
                          }
                      }
                  }
              }
            RaceView.this.snowFirst = false;
          }
      }
    
    /**
     * Draws back to front: sky gradient, ellipses, track with racers, particles, markers, then the
     * prompt key.
     */
    public final void paint(final Graphics g)
      {
        RaceView.this.viewWidth = Navigator.screenWidth();
        RaceView.this.viewHeight = Navigator.screenHeight();
        final int clipMargin = 26;
        RaceView.this.clipLeft = -clipMargin;
        RaceView.this.clipTop = -clipMargin;
        RaceView.this.clipRight = RaceView.this.viewWidth + clipMargin;
        RaceView.this.clipBottom = RaceView.this.viewHeight + clipMargin;
        final int camX = RaceView.this.getCameraX();
        final int camY = RaceView.this.getCameraY();
        // The sky band rises with the player; with posY 0 and height 320, skyTop is -50, skyBottom
        // 590 and the gradient 641 px tall, and skyTop never goes below 0 into the screen.
        final int skyTop = Math.min(0, -(50 + (RaceView.this.racer.posY / 4 >> 12)));
        final int skyBottom = Math.max(skyTop + (Navigator.screenHeight() << 1), Navigator.screenHeight());
        Form.drawGradient(g, 0, skyTop, Navigator.screenWidth(), skyBottom - skyTop + 1, 11135215, 4219799, 24);
        if (RaceView.this.sparkX == null)
          {
            RaceView.this.initSparks();
          }
        // The ellipses scroll at half the player's speed, a parallax layer behind the track.
        for (int i = 0; i < 5; ++i)
          {
            final int offX = RaceView.this.racer.posX / 2 >> 12;
            final int offY = RaceView.this.racer.posY / 2 >> 12;
            // An ellipse more than 10 px past the left edge is moved to between one and two screen
            // widths to the right and to a random height in the top three quarters of the screen.
            if (-offX + RaceView.this.viewWidth + RaceView.this.sparkX[i] < -10)
              {
                RaceView.this.sparkX[i] = (short)(offX + Math.abs(MathUtil.random() % RaceView.this.viewWidth));
                RaceView.this.sparkY[i] = (short)Math.abs(MathUtil.random() % (RaceView.this.viewHeight * 3 / 2 >> 1));
              }
            int offW = RaceView.sparkMaxW;
            int offH = RaceView.sparkMaxH;
            // Even y anchors draw large ellipses of an eighth of the width by an eighteenth of the
            // height, so 30 by 17 on a 240 by 320 screen; odd ones use 10 by 6.
            if (RaceView.this.sparkY[i] % 2 == 0)
              {
                offW = RaceView.this.viewWidth / 8;
                offH = RaceView.this.viewHeight / 18;
              }
            g.setColor(14405040);
            final int dx = -offX + RaceView.this.viewWidth + RaceView.this.sparkX[i];
            final int dy = -offY + RaceView.this.sparkY[i];
            // Skipped when fully outside the screen widened by its own size.
            if (dx > -offW && dx < RaceView.this.viewWidth + offW && dy > -offH && dy < RaceView.this.viewHeight + offH)
              {
                g.fillArc(dx, dy, offW, offH, 0, 360);
              }
          }
        // The track is skipped when Renderer.shownIndex is 59, the same value on which drawHud
        // returns at once.
        if (Renderer.shownIndex != 59)
          {
            RaceView.this.drawTrack(g);
          }
        // Particles reuse the car sprite, turned to their stored heading's frame, at their world
        // position relative to the player.
        for (int i = 0; i < RaceView.this.particleCount; ++i)
          {
            final Sprite spr = RaceView.this.carSprite;
            final int dir = headingToFrame(RaceView.this.particleAngle[i]);
            final int px = camX + (RaceView.this.particleX[i] - RaceView.this.racer.posX >> 12);
            final int py = camY + (RaceView.this.particleY[i] - RaceView.this.racer.posY >> 12);
            spr.setSequence(dir);
            spr.draw(g, px, py);
          }
        // One shared sprite draws every marker: for each one its frame is set from the marker's id
        // and advanced by the marker's own time.
        for (int i = 0; i != RaceView.this.markerCount; ++i)
          {
            final int[] curr = RaceView.this.markerData[i];
            final int id = curr[0];
            final int progress = curr[1];
            final Sprite sprite = RaceView.this.markerSprite;
            sprite.setFrame(id, -1, false);
            sprite.animate(progress);
            sprite.draw(g, camX + (curr[2] - RaceView.this.racer.posX >> 12), camY + (curr[3] - RaceView.this.racer.posY >> 12));
          }
        // The right-key prompt is drawn at the right edge, halfway down, only while the racer is
        // in state 4 and active.
        if (RaceView.this.racer.state == 4 && RaceView.this.racer.active)
          {
            GameController.rightKey.setAnimation(0, -1, false);
            GameController.rightKey.update(Game.player.frameTime);
            GameController.rightKey.draw(g, RaceView.this.viewWidth, RaceView.this.viewHeight >> 1);
          }
      }
    
    /**
     * Starting every x at -4096 puts each ellipse far left of the screen, so the respawn test in
     * paint moves it to the right on its first frame unless the player is more than a screen
     * further left.
     */
    private void initSparks()
      {
        RaceView.this.sparkX = new short[5];
        RaceView.this.sparkY = new short[5];
        for (int i = 0; i < 5; ++i)
          {
            RaceView.this.sparkX[i] = -4096;
          }
      }
    
    /**
     * Walks the track in runs between corner indices, drawing only runs whose horizontal span
     * meets the widened clip area; the racers, item bars and trail puffs are drawn in the middle
     * of the run containing the player, so later track lines cover them.
     */
    public final void drawTrack(final Graphics g)
      {
        final int camX = RaceView.this.getCameraX();
        final int camY = RaceView.this.getCameraY();
        g.setStrokeStyle(0);
        // set while a gap in the track has been bridged and not yet closed again
        boolean gapOpen = false;
        // runStart is where the pending run begins; lastVisible is the point the next visibility
        // test starts from.
        boolean inRun = false;
        int runStart = 0;
        int lastVisible = 0;
        final int cornerCount = Track.cornerIndices.length;
        int edgeX1 = 0;
        int edgeY1 = 0;
        int edgeX2 = 0;
        int edgeY2 = 0;
        for (int k = 0; k != cornerCount; ++k)
          {
            final int runEnd = Track.cornerIndices[k];
            final int firstX = camX + (Track.getPathX(lastVisible) - RaceView.this.racer.posX >> 12);
            final int lastX = camX + (Track.getPathX(runEnd - 1) - RaceView.this.racer.posX >> 12);
            // A corner span counts as visible when its first and last screen x overlap the clip
            // range in either order; the last corner is never counted, so an open run is drawn
            // there.
            if (k != cornerCount - 1 && ((firstX <= lastX && firstX < RaceView.this.clipRight && lastX >= RaceView.this.clipLeft) || (firstX > lastX && lastX < RaceView.this.clipRight && firstX >= RaceView.this.clipLeft)))
              {
                inRun = true;
                lastVisible = runEnd;
              }
            else if (inRun)
              {
                // A run is drawn up to the end of the first span that is not visible, so that
                // span's points are drawn as well.
                inRun = false;
                RaceView.this.drawMarkers(g, camX, camY, runStart, runEnd, 0);
                RaceView.this.drawMarkers(g, camX, camY, runStart, runEnd, 1);
                // Positions from here on are fixed-point offsets from the player, converted to
                // screen pixels by adding the camera after the shift.
                int s = runStart;
                int curX = Track.getPathX(runStart) - RaceView.this.racer.posX;
                int curY = Track.getPathY(s) - RaceView.this.racer.posY;
                ++s;
                int leftX = curX;
                int leftY = curY;
                // The rail starts at the first point plus 13 times the heading vector of the next
                // point; runStart + 1 must be a valid index.
                final int edgeStartX = curX + MathUtil.cos(Track.headings[s]) * 13;
                int rightX = edgeStartX;
                final int edgeStartY = curY + MathUtil.sin(Track.headings[s]) * 13;
                int rightY = edgeStartY;
                for (; s < runEnd; ++s)
                  {
                    // the racers are drawn once, close to the player's position on the track
                    if (s - 8 == RaceView.this.racer.places[0] || Track.pathX.length - s < 8 || (RaceView.this.racer.places[0] < runStart && s == runStart + 1))
                      {
                        // Draw order: slots on layer 0, the shield, then for each car its spark
                        // markers, the car and its status overlays, then item bars and trail
                        // puffs.
                        final Racer player = RaceView.this.racer;
                        RaceView.drawSlots(g, 0);
                        final Sprite spr = RaceView.this.carSprite;
                        if (player.shield != 0)
                          {
                            player.paint(g, camX, camY);
                          }
                        for (int i = 0; i < player.count; ++i)
                          {
                            final int dir = headingToFrame(player.headings[i]);
                            int carX = camX + (player.getX(i) - player.posX >> 12);
                            int carY = camY + (player.getY(i) - player.posY >> 12);
                            // Flag 3 pushes each car sprite sideOffset pixels along the angle of
                            // its direction frame.
                            if (player.flags[3])
                              {
                                final int angle = -dir * 20;
                                final int cos = MathUtil.cos(angle);
                                final int sin = MathUtil.sin(angle);
                                carX += RaceView.sideOffset * cos >> 12;
                                carY += RaceView.sideOffset * sin >> 12;
                              }
                            // A sparking car shows both of its markers at the two attachment
                            // points of its current direction frame.
                            if (player.sparks[i] > 0)
                              {
                                for (int j = 0; j != 2; ++j)
                                  {
                                    RaceView.this.markerSprite.setFrame(0 + RaceView.this.markerOffsets[i][j], 0, true);
                                    RaceView.this.markerSprite.setSequence(dir);
                                    RaceView.this.markerSprite.draw(g, carX + RaceView.this.offsetX[dir][j], carY + RaceView.this.offsetY[dir][j]);
                                  }
                              }
                            spr.setSequence(dir);
                            spr.draw(g, carX, carY);
                            // Each set racer flag with an overlay frame draws that frame on the
                            // car, its sequence chosen by car index and animated by elapsedTime.
                            for (int m = 0; m < 8; ++m)
                              {
                                if (player.flags[m] && RaceView.trackMarkerIds[m] != -1)
                                  {
                                    RaceView.markerSpriteShared.setFrame(RaceView.trackMarkerIds[m], -1, false);
                                    RaceView.markerSpriteShared.setSequence(i % RaceView.markerSpriteShared.sequenceCount());
                                    RaceView.markerSpriteShared.animate(RaceView.this.elapsedTime);
                                    RaceView.markerSpriteShared.draw(g, carX, carY);
                                  }
                              }
                          }
                        // Item bars stack upward from 12 px above a point 12 units behind car 0,
                        // only while the racer is in state 0.
                        if (RaceView.this.racer.state == 0)
                          {
                            final int itemW = RaceView.this.iconSprite.width();
                            final int itemH = RaceView.this.iconSprite.height();
                            final int cos = MathUtil.cos(RaceView.this.racer.headings[0]);
                            final int sin = MathUtil.sin(RaceView.this.racer.headings[0]);
                            final int xOff = RaceView.this.racer.getX(0) - cos * 12;
                            final int yOff = RaceView.this.racer.getY(0) - sin * 12;
                            final int drawX = camX + (xOff - RaceView.this.racer.posX >> 12);
                            int drawY = camY + (yOff - RaceView.this.racer.posY >> 12);
                            drawY -= 12;
                            final int barOffset = (itemW - RaceView.this.iconWidth) / 2;
                            for (int slot = 0; slot < 8; ++slot)
                              {
                                final int type = RaceView.this.racer.itemTypes[slot];
                                if ((type > -1 && type < 6) || type == 7)
                                  {
                                    RaceView.this.iconSprite.setFrame(0, 0, true);
                                    RaceView.this.iconSprite.draw(g, drawX, drawY);
                                    // The fill width scales with the item level; level 3 of a
                                    // maximum 6 with an iconWidth of 20 gives a clip 10 px wide
                                    // over the full frame.
                                    final int clipW = RaceView.this.racer.itemLevel[type] * RaceView.this.iconWidth / BarLayout.itemMax[type];
                                    g.setClip(drawX - RaceView.this.iconSprite.pivotX() + barOffset, drawY - itemH, clipW, itemH);
                                    RaceView.this.iconSprite.setFrame(1, 0, true);
                                    RaceView.this.iconSprite.draw(g, drawX, drawY);
                                    // The clip is reset to the whole screen before the badge so
                                    // later drawing is not cut off.
                                    g.setClip(0, 0, RaceView.this.viewWidth, RaceView.this.viewHeight);
                                    RaceView.this.badgeSprite.setFrame(type, 0, true);
                                    RaceView.this.badgeSprite.draw(g, drawX + RaceView.this.badgeX, drawY + RaceView.this.badgeY);
                                    // Each shown item moves the next bar up by the badge height
                                    // plus 3 px.
                                    drawY -= RaceView.this.badgeSprite.height() + 3;
                                  }
                              }
                          }
                        // Puffs age out at 240 and are then skipped.
                        for (int i = 0; i != 8; ++i)
                          {
                            if (RaceView.this.trailAge[i] != 240)
                              {
                                final Sprite ts = RaceView.this.trailSprite;
                                ts.setSequence(0);
                                ts.animate(RaceView.this.trailAge[i]);
                                ts.draw(g, camX + (RaceView.this.trailX[i] - RaceView.this.racer.posX >> 12), camY + (RaceView.this.trailY[i] - RaceView.this.racer.posY >> 12));
                              }
                          }
                      }
                    // Each step draws the segment from the previous point (inner) to the current
                    // one (point).
                    final int prevX = curX;
                    int innerY = curY;
                    curX = Track.getPathX(s) - RaceView.this.racer.posX;
                    curY = Track.getPathY(s) - RaceView.this.racer.posY;
                    int outerX = edgeStartX;
                    int outerY = edgeStartY;
                    final int dirX = MathUtil.cos(Track.headings[s]);
                    final int dirY = MathUtil.sin(Track.headings[s]);
                    final int pointX = curX;
                    int innerX = prevX;
                    int pointY = curY;
                    // A falling segment is lowered by its fall offset, and its back end is rebuilt
                    // from the lowered point using the segment's horizontal length turned by the
                    // heading.
                    if (Track.fallTimers[0][s] < 0)
                      {
                        final int stepX = curX - prevX;
                        pointY += Track.fallOffsets[0][s];
                        innerY = pointY + FixedMath.fixedMultiply(dirX, stepX);
                        innerX = pointX - FixedMath.fixedMultiply(dirY, stepX);
                      }
                    // showSprites is set true in the static block and not changed here, so the
                    // strip branch below is the one taken.
                    final boolean spritesOn = RaceView.showSprites;
                    if (!spritesOn)
                      {
                        if (Track.isSpecial(s))
                          {
                            g.setColor(16776960);
                          }
                        else
                          {
                            g.setColor(gradientColor(0, 0, (s + 50 >> 1) % 50));
                          }
                      }
                    // With sprites on, bridge points draw nothing in this pass.
                    if (Track.isBridge(s) && !Track.isSpecial(s))
                      {
                        if (!gapOpen && !spritesOn)
                          {
                            gapOpen = true;
                            g.drawLine(camX + (leftX >> 12), camY + (leftY >> 12), camX + (outerX >> 12), camY + (outerY >> 12));
                            g.drawLine(camX + (innerX >> 12), camY + (innerY >> 12), camX + (rightX >> 12), camY + (rightY >> 12));
                            g.drawLine(camX + (innerX >> 12), camY + (innerY >> 12), camX + (outerX >> 12), camY + (outerY >> 12));
                            --s;
                          }
                      }
                    else if (spritesOn && RaceView.showSprites)
                      {
                        // At modeMid and above, a point more than 40 px off screen skips all its
                        // strips.
                        boolean offscreen = false;
                        final int maxX = RaceView.this.viewWidth + 40;
                        final int maxY = RaceView.this.viewHeight + 40;
                        if (RaceView.this.viewMode >= RaceView.this.modeMid)
                          {
                            final int sx = camX + (curX >> 12);
                            final int sy = camY + (curY >> 12);
                            if (sx < -40 || sx > maxX || sy < -40 || sy > maxY)
                                offscreen = true;
                          }
                        boolean thick = RaceView.this.viewMode != RaceView.this.modeWide;
                        final int[] trackColors;
                        final int[] sideColors;
                        if (Track.isSpecial(s))
                          {
                            trackColors = RaceView.colorsPrimaryFlat;
                            sideColors = RaceView.colorsSecondaryFlat;
                          }
                        else
                          {
                            trackColors = RaceView.colorsPrimary[2];
                            sideColors = RaceView.colorsSecondary[2];
                          }
                        // In modeNear the segment's angle is folded into 0 to 89 degrees and only
                        // angles between 10 and 80 are drawn thick.
                        if (RaceView.this.viewMode != 0 && RaceView.this.viewMode == RaceView.this.modeNear)
                          {
                            // only diagonal segments are drawn thick
                            final int slope = (MathUtil.angle(dirX, dirY, false) * 360 >> 12) % 90;
                            thick = slope > 10 && slope < 80;
                          }
                        // Strip c is the segment shifted by c times the heading vector; strips
                        // with colour 0 are left out.
                        for (int c = 0; c < RaceView.colorCount && !offscreen; ++c)
                          {
                            final int stepX = dirX * c;
                            final int stepY = dirY * c;
                            int endX = prevX;
                            if (trackColors[c] != 0)
                              {
                                g.setColor(trackColors[c]);
                                if (RaceView.this.viewMode >= RaceView.this.modeMid)
                                  {
                                    final int x1 = camX + (pointX + stepX >> 12);
                                    final int y1 = camY + (pointY + stepY >> 12);
                                    final int x2 = camX + (innerX + stepX >> 12);
                                    final int y2 = camY + (innerY + stepY >> 12);
                                    g.drawLine(x1, y1, x2, y2);
                                    if (thick && c + 1 < RaceView.colorCount && trackColors[c + 1] != 0)
                                      {
                                        g.drawLine(x1, y1 + 1, x2, y2 + 1);
                                      }
                                    if (!thick && c == 0)
                                      {
                                        g.drawLine(x1, y1 - 1, x2, y2 - 1);
                                      }
                                  }
                                else
                                  {
                                    // Below modeMid each strip is drawn as a small bundle of lines
                                    // offset by whole pixels, from -1 to 1 in mode 0, or 0 to 1 (0
                                    // to 0 when thin) otherwise, clipped by the widened bounds
                                    // unless the mode is 0.
                                    int from = -1;
                                    int to = 1;
                                    if (RaceView.this.viewMode != 0)
                                      {
                                        from = 0;
                                        to = thick ? 1 : 0;
                                      }
                                    for (int ox = from; ox <= to; ++ox)
                                      {
                                        final int x1 = camX + (curX + (ox << 12) + stepX >> 12);
                                        final int y1 = camY + (pointY + stepY >> 12);
                                        final int x2 = camX + (stepX >> 12);
                                        final int y2 = camY + (innerY + stepY >> 12);
                                        if (RaceView.this.viewMode == 0 || (x1 < RaceView.this.clipRight && x2 + (endX >> 12) > RaceView.this.clipLeft && y1 < RaceView.this.clipBottom && y2 > RaceView.this.clipTop))
                                          {
                                            for (int oy = from; oy <= to; ++oy)
                                              {
                                                endX = innerX + (oy << 12);
                                                g.drawLine(x1, y1, x2 + (endX >> 12), y2);
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                        // The rail is colorLast heading steps long and starts 3 steps from the
                        // inner point.
                        final int edgeLenX = dirX * RaceView.colorLast;
                        final int edgeLenY = dirY * RaceView.colorLast;
                        final int edgeOffX = dirX * 3;
                        final int edgeOffY = dirY * 3;
                        if (Track.highlighted[s])
                          {
                            final int baseX1 = camX + (innerX + edgeOffX >> 12);
                            final int baseY1 = camY + (innerY + edgeOffY >> 12);
                            final int baseX2 = camX + (innerX + edgeOffX + edgeLenX >> 12);
                            final int baseY2 = camY + (innerY + edgeOffY + edgeLenY >> 12);
                            // Each rail colour is offset c px at right angles to the heading
                            // vector.
                            for (int c = 0; c < RaceView.colorWidth; ++c)
                              {
                                final int color = sideColors[c];
                                g.setColor(color);
                                final int shiftX = c * dirY >> 12;
                                final int shiftY = -(c * dirX) >> 12;
                                final int lx1 = baseX1 + shiftX;
                                final int ly1 = baseY1 + shiftY;
                                final int lx2 = baseX2 + shiftX;
                                final int ly2 = baseY2 + shiftY;
                                // Lines in the first rail colour are only recorded here and drawn
                                // after the loop, so they sit on top of the other rails.
                                if (color == sideColors[0])
                                  {
                                    edgeX1 = lx1;
                                    edgeY1 = ly1;
                                    edgeX2 = lx2;
                                    edgeY2 = ly2;
                                  }
                                else if (RaceView.this.viewMode >= RaceView.this.modeMid)
                                  {
                                    g.drawLine(lx1, ly1, lx2, ly2);
                                    if (thick || c == 0)
                                      {
                                        g.drawLine(lx1, ly1 - 1, lx2, ly2 - 1);
                                      }
                                  }
                                else if (RaceView.this.viewMode == 0 || (lx1 < RaceView.this.clipRight && lx2 > RaceView.this.clipLeft && ly1 < RaceView.this.clipBottom && ly2 > RaceView.this.clipTop))
                                  {
                                    if (thick && (c != RaceView.colorWidth - 1 || color != sideColors[0]))
                                      {
                                        for (int startShift = -1; startShift < 1; ++startShift)
                                          {
                                            final int tx1 = lx1 + startShift;
                                            for (int endShift = -1; endShift < 1; ++endShift)
                                              {
                                                g.drawLine(tx1, ly1, lx2 + endShift, ly2);
                                              }
                                          }
                                      }
                                    else
                                      {
                                        g.drawLine(lx1, ly1, lx2, ly2);
                                      }
                                  }
                              }
                            g.setColor(sideColors[0]);
                            // The recorded first-colour rail is drawn 1 px shorter at its end.
                            g.drawLine(edgeX1, edgeY1, edgeX2 - 1, edgeY2);
                          }
                      }
                    else if (gapOpen)
                      {
                        gapOpen = false;
                        leftX = pointX;
                        leftY = pointY;
                        rightX = edgeStartX;
                        rightY = edgeStartY;
                        g.drawLine(camX + (pointX >> 12), camY + (pointY >> 12), camX + (edgeStartX >> 12), camY + (edgeStartY >> 12));
                      }
                    else
                      {
                        // With sprites off, segments are drawn as outline lines in a gradient or,
                        // on special points, a fixed colour.
                        final int tipX = pointX + dirX * 13;
                        final int tipY = pointY + dirY * 13;
                        if (Track.fallTimers[0][s] < 0)
                          {
                            outerX = innerX + dirX * 13;
                            outerY = innerY + dirY * 13;
                          }
                        rightX = outerX;
                        rightY = outerY;
                        // Cross lines are added only when both edge gaps exceed 81920 in squared
                        // distance, after which the left and right anchors move to this point.
                        if (MathUtil.distSq(pointX - rightX, pointY - rightY) > 81920 && MathUtil.distSq(edgeStartX - leftX, edgeStartY - leftY) > 81920)
                          {
                            final int ax1 = camX + (pointX >> 12);
                            final int ay1 = camY + (pointY >> 12);
                            final int ax2 = camX + (rightX >> 12);
                            final int ay2 = camY + (rightY >> 12);
                            if ((ax1 >= 0 || ax2 >= 0) && (ax1 <= RaceView.this.viewWidth || ax2 <= RaceView.this.viewWidth) && (ay1 >= 0 || ay2 >= 0) && (ay1 <= RaceView.this.viewHeight || ay2 <= RaceView.this.viewHeight))
                              {
                                g.drawLine(ax1, ay1, ax2, ay2);
                              }
                            final int bx1 = camX + (innerX >> 12);
                            final int by1 = camY + (innerY >> 12);
                            final int bx2 = camX + (tipX >> 12);
                            final int by2 = camY + (tipY >> 12);
                            if ((bx1 >= 0 || bx2 >= 0) && (bx1 <= RaceView.this.viewWidth || bx2 <= RaceView.this.viewWidth) && (by1 >= 0 || by2 >= 0) && (by1 <= RaceView.this.viewHeight || by2 <= RaceView.this.viewHeight))
                              {
                                g.drawLine(bx1, by1, bx2, by2);
                              }
                            leftX = pointX;
                            leftY = pointY;
                            rightX = edgeStartX;
                            rightY = edgeStartY;
                          }
                        if (Track.isSpecial(s))
                          {
                            g.setColor(16776960);
                          }
                        else
                          {
                            g.setColor(gradientColor(0, 0, s % 50));
                          }
                        final int cx1 = camX + (pointX >> 12);
                        final int cy1 = camY + (pointY >> 12);
                        final int cx2 = camX + (innerX >> 12);
                        final int cy2 = camY + (innerY >> 12);
                        if ((cx1 >= 0 || cx2 >= 0) && (cx1 <= RaceView.this.viewWidth || cx2 <= RaceView.this.viewWidth) && (cy1 >= 0 || cy2 >= 0) && (cy1 <= RaceView.this.viewHeight || cy2 <= RaceView.this.viewHeight))
                          {
                            g.drawLine(cx1, cy1, cx2, cy2);
                            g.drawLine(cx1, cy1 + 1, cx2, cy2 + 1);
                          }
                        final int dx1 = camX + (edgeStartX >> 12);
                        final int dy1 = camY + (edgeStartY >> 12);
                        final int dx2 = camX + (outerX >> 12);
                        final int dy2 = camY + (outerY >> 12);
                        if ((dx1 >= 0 || dx2 >= 0) && (dx1 <= RaceView.this.viewWidth || dx2 <= RaceView.this.viewWidth) && (dy1 >= 0 || dy2 >= 0) && (dy1 <= RaceView.this.viewHeight || dy2 <= RaceView.this.viewHeight))
                          {
                            g.drawLine(dx1, dy1, dx2, dy2);
                            g.drawLine(dx1, dy1 + 1, dx2, dy2 + 1);
                          }
                      }
                  }
                // Start, finish and next-checkpoint boards are drawn after the run's track so they
                // sit over it, and only when their point lies in this run.
                if (runStart <= 8)
                  {
                    RaceView.this.drawMarker(g, 8, camX, camY, 1);
                  }
                if (runEnd >= RaceView.this.racer.lapLength - 6)
                  {
                    RaceView.this.drawMarker(g, RaceView.this.racer.lapLength - 6, camX, camY, 1);
                  }
                if (RaceView.nextCheckpoint - 6 >= runStart && RaceView.nextCheckpoint - 6 < runEnd)
                  {
                    RaceView.this.drawMarker(g, RaceView.nextCheckpoint - 6, camX, camY, 1);
                  }
                // The next run starts where this one ended, including the span that closed it.
                runStart = runEnd;
              }
            else
              {
                // Spans that are hidden while no run is open are skipped entirely.
                runStart = runEnd;
                lastVisible = runEnd;
              }
          }
        // Markers owned by the Marker class are painted over the whole track.
        Marker.paintAll(g);
      }
    
    /**
     * Draws a board only on pass 1 at the start point 8, the finish point lapLength - 6 or the
     * point six before nextCheckpoint; the checkpoint board comes from Racer.drawBoard, the start
     * and finish boards are sprites.
     */
    private void drawMarker(final Graphics g, final int point, final int camX, final int camY, final int pass)
      {
        final boolean start = point == 8 && pass == 1;
        final boolean finish = point == RaceView.this.racer.lapLength - 6 && pass == 1;
        final boolean checkpoint = point == RaceView.nextCheckpoint - 6 && pass == 1;
        final boolean special = start || finish || checkpoint;
        if (special)
          {
            final int x = camX + (Track.getPathX(point) - RaceView.this.racer.posX >> 12);
            final int y = camY + (Track.getPathY(point) - RaceView.this.racer.posY >> 12);
            // Culled against the widened clip area unless viewMode is 0.
            if (RaceView.this.viewMode != 0 && (x < RaceView.this.clipLeft || x > RaceView.this.clipRight || y < RaceView.this.clipTop || y > RaceView.this.clipBottom))
              {
                return;
              }
            Sprite board = null;
            boolean drawBoard = false;
            if (checkpoint)
              {
                drawBoard = true;
              }
            else if (start || finish)
              {
                if (start)
                  {
                    board = RaceView.this.leftBoard;
                  }
                else if (finish)
                  {
                    board = RaceView.this.rightBoard;
                  }
              }
            final int baseY = y;
            final int step = RaceView.this.viewHeight;
            // The loop draws at most once, at the point itself, and only when that point is above
            // the bottom edge of the screen.
            for (int boardY = baseY; boardY < RaceView.this.viewHeight; boardY += step)
              {
                if (drawBoard)
                  {
                    if (boardY == baseY)
                        Racer.drawBoard(g, x, boardY);
                  }
                else if (board != null && boardY == baseY)
                  {
                    board.draw(g, x, boardY);
                  }
              }
          }
      }
    
    /**
     * Passes drawMarker every point in the range except the start, finish and checkpoint points,
     * which drawTrack handles after the run.
     */
    private void drawMarkers(final Graphics g, final int camX, final int camY, final int start, final int end, final int pass)
      {
        for (int i = start; i < end; ++i)
          {
            if (i > 8 && i < RaceView.this.racer.lapLength - 6 && i != RaceView.nextCheckpoint - 6)
              {
                RaceView.this.drawMarker(g, i, camX, camY, pass);
              }
          }
      }
    
    /**
     * Sets the camera target from the player's speed, runs the falling-track simulation, then
     * either eases toward the target or snaps to it.
     */
    public final void updateCamera(final boolean ease)
      {
        RaceView.this.viewWidth = Navigator.screenWidth();
        RaceView.this.viewHeight = Navigator.screenHeight();
        final Racer player = Game.player;
        // Speeds are capped only from above, at 7.0 horizontally and 4.0 vertically in fixed
        // point, so negative speeds are not limited.
        final int px = Math.min(player.horizontalSpeed, 28672);
        final int py = Math.min(player.verticalSpeed, 16384);
        int rx = px;
        int ry = py;
        if (GameCanvas.backdrop)
          {
            rx = 0;
            ry = 0;
          }
        final int rangeX = RaceView.this.viewWidth * 13 / 100;
        final int rangeY = RaceView.this.viewHeight * 13 / 100;
        // The camera leads the player by up to 13% of the screen; with width 240, rangeX is 31 and
        // a speed of 14336 gives (120 - 15) << 12. The shift applies to the whole difference.
        RaceView.this.targetCameraX = (RaceView.this.viewWidth >> 1) - rx * rangeX / 28672 << 12;
        RaceView.this.targetCameraY = RaceView.this.viewHeight * 50 / 100 - ry * rangeY / 16384 << 12;
        // Spinning raises the target by an eighth of the height; otherwise a landscape screen
        // lowers it by that much.
        if (RaceView.this.racer.isSpinning())
          {
            RaceView.this.targetCameraY -= RaceView.this.viewHeight >> 3 << 12;
          }
        else if (RaceView.this.viewWidth > RaceView.this.viewHeight)
          {
            RaceView.this.targetCameraY += RaceView.this.viewHeight >> 3 << 12;
          }
        // Marked track points only count down and fall while the player is between the first
        // marked point and 50 points past the last.
        if (Track.firstMarkedIndex > -1)
          {
            for (int i = 0; i < 1; ++i)
              {
                final Racer r = RaceView.this.racer;
                if (r != null && r.places[0] >= Track.firstMarkedIndex && r.places[0] <= Track.lastMarkedIndex + 50)
                  {
                    for (int j = Track.firstMarkedIndex; j <= Track.lastMarkedIndex; ++j)
                      {
                        // A positive timer counts down by 20 per step; landing exactly on 0 turns
                        // it into -1, and any negative value means the point is falling.
                        if (Track.fallTimers[0][j] > 0)
                          {
                            Track.fallTimers[0][j] -= 20 * RaceView.frameSteps;
                            if (Track.fallTimers[0][j] == 0)
                              {
                                Track.fallTimers[0][j] = -1;
                              }
                          }
                        else if (Track.fallTimers[0][j] < 0)
                          {
                            // the segment falls away, accelerating each step
                            for (int k = 0; k < RaceView.frameSteps; ++k)
                              {
                                Track.fallSpeeds[0][j] += 448;
                                Track.fallOffsets[0][j] += Track.fallSpeeds[0][j];
                                // The fall speed grows by 448 each step, so the offset after n
                                // steps is 448 * n(n+1)/2 and passes 106496 (26 px) after 22
                                // steps.
                                if (!Track.isBridge(j) && Track.fallOffsets[0][j] >= 106496)
                                  {
                                    Track.pointFlags[0][j] |= 0x1;
                                    int l;
                                    // Scans the racer's cars from last to first for one on a
                                    // bridge point; l ends at -1 only when none is.
                                    for (l = r.count - 1; l >= 0 && !Track.isBridge(r.places[l]); --l)
                                      {
                                      }
                                    if (l < 0)
                                      {
                                        // With no car on a bridge, time is added at 15 per car, on
                                        // every step the fall offset is at or past the limit.
                                        r.addTime(15 * r.count);
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
          }
        // Easing spreads the gap over about 1000 time units horizontally and 350 vertically, with
        // easeCamera applying the velocity.
        if (ease)
          {
            RaceView.this.scrollVelX = (RaceView.this.targetCameraX - RaceView.this.cameraX) / 1000;
            RaceView.this.scrollVelY = (RaceView.this.targetCameraY - RaceView.this.cameraY) / 350;
          }
        else
          {
            RaceView.this.scrollVelY = (RaceView.this.scrollVelX = 0);
            RaceView.this.cameraX = RaceView.this.targetCameraX;
            RaceView.this.cameraY = RaceView.this.targetCameraY;
          }
      }
    
    /**
     * Stops the shake and both boost display states; called by setRacers.
     */
    public final void resetEffects()
      {
        RaceView.this.clearShake();
        RaceView.this.finishing = false;
        RaceView.this.boostActive = false;
      }
    
    private void clearShake()
      {
        RaceView.this.shakeTime = 0;
        RaceView.this.shakeX = 0;
        RaceView.this.shakeY = 0;
      }
    
    /**
     * Adds an optional particle at (x, y) with the car's heading, then count markers at the car's
     * attachment points with random lifetimes and velocities; count must be at most 2, since each
     * direction frame and car has only two offsets.
     */
    public final void spawnParticles(final int x, final int y, final int count, final boolean addParticle, final int car)
      {
        final int angle = RaceView.this.racer.headings[car];
        if (addParticle)
          {
            // When all 8 slots are taken, the oldest particle gives its slot up.
            final int p = RaceView.this.particleCount == 8 ? RaceView.this.particleNext++ & 7 : RaceView.this.particleCount++;
            RaceView.this.particleX[p] = x;
            RaceView.this.particleY[p] = y;
            RaceView.this.particleVelX[p] = 0;
            // Particles start falling at 448 with no sideways speed; update then adds gravity.
            RaceView.this.particleVelY[p] = 448;
            RaceView.this.particleAngle[p] = angle;
          }
        for (int i = 0; i != count; ++i)
          {
            // When all 16 marker slots are in use, the low four bits of markerNext pick the one to
            // overwrite.
            final int m = RaceView.this.markerCount == 16 ? RaceView.this.markerNext++ & 15 : RaceView.this.markerCount++;
            final int spriteIdx = headingToFrame(angle);
            final int px = x + RaceView.this.offsetX[spriteIdx][i];
            final int py = y + RaceView.this.offsetY[spriteIdx][i];
            RaceView.this.markerData[m][0] = RaceView.this.markerOffsets[car][i];
            // Markers start with 50 plus a remainder under 250 in magnitude as their elapsed time,
            // so they begin part way into their animation.
            RaceView.this.markerData[m][1] = 50 + (MathUtil.random() >> 5) % 250;
            RaceView.this.markerData[m][2] = px;
            RaceView.this.markerData[m][3] = py;
            RaceView.this.markerData[m][4] = (MathUtil.random() >> 5) % 200;
            // Markers always start with a downward speed between 300 and 499.
            RaceView.this.markerData[m][5] = 300 + Math.abs((MathUtil.random() >> 5) % 200);
            RaceView.this.markerData[m][6] = 0;
          }
      }
    
    /**
     * Binds the view to a racer, links the racer back, and clears every per-race effect: puffs,
     * ellipses, particles, markers, camera and shake.
     */
    public final void setRacers(final Racer racer, final Racer unused)
      {
        RaceView.this.carSprite.setFrame(GameController.train, -1, false);
        RaceView.this.racer = racer;
        RaceView.this.racer.view = RaceView.this;
        // 240 marks each puff as unused.
        for (int i = 0; i != 8; ++i)
          {
            RaceView.this.trailAge[i] = 240;
          }
        RaceView.this.initSparks();
        RaceView.this.particleCount = 0;
        RaceView.this.markerCount = 0;
        RaceView.this.particleNext = 0;
        RaceView.this.markerNext = 0;
        RaceView.this.elapsedTime = 0;
        // The camera snaps to its target here so the race does not open with a pan.
        RaceView.this.updateCamera(false);
        RaceView.this.resetEffects();
        RaceView.this.lastUpcomingIndex = 0;
        Marker.setTargets(new Racer[] { racer, null });
      }
    
    /**
     * hudX works out to minus half the timer frame width minus 3, so a 40 px frame gives -23; hudY
     * is 3 px plus half the frame height.
     */
    public final void layoutHud()
      {
        RaceView.this.hudX = -RaceView.this.timerFrame.width() - 3 + RaceView.this.timerFrame.width() / 2;
        RaceView.this.hudY = 3 + RaceView.this.timerFrame.height() / 2;
        Game.player.timer = 2000;
        RaceView.this.signIndex = -1;
        // The track sprite is parked on its last sequence until drawHud restarts it from 0 when
        // the next sign changes.
        RaceView.this.trackSprite.setSequence(RaceView.this.trackSprite.sequenceCount() - 1);
      }
    
    /**
     * Advances HUD animations, blinks item labels and runs the hint sign's blink cycle.
     */
    public final void updateTimers(final int delta)
      {
        RaceView.this.speedSprite.animate(delta);
        RaceView.this.trackSprite.animate(delta);
        if (RaceView.this.racer.bonusCount > 0)
          {
            RaceView.this.positionSpriteB.animate(delta);
          }
        if (RaceView.this.alertShown)
          {
            RaceView.this.alertSprite.animate(delta);
          }
        RaceView.this.positionMarker.animate(delta);
        for (int i = 0; i < 8; ++i)
          {
            final int type = RaceView.this.racer.itemTypes[i];
            if (type > -1)
              {
                RaceView.this.slotTimer[i] += delta;
                // Types 8 and up are shown without blinking and drain the racer's timer; when it
                // runs out a boost is used up, if any remain, and the slot is emptied.
                if (type >= 8)
                  {
                    RaceView.this.slotActive[i] = true;
                    RaceView.this.racer.timer -= delta;
                    if (RaceView.this.racer.timer <= 0)
                      {
                        if (RaceView.this.racer.boosts > 0)
                          {
                            --RaceView.this.racer.boosts;
                          }
                        RaceView.this.racer.itemTypes[i] = -1;
                        RaceView.this.slotActive[i] = false;
                      }
                  }
                else if (RaceView.this.slotTimer[i] >= RaceView.this.slotDuration[i])
                  {
                    // Labels blink: shown for 666 units, hidden for 150. A newly filled slot
                    // starts with duration 0, so it turns visible on its first update.
                    RaceView.this.slotActive[i] = !RaceView.this.slotActive[i];
                    if (RaceView.this.slotActive[i])
                      {
                        RaceView.this.slotDuration[i] = 666;
                      }
                    else
                      {
                        RaceView.this.slotDuration[i] = 150;
                      }
                    RaceView.this.slotTimer[i] = 0;
                  }
              }
            else
              {
                // Empty slots reset so a new item starts a fresh blink cycle.
                RaceView.this.slotTimer[i] = 0;
                RaceView.this.slotActive[i] = false;
                RaceView.this.slotDuration[i] = 0;
              }
          }
        // While the hint is shown the sign blinks: visible for 600 units, hidden for 200.
        if (GameController.hintShown)
          {
            RaceView.this.flagTimer -= delta;
            if (RaceView.this.flagTimer <= 0)
              {
                if (RaceView.this.flagToggle)
                  {
                    RaceView.this.flagTimer = 200;
                  }
                else
                  {
                    RaceView.this.flagTimer = 600;
                  }
                RaceView.this.flagToggle = !RaceView.this.flagToggle;
              }
          }
      }
    
    /**
     * Draws the progress bar, upcoming sign and flag arrows, speed gauge, time or coin counter and
     * item labels, with the shownIndex values 59, 60, 23 and 61 to 62 switching parts off or
     * changing sprites.
     */
    public final void drawHud(final Graphics g)
      {
        if (Renderer.shownIndex == 59)
          {
            return;
          }
        if (Renderer.shownIndex != 60 && Renderer.shownIndex != 23)
          {
            final int tw = RaceView.this.font.stringWidth("0:00:00 ");
            final int bw = tw + 9;
            // The bar spans from just right of the timer frame to before the right-side box,
            // leaving room for the time text when scoringMode is 0.
            final int bx = RaceView.this.viewWidth - RaceView.this.timerFrame.width() - 18;
            int barW;
            if (GameCanvas.scoringMode == 0)
              {
                barW = bx - bw;
              }
            else
              {
                barW = bx - RaceView.this.timerFrame.width();
              }
            final int barX = RaceView.this.timerFrame.width() + 9;
            final int barY = 3 + (RaceView.this.timerFrame.height() - RaceView.this.tickFrameB.height()) / 2;
            final int tickStep = RaceView.this.tickFrameB.width();
            // Sequence 1 draws the empty bar: a left cap, tiled middle pieces, an extra middle
            // piece before the right cap, and the right cap.
            RaceView.this.tickFrameA.setSequence(1);
            RaceView.this.tickFrameA.draw(g, barX, barY);
            RaceView.this.tickFrameC.setSequence(1);
            RaceView.this.tickFrameC.draw(g, barX + barW, barY);
            int tickPos = barX + RaceView.this.tickFrameA.width();
            RaceView.this.tickFrameB.setSequence(1);
            for (int i = 0; i < barW - RaceView.this.tickFrameA.width() * 3; i += tickStep)
              {
                RaceView.this.tickFrameB.draw(g, tickPos, barY);
                tickPos += tickStep;
              }
            RaceView.this.tickFrameB.draw(g, barX + barW - RaceView.this.tickFrameA.width() - tickStep, barY);
            // Progress is measured in horizontal track pixels from point 8 to the lap's last
            // point; cpTotal must not be 0.
            final int trackStart = Track.pathX[8] >> 12;
            final int cpTotal = (Track.pathX[RaceView.this.racer.lapLength] >> 12) - trackStart;
            final int playerPos = (RaceView.this.racer.trackPos[0] >> 12) - trackStart;
            barW -= 4;
            // With cpTotal 2000, playerPos 500 and barW 120 after the 4 px inset, playerFill is
            // 30; before point 8 it is not positive and nothing is filled.
            final int playerFill = playerPos * barW / cpTotal;
            if (playerFill > 0)
              {
                // the filled part of the progress bar
                g.setClip(barX + 2, 0, playerFill, RaceView.this.viewHeight);
                RaceView.this.tickFrameA.setSequence(0);
                RaceView.this.tickFrameA.draw(g, barX, barY);
                RaceView.this.tickFrameC.setSequence(0);
                RaceView.this.tickFrameC.draw(g, barX + barW, barY);
                tickPos = barX + RaceView.this.tickFrameA.width();
                RaceView.this.tickFrameB.setSequence(0);
                for (int i = 0; i < barW - RaceView.this.tickFrameA.width() * 3; i += tickStep)
                  {
                    RaceView.this.tickFrameB.draw(g, tickPos, barY);
                    tickPos += tickStep;
                  }
                RaceView.this.tickFrameB.draw(g, barX + barW - RaceView.this.tickFrameA.width() - tickStep, barY);
              }
            g.setClip(0, 0, RaceView.this.viewWidth, RaceView.this.viewHeight);
            // Only the first marked point is shown, as a marker on the bar at its track position.
            for (int i = 0; i < 1; ++i)
              {
                if (Game.markedPoint[i] > -1)
                  {
                    final int flagPos = (Track.pathX[Game.markedPoint[i]] >> 12) - trackStart;
                    final int drawX = barX + flagPos * barW / cpTotal;
                    RaceView.this.positionMarker.draw(g, drawX, barY);
                  }
              }
            // The lap counter sprite sits at the end of the filled part.
            RaceView.this.lapCounterSprite.draw(g, barX + playerFill + 2, barY);
            int upcoming = Integer.MAX_VALUE;
            final int playerIndex = Game.player.places[0];
            final int length = Track.markers[0].length;
            int nextSign = 0;
            // Counts the markers whose track index is behind the player; if markers[1] is
            // ascending this is the index of the first marker not yet passed.
            for (int i = 0; i < length; ++i)
              {
                if (Track.markers[1][i] < playerIndex)
                  {
                    ++nextSign;
                  }
              }
            final int arrowY = RaceView.this.viewHeight - RaceView.this.signSprite.height();
            if (nextSign < length)
              {
                // Maps the marker type to a sign frame; type 1 under planIndex 89 takes frame 4
                // and draws a second sign in frame 2 beside it.
                switch (Track.markers[0][nextSign])
                  {
                    case 1:
                        if (GameController.planIndex == 89)
                          {
                            RaceView.this.signIndex = 4;
                            break;
                          }
                        RaceView.this.signIndex = 2;
                        break;
                    case 2:
                        RaceView.this.signIndex = 1;
                        break;
                    case 3:
                        RaceView.this.signIndex = 0;
                        break;
                    case 4:
                        RaceView.this.signIndex = 3;
                        break;
                    case 5:
                        RaceView.this.signIndex = 4;
                        break;
                    case 6:
                        RaceView.this.signIndex = 5;
                        break;
                    case 7:
                        RaceView.this.signIndex = 6;
                        break;
                    case 8:
                        RaceView.this.signIndex = 7;
                        break;
                    default:
                        RaceView.this.signIndex = -1;
                        break;
                  }
                // Distance in fixed point from the player's track position to the sign point; type
                // 5 measures to five points earlier.
                int signDist = Track.pathX[Track.markers[1][nextSign]] - RaceView.this.racer.trackPos[0];
                if (Track.markers[0][nextSign] == 5)
                  {
                    signDist = Track.pathX[Track.markers[1][nextSign] - 6 + 1] - RaceView.this.racer.trackPos[0];
                  }
                if (signDist > 0 && RaceView.this.signIndex != -1)
                  {
                    upcoming = Track.markers[1][nextSign];
                    if (RaceView.this.flagToggle)
                      {
                        RaceView.this.signSprite.setFrame(RaceView.this.signIndex, 1, true);
                        // The arrow slides toward the centre as the player nears: 150 px away
                        // (614400) gives 614400 / 15 >> 12 = 10 px right of centre.
                        RaceView.this.signSprite.draw(g, (RaceView.this.viewWidth >> 1) + (signDist / 15 >> 12), arrowY);
                        if (GameController.planIndex == 89 && RaceView.this.signIndex == 4)
                          {
                            RaceView.this.signIndex = 2;
                            RaceView.this.signSprite.setFrame(RaceView.this.signIndex, 1, true);
                            RaceView.this.signSprite.draw(g, (RaceView.this.viewWidth >> 1) + (signDist / 15 >> 12) + RaceView.this.viewWidth / 6 + 10, arrowY);
                          }
                      }
                  }
              }
            else
              {
                RaceView.this.signIndex = -1;
              }
            // Only the first marked point is checked; its arrow is drawn if it lies ahead and it
            // counts toward upcoming.
            int nearest = Integer.MAX_VALUE;
            for (int i = 0; i < 1; ++i)
              {
                final int flagIdx = Game.markedPoint[i];
                if (flagIdx > playerIndex)
                  {
                    final int flagDist = Track.pathX[flagIdx] - RaceView.this.racer.trackPos[0];
                    if (flagDist > 0 && flagDist < nearest)
                      {
                        nearest = flagDist;
                        upcoming = Math.min(flagIdx, upcoming);
                      }
                  }
              }
            if (nearest != Integer.MAX_VALUE)
              {
                RaceView.this.speedSprite.draw(g, (RaceView.this.viewWidth >> 1) + (nearest / 15 >> 12), arrowY);
              }
            // When the target ahead changes, the track sprite restarts from sequence 0, and a
            // shown hint for sign frames 0 to 2 is dismissed and marked as seen.
            if (RaceView.this.lastUpcomingIndex != upcoming && RaceView.this.lastUpcomingIndex != 0)
              {
                if (RaceView.this.signIndex >= 0 && RaceView.this.signIndex <= 2 && GameController.hintShown)
                  {
                    GameController.hintShown = false;
                    GameController.promptSeen[GameController.promptType] = true;
                    RaceView.this.flagToggle = true;
                    RaceView.this.flagTimer = 0;
                  }
                RaceView.this.trackSprite.setSequence(0);
              }
            RaceView.this.lastUpcomingIndex = upcoming;
            RaceView.this.trackSprite.draw(g, RaceView.this.viewWidth >> 1, arrowY);
            RaceView.this.timerFrame.draw(g, 3, 3);
            // Speed on a 0 to 320 scale at 30 per 1.0 of absSpeed; 20480 gives 150 and, with a 64
            // px lap sprite, a 30 px fill.
            int progress = RaceView.this.racer.absSpeed * 30 >> 12;
            if (RaceView.this.racer.count == 0)
              {
                progress = 0;
              }
            final int pw = progress * RaceView.this.lapSprite.width() / 320;
            if (RaceView.this.racer.bonusCount > 0)
              {
                RaceView.this.positionSpriteB.draw(g, 3 + (RaceView.this.timerFrame.width() >> 1), 3);
              }
            RaceView.this.lapSprite.setSequence(0);
            RaceView.this.lapSprite.draw(g, 3 + RaceView.this.lapSprite.pivotX() + 4, 4);
            g.setClip(3, 3, pw, RaceView.this.timerFrame.height());
            RaceView.this.lapSprite.setSequence(1);
            RaceView.this.lapSprite.draw(g, 3 + RaceView.this.lapSprite.pivotX() + 4, 4);
            g.setClip(0, 0, RaceView.this.viewWidth, RaceView.this.viewHeight);
            RaceView.this.alertShown = false;
            // The alert frame covers the gauge once progress reaches 320; updateTimers animates it
            // only while alertShown is set.
            if (progress >= 320)
              {
                RaceView.this.alertSprite.draw(g, 3, 3);
                RaceView.this.alertShown = true;
              }
            final int digitW = RaceView.this.font.stringWidth("000");
            final int digitX = 3 + (RaceView.this.timerFrame.width() - digitW) / 2;
            final int digitY = 1 + RaceView.this.timerFrame.height() - RaceView.this.font.getHeight();
            // Printed as three digits centred in the timer frame.
            BaseScreen.drawNumber(g, RaceView.this.font, progress, 3, digitX, digitY, false);
          }
        // For shownIndex 60 or 23 the rest is drawn only when GameScreen.showLabels is set.
        if ((Renderer.shownIndex == 60 || Renderer.shownIndex == 23) && !GameScreen.showLabels)
          {
            return;
          }
        if (GameCanvas.scoringMode == 0)
          {
            final int tbw = RaceView.this.font.stringWidth("0:00:00 ");
            int tbx = RaceView.this.viewWidth - tbw - 12;
            // The time box is right-aligned with a 3 px inner margin.
            Box.fillBox(g, tbx, 6, tbw + 6, RaceView.this.font.getHeight());
            tbx += 3;
            BaseScreen.drawTime(g, RaceView.this.font, Game.raceClock, tbx, 6);
          }
        else
          {
            final int totalW = RaceView.this.viewWidth;
            final Sprite boostSprite;
            // The boost sprite shows its last sequence when the HUD is in a passive state or the
            // racer is stopped; finishing or spinning uses the active sprite instead.
            if (Renderer.shownIndex == 60 || Renderer.shownIndex == 61 || Renderer.shownIndex == 62 || Renderer.shownIndex == 23 || RaceView.this.racer.isStopped())
              {
                boostSprite = RaceView.this.boostSpriteIdle;
                boostSprite.setSequence(boostSprite.sequenceCount() - 1);
              }
            else if (!RaceView.this.finishing && !RaceView.this.racer.isSpinning())
              {
                boostSprite = RaceView.this.boostSpriteIdle;
                if (RaceView.this.boostActive)
                  {
                    // The boost runs its animation while boostTime, counted down here by
                    // frameDelta, is not negative; boostActive is cleared on the call after it
                    // goes below 0.
                    if (RaceView.this.boostTime < 0)
                      {
                        RaceView.this.boostActive = false;
                      }
                    else
                      {
                        RaceView.this.boostTime -= RaceView.frameDelta;
                        boostSprite.animate(RaceView.frameDelta);
                      }
                  }
                else
                  {
                    boostSprite.setSequence((RaceView.this.racer.boost > 0) ? 1 : 0);
                  }
              }
            else
              {
                boostSprite = RaceView.this.boostSpriteActive;
              }
            final int boxW = RaceView.this.timerFrame.width();
            final int boxH = RaceView.this.timerFrame.height();
            final int boxX = totalW - (boxW + 3);
            RaceView.this.timerFrame.draw(g, boxX, 3);
            RaceView.this.positionSpriteA.draw(g, boxX + RaceView.this.timerFrame.width() / 2, 3);
            boostSprite.draw(g, boxX + RaceView.this.timerFrame.width() / 2, 3);
            final int innerX = boxX + 1;
            // Collected coins over Game.coinCount, each printed as two digits around a slash.
            final int place = RaceView.this.racer.getCoins();
            final int textX = innerX + (boxW - RaceView.this.font.stringWidth("00/00")) / 2;
            final int labelY = boxH + 1 - Renderer.mainFont.getHeight();
            BaseScreen.drawNumber(g, RaceView.this.font, place, 2, textX, labelY, false);
            final int slashX = textX + RaceView.this.font.stringWidth("00");
            RaceView.this.font.drawString(g, "/", slashX, labelY, 20);
            final int totalX = slashX + RaceView.this.font.stringWidth("/");
            BaseScreen.drawNumber(g, RaceView.this.font, Game.coinCount, 2, totalX, labelY, false);
          }
        // Item labels are centred, one row per filled slot from the top; the row advances even
        // when the label is in its hidden blink phase, so labels keep their positions.
        if (RaceView.this.racer.state == 0)
          {
            int yPos = 3 + Renderer.infoFont.getHeight();
            g.setClip(0, 0, RaceView.this.viewWidth, RaceView.this.viewHeight);
            for (int i = 0; i < 8; ++i)
              {
                final int type = RaceView.this.racer.itemTypes[i];
                if (type > -1)
                  {
                    if (RaceView.this.slotActive[i] && RaceView.this.labels[type] != null)
                      {
                        final int textX = (RaceView.this.viewWidth - Renderer.menuFont.stringWidth(RaceView.this.labels[type])) / 2;
                        Renderer.menuFont.drawString(g, RaceView.this.labels[type], textX, yPos, 20);
                      }
                    yPos += Renderer.menuFont.getHeight();
                  }
              }
          }
      }
    
    private static int gradientColor(final int start, final int end, final int step)
      {
        // both ends of the gradient are black, so the parameters do not change the result
        final int r = 0 + 0 / 50;
        final int g = 0 + 0 / 50;
        final int b = 0 + 0 / 50;
        return r << 16 | g << 8 | b;
      }
    
    /**
     * Loads resources in phases: 0 builds marker buffers, boards, trail sprite, checkpoint and the
     * static slot pool; 1 builds the car sprite and its offset tables; 5 builds the HUD; 2 and
     * other values do nothing. Phases 0 and 5 are skipped on a backdrop.
     */
    public final void loadResources(final int phase)
      {
        switch (phase)
          {
            case 0:
              {
                if (GameCanvas.backdrop)
                  {
                    break;
                  }
                // Marker buffers are created once and kept across races.
                if (RaceView.this.markerData == null)
                  {
                    RaceView.this.markerData = new int[16][];
                    for (int i = 0; i != 16; ++i)
                      {
                        RaceView.this.markerData[i] = new int[7];
                      }
                    RaceView.this.markerOffsets = new int[4][];
                    for (int i = 0; i != 4; ++i)
                      {
                        RaceView.this.markerOffsets[i] = new int[2];
                        for (int j = 0; j != 2; ++j)
                            RaceView.this.markerOffsets[i][j] = 0;
                      }
                  }
                // The boards are reloaded only when the track theme differs from the last one
                // loaded.
                if (RaceView.lastPaletteIndex != GameController.trackTheme)
                  {
                    RaceView.lastPaletteIndex = GameController.trackTheme;
                    RaceView.this.leftBoard = new Sprite(Assets.load(65611, false), false);
                    RaceView.this.rightBoard = new Sprite(Assets.load(65611, false), false);
                  }
                if (RaceView.this.trailSprite == null)
                  {
                    RaceView.this.trailSprite = new Sprite(Assets.load(65595, false), true);
                  }
                // Finds the first checkpoint on the path; when there is none, nextCheckpoint and
                // the flags keep their previous values.
                final int size = Track.pathX.length;
                int point = 0;
                while (point < size && !Track.isCheckpoint(point))
                  {
                    ++point;
                  }
                if (point < size)
                  {
                    for (int k = 0; k < 2; ++k)
                        RaceView.flags[k] = false;
                    RaceView.nextCheckpoint = point;
                  }
                // The pool is static and built once: 240 sprites sharing one set of frame data, so
                // later calls only clear it.
                if (RaceView.slotSprites == null)
                  {
                    RaceView.slotState = new byte[240];
                    RaceView.slotKind = new byte[240];
                    RaceView.slotPos = new int[240][3];
                    RaceView.slotCurrent = new int[240][2];
                    RaceView.slotSprites = new Sprite[240];
                    RaceView.slotTarget = new int[240][2];
                    RaceView.slotVelocity = new int[240][2];
                    RaceView.slotDistSq = new int[240];
                    RaceView.slotFrame = new int[240];
                    RaceView.slotLayer = new int[240];
                    RaceView.slotBucketCount = new int[5];
                    RaceView.slotBuckets = new int[5][240];
                    RaceView.slotSpriteIndex = new byte[9];
                    RaceView.slotLoops = new byte[9];
                    final int[] availableIds = new int[9];
                    // Slot types 1, 2, 6, 3, 4, 5 and 7 map to frame sets 0 to 6 in that order.
                    RaceView.slotSpriteIndex[1] = 0;
                    availableIds[0] = 65600;
                    RaceView.slotSpriteIndex[2] = 1;
                    availableIds[1] = 65594;
                    RaceView.slotSpriteIndex[6] = 2;
                    availableIds[2] = -1;
                    RaceView.slotSpriteIndex[3] = 3;
                    availableIds[3] = 65583;
                    RaceView.slotSpriteIndex[4] = 4;
                    availableIds[4] = 65584;
                    RaceView.slotSpriteIndex[5] = 5;
                    availableIds[5] = 65580;
                    RaceView.slotSpriteIndex[7] = 6;
                    availableIds[6] = -1;
                    final int[] slotIds = new int[7];
                    System.arraycopy(availableIds, 0, slotIds, 0, 7);
                    final short[][] frames = Assets.loadAll(slotIds, false);
                    final Sprite seed = new Sprite(frames, true);
                    // single-frame animations loop, the others play once
                    for (int i = 0; i < 7; ++i)
                      {
                        seed.setFrame(i, 1, true);
                        RaceView.slotLoops[i] = (byte)((seed.sequenceCount() == 1) ? -1 : 1);
                      }
                    // Every slot gets its own Sprite so each keeps its own animation state over
                    // the shared frames.
                    for (int i = 0; i < 240; ++i)
                      {
                        RaceView.slotState[i] = 0;
                        RaceView.slotSprites[i] = new Sprite(frames, true);
                      }
                  }
                // Every slot is freed on each phase-0 load, whether or not the pool is new.
                RaceView.clearSlots();
                return;
              }
            case 1:
              {
                if (RaceView.this.carSprite == null)
                  {
                    final int[] ids = {65623, 65609, 65622};
                    RaceView.this.carSprite = new Sprite(Assets.loadAll(ids, false), true);
                  }
                // The offset tables and the marker sprite are built once, together; markerSprite
                // exists only once offsetX is set.
                if (RaceView.this.offsetX == null)
                  {
                    RaceView.this.offsetX = new int[18][];
                    RaceView.this.offsetY = new int[18][];
                    for (int n = 0; n != 18; ++n)
                      {
                        RaceView.this.offsetX[n] = new int[2];
                        RaceView.this.offsetY[n] = new int[2];
                        RaceView.this.carSprite.setSequence(n);
                        final short[] data = RaceView.this.carSprite.frameData();
                        // Each direction frame stores two records of five shorts after a one-short
                        // header: slot index, x, y and two values skipped here; the slot index
                        // must be 0 or 1.
                        int k = RaceView.this.carSprite.frameOffset() + 1;
                        for (int i = 0; i != 2; ++i)
                          {
                            final short sub = data[k++];
                            final short offX = data[k++];
                            final short offY = data[k++];
                            ++k;
                            ++k;
                            RaceView.this.offsetX[n][sub] = offX;
                            RaceView.this.offsetY[n][sub] = offY;
                          }
                      }
                    final int[] markerIds = { 65608, -1, -1, -1, -1 };
                    RaceView.this.markerSprite = new Sprite(Assets.loadAll(markerIds, false), false);
                  }
                // The shared overlay sprite is static, so it is loaded once for all views, and not
                // on a backdrop.
                if (!GameCanvas.backdrop && RaceView.markerSpriteShared == null)
                  {
                    RaceView.markerSpriteShared = new Sprite(Assets.loadAll(new int[] {65602, 65599, 65597, 65610, 65598}, false), true);
                  }
                return;
              }
            case 2:
                return;
            case 5:
              {
                if (GameCanvas.backdrop)
                  {
                    break;
                  }
                if (RaceView.this.boostSpriteIdle == null)
                  {
                    RaceView.this.boostSpriteIdle = new Sprite(Assets.load(65570, false), false);
                    RaceView.this.boostSpriteActive = new Sprite(Assets.load(65592, false), false);
                  }
                if (RaceView.this.signSprite == null && RaceView.this.signSprite == null)
                  {
                    final int[] ids = new int[] { 65562, 65564, 65565, 65563, 65567, -1, -1, 65566 };
                    RaceView.this.signSprite = new Sprite(Assets.loadAll(ids, false), false);
                    RaceView.this.speedSprite = new Sprite(Assets.load(65607, false), true);
                    RaceView.this.trackSprite = new Sprite(Assets.load(65596, false), false);
                    RaceView.this.trackSprite.setSequence(RaceView.this.trackSprite.sequenceCount() - 1);
                    RaceView.this.lapSprite = new Sprite(Assets.load(65571, false), false);
                    RaceView.this.timerFrame = new Sprite(Assets.load(65573, false), false);
                    RaceView.this.alertSprite = new Sprite(Assets.load(65593, false), true);
                    RaceView.this.positionSpriteA = new Sprite(Assets.load(65568, false), true);
                    RaceView.this.positionSpriteB = new Sprite(Assets.load(65568, false), true);
                    RaceView.this.lapCounterSprite = new Sprite(Assets.load(65574, false), true);
                    RaceView.this.positionMarker = new Sprite(Assets.load(65575, false), true);
                    RaceView.this.tickFrameA = new Sprite(Assets.load(65572, false), false);
                    RaceView.this.tickFrameB = new Sprite(Assets.load(65569, false), false);
                    RaceView.this.tickFrameC = new Sprite(Assets.load(65576, false), false);
                  }
                // The first loop also resets the eight item blink slots; the second loop then
                // fills every label, the first eight again included.
                final int totalLabels = RaceView.labelIds.length;
                RaceView.this.labels = new String[totalLabels];
                RaceView.this.slotActive = new boolean[8];
                RaceView.this.slotTimer = new int[8];
                RaceView.this.slotDuration = new int[8];
                for (int i = 0; i < 8; ++i)
                  {
                    RaceView.this.labels[i] = Navigator.getText(RaceView.labelIds[i]);
                    RaceView.this.slotActive[i] = false;
                    RaceView.this.slotTimer[i] = 0;
                    RaceView.this.slotDuration[i] = 0;
                  }
                for (int k = 0; k < totalLabels; ++k)
                  {
                    RaceView.this.labels[k] = Navigator.getText(RaceView.labelIds[k]);
                  }
                RaceView.this.font = Renderer.mainFont;
                RaceView.this.badgeSprite = new Sprite(Assets.loadAll(new int[] {
                    65618, 65594, 65614, 65615, 65612,
                    65613, -1, -1, -1
                  }, true), false);
                RaceView.this.iconSprite = new Sprite(Assets.loadAll(new int[] { 65616, 65617 }, true), false);
                RaceView.this.iconSprite.setFrame(1, 1, true);
                // Reads a rectangle (x, y, width, height) from the icon's fill frame, skips three
                // values and takes the next as the bar's fill width.
                final short[] data = RaceView.this.iconSprite.frameData();
                int x = RaceView.this.iconSprite.frameOffset() + 2;
                final short oX = data[x++];
                final short oY = data[x++];
                final short w = data[x++];
                final short h = data[x++];
                x += 3;
                RaceView.this.iconWidth = data[x];
                // The badge is drawn at the centre of that rectangle, relative to where the icon
                // is drawn.
                RaceView.this.badgeX = oX + w / 2;
                RaceView.this.badgeY = oY + h / 2;
                break;
              }
            default:
                break;
          }
      }
    
    public final void resetGear()
      {
        // Clears the sign frame; drawHud picks a new one on its next pass.
        RaceView.this.signIndex = -1;
      }
    
    /**
     * Compares squared distances to avoid a square root, with 12 px of slack; radius 8 gives a
     * limit of 400, so (12, 16) from the centre is inside. Coordinate differences above 46340
     * overflow int.
     */
    public static boolean isWithinRadius(final int centerX, final int centerY, final int radius, final int x, final int y)
      {
        final int dx = x - centerX;
        final int dy = y - centerY;
        final int dist = dx * dx + dy * dy;
        final int max = radius + 12;
        return dist <= max * max;
      }
    
    /**
     * A negative argument keeps nextCheckpoint, as update's reset does; both pending flags are
     * cleared in every case.
     */
    public static void clearPending(final int next)
      {
        if (next > -1)
          {
            RaceView.nextCheckpoint = -1;
          }
        for (int i = 0; i < 2; ++i)
          {
            RaceView.flags[i] = false;
          }
      }
    
    public static void markFlag(final int index)
      {
        RaceView.flags[0] = true;
      }
    
    /**
     * Frees every pool slot; the layer buckets empty on the next update.
     */
    public static void clearSlots()
      {
        for (int i = 0; i < 240; ++i)
          {
            RaceView.slotState[i] = 0;
          }
      }
    
    /**
     * Takes the lowest free slot and starts its sprite on the type's frame set; returns 240 when
     * the pool is full, which callers must check before indexing.
     */
    private static int allocSlot(final int type, final byte kind, final int x, final int y, final int unused, final int layer)
      {
        int i = 0;
        for (i = 0; i < 240; ++i)
          {
            if (RaceView.slotState[i] == 0)
                break;
          }
        if (i < 240)
          {
            RaceView.slotState[i] = 1;
            RaceView.slotKind[i] = kind;
            // Kind 0 stores a world position, projected to the screen in update; kind 1 stores
            // screen coordinates directly.
            if (kind == 0)
              {
                RaceView.slotPos[i][0] = x;
                RaceView.slotPos[i][1] = y;
                RaceView.slotPos[i][2] = 0;
              }
            else
              {
                RaceView.slotCurrent[i][0] = x;
                RaceView.slotCurrent[i][1] = y;
              }
            final Sprite spr = RaceView.slotSprites[i];
            spr.setFrame(RaceView.slotSpriteIndex[type], RaceView.slotLoops[RaceView.slotSpriteIndex[type]], true);
            RaceView.slotLayer[i] = layer;
          }
        return i;
      }
    
    public static int allocNormalSlot(final int type, final int x, final int y, final int layer)
      {
        // Kind 0: the slot follows the world as the camera moves.
        return allocSlot(type, (byte)0, x, y, 0, layer);
      }
    
    public static int allocAltSlot(final int type, final int x, final int y, final int layer)
      {
        // Kind 1: the slot stays at fixed screen coordinates.
        return allocSlot(type, (byte)1, x, y, 0, layer);
      }
    
    /**
     * Sends a slot from its current screen position to (destX, destY) over delay time units; delay
     * must not be 0. From (10, 20) to (50, 20) over 400 gives an x velocity of 40 * 4096 / 400 =
     * 409 and a stored distSq of 1600.
     */
    public static void setSlotTarget(final int slot, final int destX, final int destY, final int delay)
      {
        if (slot < 240)
          {
            RaceView.slotTarget[slot][0] = destX;
            RaceView.slotTarget[slot][1] = destY;
            final int dx = destX - RaceView.slotCurrent[slot][0];
            final int dy = destY - RaceView.slotCurrent[slot][1];
            RaceView.slotVelocity[slot][0] = (dx << 12) / delay;
            RaceView.slotVelocity[slot][1] = (dy << 12) / delay;
            RaceView.slotPos[slot][0] = RaceView.slotCurrent[slot][0] << 12;
            RaceView.slotPos[slot][1] = RaceView.slotCurrent[slot][1] << 12;
            RaceView.slotDistSq[slot] = dx * dx + dy * dy;
            RaceView.slotState[slot] = 2;
          }
      }
    
    /**
     * Draws the slots found live in this layer at the last update, in pool order, with moving
     * multi-sequence sprites set to their distance-based frame.
     */
    public static void drawSlots(final Graphics g, final int layer)
      {
        for (int idx, i = 0; i < RaceView.slotBucketCount[layer]; ++i)
          {
            idx = RaceView.slotBuckets[layer][i];
            if (RaceView.slotState[idx] == 2 && RaceView.slotSprites[idx].sequenceCount() > 1)
              {
                RaceView.slotSprites[idx].setSequence(RaceView.slotFrame[idx]);
              }
            RaceView.slotSprites[idx].draw(g, RaceView.slotCurrent[idx][0], RaceView.slotCurrent[idx][1]);
          }
      }
    
    public final void clearLapFlag()
      {
        // Lets update set lapFlag to 0 again the next time the lap count exceeds lapThreshold.
        RaceView.this.lapFlag = -1;
      }
}
