// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

/**
 * A convex polygon (either winding) in body-local raw coordinates, plus material values:
 * mass (100 = 1.0), friction and elasticity (0..100). Shapes may be shared by several bodies.
 */
public class Shape {
    int[] lx;
    int[] ly;
    int mass = 100;
    int friction = 50;
    int elasticity;

    public Shape(FixedVector[] v) {
        lx = new int[v.length];
        ly = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            lx[i] = v[i].x;
            ly[i] = v[i].y;
        }
    }

    /** A box of w by h whole units, centred on the origin. */
    public static Shape createBox(int w, int h) {
        int hw = (w << 12) / 2;
        int hh = (h << 12) / 2;
        return new Shape(new FixedVector[] {
            new FixedVector(-hw, -hh), new FixedVector(hw, -hh),
            new FixedVector(hw, hh), new FixedVector(-hw, hh)});
    }

    public void setMass(int m) {
        mass = m;
    }

    public int getMass() {
        return mass;
    }

    public void setFriction(int f) {
        friction = f;
    }

    public void setElasticity(int e) {
        elasticity = e;
    }
}
