package luma;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image resource, optionally split into frames of equal size. Frames run left to right,
 * columns to a row, then down. Drawing always uses the current image field, which LumaCanvas
 * replaces with tinted copies of the same size; without an image nothing is drawn.
 */
class GameImage extends ImageLayer {
    /**
     * Flips map as in LumaCanvas.drawHorizontalEdge; the last four add a clockwise quarter turn.
     * Indexed by flipH + 2 * flipV + 4 * rot90.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_ROT270};

    Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int frameCount;

    GameImage() {
    }

    GameImage(String file, int frameWidth, int frameHeight, int columns) {
        load(file, frameWidth, frameHeight, columns);
    }

    /**
     * Loads "/" + file. A frame width of -1 makes the whole image one frame. The frame count is
     * columns times the rows the image holds.
     */
    boolean load(String file, int frameWidth, int frameHeight, int columns) {
        try {
            // A resource that fails to load returns false and leaves the image, sizes and frame
            // count unchanged.
            image = Image.createImage("/" + file);
        } catch (IOException e) {
            return false;
        }
        if (frameWidth < 0) {
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            columns = 1;
        }
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.columns = columns;
        // Partial rows are dropped: a 100-pixel-high sheet with 16-pixel rows and 16 columns holds
        // 16 * 6 = 96 frames.
        frameCount = columns * (image.getHeight() / frameHeight);
        return true;
    }

    void release() {
        // Without an image every draw does nothing, while the sizes and frame count stay as they
        // were.
        image = null;
    }

    void destroy() {
        release();
    }

    int getFrameCount() {
        return frameCount;
    }

    /**
     * The same value as getFrameWidth.
     */
    int getOffsetX() {
        return frameWidth;
    }

    int getOffsetY() {
        return frameHeight;
    }

    int getHalfWidth() {
        // Half the whole image, unlike getCenterX, which halves one frame.
        return width() / 2;
    }

    int width() {
        return image.getWidth();
    }

    int height() {
        return image.getHeight();
    }

    int getWidth() {
        return width();
    }

    int getHeight() {
        return height();
    }

    int getFrameWidth() {
        return frameWidth;
    }

    int getFrameHeight() {
        return frameHeight;
    }

    int getCenterX() {
        return frameWidth / 2;
    }

    int getCenterY() {
        return frameHeight / 2;
    }

    /** Draws frame 0, which is the whole image when it has no frames. */
    void draw(Graphics g, int x, int y) {
        drawFrameRotated(g, x, y, 0, false, false, false);
    }

    void draw(Graphics g, int x, int y, int frame, boolean flipH, boolean flipV) {
        drawFrameRotated(g, x, y, frame, flipH, flipV, false);
    }

    void drawFrame(Graphics g, int x, int y, int frame, boolean flipH, boolean flipV) {
        drawFrameRotated(g, x, y, frame, flipH, flipV, false);
    }

    /** A frame index at or past the frame count draws nothing. */
    void drawFrameRotated(Graphics g, int x, int y, int frame, boolean flipH, boolean flipV, boolean rot90) {
        if (frame < frameCount) {
            // With 16 columns of 8 x 16 frames, frame 17 reads the area at (8, 16).
            drawArea(g, x, y, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                    flipH, flipV, rot90);
        }
    }

    void draw(Graphics g, int x, int y, int sx, int sy, int w, int h) {
        drawArea(g, x, y, sx, sy, w, h, false, false, false);
    }

    void draw(Graphics g, int x, int y, int sx, int sy, int w, int h, boolean flipH, boolean flipV) {
        drawArea(g, x, y, sx, sy, w, h, flipH, flipV, false);
    }

    void drawRegion(Graphics g, int x, int y, int sx, int sy, int w, int h, boolean flipH, boolean flipV) {
        drawArea(g, x, y, sx, sy, w, h, flipH, flipV, false);
    }

    /** Draws the w x h area at (sx, sy) of the image, flipped and turned, with its corner at (x, y). */
    private void drawArea(Graphics g, int x, int y, int sx, int sy, int w, int h, boolean flipH, boolean flipV,
                          boolean rot90) {
        if (image != null) {
            // Bit 0 is flipH, bit 1 flipV and bit 2 the quarter turn, matching the order of
            // TRANSFORMS.
            int t = (flipH ? 1 : 0) + (flipV ? 2 : 0) + (rot90 ? 4 : 0);
            // After a quarter turn the drawn area is h wide and w high, still with its top-left
            // corner at (x, y).
            g.drawRegion(image, sx, sy, w, h, TRANSFORMS[t], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
