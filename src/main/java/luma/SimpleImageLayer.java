package luma;

import javax.microedition.lcdui.Graphics;

/**
 * A strip of pre-rotated frames: frame i of n shows the image turned i * 90 / (n - 1) degrees
 * counter-clockwise. Its sizes describe one frame.
 */
class SimpleImageLayer extends GameImage {
    int getWidth() {
        return getFrameWidth();
    }

    int getHeight() {
        return getFrameHeight();
    }

    /**
     * Draws the frame nearest to degrees (counter-clockwise, any int); the other quadrants are
     * quarter turns of the strip.
     */
    void drawRotated(Graphics g, int x, int y, int degrees) {
        // Brings any int into 0..359: -30 becomes 330.
        int d = (degrees % 360 + 360) % 360;
        int quadrant = d / 90;
        // Rounds to the nearest frame: with 10 frames, 50 degrees gives (50 * 9 + 45) / 90 = 5.
        int frame = (d % 90 * (getFrameCount() - 1) + 45) / 90;
        // 90 degrees counter-clockwise is both flips plus a clockwise quarter turn.
        boolean half = quadrant == 1 || quadrant == 2;
        drawFrameRotated(g, x, y, frame, half, half, (quadrant & 1) != 0);
    }

    void drawSlice(Graphics g, int x, int y, int sx, int sy, int w, int h) {
        draw(g, x, y, sx, sy, w, h);
    }
}
