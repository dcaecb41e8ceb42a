// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

/**
 * One contact of a body: getBody1() is the body it belongs to, getNormal() is a unit normal
 * (length 4096) pointing out of body1 toward body2. The package-private fields are solver
 * scratch used inside World.step().
 */
public class Contact {
    Body body1;
    Body body2;
    FixedVector normal;
    int seg = -1;          // landscape segment index, -1 for a body
    double nx, ny, depth;  // normal from body1 to body2, penetration (raw, < 0 = gap)
    double accN, accT, bias, mu;
    boolean solveVelocity;
    Contact last;          // this pair's entry in the dispatch contacts

    Contact(Body body1, Body body2, int seg) {
        this.body1 = body1;
        this.body2 = body2;
        this.seg = seg;
    }

    public Body getBody1() {
        return body1;
    }

    public Body getBody2() {
        return body2;
    }

    public FixedVector getNormal() {
        if (normal == null) {
            normal = new FixedVector((int) Math.floor(nx * 4096 + 0.5), (int) Math.floor(ny * 4096 + 0.5));
        }
        return normal;
    }
}
