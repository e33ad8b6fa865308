/*
 * RaceView's name for Button: the same animated sprite, with RaceView's names for its members.
 */
public class Sprite extends Button {
    public Sprite(short[][] anims, boolean loop) {
        super(anims, loop);
    }

    /**
     * Forwards to setAnimation; the inherited one-argument setFrame is a different method and
     * stays reachable through setSequence.
     */
    public void setFrame(int anim, int loops, boolean restart) {
        setAnimation(anim, loops, restart);
    }

    public void setSequence(int frame) {
        // With one int argument this call resolves to Button's setFrame(int), not to the
        // three-argument setFrame declared above.
        setFrame(frame);
    }

    public void animate(int dt) {
        update(dt);
    }

    public int sequenceCount() {
        return getFrameCount();
    }

    public int width() {
        return getWidth();
    }

    public int height() {
        return getHeight();
    }

    public int pivotX() {
        // Returns the margin unchanged; no offset is added here.
        return getMarginX();
    }

    public short[] frameData() {
        return getFrames();
    }

    public int frameOffset() {
        return getFrameIndex();
    }
}
