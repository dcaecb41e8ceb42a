/*
 * Follows a first start from the two splashes (states 2 and 3) to the language menu (state 17) and
 * the stored choice. It then checks that the next start, with the stores kept, skips to the main
 * menu in the stored language.
 */
package luma;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashesLeadToLanguageMenuThenStoredLanguageToMainMenu() throws Exception {
        Emulator.boot();
        LumaCanvas canvas = Emulator.start();
        assertEquals(2, canvas.gameState);
        Emulator.awaitState(canvas, 3, 5000);
        Emulator.awaitState(canvas, 17, 15000);
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 10, 2000);
        RecordStore store = RecordStore.openRecordStore("LanguageSetting", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        canvas.destroy();

        // English is loaded before the restart, so French labels afterwards can only come from the
        // stored language byte 1.
        Localizer.load("en_EN");
        canvas = Emulator.start();
        Emulator.awaitState(canvas, 10, 15000);
        assertEquals("Campagne", Localizer.get("LUMA_MENU_CAMPAIGN"));
        canvas.destroy();
    }
}
