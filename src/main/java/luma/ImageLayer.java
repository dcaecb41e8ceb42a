package luma;

import javax.microedition.lcdui.Graphics;

/**
 * An image as the scene and the menu draw it. Positions are the top-left corner. GameImage is the
 * implementation.
 */
abstract class ImageLayer {
    /** The whole image. */
    abstract int width();

    abstract int height();

    abstract int getWidth();

    abstract int getHeight();

    /**
     * The size of one frame; width() and height() give the whole image.
     */
    abstract int getFrameWidth();

    abstract int getFrameHeight();

    /** Half a frame. */
    abstract int getCenterX();

    abstract int getCenterY();

    abstract void draw(Graphics g, int x, int y);

    /**
     * Frames are numbered row by row; in GameImage an index past the last one draws nothing.
     */
    abstract void drawFrame(Graphics g, int x, int y, int frame, boolean flipH, boolean flipV);

    abstract void drawRegion(Graphics g, int x, int y, int sx, int sy, int w, int h, boolean flipH, boolean flipV);
}
