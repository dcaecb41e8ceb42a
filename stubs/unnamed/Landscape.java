// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

import java.util.Vector;

/**
 * Static two-sided line segments (raw end points). In contacts the landscape is the one static,
 * infinite-mass body returned by getBody().
 */
public class Landscape {
    Vector segs = new Vector();   // int[4]: x1, y1, x2, y2
    Shape material = new Shape(new FixedVector[] {new FixedVector()});
    Body body = new Body(0, 0, material, false);

    public Landscape() {
    }

    public void addSegment(FixedVector a, FixedVector b, short flags) {
        segs.addElement(new int[] {a.x, a.y, b.x, b.y});
    }

    public Shape getMaterial() {
        return material;
    }

    public Body getBody() {
        return body;
    }
}
