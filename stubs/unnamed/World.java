// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

import java.util.Vector;

/**
 * The simulation. One step() is one frame of 1/25 s:
 * 1. contacts are detected at the current positions (bodies touching within 0.1 unit) and each
 *    body gets its own Contact entries (normal out of it toward the other);
 * 2. the listener gets onContact(body) once per body with contacts, before any response, so it
 *    sees pre-impact velocities;
 * 3. constraint damping, then 4 or more substeps (so no body moves more than 2 units a substep):
 *    gravity, detection, velocity solver (restitution and friction, only for contacts reported in
 *    step 2, interleaved with the Tether drives), position integration and position correction.
 * Contacts that start during the frame are only kept from overlapping until the next frame,
 * where they are reported with their impact velocity and then resolved.
 * Bodies sharing the same non-zero layer do not collide.
 */
public class World {
    static final double DT = 1.0 / 25;
    static final double GRAVITY = 350 * 4096.0;   // raw units per s^2, along +y
    static final double MARGIN = 0.1 * 4096;      // "touching" distance
    static final double SLOP = 0.05 * 4096;       // penetration left alone
    static final double BOUNCE_MIN = 15 * 4096.0; // no restitution below this approach speed
    static final double MAX_MOVE = 2 * 4096.0;    // per substep

    Vector bodies = new Vector();
    Vector constraints = new Vector();
    Landscape landscape;
    ContactListener listener;
    double[][] segX = new double[0][];
    double[][] segY = new double[0][];
    double nX, nY;

    public World() {
    }

    public void setLandscape(Landscape l) {
        landscape = l;
        segX = new double[0][];
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public void setContactListener(ContactListener l) {
        listener = l;
    }

    public void addBody(Body b) {
        if (b == null || b.world == this) {
            return;
        }
        if (b.world != null) {
            b.world.removeBody(b);
        }
        b.world = this;
        b.contacts = Body.NONE;
        bodies.addElement(b);
    }

    /** Idempotent; drops the body's contacts (entries are nulled in place) and constraints. */
    public void removeBody(Body b) {
        if (b == null || b.world != this) {
            return;
        }
        bodies.removeElement(b);
        b.world = null;
        for (int i = 0; i < b.contacts.length; i++) {
            b.contacts[i] = null;
        }
        b.contacts = Body.NONE;
        for (int i = 0; i < bodies.size(); i++) {
            Contact[] cs = ((Body) bodies.elementAt(i)).contacts;
            for (int k = 0; k < cs.length; k++) {
                if (cs[k] != null && cs[k].body2 == b) {
                    cs[k] = null;
                }
            }
        }
        for (int i = constraints.size() - 1; i >= 0; i--) {
            if (((BodyConstraint) constraints.elementAt(i)).body == b) {
                constraints.removeElementAt(i);
            }
        }
    }

    public void addConstraint(BodyConstraint c) {
        if (c != null && !constraints.contains(c)) {
            constraints.addElement(c);
        }
    }

    public void removeConstraint(BodyConstraint c) {
        constraints.removeElement(c);
    }

    public int getConstraintCount() {
        return constraints.size();
    }

    public void step() {
        loadSegments();
        // 1. Detect at the current positions and give each body its own contact list.
        Body[] bs = snapshot();
        Vector found = new Vector();
        for (int i = 0; i < bs.length; i++) {
            bs[i].idx = i;
            bs[i].prepare();
        }
        detect(bs, 0, found);
        Vector[] lists = new Vector[bs.length];
        for (int i = 0; i < found.size(); i++) {
            Contact c = (Contact) found.elementAt(i);
            add(lists, c.body1, new Contact(c.body1, c.body2, c.seg), c.nx, c.ny);
            if (c.seg < 0) {
                add(lists, c.body2, new Contact(c.body2, c.body1, -1), -c.nx, -c.ny);
            }
        }
        for (int i = 0; i < bs.length; i++) {
            Contact[] cs = Body.NONE;
            if (lists[i] != null) {
                cs = new Contact[lists[i].size()];
                lists[i].copyInto(cs);
            }
            bs[i].contacts = cs;
        }
        // 2. Dispatch, before any response, over the snapshot.
        if (listener != null) {
            for (int i = 0; i < bs.length; i++) {
                if (bs[i].world == this && bs[i].contacts.length > 0 && listener != null) {
                    listener.onContact(bs[i]);
                }
            }
        }
        // 3. Damping, then the substeps.
        BodyConstraint[] cons = new BodyConstraint[constraints.size()];
        constraints.copyInto(cons);
        for (int i = 0; i < cons.length; i++) {
            if (cons[i].body != null && cons[i].body.world == this && cons[i].body.dynamic) {
                cons[i].frame();
            }
        }
        bs = snapshot();
        double maxSpeed = 0;
        for (int i = 0; i < bs.length; i++) {
            FixedVector v = bs[i].vel;
            double s = Math.sqrt((double) v.x * v.x + (double) v.y * v.y);
            if (s > maxSpeed) {
                maxSpeed = s;
            }
        }
        int n = (int) Math.ceil((maxSpeed + GRAVITY * DT) * DT / MAX_MOVE);
        n = n < 4 ? 4 : (n > 32 ? 32 : n);
        for (int s = 0; s < n; s++) {
            substep(bs, cons, DT / n);
        }
    }

    private Body[] snapshot() {
        Body[] bs = new Body[bodies.size()];
        bodies.copyInto(bs);
        return bs;
    }

    private static void add(Vector[] lists, Body b, Contact c, double nx, double ny) {
        c.nx = nx;
        c.ny = ny;
        Contact old = reported(c);
        if (old != null) {
            c.accN = old.accN;
            c.accT = old.accT;
        }
        if (lists[b.idx] == null) {
            lists[b.idx] = new Vector();
        }
        lists[b.idx].addElement(c);
    }

    private void loadSegments() {
        int n = landscape == null ? 0 : landscape.segs.size();
        if (segX.length != n) {
            segX = new double[n][];
            segY = new double[n][];
            for (int i = 0; i < n; i++) {
                int[] s = (int[]) landscape.segs.elementAt(i);
                segX[i] = new double[] {s[0], s[2]};
                segY[i] = new double[] {s[1], s[3]};
            }
        }
    }

    private void substep(Body[] bs, BodyConstraint[] cons, double h) {
        for (int i = 0; i < bs.length; i++) {
            Body b = bs[i];
            if (b.dynamic) {
                b.inv = 1.0 / b.mass();
                b.vx = b.vel.x;
                b.vy = b.vel.y + (b.gravity ? GRAVITY * h : 0);
            } else {
                b.inv = b.vx = b.vy = 0;
            }
            b.prepare();
        }
        Vector cs = new Vector();
        detect(bs, h, cs);
        int nc = cs.size();
        Contact[] contacts = new Contact[nc];
        cs.copyInto(contacts);
        for (int i = 0; i < nc; i++) {
            Contact k = contacts[i];
            // Only contacts reported in this frame's dispatch get a velocity response.
            k.last = k.depth > -MARGIN ? reported(k) : null;
            k.solveVelocity = k.last != null;
            if (!k.solveVelocity && k.depth > -MARGIN) {
                // Not reported yet: keep its pre-impact velocity (no gravity gain) until then.
                hold(k.body1, h);
                hold(k.body2, h);
            }
        }
        for (int i = 0; i < nc; i++) {
            Contact k = contacts[i], e = k.last;
            Shape sa = k.body1.shape, sb = k.body2.shape;
            k.mu = Math.sqrt((double) Math.max(0, sa.friction) * Math.max(0, sb.friction)) / 100;
            double vn = (k.body2.vx - k.body1.vx) * k.nx + (k.body2.vy - k.body1.vy) * k.ny;
            k.bias = vn < -BOUNCE_MIN ? -vn * Math.max(sa.elasticity, sb.elasticity) / 100 : 0;
            k.accN = k.accT = 0;
            if (e != null && k.bias == 0 && e.nx * k.nx + e.ny * k.ny > 0.9) {
                // Warm start with the impulses of the previous substep: stacks converge.
                k.accN = e.accN;
                k.accT = e.accT;
                push(k, k.accN, k.accT);
            }
        }
        for (int it = 0; it <= 10; it++) {
            // Pass 0 only runs the drives, after the warm start; then contacts and drives alternate.
            for (int i = 0; i < nc && it > 0; i++) {
                Contact k = contacts[(it & 1) == 0 ? i : nc - 1 - i];
                if (k.solveVelocity) {
                    solve(k);
                }
            }
            for (int i = 0; i < cons.length; i++) {
                Body b = cons[i].body;
                if (b != null && b.world == this && b.dynamic) {
                    cons[i].drive();
                }
            }
        }
        for (int i = 0; i < nc; i++) {
            if (contacts[i].last != null) {
                contacts[i].last.accN = contacts[i].accN;
                contacts[i].last.accT = contacts[i].accT;
            }
        }
        for (int i = 0; i < bs.length; i++) {
            Body b = bs[i];
            if (b.dynamic) {
                b.vel.x = round(b.vx);
                b.vel.y = round(b.vy);
                b.pos.x += round(b.vx * h);
                b.pos.y += round(b.vy * h);
            }
        }
        // Position correction: push overlaps beyond SLOP apart, split by inverse mass.
        for (int it = 0; it < 4; it++) {
            for (int i = 0; i < nc; i++) {
                Contact k = contacts[i];
                Body a = k.body1, b = k.body2;
                double w = a.inv + b.inv;
                double cur = k.depth + ((a.pos.x - a.px0) - (b.pos.x - b.px0)) * k.nx
                        + ((a.pos.y - a.py0) - (b.pos.y - b.py0)) * k.ny;
                if (cur > SLOP && w > 0) {
                    double m = (cur - SLOP) * 0.8 / w;
                    a.pos.x -= round(k.nx * m * a.inv);
                    a.pos.y -= round(k.ny * m * a.inv);
                    b.pos.x += round(k.nx * m * b.inv);
                    b.pos.y += round(k.ny * m * b.inv);
                }
            }
        }
    }

    private static void hold(Body b, double h) {
        if (b.dynamic && b.gravity && b.vy == b.vel.y + GRAVITY * h) {
            b.vy = b.vel.y;
        }
    }

    private static int round(double d) {
        return (int) Math.floor(d + 0.5);
    }

    /** The entry of this pair in the frame's dispatch contacts, or null. */
    private static Contact reported(Contact k) {
        Contact[] cs = k.body1.contacts;
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] != null && cs[i].body2 == k.body2 && cs[i].seg == k.seg) {
                return cs[i];
            }
        }
        return null;
    }

    /** Sequential impulse on one contact: non-penetration (with restitution) and friction. */
    private static void solve(Contact k) {
        Body a = k.body1, b = k.body2;
        double w = a.inv + b.inv;
        if (w <= 0) {
            return;
        }
        double vn = (b.vx - a.vx) * k.nx + (b.vy - a.vy) * k.ny;
        double n = Math.max(k.accN - (vn - k.bias) / w, 0);
        double vt = (b.vx - a.vx) * -k.ny + (b.vy - a.vy) * k.nx;
        double max = k.mu * n;
        double t = Math.max(-max, Math.min(max, k.accT - vt / w));
        push(k, n - k.accN, t - k.accT);
        k.accN = n;
        k.accT = t;
    }

    /** Applies normal impulse dn and tangent impulse dt (tangent = normal turned, (-ny, nx)). */
    private static void push(Contact k, double dn, double dt) {
        double jx = dn * k.nx - dt * k.ny, jy = dn * k.ny + dt * k.nx;
        Body a = k.body1, b = k.body2;
        a.vx -= jx * a.inv;
        a.vy -= jy * a.inv;
        b.vx += jx * b.inv;
        b.vy += jy * b.inv;
    }

    /**
     * Finds pairs closer than MARGIN plus the distance they close within h, for all body pairs
     * (layer rule applied) and each body against each landscape segment.
     */
    private void detect(Body[] bs, double h, Vector out) {
        Body land = landscape == null ? null : landscape.body;
        for (int i = 0; i < bs.length; i++) {
            Body a = bs[i];
            if (!a.dynamic) {
                continue;
            }
            double sa = Math.sqrt(a.vx * a.vx + a.vy * a.vy) * h;
            for (int j = 0; j < bs.length; j++) {
                Body b = bs[j];
                if (j == i || (b.dynamic && j < i) || (a.layer == b.layer && a.layer != 0)) {
                    continue;
                }
                double m = MARGIN + sa + Math.sqrt(b.vx * b.vx + b.vy * b.vy) * h;
                if (a.maxX + m < b.minX || b.maxX + m < a.minX || a.maxY + m < b.minY || b.maxY + m < a.minY) {
                    continue;
                }
                found(a, b, -1, sat(a, b.wx, b.wy, false, -m), h, out);
            }
            for (int s = 0; land != null && s < segX.length; s++) {
                double[] x = segX[s], y = segY[s];
                double m = MARGIN + sa;
                if (a.maxX + m < Math.min(x[0], x[1]) || Math.max(x[0], x[1]) + m < a.minX
                        || a.maxY + m < Math.min(y[0], y[1]) || Math.max(y[0], y[1]) + m < a.minY) {
                    continue;
                }
                found(a, land, s, sat(a, x, y, true, -m), h, out);
            }
        }
    }

    private void found(Body a, Body b, int seg, double depth, double h, Vector out) {
        double approach = -((b.vx - a.vx) * nX + (b.vy - a.vy) * nY) * h;
        if (depth > -(MARGIN + Math.max(0, approach))) {
            Contact c = new Contact(a, b, seg);
            c.nx = nX;
            c.ny = nY;
            c.depth = depth;
            out.addElement(c);
        }
    }

    /**
     * Separating-axis test of body a against polygon (bx, by), or against a two-sided segment.
     * Returns the penetration depth (negative: the gap) and leaves the normal from a toward the
     * other in nX, nY. Against a segment the normal always points away from a's centroid side, so
     * a body is never pushed through. Stops early once the gap exceeds -limit.
     */
    private double sat(Body a, double[] bx, double[] by, boolean seg, double limit) {
        double best = Double.MAX_VALUE;
        nX = 0;
        nY = 1;
        for (int pass = 0; pass < 2; pass++) {
            double[] px = pass == 0 ? a.wx : bx;
            double[] py = pass == 0 ? a.wy : by;
            int n = (pass == 1 && seg) ? 1 : px.length;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % px.length;
                double ax = py[i] - py[j], ay = px[j] - px[i];
                double len = Math.sqrt(ax * ax + ay * ay);
                if (len == 0) {
                    continue;
                }
                ax /= len;
                ay /= len;
                double minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE;
                double minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
                for (int k = 0; k < a.wx.length; k++) {
                    double p = a.wx[k] * ax + a.wy[k] * ay;
                    minA = Math.min(minA, p);
                    maxA = Math.max(maxA, p);
                }
                for (int k = 0; k < bx.length; k++) {
                    double p = bx[k] * ax + by[k] * ay;
                    minB = Math.min(minB, p);
                    maxB = Math.max(maxB, p);
                }
                double d1 = maxA - minB, d2 = maxB - minA;
                boolean forward = (seg && pass == 1) ? a.cx * ax + a.cy * ay < minB : d1 < d2;
                double pen = forward ? d1 : d2;
                if (pen < best) {
                    best = pen;
                    nX = forward ? ax : -ax;
                    nY = forward ? ay : -ay;
                    if (best < limit) {
                        return best;
                    }
                }
            }
        }
        return best;
    }
}
