/*
 * The train: its cars along the track's polyline (Track's points), their places, positions and
 * headings, its speed under the keys and gravity along the slope, its state, the items it has
 * picked up and their effects, and the finish. Positions are 20.12 pixels; speeds are 20.12
 * pixels per 10 ms.
 */
import javax.microedition.lcdui.Graphics;

public final class Racer {
    /** Distance between two cars along the track. */
    private static final int GAP = 18 << 12;
    /** Speed gained per ms on a vertical drop, and per ms under the accelerate key. */
    private static final int GRAVITY = 25;
    private static final int MOTOR = 10;

    public RaceView view;
    public int count = 4;
    /** Per car: heading (Track.headings at its place), point index, x, and 1 while it sparks. */
    public int[] headings;
    public int[] places;
    public int[] trackPos;
    public int[] sparks;
    private int[] carX;
    private int[] carY;
    /** Track length up to each point. */
    private int[] cum;
    /** The front car's distance along the track and the signed speed. */
    private int dist;
    private int speed;
    /** Front car position, the view's origin. */
    public int posX;
    public int posY;
    /** Speed without its sign (the HUD shows absSpeed * 30 >> 12). */
    public int absSpeed;
    /** Horizontal and vertical speed of the front car (the camera looks ahead by them). */
    public int horizontalSpeed;
    public int verticalSpeed;
    /**
     * 0 running, 1 and 10 a coin or ten coins just picked up (back to 0 after 300 ms), 4 standing
     * still with no key, 5 fallen off the track.
     */
    public int state;
    private int stateTime;
    /** Set once the race has started. */
    public boolean active;
    public boolean finished;
    /** Per item type, set while the item acts (the HUD draws its sign on the cars). */
    public boolean[] flags = new boolean[8];
    /** Item type held in each of the eight slots, -1 for none; itemLevel[type] is the ms left. */
    public int[] itemTypes = new int[8];
    public int[] itemLevel = new int[8];
    public int timer;
    /** ms of turbo left, timed items held, bonus markers hit, ms of shield left. */
    public int boost;
    public int boosts;
    public int bonusCount;
    public int shield;
    public int lapCount;
    /** Point index six past the finish board. */
    public int lapLength;
    /** 0 no key, 1 accelerating, 2 braking. */
    public int controlMode;
    /** The last tick's ms. */
    public int frameTime;
    /** The result, time left in 1/100 s in 20.12, which the results tally drains. */
    public int value;
    public int shownValue;
    /** Score (score layout) and coins picked up. */
    public int points;
    public int coins;
    /** The keys held this tick. */
    public boolean accelerate;
    public boolean brake;
    private int fallY;
    private int fallSpeed;

    /** Measures the loaded track and clears the items, effects, score and finish. */
    public void reset() {
        int n = Track.pointCount;
        cum = new int[n];
        for (int i = 1; i < n; i++) {
            cum[i] = cum[i - 1] + MathUtil.length(Track.pathX[i] - Track.pathX[i - 1], Track.pathY[i] - Track.pathY[i - 1]);
        }
        lapLength = n - 18;
        headings = new int[count];
        places = new int[count];
        trackPos = new int[count];
        sparks = new int[count];
        carX = new int[count];
        carY = new int[count];
        for (int i = 0; i < 8; i++) {
            itemTypes[i] = -1;
            itemLevel[i] = 0;
            flags[i] = false;
        }
        finished = false;
        lapCount = 0;
        boost = 0;
        boosts = 0;
        bonusCount = 0;
        shield = 0;
        points = 0;
        coins = 0;
        value = 0;
        shownValue = 0;
        fallY = 0;
        fallSpeed = 0;
    }

    /** The front car on the first point past the start board. */
    public void resetPosition() {
        dist = cum[9];
        place();
    }

    public void stop() {
        speed = 0;
        absSpeed = 0;
        horizontalSpeed = 0;
        verticalSpeed = 0;
    }

    public void setVisible(boolean visible) {
        active = visible;
    }

    public void setState(int state) {
        this.state = state;
        stateTime = 0;
        if (state == 1) {
            coins++;
            addPoints(100);
        } else if (state == 10) {
            addPoints(1000);
        }
    }

    public void update(int dt) {
        stateTime += dt;
        if ((state == 1 || state == 10) && stateTime > 300) {
            state = 0;
        }
        for (int i = 0; i < 8; i++) {
            int type = itemTypes[i];
            if (type > -1 && type < 8 && (itemLevel[type] -= dt) <= 0) {
                itemLevel[type] = 0;
                itemTypes[i] = -1;
                flags[type] = false;
            }
        }
        boost = itemLevel[0];
        shield = itemLevel[3];
        if (state == 5) {
            fallSpeed += GRAVITY * dt;
            fallY += fallSpeed * dt / 10;
            return;
        }
        if (!active) {
            return;
        }
        int slope = 0;
        for (int k = 0; k < count; k++) {
            int i = places[k];
            slope += FixedMath.fixedDivide(Track.pathY[i + 1] - Track.pathY[i], cum[i + 1] - cum[i]);
        }
        int train = GameController.train;
        controlMode = accelerate ? 1 : brake ? 2 : 0;
        speed += GRAVITY * slope / count * dt >> 12;
        if (accelerate && speed < (3 << 12) + (3 << 12) * BarLayout.percents[train][0] / 100) {
            speed += (flags[0] ? 2 : 1) * MOTOR * dt;
        }
        if (brake) {
            int b = (10 + 20 * BarLayout.percents[train][1] / 100) * dt;
            speed = speed > b ? speed - b : speed < -b ? speed + b : 0;
        }
        speed -= (int) ((long) speed * dt / 8000);
        dist += speed * dt / 10;
        if (dist < cum[9]) {
            dist = cum[9];
            speed = 0;
        } else if (dist > cum[cum.length - 1]) {
            dist = cum[cum.length - 1];
            speed = 0;
        }
        absSpeed = Math.abs(speed);
        place();
        int i = places[0];
        int len = cum[i + 1] - cum[i];
        horizontalSpeed = FixedMath.fixedMultiply(speed, FixedMath.fixedDivide(Track.pathX[i + 1] - Track.pathX[i], len));
        verticalSpeed = FixedMath.fixedMultiply(speed, FixedMath.fixedDivide(Track.pathY[i + 1] - Track.pathY[i], len));
        for (int k = 0; k < count; k++) {
            int p = places[k];
            sparks[k] = brake && absSpeed > 2 << 12 ? 1 : 0;
            // a falling segment starts to give way under the first car
            if (Track.isCheckpoint(p) && Track.fallTimers[0][p] == 0) {
                Track.fallTimers[0][p] = 600;
            }
            // a car over a point with no ground and no deck drops the train, unless shielded
            if (shield == 0 && Track.isBridge(p) && !Track.isSpecial(p)) {
                setState(5);
                return;
            }
        }
        if (!finished && places[count - 1] >= lapLength - 6) {
            finished = true;
            lapCount = 1;
        }
        if (state == 0 && absSpeed < 256 && !accelerate && !finished) {
            state = 4;
        } else if (state == 4 && (absSpeed >= 256 || accelerate)) {
            state = 0;
        }
    }

    /** Puts each car at its distance behind the front car. */
    private void place() {
        for (int k = 0; k < count; k++) {
            int d = Math.max(dist - k * GAP, 0);
            int i = places[k];
            while (i < cum.length - 2 && cum[i + 1] <= d) {
                i++;
            }
            while (i > 0 && cum[i] > d) {
                i--;
            }
            places[k] = i;
            int t = FixedMath.fixedDivide(d - cum[i], cum[i + 1] - cum[i]);
            carX[k] = Track.pathX[i] + FixedMath.fixedMultiply(Track.pathX[i + 1] - Track.pathX[i], t);
            carY[k] = Track.pathY[i] + FixedMath.fixedMultiply(Track.pathY[i + 1] - Track.pathY[i], t);
            headings[k] = Track.headings[i + 1];
            trackPos[k] = carX[k];
        }
        posX = carX[0];
        posY = carY[0];
    }

    public int getX(int car) {
        return carX[car];
    }

    public int getY(int car) {
        return carY[car] + fallY;
    }

    public int getLap() {
        return lapCount;
    }

    /** Coins picked up (the HUD shows them against Game.coinCount). */
    public int getCoins() {
        return coins;
    }

    public boolean hasWon() {
        return finished;
    }

    public boolean isSpinning() {
        return state == 5;
    }

    public boolean isStopped() {
        return state == 4;
    }

    /** Scores, twice while the double-points item acts. */
    private void addPoints(int n) {
        points += flags[4] ? 2 * n : n;
    }

    /** Adds ms to the race clock. */
    public void addTime(int ms) {
        Game.raceClock += ms;
    }

    /**
     * A marker of this type was hit: it takes a slot (or renews its own) for BarLayout.itemMax
     * ms. Type 0 (turbo) doubles the motor, 2 (magnet) brings ten coins, 3 (shield) keeps the
     * train from falling, 4 doubles the points, 5 (slow motion) stops the race clock, 6 (bonus)
     * scores 500.
     */
    public void recordHit(int type) {
        int slot = 0;
        while (slot < 7 && itemTypes[slot] != type && itemTypes[slot] != -1) {
            slot++;
        }
        itemTypes[slot] = type;
        itemLevel[type] = BarLayout.itemMax[type];
        flags[type] = true;
        if (type == 0) {
            view.startBoost(type);
        } else if (type == 6) {
            bonusCount++;
            addPoints(500);
        }
    }

    /** The shield around each car. */
    public void paint(Graphics g, int camX, int camY) {
        g.setColor(0x60A0FF);
        for (int k = 0; k < count; k++) {
            g.drawArc(camX + (getX(k) - posX >> 12) - 12, camY + (getY(k) - posY >> 12) - 12, 24, 24, 0, 360);
        }
    }

    /** The warning board before a falling segment, standing on (x, y). */
    public static void drawBoard(Graphics g, int x, int y) {
        g.setColor(0xFFD000);
        g.fillRect(x - 1, y - 24, 2, 24);
        g.fillRect(x - 8, y - 34, 16, 10);
    }
}
