package luma;

import unnamed.FixedVector;
import unnamed.UserData;

/**
 * User data of a power-up (types 42..46). A timer of 0 or less never runs out.
 */
final class Pickup implements UserData {
    int type;
    int timer;
    int variant;
    /** A copy of the spawn position; the body's own position vector is live. */
    FixedVector anchor;

    Pickup(int type, int lifetime, FixedVector anchor) {
        this.type = type;
        this.timer = lifetime;
        // A later change to the passed vector does not move the anchor.
        this.anchor = new FixedVector(anchor);
    }
}
