/*
 * Drives the main menu's exit and website rows through their confirmation dialogs on the headless
 * emulator and checks what the MIDlet asks of its host. Each test boots first, which clears the
 * record stores, the recorded URL and the end flag. It then presses keys through Emulator, where
 * -7 answers a dialog no and -6 answers yes.
 */
package luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ExitTest {
    /**
     * Polls every 20 ms for at most 100 rounds, about two seconds, for notifyDestroyed to set the
     * flag, and fails if it never came.
     */
    static void awaitDestroyed(Emulator emulator) throws InterruptedException {
        for (int i = 0; i < 100 && !emulator.destroyed; i++) {
            Thread.sleep(20);
        }
        assertTrue(emulator.destroyed);
    }

    /**
     * The colour the screen shows at its centre.
     */
    static int centre(LumaCanvas canvas) {
        // Paints into an off-screen image of the canvas size, so the colour comes from one paint
        // call made in this thread.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] pixel = new int[1];
        // A 1x1 area with scan length 1 copies just the centre pixel, as ARGB, into the single
        // slot.
        image.getRGB(pixel, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
        return pixel[0];
    }

    @Test
    public void exitAsksFirstNoKeepsTheMenuAndYesEndsTheMidlet() throws Exception {
        Emulator emulator = Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        // From row 0, '2' wraps the selection to the last row, the exit row, before '5' selects
        // it.
        Emulator.press(canvas, '2');
        Emulator.press(canvas, '5');
        PlayMenusTest.awaitDialog(canvas, true);
        Emulator.press(canvas, -7);
        PlayMenusTest.awaitDialog(canvas, false);
        assertEquals(10, canvas.gameState);
        assertFalse(emulator.destroyed);

        Emulator.press(canvas, '5');
        PlayMenusTest.awaitDialog(canvas, true);
        Emulator.press(canvas, -6);
        awaitDestroyed(emulator);
        assertTrue(canvas.stopped);
    }

    @Test
    public void websiteLeadsToThePagesAndFromTheLastToThePlatformRequest() throws Exception {
        Emulator emulator = Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        // Three presses of '2' from row 0 land on the website row, three rows above the first.
        for (int i = 0; i < 3; i++) {
            Emulator.press(canvas, '2');
        }
        Emulator.press(canvas, '5');
        PlayMenusTest.awaitDialog(canvas, true);
        Emulator.press(canvas, -6);
        Emulator.awaitState(canvas, 39, 2000);
        int first = centre(canvas);
        Emulator.press(canvas, '6');
        // Two different centre colours show that '6' turned the page.
        assertFalse(first == centre(canvas));
        for (int i = 0; i < 3; i++) {
            Emulator.press(canvas, '6');
        }
        // Three more '6' presses leave moreGamesIndex at 3, the last page, with no dialog yet; the
        // next '5' asks to leave.
        assertEquals(new Integer(3), Emulator.field(canvas, "moreGamesIndex"));
        assertFalse(canvas.dialogOpen);

        Emulator.press(canvas, '5');
        PlayMenusTest.awaitDialog(canvas, true);
        Emulator.press(canvas, -6);
        awaitDestroyed(emulator);
        assertEquals("http://127.0.0.1/", emulator.requestedUrl);
    }
}
