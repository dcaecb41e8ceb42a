/*
 * Checks menu navigation by keys and by pointer on the main menu, the help index with its three
 * pages, and the About screen. Every test boots and starts at the main menu (state 10). It reads
 * the menu's private selection and scroll fields through Emulator.field. '2' moves the selection
 * up, '8' moves it down, '5' selects, and -7 goes back.
 */
package luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MenuTest {
    /**
     * The non-empty values of the numbered keys, up to the first missing one, as the help pages
     * list them.
     */
    static Vector numbered(String prefix) {
        Vector lines = new Vector();
        for (int i = 1; ; i++) {
            // Keys are numbered from 1 and padded to two digits, so prefix HLP_LINE with i = 1
            // asks for HLP_LINE01 and with i = 12 for HLP_LINE12.
            String line = Localizer.get(prefix + (i < 10 ? "0" : "") + i);
            // The first key Localizer lacks ends the list; empty values are skipped but do not
            // stop the loop.
            if (line.equals("???")) {
                return lines;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
        }
    }

    static void assertListed(Vector items, Vector lines) {
        Vector labels = new Vector();
        for (int i = 0; i < items.size(); i++) {
            labels.addElement(((MenuItem) items.elementAt(i)).label);
        }
        // Finds where the first line stands among the labels and then demands that all the lines
        // follow it in order; lines must not be empty.
        int at = labels.indexOf(lines.elementAt(0));
        assertTrue(at >= 0);
        for (int i = 0; i < lines.size(); i++) {
            assertEquals(lines.elementAt(i), labels.elementAt(at + i));
        }
    }

    @Test
    public void keysMoveAndWrapTheSelectionAndHelpPagesGoBackToTheirIndex() throws Exception {
        Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        Menu menu = (Menu) Emulator.field(canvas, "currentMenu");
        assertEquals(0, menu.selectedIndex);
        // From row 0, '2' wraps to the last row, and the next '8' wraps back to row 0.
        Emulator.press(canvas, '2');
        assertEquals(menu.items.size() - 1, menu.selectedIndex);
        Emulator.press(canvas, '8');
        for (int i = 0; i < 4; i++) {
            Emulator.press(canvas, '8');
        }
        assertEquals(4, menu.selectedIndex);
        // A topIndex above 0 shows that reaching row 4 scrolled the list.
        assertTrue(((Integer) Emulator.field(menu, "topIndex")).intValue() > 0);

        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 24, 2000);
        String[] pages = {"HLP_LINE", "HLP_OVER", "HLP_ACHI"};
        // Each page opens as state 25 + page; going back returns to the index with the same row
        // selected, so '8' moves on to the next page's row.
        for (int page = 0; page < 3; page++) {
            Emulator.press(canvas, '5');
            Emulator.awaitState(canvas, 25 + page, 2000);
            assertListed(Emulator.menuItems(canvas), numbered(pages[page]));
            Emulator.press(canvas, -7);
            Emulator.awaitState(canvas, 24, 2000);
            Emulator.press(canvas, '8');
        }
        Emulator.press(canvas, -7);
        Emulator.awaitState(canvas, 10, 2000);
    }

    @Test
    public void tapSelectsARowTheBackAreaReturnsAndADragScrolls() throws Exception {
        Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        Thread.sleep(200);
        MenuItem achievements = (MenuItem) Emulator.menuItems(canvas).elementAt(2);
        // The tap lands 30 pixels right of and 13 pixels below the top left of row 2,
        // Achievements, which opens state 14.
        Emulator.tap(canvas, achievements.drawX + 30, achievements.drawY + 13);
        Emulator.awaitState(canvas, 14, 2000);
        // The bottom right corner, 5 pixels in, is the back area.
        Emulator.tap(canvas, canvas.screenWidth - 5, canvas.screenHeight - 5);
        Emulator.awaitState(canvas, 10, 2000);

        Menu menu = (Menu) Emulator.field(canvas, "currentMenu");
        int x = canvas.screenWidth - 10;
        // The pointer calls are made straight, with no pauses; a drag 20 pixels down from y 100
        // must already have scrolled the list when pointerDragged returns.
        canvas.pointerPressed(x, 100);
        canvas.pointerDragged(x, 120);
        assertTrue(((Integer) Emulator.field(menu, "topIndex")).intValue() > 0);
        canvas.pointerReleased(x, 120);
    }

    @Test
    public void aboutShowsTheVersionAndCreditsAndScrolls() throws Exception {
        Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        // From row 0, '2' twice lands on the second-to-last row, About.
        Emulator.press(canvas, '2');
        Emulator.press(canvas, '2');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 23, 2000);
        Vector items = Emulator.menuItems(canvas);
        // Row 0 is "v" plus the MIDlet-Version that Emulator puts in the JAD.
        assertEquals("v1.0.0", ((MenuItem) items.elementAt(0)).label);
        assertEquals(Localizer.get("ABT_LINE01"), ((MenuItem) items.elementAt(4)).label);
        Menu menu = (Menu) Emulator.field(canvas, "currentMenu");
        for (int i = 0; i < 8; i++) {
            Emulator.press(canvas, '8');
        }
        assertTrue(((Integer) Emulator.field(menu, "topIndex")).intValue() > 0);
        Emulator.press(canvas, -7);
        Emulator.awaitState(canvas, 10, 2000);
    }
}
