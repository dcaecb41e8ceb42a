package luma;

import java.util.Vector;

import unnamed.Body;
import unnamed.BodyConstraint;
import unnamed.Shape;
import unnamed.Tether;

/**
 * A player projectile. Its user data is a Tower. Launcher creates every unit; GameScene moves,
 * animates and removes it.
 */
final class Unit extends Body {
    /** World points {x, y} recorded while the unit flies. */
    Vector trail = new Vector();
    boolean landed;
    /** Frames left once landed; the unit is removed at 0. */
    int lifetime;
    int[] animFrames;
    int animFrame;
    int animTimer;
    int animDelay;
    /** Animation row: 0 idle, 1 flying, 2 after its ability. */
    int pose;
    Tether tether;
    BodyConstraint joint;
    int shardCount;

    Unit(int x, int y, Shape shape) {
        super(x, y, shape, true);
    }

    void setAnimation(int[] frames, int delay) {
        animFrames = frames;
        animDelay = delay;
        animFrame = 0;
        // Any new animation starts from its first frame with the timer at the full delay.
        animTimer = delay;
    }
}
