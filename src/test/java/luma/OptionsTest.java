/*
 * Checks that achievements persist in record stores across a restart, and that the reset under
 * Options relocks levels, removes the stores and goes back to English. Stores are seeded after
 * boot, which empties them, and before start, so the game loads the seeded values when it starts.
 * The restart test does not boot again, so what the first run saved is still there.
 */
package luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    static void store(String name, String[] records) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (int i = 0; i < records.length; i++) {
            // The byte count is taken from the string length, so records must be single-byte text.
            store.addRecord(records[i].getBytes(), 0, records[i].length());
        }
        store.closeRecordStore();
    }

    /**
     * Expects the selection on row 0 of the main menu; two '8' presses reach row 2, Achievements
     * (state 14).
     */
    static void openAchievements(LumaCanvas canvas) throws Exception {
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 14, 2000);
    }

    @Test
    public void unlockedAchievementIsSavedAndListedAsYesAfterARestart() throws Exception {
        // Resuming the campaign at level 5 opens a dialog, which -7 closes; the achievement this
        // unlocks is row 4 on the list.
        LumaCanvas canvas = PlayMenusTest.startCampaign("5");
        PlayMenusTest.awaitDialog(canvas, true);
        Emulator.press(canvas, -7);
        PlayMenusTest.awaitDialog(canvas, false);
        // Ending the canvas without a new boot keeps the record stores for the next start.
        canvas.destroy();

        canvas = Emulator.startAtMainMenu();
        openAchievements(canvas);
        Vector items = Emulator.menuItems(canvas);
        String yes = Localizer.get("LUMA_MENU_YES");
        String no = Localizer.get("LUMA_MENU_NO");
        assertEquals(AchievementTracker.label(4) + ": " + yes, ((MenuItem) items.elementAt(4)).label);
        assertEquals(AchievementTracker.label(0) + ": " + no, ((MenuItem) items.elementAt(0)).label);
    }

    @Test
    public void resetRelocksLevelsClearsTheStoresAndReturnsToOptions() throws Exception {
        Emulator.boot();
        store("FechLaLevelManifest", new String[] {"false", "false", "false"});
        store("FechLaCareer", new String[] {"3"});
        store("FechLaHighScore", new String[] {"900"});
        // Ten flags, of which the first five are set, so values[0] reads true after the start.
        store("ACHIEVENTS", new String[] {"1111100000"});
        // Byte 2 selects a language other than English, so the English label after the reset shows
        // that the language was reset too.
        RecordStore language = RecordStore.openRecordStore("LanguageSetting", true);
        language.addRecord(new byte[] {2}, 0, 1);
        language.closeRecordStore();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        assertFalse(LumaCanvas.levels[2].locked);
        assertTrue(canvas.achievements.values[0]);

        for (int i = 0; i < 3; i++) {
            Emulator.press(canvas, '8');
        }
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 21, 2000);
        Emulator.press(canvas, '5');
        PlayMenusTest.awaitDialog(canvas, true);
        // Yes on the reset dialog; the pause then gives the reset time to finish before the stores
        // and levels are checked.
        Emulator.press(canvas, -6);
        PlayMenusTest.awaitDialog(canvas, false);
        Thread.sleep(300);

        assertEquals(21, canvas.gameState);
        assertEquals(Localizer.get("LUMA_MENU_RESET"), ((MenuItem) Emulator.menuItems(canvas).elementAt(0)).label);
        assertEquals("Reset game", Localizer.get("LUMA_MENU_RESET"));
        assertFalse(LumaCanvas.levels[0].locked);
        for (int i = 1; i < LumaCanvas.levels.length; i++) {
            assertTrue(LumaCanvas.levels[i].locked);
        }
        String[] gone = {"FechLaLevelManifest", "FechLaCareer", "FechLaHighScore", "ACHIEVENTS", "LanguageSetting"};
        // listRecordStores may return null when no store is left, hence the null check.
        String[] left = RecordStore.listRecordStores();
        for (int i = 0; i < gone.length; i++) {
            for (int j = 0; left != null && j < left.length; j++) {
                assertFalse(gone[i], gone[i].equals(left[j]));
            }
        }
        // After the reset the best score store holds "0" as its first record.
        assertEquals("0", BattleTest.record("FechLaBestScores", 1));

        Emulator.press(canvas, -7);
        Emulator.awaitState(canvas, 10, 2000);
        openAchievements(canvas);
        for (int i = 0; i < 10; i++) {
            assertFalse(canvas.achievements.values[i]);
        }
    }
}
