/*
 * The game's lcdui Canvas in full-screen mode and its tick loop: advance(dt) once per tick, a
 * repaint when repaintRequested is set, paint -> drawScreen, key presses and releases ->
 * handleKey(code, 0 / 1), the soft keys -> handleKey(command on that side, 3), hideNotify and
 * showNotify -> handleSoftKey(1) (pause) and handleSoftKey(5) (resume).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class AppCore extends Canvas implements Runnable {
    /** Set by anyone who needs the screen painted; the loop repaints and clears it. */
    public static boolean repaintRequested;
    /** Milliseconds a tick aims to last. */
    private static final int FRAME = 40;
    private final Object lock = new Object();
    private volatile boolean running;

    protected AppCore() {
        setFullScreenMode(true);
        Navigator.canvas = this;
    }

    public abstract void advance(int dt);

    public abstract void drawScreen(Graphics g);

    public abstract void handleKey(int keyCode, int state);

    public abstract void handleSoftKey(int keyCode);

    public abstract void reset(int id);

    /** Start-up is done: the first screen is shown on the next ticks. */
    protected void onReady() {
        repaintRequested = true;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                advance((int) (now - last));
            }
            last = now;
            if (repaintRequested) {
                repaintRequested = false;
                repaint();
                serviceRepaints();
            }
            long wait = FRAME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // the next tick comes early
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            drawScreen(g);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            if (keyCode == -6 || keyCode == -7) {
                int command = Navigator.softCommands[keyCode == -6 ? 0 : 1];
                if (command != -1) {
                    handleKey(command, 3);
                }
            } else {
                handleKey(keyCode, 0);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        synchronized (lock) {
            handleKey(keyCode, 1);
        }
    }

    protected void hideNotify() {
        synchronized (lock) {
            handleSoftKey(1);
        }
    }

    protected void showNotify() {
        synchronized (lock) {
            handleSoftKey(5);
        }
    }
}
