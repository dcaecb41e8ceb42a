package luma;

/** Holds the glyph height that the menus lay text out with. */
class TextRenderer {
    /**
     * BitmapFont.load sizes its cells from this, so it must be set before load.
     */
    static int lineHeight = 16;
}
