/*
 * Walks the menus around play: Quick play's level list, the campaign and where it resumes, the win
 * dialogs, the pause menu and the battle view keys. Tests reach play by boot, startAtMainMenu and
 * key presses. Career progress is seeded in the FechLaCareer store between boot, which empties the
 * stores, and start. Some tests stop the frame thread and step the GameScene in the test thread
 * with BattleTest, then call showNotify so that keys are handled again.
 */
package luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Body;

public class PlayMenusTest {
    static void storeCareer(String level) throws Exception {
        RecordStore store = RecordStore.openRecordStore("FechLaCareer", true);
        // Boot has just emptied the stores, so this becomes record 1, which the game reads as the
        // resume level.
        store.addRecord(level.getBytes(), 0, level.length());
        store.closeRecordStore();
    }

    static void awaitDialog(LumaCanvas canvas, boolean open) throws InterruptedException {
        // Polls every 20 ms for up to about two seconds until dialogOpen matches, then asserts it.
        for (int i = 0; i < 100 && canvas.dialogOpen != open; i++) {
            Thread.sleep(20);
        }
        assertEquals(open, canvas.dialogOpen);
    }

    /**
     * From the level intro, with the frame thread stopped: a tap starts the level in this thread.
     */
    static GameScene tapIntoLevel(LumaCanvas canvas) throws Exception {
        // With the frame thread stopped, the tap and the 60 frames that follow run in this thread,
        // so the test alone decides when the scene moves.
        Emulator.stopFrames(canvas);
        Emulator.tap(canvas, 10, 10);
        GameScene scene = canvas.playField;
        BattleTest.step(scene, 60);
        return scene;
    }

    /**
     * Main menu, Quick play, Level 1.
     */
    static LumaCanvas playFirstLevel() throws Exception {
        Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        // Row 1 is Quick play (state 20); '5' there picks row 0, Level 1, and play (state 31) may
        // take up to 5 seconds to begin.
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 20, 2000);
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 31, 5000);
        return canvas;
    }

    /**
     * Main menu, Campaign, up to the level intro; the resume point is stored first unless null.
     */
    static LumaCanvas startCampaign(String stored) throws Exception {
        Emulator.boot();
        if (stored != null) {
            storeCareer(stored);
        }
        LumaCanvas canvas = Emulator.startAtMainMenu();
        // Row 0 is Campaign, which leads to the level intro (state 36).
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 36, 2000);
        return canvas;
    }

    @Test
    public void quickPlayStartsOnlyUnlockedLevels() throws Exception {
        Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 20, 2000);
        Vector items = Emulator.menuItems(canvas);
        // 45 rows, one per level; after boot only level 0 is unlocked.
        assertEquals(45, items.size());
        MenuItem second = (MenuItem) items.elementAt(1);
        assertTrue(second.label.endsWith(Localizer.get("LUMA_MENU_LEVEL_LOCKED")));
        // A locked row has bit 2 of its flags clear, and selecting it leaves the list open, as the
        // 300 ms check shows.
        assertEquals(0, second.flags & 2);

        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        Thread.sleep(300);
        assertEquals(20, canvas.gameState);
        Emulator.press(canvas, '2');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 31, 5000);
        // Still in play half a second later, so the start held.
        Thread.sleep(500);
        assertEquals(31, canvas.gameState);
        assertEquals(0, canvas.levelIndex);
    }

    @Test
    public void campaignResumesAtTheStoredLevel() throws Exception {
        LumaCanvas canvas = startCampaign("3");
        assertEquals(3, canvas.levelIndex);
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 31, 5000);
        // Resuming at level 3 unlocks it.
        assertFalse(LumaCanvas.levels[3].locked);
    }

    @Test
    public void finishedCampaignAsksToStartAgain() throws Exception {
        Emulator.boot();
        // "45" is past the last level index, 44, so Campaign asks whether to start again.
        storeCareer("45");
        LumaCanvas canvas = Emulator.startAtMainMenu();
        Emulator.press(canvas, '5');
        awaitDialog(canvas, true);
        // No leads to the main menu, where another dialog opens and is closed with no.
        Emulator.press(canvas, -7);
        Emulator.awaitState(canvas, 10, 2000);
        awaitDialog(canvas, true);
        Emulator.press(canvas, -7);
        awaitDialog(canvas, false);

        Emulator.press(canvas, '5');
        awaitDialog(canvas, true);
        // Yes restarts at level 0 and empties the career store.
        Emulator.press(canvas, -6);
        Emulator.awaitState(canvas, 36, 2000);
        assertEquals(0, canvas.levelIndex);
        RecordStore store = RecordStore.openRecordStore("FechLaCareer", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void campaignWinUnlocksTheNextLevelAndNextGoesOn() throws Exception {
        LumaCanvas canvas = startCampaign(null);
        GameScene scene = tapIntoLevel(canvas);
        // Scene state 1 follows 100 frames after this shot; the career store then holds "1", and
        // record 2 of the level manifest, for level index 1, reads "false".
        BattleTest.shoot(scene, 2900.0F);
        BattleTest.step(scene, 100);
        assertEquals(1, scene.gameState);
        assertEquals("1", BattleTest.record("FechLaCareer", 1));
        assertEquals("false", BattleTest.record("FechLaLevelManifest", 2));
        assertEquals(Localizer.get("LUMA_DIALOGUE_NEXT"), canvas.dialogYesLabel);

        // Restarts the frame thread stopped by tapIntoLevel before the dialog's yes, Next, is
        // pressed.
        canvas.showNotify();
        Emulator.press(canvas, -6);
        Emulator.awaitState(canvas, 36, 2000);
        assertEquals(1, canvas.levelIndex);
    }

    @Test
    public void winningTheLastCampaignLevelEndsOnTheFireScreen() throws Exception {
        // "44" resumes at the last level; setting every air enemy's health to 0 wins it within 45
        // frames.
        LumaCanvas canvas = startCampaign("44");
        GameScene scene = tapIntoLevel(canvas);
        Vector air = (Vector) Emulator.field(scene, "airEnemies");
        for (int i = 0; i < air.size(); i++) {
            ((Enemy) ((Body) air.elementAt(i)).getUserData()).health = 0;
        }
        BattleTest.step(scene, 45);
        assertEquals(1, scene.gameState);
        assertTrue(canvas.dialogOpen);
        assertTrue(canvas.fireActive);
        assertEquals(Localizer.get("LUMA_MENU_CLOSE"), canvas.dialogNoLabel);
        // Winning the last level stores "45", the value that makes Campaign ask to start again.
        assertEquals("45", BattleTest.record("FechLaCareer", 1));

        canvas.showNotify();
        Emulator.press(canvas, -7);
        Emulator.awaitState(canvas, 10, 2000);
        // previousState 40 shows that the main menu was reached from the fire screen, which is
        // switched off on leaving.
        assertEquals(new Integer(40), Emulator.field(canvas, "previousState"));
        assertFalse(canvas.fireActive);
    }

    @Test
    public void pauseMenuConfirmsReplayAndSelectLevel() throws Exception {
        LumaCanvas canvas = playFirstLevel();
        GameScene scene = canvas.playField;

        // -7 in play opens the pause menu (state 11); row 1 asks before replaying.
        Emulator.press(canvas, -7);
        Emulator.awaitState(canvas, 11, 2000);
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        awaitDialog(canvas, true);
        Emulator.press(canvas, -7);
        awaitDialog(canvas, false);
        assertEquals(11, canvas.gameState);
        // No keeps the same scene, and the selection stays on row 1 for the next '5'.
        assertSame(scene, canvas.playField);

        Emulator.press(canvas, '5');
        awaitDialog(canvas, true);
        Emulator.press(canvas, -6);
        Emulator.awaitState(canvas, 31, 5000);
        // Yes on replay builds a new scene.
        assertNotSame(scene, canvas.playField);

        Emulator.press(canvas, -7);
        Emulator.awaitState(canvas, 11, 2000);
        // After the replay the pause menu selection is back on row 0, so two '8' presses reach row
        // 2, Select level, and yes there clears playField and shows the level list.
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '8');
        Emulator.press(canvas, '5');
        awaitDialog(canvas, true);
        Emulator.press(canvas, -6);
        Emulator.awaitState(canvas, 20, 2000);
        assertEquals(null, canvas.playField);
    }

    @Test
    public void pausedMidletShowsThePauseMenuAndContinueResumes() throws Exception {
        LumaCanvas canvas = playFirstLevel();
        // Pausing the MIDlet through the host opens the pause menu, from which play resumes.
        org.microemu.MIDletBridge.getMIDletAccess(canvas.app).pauseApp();
        Emulator.awaitState(canvas, 11, 2000);
        Emulator.press(canvas, '5');
        Emulator.press(canvas, '5');
        Emulator.awaitState(canvas, 31, 2000);
    }

    @Test
    public void keysScrollAndSwingTheBattleView() throws Exception {
        LumaCanvas canvas = playFirstLevel();
        GameScene scene = canvas.playField;
        // Waits up to four seconds for phase 0, then lets the view settle before taking scrollX as
        // the resting point.
        for (int i = 0; i < 200 && scene.phase != 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        int rest = scene.scrollX;
        Emulator.press(canvas, '9');
        // '9' scrolls right of the resting point; two '7' presses take it left past the resting
        // point.
        assertTrue(scene.scrollX > rest);
        Emulator.press(canvas, '7');
        Emulator.press(canvas, '7');
        assertTrue(scene.scrollX < rest);

        Thread.sleep(500);
        int before = scene.scrollX;
        // '0' swings the view, so scrollX must have moved 200 ms later.
        Emulator.press(canvas, '0');
        Thread.sleep(200);
        assertTrue(scene.scrollX != before);
    }
}
