/*
 * Checks that the menu is drawn in real glyphs and that choosing a language under Options switches
 * the texts, stores the choice and returns to Options. It also checks that Localizer answers "???"
 * for a key it lacks.
 */
package luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LanguageTest {
    /**
     * Paints the canvas and checks that glyph pixels (the white fill of the menu font) stand on
     * each of the first four rows. Returns the painted pixels.
     */
    static int[] paintMenu(LumaCanvas canvas) throws Exception {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        Vector items = Emulator.menuItems(canvas);
        // Each of the first four rows is given 26 pixel rows from its drawY, across the full
        // width, so drawY + 26 must stay within the screen height.
        for (int row = 0; row < 4; row++) {
            int top = ((MenuItem) items.elementAt(row)).drawY;
            int glyphs = 0;
            for (int i = top * w; i < (top + 26) * w; i++) {
                // Alpha is masked off, so only pure white RGB counts; more than 20 such pixels per
                // row counts as text drawn.
                if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF) {
                    glyphs++;
                }
            }
            assertTrue("row " + row, glyphs > 20);
        }
        return pixels;
    }

    @Test
    public void optionsLanguageSwitchesTheTextsSavesTheChoiceAndReturnsToOptions() throws Exception {
        Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        // Gives the running frame thread time to draw the menu before its rows are read.
        Thread.sleep(200);
        int[] english = paintMenu(canvas);
        String reset = Localizer.get("LUMA_MENU_RESET");

        // Row 3 is Options (state 21); row 1 there opens the language menu (state 17), and row 1
        // of that picks the language stored as byte 1.
        for (int i = 0; i < 3; i++) {
            Emulator.press(canvas, '8');
        }
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 21, 2000);
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 17, 2000);
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 21, 2000);

        RecordStore store = RecordStore.openRecordStore("LanguageSetting", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        String french = ((MenuItem) Emulator.menuItems(canvas).elementAt(0)).label;
        assertEquals(Localizer.get("LUMA_MENU_RESET"), french);
        assertFalse(reset.equals(french));

        Emulator.press(canvas, -7);
        Emulator.awaitState(canvas, 10, 2000);
        Thread.sleep(200);
        // Back on the main menu, the same paint now differs pixel for pixel from the first
        // language's.
        assertFalse(Arrays.equals(english, paintMenu(canvas)));
    }

    @Test
    public void unknownKeyReadsAsQuestionMarks() {
        // Localizer is loaded through static calls, so German stays in effect for later tests in
        // the same JVM until another load.
        Localizer.load("de_DE");
        assertEquals("???", Localizer.get("LUMA_MENU_NOT_THERE"));
        assertEquals("Deutsch", Localizer.get("LUMA_MENU_GERMAN"));
    }
}
