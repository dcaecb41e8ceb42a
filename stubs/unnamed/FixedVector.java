// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

/** Mutable 2D vector in fixed point with 12 fraction bits (4096 raw = 1 unit). */
public class FixedVector {
    public int x;
    public int y;

    public FixedVector() {
    }

    public FixedVector(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public FixedVector(FixedVector v) {
        x = v.x;
        y = v.y;
    }

    /** Whole units. */
    public int getX() {
        return x >> 12;
    }

    public int getY() {
        return y >> 12;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void assign(FixedVector v) {
        x = v.x;
        y = v.y;
    }

    public void setDifference(FixedVector a, FixedVector b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    public void setScaled(int x, int y, long s) {
        this.x = (int) ((x * s) >> 12);
        this.y = (int) ((y * s) >> 12);
    }

    /** Euclidean length in whole units. */
    public float length() {
        return (float) (Math.sqrt((double) x * x + (double) y * y) / 4096.0);
    }

    /** Euclidean length, raw. */
    public int lengthFixed() {
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    public int dot(FixedVector v) {
        return (int) (((long) x * v.x + (long) y * v.y) >> 12);
    }

    /** Scales to length 4096; a zero vector stays zero. */
    public void normalize() {
        double len = Math.sqrt((double) x * x + (double) y * y);
        if (len > 0) {
            x = (int) (x * 4096.0 / len);
            y = (int) (y * 4096.0 / len);
        }
    }

    /** (x, y) -> (y, -x). */
    public void turnLeft() {
        int t = x;
        x = y;
        y = -t;
    }

    /** (x, y) -> (-y, x). */
    public void turnRight() {
        int t = x;
        x = -y;
        y = t;
    }

    public void multiply(int k) {
        x *= k;
        y *= k;
    }

    public void add(FixedVector v) {
        x += v.x;
        y += v.y;
    }

    public void subtract(FixedVector v) {
        x -= v.x;
        y -= v.y;
    }
}
