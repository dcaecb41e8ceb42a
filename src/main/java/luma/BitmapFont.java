package luma;

import javax.microedition.lcdui.Graphics;

/**
 * Monospace text from two glyph sheets (style 0 for dialogs and boxes, 1 for full-screen menus).
 * Each sheet holds the Latin-1 characters 32..255 in 8 x lineHeight cells, 16 to a row; any other
 * character is drawn as '?'. The colour set on the Graphics is not used.
 */
final class BitmapFont extends TextRenderer {
    private static final int CELL_WIDTH = 8;
    /**
     * Cells are 8 pixels wide but glyphs advance 7, so each glyph overlaps the last column of the
     * one before it.
     */
    private static final int ADVANCE = 7;
    private static final int LINE_SPACING = 19;

    private final GameImage[] sheets = new GameImage[2];
    private GameImage sheet;

    void load(String style0, String style1) {
        // GameImage adds the leading slash itself.
        sheets[0] = new GameImage(style0.substring(1), CELL_WIDTH, lineHeight, 16);
        sheets[1] = new GameImage(style1.substring(1), CELL_WIDTH, lineHeight, 16);
        sheet = sheets[0];
    }

    void setStyle(int style) {
        sheet = sheets[style];
    }

    /** The width of the widest line; both styles have the same metrics. */
    int measure(String s, int style) {
        int widest = 0;
        int run = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                run = 0;
            } else if (++run > widest) {
                widest = run;
            }
        }
        return widest * ADVANCE;
    }

    int textWidth(String s, int style) {
        return measure(s, style);
    }

    int charWidth(char c) {
        return ADVANCE;
    }

    /** y is the top of the first line; with centred, x is the horizontal centre of each line. */
    void drawText(Graphics g, String s, int x, int y, boolean centred) {
        int start = 0;
        do {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            // A 4-character line centred at x = 100 starts at 100 - 14 = 86.
            int px = centred ? x - (end - start) * ADVANCE / 2 : x;
            for (int i = start; i < end; i++) {
                drawChar(g, s.charAt(i), px, y);
                px += ADVANCE;
            }
            // start passes the length only after the last line, so a trailing newline draws one
            // more empty line and an empty string still runs once.
            start = end + 1;
            y += LINE_SPACING;
        } while (start <= s.length());
    }

    void drawDigit(Graphics g, int d, int x, int y) {
        drawChar(g, (char) ('0' + d), x, y);
    }

    private void drawChar(Graphics g, char c, int x, int y) {
        if (c < ' ' || c > 255) {
            c = '?';
        }
        // The frame is the offset from space: 'A' (65) is frame 33, row 2, column 1 of the sheet.
        sheet.drawFrame(g, x, y, c - ' ', false, false);
    }
}
