// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

/**
 * A body-to-world constraint. The game only creates create(body, null, 4, 1, 1, 1, 1); this
 * replacement gives it light linear damping (it pins nothing). Rotation is never changed by
 * collisions here, so setFixed only records the flag.
 */
public class BodyConstraint {
    Body body;
    boolean fixed;

    protected BodyConstraint() {
    }

    public static BodyConstraint create(Body a, Body b, int type, int p1, int p2, int p3, int p4) {
        BodyConstraint c = new BodyConstraint();
        c.body = a;
        return c;
    }

    public void setFixed(boolean f) {
        fixed = f;
    }

    /** Once per frame: damps the velocity by 1/20. */
    void frame() {
        FixedVector v = body.vel;
        v.x -= v.x / 20;
        v.y -= v.y / 20;
    }

    /** Inside the velocity solver (working velocities); nothing for the plain constraint. */
    void drive() {
    }
}
