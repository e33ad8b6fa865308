/*
 * An animated sprite. It holds one or more animations (one per loaded sprite id); an animation is
 * a list of frames, and a frame is a list of placed elements. Animation data, as Assets returns it:
 * frame count, then per frame its duration in ms, its element count and five shorts per element
 * (index, x, y, width, height; x and y relative to the draw point). With no art an element is
 * drawn as a rectangle outline.
 */
import javax.microedition.lcdui.Graphics;

public class Button {
    protected short[][] anims;
    /** Per animation, the offset of each frame's element count in its data. */
    protected int[][] starts;
    protected int anim;
    protected int frame;
    protected int time;
    /** Plays left: -1 loops forever, 0 stands still. */
    protected int loops;
    protected boolean finished;
    /** Bounds of all elements of all animations, and of the draw point. */
    protected int minX, minY, maxX, maxY;

    /** Starts animation 0, looping when loop is set, else played once. */
    public Button(short[][] anims, boolean loop) {
        this.anims = anims;
        starts = new int[anims.length][];
        for (int a = 0; a < anims.length; a++) {
            short[] d = anims[a];
            starts[a] = new int[d[0]];
            int p = 1;
            for (int f = 0; f < d[0]; f++) {
                starts[a][f] = p + 1;
                int n = d[p + 1];
                p += 2;
                for (int e = 0; e < n; e++, p += 5) {
                    minX = Math.min(minX, d[p + 1]);
                    minY = Math.min(minY, d[p + 2]);
                    maxX = Math.max(maxX, d[p + 1] + d[p + 3]);
                    maxY = Math.max(maxY, d[p + 2] + d[p + 4]);
                }
            }
        }
        setAnimation(0, loop ? -1 : 1, true);
    }

    /** Plays animation a from its first frame, loops times (-1 forever); unless restart is set, an animation already chosen goes on. */
    public void setAnimation(int a, int loops, boolean restart) {
        if (!restart && a == anim) {
            return;
        }
        anim = a;
        this.loops = loops;
        frame = 0;
        time = 0;
        finished = loops == 0;
    }

    /** Shows frame f (taken modulo the frame count) of the current animation and plays on from it. */
    public void setFrame(int f) {
        frame = f % anims[anim][0];
        time = 0;
        finished = false;
    }

    /** Advances the animation by dt ms. */
    public void update(int dt) {
        if (finished) {
            return;
        }
        time += dt;
        short[] d = anims[anim];
        int count = d[0];
        int duration;
        while ((duration = d[starts[anim][frame] - 1]) > 0 && time >= duration) {
            time -= duration;
            if (++frame >= count) {
                if (loops > 0) {
                    loops--;
                }
                if (loops == 0) {
                    frame = count - 1;
                    finished = true;
                    time = 0;
                    return;
                }
                frame = 0;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /** Draws the current frame with its draw point at (x, y). */
    public void draw(Graphics g, int x, int y) {
        short[] d = anims[anim];
        int p = starts[anim][frame];
        int n = d[p++];
        g.setColor(0x808080);
        for (int e = 0; e < n; e++, p += 5) {
            g.drawRect(x + d[p + 1], y + d[p + 2], d[p + 3] - 1, d[p + 4] - 1);
        }
    }

    public int getWidth() {
        return maxX - minX;
    }

    public int getHeight() {
        return maxY - minY;
    }

    /** Distance from the left edge of the bounds to the draw point. */
    public int getMarginX() {
        return -minX;
    }

    /** Distance from the top edge of the bounds to the draw point. */
    public int getMarginY() {
        return -minY;
    }

    /** The current animation's data; getFrameIndex points at the current frame's element count. */
    public short[] getFrames() {
        return anims[anim];
    }

    public int getFrameIndex() {
        return starts[anim][frame];
    }

    public int getFrameCount() {
        return anims[anim][0];
    }

    /** A sprite sharing this one's data, in the same state. */
    public Button copy() {
        Button b = new Button(anims, true);
        b.anim = anim;
        b.frame = frame;
        b.time = time;
        b.loops = loops;
        b.finished = finished;
        return b;
    }

    /** Drops the data. */
    public void release() {
        anims = null;
        starts = null;
    }
}
