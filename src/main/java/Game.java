/*
 * The race's static state: the race view and the train, the level's target and clock, the race
 * stage and result, the recording that the replay plays back, the bonus round and the hot-seat
 * rounds. GameController drives it: init once, load per loading step, prepareLevel when a race
 * starts, update per tick (1 finished, 2 lost, else 0), paint.
 */
import javax.microedition.lcdui.Graphics;

public final class Game {
    /** The race view (HUD positions hudX/hudY, sprite offsets). */
    public static RaceView view;
    /** The train. */
    public static Racer player;
    /** Holds the result counter (value, shownValue) that the results tally drains: the train. */
    public static Racer stats;
    /** The level's target time in seconds (Tables.cellTargets); target * 100 is four stars. */
    public static int maxScore;
    /** Time left in ms; it starts at twice the target and the race is lost when it runs out. */
    public static int raceClock;
    /** Coins on the track. */
    public static int coinCount;
    /** Point index marked on the progress bar (the first falling segment), -1 for none. */
    public static int[] markedPoint = {-1};
    /** 0 not started, 1 running, 2 finished, 3 lost. */
    public static int stage;
    /** Set when a level has been loaded (not as a backdrop) or a new round is due. */
    public static boolean newLevel;
    /** Cleared with the tutorial record; nothing reads it. */
    public static int counter;
    private static boolean bonus;
    private static int stepTime;
    private static int fallTime;
    /** Per tick of the race: its ms << 2 | keys (1 accelerate, 2 brake). */
    private static short[] recording = new short[512];
    private static int recordLength;
    private static int replayPos;
    private static boolean replaying;

    public static void init() {
        view = new RaceView();
        stats = player = new Racer();
        Marker.loadSprites();
    }

    /** One step of loading level id: phases 0 to 4 (later phases do nothing). */
    public static void load(int id, int phase) {
        switch (phase) {
            case 0:
                Track.loadTrack(id);
                break;
            case 1:
                view.loadResources(0);
                break;
            case 2:
                view.loadResources(1);
                break;
            case 3:
                view.loadResources(5);
                break;
            case 4:
                maxScore = Tables.cellTargets[id];
                coinCount = Marker.spawnCounter;
                markedPoint[0] = RaceView.nextCheckpoint;
                player.reset();
                player.resetPosition();
                view.setRacers(player, null);
                newLevel = !GameCanvas.backdrop;
                break;
        }
    }

    /** Sets up a new race of the loaded level and forgets the last recording. */
    public static void prepareLevel() {
        newLevel = false;
        replaying = false;
        recordLength = 0;
        restart();
    }

    private static void restart() {
        stage = 0;
        raceClock = maxScore * 2000;
        stepTime = 0;
        fallTime = 0;
        if (!GameCanvas.backdrop) {
            RaceView.needsReset = true;
        }
        player.reset();
        player.resetPosition();
        player.stop();
        player.setState(0);
        view.setRacers(player, null);
    }

    public static int update(int dt) {
        int keys;
        if (replaying) {
            if (replayPos >= recordLength) {
                replaying = false;
                return 1;
            }
            dt = recording[replayPos] >> 2;
            keys = recording[replayPos++] & 3;
        } else {
            keys = (GameController.accelerateHeld ? 1 : 0) | (GameController.brakeHeld ? 2 : 0);
            if (stage < 2) {
                if (recordLength == recording.length) {
                    short[] longer = new short[recordLength * 2];
                    System.arraycopy(recording, 0, longer, 0, recordLength);
                    recording = longer;
                }
                recording[recordLength++] = (short) (dt << 2 | keys);
            }
        }
        if (stage == 0) {
            stage = 1;
            player.setVisible(true);
        }
        player.accelerate = stage == 1 && (keys & 1) != 0;
        player.brake = stage == 1 && (keys & 2) != 0;
        player.frameTime = dt;
        stepTime += dt;
        RaceView.frameSteps = stepTime / 20;
        stepTime %= 20;
        view.updateCamera(true);
        view.easeCamera(dt);
        view.update(dt);
        if (!GameCanvas.backdrop) {
            view.updateParticles(dt);
            view.updateTimers(dt);
        }
        if (stage != 1) {
            return 0;
        }
        if (!bonus && !player.flags[5]) {
            raceClock -= dt;
        }
        if (player.finished) {
            stage = 2;
            player.value = player.shownValue = raceClock / 10 << 12;
            return 1;
        }
        if (player.isSpinning()) {
            fallTime += dt;
        }
        if (fallTime > 1500 || raceClock <= 0 && !bonus) {
            raceClock = Math.max(raceClock, 0);
            stage = 3;
            return 2;
        }
        return 0;
    }

    public static boolean isRunning() {
        return stage == 1;
    }

    public static void paint(Graphics g) {
        view.paint(g);
        if (!GameCanvas.backdrop) {
            view.drawHud(g);
            for (int layer = 1; layer < 5; layer++) {
                RaceView.drawSlots(g, layer);
            }
        }
    }

    /** The hot-seat result: in the time layout the ms the race took, else the score. */
    public static int score() {
        return GameCanvas.scoringMode == 0 ? maxScore * 2000 - raceClock : player.points;
    }

    /** The next hot-seat player races the level anew. */
    public static void nextRound() {
        newLevel = true;
    }

    /** The bonus round: a new race of the level with no clock running out. */
    public static void startBonus() {
        bonus = true;
        newLevel = true;
    }

    public static void resume() {
        bonus = false;
    }

    /** Puts the race back to its start for the replay of the recording. */
    public static void setupReplay() {
        restart();
    }

    public static void startReplay() {
        replaying = true;
        replayPos = 0;
    }
}
