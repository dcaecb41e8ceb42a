// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

/**
 * A rigid convex body. Position and velocity are live raw vectors (velocity in raw units per
 * second); writes to them take effect at once. Rotation (radians x 2^24) is kept as set:
 * collisions move bodies but never turn them.
 */
public class Body {
    static final Contact[] NONE = new Contact[0];

    FixedVector pos;
    FixedVector vel = new FixedVector();
    Shape shape;
    boolean dynamic;
    int rotation;
    double cos = 1, sin;
    int layer;
    boolean gravity = true;
    UserData data;
    Contact[] contacts = NONE;
    World world;

    // Scratch used by World.step().
    double vx, vy, inv;
    double[] wx, wy;
    double minX, minY, maxX, maxY, cx, cy;
    int px0, py0, idx;

    public Body(int x, int y, Shape s, boolean dynamic) {
        pos = new FixedVector(x << 12, y << 12);
        shape = s;
        this.dynamic = dynamic;
    }

    public FixedVector getPosition() {
        return pos;
    }

    public FixedVector getVelocity() {
        return vel;
    }

    public void setVelocity(FixedVector v) {
        vel.x = v.x;
        vel.y = v.y;
    }

    public void addVelocity(FixedVector v) {
        vel.x += v.x;
        vel.y += v.y;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int r) {
        rotation = r;
        double a = r / 16777216.0;
        cos = Math.cos(a);
        sin = Math.sin(a);
    }

    /** World-space raw vertices: position + R(rotation) * local vertex. */
    public FixedVector[] getVertices() {
        prepare();
        FixedVector[] v = new FixedVector[wx.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = new FixedVector((int) Math.floor(wx[i] + 0.5), (int) Math.floor(wy[i] + 0.5));
        }
        return v;
    }

    public Contact[] getContacts() {
        return contacts;
    }

    public Shape getShape() {
        return shape;
    }

    public void setLayer(int l) {
        layer = l;
    }

    public void setGravityEnabled(boolean g) {
        gravity = g;
    }

    public UserData getUserData() {
        return data;
    }

    public void setUserData(UserData u) {
        data = u;
    }

    /** v += f * (scale / 4096) * 100 / mass * (1/25 s). */
    public void applyForce(FixedVector f, int scale) {
        long k = (long) scale * 4;
        int m = mass();
        vel.x += (int) (f.x * k / 4096 / m);
        vel.y += (int) (f.y * k / 4096 / m);
    }

    /** v += j * 100 / mass. */
    public void applyImpulse(FixedVector j) {
        int m = mass();
        vel.x += (int) ((long) j.x * 100 / m);
        vel.y += (int) ((long) j.y * 100 / m);
    }

    int mass() {
        return shape.mass > 0 ? shape.mass : 1;
    }

    /** Computes world vertices, bounds and centroid (raw, as doubles). */
    void prepare() {
        int n = shape.lx.length;
        if (wx == null || wx.length != n) {
            wx = new double[n];
            wy = new double[n];
        }
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        cx = cy = 0;
        for (int i = 0; i < n; i++) {
            double lx = shape.lx[i], ly = shape.ly[i];
            double x = pos.x + cos * lx - sin * ly;
            double y = pos.y + sin * lx + cos * ly;
            wx[i] = x;
            wy[i] = y;
            cx += x;
            cy += y;
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        if (n > 0) {
            cx /= n;
            cy /= n;
        }
        px0 = pos.x;
        py0 = pos.y;
    }
}
