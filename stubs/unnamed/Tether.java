// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

/**
 * Horizontal velocity drive: pulls the body's x velocity toward offX (raw units per second),
 * changing it by at most len per application. The y velocity is left alone.
 */
public class Tether extends BodyConstraint {
    int offX;
    int offY;
    int len;

    public Tether(Body b, int offX, int offY, int len) {
        body = b;
        this.offX = offX;
        this.offY = offY;
        this.len = len;
    }

    public Body getBody() {
        return body;
    }

    public void setOffset(int x, int y, boolean b1, boolean b2) {
        offX = x;
        offY = y;
    }

    void frame() {
    }

    void drive() {
        double d = offX - body.vx;
        if (d > len) {
            d = len;
        } else if (d < -len) {
            d = -len;
        }
        body.vx += d;
    }
}
